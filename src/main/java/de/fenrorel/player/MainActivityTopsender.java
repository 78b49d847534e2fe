/*
 * Shows a paged list of top stations, optionally narrowed by the search text, using the
 * fenrorelListActivity base. getRequest builds a getTopsenderMobile request for the next page.
 * initView wires the list adapter, item taps that start playback in the mini player, and a title
 * that hides or shows the list.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityTopsender extends fenrorelListActivity
{
    /**
     * Same base class setup as the station search, but with the plain fragment_list layout and the
     * title Topsender.
     */
    public MainActivityTopsender(){
        m_list_name = "stationList";
        m_value_name = "station";
        m_title = "Topsender";
        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_list;
    }

    private static final String TAG = MainActivityTopsender.class.getSimpleName();

    public void onAttach(Context activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The page is incremented before use, so each call requests the next page. Unlike the station
     * search, there are no filters, only the search text.
     */
    public JSONObject getRequest(){
        m_akt_page++;
        String search = m_search.getText().toString();

        JSONObject req = new JSONObject();

        try {
            req.put("actionName", "getTopsenderMobile");
            req.put("stichwort", search);
            req.put("page", String.valueOf(m_akt_page));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return req;
    }

    @Override
	public void initView(){
        stationAdapter adapter = new stationAdapter(getActivity(), m_dataList);
        m_listView.setAdapter(adapter);
        adapter.m_listview=m_listView;
        adapter.m_listActivity=MainActivityTopsender.this;

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                JSONObject item = (JSONObject) MainActivityTopsender.this.m_listView.getItemAtPosition(position);

                MainActivityMiniPlayer.getInstance().setContent(item);
            }
        });
        TextView title = (TextView)m_rootView.findViewById(R.id.textTitle);
        title.setClickable(true);
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // INVISIBLE keeps the list's space in the layout while it is hidden.
                m_listView.setVisibility((m_listView.getVisibility()==View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
            }
        });
        m_search.addTextChangedListener(this);
    }
}
