/*
 * Shows a popup context menu for one radio station. Once the station item and a context are both
 * present, it asks the server for the station details. The reply arrives on a worker callback and
 * is reposted to the main thread. The fetched details then decide which menu entries appear. A
 * click either sends a favourite add or remove request, whose reply closes the menu and shows a
 * short info popup, or it closes the menu and opens a browser, a details screen or a recording
 * popup. Every exit goes through close(), which guards against closing twice.
 */
package de.fenrorel.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class contextMenu extends Fragment implements DownloadManagerThreadListener {
    public View m_rootView;
    private TextView m_title;
    private View m_bg_view;
    private View m_bg_popup;
    private Context m_context;
    private ProgressBar m_progress;
    /**
     * Set on the first close() so that later calls do not trigger another back press.
     */
    private boolean m_closed = false;
    private ListView m_contextList;
    
    /**
     * Holds the station passed in through setItem. The server's detail reply replaces it, so menu
     * actions use the fetched fields and not the original list item.
     */
    public JSONObject m_item;
    public contextMenu() {
    }
    @Override
    public void finalize() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        m_rootView = inflater.inflate(R.layout.popup_contextmenu, container, false);
        
        m_title = m_rootView.findViewById(R.id.title);
        
        m_bg_popup = m_rootView.findViewById(R.id.popupWnd);
        // A no-op listener makes the popup panel consume its own taps, so only taps on the
        // background reach the close handler below.
        m_bg_popup.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // do nothing
                
            }
        });
        
        m_bg_view = m_rootView.findViewById(R.id.popupBackground);
        m_bg_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                contextMenu.this.close();
            }
        });

        m_contextList = m_rootView.findViewById(R.id.listview);

        m_progress = m_rootView.findViewById(R.id.activityIndicator);
        // Stays visible until a server reply arrives in onActivityResult or showContextMenu hides
        // it.
        m_progress.setVisibility(View.VISIBLE);

        return m_rootView;
    }

    /**
     * May be called before or after the fragment is attached. fetchStationDetails returns early
     * until both item and context exist, so the request is sent from whichever of setItem or
     * onAttach runs second.
     */
    public void setItem(JSONObject item) {
        m_item = item;
        fetchStationDetails();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_context = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        m_context = context;
        // Covers the case where setItem ran before attachment.
        fetchStationDetails();
    }

            
    /**
     * Sends a getStationDetail request for m_item's id. The result comes back through
     * onDownloadManagerThreadDone with the request code given here. It does nothing while detached
     * or before an item is set.
     */
    private void fetchStationDetails() {
        if(m_context == null) {
            return;
        }
        if(m_item == null) {
            return;
        }

        // request station details from server
        JSONObject postData = new JSONObject();

        int id = 0;
        try {
            // If "id" is missing or not an int, the exception is only printed and the request
            // below is still sent with whatever postData holds at that point.
            id = m_item.getInt("id");

            postData.put("actionName", "getStationDetail");
            postData.put("id", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DownloadManagerThread dlt = new DownloadManagerThread();
        // The request-code ordinal is what onActivityResult uses to tell this reply apart from the
        // favourite replies, which share the same listener.
        dlt.sendRequest(postData, this, 0, RequestCode.REQ_GetChannelDetailContextmenu.ordinal());

    }

    /**
     * @brief Message entfernen
     */
    public void close() {
        if(m_closed) {
            return;
        }
        // The back press is expected to remove this fragment from the activity's stack. The flag
        // is set afterwards, so a second tap while that is in progress returns at the guard.
        MainActivity.getInstance().onBackPressed();
        m_closed = true;
    }
    
    @Override
    public void onDownloadManagerThreadDone(String resp, JSONObject postData, int tag, int request_code) {
        final int request_code_final = request_code;
        final String resp_final = resp;
        // The download callback can arrive off the UI thread, so handling is posted to the main
        // looper before any views are touched.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                contextMenu.this.onActivityResult(request_code_final, resp_final);
            }
        });
    }
    
    /**
     * @brief Download-Ergebnis verarbeiten
     */
    public void onActivityResult(int request_code, String resp) {
        // This is an ordinary method with its own signature; it is not the Fragment lifecycle
        // override. It dispatches on the request code passed through from
        // onDownloadManagerThreadDone.
        JSONObject jobj;
        if(null != m_progress) {
            m_progress.setVisibility(View.INVISIBLE);
        }

        if(request_code == RequestCode.REQ_GetChannelDetailContextmenu.ordinal()) {
            // A null response leaves the menu empty with the spinner hidden. A response that fails
            // to parse closes the menu instead.
            if(resp != null) {
                try {
                    jobj = new JSONObject(resp);
                    // The fetched object is tagged as a station before it replaces m_item, so
                    // screens opened from the menu receive it in that form.
                    jobj.put("item_type", "station");
                    m_item = jobj;
                    showContextMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }

            }
        }
        if(request_code == RequestCode.REQ_StationFavAddFav.ordinal()) {
            // The menu is closed first, then a self-closing info popup (m_close_timer 2000) is
            // added on top of the fragment container with its own back-stack entry.
            close();
            popupInfoMeldung popup = new popupInfoMeldung();
            popup.m_msg_title = "";
            popup.m_msg_text = getString(R.string.fav_added_txt);
            popup.m_close_timer = 2000;

            final FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
            // Replace the contents of the container with the new fragment
            ft.add(R.id.fragment_container, popup);
            ft.addToBackStack(null);
            ft.commit();
        }
        if(request_code == RequestCode.REQ_StationFavRemoveFav.ordinal()) {
            close();
            popupInfoMeldung popup = new popupInfoMeldung();
            popup.m_msg_title = "";
            popup.m_close_timer = 2000;
            popup.m_msg_text = getString(R.string.fav_removed_txt);

            final FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
            final FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
            // Replace the contents of the container with the new fragment
            ft.add(R.id.fragment_container, popup);
            // Apply the changes
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Resultat von Server holen und Kontextmenü anzeigen
     *
     */

    private void showContextMenu() {
        // Hides the spinner for good. The list is filled from the detail reply held in m_item.
        m_progress.setVisibility(View.GONE);
        try {
            String title = this.m_item.getString("name");
            // Appends the station name to whatever text the title view already has from the
            // layout, and does not replace it.
            m_title.setText(m_title.getText() + title);
            m_title.invalidate();
        }
        catch(Exception e) {
        }
        boolean is_fav = false;
        boolean has_homepage = false;
        try {
            String favoriten = this.m_item.getString("favorite");
            // matches() needs the whole string to equal "1", so values such as "01" or "true"
            // count as not a favourite.
            is_fav = favoriten.matches("1");
            // Homepage is read in the same try block. If "favorite" is missing, this line is
            // skipped and has_homepage stays false.
            String homepage = this.m_item.getString("homepage");
            if(!homepage.isEmpty()) {
                has_homepage = true;
            }
        } catch (JSONException e) {
            // missing fields: keep defaults
        }
        // Kept because inside the anonymous listener "this" is the listener, while sendRequest
        // needs the fragment as its DownloadManagerThreadListener.
        final contextMenu self = this;
        ArrayList<menuItem> menu_items = new ArrayList<menuItem>();
        // Entries appear in the order favourite toggle, Details, Aufnehmen, then Homepage only
        // when a non-empty homepage exists. The toggle shows removal if the station is already a
        // favourite and addition otherwise.
        if(is_fav) {
            menu_items.add(new menuItem(R.attr.fav_minus_select_512px, "Favoriten-", MenuItems.CONTEXT_REM_FAV));
        } else {
            menu_items.add(new menuItem(R.attr.fav_plus_select_512px, "Favoriten+", MenuItems.CONTEXT_ADD_FAV));
        }
        menu_items.add(new menuItem(R.attr.details_select_512px, "Details", MenuItems.CONTEXT_DETAILS));
        menu_items.add(new menuItem(R.attr.aufnahmen_select_512px, "Aufnehmen", MenuItems.CONTEXT_RECORD));
        if(has_homepage) {
            menu_items.add(new menuItem(R.attr.webseite_select_512px, "Homepage", MenuItems.CONTEXT_WEB));
        }

        m_contextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // brief Context-Menu-Klick verarbeiten
                menuAdapter adapter = (menuAdapter)m_contextList.getAdapter();
                // Looks up the entry by list position in the adapter set at the end of this
                // method. The switch is driven by the entry's MenuItems id, not by its position.
                menuItem item = adapter.getMenuItem(position);
                switch (item.getId()) {
                    case CONTEXT_ADD_FAV: {
                        JSONObject postData = new JSONObject();
                        try {
                            String station_id = m_item.getString("id");
                            postData.put("actionName", "addToFavoriten");
                            postData.put("id", station_id);
                        } catch (JSONException e) {

                        }
                        DownloadManagerThread dlt = new DownloadManagerThread();
                        // The menu stays open with the spinner showing. onActivityResult closes it
                        // when the REQ_StationFavAddFav reply arrives.
                        dlt.sendRequest(postData, self, 0, RequestCode.REQ_StationFavAddFav.ordinal());

                        if (null != m_progress) {
                            m_progress.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case CONTEXT_REM_FAV: {
                        JSONObject postData = new JSONObject();
                        try {
                            String station_id = m_item.getString("id");
                            postData.put("actionName", "removeFromFavoriten");
                            postData.put("id", station_id);
                        } catch (JSONException e) {

                        }
                        DownloadManagerThread dlt = new DownloadManagerThread();
                        dlt.sendRequest(postData, self, 0, RequestCode.REQ_StationFavRemoveFav.ordinal());

                        if (null != m_progress) {
                            m_progress.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case CONTEXT_WEB: {
                        try {
                            String homepage = m_item.getString("homepage");
                            if (!homepage.startsWith("http://") && !homepage.startsWith("https://")) {
                                homepage = "http://" + homepage;
                            }
                            final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
                            startActivity(myIntent);
                        } catch (Exception e) {
                        }
                        // Runs even when the homepage was missing or no activity could open it,
                        // because the exception above is swallowed.
                        close();
                        break;
                    }
                    case CONTEXT_DETAILS: {
                        close();
                        MainActivityStationDetails stDetail = new MainActivityStationDetails();
                        // The details screen receives the server-fetched m_item, tagged with
                        // item_type "station".
                        stDetail.m_detail_item = m_item;
                        MainActivity.getInstance().changeFragment(stDetail);
                        break;
                    }
                    case CONTEXT_RECORD:
                    {
                        close();
                        // The recording popup is added on top of the container with its own
                        // back-stack entry, after this menu has been closed.
                        popupAufnahmePlanen apopMeldung = new popupAufnahmePlanen();
                        apopMeldung.setItem(m_item);

                        final FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
                        final FragmentTransaction ft = manager.beginTransaction();

                        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                        // Replace the contents of the container with the new fragment
                        ft.add(R.id.fragment_container, apopMeldung);
                        // Apply the changes
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                    }
                    default:
                    break;
                }
            }

        });

        // The click listener was attached before the adapter is set. is_context_menu is set on the
        // adapter before setAdapter, so the flag is in place when the list first binds its rows.
        menuAdapter adapter = new menuAdapter(getContext(), menu_items);
        adapter.is_context_menu = true;
        m_contextList.setAdapter(adapter);
    }

}
