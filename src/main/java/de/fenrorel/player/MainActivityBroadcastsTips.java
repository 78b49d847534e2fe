/*
 * Shows the program tips as a paged list that can be filtered by keyword, and opens a tapped entry
 * in the broadcast details fragment. The base list class drives paging through getRequest and
 * calls initView to wire the adapter, the click handling and the search field.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityBroadcastsTips
    extends fenrorelListActivity
{

    private static final String TAG = MainActivityBroadcastsTips.class.getSimpleName();

    public MainActivityBroadcastsTips()
    {
        m_list_name   = "sendungList";
        m_value_name  = "sendung";
        m_title       = "Programmtipps";
        m_listViewId  = R.id.listview;
        m_fragmentId  = R.layout.fragment_list;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public JSONObject getRequest()
    {
        // The page counter is increased before each request, so successive calls fetch successive
        // pages. The keyword is sent even when it is empty.
        m_akt_page++;
        String searchText    = m_search.getText().toString();

        JSONObject m = new JSONObject();

        try
        {
            m.put("actionName", "getProgrammTippsMobile");
            m.put("stichwort", searchText);
            m.put("page", String.valueOf( m_akt_page));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return m;
    }

    @Override
    public void initView()
    {
        // Unlike the search screen, this view rebuilds its adapter and listeners on every call,
        // with no check for an already filled list.
        broadcastsAdapter adapter = new broadcastsAdapter(getActivity(), m_dataList);

        m_listView.setAdapter(adapter);
        adapter.m_listview = m_listView;

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int pos, long id)
            {
                // A missing "recording" object leaves item_id at 0, and the full tip is then
                // passed on. A nonzero id passes only the recording, tagged with item_type
                // "recording", so the details fragment can tell the two shapes apart.
                final JSONObject m = (JSONObject) m_listView.getItemAtPosition(pos);
                long item_id = 0;

                try
                {
                    JSONObject tmp = m.getJSONObject("recording");
                    item_id = tmp.getLong("id");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                FragmentManager fm = getFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                MainActivityBroadcastDetails inst = new MainActivityBroadcastDetails();
                t.replace(R.id.fragment_container, inst);
                t.addToBackStack(null);
                t.commit();

                // The item is handed over after the transaction is committed, so the details
                // fragment receives it on the UI thread.
                if(item_id == 0)
                {
                    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							inst.setItem(m);
						}
					});
                }
                else
                {
                    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							try
							{
									JSONObject data = m.getJSONObject("recording");
									data.put("item_type", "recording");

									inst.setItem(data);
							}
							catch (Exception e)
							{
								//internal error
							}

						}
					});
                }
            }
        });

        m_search.addTextChangedListener(this);
    }
}
