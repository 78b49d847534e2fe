/*
 * Robolectric tests that drive the app through AppHost against its stub server and check the
 * playback service: the pre-roll ad and promo overlay before a station stream, listening and
 * podcast tracking sent as sendTracking requests, the notification shown while playing,
 * media-session transport commands, and the media browser's folders, search and queue skipping.
 * Each test starts a fresh host, and tearDown stops it. The static helpers (startStation, binder,
 * streaming, streamUri, overlay, children) read the current MainActivity's service binder and
 * fragments, and ServiceRulesTest reuses them. tracked filters the server's recorded sendTracking
 * requests by their trackEvent field.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Playback, the service side: pre-roll ad, tracking, notification and session, media browser. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Caller package name passed as the first argument of every session command in these tests, so
     * the service receives each command as coming from that controller package.
     */
    static final String AUTO = "com.google.android.projection.gearhead";

    /**
     * Set by each test as its first step; the null check in tearDown covers a test that failed
     * before AppHost.start returned.
     */
    AppHost host;

    @After
    public void tearDown() {
        if (host != null)
            host.stop();
    }

    /** Opens the top stations from the menu and taps the station at the position. */
    static JSONObject startStation(MainActivity main, int position) {
        // Shows the top-station list and waits up to 15 s until its adapter has more than position
        // rows. It then clicks that row and returns the row's JSON, so callers can compare the
        // row's id and name with what the player receives.
        main.changeFragment(new MainActivityTopsender());
        // One-element array because the waitFor lambda can only capture effectively final locals,
        // yet it has to hand the found view back out.
        ListView[] list = new ListView[1];
        assertTrue(AppHost.waitFor(() -> (list[0] = main.findViewById(R.id.listview)) != null
                && list[0].getAdapter() != null && list[0].getCount() > position, 15000));
        // getChildAt takes a visible child index, which equals the adapter position only while the
        // list is scrolled to its top, as it is right after loading.
        list[0].performItemClick(list[0].getChildAt(position), position, position);
        return (JSONObject) list[0].getItemAtPosition(position);
    }

    static audioServiceBinder binder() {
        // Always reads the binder of the current MainActivity instance rather than a given one, so
        // it follows a newly created activity; it can be null, which streaming checks.
        return MainActivity.getInstance().m_audioServiceBinder;
    }

    /** The player has the stream and is asked to play (buffering or ready). */
    static boolean streaming() {
        audioServiceBinder b = binder();
        // ExoPlayer states 2 and 3 are buffering and ready. Idle (1) and ended (4) count as not
        // streaming even when play-when-ready is set.
        return b != null && b.m_exoplayer != null && b.getPlayWhenReady() && (b.getPlayState() == 2 || b.getPlayState() == 3);
    }

    static String streamUri() {
        // Callers compare this with the stub server's base URL plus /stream/ and the station id,
        // e.g. station 126 gives baseUrl/stream/126.
        return binder().m_exoplayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static adsStoerer overlay(MainActivity main) {
        // The overlay is looked up in the activity's android.R.id.content container and counts
        // only while visible, so an attached but hidden fragment reads as no overlay.
        Fragment f = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return f instanceof adsStoerer && f.isVisible() ? (adsStoerer) f : null;
    }

    /**
     * Rebuilt from the server's full request log on every call, so polling it inside waitFor sees
     * requests that arrive later.
     */
    List<JSONObject> tracked(String trackEvent) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : host.server.received("sendTracking"))
            if (q.optString("trackEvent").equals(trackEvent))
                list.add(q);
        return list;
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 1; it reads null once it is cancelled, which the
        // session test checks after stop.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void preRollAdWithPromoOverlayThenTheStream() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        JSONObject station = startStation(main, 0);

        // A first station for a user without plus first gets the promo overlay with its get_plus
        // button visible, and the stream must not start meanwhile.
        assertTrue(AppHost.waitFor(() -> overlay(main) != null, 15000));
        assertEquals(View.VISIBLE, overlay(main).getView().findViewById(R.id.get_plus).getVisibility());
        assertFalse(streaming());

        // the ad starts: the overlay goes, the stream waits for the ad's end
        assertTrue(AppHost.waitFor(() -> overlay(main) == null, 15000));
        assertFalse(streaming());
        // Three videoAd events are expected: a get for all providers, then a get and a show for
        // the provider that serves the ad.
        assertTrue(AppHost.waitFor(() -> tracked("videoAd").size() == 3, 15000));
        List<String> ad = new ArrayList<>();
        String provider = "";
        // The provider is taken from the show event because any of three providers may serve the
        // ad; its name then builds the expected list.
        for (JSONObject q : tracked("videoAd")) {
            ad.add(q.getString("adProvider") + "/" + q.getString("adEvent"));
            if (q.getString("adEvent").equals("show"))
                provider = q.getString("adProvider");
        }
        // Sorting removes any dependence on the order the requests arrived; "all/get" sorts before
        // the provider entries, e.g. [all/get, smartclip/get, smartclip/show].
        Collections.sort(ad);
        assertTrue(provider.matches("smartstream|smartclip|stroeer"));
        assertEquals("[all/get, " + provider + "/get, " + provider + "/show]", ad.toString());

        // Only after the ad does the stream start, at the stub URL for the tapped station's id.
        // The video ad view is then hidden, and showAdNow is false, so no further ad is due.
        assertTrue(AppHost.waitFor(ServiceJobsTest::streaming, 15000));
        assertEquals(host.server.baseUrl() + "/stream/" + station.getInt("id"), streamUri());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.videoPlayerWithAdPlayback).getVisibility());
        assertFalse(MySettings.getInstance().showAdNow());
    }

    @Test
    public void promoOverlayClosedWithItsScreenLeavesBackWorkingOnTheNext() throws Exception {
        host = AppHost.start();
        host.launch();
        // A second activity is built beside the launched one, so the overlay can be opened in it
        // and then destroyed while it is showing.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        startStation(first.get(), 0);
        assertTrue(AppHost.waitFor(() -> overlay(first.get()) != null, 15000));
        // the screen goes while its overlay is open
        first.pause().stop().destroy();

        // On a new screen, a back press must remove exactly one back-stack entry, even though the
        // overlay of the destroyed screen was open when that screen went.
        MainActivity main = host.launch();
        AppHost.idle(1000);
        main.changeFragment(new MainActivityTopsender());
        AppHost.idle(500);
        int entries = main.getSupportFragmentManager().getBackStackEntryCount();
        main.onBackPressed();
        AppHost.idle(500);
        assertEquals(entries - 1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void plusUserGetsTheStreamWithoutAd() throws Exception {
        host = AppHost.start();
        // The first launch registers a client id. The plus flag is then set for that id on the
        // server, and the second launch fetches it and stores isPlus as "1".
        host.launch();
        host.server.setPlus(MySettings.getInstance().getClientId(), true);
        MainActivity main = host.launch();
        assertEquals("1", MySettings.getInstance().get("isPlus"));

        startStation(main, 1);
        // The flag is ORed on each poll until the stream starts, so an overlay seen by any poll
        // fails the test.
        boolean[] overlaySeen = {false};
        assertTrue(AppHost.waitFor(() -> {
            overlaySeen[0] |= overlay(main) != null;
            return streaming();
        }, 15000));
        assertFalse(overlaySeen[0]);
        assertTrue(tracked("videoAd").isEmpty());
        // showAdNow stays true here because no ad played; after the pre-roll ad in the first test
        // it is false.
        assertTrue(MySettings.getInstance().showAdNow());
    }

    @Test
    public void listeningAndPodcastPlaysReachTheServer() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        JSONObject station = startStation(main, 0);
        // Waits for a positive audio position, so the session ended by the stop click below has
        // really played.
        assertTrue(AppHost.waitFor(() -> streaming() && binder().getCurrentAudioPosition() > 0, 20000));
        main.findViewById(R.id.fragment_player).findViewById(R.id.btnStop).performClick();
        assertTrue(AppHost.waitFor(() -> tracked("trackStreams").size() == 1, 10000));
        JSONObject stream = tracked("trackStreams").get(0).getJSONObject("stream");
        // Stations are tracked under 10000 plus their id, e.g. station 126 as "10126". The
        // timestamps are 14 digits, so a string compare orders them like numbers and checks that
        // the start is not after the end.
        assertEquals(String.valueOf(10000 + station.getInt("id")), stream.getString("id"));
        assertTrue(stream.getString("timestamp_from").matches("\\d{14}"));
        assertTrue(stream.getString("timestamp_from").compareTo(stream.getString("timestamp_till")) <= 0);
        assertTrue(Long.parseLong(stream.getString("durationConnect")) >= 0);

        // a podcast episode from its details page, with a podcast folder chosen in the settings
        MainActivityPodcastDetails details = new MainActivityPodcastDetails();
        details.setItem(new JSONObject().put("id", "41"));
        main.changeFragment(details);
        assertTrue(AppHost.waitFor(() -> details.getView() != null && details.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE, 15000));
        // The podcast folder is set after the details page is shown and before hoeren is clicked.
        // The second trackStreams request must then carry podcast id 41 with a count of 1.
        MySettings.getInstance().set("podcastpath", host.app.getFilesDir().getAbsolutePath());
        details.getView().findViewById(R.id.hoeren).performClick();
        assertTrue(AppHost.waitFor(() -> tracked("trackStreams").size() > 1, 20000));
        JSONObject podcast = tracked("trackStreams").get(1).getJSONObject("podcast");
        assertEquals("41/1", podcast.getString("id") + "/" + podcast.getInt("count"));
    }

    @Test
    public void notificationWhilePlayingAndSessionControls() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        JSONObject station = startStation(main, 2);
        assertTrue(AppHost.waitFor(ServiceJobsTest::streaming, 20000));
        String name = station.getString("name");
        // The notification title must equal the station's name; String.valueOf turns a missing
        // title into "null", so the equals simply fails.
        assertTrue(AppHost.waitFor(() -> notification() != null && name.equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE))), 10000));

        // a controller (here Android Auto) connects, then sends transport commands to the session
        MediaBrowserCompat browser = connect();
        ISessionCallback session = host.sessionCommands();
        // Pause clears play-when-ready but keeps the player, and play sets it again. Stop releases
        // the player, so m_exoplayer becomes null, and it also removes the notification.
        session.onPause(AUTO, 0, 0);
        assertTrue(AppHost.waitFor(() -> !binder().getPlayWhenReady(), 10000));
        session.onPlay(AUTO, 0, 0);
        assertTrue(AppHost.waitFor(ServiceJobsTest::streaming, 10000));
        session.onStop(AUTO, 0, 0);
        assertTrue(AppHost.waitFor(() -> binder().m_exoplayer == null, 10000));
        assertNull(notification());
        browser.disconnect();
    }

    @Test
    public void mediaBrowserBrowseSearchPlayAndSkip() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        MediaBrowserCompat browser = connect();
        // The root id is MainMenu, and its five children come back with these titles in this
        // order.
        assertEquals("MainMenu", browser.getRoot());
        assertEquals("[Favoriten, zuletzt gehörte Sender, Topsender, Aufnahmen, Podcasts]", titles(children(browser, "MainMenu")));
        List<MediaBrowserCompat.MediaItem> top = children(browser, "topsender");
        assertTrue(top.size() > 3 && top.get(0).isPlayable());

        // Generic array used as a holder for the search result, which the callback delivers
        // asynchronously.
        List<MediaBrowserCompat.MediaItem>[] found = new List[1];
        // The spoken query carries filler words; the server must receive only the station keyword,
        // which is compared after trimming.
        browser.search("Nordlicht spielen bitte", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, android.os.Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found[0] = items;
            }
        });
        assertTrue(AppHost.waitFor(() -> found[0] != null, 10000));
        assertEquals("[Radio Nordlicht]", titles(found[0]));
        assertEquals("Nordlicht", host.server.received("getSenderMobile").get(0).getString("stichwort").trim());

        // play the second top station, then next and previous in the queue
        children(browser, "topsender");
        ISessionCallback session = host.sessionCommands();
        // After the search, the top list is loaded again. Media id "1" must then play the list's
        // second entry (index 1); next moves to index 2, and previous moves back to 1.
        session.onPlayFromMediaId(AUTO, 0, 0, "1", null);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(top.get(1).getDescription().getTitle().toString()), 20000));
        assertTrue(streamUri().startsWith(host.server.baseUrl() + "/stream/"));
        session.onNext(AUTO, 0, 0);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(top.get(2).getDescription().getTitle().toString()), 20000));
        session.onPrevious(AUTO, 0, 0);
        assertTrue(AppHost.waitFor(() -> streaming() && binder().m_content_name.equals(top.get(1).getDescription().getTitle().toString()), 20000));
        browser.disconnect();
    }

    @Test
    public void mediaBrowserAnswersAFolderWhoseListDoesNotCome() throws Exception {
        host = AppHost.start();
        host.launch();
        MediaBrowserCompat browser = connect();
        List<String> failed = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onError(String parentId) {
                failed.add(parentId);
            }
        };
        // the server's reply is no list: the folder gets an error instead of waiting
        String api = MySettings.getInstance().get("api_url");
        // api_url is pointed at a path whose reply is no list, and the old value is kept so it can
        // be restored.
        MySettings.getInstance().set("api_url", host.server.baseUrl() + "/gone");
        browser.subscribe("topsender", callback);
        assertTrue(AppHost.waitFor(() -> failed.contains("topsender"), 10000));
        browser.unsubscribe("topsender");

        // a second folder opened before the first one's list came: the first gets an error, the second its list
        MySettings.getInstance().set("api_url", api);
        // recent is subscribed with the error callback but not waited on. The children call for
        // topsender that follows must still get its list, and recent must then receive an error.
        browser.subscribe("recent", callback);
        assertTrue(children(browser, "topsender").size() > 3);
        assertTrue(AppHost.waitFor(() -> failed.contains("recent"), 10000));
        browser.disconnect();
    }

    /**
     * Connects a MediaBrowserCompat to the app's browser service and waits up to 10 s for
     * onConnected; the one-element array lets the callback report back.
     */
    MediaBrowserCompat connect() {
        boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(host.app, host.browserService(), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        assertTrue(AppHost.waitFor(() -> connected[0], 10000));
        return browser;
    }

    /**
     * Subscribes and waits up to 10 s for the first onChildrenLoaded. It then unsubscribes, so no
     * subscription for the folder stays open after the helper returns.
     */
    static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem>[] got = new List[1];
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> children) {
                got[0] = children;
            }
        });
        assertTrue(AppHost.waitFor(() -> got[0] != null, 10000));
        browser.unsubscribe(parentId);
        return got[0];
    }

    /**
     * String.valueOf shows a null title as "null" instead of throwing, and List.toString gives the
     * bracketed form the assertions compare, e.g. [Radio Nordlicht].
     */
    static String titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> t = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem i : items)
            t.add(String.valueOf(i.getDescription().getTitle()));
        return t.toString();
    }
}
