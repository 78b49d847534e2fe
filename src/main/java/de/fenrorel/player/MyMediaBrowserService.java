/*
 * Serves a media browser tree of radio stations, recordings and podcasts, and turns browse, search
 * and play callbacks into playback on the bound audio service. Station lists come from network
 * requests sent through DownloadManagerThread. Each reply comes back through
 * onDownloadManagerThreadDone, is moved to the main thread and is handled in onResult. onResult
 * either answers the detached browse or search result kept in m_pending_result or, when none is
 * waiting, starts the first hit. Recordings and podcasts are read from MySettings and answered at
 * once. Each loaded list is kept in m_dataList, whose positions are the media ids; playing an id
 * copies that list into m_currentPlayList, which the skip and has-next/prev methods walk by item
 * index and, for podcasts, by episode index.
 */
package de.fenrorel.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Base64;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not itself a MediaBrowserServiceCompat: onGetRoot, onLoadChildren, onSearch and the play and
 * skip methods are plain public methods that take the same arguments as the service callbacks,
 * while the listener interface lets DownloadManagerThread hand its replies back here.
 */
public class MyMediaBrowserService implements DownloadManagerThreadListener {

    /**
     * Audio service whose m_audioServiceBinder receives the content name, the image URL, the
     * ad-free flag and the play calls made by onResult and the setContent methods.
     */
    public audioService m_service;
    public Context m_context;
    /**
     * Detached result of the last browse or search that needs a network reply; onResult answers it
     * and then clears it. Null means the next station reply is a play request from
     * onPlayFromSearch, whose first hit is played instead of listed.
     */
    public MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> m_pending_result;

    /**
     * Used only to decode the icon bitmaps of the main menu entries.
     */
    public Resources m_resources;

    /**
     * Position in m_currentPlayList of the entry now playing; -1 until an entry is played.
     */
    public int m_current_item_index = -1;
    /**
     * Episode position inside the current podcast's episodeList.episode array; it is read by
     * podcast navigation and by setContentPodcast.
     */
    public int m_current_sub_item_index = -1;
    /**
     * One of the CONTENT_TYPE constants, set by the setContent methods; it decides whether
     * skipping steps through episodes or through whole entries. It stays -1 until something is
     * played.
     */
    public int m_current_content_type = -1;

    public static final int CONTENT_TYPE_CHANNEL = 0;
    public static final int CONTENT_TYPE_RECORDING = 1;
    public static final int CONTENT_TYPE_PODCAST = 2;


    /**
     * Raised before every request. Only the reply to a REQ_StationFav request whose id equals this
     * value is shown, so an older reply that arrives late is dropped. setContentChannel also
     * raises it, so a station lookup makes any list reply still in flight stale. A browse or
     * search still waiting for a reply made stale gets an error (a null result) instead.
     */
    public int m_request_number = 0;

    // The query onPlayFromSearch last sent; an empty one is not searched again.
    public String m_play_query = "";

    /**
     * Entries of the list last loaded, cleared by each load; the media id sent for an entry is its
     * index here, which onPlayFromMediaId parses back.
     */
    public ArrayList<JSONObject> m_dataList = new ArrayList<>();
    /**
     * Snapshot of m_dataList taken when an id is played, so a later browse that clears m_dataList
     * does not change the queue the skip methods walk.
     */
    public ArrayList<JSONObject> m_currentPlayList = new ArrayList<>();

    /**
     * Bundle keys and values of the media browse content-style hints read by the browsing client;
     * here only the browsable hint with the category-list value is set.
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    public static final int CONTENT_STYLE_CATEGORY_LIST_ITEM_HINT_VALUE = 3;
    public static final int CONTENT_STYLE_CATEGORY_GRID_ITEM_HINT_VALUE = 4;

    /**
     * Extras key announcing search support; it is set on the root and on the recent-stations
     * entry.
     */
    public static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";


    public static MyMediaBrowserService instance;
    public static MyMediaBrowserService getInstance() { return instance;    }


    /**
     * For podcasts, a next item exists while the current podcast has episodes after
     * m_current_sub_item_index or further podcasts follow. For example, 4 episodes at sub index 3
     * gives 3 > 3, which is false, so the check falls back to whether m_current_item_index is
     * below the last podcast. A missing episode array or an index out of range throws and is
     * caught, giving false. Other content has a next item while the index is below size - 1: with
     * 3 entries, index 1 gives true and index 2 gives false.
     */
    public boolean hasNextItem()
    {
        if (m_current_content_type == CONTENT_TYPE_PODCAST)
        {

            try {
                if ((m_currentPlayList.get(m_current_item_index).getJSONObject("episodeList").getJSONArray("episode").length()) - 1 > m_current_sub_item_index)
                    return true;
                else
                if ((m_currentPlayList.size()) - 1 > m_current_item_index)
                    return true;

            } catch (Exception ignored) {}
        }
        else
        {
            if (m_current_item_index < (m_currentPlayList.size() - 1))
                return true;
        }


        return false;
    }

    /**
     * Mirrors hasNextItem: a podcast has a previous item when it is past its first episode or is
     * not the first podcast, while other content only needs an index above 0.
     */
    public boolean hasPrevItem()
    {
        if (m_current_content_type == CONTENT_TYPE_PODCAST)
        {

            if (m_current_sub_item_index > 0)
                return true;
            else
            if (m_current_item_index > 0)
                return true;
        }
        else
        {
            if (m_current_item_index > 0)
                return true;
        }

        return false;
    }

    /**
     * Posts the reply to the main looper, so that onResult, and the request counter, lists and
     * pending result it changes, are handled on the main thread whatever thread delivered the
     * reply.
     */
    @Override
    public void onDownloadManagerThreadDone(String resp, JSONObject req_data, int request_id, int request_code)
    {
        // Run callback on mainloop
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onResult(request_code, request_id, resp);
            }
        });
    }

    /**
     * Dispatches on the request code. Station-list replies (REQ_StationFav) from the recent, top,
     * favorite and search requests build playable items. Station-detail replies (REQ_PLAYERWIDGET)
     * from setContentChannel start playback. The remaining codes do nothing beyond a log line.
     */
    public void onResult(int request_code, int request_id, String resp)
    {
        Log.i("MyMediaBrowserService", "onResult - requestCode:" + request_code);

        if(request_code == RequestCode.REQ_StationFav.ordinal() ) {
            // Only draw latest request
            if (request_id != m_request_number) {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(resp);

                // size holds the server's "total". It, not the array length, decides whether the
                // no-hit fallback runs and whether a missing array is retried as a single object.
                int size = 0;

                JSONArray JSONarray = new JSONArray();

                try {
                    // A reply without "total" is logged and treated as zero hits.
                    size = jsonObject.getInt("total");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("MyMediaBrowserService", String.format("found items: %d", size));


                // No pending result means the request came from onPlayFromSearch. With no hits it
                // searches again with an empty query, so something still plays. An empty query
                // splits to one empty word and is sent unchanged; without hits it plays nothing.
                if (size == 0 && m_pending_result == null) {
                    if (m_play_query.length() > 0)
                        onPlayFromSearch("", null);
                    return;
                }

                try {
                    // The array stays empty when stationList or its station array is missing,
                    // which leads into the single-object check below.
                    JSONarray = jsonObject.getJSONObject("stationList").getJSONArray("station");


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // a single station is delivered as object instead of array
                if (JSONarray.length() == 0 && size > 0) {

                    try {
                        // With total 1 and station given as an object, getJSONArray fails above
                        // and the array stays empty, so this puts that object in as its only
                        // element.
                        JSONarray.put(jsonObject.getJSONObject("stationList").getJSONObject("station"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                /**
                 *  here we fill the list
                 */
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

                for (int i = 0; i < JSONarray.length(); i++) {
                    JSONObject jsonobject = null;

                    try {
                        jsonobject = JSONarray.getJSONObject(i);
                        // Marks the entry so that setContent later plays it through
                        // setContentChannel.
                        jsonobject.put("item_type", "station");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {

                        // The id is the position the entry gets in m_dataList below, so an entry
                        // without an item does not shift the ids after it.
                        String id = String.valueOf(m_dataList.size());
                        String title = jsonobject.getString("name");
                        // A missing name or logo throws here, so the entry gets no item but is
                        // still stored below.
                        Uri logo = Uri.parse(jsonobject.getString("logo"));

                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setMediaId(id)
                                .setTitle(title)
                                .setIconUri(logo)
                                .build();

                        mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                        Log.i("MyMediaBrowserService", "AddItem: " + jsonobject.getString("name"));
                    } catch (JSONException e) {
                    }

                    m_dataList.add(jsonobject);
                }


                // A waiting browse or search receives the list. Otherwise this was a play request,
                // and the first stored hit is handed to setContentChannel, which sends the station
                // detail request whose REQ_PLAYERWIDGET reply starts playback.
                if (m_pending_result != null)
                    m_pending_result.sendResult(mediaItems);
                else {
                    setContentChannel(m_dataList.get(0));
                }
                // Once answered, a result must not be sent again, so it is dropped here.
                m_pending_result = null;


            } catch (Exception e) {
                e.printStackTrace();
                // A reply without a list gives the waiting browse or search an error.
                failPendingResult();
                m_pending_result = null;
            }
        }
        else
        if(request_code == RequestCode.REQ_PLAYERWIDGET.ordinal()) {
            // A missing reply leaves playback unchanged.
            if (resp == null)
                return;

            try {
                JSONObject jsonobject = new JSONObject(resp);

                jsonobject.put("item_type", "station");

                Log.i("MyMediaBrowserService", "playContent: " + jsonobject.getString("name") );

                // Name, logo URL and the ad-free flag from the station detail reply are set on the
                // binder before playContent is called with that same detail.
                m_service.m_audioServiceBinder.m_temp_ad_free = true;
                m_service.m_audioServiceBinder.m_content_name = jsonobject.getString("name");
                m_service.m_audioServiceBinder.m_content_image_url = jsonobject.getString("logo");
                m_service.m_audioServiceBinder.playContent(jsonobject);

            }  catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        if(request_code == RequestCode.REQ_CURRENT_CONTENT_INTENT.ordinal()) {

        }
        else
        if(request_code == RequestCode.REQ_Tracking.ordinal()) {
            Log.i("MyMediaBrowserService", "REQ_Tracking result ignored");
        }
    }


    /**
     * Every client gets the same root id "MainMenu", which onLoadChildren answers with the main
     * menu, together with an extras flag announcing search support. The client's package name is
     * only logged.
     */
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        Log.i("MyMediaBrowserService", "onGetRoot: " + clientPackageName);

        final Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true);
        return new MediaBrowserServiceCompat.BrowserRoot("MainMenu", extras);
    }

    /**
     * Answers a browse request by parent id. "MainMenu" gets five browsable entries answered at
     * once. "recent", "topsender" and "favorites" each send a station list request and detach the
     * result, which onResult answers later. "aufnahmen" lists local recordings, and any other id,
     * including "podcasts", lists local podcasts.
     */
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem> > result) {

        Log.i("MyMediaBrowserService", "onLoadChildren: " + parentId);


        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();




        // Picks the dark or light variant of each menu icon.
        boolean is_darkmode = MySettings.getInstance(m_context).getIsDarkMode();




        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if ("MainMenu".equals(parentId))
            {


                Bitmap favorites_icon = BitmapFactory.decodeResource(m_resources, is_darkmode ? R.drawable.dark_selector_aufnahmen : R.drawable.light_selector_aufnahmen);

                MediaDescriptionCompat description2 = new MediaDescriptionCompat.Builder()
                        .setMediaId("favorites")
                        .setTitle("Favoriten")
                    .setIconBitmap(favorites_icon)
                        .build();

                mediaItems.add(new MediaBrowserCompat.MediaItem(description2, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                /**
                 *  Recently listening stations...
                 */
                Bitmap latest_icon = BitmapFactory.decodeResource(m_resources, is_darkmode ? R.drawable.dark_selector_sender : R.drawable.light_selector_sender);


                // Extras for the recent entry only: the client is asked to show its children as a
                // category list and told that search is supported.
                Bundle extras = new Bundle();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_CATEGORY_LIST_ITEM_HINT_VALUE);
                }




                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true);
                }




                MediaDescriptionCompat description3 = new MediaDescriptionCompat.Builder()
                        .setMediaId("recent")
                        .setTitle("zuletzt gehörte Sender")
                        .setIconBitmap(latest_icon)
                        .setExtras(extras)
                        .build();


                mediaItems.add(new MediaBrowserCompat.MediaItem(description3, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                /**
                 * Top stations
                 */
                Bitmap topsender_icon = BitmapFactory.decodeResource(m_resources, is_darkmode ? R.drawable.dark_selector_aufnahmen : R.drawable.light_selector_aufnahmen);


                MediaDescriptionCompat description4 = new MediaDescriptionCompat.Builder()
                        .setMediaId("topsender")
                        .setTitle("Topsender")
                        .setIconBitmap(topsender_icon)
                        .build();


                mediaItems.add(new MediaBrowserCompat.MediaItem(description4, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));


                /**
                 * Recordings
                 */

                Bitmap recordings_icon = BitmapFactory.decodeResource(m_resources, is_darkmode ? R.drawable.dark_selector_aufnahmen : R.drawable.light_selector_aufnahmen);


                MediaDescriptionCompat description5 = new MediaDescriptionCompat.Builder()
                        .setMediaId("aufnahmen")
                        .setTitle("Aufnahmen")
                        .setIconBitmap(recordings_icon)
                        .build();


                mediaItems.add(new MediaBrowserCompat.MediaItem(description5, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                /**
                 * Podcasts
                 */


                Bitmap podcasts_icon = BitmapFactory.decodeResource(m_resources, is_darkmode ? R.drawable.dark_selector_podcasts : R.drawable.light_selector_podcasts);

                MediaDescriptionCompat description6 = new MediaDescriptionCompat.Builder()
                        .setMediaId("podcasts")
                        .setTitle("Podcasts")
                        .setIconBitmap(podcasts_icon)
                        .build();


                mediaItems.add(new MediaBrowserCompat.MediaItem(description6, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

            }
            else
            if ("recent".equals(parentId)) {

                /**
                 * search for recent stations and add each of them as playable audio-item to mediaItems
                 */

                m_request_number++;

                JSONObject params = new JSONObject();


                try {
                    params.put("actionName", "getRecentSender");
                    params.put("stichwort", "");
                    params.put("page", String.valueOf(1));


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // start search request...
                m_dataList.clear();
                // m_dataList is cleared before the request so the reply's entries get ids from 0.
                // The raised m_request_number sent with it makes older station replies stale.
                DownloadManagerThread thread = new DownloadManagerThread();
                thread.sendRequest(params, this, m_request_number, RequestCode.REQ_StationFav.ordinal());

                // Any earlier waiting result is answered with null first. This one is then
                // detached and kept, so onResult can send the list when the reply carrying the
                // current number arrives.
                failPendingResult();
                result.detach();
                m_pending_result = result;
                return;
            }
            else
            if ("topsender".equals(parentId)) {

                /**
                 * search for top stations and add each of them as playable audio-item to mediaItems
                 */

                m_request_number++;

                // Same flow as the recent branch, asking for the top stations.
                JSONObject params = new JSONObject();


                try {
                    params.put("actionName", "getTopsenderMobile");
                    params.put("stichwort", "");
                    params.put("page", String.valueOf(1));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // start search request...
                m_dataList.clear();
                DownloadManagerThread thread = new DownloadManagerThread();
                thread.sendRequest(params, this, m_request_number, RequestCode.REQ_StationFav.ordinal());

                failPendingResult();
                result.detach();
                m_pending_result = result;
                return;
            }
            else
            if ("favorites".equals(parentId)) {

                /**
                 * search for favorite stations and add each of them as playable audio-item to mediaItems
                 */

                    m_request_number++;

                    // Same flow as the recent branch, asking for the favorite stations.
                    JSONObject params = new JSONObject();


                    try {
                        params.put("actionName", "getFavoriten");
                        params.put("stichwort", "");
                        params.put("page", String.valueOf(1));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // start search request...
                    m_dataList.clear();
                    DownloadManagerThread thread = new DownloadManagerThread();
                    thread.sendRequest(params, this, m_request_number, RequestCode.REQ_StationFav.ordinal());

                    failPendingResult();
                    result.detach();
                    m_pending_result = result;
                    return;
            }
            else
            if ("aufnahmen".equals(parentId))
            {
                // Recordings are read locally and answered at once. Each entry is stored before
                // its item is built, so the id i matches its position in m_dataList even when
                // building the item fails.
                m_dataList.clear();

                Log.i("MyMediaBrowserService", "Search recordings...");
                ArrayList<JSONObject> localdata = MySettings.getInstance().getLocalRecordings("");
                for (int i=0; i < localdata.size();i++) {
                    Log.i("MyMediaBrowserService", "found recording");
                    JSONObject jsonobject = localdata.get(i);

                    try {
                        // The tag makes setContent play the entry through
                        // setContentLocalRecording.
                        jsonobject.put("item_type", "local_recording");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("MyMediaBrowserService", "error put local_recording");
                    }

                    m_dataList.add(jsonobject);

                    try {

                        String id = String.valueOf(i);

                        Log.i("MyMediaBrowserService", "get: name");
                        String title = broadcastsAdapter.getRecordingTitle(jsonobject);
                        Log.i("MyMediaBrowserService", "get: logo");

                        // Recordings keep the logo as raw image bytes, unlike podcasts, whose logo
                        // bytes are Base64 text that is decoded first.
                        byte[] logodata = (byte[]) jsonobject.get("logo");
                        Bitmap logo = BitmapFactory.decodeByteArray(logodata, 0, logodata.length);

                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setMediaId(id)
                                .setTitle(title)
                                .setIconBitmap(logo)
                                .build();

                        mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                        Log.i("MyMediaBrowserService", "AddItem: " + broadcastsAdapter.getRecordingTitle(jsonobject));
                    }catch (JSONException e) {
                        Log.i("MyMediaBrowserService", "error using obj");
                    }
                }

            }
            else
            {
                // Any other parent id lists the local podcasts, each extended with its episodes.
                m_dataList.clear();

                ArrayList<JSONObject> localdata = MySettings.getInstance().getLocalPodcasts("");
                for (int i=0; i < localdata.size();i++) {

                    JSONObject jsonobject = localdata.get(i);



                    try {
                        int podcast_id = jsonobject.getInt("id");

                        // Episodes are stored as episodeList.episode, with episodeCount beside
                        // them; this is the shape that hasNextItem, onSkipToNextQueueItem and
                        // setContentPodcast read.
                        JSONArray folgenJson = MySettings.getInstance().getLocalPodcastfolgen(podcast_id);


                        JSONObject folgen_list = new JSONObject();
                        folgen_list.put("episode", folgenJson);
                        jsonobject.put("episodeList", folgen_list);



                        jsonobject.put("episodeCount", folgenJson.length());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    m_dataList.add(jsonobject);

                    try {

                        String id = String.valueOf(i);


                        String title = jsonobject.getString("name");

                        byte[] logo_bytes =  Base64.decode((byte[])jsonobject.get("logo"), Base64.NO_WRAP);

                        Bitmap logo = BitmapFactory.decodeByteArray(logo_bytes, 0, logo_bytes.length);

                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setMediaId(id)
                                .setTitle(title)
                                .setIconBitmap(logo)
                                .build();

                        mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                        Log.i("MyMediaBrowserService", "AddItem: " + jsonobject.getString("name"));
                    } catch (JSONException e) {
                    }


                }
            }

            // Reached by the main menu and the local branches; the network branches have already
            // returned.
            result.sendResult(mediaItems);
        }
    }


    /**
     * Sends a station search whose first hit onResult plays instead of listing. Queries of three
     * or more words drop their last two: "radio eins berlin live" splits into four words and is
     * sent as "radio eins " with a trailing space, while "NDR 2" is sent unchanged.
     */
    public void onPlayFromSearch(String query, Bundle extras)
    {
        Log.i("MyMediaBrowserService", "onPlayFromSearch: " + query);

        String query2 = "";

        // longer queries are reduced by their last two words
        String[] words = query.split(" ");
        if (words.length > 2) {
            for (int i = 0; i < words.length - 2; i++) {
                query2 += words[i] + " ";
            }
        }
        else
            query2 = query;



        m_request_number++;
        // Kept so that onResult can tell a real search with no hits, which it retries with an
        // empty query, from an empty one with no hits, which it does not retry.
        m_play_query = query2;

        JSONObject params = new JSONObject();


        try {
            // The shortened query goes in as stichwort; results are limited to MP3 and AAC streams
            // and to the first page.
            params.put("actionName", "getSenderMobile");
            params.put("stichwort", query2);
            params.put("streamFormats", "MP3,AAC");
            params.put("page", String.valueOf(1));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // start search request...
        m_dataList.clear();
        // m_dataList is cleared so the hits are stored from index 0, the entry that onResult
        // plays.
        DownloadManagerThread thread = new DownloadManagerThread();
        thread.sendRequest(params, this, m_request_number, RequestCode.REQ_StationFav.ordinal());

        // Clearing the pending result marks the coming reply as a play request, so onResult starts
        // the first hit instead of returning a list. A browse or search still waiting gets an error.
        failPendingResult();
        m_pending_result = null;
    }


    /**
     * Same query shortening and request as onPlayFromSearch, but the result is detached and kept,
     * so onResult answers it with the hits as playable items instead of playing one. m_play_query
     * is left unchanged.
     */
    public void onSearch(String query, Bundle extras, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        Log.i("MyMediaBrowserService", "onSearch: " + query);


        String query2 = "";

        // longer queries are reduced by their last two words
        String[] words = query.split(" ");
        if (words.length > 2) {
            for (int i = 0; i < words.length - 2; i++) {
                query2 += words[i] + " ";
            }
        }
        else
            query2 = query;


            m_request_number++;

            JSONObject params = new JSONObject();


            try {
                params.put("actionName", "getSenderMobile");
                params.put("stichwort", query2);
                params.put("streamFormats", "MP3,AAC");
                params.put("page", String.valueOf(1));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // start search request...
            m_dataList.clear();
            DownloadManagerThread thread = new DownloadManagerThread();
            thread.sendRequest(params, this, m_request_number, RequestCode.REQ_StationFav.ordinal());

            failPendingResult();
            result.detach();
            m_pending_result = result;
        return;
    }

    /**
     * The media id must be a decimal position in m_dataList, as produced by the list builders. It
     * is parsed back, the whole list is copied into m_currentPlayList as the queue, and playback
     * starts at that position. An id at or past the end of the list only fills the queue.
     */
    public void onPlayFromMediaId(String mediaId) {
        Log.i("MyMediaBrowserService", "onPlayerFromMediaId: " + mediaId);

        int idx = Integer.parseInt(mediaId);

        m_currentPlayList.clear();

        for (int i=0; i < m_dataList.size();i++) {
            m_currentPlayList.add(m_dataList.get(i));
        }

        if (idx < m_dataList.size()) {

            JSONObject jsonobject = m_dataList.get(idx);

            m_current_item_index = idx;
            // Sub index 0 makes a podcast start with its first episode.
            m_current_sub_item_index = 0;

            setContent(jsonobject);

            Log.i("MyMediaBrowserService", "startAudio...done");

        }
    }

    /**
     * Plays the queue entry at queueId through setContent; queueId must not be negative, and
     * values at or past the queue end are ignored. m_current_sub_item_index is left as it is, so
     * the podcast skip methods set the episode first and then call here with the same item index.
     */
    public void onSkipToQueueItem(long queueId) {
        Log.i("MyMediaBrowserService", "onSkipToQueueItem: " + queueId);

        if (queueId < m_currentPlayList.size()) {

            JSONObject jsonobject = m_currentPlayList.get((int) queueId);

            m_current_item_index = (int)queueId;

            Log.i("MyMediaBrowserService", "startAudio");
            setContent(jsonobject);
            Log.i("MyMediaBrowserService", "startAudio...done");

        }
    }

    /**
     * For podcasts this steps back one episode, or, at the first episode, moves to the previous
     * podcast at its first episode (sub index 0, not its last). For example, item 2 at sub 0
     * becomes item 1 at sub 0. Other content steps back one entry. hasPrevItem tells whether such
     * a step exists.
     */
    public void onSkipToPrevQueueItem()
    {
        if (m_current_content_type == CONTENT_TYPE_PODCAST)
        {
            if (m_current_sub_item_index > 0)
                m_current_sub_item_index--;
            else
            {
                m_current_sub_item_index = 0;
                m_current_item_index--;
            }

            onSkipToQueueItem(m_current_item_index);
        }
        else
            onSkipToQueueItem(m_current_item_index - 1);
    }

    /**
     * For podcasts this moves to the next episode, or after the last one to the next podcast's
     * first episode: with 3 episodes, sub 2 becomes item + 1 at sub 0. If reading the episode
     * array throws, nothing is played. Other content moves one entry on, and a step past the end
     * is ignored by onSkipToQueueItem.
     */
    public void onSkipToNextQueueItem() {

        if (m_current_content_type == CONTENT_TYPE_PODCAST)
        {

            try {
                if ((m_currentPlayList.get(m_current_item_index).getJSONObject("episodeList").getJSONArray("episode").length()) - 1 > m_current_sub_item_index)
                    m_current_sub_item_index++;
                else
                {
                    m_current_sub_item_index = 0;
                    m_current_item_index++;
                }

                onSkipToQueueItem(m_current_item_index);
            } catch (Exception ignored) {}
        }
        else
            onSkipToQueueItem(m_current_item_index + 1);
    }



    /**
     * Chooses the playback path from item_type. "local_recording" plays a recording, and "podcast"
     * or "local_podcast" plays a podcast. "station", any other value, or a missing or unreadable
     * item_type plays a station through setContentChannel.
     */
    public void setContent(JSONObject content)
    {
        String item_type = "";

        if (content.has("item_type")) {
            try {
                item_type = content.getString("item_type");
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }

            switch (item_type)
            {
                case "station":
                default:
                    setContentChannel(content);
                    break;
                case "local_recording":
                    setContentLocalRecording(content);
                    break;
                case "podcast":
                case "local_podcast":
                    setContentPodcast(content);
                    break;
            }

    }


    // A browse or search still waiting gets an error (a null result): its reply will not come, or
    // comes stale and is dropped.
    private void failPendingResult() {
        if (m_pending_result != null)
            m_pending_result.sendResult(null);
    }

    /**
     * Starts a station by requesting its details with the entry's id, using 0 when the id cannot
     * be read. onResult plays the station when the REQ_PLAYERWIDGET reply arrives.
     */
    public void setContentChannel(JSONObject content)
    {
        m_request_number++;
        failPendingResult();
        m_pending_result = null;

        // Set now, before the detail reply, so that skipping already treats the entry as a
        // station.
        m_current_content_type = CONTENT_TYPE_CHANNEL;

        int channel_id = 0;
        JSONObject params = new JSONObject();
        try {
            channel_id = content.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            params.put("actionName", "getStationDetail");
            params.put("id", String.valueOf(channel_id));
            params.put("streamFormats", "MP3,AAC");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        DownloadManagerThread thread = new DownloadManagerThread();
        thread.sendRequest(params, this, m_request_number, RequestCode.REQ_PLAYERWIDGET.ordinal());
    }

    /**
     * Plays a recording directly from the entry, with no request; the binder gets the recording
     * title and an empty image URL.
     */
    public void setContentLocalRecording(JSONObject content)
    {
        m_current_content_type = CONTENT_TYPE_RECORDING;
        Log.i("MyMediaBrowserService", "setContentLocalRecording: " + broadcastsAdapter.getRecordingTitle(content));

        m_service.m_audioServiceBinder.m_temp_ad_free = true;
        m_service.m_audioServiceBinder.m_content_name = broadcastsAdapter.getRecordingTitle(content);
        m_service.m_audioServiceBinder.m_content_image_url = "";
        m_service.m_audioServiceBinder.playContentLocalRecording(content);
    }

    /**
     * Plays the episode at m_current_sub_item_index of the entry's episode array. If the name or
     * the episode cannot be read, the name becomes "Podcast" and an empty episode object is passed
     * on. A podcast whose name reads but whose episode index is out of range is therefore also
     * shown as "Podcast".
     */
    public void setContentPodcast(JSONObject content)
    {
        Log.i("MyMediaBrowserService", "setContentLocalPodcast");
        m_current_content_type = CONTENT_TYPE_PODCAST;

        JSONObject episode = new JSONObject();

        m_service.m_audioServiceBinder.m_temp_ad_free = true;

        try {

            m_service.m_audioServiceBinder.m_content_name = content.getString("name");

            episode = content.getJSONObject("episodeList").getJSONArray("episode").getJSONObject(m_current_sub_item_index);

        } catch (Exception ignored) {
            m_service.m_audioServiceBinder.m_content_name = "Podcast";
        }


        m_service.m_audioServiceBinder.m_content_image_url = "";
        m_service.m_audioServiceBinder.playContentPodcast(content, episode);
    }



}
