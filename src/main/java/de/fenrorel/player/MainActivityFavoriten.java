/*
 * Shows the user's favourite stations as a paged list on top of fenrorelListActivity. The
 * constructor sets the list keys, title and layout, getRequest builds each page request from the
 * search text, and beforeAddObjToDataList tags every received station as a favourite. initView
 * adds an edit mode. The edit button switches the list between tap-to-play and multiple selection
 * with a delete button. Delete joins the checked ids into one string and sends a removal request,
 * whose reply _onDownloadManagerThreadDone catches to hide the progress bar and reload the list.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFavoriten extends fenrorelListActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = MainActivityFavoriten.class.getSimpleName();

    public MainActivityFavoriten() {
        // Same keys and layout as the nearby-stations list; only the title and the request action
        // differ.
        m_list_name = "stationList";
        m_value_name = "station";
        m_title = "Favoriten";
        m_listViewId = R.id.listview;
        m_fragmentId = R.layout.fragment_list;
    }

    /**
     * REQ_StationFavRemoveFav is the removal sent from the delete button; its reply is not parsed as a
     * list page but hides the progress bar and reloads the content, so removed stations drop out.
     * Other codes go to the base handling.
     */
    @Override
    public void _onDownloadManagerThreadDone(String resp, JSONObject request, int requestId, int requestCode)
    {
        if(requestCode == RequestCode.REQ_StationFavRemoveFav.ordinal()) {
            if (this.m_list_progress_bar != null) {
                this.m_list_progress_bar.setVisibility(View.INVISIBLE);
            }
            this.resetContent();
            return;
        }
        super._onDownloadManagerThreadDone(resp, request, requestId, requestCode);
    }

    @Override
    public JSONObject beforeAddObjToDataList(JSONObject obj) {
        try {
            // Every station on this page gets favorite set to 1, since every entry here comes from
            // the favourites request.
            obj.put("favorite",1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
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
        // The page counter is raised before it is sent, so each call asks for the next page,
        // filtered by the current search text.
        m_akt_page++;
        String stichwort = m_search.getText().toString();

        JSONObject jso = new JSONObject();
        try {
            jso.put("actionName", "getFavoriten");
            jso.put("stichwort", stichwort);
            jso.put("page", String.valueOf(m_akt_page));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }

    @Override
    public void initView() {
        // The adapter gets the list view and this fragment, so its rows can reach both.
        stationAdapter adapter = new stationAdapter(this.getActivity(), m_dataList);
        m_listView.setAdapter(adapter);
        adapter.m_listview = m_listView;
        adapter.m_listActivity = this;

        m_editBtn.setVisibility(View.VISIBLE);
        m_editBtn.setText("Bearbeiten");
        // The list starts in normal mode, where a tap plays the station instead of checking it.
        m_listView.setChoiceMode( AbsListView.CHOICE_MODE_NONE );

        final MainActivityFavoriten me = this;
        m_editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode clears leftover checks so an earlier selection is not deleted
                // by accident; either branch ends by redrawing the rows for the new mode.
                if(m_listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
                    m_listView.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE );
                    m_loeschenBtn.setVisibility(View.VISIBLE);
                    m_editBtn.setText("Fertig");
                    m_listView.clearChoices();
                }
                else {
                    m_listView.setChoiceMode( AbsListView.CHOICE_MODE_NONE );
                    m_loeschenBtn.setVisibility(View.GONE);
                    m_editBtn.setText("Bearbeiten");
                }
                ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
            }
        });

        m_loeschenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray checked = m_listView.getCheckedItemPositions();
                String ids = "";
                // Walks every data position and collects the ids of checked rows; with rows 0 and
                // 2 checked and ids "7" and "9", ids becomes "7,9".
                for ( int i=0;i<m_dataList.size();i++ ){
                    if(checked.get( i )) {
                        if(ids.length() > 0 && m_dataList.get( i ).has( "id" )) {
                            ids += ",";
                        }
                        try {
                            ids += m_dataList.get( i ).getString( "id" );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // With nothing checked, no request is sent and no progress bar is shown, but the
                // checks are still cleared below.
                if(ids.length() > 0) {
                    JSONObject jso = new JSONObject();
                    try {
                        jso.put("actionName", "removeFromFavoriten" );
                        jso.put("id", ids );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DownloadManagerThread dmt = new DownloadManagerThread();
                    // REQ_StationFavRemoveFav routes the reply to the removal branch of
                    // _onDownloadManagerThreadDone.
                    dmt.sendRequest(jso, me, 0, RequestCode.REQ_StationFavRemoveFav.ordinal() );

                    if (me.m_list_progress_bar != null) {
                        me.m_list_progress_bar.setVisibility(View.VISIBLE);
                    }
                }
                // Clears the checks at once, so a second delete tap cannot resend the same ids
                // while the removal is pending.
                me.m_listView.clearChoices();
            }
        });

        // This fragment handles taps itself, so onItemClick below can tell normal mode from edit
        // mode.
        m_listView.setOnItemClickListener(this );
        // Typing in the search field reaches the TextWatcher handling that this class inherits.
        m_search.addTextChangedListener( this );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode the ListView toggles the check itself; only the rows are redrawn, and
        // nothing is played.
        if(m_listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
            JSONObject obj = (JSONObject) m_listView.getItemAtPosition(position);
            MainActivityMiniPlayer.getInstance().setContent(obj);
        }
        else {
            ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
