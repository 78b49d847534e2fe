/*
 * Shows recently heard stations as a list filtered by a search box, and hands a tapped station to
 * the mini player. initView sets up the station adapter, tap handling and the search box that
 * getRequest reads, so it must run before the first request.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityRecentStations extends fenrorelListActivity {
    private static final String TAG = MainActivityRecentStations.class.getSimpleName();

    private EditText m_search;

    public MainActivityRecentStations() {
        m_list_name     = "stationList";
        m_value_name    = "station";
        m_title         = "Zuletzt gehörte Sender";

        m_listViewId        = R.id.listview;
        m_fragmentId        = R.layout.fragment_list;
    }

    @Override
    public JSONObject getRequest() {
        // Advanced before each request, so a counter at 2 sends page "3".
        m_akt_page++;

        String keyword  = m_search.getText().toString();

        JSONObject data = new JSONObject();
        try {
            data.put("actionName",  "getRecentSender");
            // Only "stichwort" carries the keyword here; there is no "keyword" key and no genre
            // filter.
            data.put("stichwort",   keyword);
            data.put("page",        String.valueOf(m_akt_page));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void initView() {

        stationAdapter adapter = new stationAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(adapter);

        adapter.m_listview = m_listView;
        // Besides the list view, the adapter also gets this fragment as m_listActivity.
        adapter.m_listActivity = this;
        m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final JSONObject hit = (JSONObject) m_listView.getItemAtPosition(position);

                // The row's JSON goes straight to the mini player's setContent, with no navigation
                // or back-stack entry, and the list stays on screen.
                MainActivityMiniPlayer.getInstance().setContent(hit);
            }
        });

        m_search = (EditText) m_rootView.findViewById(R.id.searchbox);

        // Text changes are reported to this fragment through TextWatcher methods it inherits.
        m_search.addTextChangedListener(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
