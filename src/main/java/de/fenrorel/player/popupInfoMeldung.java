/*
 * Shows a short message popup whose title, text and optional auto-close delay are set on the
 * public fields before it is added. The OK button, a tap outside the body and, when m_close_timer
 * is positive, a delayed Handler call all go through close. close pops the back stack through the
 * activity only while this fragment is still the one in its container, and only once.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class popupInfoMeldung extends Fragment {

    private View m_rootView;
    private View m_bg_view;
    private View m_bg_popup;
    private TextView m_title;
    private TextView m_nachricht;
    private View m_title_space;
    private Button m_btnOk;
    /**
     * Stops a second pop when, for example, the OK button and the timer both call close.
     */
    private boolean m_has_closed = false;

    public String m_msg_title="";
    public String m_msg_text="";
    /**
     * Delay in milliseconds before the popup closes itself; zero or less means it stays until
     * closed by hand.
     */
    public int m_close_timer = 0;

    public void close()
    {
        // A back press pops the top: a popup that is gone already (closed with Back before its
        // timer ran out) or lies under another one leaves it alone.
        if (MainActivity.getInstance().getSupportFragmentManager().findFragmentById(getId()) != this)
            return;
        if (!m_has_closed) {
            m_has_closed = true;
            MainActivity.getInstance().onBackPressed();
        }
    }

    @Override
    public void finalize()
    {
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_rootView = inflater.inflate(R.layout.popup_infomeldung, container, false);
        m_btnOk = m_rootView.findViewById(R.id.ok);
        m_title = m_rootView.findViewById(R.id.titel);
        m_title_space = m_rootView.findViewById(R.id.titel_space);
        m_title.setText(m_msg_title);
        // With an empty title, both the title and its spacer are hidden so the message stands
        // alone.
        if (m_msg_title.length() == 0) {
            m_title.setVisibility(View.GONE);
            m_title_space.setVisibility(View.GONE);
        }
        m_nachricht = m_rootView.findViewById(R.id.message);
        m_nachricht.setText(m_msg_text);




        m_bg_popup = m_rootView.findViewById(R.id.popupWnd);
        m_bg_popup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        m_bg_view = m_rootView.findViewById(R.id.popupBackground);
        m_bg_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });

        m_btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });

        if (m_close_timer> 0)
        {
            // The Handler is created in onCreateView on the main thread and posts there; when the
            // timer fires after the popup is already gone, the container check in close turns the
            // call into a no-op.
            new Handler().postDelayed(
                    this::close,
                    m_close_timer);
        }

        return m_rootView;
    }

}
