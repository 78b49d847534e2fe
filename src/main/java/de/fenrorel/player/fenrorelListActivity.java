/*
 * Loads a server list into a ListView one page at a time, and fetches lookup lists (genre,
 * sprache, land, sendertyp) and wish lists on request. onCreateView builds the views and starts
 * the first fetch. Scrolling to the last row, or a search edit after a 500 ms delay and
 * resetContent, calls fetchMoreData, which sends getRequest() tagged with a rising request number.
 * Replies arrive in onDownloadManagerThreadDone, move to the main looper and are routed by request
 * code in _onDownloadManagerThreadDone: list pages go to onAddRows, lookup results into their own
 * lists, ending in the updatedList hook. Subclasses supply getRequest, initView,
 * beforeAddObjToDataList and the response keys m_list_name and m_value_name.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fenrorelListActivity extends Fragment implements ListDataInterface, TextWatcher, DownloadManagerThreadListener {
    private static final String TAG = fenrorelListActivity.class.getSimpleName();
    public ListView m_listView = null;
    public EditText m_search;
    public Button m_loeschenBtn, m_editBtn;
    public View m_rootView;
    /**
     * Page counter; while it is 0, HasMoreItems reports more data whatever the totals say.
     */
    public int m_akt_page = 0;
    /**
     * Total row count reported by the server, plus one for each rating row held in m_dataList, so
     * it can be compared directly with m_dataList.size().
     */
    public int m_max_items = 0;
    public String m_title = "";
    public ProgressBar m_list_progress_bar;
    /**
     * Id of the newest page request; page responses carrying any other id are dropped.
     */
    private int m_request_number = 0;
    /**
     * Together with m_value_name, the path to the rows in a page response:
     * response[m_list_name][m_value_name], either an array or a single object.
     */
    public String m_list_name = "stationList";
    /**
     * Also written into each received row as item_type; the value "station" is what allows the
     * rating row.
     */
    public String m_value_name = "station";
    public int m_listViewId = R.id.listview;
    public int m_fragmentId = R.layout.fragment_list;

    /**
     * Rows shown by the list, including an inserted rating row whose item_type is "ratingitem".
     */
    public ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();
    /**
     * Lookup results, appended to by _onDownloadManagerThreadDone according to the request code;
     * needListData starts the requests that fill them.
     */
    public ArrayList<JSONObject> m_genreList = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> m_spracheList = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> m_landList = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> m_sendertypList = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> m_wishlistList = new ArrayList<JSONObject>();
    private TextView m_noitems;

    /**
     * Hook run after the views are looked up and before the first fetch; the base does nothing.
     */
    public void initView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (m_dataList.size() > 0) {    // wenn mDataList bereits Stationen voral gehalten hat dann die view direkt wieder anzeigen und nicht neu laden.
            return m_rootView;
        }

        // Fresh start: inflate and wire the views; the buttons, the spinner and the empty-list
        // text all start hidden.
        m_rootView = inflater.inflate(m_fragmentId, container, false);
        m_listView = (ListView) m_rootView.findViewById(m_listViewId);
        m_list_progress_bar = (ProgressBar) m_rootView.findViewById(R.id.activityIndicator);
        m_editBtn = (Button) m_rootView.findViewById(R.id.btnEdit);
        m_loeschenBtn = (Button) m_rootView.findViewById(R.id.btnLoeschen);
        m_search = (EditText) m_rootView.findViewById(R.id.searchbox);
        m_listView.setOnScrollListener(onScrollListener());
        m_loeschenBtn.setVisibility(View.GONE);
        m_editBtn.setVisibility(View.GONE);
        m_list_progress_bar.setVisibility(View.INVISIBLE);
        m_noitems = (TextView) m_rootView.findViewById(R.id.noitems);
        m_noitems.setVisibility(View.GONE);
        TextView title = (TextView) m_rootView.findViewById(R.id.textTitle);
        title.setText(m_title);

        // update view items
        initView();

        if (m_dataList.size() == 0) {
            fetchMoreData();
        }

        return m_rootView;
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page once scrolling stops with the last row in view: with 20
                // rows, a last visible position of 19 meets 19 >= 20 - 1.
                int threshold = 1;
                int count = m_listView.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (m_listView.getLastVisiblePosition() >= count - threshold) {
                        if (HasMoreItems()) {
                            fetchMoreData();
                        }
                    }
                }
            }
        };
    }

    public JSONObject beforeAddObjToDataList( JSONObject obj ) {
        // muss in die entsprechenden Listen ableitungen eingesetzt werden
        return obj;
    }
    /**
     * True while m_akt_page is 0, or while the server total exceeds the rows held; for example, a
     * total of 50 with 21 rows held asks for more.
     */
    public boolean HasMoreItems() {
        return (m_akt_page == 0) || (m_max_items > m_dataList.size());
    }

    public void showNoItemsSign(boolean show ) {
        m_noitems.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Removes the first rating row and subtracts it from m_max_items, undoing the increment made
     * when it was inserted.
     */
    public void removeRatingItem() {
        try {
            for (JSONObject j : m_dataList) {
                // A row without item_type makes getString throw, which ends the search through the
                // catch.
                String item_type = j.getString("item_type");
                if (item_type.equals("ratingitem")) {
                    // Leaving the loop right after the removal keeps the for-each iterator from
                    // advancing over the changed list, which would throw
                    // ConcurrentModificationException.
                    m_dataList.remove(j);
                    m_max_items--;
                    ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
                    break;
                }
            }

        } catch( Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Appends one page of rows and returns how many the response held, not counting a rating row.
     * If "total" is missing, m_max_items keeps its old value and the rating recount is skipped.
     */
    public int onAddRows(JSONObject response) {
        // response contains a new list of rows
        try {
            // Example: a total of 20 with a rating row already held gives 21, which matches the
            // rows the list holds once all 20 stations are in.
            m_max_items = response.getInt("total");
            // a rating row inserted on an earlier page is still in the list and still counts
            for (JSONObject j : m_dataList)
                if (j.optString("item_type").equals("ratingitem"))
                    m_max_items++;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stays empty if the path is missing or does not hold an array.
        JSONArray listSender = new JSONArray();
        try {
            listSender = response.getJSONObject( m_list_name ).getJSONArray( m_value_name );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A lone row can arrive as an object instead of an array; it is then wrapped as a
        // one-element array. The m_max_items check leaves an empty result empty.
        if (listSender.length() == 0) {
            if (m_max_items > 0) {
                try {
                    JSONObject j = response.getJSONObject( m_list_name );
                    listSender.put( j.getJSONObject( m_value_name ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The rating row appears only in station lists, and only when the settings ask for it.
        boolean show_rating = (m_value_name.equals( "station" ) && MySettings.getInstance().shouldShowRating());
        for (int i = 0; i < listSender.length(); i++) {
            JSONObject curStation = null;
            try {
                // If row i is not an object, curStation stays null, and null goes through
                // beforeAddObjToDataList into the list.
                curStation = listSender.getJSONObject(i);
                curStation.put( "item_type", m_value_name );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The hook's return value, not the parsed row, is what gets stored.
            JSONObject obj = beforeAddObjToDataList(curStation );
            m_dataList.add(obj);
            if( show_rating ) {
                // Fires when the third row has just been added, which puts the rating row at index
                // 3. Since the list only grows from there, this happens once per fill after a
                // reset. m_max_items rises with it, so HasMoreItems still compares like with like.
                if (m_dataList.size() == 3) {
                    try {
                        JSONObject j = new JSONObject();
                        j.put( "item_type", "ratingitem");
                        m_dataList.add(j);
                        m_max_items++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
        return listSender.length();
    }

    /**
     * Starts over from the first page; with m_akt_page back at 0, HasMoreItems is true, so the
     * fetch always goes out.
     */
    public void resetContent() {
        m_dataList.clear();
        m_akt_page = 0;
        m_max_items = 0;
        m_listView.invalidate();
        fetchMoreData();
    }

    /**
     * Shows the spinner, hides the empty-list text and sends the page request. Raising
     * m_request_number first means that replies to earlier page requests are ignored: if a search
     * starts request 4 while request 3 is in flight, the reply to 3 is dropped. Any exception,
     * including a list view without a BaseAdapter, stops the request and is only printed.
     */
    public void fetchMoreData() {
        if (HasMoreItems()) {
            if (m_list_progress_bar != null) m_list_progress_bar.setVisibility(View.VISIBLE);
            m_noitems.setVisibility(View.GONE);
            try {
                ((BaseAdapter) m_listView.getAdapter()).notifyDataSetChanged();
                m_request_number++;
                DownloadManagerThread downloadThread = new DownloadManagerThread();
                downloadThread.sendRequest(getRequest(), this, m_request_number, RequestCode.REQ_General.ordinal());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Request body sent for each page; the base sends an empty object.
     */
    public JSONObject getRequest() {
        return new JSONObject();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips a call where start, before and count are all zero, since nothing was replaced.
        if( start ==0 && count == 0 && before == 0)
            return;
        final String searchFor = s.toString();
        // Each change schedules a check 500 ms later, carrying the text as it was at the time of
        // the change.
        new Handler().postDelayed(() -> onSearchChangedDelayed( searchFor ), 500);
    }

    /**
     * Reloads only if the box still holds that text, so typing "a", "ab", "abc" quickly gives a
     * single reload, for "abc"; the match ignores case.
     */
    public void onSearchChangedDelayed(String searchFor) {
        if( searchFor.equalsIgnoreCase(m_search.getText().toString() ))
            resetContent();
    }

    /**
     * Moves the result onto the main looper, because _onDownloadManagerThreadDone changes views.
     */
    @Override
    public void onDownloadManagerThreadDone(final String resp, final JSONObject request, final int requestId, final int requestCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _onDownloadManagerThreadDone(resp, request, requestId, requestCode);
            }
        });
    }
    /**
     * Hook called after a lookup list has been filled; the base does nothing.
     */
    public void updatedList(RequestCode rq) {

    }

    public void _onDownloadManagerThreadDone(String resp, JSONObject request, int requestId, int requestCode) {
        // REQ_General means a list page; lookup lists use their own RequestCode, which must not be
        // REQ_General for the two to stay apart.
        if( requestCode == RequestCode.REQ_General.ordinal() ) {
            // Only the newest page request counts; see fetchMoreData.
            if( requestId != m_request_number)
                return;

            if( m_list_progress_bar != null )
                m_list_progress_bar.setVisibility(View.INVISIBLE);
            try {
                JSONObject resultsObject = new JSONObject(resp);
                onAddRows(resultsObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also shown when parsing failed and no rows were ever added.
            if( m_dataList.size() == 0 )
                m_noitems.setVisibility(View.VISIBLE);
            else m_noitems.setVisibility(View.GONE);
            return;
        }

        // The five lookup codes fall through to the parsing below. Removing a favourite reloads
        // the list, adding to a wish list only hides the spinner, and any other code ends here.
        if( requestCode == RequestCode.REQ_ListGenre.ordinal() ) {
        } else {
            if( requestCode == RequestCode.REQ_ListSprache.ordinal() ) {
            } else {
                if( requestCode == RequestCode.REQ_ListLand.ordinal() ) {
                } else {
                    if( requestCode == RequestCode.REQ_ListSendertyp.ordinal() ) {
                    } else {
                        if( requestCode == RequestCode.REQ_Wishlist.ordinal() ) {
                        } else {
                            if( requestCode == RequestCode.REQ_StationFavRemoveFav.ordinal() ) {          // station fav entfernen
                                if( m_list_progress_bar != null )
                                    m_list_progress_bar.setVisibility(View.INVISIBLE);
                                resetContent();
                                return;
                            } else {
                                if( requestCode == RequestCode.REQ_AddToWishlist.ordinal() ) {
                                    if (m_list_progress_bar != null)
                                        m_list_progress_bar.setVisibility(View.INVISIBLE);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }

        // Wish lists sit under wishListList/wishList, with the same single-object fallback as
        // onAddRows; the other lookups sit under list/entry.
        try {
            JSONObject resultsObject = new JSONObject(resp);
            JSONArray listSender = new JSONArray();

            try {
                if (requestCode == RequestCode.REQ_Wishlist.ordinal()) {
                    try {
                        JSONObject jwl = resultsObject.getJSONObject("wishListList");
                        listSender = jwl.getJSONArray("wishList");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listSender.length() == 0) {
                        try {
                            JSONObject jwl = resultsObject.getJSONObject("wishListList");
                            listSender.put(jwl.getJSONObject("wishList"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    listSender = resultsObject.getJSONObject("list").getJSONArray("entry");

                for (int i = 0; i < listSender.length(); i++) {
                    JSONObject curItem = null;
                    try {
                        curItem = listSender.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Picks the target list by request code; the default branch is not reached
                    // here, since only the five lookup codes get this far.
                    RequestCode rq = RequestCode.fromInteger(requestCode);
                    ArrayList<JSONObject> list = null;

                    switch (rq) {
                        case REQ_ListGenre:
                            list = m_genreList;
                            break;
                        case REQ_ListSprache:
                            list = m_spracheList;
                            break;
                        case REQ_ListLand:
                            list = m_landList;
                            break;
                        case REQ_ListSendertyp:
                            list = m_sendertypList;
                            break;
                        case REQ_Wishlist:
                            list = m_wishlistList;
                            break;
                        default:
                            break;
                    }
                    if (list != null)
                        list.add(curItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Clears the waiting flag of the four getListen lookups so that needListData may ask
        // again, then calls the hook; wish lists only call the hook.
        RequestCode rq = RequestCode.fromInteger(requestCode);
        switch (rq) {
            case REQ_ListGenre:
                m_waiting_for_genrelist = false;
                updatedList(RequestCode.REQ_ListGenre);
                break;
            case REQ_ListSprache:
                m_waiting_for_sprachelist = false;
                updatedList(RequestCode.REQ_ListSprache);
                break;
            case REQ_ListLand:
                m_waiting_for_landlist = false;
                updatedList(RequestCode.REQ_ListLand);
                break;
            case REQ_ListSendertyp:
                m_waiting_for_sendertyplist = false;
                updatedList(RequestCode.REQ_ListSendertyp);
                break;
            case REQ_Wishlist:
                updatedList(RequestCode.REQ_Wishlist);
                break;
            default:
                break;
        }

    }


    /**
     * Set while a genre request is in flight; the response handler clears it.
     */
    public boolean m_waiting_for_genrelist = false;
    @Override
    public boolean needListData(RequestCode rq) {
        if (rq == RequestCode.REQ_ListGenre && !m_waiting_for_genrelist) {
            m_waiting_for_genrelist = true;

            JSONObject request = new JSONObject();
            try {
                request.put("actionName", "getListen");
                request.put("liste", "genre");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            DownloadManagerThread downloadThread = new DownloadManagerThread();
            downloadThread.sendRequest(request, this, 0, RequestCode.REQ_ListGenre.ordinal());
            return true;
        }

        if (rq == RequestCode.REQ_ListSprache && !m_waiting_for_sprachelist) {
            m_waiting_for_sprachelist = true;

            JSONObject request = new JSONObject();
            try {
                request.put("actionName", "getListen");
                request.put("liste", "sprache");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            DownloadManagerThread downloadThread = new DownloadManagerThread();
            downloadThread.sendRequest(request, this, 0, RequestCode.REQ_ListSprache.ordinal());
            return true;
        }

        if (rq == RequestCode.REQ_ListLand && !m_waiting_for_landlist) {
            m_waiting_for_landlist = true;

            JSONObject request = new JSONObject();
            try {
                request.put("actionName", "getListen");
                request.put("liste", "land");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            DownloadManagerThread downloadThread = new DownloadManagerThread();
            downloadThread.sendRequest(request, this, 0, RequestCode.REQ_ListLand.ordinal());
            return true;
        }

        if (rq == RequestCode.REQ_ListSendertyp && !m_waiting_for_sendertyplist) {
            m_waiting_for_sendertyplist = true;

            JSONObject request = new JSONObject();
            try {
                request.put("actionName", "getListen");
                request.put("liste", "sendertyp");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            DownloadManagerThread downloadThread = new DownloadManagerThread();
            downloadThread.sendRequest(request, this, 0, RequestCode.REQ_ListSendertyp.ordinal());
            return true;
        }
        if (rq == RequestCode.REQ_Wishlist && !m_waiting_for_wishlistlist) {
            m_waiting_for_wishlistlist = true;

            JSONObject request = new JSONObject();
            try {
                request.put("actionName", "getWishLists");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            DownloadManagerThread downloadThread = new DownloadManagerThread();
            downloadThread.sendRequest(request, this, 0, RequestCode.REQ_Wishlist.ordinal());
            return true;
        }
        return false;
    }



    /**
     * Pending flags for the other lookups, used in the same way as m_waiting_for_genrelist.
     */
    public boolean m_waiting_for_landlist = false;

    public boolean m_waiting_for_sprachelist = false;
    public boolean m_waiting_for_sendertyplist = false;
    public boolean m_waiting_for_wishlistlist = false;
}
