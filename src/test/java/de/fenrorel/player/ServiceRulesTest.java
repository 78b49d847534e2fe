/*
 * Robolectric tests of the rules behind service-side playback. A station switch within the ad
 * pause plays no second ad and ends the first listening session. The Auto queue offers only
 * neighbours that exist and keeps its list while other folders are browsed. A voice search without
 * hits falls back to exactly one empty search. Tracking drops a session begun 25 hours earlier but
 * sends one with id 0. Most tests reuse ServiceJobsTest's static helpers and start either by
 * tapping a station or through startAndConnectAuto, which connects a media browser before session
 * commands are sent; tearDown stops the host.
 */
package de.fenrorel.player;

import static de.fenrorel.player.ServiceJobsTest.AUTO;
import static de.fenrorel.player.ServiceJobsTest.binder;
import static de.fenrorel.player.ServiceJobsTest.children;
import static de.fenrorel.player.ServiceJobsTest.startStation;
import static de.fenrorel.player.ServiceJobsTest.streamUri;
import static de.fenrorel.player.ServiceJobsTest.streaming;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.session.ISessionCallback;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import apphost.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDateTime;

/** Rules the service-side playback jobs rest on: ad pacing, the Auto queue, voice search, tracking. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    AppHost host;

    @After
    public void tearDown() {
        if (host != null)
            host.stop();
    }

    /**
     * True only while the stream is the given station's URL, so a wait on it passes once a switch
     * away from an earlier station is complete; optInt yields 0 for a missing id.
     */
    boolean playingStation(JSONObject station) {
        return streaming() && streamUri().equals(host.server.baseUrl() + "/stream/" + station.optInt("id"));
    }

    @Test
    public void noSecondAdWithinTheAdPause() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        JSONObject first = startStation(main, 0);
        assertTrue(AppHost.waitFor(() -> playingStation(first), 20000));
        // The event count after the first station, its ad events included, is the baseline that
        // the second start must not raise.
        int adEvents = tracked("videoAd").size();

        JSONObject second = startStation(main, 1);
        boolean[] overlaySeen = {false};
        assertTrue(AppHost.waitFor(() -> {
            overlaySeen[0] |= ServiceJobsTest.overlay(main) != null;
            return playingStation(second);
        }, 20000));
        assertFalse(overlaySeen[0]);
        assertEquals(adEvents, tracked("videoAd").size());
        // switching ends the first station's listening session
        assertTrue(AppHost.waitFor(() -> !tracked("trackStreams").isEmpty(), 10000));
        // The first trackStreams request belongs to the first station, e.g. a station with id 5 is
        // reported as "10005".
        assertEquals(String.valueOf(10000 + first.getInt("id")), tracked("trackStreams").get(0).getJSONObject("stream").getString("id"));
    }

    /**
     * Same filter as in ServiceJobsTest, repeated here because that version reads
     * ServiceJobsTest's own host field rather than this class's.
     */
    List<JSONObject> tracked(String trackEvent) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : host.server.received("sendTracking"))
            if (q.optString("trackEvent").equals(trackEvent))
                list.add(q);
        return list;
    }

    /** Starts the app and connects a media browser client (Android Auto) to its service. */
    private MediaBrowserCompat startAndConnectAuto() throws Exception {
        host = AppHost.start();
        host.launch();
        // A plain ConnectionCallback is enough, because the wait below polls isConnected instead
        // of relying on onConnected.
        MediaBrowserCompat browser = new MediaBrowserCompat(host.app, host.browserService(), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(AppHost.waitFor(browser::isConnected, 10000));
        return browser;
    }

    @Test
    public void autoQueueOffersOnlyExistingNeighboursAndSurvivesBrowsing() throws Exception {
        MediaBrowserCompat browser = startAndConnectAuto();
        List<MediaBrowserCompat.MediaItem> top = children(browser, "topsender");
        ISessionCallback session = host.sessionCommands();
        session.onPlayFromMediaId(AUTO, 0, 0, "0", null);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(title(top, 0)), 20000));
        // On the first queue entry (index 0), the playback state offers skip-to-next but not
        // skip-to-previous.
        long actions = host.service.m_session.getController().getPlaybackState().getActions();
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        assertEquals(0, actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        // browsing another (here empty) list while playing leaves the queue as it was
        assertTrue(children(browser, "favorites").isEmpty());
        // Next still moves to index 1 of the top list, not within the empty favorites list browsed
        // in between.
        session.onNext(AUTO, 0, 0);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(title(top, 1)), 20000));
        browser.disconnect();
    }

    @Test
    public void autoListPlaysTheChosenStationWhenAnotherHasNoLogo() throws Exception {
        MediaBrowserCompat browser = startAndConnectAuto();
        children(browser, "topsender");
        // the provider's top list again, its second station without a logo
        JSONArray stations = new JSONArray();
        // Each station is copied through toString, so removing a logo leaves the service's own
        // list objects unchanged.
        for (JSONObject station : MyMediaBrowserService.getInstance().m_dataList)
            stations.put(new JSONObject(station.toString()));
        stations.getJSONObject(1).remove("logo");
        // The stub then answers the top-list request with this modified array, with total set to
        // its length.
        host.server.answer("getTopsenderMobile", new JSONObject().put("total", stations.length()).put("stationList", new JSONObject().put("station", stations)));
        List<MediaBrowserCompat.MediaItem> top = children(browser, "topsender");
        // The browsable list has one item fewer than the stations sent. Playing item 1 by its
        // media id must play that item's station, not the one at the same index in the raw array.
        assertEquals(stations.length() - 1, top.size());

        host.sessionCommands().onPlayFromMediaId(AUTO, 0, 0, top.get(1).getMediaId(), null);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(title(top, 1)), 20000));
        browser.disconnect();
    }

    @Test
    public void voiceSearchWithoutHitsPlaysTheFirstStationOfAnEmptySearch() throws Exception {
        MediaBrowserCompat browser = startAndConnectAuto();
        String first = title(children(browser, "topsender"), 0);

        // Filler words are stripped, which leaves "Xyzzy FM " with its trailing space. When that
        // search finds nothing, a second search with an empty keyword follows, and its first
        // station, expected to equal the top list's first title, is played.
        host.sessionCommands().onPlayFromSearch(AUTO, 0, 0, "Xyzzy FM bitte spielen", null);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(first), 20000));
        List<JSONObject> searches = host.server.received("getSenderMobile");
        assertEquals("Xyzzy FM ", searches.get(0).getString("stichwort"));
        assertEquals("", searches.get(1).getString("stichwort"));
        browser.disconnect();
    }

    @Test
    public void voiceSearchWithoutHitsEvenForAnEmptySearchAsksOnlyOnceMore() throws Exception {
        MediaBrowserCompat browser = startAndConnectAuto();
        // Every station search now gets an empty list, so the fallback search finds nothing
        // either.
        host.server.answer("getSenderMobile", new JSONObject().put("total", 0).put("stationList", new JSONObject().put("station", new JSONArray())));

        host.sessionCommands().onPlayFromSearch(AUTO, 0, 0, "Xyzzy FM bitte spielen", null);
        assertTrue(AppHost.waitFor(() -> host.server.received("getSenderMobile").size() >= 2, 10000));
        // Waits a further 2 s, so a third search would already be recorded when the count is
        // checked.
        AppHost.idle(2000);
        assertEquals(2, host.server.received("getSenderMobile").size());
        assertFalse(streaming());
        browser.disconnect();
    }

    @Test
    public void listeningSessionsOverADayAreDroppedAndIdZeroIsSentAsDefault() throws Exception {
        host = AppHost.start();
        // Sessions are built directly, without playback. The one for station 126 has its start
        // moved back 25 hours before done(); the one for id 0 is ended at once.
        tracking day = new tracking(126);
        day.startPlaying();
        day.m_startTime = LocalDateTime.now().minusHours(25);
        day.done();
        tracking unknown = new tracking(0);
        unknown.startPlaying();
        unknown.done();
        // the day-long session returned without a request; the other one is sent
        assertTrue(AppHost.waitFor(() -> host.server.received("sendTracking").size() > 0, 10000));
        // Only the id-0 session is sent, and its stream id is the fixed value this test expects
        // for id zero.
        assertEquals(1, host.server.received("sendTracking").size());
        assertEquals("37640", host.server.received("sendTracking").get(0).getJSONObject("stream").getString("id"));
    }

    /**
     * Throws on an item without a title, which these tests count as a failure.
     */
    static String title(List<MediaBrowserCompat.MediaItem> items, int i) {
        return items.get(i).getDescription().getTitle().toString();
    }
}
