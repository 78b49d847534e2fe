/*
 * Shows one podcast's details and episode list in a fragment, either from an item handed in as
 * m_detail_item or from details that setItem requests from the server. Server replies arrive in
 * onDownloadManagerThreadDone, are posted to the main looper and handled by onActivityResult,
 * which for a details reply tags the item and calls showDetailItem. showDetailItem fills the
 * header views, syncs the episodes of a server item through MySettings, and fills the shared
 * m_episodes list that the episode adapter created in onCreateView reads. The favourite button
 * sends an add request; a successful reply hides the button and shows a short popup.
 */
package de.fenrorel.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityPodcastDetails extends Fragment implements AdapterView.OnItemClickListener, DownloadManagerThreadListener {

    private ViewGroup           m_content;
    private ProgressBar         m_list_progress_bar;
    private Button              m_anhoeren;
    private Button              m_favoriten;
    private TextView            m_genre;
    private TextView            m_title;
    private TextView            m_description;
    private ImageView           m_image;
    private ListView            m_episodesList;
    /**
     * Backing list shared with the episode adapter; it is created empty in onCreateView and only
     * filled by showDetailItem, so the adapter sees the same instance.
     */
    private ArrayList<JSONObject> m_episodes;

    private View m_rootView;

    /**
     * Full detail object that drives the page; if a caller sets it before the view is created,
     * onCreateView shows it without any server request.
     */
    public JSONObject           m_detail_item;
    /**
     * Item given to setItem, kept so onCreateView can request the details again if they were not
     * loaded while the fragment was detached.
     */
    private JSONObject          m_item;

    // onActivityResult is called on UI thread automatically!
    public void onActivityResult(int requestCode, String result)
    {
        // Details reply: a null result leaves the content hidden, because only showDetailItem
        // makes it visible, but the spinner is still hidden below.
        if (requestCode == RequestCode.REQ_DetailPodcast.ordinal()) {

            if (result != null) {

                try {
                    m_detail_item = new JSONObject(result);
                    // Tags the item as a server podcast so showDetailItem loads the image by URL
                    // and syncs episodes, instead of treating it as local.
                    m_detail_item.put("item_type", "podcast");
                    showDetailItem();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            m_list_progress_bar.setVisibility(View.GONE);
        }

        // Favourite reply: the server's "result" field must be 0 for success; any other value
        // leaves the button visible and only hides the spinner.
        if (requestCode == RequestCode.REQ_PodcastFavAddFav.ordinal()) {

            try {
                JSONObject json = new JSONObject(result);
                int        error = json.getInt("result");

                if (error == 0) {

                    // Updating the cached item keeps the button hidden if showDetailItem later
                    // runs again for the same object.
                    m_detail_item.put("favorite", "true");

                    m_favoriten.setVisibility(View.GONE);

                    popupInfoMeldung frag = new popupInfoMeldung();
                    frag.m_msg_title = "";
                    frag.m_msg_text  = MainActivity.getInstance().getString(R.string.fav_podcast_added_txt);
                    frag.m_close_timer = 2000;

                    FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);

                    // The popup is added on top of the current fragment rather than replacing it,
                    // and the back stack entry lets Back remove it.
                    ft.add(R.id.fragment_container, frag);
                    ft.addToBackStack(null);
                    ft.commit();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            m_list_progress_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Missing "favorite" or "item_type" keys count as false. A JSONException from a required key
     * (image, name, genres, description, id) aborts the filling part, but the adapter hookup,
     * spinner and content visibility at the end still run.
     */
    private void showDetailItem() {

        if (m_detail_item == null)
            return;

        boolean favorite   = false;
        boolean local_item = false;

        try {
            // matches compares the whole string, so only the exact text "true" sets the flag.
            favorite = m_detail_item.getString("favorite").matches("true");
        } catch (Exception e) {
        }

        try {
            local_item = m_detail_item.getString("item_type").matches("local_podcast");
        } catch (Exception e) {
        }

        try {
            if (local_item) {

                try {

                    // A local item holds its logo as Base64 bytes; an exception while reading or
                    // decoding it falls back to the app icon.
                    byte[] logo_data      = (byte[]) m_detail_item.get("logo");
                    byte[] logo_byte_arr  = Base64.decode(logo_data, Base64.NO_WRAP);
                    Bitmap logo_bmp       = BitmapFactory.decodeByteArray(logo_byte_arr, 0, logo_byte_arr.length);

                    m_image.setImageBitmap(logo_bmp);

                } catch (Exception e) {
                    m_image.setImageResource(R.drawable.icon_fenrorel);
                }
            }
            else {

                RequestManager request = Glide.with(this);
                request.applyDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.icon_fenrorel).error(R.drawable.broken_link));
                request.load(m_detail_item.getString("image")).into(m_image);
            }

            m_title.setText(m_detail_item.getString("name"));
            m_title.invalidate();

            m_genre.setText(m_detail_item.getString("genres"));

            // The description is HTML reduced to plain text, and a literal "null" string is shown
            // as empty.
            String description = Html.fromHtml(m_detail_item.getString("description")).toString();
            m_description.setText(description.matches("null") ? "" : description);
            m_description.invalidate();

            JSONArray folgen;

            // The episode entry may be an array or a single object. The fallback wraps a lone
            // object into an array, and leaves it empty when there is no episode at all.
            try {
                folgen = m_detail_item.getJSONObject("episodeList").getJSONArray("episode");
            }
            catch (JSONException e) {
                folgen = new JSONArray();
                try {
                    folgen.put(m_detail_item.getJSONObject("episodeList").getJSONObject("episode"));
                } catch (JSONException e2) {
                }
            }

            // The podcast id keys the episode rows stored through MySettings.
            int id         = m_detail_item.getInt("id");

            // For a server item every received episode is written through addPodcastFolge, then
            // the stored list for this id replaces the received one, so the page shows what
            // MySettings returns rather than the raw reply. An episode missing any of title,
            // description, date, url or size is skipped with a stack trace.
            if (local_item == false) {

                MySettings s = MySettings.getInstance();

                for (int i = 0; i < folgen.length(); i++) {

                    try {

                        JSONObject folge = folgen.getJSONObject(i);

                        String title       = folge.getString("title");
                        String episode_description = folge.getString("description");
                        String pubDate     = folge.getString("date");
                        String url         = folge.getString("url");
                        int   file_size    = folge.getInt("size");

                        s.addPodcastFolge(id, title, episode_description, pubDate, url, "", file_size);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // remove episodes from db object
                try {
                    m_detail_item.getJSONObject("episodeList").remove("episode");
                } catch (JSONException e) {
                }

                folgen = s.getPodcastfolgen(id);

                try {
                    m_detail_item.getJSONObject("episodeList").put("episode", folgen);
                } catch (JSONException e) {

                    // If episodeList itself is missing, a new one is created to hold the stored
                    // episodes.
                    JSONObject episodeList = new JSONObject();
                    episodeList.put("episode", folgen);
                    m_detail_item.put("episodeList", episodeList);
                }

                if (folgen != null) {
                    for (int i = 0; i < folgen.length(); i++) {
                        m_episodes.add(folgen.getJSONObject(i));
                    }
                }
            }
            else {

                // Local items already carry their stored episodes, so they are shown as they are.
                for (int i = 0; i < folgen.length(); i++) {
                    m_episodes.add(folgen.getJSONObject(i));
                }
            }

            if (favorite) {
                m_favoriten.setVisibility(View.GONE);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        ((podcastEpisodesAdapter)((HeaderViewListAdapter)m_episodesList.getAdapter()).getWrappedAdapter()).m_podcast_details = m_detail_item;
        ((podcastEpisodesAdapter)((HeaderViewListAdapter)m_episodesList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();

        m_episodesList.setOnItemClickListener(this);

        // Only here is the spinner hidden and the content shown, so the page stays blank until
        // this method has run once.
        m_list_progress_bar.setVisibility(View.GONE);
        m_content.setVisibility(View.VISIBLE);

        // With no episodes the listen button is made INVISIBLE, which keeps its space in the
        // layout.
        if (m_episodes.size() == 0) {
            m_anhoeren.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {

    }

    public void itemMore(int pos) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Content stays invisible until showDetailItem runs.
        m_rootView   = inflater.inflate(R.layout.fragment_podcastdetails, container, false);
        m_content    = m_rootView.findViewById(R.id.content);
        m_content.setVisibility(View.INVISIBLE);

        m_list_progress_bar = (ProgressBar) m_rootView.findViewById(R.id.activityIndicator);

        m_image = (ImageView) m_rootView.findViewById(R.id.image);
        m_title = (TextView)  m_rootView.findViewById(R.id.title);
        m_genre = (TextView)  m_rootView.findViewById(R.id.genre);

        m_anhoeren    = (Button) m_rootView.findViewById(R.id.hoeren);
        m_favoriten   = (Button) m_rootView.findViewById(R.id.fav);
        m_episodesList = (ListView) m_rootView.findViewById(R.id.listview);

        // add an empty view to scroll over the header
        View header = getLayoutInflater().inflate(R.layout.fragment_text, null);
        // The header is added before setAdapter, so ListView wraps the episode adapter in a
        // HeaderViewListAdapter; the casts in showDetailItem and onDestroyView rely on that
        // wrapping.
        m_episodesList.addHeaderView(header);

        m_description = (TextView) m_rootView.findViewById(R.id.description);

        m_episodes = new ArrayList<JSONObject>();
        // The adapter holds m_episodes and gets this fragment and the list view as back
        // references.
        podcastEpisodesAdapter adapter = new podcastEpisodesAdapter(getActivity(), m_episodes);
        adapter.m_detailspage = this;
        m_episodesList.setAdapter(adapter);
        adapter.m_listview = m_episodesList;

        m_episodesList.setItemsCanFocus(true);
        m_episodesList.setClickable(true);

        m_episodesList.setOnItemClickListener(this);

        m_anhoeren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hands the whole detail item, including its episode list, to the mini player.
                    MainActivityMiniPlayer c = MainActivityMiniPlayer.getInstance();
                    c.setContent(m_detail_item);
                }
            });

        // Captured because inside the anonymous listener this refers to the listener, while the
        // request needs this fragment as its callback target.
        MainActivityPodcastDetails self = this;
        m_favoriten.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the item has no id, the request is still sent with an empty id.
                String id = "";
                // fill parameter string
                try {
                    id = m_detail_item.getString("id");

                } catch (JSONException e) {
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("actionName", "addToFavoritePodcasts");
                    json.put("id", id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // send request to manager
                DownloadManagerThread td = new DownloadManagerThread();
                // The reply comes back through onDownloadManagerThreadDone with the favourite
                // request code.
                td.sendRequest(json, self, 0, RequestCode.REQ_PodcastFavAddFav.ordinal());

                if (m_list_progress_bar != null)
                    m_list_progress_bar.setVisibility(View.VISIBLE);
            }
        });

        if (m_list_progress_bar != null)
            m_list_progress_bar.setVisibility(View.VISIBLE);

        // A fragment given setItem before it was attached has m_item but no details yet, so the
        // request is sent now; otherwise a preset item is shown, and with neither the spinner just
        // keeps running.
        if (m_detail_item == null && m_item != null)
            setItem(m_item);
        else
            showDetailItem();

        return m_rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the unwrapped episode adapter from PodcastManager's listeners before the views
        // go away.
        PodcastManager.getInstance().removeListener((podcastEpisodesAdapter) ((HeaderViewListAdapter) m_episodesList.getAdapter()).getWrappedAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDownloadManagerThreadDone(final String result, JSONObject parameter, int requestId, final int requestCode) {

        // Posting to the main looper runs onActivityResult on the main thread whichever thread
        // delivers this callback, as Android views may only be changed there.
        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(requestCode, result);
            }
        });
    }

    /**
     * Records the item and, only while attached to an activity, asks the server for its full
     * details; when detached, onCreateView repeats the call later because m_detail_item is still
     * null.
     */
    public void setItem(JSONObject item) {

        m_item = item;

        String id = "";
        try {
            id = item.getString("id");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // read detail infos from server
        if (getActivity() != null) {

            JSONObject json = new JSONObject();
            try {
                json.put("actionName", "getPodcastDetails");
                json.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            DownloadManagerThread td = new DownloadManagerThread();
            td.sendRequest(json, this, 0, RequestCode.REQ_DetailPodcast.ordinal());
            m_list_progress_bar.setVisibility(View.VISIBLE);
        }
    }
}
