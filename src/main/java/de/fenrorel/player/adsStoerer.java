/*
 * Shows a full-screen overlay fragment over the main activity, allowing only one at a time through
 * the static m_instance. showMe replaces the activity content and puts the change on the back
 * stack, and close removes it again by sending a back press to MainActivity. The overlay closes
 * itself 14 seconds after its view is created, or when the user taps the get_plus text, which also
 * opens a web page in a browser. While an overlay is tracked, canGoBack returns false; onDetach
 * clears the tracking if the fragment goes away without close.
 */
package de.fenrorel.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class adsStoerer extends Fragment
{
    /**
     * The one tracked overlay; while it is non-null, showMe does nothing and canGoBack returns
     * false.
     */
    private static adsStoerer m_instance = null;

    public View m_rootView = null;
    private TextView m_nomoreads;
    /**
     * Set once the overlay has popped itself or been detached, so the button and the timer
     * together pop the back stack at most once.
     */
    private boolean m_closed = false;

    public adsStoerer()
    {
    }

    public static void showMe()
    {
        if (m_instance == null)
        {
            m_instance = new adsStoerer();
            FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, m_instance);
            // The back stack entry is what lets close remove the overlay through onBackPressed.
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    }

    public static boolean canGoBack()
    {
        return m_instance == null;
    }

    public static void closeInstance()
    {
        if (m_instance != null)
            m_instance.close();
    }

    public void close()
    {
        // In the background nothing happens and the overlay stays tracked, so a later close call
        // has to try again.
        if (!MainActivity.getInstance().m_isforeground || m_closed)
            return;

        // Cleared before popping so that a following showMe can create a fresh overlay.
        m_instance = null;
        MainActivity.getInstance().onBackPressed();
        m_closed = true;
    }

    @Override
    public void finalize()
    {
        Log.i("adsStoerer", "adsStoerer destroyed");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set here too, so an instance that the fragment manager creates itself, rather than
        // showMe, is also tracked.
        m_instance = this;
        m_rootView = inflater.inflate(R.layout.popup_stoerer, container, false);

        m_nomoreads = (TextView) m_rootView.findViewById(R.id.get_plus);
        m_nomoreads.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // If close returns early because the activity is in the background, the browser is
                // still opened.
                close();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.radioapp.example/radio/radioaufnehmen/radiocloud/registrieren"));
                startActivity(browserIntent);
            }
        });

        // close after 14secs automatically
        final Handler handler = new Handler();
        // 14000 ms = 14 s. If the user has already closed it, it is marked closed and this does
        // nothing, also when a newer overlay is open by then.
        handler.postDelayed(this::close, 14000);

        return m_rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.i("adsStoerer", "detach");

        m_closed = true;
        // Gone without close (e.g. its activity finished): back and the next overlay work again.
        if (m_instance == this)
            m_instance = null;
    }
}
