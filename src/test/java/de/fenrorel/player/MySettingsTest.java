/*
 * Exercises MySettings, the app's singleton store for settings, the rating and ad counters, and
 * local recordings and podcasts, under Robolectric. Each test starts from an instance built by
 * restart(), which clears the private static m_instance by reflection and creates it again from
 * the application context. Calling restart() in the middle of a test checks what is still there
 * when a new instance reads the same files. The podcast test also runs an ApiServer, because
 * saving a downloaded episode makes the store request the podcast's details from api_url.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import apistandin.ApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySettingsTest {

    /**
     * Replaced whenever a test calls restart(), so code after a restart must use the returned
     * value or getInstance(), not this field.
     */
    private MySettings s;

    @Before
    public void setUp() throws Exception {
        // restart() clears any instance first, so a test never starts on an object left over from
        // an earlier test.
        s = restart();
    }

    // The process ends, so the next test's app makes its own instance.
    @After
    public void tearDown() throws Exception {
        // Setting the static field to null makes the next getInstance(Context) build a new object;
        // without this, every test would share the first instance and its in-memory state.
        Field f = MySettings.class.getDeclaredField("m_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    // A new process: a new instance over the same files.
    private MySettings restart() throws Exception {
        // Dropping the cached instance first forces the getInstance(Context) call below to create
        // a new one rather than return the old one.
        tearDown();
        MySettings.getInstance(RuntimeEnvironment.getApplication());
        // The no-argument form returns the instance just created, the same way the app's own code
        // reaches it.
        return MySettings.getInstance();
    }

    // --- rating row ---

    @Test
    public void ratingRowComesAfterFiveStartsAndAgainFiveStartsAfterLater() {
        // Four starts stay below the threshold; the fifth makes shouldShowRating() true.
        for (int i = 0; i < 4; i++)
            s.addUsageCount();
        assertFalse(s.shouldShowRating());
        s.addUsageCount();
        assertTrue(s.shouldShowRating());

        // Remind-later hides the row and restarts the count, so five more starts are needed before
        // it shows again.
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
        // After never-again, even further starts do not bring the row back.
        s.ratingNeverAgain();
        s.addUsageCount();
        assertFalse(s.shouldShowRating());
    }

    // --- ad pacing ---

    @Test
    public void anAdIsDueAgainOnlyFifteenMinutesAfterTheLastOne() throws Exception {
        // With no ad played yet, one is due at once.
        assertTrue(s.showAdNow());
        s.setAdPlayed();
        // The play time is persisted, so a new instance still sees the last ad as too recent.
        assertFalse(restart().showAdNow());

        // Writes lastAdPlayed directly as epoch milliseconds exactly 15 minutes ago (15*60*1000 =
        // 900000 ms), right on the boundary, which must count as due.
        MySettings.getInstance().set("lastAdPlayed", Long.toString(System.currentTimeMillis() - 15 * 60 * 1000));
        assertTrue(MySettings.getInstance().showAdNow());
    }

    // --- local store ---

    @Test
    public void aDownloadedRecordingIsFoundByItsCloudIdAfterARestart() throws Exception {
        // An ordinary setting is stored beside the recording to check that plain values also
        // survive the restart.
        s.set("lastChannel", "{\"item_type\":\"station\",\"id\":7}");
        // Status 2 and localFilename make it a downloaded recording; the two genre names are
        // expected back joined as Jazz, Blues.
        s.saveRecordingAsLocal(new JSONObject("{\"id\":\"77\",\"title\":\"Jazz\",\"status\":2,\"startTime\":\"20240101200000\","
                + "\"genreList\":{\"genre\":[{\"name\":\"Jazz\"},{\"name\":\"Blues\"}]},\"localFilename\":\"/sdcard/Jazz.mp3\"}"));

        MySettings after = restart();
        assertEquals("{\"item_type\":\"station\",\"id\":7}", after.get("lastChannel"));
        // The local entry keeps the cloud id as recording_id and localFilename as filename, and an
        // unknown cloud id gives null.
        JSONObject rec = after.getLocalRecordingByCloudrecordingId("77");
        assertEquals("local_recording", rec.getString("item_type"));
        assertEquals("/sdcard/Jazz.mp3", rec.getString("filename"));
        assertEquals("77", rec.getString("recording_id"));
        assertEquals("Jazz, Blues", rec.getString("genreText"));
        // The logo is read back as raw bytes, so it must be cast to byte[] rather than read as a
        // string.
        assertTrue(((byte[]) rec.get("logo")).length > 0);
        assertNull(after.getLocalRecordingByCloudrecordingId("78"));
        // The filter az is part of the title Jazz and still finds the recording, while Rock
        // matches nothing.
        assertEquals(1, after.getLocalRecordings("az").size());
        assertEquals(0, after.getLocalRecordings("Rock").size());

        // Removal takes the local id, not the cloud id 77.
        after.removeLocalRecording(rec.getString("id"));
        assertNull(after.getLocalRecordingByCloudrecordingId("77"));
    }

    @Test
    public void aPodcastWithADownloadedEpisodeIsListedLocallyUntilItsLastFileGoes() throws Exception {
        // The server answers getPodcastDetails, which supplies the name, genres and logo checked
        // below.
        ApiServer server = ApiServer.start();
        try {
            s.set("api_url", server.apiUrl());
            // Known episodes alone do not make podcast 42 local; it only becomes local once an
            // episode has a file.
            s.addPodcastFolge(42, "One", "", "2024-01-01", "http://x/1.mp3", "", 100);
            s.addPodcastFolge(42, "Two", "", "2024-01-02", "http://x/2.mp3", "", 200);
            assertEquals(0, s.getLocalPodcasts("").size());

            // what PodcastWorker does after the download; the entry is fetched in the background
            JSONObject episode = s.getPodcastfolgen(42).getJSONObject(1);
            episode.put("filename", "/sdcard/Two.mp3");
            // Saving with a filename fetches the podcast entry in the background, so the loop
            // polls hasLocalPodcast in 20 ms steps for at most 10 s.
            s.savePodcastItem(episode);
            for (long end = System.currentTimeMillis() + 10000; !s.hasLocalPodcast(42) && System.currentTimeMillis() < end; )
                Thread.sleep(20);
            // the details page visited again does not forget the file
            s.addPodcastFolge(42, "Two", "", "2024-01-02", "http://x/2.mp3", "", 200);

            // The filter Jazz matches the name taken from the server's details.
            ArrayList<JSONObject> podcasts = s.getLocalPodcasts("Jazz");
            assertEquals(1, podcasts.size());
            JSONObject podcast = podcasts.get(0);
            assertEquals(42, podcast.getInt("id"));
            assertEquals("Jazz-Geschichten", podcast.getString("name"));
            assertEquals("Jazz, Swing", podcast.getString("genres"));
            assertEquals("local_podcast", podcast.getString("item_type"));
            // The logo is stored Base64-encoded; once decoded, bytes 1 to 3 of a PNG file read PNG
            // in its signature.
            byte[] logo = Base64.decode((byte[]) podcast.get("logo"), Base64.NO_WRAP);
            assertEquals("PNG", new String(logo, 1, 3, "US-ASCII"));
            assertEquals("42", server.received("getPodcastDetails").get(0).getString("id"));
            JSONArray local = s.getLocalPodcastfolgen(42);
            assertEquals(1, local.length());
            assertEquals("Two", local.getJSONObject(0).getString("title"));
            // Looking an episode up by its URL gives its saved path, or an empty string when it
            // has no file.
            assertEquals("/sdcard/Two.mp3", s.getPodcastFileByUrl("http://x/2.mp3"));
            assertEquals("", s.getPodcastFileByUrl("http://x/1.mp3"));

            // what the episode list does when the file is deleted
            episode.put("filename", "");
            // With the filename cleared no local episode is left, yet the podcast stays local
            // until removePodcast; both episodes stay in the full episode list.
            s.savePodcastItem(episode);
            assertFalse(s.hasLocalPodcastfolgen(42));
            assertTrue(s.hasLocalPodcast(42));
            s.removePodcast(42);
            assertEquals(0, s.getLocalPodcasts("").size());
            assertEquals(2, s.getPodcastfolgen(42).length());
        } finally {
            server.stop();
        }
    }
}
