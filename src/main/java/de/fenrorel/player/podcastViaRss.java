/*
 * Popup fragment where the user enters a feed URL, which is sent as an "addPodcast" request
 * through DownloadManagerThread. While the request is pending, the create button is hidden and the
 * progress indicator shown. The reply is handled on the main looper. A result of 0 closes the
 * popup and shows a short success message. Any other result, an unparsable reply or a missing
 * "result" shows an error message and brings the button back for another try. close is guarded by
 * m_closed so back is pressed at most once.
 */
package de.fenrorel.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class podcastViaRss extends Fragment implements DownloadManagerThreadListener {
    public View m_rootView;

    private View m_bg_view;
    private View m_bg_popup;
    /**
     * Set after the first close so later taps on the background, or a success reply after a close,
     * do not press back a second time.
     */
    private boolean m_closed = false;
    private Context m_context;
    private TextView m_title;
    private ProgressBar m_progress;
    private Button m_anlegen;
    private EditText m_podcasturl;
    private ListView m_contextList;

    public void close() {
        if (m_closed == false) {
            // Closing goes through the activity's back handling rather than removing this fragment
            // directly.
            MainActivity.getInstance().onBackPressed();
            m_closed = true;
        }
    }

    @Override
    public void finalize() {
        Log.i("podcastViaRss", "podcastViaRss zerstört");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        m_context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("contextMenu", "contextMenu onCreateView");

        m_rootView = inflater.inflate(R.layout.popup_podcastviarss, container, false);
        m_title = m_rootView.findViewById(R.id.title);
        m_bg_popup = m_rootView.findViewById(R.id.popupWnd);
        // The no-op handler consumes taps inside the popup window so they are not handled as taps
        // on popupBackground, which closes the popup.
        m_bg_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        m_bg_view = m_rootView.findViewById(R.id.popupBackground);
        m_bg_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        m_progress = m_rootView.findViewById(R.id.activityIndicator);
        if (m_progress != null)
            m_progress.setVisibility(View.INVISIBLE);

        // Captured because inside the anonymous listener "this" refers to the listener, while
        // sendRequest needs this fragment as its callback target.
        final podcastViaRss self = this;
        m_anlegen = m_rootView.findViewById(R.id.btnPodcastAnlegen);
        m_anlegen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // m_podcasturl is assigned after this listener is set, but before onCreateView
                // returns, so it is in place before any click can happen.
                String url = m_podcasturl.getText().toString();
                // An empty field does nothing; the text is not trimmed, so input of only spaces is
                // still sent.
                if (url.length() > 0) {
                    JSONObject jsonParam = new JSONObject();
                    try {
                        jsonParam.put("actionName", "addPodcast");
                        jsonParam.put("feed_url", url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DownloadManagerThread downloadManager = new DownloadManagerThread();
                    // REQ_GetPodcastViaRss is matched in onDownloadManagerThreadDone to recognise
                    // this reply.
                    downloadManager.sendRequest(jsonParam, self, 0, RequestCode.REQ_GetPodcastViaRss.ordinal());

                    if (m_progress != null)
                        m_progress.setVisibility(View.VISIBLE);
                    // Hiding the button blocks a second request until a reply arrives; only the
                    // error path shows it again.
                    m_anlegen.setVisibility(View.INVISIBLE);
                }
            }
        });

        m_podcasturl = m_rootView.findViewById(R.id.edit_url);
        return m_rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_context = null;
    }

    @Override
    public void onDownloadManagerThreadDone(final String ret, JSONObject jsonobj, int request_id, final int request_code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_progress != null)
                    m_progress.setVisibility(View.INVISIBLE);

                if (request_code == RequestCode.REQ_GetPodcastViaRss.ordinal()) {
                    try {
                        JSONObject jsonobj = new JSONObject(ret);
                        // getInt throws when "result" is missing or not numeric, which ends in the
                        // catch and then the error popup below.
                        int result = jsonobj.getInt("result");

                        if (result == 0) { // 0 = success
                            // The popup is closed before the info popup is added on top of
                            // fragment_container.
                            close();
                            popupInfoMeldung pp = new popupInfoMeldung();
                            pp.m_msg_title = "";
                            pp.m_msg_text = MainActivity.getInstance().getString(R.string.fav_podcast_added_txt);
                            pp.m_close_timer = 2000;

                            FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                    android.R.anim.slide_out_right,
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out); // switch pane animation
                            fragmentTransaction.add(R.id.fragment_container, pp);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            // Returning here skips the error popup that follows.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached on a non-zero result and on any exception while parsing the reply.
                    popupInfoMeldung pp = new popupInfoMeldung();
                    pp.m_msg_title = "";
                    pp.m_msg_text = MainActivity.getInstance().getString(R.string.error_create_podcast);
                    pp.m_close_timer = 2000;

                    FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.slide_out_right,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out); // switch pane animation
                    fragmentTransaction.add(R.id.fragment_container, pp);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Shows the create button again so the user can retry; the progress indicator
                    // was already hidden at the start of this runnable.
                    m_anlegen.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
