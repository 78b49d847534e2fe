/*
 * Drives the station list screens end to end under Robolectric. Each test launches MainActivity
 * through a freshly started AppHost and opens a list fragment the way the menu does. It then taps
 * rows, drags the list, picks spinner or menu entries and presses popup buttons, and checks both
 * what is shown and the requests the host's server recorded under each action name. The helpers
 * share the `host` and `main` fields. `open` must finish (first page loaded) before any row is
 * read, and `row` scrolls a position into view before returning its child view. The "rules" tests
 * pin down where the rating row sits and how it interacts with paging and the rating settings.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Station lists, their context menu, station details and the rating row, run from the launcher
// with the API stand-in; screens are opened as the menu opens them (MainActivity.changeFragment).
@RunWith(RobolectricTestRunner.class)
public class StationsJobsTest {

    /**
     * Started in setUp before each test and stopped in tearDown; its server's received(action)
     * lists are what the request assertions count and inspect.
     */
    private AppHost host;
    /**
     * Not final, because the recreation test swaps in the new activity instance so that current()
     * and later lookups reach the live one.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The host has to be running before launch, since the launched activity fetches its first
        // page from the host's server.
        host = AppHost.start();
        main = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void topStationsShowPositionsAndLoadTheNextPageAtTheEnd() {
        // Three stations per page, so the eight stations arrive as 3 on opening, 6 after the first
        // drag and 8 after the second.
        host.server.limitPage(3);
        MainActivityTopsender top = open(new MainActivityTopsender());
        assertEquals(Arrays.asList("Radio Nordlicht", "Stadtfunk Info", "Thames Talk"), names(top));
        // The position column is one-based: the row at index 1 shows "2".
        assertEquals("2", ((TextView) row(top.m_listView, 1).findViewById(R.id.position)).getText().toString());

        dragToEnd(top.m_listView);
        assertTrue(AppHost.waitFor(() -> top.m_dataList.size() == 6, 10000));
        // Index 1 is the second getTopsenderMobile request (the first was sent by open), and it
        // asks for page "2".
        assertEquals("2", host.server.received("getTopsenderMobile").get(1).optString("page"));
        dragToEnd(top.m_listView);
        assertTrue(AppHost.waitFor(() -> top.m_dataList.size() == 8, 10000));
        // all 8 of "total" are there: no further page
        dragToEnd(top.m_listView);
        AppHost.idle(500);
        // The pause gives any stray request time to arrive; three requests means pages 1 to 3
        // only.
        assertEquals(3, host.server.received("getTopsenderMobile").size());
    }

    @Test
    public void favouritesEditModeDeletesTheCheckedStations() {
        // Favourites are added directly through the request thread, so the list already holds
        // these three ids when it first loads.
        for (String id : new String[] {"126", "214", "305"})
            call("addToFavoriten", id);
        MainActivityFavoriten fav = open(new MainActivityFavoriten());
        assertEquals(3, fav.m_dataList.size());
        // The delete button stays hidden until edit mode is switched on.
        assertEquals(View.GONE, fav.m_loeschenBtn.getVisibility());

        fav.m_editBtn.performClick();
        AppHost.idle(200);
        assertEquals("Fertig", fav.m_editBtn.getText().toString());
        assertEquals(View.VISIBLE, row(fav.m_listView, 0).findViewById(R.id.checkBox).getVisibility());
        // nothing checked: nothing is sent
        fav.m_loeschenBtn.performClick();
        // in edit mode a tap checks the row instead of playing it
        fav.m_listView.performItemClick(row(fav.m_listView, 0), 0, 0);
        // Rows 0 and 2 are checked, leaving only the middle station (id 214) unchecked.
        fav.m_listView.performItemClick(row(fav.m_listView, 2), 2, 2);
        AppHost.idle(200);
        assertTrue(row(fav.m_listView, 2).findViewById(R.id.checkBox).isSelected());
        fav.m_loeschenBtn.performClick();

        assertTrue(AppHost.waitFor(() -> fav.m_dataList.size() == 1, 10000));
        // Exactly one request: the earlier delete with nothing checked sent none, and the two
        // checked ids go in a single request, joined by a comma.
        assertEquals(1, host.server.received("removeFromFavoriten").size());
        assertEquals("126,305", host.server.received("removeFromFavoriten").get(0).optString("id"));
        assertEquals(Arrays.asList("Rheinwelle Jazz"), names(fav));
        // No addToRecentSender request shows that the taps in edit mode did not start playback.
        assertEquals(0, host.server.received("addToRecentSender").size());
    }

    @Test
    public void recentlyHeardShowsTheStationPlayedFromAList() {
        MainActivityRecentStations empty = open(new MainActivityRecentStations());
        // A recently heard list with nothing in it shows its "noitems" view rather than rows; open
        // already returns in that case.
        assertTrue(AppHost.waitFor(() -> empty.getView().findViewById(R.id.noitems).getVisibility() == View.VISIBLE, 10000));

        MainActivityTopsender top = open(new MainActivityTopsender());
        // Row 1 is the station with id 418, which the assertions below expect in the
        // recent-station request.
        top.m_listView.performItemClick(row(top.m_listView, 1), 1, 1);
        waitUntilPlayed();
        assertEquals("418", host.server.received("addToRecentSender").get(0).optString("id"));
        assertEquals("Stadtfunk Info", ((TextView) main.findViewById(R.id.fragment_player).findViewById(R.id.title)).getText().toString());

        // A new fragment instance is used so the list loads again and picks up the station just
        // played.
        MainActivityRecentStations recent = open(new MainActivityRecentStations());
        assertEquals(Arrays.asList("Stadtfunk Info"), names(recent));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void nearbyStationsAreThoseAroundTheDevicesRegion() {
        // With the de-DE qualifier the request carries region "DE", and the returned list leaves
        // out a station from elsewhere.
        MainActivityNearbyStations near = open(new MainActivityNearbyStations());
        assertEquals("DE", host.server.received("getNearestChannels").get(0).optString("region"));
        assertEquals(7, near.m_dataList.size());
        assertFalse(names(near).contains("Bayou Blues Web"));
        // In this list the position column shows a distance ending in " km" instead of a rank.
        assertTrue(((TextView) row(near.m_listView, 0).findViewById(R.id.position)).getText().toString().endsWith(" km"));
    }

    @Test
    public void stationSearchFiltersByGenreCountryLanguageTypeAndKeyword() {
        MainActivityStationSearch search = open(new MainActivityStationSearch());
        View v = search.getView();
        // The filter button toggles the filter panel and changes its own label.
        v.findViewById(R.id.btnFilter).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.filterLayout).getVisibility());
        assertEquals("weniger", ((TextView) v.findViewById(R.id.btnFilter)).getText().toString());

        Spinner genre = v.findViewById(R.id.spinner_genre), subgenre = v.findViewById(R.id.spinner_subgenre);
        // Each spinner choice reloads the list; a genre gives two stations and the subgenre then
        // narrows them to one.
        choose(genre, "Jazz");
        shows(search, "Rheinwelle Jazz", "Bayou Blues Web");
        choose(subgenre, "Blues");
        shows(search, "Bayou Blues Web");
        // Going back to the "Genre" placeholder disables the subgenre spinner again.
        choose(genre, "Genre");
        assertFalse(subgenre.isEnabled());

        Spinner land = v.findViewById(R.id.spinner_land);
        choose(v.findViewById(R.id.spinner_kontinent), "Europa");
        choose(land, "Schweiz");
        shows(search, "Limmat Rock");
        // "Alle" lifts the country filter while keeping the continent.
        choose(land, "Alle");
        choose(v.findViewById(R.id.spinner_sprache), "Deutsch");
        choose(v.findViewById(R.id.spinner_sendertyp), "Öffentlich-rechtlich");
        shows(search, "Stadtfunk Info", "Alpenklang Klassik");
        ((TextView) v.findViewById(R.id.searchbox)).setText("wien");
        shows(search, "Alpenklang Klassik");

        List<JSONObject> sent = host.server.received("getSenderMobile");
        // The last request carries every active filter at once; "genre" is absent because the
        // genre was reset to its placeholder.
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals("wien|100|1|1|false", last.optString("stichwort") + "|" + last.optString("land") + "|"
                + last.optString("sprache") + "|" + last.optString("sendertyp") + "|" + last.has("genre"));
        List<String> lists = new ArrayList<>();
        // Each dropdown that loads through getListen sends one request, in the order the spinners
        // were first opened; subgenre and continent send none, or the list would not match.
        for (JSONObject q : host.server.received("getListen"))
            lists.add(q.optString("liste"));
        assertEquals(Arrays.asList("genre", "land", "sprache", "sendertyp"), lists);
    }

    @Test
    public void contextMenuAddsAndRemovesAFavouriteWithAnInfoPopup() {
        MainActivityTopsender top = open(new MainActivityTopsender());
        // The menu opens from the row's own context_menu button, and its title names the station.
        contextMenu menu = openMenu(top.m_listView, 0);
        assertEquals("Optionen: Radio Nordlicht", ((TextView) menu.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Favoriten+", "Details", "Aufnehmen", "Homepage"), entries(menu));

        pick(menu, "Favoriten+");
        // The info popup replaces the menu as the fragment on top.
        assertTrue(AppHost.waitFor(() -> current() instanceof popupInfoMeldung, 10000));
        assertEquals(main.getString(R.string.fav_added_txt), message());
        assertEquals("126", host.server.received("addToFavoriten").get(0).optString("id"));
        // the popup closes itself after 2 s
        assertTrue(AppHost.waitFor(() -> current() == top, 10000));

        // Reopened for the same station, the first entry now reads "Favoriten-", because that
        // station is now a favourite.
        menu = openMenu(top.m_listView, 0);
        assertEquals("Favoriten-", entries(menu).get(0));
        pick(menu, "Favoriten-");
        assertTrue(AppHost.waitFor(() -> current() instanceof popupInfoMeldung, 10000));
        assertEquals(main.getString(R.string.fav_removed_txt), message());
        assertEquals("126", host.server.received("removeFromFavoriten").get(0).optString("id"));
    }

    @Test
    public void anInfoPopupClosedWithBackLeavesTheListInPlaceWhenItsTimerRunsOut() {
        MainActivityTopsender top = open(new MainActivityTopsender());
        pick(openMenu(top.m_listView, 0), "Favoriten+");
        assertTrue(AppHost.waitFor(() -> current() instanceof popupInfoMeldung, 10000));
        // Back closes the popup before its own timer runs out.
        main.onBackPressed();
        assertTrue(AppHost.waitFor(() -> current() == top, 10000));
        // past the popup's 2 s
        AppHost.idle(2500);
        // When the timer later fires it must leave the list on top, not pop it.
        assertEquals(top, current());
    }

    @Test
    public void contextMenuRecordsAndOpensTheHomepage() {
        MainActivityTopsender top = open(new MainActivityTopsender());
        pick(openMenu(top.m_listView, 2), "Homepage");
        AppHost.idle(300);
        // Robolectric keeps started intents; the next one is the homepage's ACTION_VIEW.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The address is built from the server's base URL and ends in 745 for the station at row
        // 2.
        assertEquals(host.server.baseUrl() + "/homepage/745", web.getDataString());
        assertTrue(AppHost.waitFor(() -> current() == top, 10000));

        // "Aufnehmen" opens the recording popup, titled with the row's station name.
        pick(openMenu(top.m_listView, 2), "Aufnehmen");
        assertTrue(AppHost.waitFor(() -> current() instanceof popupAufnahmePlanen, 10000));
        assertEquals("Aufnahme planen: Thames Talk", ((TextView) current().getView().findViewById(R.id.titel)).getText().toString());
    }

    @Test
    public void stationDetailsShowTheStationAndLeadToRecordingAndListening() {
        MainActivityTopsender top = open(new MainActivityTopsender());
        // "Details" opens MainActivityStationDetails for the station at row 1.
        pick(openMenu(top.m_listView, 1), "Details");
        assertTrue(AppHost.waitFor(() -> current() instanceof MainActivityStationDetails, 10000));
        View d = current().getView();
        assertEquals("Stadtfunk Info", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals("Nachrichten", ((TextView) d.findViewById(R.id.genre)).getText().toString());
        // The description is trimmed, because the comparison covers only its text.
        assertEquals("Stadtfunk Info aus Berlin: Info, Nachrichten.", ((TextView) d.findViewById(R.id.description)).getText().toString().trim());

        // Listening from the details screen follows the same path as tapping a list row: a
        // recent-station request, then the player title.
        d.findViewById(R.id.listen).performClick();
        waitUntilPlayed();
        assertEquals("418", host.server.received("addToRecentSender").get(0).optString("id"));
        assertEquals("Stadtfunk Info", ((TextView) main.findViewById(R.id.fragment_player).findViewById(R.id.title)).getText().toString());

        d.findViewById(R.id.aufnehmen).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof popupAufnahmePlanen, 10000));
        assertEquals("Aufnahme planen: Stadtfunk Info", ((TextView) current().getView().findViewById(R.id.titel)).getText().toString());
    }

    @Test
    public void ratingRowLikeYesOpensTheStoreAndNeverAsksAgain() {
        // With usageCount at "5" the list inserts a rating row; ratingRow expects it at index 3.
        MySettings.getInstance().set("usageCount", "5");
        MainActivityTopsender top = open(new MainActivityTopsender());
        View rating = ratingRow(top);
        rating.findViewById(R.id.btnYes).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof ratingMeldung, 10000));
        current().getView().findViewById(R.id.ja).performClick();

        // Choosing "ja" starts the store intent for the app's own package.
        assertEquals("market://details?id=de.fenrorel.player", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(AppHost.waitFor(() -> current() == top, 10000));
        // Back to the eight stations: the rating row has been removed from the list.
        assertEquals(8, top.m_dataList.size());
        assertFalse(MySettings.getInstance().shouldShowRating());
        assertEquals("1", MySettings.getInstance().get("ratingNeverAgain"));
    }

    @Test
    public void ratingYesWithoutAStoreAppClosesThePopupWithoutSavingTheChoice() {
        MySettings.getInstance().set("usageCount", "5");
        MainActivityTopsender top = open(new MainActivityTopsender());
        ratingRow(top).findViewById(R.id.btnYes).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof ratingMeldung, 10000));
        // no app on the device handles the store link
        shadowOf(main.getApplication()).checkActivities(true);
        current().getView().findViewById(R.id.ja).performClick();

        assertTrue(AppHost.waitFor(() -> current() == top, 10000));
        // The choice is not stored: ratingNeverAgain stays empty.
        assertEquals("", MySettings.getInstance().get("ratingNeverAgain"));
    }

    @Test
    public void theRatingPopupIsShownAgainAfterTheScreenIsRecreated() {
        MySettings.getInstance().set("usageCount", "5");
        MainActivityTopsender top = open(new MainActivityTopsender());
        ratingRow(top).findViewById(R.id.btnYes).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof ratingMeldung, 10000));
        // The old instance is kept so the wait below can see when getInstance returns the new
        // activity.
        MainActivity before = main;
        main.recreate();
        assertTrue(AppHost.waitFor(() -> MainActivity.getInstance() != before, 10000));
        main = MainActivity.getInstance();
        // After recreation the popup is restored; its view must exist before its buttons can be
        // clicked.
        assertTrue(AppHost.waitFor(() -> current() instanceof ratingMeldung && current().getView() != null, 10000));
        current().getView().findViewById(R.id.later).performClick();
        assertTrue(AppHost.waitFor(() -> !(current() instanceof ratingMeldung), 10000));
        // "later" resets usageCount to "0" rather than marking never-again.
        assertEquals("0", MySettings.getInstance().get("usageCount"));
    }

    @Test
    public void ratingRowDislikeSendsTheFeedbackForm() {
        MySettings.getInstance().set("usageCount", "5");
        // A stored email is prefilled into the feedback form.
        MySettings.getInstance().set("user_email", "hoerer@example.org");
        MainActivityTopsender top = open(new MainActivityTopsender());
        ratingRow(top).findViewById(R.id.btnNo).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof feedbackMeldung, 10000));
        View f = current().getView();
        // "ja" in the feedback popup reveals the form with the email and text fields.
        f.findViewById(R.id.ja).performClick();
        assertEquals("hoerer@example.org", ((TextView) f.findViewById(R.id.email)).getText().toString());
        ((TextView) f.findViewById(R.id.text)).setText("Mehr Jazz\nbitte");
        f.findViewById(R.id.send_feedback).performClick();

        assertTrue(AppHost.waitFor(() -> host.server.received("sendReview").size() == 1, 10000));
        JSONObject review = host.server.received("sendReview").get(0);
        assertEquals("hoerer@example.org", review.optString("reply_to"));
        // Newlines in the text become <br> and follow two <br> at the end of the body; the body
        // itself is the failure message.
        assertTrue(review.optString("body"), review.optString("body").endsWith("<br><br>Mehr Jazz<br>bitte"));
        assertTrue(((TextView) f.findViewById(R.id.message)).getText().toString().startsWith("Vielen Dank!"));
        // closes itself after 4 s and takes the rating row with it
        assertTrue(AppHost.waitFor(() -> current() == top, 10000));
        // As after the store link, the rating row is gone and never-again is set.
        assertEquals(8, top.m_dataList.size());
        assertEquals("1", MySettings.getInstance().get("ratingNeverAgain"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theRatingRowComesOnceAfterTheThirdStationAndDoesNotDisturbPaging() {
        // With the rating row after the third station, the list grows 3+1=4 on opening, 4+3=7
        // after the first drag and 7+2=9 after the second (eight stations plus the row), still in
        // three requests.
        MySettings.getInstance().set("usageCount", "5");
        host.server.limitPage(3);
        MainActivityTopsender top = open(new MainActivityTopsender());
        dragToEnd(top.m_listView);
        assertTrue(AppHost.waitFor(() -> top.m_dataList.size() == 7, 10000));
        dragToEnd(top.m_listView);
        assertTrue(AppHost.waitFor(() -> top.m_dataList.size() == 9, 10000));
        dragToEnd(top.m_listView);
        AppHost.idle(500);
        assertEquals(3, host.server.received("getTopsenderMobile").size());
        // The rating row has no "name", so it appears as "" between the third and fourth stations.
        assertEquals(Arrays.asList("Radio Nordlicht", "Stadtfunk Info", "Thames Talk", "", "Alpenklang Klassik"), names(top).subList(0, 5));
        assertEquals("ratingitem", top.m_dataList.get(3).optString("item_type"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aRatingRowFromAnEarlierPageStillCountsSoTheLastStationIsFetched() {
        // Seven nearby stations in pages of 3, with the rating row: 3+1=4 entries, then 7, then 8
        // when the third request brings the last station.
        MySettings.getInstance().set("usageCount", "5");
        host.server.limitPage(3);
        MainActivityNearbyStations near = open(new MainActivityNearbyStations());
        dragToEnd(near.m_listView);
        assertTrue(AppHost.waitFor(() -> near.m_dataList.size() == 7, 10000));
        // 7 stations in pages of 3 (and the rating row): the last station comes with a third page
        dragToEnd(near.m_listView);
        assertTrue(AppHost.waitFor(() -> near.m_dataList.size() == 8, 10000));
        assertEquals(3, host.server.received("getNearestChannels").size());
    }

    @Test
    public void ratingLaterAsksAgainLaterWhileNoOnEitherPopupNeverAsksAgain() {
        // "later" sets usageCount to "0" and leaves never-again empty, so the next list shows no
        // rating row.
        MySettings.getInstance().set("usageCount", "5");
        MainActivityTopsender top = open(new MainActivityTopsender());
        ratingRow(top).findViewById(R.id.btnYes).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof ratingMeldung, 10000));
        current().getView().findViewById(R.id.later).performClick();
        assertTrue(AppHost.waitFor(() -> current() == top, 10000));
        assertEquals("0|", MySettings.getInstance().get("usageCount") + "|" + MySettings.getInstance().get("ratingNeverAgain"));
        // a later list has no rating row until the app has been started often enough again
        assertEquals(8, open(new MainActivityTopsender()).m_dataList.size());

        // "Yes" leads to ratingMeldung and "No" to feedbackMeldung; each has a "no" button, and
        // both set never-again.
        for (int button : new int[] {R.id.btnYes, R.id.btnNo}) {
            // Both settings are reset so that each new list shows the rating row again.
            MySettings.getInstance().set("usageCount", "5");
            MySettings.getInstance().set("ratingNeverAgain", "");
            MainActivityTopsender list = open(new MainActivityTopsender());
            ratingRow(list).findViewById(button).performClick();
            assertTrue(AppHost.waitFor(() -> current() instanceof ratingMeldung || current() instanceof feedbackMeldung, 10000));
            current().getView().findViewById(R.id.no).performClick();
            assertTrue(AppHost.waitFor(() -> current() == list, 10000));
            assertEquals("1", MySettings.getInstance().get("ratingNeverAgain"));
        }
        // Declining the feedback form sends no review.
        assertEquals(0, host.server.received("sendReview").size());
    }

    // ---------------------------------------------------------------- helpers

    /** Waits until the tapped station is handed to the player and its pre-roll ad (the user is not Plus) is over. */
    private void waitUntilPlayed() {
        // First the recent-station request from playing, then the ad's end; the second wait is
        // longer because the ad has to finish playing.
        assertTrue(AppHost.waitFor(() -> host.server.received("addToRecentSender").size() == 1, 10000));
        assertTrue(AppHost.waitFor(() -> !audioServiceBinder.is_playing_ad && adsStoerer.canGoBack(), 30000));
    }

    /**
     * The fragment in fragment_container is whatever screen or popup is on top.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens a list screen as the menu does and waits for its first page (or its "no items"). */
    private <T extends fenrorelListActivity> T open(T list) {
        // The wait needs a created view, a page counter above zero and the progress bar hidden;
        // the short idle afterwards lets the rows be laid out.
        main.changeFragment(list);
        assertTrue(AppHost.waitFor(() -> list.getView() != null && list.m_akt_page > 0
                && list.m_list_progress_bar.getVisibility() != View.VISIBLE, 10000));
        AppHost.idle(200);
        return list;
    }

    /** The row's view as shown on screen (scrolled into view first). */
    private static View row(ListView lv, int pos) {
        // A ListView only has children for visible rows, so the child index is the position minus
        // the first visible one (position 3 with row 2 on top gives child 1).
        lv.setSelection(pos);
        AppHost.idle(100);
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    private static View ratingRow(fenrorelListActivity list) {
        // The rating row is always expected at index 3, right after the third station.
        assertEquals("ratingitem", list.m_dataList.get(3).optString("item_type"));
        View row = row(list.m_listView, 3);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rating_entry).getVisibility());
        return row;
    }

    /** Waits until the list shows exactly these stations (after a reload). */
    private static void shows(fenrorelListActivity list, String... stations) {
        // The wait's result is ignored; the assertEquals that follows reports both lists when they
        // differ.
        AppHost.waitFor(() -> names(list).equals(Arrays.asList(stations)), 10000);
        assertEquals(Arrays.asList(stations), names(list));
    }

    private static List<String> names(fenrorelListActivity list) {
        List<String> names = new ArrayList<>();
        // Entries without a "name", such as the rating row, add "".
        for (JSONObject o : list.m_dataList)
            names.add(o.optString("name"));
        return names;
    }

    /** Slow finger drags up the list, released without a fling, until its last row shows. */
    private static void dragToEnd(ListView lv) {
        // The loop drags at least once and stops when a page has been appended, when the last row
        // is visible, or after ten drags.
        int n = 0, before = lv.getCount();
        do
            drag(lv);
        while (lv.getCount() == before && lv.getLastVisiblePosition() < lv.getCount() - 1 && ++n < 10);
    }

    private static void drag(ListView lv) {
        long t = SystemClock.uptimeMillis();
        // The drag starts 5 px above the bottom and moves to y=0 in 20 steps 50 ms apart (a height
        // of 800 gives y 795 in steps of 39.75).
        float x = lv.getWidth() / 2f, y = lv.getHeight() - 5;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++)
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * y / 20, 0));
        // Lifting at y=0 a full second after the last move gives no speed, so the list does not
        // fling.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 0, 0));
        AppHost.idle(100);
    }

    /** Opens the spinner's dropdown (which loads its list) and picks the entry with this name. */
    private static void choose(Spinner spinner, String name) {
        // Clicking opens the dropdown, which loads its entries; more than one entry means the list
        // has arrived beyond its placeholder.
        spinner.performClick();
        assertTrue(AppHost.waitFor(() -> spinner.getCount() > 1, 10000));
        for (int i = 0; i < spinner.getCount(); i++)
            if (((JSONObject) spinner.getItemAtPosition(i)).optString("name").equals(name)) {
                spinner.setSelection(i);
                AppHost.idle(300);
                return;
            }
        // No entry with that name fails the test.
        throw new AssertionError("no " + name);
    }

    private contextMenu openMenu(ListView lv, int pos) {
        row(lv, pos).findViewById(R.id.context_menu).performClick();
        // The wait also requires the menu's entries, since the menu can be on top before its list
        // is filled.
        assertTrue(AppHost.waitFor(() -> current() instanceof contextMenu && current().getView() != null
                && ((ListView) current().getView().findViewById(R.id.listview)).getCount() > 0, 10000));
        return (contextMenu) current();
    }

    private static List<String> entries(contextMenu menu) {
        ListView lv = menu.getView().findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            names.add(((menuItem) lv.getItemAtPosition(i)).getText());
        return names;
    }

    private static void pick(contextMenu menu, String entry) {
        ListView lv = menu.getView().findViewById(R.id.listview);
        // The entry's index is both its row position and the item id handed to performItemClick.
        int i = entries(menu).indexOf(entry);
        lv.performItemClick(row(lv, i), i, i);
    }

    private String message() {
        return ((TextView) current().getView().findViewById(R.id.message)).getText().toString();
    }

    /** Sends one request through the app's own request thread and waits for its reply. */
    private static void call(String action, String id) {
        // A one-element array lets the callback lambda set the flag the wait polls.
        boolean[] done = new boolean[1];
        JSONObject q = new JSONObject();
        try {
            // put returns the same object so calls can be chained; its checked JSONException is
            // rethrown unchecked.
            q.put("actionName", action).put("id", id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The reply callback only flips the flag; the wait below blocks until the reply arrives.
        new DownloadManagerThread().sendRequest(q, (resp, request, requestId, code) -> done[0] = true, 0, 0);
        assertTrue(AppHost.waitFor(() -> done[0], 10000));
    }
}
