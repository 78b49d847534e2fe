/*
 * Shows a read-only popup summarising cloud recording usage. The caller sets all_size, rec_size
 * and planed_size in seconds before the view is created. onCreateView passes the three values to
 * the CloudStatus view and writes each one as a formatted duration. The OK button, or a tap
 * outside the popup body, closes it through the activity's back press.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class popupCloudStatus extends Fragment {

    private View m_rootView;
    private View m_bg_view;
    private View m_bg_popup;
    private TextView m_size_all;
    private TextView m_rec_size;
    private TextView m_planed_size;
    private CloudStatus m_status;
    private Button m_btnOk;

    /**
     * These values are read only once, in onCreateView, so changes made after the view exists are
     * not displayed.
     */
    public int all_size = 0;
    public int planed_size = 0;
    public int rec_size = 0;

    /**
     * Splits seconds into h:mm, or h:mm:ss when seconds remain, and appends " Stunden". For
     * example 5430 gives "1:30:30 Stunden" and 7200 gives "2:00 Stunden". Hours are neither padded
     * nor capped, so 90000 gives "25:00 Stunden".
     */
    private String timeToString(int iTime)
    {
        int hours = iTime / 3600;
        iTime %= 3600;
        int minutes = iTime / 60;
        int seconds = iTime % 60;
        String sV;

        if (seconds > 0)
        {
            sV = hours + ":";
            sV += (minutes > 9 ? minutes : "0" + minutes) + ":";
            sV += (seconds > 9 ? seconds : "0" + seconds);
        } else {
            sV = hours + ":" + (minutes > 9 ? minutes : "0" + minutes);
        }

        sV += " Stunden";

        return sV;
    }

    public void close()
    {
        MainActivity.getInstance().onBackPressed();
    }

    @Override
    public void finalize()
    {
        Log.i("popupCloudStatus","popupCloudStatus zerstört");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.i("popupCloudStatus","popupCloudStatus onCreateView");

        m_rootView = inflater.inflate(R.layout.fragment_cloudstatus, container, false);
        m_btnOk = m_rootView.findViewById(R.id.ok);
        m_size_all = m_rootView.findViewById(R.id.all_size);
        m_rec_size = m_rootView.findViewById(R.id.rec_size);
        m_planed_size = m_rootView.findViewById(R.id.planed_size);
        m_status = m_rootView.findViewById(R.id.status);
        m_status.setData(rec_size, planed_size, all_size);
        m_size_all.setText(timeToString(all_size));
        m_rec_size.setText(timeToString(rec_size));
        m_planed_size.setText(timeToString(planed_size));


        m_bg_popup = m_rootView.findViewById(R.id.popupWnd);
        // Giving the popup body a listener makes it clickable, so taps on it are consumed there
        // instead of reaching the closing background view.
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

        return m_rootView;
    }


}
