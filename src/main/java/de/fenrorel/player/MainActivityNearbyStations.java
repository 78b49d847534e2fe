/*
 * Lists stations near the user, page by page, with the same list keys and layout as the favourites
 * list. getRequest sends the "getNearestChannels" action with the search text and the next page
 * number. Tapping a row hands that station's JSON object to the mini player. There is no edit
 * mode, so rows are never checked.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityNearbyStations extends fenrorelListActivity {
    private static final String TAG = MainActivityNearbyStations.class.getSimpleName();

    public MainActivityNearbyStations() {
        m_list_name = "stationList";
        m_value_name = "station";
        m_title = "Sender in deiner Nähe";
        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public JSONObject getRequest() {
        // The counter is raised before use, so each call requests the page after the last one
        // sent.
        m_akt_page++;
        String stichwort = m_search.getText().toString();

        JSONObject jso = new JSONObject();
        try {
            jso.put("actionName", "getNearestChannels");
            jso.put("stichwort", stichwort);
            jso.put("page", String.valueOf(m_akt_page));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }

    @Override
    public void initView() {
        stationAdapter adapter = new stationAdapter(this.getActivity(), m_dataList);
        m_listView.setAdapter(adapter);
        adapter.m_listview = m_listView;
        adapter.m_listActivity = this;
        // With no choice mode, a tap only plays the station and never marks the row.
        m_listView.setChoiceMode( AbsListView.CHOICE_MODE_NONE );
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = (JSONObject) m_listView.getItemAtPosition(position);
                MainActivityMiniPlayer.getInstance().setContent(obj);
            }
        });

        // Search edits reach the inherited TextWatcher handling, as in the favourites list.
        m_search.addTextChangedListener( this );
    }
}
