/*
 * Shows the details of one station in a fragment and lets the user play it or schedule a recording
 * of it. setItem stores the item and, once the fragment has an activity, sends a getStationDetail
 * request through DownloadManagerThread. The reply arrives in onDownloadManagerThreadDone, is
 * reposted to the main thread, and onActivityResult dispatches it by request code. The broadcast
 * branch stores the returned object in m_detail_item, and showDetailItem copies it into the views.
 * onCreateView either starts that request for an item set before the view existed or shows details
 * already loaded.
 */
package de.fenrorel.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityStationDetails extends Fragment implements DownloadManagerThreadListener {

    private View 		m_rootView;
    private ViewGroup 	m_content;
    /**
     * Item passed to setItem; kept so onCreateView can start the detail request when setItem ran
     * before the fragment had an activity.
     */
    private JSONObject 	m_item;
    /**
     * The broadcast object from the last detail reply; it stays null until one arrives, and both
     * buttons read it.
     */
    public JSONObject 	m_detail_item;
    private ProgressBar m_list_progress_bar;

    private ImageView m_image;
    private TextView m_title;
    private TextView m_genre;
    private TextView m_description;
    private Button m_btnRec;
    private Button m_btnListen;

    private Activity m_activity;

    public MainActivityStationDetails() {
    }

    /**
     * Not the Activity callback: it is called with the request code ordinal and the raw response
     * text, and branches on that ordinal. The progress bar is hidden first, for any code.
     */
    public void onActivityResult(int request_code, String resp){
        m_list_progress_bar.setVisibility(View.GONE);
        // Typ prüfen
        JSONObject json_obj = null;

        if(request_code == RequestCode.REQ_DetailBroadcast.ordinal()){
            // If the reply does not parse or has no broadcast object, m_detail_item keeps its
            // earlier value and showDetailItem still runs with it.
            try {
                json_obj = new JSONObject(resp);
                JSONObject broadcast = json_obj.getJSONObject("broadcast");
                m_detail_item = broadcast;
            } catch (Exception e) {
                e.printStackTrace();
            }
            showDetailItem();
        }
        if(request_code == RequestCode.REQ_ChangeRecording.ordinal()){
            m_list_progress_bar.setVisibility(View.GONE);
        }
        // Reply to scheduling a cloud recording. Status 0 means success: the recording object is
        // tagged with item_type recording and passed to setItem, which requests its details by its
        // id.
        if(request_code == RequestCode.REQ_AddCloudRecording.ordinal()){
            m_list_progress_bar.setVisibility(View.GONE);
            try{
                json_obj = new JSONObject(resp);
                int status = json_obj.getInt("status");

                if(status == 0) {
                    JSONObject recObj = json_obj.getJSONObject("recording");
                    recObj.put("item_type", "recording");
                    setItem(recObj);
                }else{
                    // Any other status shows an error dialog. Statuses 2 and 3 add a second line,
                    // so status 3 gives the generic line plus the locked-account line, while for
                    // example status 5 gives only the generic line.
                    String text = "Fehler beim einplanen der Aufnahme";
                    switch(status){
                        case 2:
                            text += "\nAnmeldung fehlgeschlagen";
                            break;
                        case 3:
                            text += "\nDein Konto is gesperrt";
                            break;
                        default:
                            break;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle("Fehler");
                    builder.setMessage(text); // message
                    builder.setNegativeButton(android.R.string.ok, null);
                    builder.setIcon(android.R.drawable.ic_dialog_alert); // icon
                    builder.show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Makes the content visible, then fills it. A missing key, or a null m_detail_item, throws
     * inside the try and is swallowed, so the fields after that point keep their old text, and the
     * buttons are made visible only when every field was set.
     */
    private void showDetailItem(){
        m_content.setVisibility(View.VISIBLE);
        try{
            RequestManager glide = Glide.with(this);
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.icon_fenrorel)
                    .error(R.drawable.broken_link);
            // Applies to every load through this fragment's request manager: the app icon shows
            // while the logo loads, and broken_link shows if the load fails.
            glide.applyDefaultRequestOptions(options);
            glide.load(m_detail_item.getString("logo")).into(m_image);
            String title = m_detail_item.getString("name");
            m_title.setText(title);
            m_genre.setText(m_detail_item.getString("genre"));
            // Html.fromHtml strips markup from the description. matches needs the whole text to
            // equal null, so only a bare null is blanked and text that merely contains the word
            // stays.
            String description = Html.fromHtml(m_detail_item.getString("description")).toString();
            if(description.matches("null")) description = "";
            m_description.setText(description);

            m_btnRec.setVisibility(View.VISIBLE);
            m_btnListen.setVisibility(View.VISIBLE);

        }catch(Exception e){}
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container.
        m_rootView = inflater.inflate(R.layout.fragment_stationdetails, container,false);
        m_content = (ViewGroup)m_rootView.findViewById(R.id.content);
        // Stays invisible until showDetailItem has data to show.
        m_content.setVisibility(View.INVISIBLE);

        m_list_progress_bar = (ProgressBar)m_rootView.findViewById(R.id.activityIndicator);
        m_image = (ImageView)m_rootView.findViewById(R.id.image);
        m_title = (TextView)m_rootView.findViewById(R.id.title);
        m_genre = (TextView)m_rootView.findViewById(R.id.genre);
        m_description = (TextView)m_rootView.findViewById(R.id.description);

        m_btnRec = (Button)m_rootView.findViewById(R.id.aufnehmen);
        m_btnRec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The parent container's id is read before the back press, so the recording popup
                // can be added to that same container afterwards.
                int rootViewId = ((ViewGroup) MainActivityStationDetails.this.getView().getParent()).getId();
                MainActivity.getInstance().onBackPressed();

                popupAufnahmePlanen fragment = new popupAufnahmePlanen();
                fragment.setItem(m_detail_item);

                FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                // Added to the back stack so that pressing back leaves the popup.
                transaction.add(rootViewId, fragment );
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        m_btnListen = (Button)m_rootView.findViewById(R.id.listen);
        m_btnListen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    // Does nothing while the details are still loading.
                    if(m_detail_item != null) MainActivityMiniPlayer.getInstance().setContent(m_detail_item);
                }
            }
        );

        if(m_list_progress_bar != null) {
            m_list_progress_bar.setVisibility(View.GONE);
        }
        // If only the item is known, for example because setItem ran before attach and could not
        // send its request, the request starts now. Otherwise whatever is in m_detail_item is
        // shown; with nothing loaded, the swallowed exception leaves the content empty.
        if((m_detail_item == null) && (m_item != null)){
            setItem(m_item);
        }else{
            showDetailItem();
        }

        return m_rootView;
    }

    @Override
    public void onDownloadManagerThreadDone(String resp, JSONObject request, int request_id, int request_code) {

        // The listener may be called off the main thread, and views are only touched from the main
        // looper, so the reply is posted there before onActivityResult handles it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                MainActivityStationDetails.this.onActivityResult(request_code, resp);
            }
        });
    }

    /**
     * Stores the item and asks the server for its details. Without an id, the request is still
     * sent with an empty id. When the fragment has no activity yet, nothing is sent, and
     * onCreateView sends it later using m_item.
     */
    public void setItem(JSONObject item){
        m_item = item;
        String id = "";
        try {
            id = item.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Activity ctx = getActivity();
        if(ctx!=null) {
            m_activity = ctx;
            JSONObject request = new JSONObject();
            try {
                request.put("actionName", "getStationDetail");
                request.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DownloadManagerThread manager = new DownloadManagerThread();
            // REQ_DetailBroadcast routes the reply to the broadcast branch of onActivityResult.
            manager.sendRequest(request, this, 0, RequestCode.REQ_DetailBroadcast.ordinal());
            // Hidden again in onActivityResult when the reply arrives.
            m_list_progress_bar.setVisibility(View.VISIBLE);
        }
    }
}
