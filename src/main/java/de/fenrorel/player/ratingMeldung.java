package de.fenrorel.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

//
// ratingMeldung
//
public class ratingMeldung extends Fragment {
    /**
     * Fragment asking the user to rate the app; it adds itself to the back stack under "rating" in
     * its constructor.
     */
    private fenrorelListActivity m_list = null;
    private View m_rootView, m_bg_view;
    private boolean m_has_closed = false;
    private Button m_btnOk, m_btnNo, m_btnLater;

    //--------------------------------------------------------------------------------------------------
    public void close() {
        // A view taken down with its activity (e.g. recreation) is no dismissal: the popup is restored.
        if (isStateSaved())
            return;
        // Guards against a second close, since the focus listener and a button click can both
        // trigger it and would otherwise pop and remove twice.
        if( !m_has_closed) {
            m_has_closed = true;
            // remove the rating-item from listview (update adapter)
            if( m_list != null)
                m_list.removeRatingItem();

            // pop this fragment from the back stack (inclusive)
            MainActivity activ = MainActivity.getInstance();
            FragmentManager fragmentManager = activ.getSupportFragmentManager();
            // Pops the back stack entry named "rating" together with this fragment, matching the
            // name used in the constructor.
            fragmentManager.popBackStack("rating", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    //--------------------------------------------------------------------------------------------------
    // For the fragment manager, which recreates the shown popup (e.g. after a configuration change).
    public ratingMeldung() {
    }

    //--------------------------------------------------------------------------------------------------
    public ratingMeldung( fenrorelListActivity list) {
        // Building the object also shows it: the transaction is committed here, so callers only
        // need "new ratingMeldung(...)".
        m_list = list;
        MainActivity activ = MainActivity.getInstance();
        FragmentManager fragmentManager = activ.getSupportFragmentManager();

        // init
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
        transaction.add(R.id.fragment_container, this);
        transaction.addToBackStack("rating");
        transaction.commit();
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_rootView =  inflater.inflate(
                R.layout.rate_app, container, false);

        m_btnOk = (Button) m_rootView.findViewById(R.id.ja);
        m_btnNo = (Button) m_rootView.findViewById(R.id.no);
        m_btnLater = (Button) m_rootView.findViewById(R.id.later);

        m_bg_view = m_rootView.findViewById(R.id.popupBackground);

        // check if rootView has lost focus => view closes itself
        m_rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus loss counts as dismissal and calls close without writing any rating
                // setting.
                if( ! hasFocus)
                    close();
            }
        });

        // give the view the focus, so losing it later closes the view
        // (posted: while adding the view the fragment manager hides it once, which takes the focus)
        m_rootView.post(m_rootView::requestFocus);


        // yes, rate the app in the store
        // ------------------------------
        m_btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = getContext().getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+appPackageName));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    close();
                    return;
                }
                // Stored only after startActivity returns; if no store app handles the "market"
                // link, startActivity throws and the choice is not saved.
                MySettings.getInstance().ratingNeverAgain();

                close();
            }
        });


        // no, do not rate the app (-> don't ask again)
        // --------------------------------------------
        m_btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySettings.getInstance().ratingNeverAgain();
                close();
            }
        });

        // not now (-> ask again later)
        // --------------------------------------------
        m_btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing by focus loss stores nothing, so only this button explicitly schedules a
                // later reminder.
                MySettings.getInstance().ratingRemindLater();
                close();
            }
        });


        return m_rootView;
    }
}
