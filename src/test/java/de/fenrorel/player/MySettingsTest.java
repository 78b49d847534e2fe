package de.fenrorel.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A plain Application: these tests need only MySettings, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MySettingsTest {

    private MySettings s;

    @Before
    public void setUp() throws Exception {
        s = restart();
    }

    // A new process: a new instance over the same files.
    private static MySettings restart() throws Exception {
        Field f = MySettings.class.getDeclaredField("m_instance");
        f.setAccessible(true);
        f.set(null, null);
        MySettings.getInstance(RuntimeEnvironment.getApplication());
        return MySettings.getInstance();
    }

    // --- rating row ---

    @Test
    public void ratingRowComesAfterFiveStartsAndAgainFiveStartsAfterLater() {
        for (int i = 0; i < 4; i++)
            s.addUsageCount();
        assertFalse(s.shouldShowRating());
        s.addUsageCount();
        assertTrue(s.shouldShowRating());

        s.ratingRemindLater();
        assertFalse(s.shouldShowRating());
        for (int i = 0; i < 5; i++)
            s.addUsageCount();
        assertTrue(s.shouldShowRating());
    }

    @Test
    public void ratingNeverAgainHidesTheRowForGood() {
        for (int i = 0; i < 5; i++)
            s.addUsageCount();
        s.ratingNeverAgain();
        s.addUsageCount();
        assertFalse(s.shouldShowRating());
    }

    // --- ad pacing ---

    @Test
    public void anAdIsDueAgainOnlyFifteenMinutesAfterTheLastOne() throws Exception {
        assertTrue(s.showAdNow());
        s.setAddPlayed();
        assertFalse(restart().showAdNow());

        MySettings.getInstance().set("lastAdPlayed", Long.toString(System.currentTimeMillis() - 15 * 60 * 1000));
        assertTrue(MySettings.getInstance().showAdNow());
    }

    // --- local store ---

    @Test
    public void aDownloadedRecordingIsFoundByItsCloudIdAfterARestart() throws Exception {
        s.set("lastChannel", "{\"item_type\":\"station\",\"id\":7}");
        s.saveRecordingAsLocal(new JSONObject("{\"id\":\"77\",\"title\":\"Jazz\",\"status\":2,\"startTime\":\"20240101200000\","
                + "\"genreList\":{\"genre\":[{\"name\":\"Jazz\"},{\"name\":\"Blues\"}]},\"localFilename\":\"/sdcard/Jazz.mp3\"}"));

        MySettings after = restart();
        assertEquals("{\"item_type\":\"station\",\"id\":7}", after.get("lastChannel"));
        JSONObject rec = after.getLocalRecordingByCloudrecordingId("77");
        assertEquals("local_recording", rec.getString("item_type"));
        assertEquals("/sdcard/Jazz.mp3", rec.getString("filename"));
        assertEquals("77", rec.getString("recording_id"));
        assertEquals("Jazz, Blues", rec.getString("genreText"));
        assertTrue(((byte[]) rec.get("logo")).length > 0);
        assertNull(after.getLocalRecordingByCloudrecordingId("78"));
        assertEquals(1, after.getLocalRecordings("az").size());
        assertEquals(0, after.getLocalRecordings("Rock").size());

        after.removeLocalRecording(rec.getString("id"));
        assertNull(after.getLocalRecordingByCloudrecordingId("77"));
    }

    @Test
    public void aPodcastWithADownloadedEpisodeIsListedLocallyUntilItsLastFileGoes() throws Exception {
        final byte[] logo = { 1, 2, 3, 4 };
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/api", ex -> {
            byte[] body = ("{\"id\":5,\"name\":\"Talk\",\"genres\":\"Comedy\",\"description\":\"d\",\"image\":\"" + base + "/logo\"}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/logo", ex -> {
            ex.sendResponseHeaders(200, logo.length);
            ex.getResponseBody().write(logo);
            ex.close();
        });
        server.start();
        try {
            s.set("api_url", base + "/api");
            s.addPodcastFolge(5, "One", "", "2024-01-01", "http://x/1.mp3", "", 100);
            s.addPodcastFolge(5, "Two", "", "2024-01-02", "http://x/2.mp3", "", 200);
            assertEquals(0, s.getLocalPodcasts("").size());

            // what PodcastWorker does after the download
            JSONObject episode = s.getPodcastfolgen(5).getJSONObject(1);
            episode.put("filename", "/sdcard/Two.mp3");
            s.savePodcastItem(episode);
            // the details page visited again does not forget the file
            s.addPodcastFolge(5, "Two", "", "2024-01-02", "http://x/2.mp3", "", 200);

            ArrayList<JSONObject> podcasts = s.getLocalPodcasts("Ta");
            assertEquals(1, podcasts.size());
            JSONObject podcast = podcasts.get(0);
            assertEquals(5, podcast.getInt("id"));
            assertEquals("Talk", podcast.getString("name"));
            assertEquals("Comedy", podcast.getString("genres"));
            assertEquals("local_podcast", podcast.getString("item_type"));
            assertArrayEquals(logo, Base64.decode((byte[]) podcast.get("logo"), Base64.NO_WRAP));
            JSONArray local = s.getLocalPodcastfolgen(5);
            assertEquals(1, local.length());
            assertEquals("Two", local.getJSONObject(0).getString("title"));
            assertEquals("/sdcard/Two.mp3", s.getPodcastFileByUrl("http://x/2.mp3"));
            assertEquals("", s.getPodcastFileByUrl("http://x/1.mp3"));

            // what the episode list does when the file is deleted
            episode.put("filename", "");
            s.savePodcastItem(episode);
            assertFalse(s.hasLocalPodcastfolgen(5));
            assertTrue(s.hasLocalPodcast(5));
            s.removePodcast(5);
            assertEquals(0, s.getLocalPodcasts("").size());
            assertEquals(2, s.getPodcastfolgen(5).length());
        } finally {
            server.stop(0);
        }
    }
}
