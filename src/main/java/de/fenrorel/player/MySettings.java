package de.fenrorel.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and its local store. Settings are strings in SharedPreferences; downloaded
 * recordings, podcasts and podcast episodes are kept in an SQLite database. getInstance(Context)
 * is called once in App.onCreate, after that getInstance() works from every thread.
 */
public class MySettings {
    // The rating row is offered after this many app starts.
    private static final int RATING_USAGE_COUNT = 5;
    // At most one ad within this time.
    private static final long AD_PAUSE_MS = 15 * 60 * 1000;

    /**
     * This is null until getInstance(Context) runs. After that it never changes.
     */
    private static MySettings m_instance = null;

    private final Context m_context;
    private final SharedPreferences m_prefs;
    private final SQLiteDatabase m_db;

    private MySettings(Context context) {
        m_context = context;
        m_prefs   = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        m_db      = new DbHelper(context).getWritableDatabase();
    }

    /**
     * Only the application context is kept, so the singleton does not hold on to an activity. A
     * context passed after the first call is ignored.
     */
    public static synchronized MySettings getInstance(Context context) {
        if (m_instance == null)
            m_instance = new MySettings(context.getApplicationContext());

        return m_instance;
    }

    /**
     * This returns null when called before App.onCreate has run getInstance(Context).
     */
    public static synchronized MySettings getInstance() {
        return m_instance;
    }

    //--------------------------------------------------------------------------------------------------
    // settings

    public String get(String key) {
        // A missing key gives "", never null, so callers can call equals() and length() on the
        // result without a null check.
        return m_prefs.getString(key, "");
    }

    public void set(String key, String value) {
        // apply() writes to disk in the background. A get() right after this call already sees the
        // new value.
        m_prefs.edit().putString(key, value).apply();
    }

    public String getClientId() {
        return get("client_id");
    }

    public void setClientId(String clientId) {
        set("client_id", clientId);
    }

    public boolean getIsDarkMode() {
        return get("darkmode").equals("1");
    }

    // Counts the app starts; the rating row waits for enough of them.
    public synchronized void addUsageCount() {
        set("usageCount", Integer.toString(getInt("usageCount") + 1));
    }

    public boolean shouldShowRating() {
        // "Never again" wins over any count. Otherwise the row appears once the count reaches 5,
        // for example on the fifth start.
        return !get("ratingNeverAgain").equals("1") && getInt("usageCount") >= RATING_USAGE_COUNT;
    }

    // "Later" starts the count again, so the row comes back after as many starts as the first time.
    public synchronized void ratingRemindLater() {
        set("usageCount", "0");
    }

    public void ratingNeverAgain() {
        set("ratingNeverAgain", "1");
    }

    /**
     * A missing or unparsable "lastAdPlayed" counts as 0, so an ad is always allowed before the
     * first setAdPlayed.
     */
    public boolean showAdNow() {
        long last = 0;
        try {
            last = Long.parseLong(get("lastAdPlayed"));
        } catch (NumberFormatException e) {
        }
        // AD_PAUSE_MS is 15 × 60 × 1000 = 900000 ms. If the clock is set back, the difference is
        // negative and no ad is allowed until the clock passes the stored time plus 15 minutes.
        return System.currentTimeMillis() - last >= AD_PAUSE_MS;
    }

    public void setAdPlayed() {
        set("lastAdPlayed", Long.toString(System.currentTimeMillis()));
    }

    public void importOldDB() {
        // No older version of this store exists in this app, so there is nothing to take over.
    }

    /**
     * Returns the value as text, or null when the object or the key is missing.
     */
    public static String getStringFromJSON(JSONObject obj, String key) {
        // Any exception gives null, including a null obj and a key that is missing.
        try {
            return obj.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty or non-numeric value counts as 0. This is how the first addUsageCount stores "1".
     */
    private int getInt(String key) {
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //--------------------------------------------------------------------------------------------------
    // local recordings

    /**
     * Stores a downloaded cloud recording: the getRecordingDetail object with "localFilename".
     * Downloading the same recording again replaces the row.
     */
    public void saveRecordingAsLocal(JSONObject recording) {
        try {
            // The data is copied, so adding "genreText" does not change the caller's object.
            JSONObject data = new JSONObject(recording.toString());
            data.put("genreText", genreText(data));

            ContentValues values = new ContentValues();
            // A missing "id" or "localFilename" throws, and then nothing is stored. A missing
            // title is stored as "".
            values.put("recording_id", recording.getString("id"));
            values.put("title", recording.optString("title"));
            values.put("filename", recording.getString("localFilename"));
            values.put("logo", appIconPng());
            values.put("data", data.toString());
            // recording_id is UNIQUE. A replace deletes the old row and inserts a new _id, so a
            // download made again moves the recording to the end of the list, which is sorted by
            // _id.
            m_db.insertWithOnConflict("recordings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<JSONObject> getLocalRecordings(String filter) {
        ArrayList<JSONObject> list = new ArrayList<>();
        // The filter is wrapped as %filter%, so "" matches every recording. A % or _ typed into
        // the search box also acts as a wildcard. SQLite's LIKE ignores case only for ASCII
        // letters.
        Cursor c = m_db.query("recordings", null, "title LIKE ?", new String[] { "%" + filter + "%" }, null, null, "_id");
        while (c.moveToNext())
            list.add(recordingFromRow(c));
        c.close();
        return list;
    }

    /**
     * The local copy of a cloud recording, or null when it was not downloaded.
     */
    public JSONObject getLocalRecordingByCloudrecordingId(String recording_id) {
        JSONObject rec = null;
        // recording_id is UNIQUE, so at most one row matches.
        Cursor c = m_db.query("recordings", null, "recording_id = ?", new String[] { recording_id }, null, null, null);
        if (c.moveToFirst())
            rec = recordingFromRow(c);
        c.close();
        return rec;
    }

    // Called by the local recordings list (MainActivityRecordings) after it deleted the file.
    public void removeLocalRecording(String recording_id) {
        // An id that is not stored deletes nothing.
        m_db.delete("recordings", "recording_id = ?", new String[] { recording_id });
    }

    // The stored object plus what the players and lists read: item_type, filename, the cloud id as
    // recording_id and the logo as raw image bytes.
    private JSONObject recordingFromRow(Cursor c) {
        JSONObject rec = new JSONObject();
        try {
            // If "data" is not valid JSON, the result is an empty object without item_type.
            rec = new JSONObject(c.getString(c.getColumnIndexOrThrow("data")));
            rec.put("item_type", "local_recording");
            rec.put("recording_id", c.getString(c.getColumnIndexOrThrow("recording_id")));
            rec.put("filename", c.getString(c.getColumnIndexOrThrow("filename")));
            rec.put("logo", c.getBlob(c.getColumnIndexOrThrow("logo")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rec;
    }

    // Genre names joined with ", "; "genre" is an array or, for one genre, an object.
    private static String genreText(JSONObject recording) {
        // For example, {"genre":[{"name":"Jazz"},{"name":"Info"}]} gives "Jazz, Info", and
        // {"genre":{"name":"Jazz"}} gives "Jazz". Without "genreList" the result is "".
        JSONObject genreList = recording.optJSONObject("genreList");
        if (genreList == null)
            return "";
        JSONArray genres = genreList.optJSONArray("genre");
        if (genres == null)
            genres = new JSONArray().put(genreList.optJSONObject("genre"));

        String text = "";
        for (int i = 0; i < genres.length(); i++) {
            JSONObject genre = genres.optJSONObject(i);
            // Entries that are not objects are skipped. This covers the case where "genre" is
            // neither an array nor an object and the null put above is the only entry, which gives
            // "".
            if (genre == null)
                continue;
            if (text.length() > 0)
                text += ", ";
            text += genre.optString("name");
        }
        return text;
    }

    // Neither writer hands over an image, and a recording's picture lies on the provider's web
    // host, so local recordings show the app icon (raw PNG bytes).
    private byte[] appIconPng() {
        Drawable icon = m_context.getPackageManager().getApplicationIcon(m_context.getApplicationInfo());
        // A drawable without its own size reports -1, and createBitmap rejects sizes below 1. In
        // that case the icon is drawn at 1 × 1.
        int width  = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    //--------------------------------------------------------------------------------------------------
    // podcasts and their episodes (Folgen)

    /**
     * Stores an episode seen on the podcast's detail page. An episode already stored, found by
     * its url, is left as it is, so its downloaded file stays known.
     */
    public void addPodcastFolge(int podcast_id, String title, String description, String pubDate, String url, String filename, int size) {
        ContentValues values = new ContentValues();
        values.put("podcast_id", podcast_id);
        values.put("title", title);
        values.put("description", description);
        values.put("date", pubDate);
        values.put("url", url);
        values.put("size", size);
        values.put("filename", filename);
        // url is UNIQUE. When an episode is seen again, the existing row wins, including its
        // filename and its podcast_id.
        m_db.insertWithOnConflict("podcastfolgen", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores an episode row as changed by the caller, mainly its "filename" ("" = no file). When
     * the episode has a file and its podcast no local entry yet, the entry is created.
     */
    public void savePodcastItem(JSONObject episode) {
        String url      = episode.optString("url");
        String filename = episode.optString("filename");
        int podcast_id  = episode.optInt("podcast_id");

        ContentValues values = new ContentValues();
        values.put("podcast_id", podcast_id);
        values.put("title", episode.optString("title"));
        values.put("description", episode.optString("description"));
        values.put("date", episode.optString("date"));
        values.put("size", episode.optInt("size"));
        values.put("filename", filename);

        // The row is found by url. The url is written only when a new row is inserted, because an
        // updated row already has it.
        if (m_db.update("podcastfolgen", values, "url = ?", new String[] { url }) == 0) {
            values.put("url", url);
            m_db.insert("podcastfolgen", null, values);
        }

        // createPodcastEntry only sends a request. The podcast entry appears once the reply has
        // been stored.
        if (filename.length() > 0 && !hasLocalPodcast(podcast_id))
            createPodcastEntry(podcast_id);
    }

    public JSONArray getPodcastfolgen(int podcast_id) {
        return queryFolgen("podcast_id = ?", new String[] { Integer.toString(podcast_id) });
    }

    public JSONArray getLocalPodcastfolgen(int podcast_id) {
        // A NULL filename does not pass filename <> '' either, so only episodes that have a file
        // name are returned.
        return queryFolgen("podcast_id = ? AND filename <> ''", new String[] { Integer.toString(podcast_id) });
    }

    public boolean hasLocalPodcastfolgen(int podcast_id) {
        return getLocalPodcastfolgen(podcast_id).length() > 0;
    }

    /**
     * The downloaded file of the episode with this url, or "" when there is none.
     */
    public String getPodcastFileByUrl(String url) {
        String filename = "";
        Cursor c = m_db.query("podcastfolgen", new String[] { "filename" }, "url = ?", new String[] { url }, null, null, null);
        if (c.moveToFirst())
            filename = c.getString(0);
        c.close();
        return filename;
    }

    private JSONArray queryFolgen(String selection, String[] selectionArgs) {
        JSONArray folgen = new JSONArray();
        Cursor c = m_db.query("podcastfolgen", null, selection, selectionArgs, null, null, "_id");
        while (c.moveToNext()) {
            try {
                JSONObject folge = new JSONObject();
                folge.put("podcast_id", c.getInt(c.getColumnIndexOrThrow("podcast_id")));
                folge.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                folge.put("description", c.getString(c.getColumnIndexOrThrow("description")));
                folge.put("date", c.getString(c.getColumnIndexOrThrow("date")));
                folge.put("url", c.getString(c.getColumnIndexOrThrow("url")));
                folge.put("size", c.getInt(c.getColumnIndexOrThrow("size")));
                folge.put("filename", c.getString(c.getColumnIndexOrThrow("filename")));
                folgen.put(folge);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return folgen;
    }

    /**
     * The podcasts that have downloaded episodes, by name. The logo is Base64 text as bytes.
     */
    public ArrayList<JSONObject> getLocalPodcasts(String filter) {
        ArrayList<JSONObject> list = new ArrayList<>();
        // Unlike the recordings, podcasts are sorted by name. The filter works as in
        // getLocalRecordings.
        Cursor c = m_db.query("podcasts", null, "name LIKE ?", new String[] { "%" + filter + "%" }, null, null, "name");
        while (c.moveToNext()) {
            try {
                JSONObject podcast = new JSONObject();
                podcast.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
                podcast.put("name", c.getString(c.getColumnIndexOrThrow("name")));
                podcast.put("genres", c.getString(c.getColumnIndexOrThrow("genres")));
                podcast.put("description", c.getString(c.getColumnIndexOrThrow("description")));
                podcast.put("logo", c.getBlob(c.getColumnIndexOrThrow("logo")));
                podcast.put("item_type", "local_podcast");
                list.add(podcast);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return list;
    }

    public boolean hasLocalPodcast(int podcast_id) {
        // id is the primary key, so at most one row matches.
        Cursor c = m_db.query("podcasts", new String[] { "id" }, "id = ?", new String[] { Integer.toString(podcast_id) }, null, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /**
     * Removes the podcast's local entry. Its episodes stay, so a file that could not be deleted
     * is still found by its url.
     */
    public void removePodcast(int podcast_id) {
        // Episode rows keep their filenames. If a podcast still has such rows, the next
        // createPodcastEntries creates its entry again.
        m_db.delete("podcasts", "id = ?", new String[] { Integer.toString(podcast_id) });
    }

    /**
     * Creates the missing local entries of podcasts that have downloaded episodes, e.g. when the
     * server could not be reached right after the download. Runs in the background.
     */
    public void createPodcastEntries() {
        // The query and the requests run on their own thread, so the caller does not wait for the
        // database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> ids = new ArrayList<>();
                // podcasts.id is the primary key and never NULL, so NOT IN excludes exactly the
                // podcasts that already have an entry.
                Cursor c = m_db.rawQuery("SELECT DISTINCT podcast_id FROM podcastfolgen WHERE filename <> '' AND podcast_id NOT IN (SELECT id FROM podcasts)", null);
                while (c.moveToNext())
                    ids.add(c.getInt(0));
                c.close();

                for (int i = 0; i < ids.size(); i++)
                    createPodcastEntry(ids.get(i));
            }
        }).start();
    }

    // Only the id reaches this store with an episode, so name, genres, description and logo are
    // fetched from the server (getPodcastDetails and the podcast's image).
    private void createPodcastEntry(final int podcast_id) {
        JSONObject request = new JSONObject();
        try {
            request.put("actionName", "getPodcastDetails");
            // The server receives the id as text.
            request.put("id", Integer.toString(podcast_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new DownloadManagerThread().sendRequest(request, (response, req, requestId, requestCode) -> storePodcastEntry(podcast_id, response),
                0, RequestCode.REQ_GetPodcastDetailImport.ordinal());
    }

    // Runs on the request's thread with the getPodcastDetails reply.
    private void storePodcastEntry(int podcast_id, String response) {
        try {
            JSONObject podcast = new JSONObject(response);

            // Without a loadable image the podcast gets the app icon.
            byte[] image;
            // execute() blocks until the image has arrived. This is allowed here because the
            // request's thread is not the main thread. The try block closes the response.
            try (Response img = new OkHttpClient().newCall(new Request.Builder().url(podcast.getString("image")).build()).execute()) {
                // Any HTTP status that is not 2xx, a missing "image" key and a network error all
                // give the app icon.
                image = img.isSuccessful() ? img.body().bytes() : appIconPng();
            } catch (Exception e) {
                image = appIconPng();
            }

            ContentValues values = new ContentValues();
            values.put("id", podcast_id);
            // A reply without "name", or a reply that is not JSON, throws, and then no entry is
            // stored.
            values.put("name", podcast.getString("name"));
            values.put("genres", podcast.optString("genres"));
            values.put("description", podcast.optString("description"));
            // Podcast logos are stored as Base64 text bytes, while recording logos are raw PNG
            // bytes. Readers of each table must handle the form that table uses.
            values.put("logo", Base64.encode(image, Base64.NO_WRAP));
            // A reply for a podcast that already has an entry replaces that entry.
            m_db.insertWithOnConflict("podcasts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------
    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "mysettings.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // recording_id UNIQUE is the key for the replace in saveRecordingAsLocal. url UNIQUE
            // on podcastfolgen is the key for the ignore in addPodcastFolge and the lookups by
            // url.
            db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, recording_id TEXT UNIQUE, title TEXT, filename TEXT, logo BLOB, data TEXT)");
            db.execSQL("CREATE TABLE podcasts (id INTEGER PRIMARY KEY, name TEXT, genres TEXT, description TEXT, logo BLOB)");
            db.execSQL("CREATE TABLE podcastfolgen (_id INTEGER PRIMARY KEY AUTOINCREMENT, podcast_id INTEGER, title TEXT, description TEXT, date TEXT, url TEXT UNIQUE, size INTEGER, filename TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
