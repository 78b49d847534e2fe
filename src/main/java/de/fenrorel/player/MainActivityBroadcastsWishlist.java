/*
 * Lists the user's wish lists page by page and switches between a browsing mode and an edit mode
 * with multiple selection. In browsing mode, tapping an entry opens that wish list's broadcasts.
 * In edit mode, the delete button sends the ids of all checked entries in one removal request. The
 * list's choice mode is the shared state that decides what a tap and each button do.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityBroadcastsWishlist
    extends fenrorelListActivity
{

    private static final String TAG = MainActivityBroadcastsWishlist.class.getSimpleName();

    public MainActivityBroadcastsWishlist()
    {
        m_list_name   = "wishListList";
        m_value_name  = "wishList";
        m_title       = "Wunschlisten";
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
        // Only the page number is sent, since this screen has no search field.
        m_akt_page++;
        JSONObject m = new JSONObject();

        try
        {
            m.put("actionName", "getWishLists");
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
        broadcastsWishlistAdapter adapter = new broadcastsWishlistAdapter(getActivity(), m_dataList);

        m_listView.setAdapter(adapter);
        adapter.m_listview = m_listView;

        m_editBtn.setVisibility(View.VISIBLE);
        m_editBtn.setText("Bearbeiten");

        // CHOICE_MODE_NONE stands for browsing mode. The edit button and the item click listener
        // both read the choice mode to decide what to do.
        m_listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        m_editBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Entering edit mode clears old checks before the delete button is shown. Leaving
                // it hides the delete button again. In both cases the adapter is notified so that
                // the rows redraw for the new mode.
                if(m_listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE)
                {
                    m_listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText("Fertig");
                    m_listView.clearChoices();
                }
                else
                {
                    m_listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText("Bearbeiten");

                }

                BaseAdapter listAdapter = (BaseAdapter)m_listView.getAdapter();
                listAdapter.notifyDataSetChanged();
            }
        });

        final MainActivityBroadcastsWishlist me = this;

        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Checked positions are read from the list view and matched to m_dataList by
                // index. If positions 0 and 2 are checked and their ids are "7" and "9", the loop
                // builds "7,9".
                SparseBooleanArray checked = m_listView.getCheckedItemPositions();

                String ids = "";

                for (int i = 0; i < m_dataList.size(); i++)
                {
                    boolean isChecked = checked.get(i);
                    if (isChecked)
                    {
                        if(ids.length() > 0)
                        {
                            ids = ids + ",";
                        }

                        try
                        {
                            ids = ids + m_dataList.get(i).getString("id");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // If no entry is checked, nothing is sent, but the checks are still cleared below.
                if(ids.length() > 0)
                {
                    JSONObject m = new JSONObject();

                    try
                    {
                        m.put("actionName", "removeFromWishList");
                        m.put("id", ids);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    DownloadManagerThread tm = new DownloadManagerThread();
                    // The removal is sent with the REQ_StationFavRemoveFav code, and this fragment
                    // is passed as the listener for the reply.
                    tm.sendRequest(m, me, 0, RequestCode.REQ_StationFavRemoveFav.ordinal());

                    if (m_list_progress_bar != null)
                    {
                        m_list_progress_bar.setVisibility(View.VISIBLE);
                    }
                }

                me.m_listView.clearChoices();
            }
        });

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int pos, long id)
            {
                // In edit mode, a tap only toggles the row's checked state. The adapter is then
                // notified so that the row shows it.
                if(m_listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE)
                {
                    final JSONObject m = (JSONObject) m_listView.getItemAtPosition(pos);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction t = fm.beginTransaction();
                    MainActivityBroadcastsMy inst = new MainActivityBroadcastsMy();
                    t.replace(R.id.fragment_container, inst);
                    t.addToBackStack(null);
                    t.commit();

                    // Posting to the main looper runs setCurrentWishlist only after this click
                    // handling has returned, which is after the fragment transaction was
                    // committed.
                    Handler handlerExecuteOnMainThread = new Handler(Looper.getMainLooper());
                    handlerExecuteOnMainThread.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            inst.setCurrentWishlist(m);
                        }
                    });
                }
                else
                {
                    BaseAdapter adapter = (BaseAdapter)m_listView.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The search field and the divider next to it are hidden because wish lists are not
        // filtered by keyword.
        m_rootView.findViewById(R.id.search).setVisibility(View.GONE);
        m_rootView.findViewById(R.id.divider2).setVisibility(View.GONE);
    }
}
