/*
 * Popup fragment offering sleep-timer durations. onCreateView inflates the popup, makes a tap on
 * the background close it, and calls showContextMenu. showContextMenu fills the list with six
 * fixed entries; a tap converts the row position to seconds, passes it to the mini player's
 * setSleepTimer and closes. Closing goes through the main activity's back handling rather than
 * removing the fragment directly.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class sleepTimer extends Fragment {
    private ProgressBar m_progress;
    private ListView    m_contextList;
    private TextView    m_title;

    //--------------------------------------------------------------------------------------------------
    private void showContextMenu() {
        m_progress.setVisibility(View.GONE);
        m_title.setText("Schlafmodus");

        ArrayList<menuItem> list = new ArrayList<menuItem>();
        menuItem item;
        // Every entry gets id 0 and the same menu id; the click handler ignores both and decides
        // by list position alone, so the order of the entries below must match the switch.
        MenuItems menu_id = MenuItems.CONTEXT_REM_FAV;

        // show menu items
        item = new menuItem(0, "Aus", menu_id);
        list.add(item);
        item = new menuItem(0, "10 Min", menu_id);
        list.add(item);
        item = new menuItem(0, "15 Min", menu_id);
        list.add(item);
        item = new menuItem(0, "30 Min", menu_id);
        list.add(item);
        item = new menuItem(0, "60 Min", menu_id);
        list.add(item);
        item = new menuItem(0, "120 Min", menu_id);
        list.add(item);

        m_contextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int min = 0;
                // Position 0 ("Aus") hits no case and keeps 0 minutes. For example, position 3
                // gives 30 minutes, which is 1800 seconds.
                switch (position) {
                    case 1: min = 10; break;
                    case 2: min = 15; break;
                    case 3: min = 30; break;
                    case 4: min = 60; break;
                    case 5: min = 120; break;
                }
                int sec = min * 60;
                // Passing 0 is the "Aus" choice.
                MainActivityMiniPlayer.getInstance().setSleepTimer(sec);
                close();
            }
        });

        // create the adapter for the menu entries
        menuAdapter itemsAdapter = new menuAdapter(getContext(), list);
        itemsAdapter.is_context_menu = true;

        // Finally, set the adapter to the default ListView
        m_contextList.setAdapter(itemsAdapter);
    }

    //--------------------------------------------------------------------------------------------------
    public void close() {
        MainActivity activ = MainActivity.getInstance();
        // Dismisses the popup the same way a hardware back press would.
        activ.onBackPressed();
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void finalize() {
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_contextmenu, container, false);
        m_title = view.findViewById(R.id.title);

        // only click inside the view will have no effect
        view.findViewById(R.id.popupWnd).setOnClickListener(new View.OnClickListener() {
            // The empty listener consumes taps on the window itself, so they do not fall through
            // to the background listener that closes the popup.
            @Override
            public void onClick(View v) {
            }
        });

        // click outside the view will dismiss fragment
        view.findViewById(R.id.popupBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });


        m_contextList = view.findViewById(R.id.listview);
        m_progress = view.findViewById(R.id.activityIndicator);
        // Hidden from the start, since the menu entries are built locally with nothing to wait
        // for.
        m_progress.setVisibility(View.GONE);

        // Must run after m_contextList, m_progress and m_title are found, because showContextMenu
        // uses all three.
        showContextMenu();

        return view;
    }


}
