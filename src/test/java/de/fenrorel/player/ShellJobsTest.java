/*
 * Robolectric tests of the app's start and navigation: first and later launches against the stub
 * server, also when it does not answer, the main menu's groups and entries, the two-pane layout on
 * a large landscape screen, a station deep link and autostart. Some tests stop the host and start
 * a new one to act as a later start; stored settings such as the client id and the last menu item
 * carry over to it. The mini player's title and stop button, together with the service binder,
 * show whether a station is playing.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import apphost.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start, the main menu, the deep link and autostart, each run from the start. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private AppHost host;

    @After
    public void tearDown() {
        if (host != null)
            host.stop();
    }

    private static String miniPlayerTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.fragment_player).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Playing means the stop button is visible and the bound service reports isPlaying, so a
     * button shown before audio starts is not enough.
     */
    private static boolean miniPlayerPlaying(MainActivity main) {
        return main.findViewById(R.id.fragment_player).findViewById(R.id.btnStop).getVisibility() == View.VISIBLE
                && main.m_audioServiceBinder != null && main.m_audioServiceBinder.isPlaying();
    }

    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void firstStartRegistersAndShowsTheFirstChannelOnTheMainScreen() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();

        // The first start registers once through getMobileId, then loads station 126 with the new
        // client id for the mini player. No plan details are asked for; the next test shows that a
        // later start asks for them.
        assertTrue(AppHost.waitFor(() -> miniPlayerTitle(main).equals("Radio Nordlicht"), 15000));
        assertTrue(shown(main, R.id.fragment_container) instanceof MainActivityMenu);
        ExpandableListView menu = main.findViewById(R.id.expandableListView);
        // Five menu groups, the first of them expanded.
        assertEquals(5, menu.getExpandableListAdapter().getGroupCount());
        assertTrue(menu.isGroupExpanded(0));
        assertTrue(main.m_audioServiceBinder != null);
        assertEquals(1, host.server.received("getMobileId").size());
        String clientId = MySettings.getInstance().getClientId();
        assertFalse(clientId.isEmpty());
        JSONObject detail = host.server.received("getStationDetail").get(0);
        assertEquals("126", detail.getString("id"));
        assertEquals(clientId, detail.getString("client_id"));
        assertTrue(host.server.received("getUserPlanDetails").isEmpty());
    }

    @Test
    public void laterStartFetchesThePlanFlagAndStoresIt() throws Exception {
        host = AppHost.start();
        host.launch();
        String clientId = MySettings.getInstance().getClientId();
        host.stop();

        // The new start keeps the stored client id, so it does not register again. The plus flag
        // set on the server for that id is fetched and stored as "1".
        host = AppHost.start();
        host.server.setPlus(clientId, true);
        MainActivity main = host.launch();

        assertTrue(host.server.received("getMobileId").isEmpty());
        assertEquals(clientId, host.server.received("getUserPlanDetails").get(0).getString("client_id"));
        assertEquals("1", MySettings.getInstance().get("isPlus"));
        assertTrue(AppHost.waitFor(() -> miniPlayerTitle(main).equals("Radio Nordlicht"), 15000));
    }

    @Test
    public void laterStartWithoutAnAnswerStillOpensTheMainScreenAsNotPlus() throws Exception {
        host = AppHost.start();
        // as an earlier start left them
        MySettings.getInstance().setClientId("known-client");
        MySettings.getInstance().set("isPlus", "1");
        // With the server stopped, the plan fetch fails; the stored isPlus of "1" is then reset to
        // "0", and the menu still opens.
        host.server.stop();
        MainActivity main = host.launch();

        assertTrue(shown(main, R.id.fragment_container) instanceof MainActivityMenu);
        assertEquals("0", MySettings.getInstance().get("isPlus"));
    }

    @Test
    public void firstStartWithoutAnAnswerStillOpensTheMainScreen() throws Exception {
        host = AppHost.start();
        // Registration gets no answer, so the client id stays empty while the menu still opens.
        host.server.stop();
        MainActivity main = host.launch();

        assertTrue(shown(main, R.id.fragment_container) instanceof MainActivityMenu);
        assertTrue(MySettings.getInstance().getClientId().isEmpty());
    }

    @Test
    public void firstStartWithoutAStationAnswerStillOpensTheMainScreen() throws Exception {
        host = AppHost.start();
        // Only the station request fails, so registration still stores a client id.
        host.server.failAction("getStationDetail");
        MainActivity main = host.launch();

        assertFalse(MySettings.getInstance().getClientId().isEmpty());
        assertTrue(shown(main, R.id.fragment_container) instanceof MainActivityMenu);
    }

    @Test
    public void menuGroupsToggleAndEachEntryOpensItsScreen() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        ExpandableListView menu = main.findViewById(R.id.expandableListView);

        // Expanding group 2 collapses group 0, and a second click collapses group 2 again.
        clickGroup(menu, 2);
        assertTrue(AppHost.waitFor(() -> menu.isGroupExpanded(2) && !menu.isGroupExpanded(0), 15000));
        clickGroup(menu, 2);
        assertTrue(AppHost.waitFor(() -> !menu.isGroupExpanded(2), 15000));

        // Each row holds a group and the screen that its next child opens, in child order. child
        // resets to 0 when the group changes, e.g. the third row is group 0 child 2 and the sixth
        // is group 1 child 0.
        Object[][] entries = {
                {0, MainActivityFavoriten.class}, {0, MainActivityRecentStations.class}, {0, MainActivityNearbyStations.class},
                {0, MainActivityTopsender.class}, {0, MainActivityStationSearch.class},
                {1, MainActivityBroadcastsMy.class}, {1, MainActivityBroadcastsTips.class},
                {1, MainActivityBroadcastsWishlist.class}, {1, MainActivityBroadcastsSearch.class},
                {2, MainActivityCloudRecordings.class}, {2, MainActivityCloudRecordingsPlaned.class}, {2, MainActivityRecordings.class},
                {3, MainActivityPodcastMy.class}, {3, MainActivityPodcastTop.class}, {3, MainActivityPodcastSearch.class},
                {3, MainActivityPodcastLocal.class}};
        int child = 0;
        for (int i = 0; i < entries.length; i++) {
            int group = (Integer) entries[i][0];
            child = i > 0 && group == (Integer) entries[i - 1][0] ? child + 1 : 0;
            // The list is looked up again in each round, after back has shown the menu again, and
            // its group is expanded if it is collapsed.
            ExpandableListView list = main.findViewById(R.id.expandableListView);
            if (!list.isGroupExpanded(group)) {
                clickGroup(list, group);
                assertTrue(AppHost.waitFor(() -> list.isGroupExpanded(group), 15000));
            }
            menuItem item = (menuItem) list.getExpandableListAdapter().getChild(group, child);
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
            Class<?> screen = (Class<?>) entries[i][1];
            assertTrue(screen.getSimpleName(), AppHost.waitFor(() -> screen.isInstance(shown(main, R.id.fragment_container)), 15000));
            // Each choice stores the chosen item's id as lastMenuItem.
            assertEquals(item.getId().toString(), MySettings.getInstance().get("lastMenuItem"));
            main.onBackPressed();
            assertTrue(AppHost.waitFor(() -> shown(main, R.id.fragment_container) instanceof MainActivityMenu
                    && main.findViewById(R.id.expandableListView) != null, 15000));
        }

        // Clicking group 4 itself opens the settings.
        clickGroup(main.findViewById(R.id.expandableListView), 4);
        assertTrue(AppHost.waitFor(() -> shown(main, R.id.fragment_container) instanceof MainActivitySettings, 15000));
    }

    private static void clickGroup(ExpandableListView list, int group) {
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenTheLastChosenListOpensNextToTheMenu() throws Exception {
        host = AppHost.start();
        MainActivity main = host.launch();
        // With large-land qualifiers, the menu sits in fragment_menu and the list in
        // fragment_container, with Topsender first. Choosing group 3 child 1 opens the podcast top
        // list, which the next start shows again.
        assertTrue(shown(main, R.id.fragment_menu) instanceof MainActivityMenu);
        assertTrue(shown(main, R.id.fragment_container) instanceof MainActivityTopsender);
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        clickGroup(list, 3);
        assertTrue(AppHost.waitFor(() -> list.isGroupExpanded(3), 15000));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 1)), 0);
        assertTrue(AppHost.waitFor(() -> shown(main, R.id.fragment_container) instanceof MainActivityPodcastTop, 15000));
        host.stop();

        host = AppHost.start();
        MainActivity again = host.launch();
        assertTrue(shown(again, R.id.fragment_container) instanceof MainActivityPodcastTop);
    }

    @Test
    public void aStationLinkPlaysThatStation() throws Exception {
        host = AppHost.start();
        // The link ends in 305, and the station detail request carries that id; 30 s leaves time
        // for start and buffering.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.radioportal.example/radio/sender/305"));
        MainActivity main = host.open(link);

        assertTrue(AppHost.waitFor(() -> miniPlayerTitle(main).equals("Alpenklang Klassik") && miniPlayerPlaying(main), 30000));
        assertEquals("305", host.server.received("getStationDetail").get(0).getString("id"));
    }

    @Test
    public void autostartPlaysTheLastChannelAfterTheStart() throws Exception {
        host = AppHost.start();
        // With autostart set before launch, the last channel plays, here Radio Nordlicht after a
        // first start.
        MySettings.getInstance().set("autostart", "1");
        MainActivity main = host.launch();

        assertTrue(AppHost.waitFor(() -> miniPlayerPlaying(main), 30000));
        assertEquals("Radio Nordlicht", miniPlayerTitle(main));

        // a station played from a list is the one that a later start plays
        MainActivityStationSearch search = new MainActivityStationSearch();
        main.changeFragment(search);
        assertTrue(AppHost.waitFor(search::isResumed, 5000));
        // Typing Seine fills m_dataList. Clicking its first row plays Seine FM, and the new host
        // start then autoplays that station instead.
        search.m_search.setText("Seine");
        assertTrue(AppHost.waitFor(() -> search.m_dataList.size() > 0 && search.m_dataList.get(0).optString("name").equals("Seine FM"), 10000));
        search.m_listView.performItemClick(search.m_listView.getChildAt(0), 0, 0);
        assertTrue(AppHost.waitFor(() -> main.m_audioServiceBinder.getCurrentItem().optString("name").equals("Seine FM") && miniPlayerPlaying(main), 30000));
        host.stop();

        host = AppHost.start();
        MainActivity again = host.launch();
        assertTrue(AppHost.waitFor(() -> miniPlayerPlaying(again), 30000));
        assertEquals("Seine FM", miniPlayerTitle(again));
    }
}
