/*
 * Robolectric tests that drive the programme guide through MainActivity's menu, the way a user
 * taps, and check both the views and the requests the server received. Before each test setUp
 * starts a host and launches MainActivity, and tearDown stops it after. The tests share one set of
 * helpers. menu opens a screen, list and act wait for a page to load, seed sends requests
 * directly, details opens a row and press clicks a details button. After each action the helpers
 * poll with AppHost.waitFor, so every step waits for the work it started before the next
 * assertion.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDateTime;

// The programme guide's jobs, from the launcher through the menu, against the API stand-in.
@RunWith(RobolectricTestRunner.class)
public class BroadcastsJobsTest {

    /**
     * A new empty directory for each test. The download test sets it as the recording folder and
     * counts the files written into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        main = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void myProgrammeFilterShowsOnlyTheChosenWishListsBroadcasts() throws Exception {
        // This first list's id is not kept. It exists only so the filter has a second list to
        // choose against.
        seed("addToWishList", "stichwort", "Seine FM", "genre_id", "0");
        long thames = seed("addToWishList", "stichwort", "Thames Talk", "genre_id", "0").getLong("id");
        fenrorelListActivity my = list(menu("Mein Programm"));
        // With no list chosen, the request names MEINPROGRAMM, and rows from both stations 631 and
        // 745 come back.
        assertEquals("MEINPROGRAMM", last("getProgrammSuche").getString("wishlist_id"));
        assertTrue(stations(my).contains("631") && stations(my).contains("745"));

        Spinner filter = my.m_rootView.findViewById(R.id.spinner_wishlists);
        // Asking for a drop-down view is what starts loading the lists. The returned view is not
        // used.
        filter.getAdapter().getDropDownView(0, null, filter);   // opening the spinner loads the wish lists
        // Three entries: the two seeded lists plus one further entry, which sits at position 0.
        assertTrue(AppHost.waitFor(() -> filter.getAdapter().getCount() == 3, 10000));
        // The test does not rely on the order of the two seeded lists. It reads row 1, takes 1 if
        // that row is "Thames Talk" and 2 otherwise.
        int pos = text(filter.getAdapter().getDropDownView(1, null, filter)).equals("Thames Talk") ? 1 : 2;
        act(my, "getProgrammSuche", () -> filter.setSelection(pos));
        assertEquals(String.valueOf(thames), last("getProgrammSuche").getString("wishlist_id"));
        // "745" alone means every loaded row belongs to that one station.
        assertEquals("745", stations(my));
    }

    @Test
    public void tipsAreListedAndOpenInTheDetailsWithTitleTimeStationAndDescription() throws Exception {
        fenrorelListActivity tips = list(menu("Programmtipps"));
        // The tips screen sends exactly one request for its whole list.
        assertEquals(1, host.server.received("getProgrammTippsMobile").size());
        for (JSONObject row : tips.m_dataList)
            assertEquals("2000", row.getString("startTime").substring(8, 12));
        assertTrue(text(tips.m_listView.getChildAt(0)).endsWith("| 20:00"));

        JSONObject row = tips.m_dataList.get(0);
        View d = details(tips, 0).getView();
        assertEquals(row.getString("name"), this.<TextView>view(d, R.id.title).getText().toString());
        assertEquals("Radio Nordlicht", this.<TextView>view(d, R.id.station).getText().toString());
        String info = this.<TextView>view(d, R.id.description).getText().toString();
        // the server's duration is 3600 seconds: one hour
        assertTrue(info, info.startsWith(MainActivity.dateStringToDisplayTime(row.getString("startTime"), 0) + " - 21:00\n"));
        // The description names the station and its city after the broadcast's name.
        assertTrue(info, info.contains(row.getString("name") + " auf Radio Nordlicht aus Hamburg."));
    }

    @Test
    public void wishListsOpenTheirBroadcastsAndEditModeDeletes() throws Exception {
        long seine = seed("addToWishList", "stichwort", "Seine FM", "genre_id", "0").getLong("id");
        // A list with no keyword and genre 3 is shown by its genre name, "Jazz".
        long jazz = seed("addToWishList", "stichwort", "", "genre_id", "3").getLong("id");
        fenrorelListActivity wl = list(menu("Wunschlisten"));
        // Each row shows the list's name followed by a count in parentheses.
        assertTrue(text(wl.m_listView.getChildAt(0)).matches("Seine FM \\(\\d+\\)"));
        assertTrue(text(wl.m_listView.getChildAt(1)).matches("Jazz \\(\\d+\\)"));

        // The wait needs both conditions: the filtered screen is shown, and a request carrying the
        // Jazz list's id was sent.
        wl.m_listView.performItemClick(wl.m_listView.getChildAt(1), 1, 0);
        assertTrue(AppHost.waitFor(() -> screen() instanceof MainActivityBroadcastsMy
                && last("getProgrammSuche").optString("wishlist_id").equals(String.valueOf(jazz)), 10000));
        fenrorelListActivity my = list(screen());
        Spinner filter = my.m_rootView.findViewById(R.id.spinner_wishlists);
        // The filter spinner arrives with the tapped list already selected.
        assertEquals("Jazz", text(filter.getSelectedView()));

        main.onBackPressed();
        assertTrue(AppHost.waitFor(() -> screen() instanceof MainActivityBroadcastsWishlist, 5000));
        // The wish list screen is looked up again after going back, because the old reference is
        // not reused.
        wl = list(screen());
        wl.m_editBtn.performClick();
        // In edit mode the edit button reads "Fertig".
        assertEquals("Fertig", wl.m_editBtn.getText().toString());
        // In edit mode this tap only checks row 0, Seine FM, and opens nothing.
        wl.m_listView.performItemClick(wl.m_listView.getChildAt(0), 0, 0);
        act(wl, "removeFromWishList", wl.m_loeschenBtn::performClick);
        assertEquals(String.valueOf(seine), last("removeFromWishList").getString("id"));
        // After the delete the list reloads to the one remaining list.
        assertTrue(AppHost.waitFor(() -> ((fenrorelListActivity) screen()).m_dataList.size() == 1, 10000));
        assertTrue(text(((fenrorelListActivity) screen()).m_listView.getChildAt(0)).startsWith("Jazz ("));
    }

    @Test
    public void searchByKeywordAndGenreIsSavedAsWishList() throws Exception {
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        View save = s.m_rootView.findViewById(R.id.btnWishlist);
        // The save button stays disabled until a keyword is entered.
        assertFalse(save.isEnabled());   // nothing to save yet
        search(s, "Thames");
        assertTrue(save.isEnabled());
        Spinner genre = s.m_rootView.findViewById(R.id.spinner_genre);
        genre.getAdapter().getDropDownView(0, null, genre);
        // The test waits until the genre adapter holds more than two entries, which shows the
        // genre list has arrived.
        assertTrue(AppHost.waitFor(() -> genre.getAdapter().getCount() > 2, 10000));
        int info = 0;
        // This scans the drop-down rows until one reads "Info".
        while (!text(genre.getAdapter().getDropDownView(info, null, genre)).equals("Info"))
            info++;
        // The loop changes info, so the lambda below needs this unchanging copy.
        int pos = info;
        act(s, "getProgrammSuche", () -> genre.setSelection(pos));
        // The genre "Info" is sent as id "5", and the keyword is kept alongside it.
        assertEquals("5", last("getProgrammSuche").getString("genre_id"));
        assertEquals("Thames", last("getProgrammSuche").getString("stichwort"));
        assertEquals("745", stations(s));

        save.performClick();
        assertTrue(AppHost.waitFor(() -> host.server.received("addToWishList").size() == 1, 10000));
        fenrorelListActivity wl = list(menu("Wunschlisten"));
        // The saved list is named by keyword and genre joined with " + ".
        assertTrue(text(wl.m_listView.getChildAt(0)).matches("Thames \\+ Info \\(\\d+\\)"));
    }

    @Test
    public void recordAsksForTheRadioCloudLoginThenRecords() throws Exception {
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        search(s, "Seine FM");
        LocalDateTime later = LocalDateTime.now().plusHours(1);
        // This takes the first row that starts more than an hour from now.
        MainActivityBroadcastDetails d = details(s, row(s, b -> start(b).isAfter(later)));
        assertEquals(View.GONE, d.getView().findViewById(R.id.listen).getVisibility());   // not on within 15 min

        press(R.id.aufnehmen);
        // Without a stored login, pressing record shows this dialog instead of sending a request.
        AlertDialog notConnected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(notConnected.getWindow().getDecorView()).contains("nicht mit deiner Radio-Cloud verbunden"));
        notConnected.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.waitFor(() -> screen() instanceof MainActivitySettings, 5000));

        // The login is written straight into MySettings rather than typed into the settings form.
        login();
        main.onBackPressed();
        // Back must return to the same details fragment d, so its views can still be checked.
        assertTrue(AppHost.waitFor(() -> screen() == d, 5000));
        press(R.id.aufnehmen);
        String sent = last("recordBroadcast").getString("broadcastId");
        // The broadcast id starts with the station, "631#", and has no empty "##" segment.
        assertTrue(sent, sent.startsWith("631#") && !sent.contains("##"));
        assertEquals("Die Sendung wird aufgenommen", this.<TextView>view(d.getView(), R.id.status_txt).getText().toString());
        assertEquals(View.GONE, d.getView().findViewById(R.id.aufnehmen).getVisibility());
    }

    @Test
    public void seriesButtonRecordsTheSeriesAndStopsIt() throws Exception {
        // Logging in first means pressing record sends recordBroadcast without the login dialog.
        login();
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        search(s, "Seine FM");
        LocalDateTime later = LocalDateTime.now().plusHours(1);
        MainActivityBroadcastDetails d = details(s, row(s, b -> start(b).isAfter(later)));
        press(R.id.aufnehmen);
        TextView series = view(d.getView(), R.id.series);
        assertEquals("Als Serie aufnehmen", series.getText().toString());

        press(R.id.series);
        // The series button sends changeRecording with periodic SERIES, and pressing it again
        // sends NONE.
        assertEquals("SERIES", last("changeRecording").getString("periodic"));
        assertEquals("Serie nicht mehr aufnehmen", series.getText().toString());
        assertEquals(View.VISIBLE, d.getView().findViewById(R.id.imgPlannedRegular).getVisibility());

        press(R.id.series);
        assertEquals("NONE", last("changeRecording").getString("periodic"));
        assertEquals("Als Serie aufnehmen", series.getText().toString());
    }

    @Test
    public void listenPlaysTheStationOfABroadcastThatIsOn() throws Exception {
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        search(s, "Seine FM");
        LocalDateTime now = LocalDateTime.now();
        // This row has already started, so the broadcast is on and the listen button is offered.
        details(s, row(s, b -> !start(b).isAfter(now)));
        press(R.id.listen);
        assertTrue(AppHost.waitFor(() -> MainActivityMiniPlayer.getInstance().getContentName().equals("Seine FM"), 10000));
        // Listening fetches the station's details by its id before the mini player names it.
        assertEquals("631", last("getStationDetail").getString("id"));
        // the audio service is asked to play that station's stream
        assertTrue(AppHost.waitFor(() -> {
            audioServiceBinder player = MainActivity.getInstance().m_audioServiceBinder;
            return player.getPlayWhenReady() && player.getCurrentItem().optString("name").equals("Seine FM");
        }, 20000));
    }

    @Test
    public void downloadOfAFinishedRecordingAsksForAFolderThenSavesAndPlaysIt() throws Exception {
        login();
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        search(s, "Seine FM");
        LocalDateTime now = LocalDateTime.now();
        // A broadcast already running is recorded here, so ending it at once makes it a finished
        // recording.
        int row = row(s, b -> !start(b).isAfter(now));
        String title = s.m_dataList.get(row).getString("name"), start = s.m_dataList.get(row).getString("startTime");
        MainActivityBroadcastDetails d = details(s, row);
        press(R.id.aufnehmen);
        TextView series = view(d.getView(), R.id.series);
        // While the recording is running, the series button offers to cancel it.
        assertEquals("Aufnahme abbrechen", series.getText().toString());
        press(R.id.series);   // ends the running recording now: it is finished
        // Cancelling sends endTime "NOW", and the status then reads finished.
        assertEquals("NOW", last("changeRecording").getString("endTime"));
        assertEquals("Aufnahme abgeschlossen", this.<TextView>view(d.getView(), R.id.status_txt).getText().toString());

        press(R.id.download);
        AlertDialog noFolder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitFor(noFolder::isShowing, 5000));
        assertTrue(text(noFolder.getWindow().getDecorView()).contains("kein Zielverzeichnis"));
        noFolder.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.waitFor(() -> screen() instanceof MainActivitySettings, 5000));
        // The folder is set straight in MySettings rather than through the folder chooser.
        MySettings.getInstance().set("recordingpath", folder.getRoot().getAbsolutePath());
        main.onBackPressed();
        // The wait also requires d to have a view again after returning from settings.
        assertTrue(AppHost.waitFor(() -> screen() == d && d.getView() != null, 5000));

        press(R.id.download);
        View listen = d.getView().findViewById(R.id.listen);
        // The listen button appears once the file is stored, which can take up to 20 s.
        assertTrue(AppHost.waitFor(() -> listen.getVisibility() == View.VISIBLE, 20000));
        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        // Exactly one non-empty file is written, and its name ends with the row's startTime plus
        // ".mp3".
        assertTrue(files[0].getName(), files[0].getName().endsWith(start + ".mp3") && files[0].length() > 0);
        listen.performClick();
        assertTrue(AppHost.waitFor(() -> MainActivityMiniPlayer.getInstance().getContentName().startsWith(title), 10000));
    }

    @Test
    public void multiPartBroadcastAsksToRecordAllFutureParts() throws Exception {
        login();
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        search(s, "Stadtfunk");
        LocalDateTime now = LocalDateTime.now();
        // This takes a "Hörspiel" part that still lies in the future. A "\nTeil " line in its
        // description marks it as one part of several.
        MainActivityBroadcastDetails d = details(s, row(s, b -> b.optString("name").startsWith("Hörspiel") && start(b).isAfter(now)));
        assertTrue(this.<TextView>view(d.getView(), R.id.description).getText().toString().contains("\nTeil "));
        press(R.id.aufnehmen);
        AlertDialog parts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(parts.getWindow().getDecorView()).contains("Mehrteiler"));
        // The positive button chooses to record all future parts.
        parts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result is not asserted. It only waits up to 5 s for the first changeRecording.
        AppHost.waitFor(() -> host.server.received("changeRecording").size() == 1, 5000);
        // Nothing is clicked here. press(0) only waits for the activity indicator to go away.
        press(0);
        assertEquals("SERIES", last("changeRecording").getString("periodic"));
        assertEquals("Serie nicht mehr aufnehmen", this.<TextView>view(d.getView(), R.id.series).getText().toString());
    }

    @Test
    public void myProgrammeRowWithARecordingOpensTheRecording() throws Exception {
        login();
        fenrorelListActivity s = list(menu("Sendungen suchen"));
        search(s, "Thames Talk");
        String broadcast = s.m_dataList.get(s.m_dataList.size() - 1).getString("id");
        // The recording is made directly, as if from another device, and the reply's recording id
        // is kept.
        long recording = seed("recordBroadcast", "broadcastId", broadcast).getJSONObject("recording").getLong("id");

        fenrorelListActivity my = list(menu("Mein Programm"));
        int row = row(my, b -> b.optString("id").equals(broadcast));
        assertEquals(View.VISIBLE, my.m_listView.getChildAt(row).findViewById(R.id.imgPlanned).getVisibility());
        MainActivityBroadcastDetails d = details(my, row);
        // Opening the row loads the recording by its own id, not the broadcast's.
        assertEquals(String.valueOf(recording), last("getRecordingDetail").getString("id"));
        assertEquals("Die Sendung wird aufgenommen", this.<TextView>view(d.getView(), R.id.status_txt).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a menu entry, as the user does from the main menu. */
    private Fragment menu(String entry) {
        // This presses back up to five times, idling 200 ms each time, until the menu's list is in
        // the activity.
        for (int i = 0; i < 5 && main.findViewById(R.id.expandableListView) == null; i++) {
            main.onBackPressed();
            AppHost.idle(200);
        }
        ExpandableListView menu = main.findViewById(R.id.expandableListView);
        ExpandableListAdapter a = menu.getExpandableListAdapter();
        // The search covers every group's children and compares each child's rendered text with
        // the entry.
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View v = a.getChildView(g, c, false, null, menu);
                if (text(v).equals(entry)) {
                    // The group is expanded before the click, so the flat list position of the
                    // child is valid.
                    menu.expandGroup(g);
                    menu.performItemClick(v, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    // The wait requires that the container no longer holds the menu and that the
                    // new screen has a view.
                    assertTrue(AppHost.waitFor(() -> !(screen() instanceof MainActivityMenu) && screen().getView() != null, 5000));
                    return screen();
                }
            }
        throw new AssertionError("no menu entry " + entry);
    }

    /**
     * The fragment container holds whichever screen is current.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the list screen's page has arrived. */
    private static fenrorelListActivity list(Fragment f) {
        fenrorelListActivity l = (fenrorelListActivity) f;
        // The page counts as arrived when the progress bar is no longer VISIBLE. The short idle
        // after it lets the rows lay out.
        assertTrue(AppHost.waitFor(() -> l.m_list_progress_bar.getVisibility() != View.VISIBLE, 10000));
        AppHost.idle(100);
        return l;
    }

    private void search(fenrorelListActivity l, String keyword) {
        // Typing into the search box is what sends getProgrammSuche.
        act(l, "getProgrammSuche", () -> l.m_search.setText(keyword));
    }

    /** Does what the user does on a list screen and waits for the request it sends and the reload. */
    private void act(fenrorelListActivity l, String action, Runnable user) {
        // The count is taken first, so earlier requests of the same action cannot satisfy the
        // wait.
        int before = host.server.received(action).size();
        user.run();
        assertTrue(AppHost.waitFor(() -> host.server.received(action).size() > before, 5000));
        AppHost.idle(200);   // a spinner may report its selection twice: the later request counts
        // After the request, this waits for the reloaded page as well.
        list(l);
    }

    private JSONObject last(String action) {
        // Returns the most recent request of that action. With none received, get(-1) throws.
        List<JSONObject> all = host.server.received(action);
        return all.get(all.size() - 1);
    }

    /** Sends a request with the app's own client and account, as another device of the user would. */
    private JSONObject seed(String action, String... fields) throws Exception {
        // The fields are key, value pairs. seed("addToWishList", "stichwort", "Seine FM",
        // "genre_id", "0") sends {"actionName":"addToWishList","stichwort":"Seine
        // FM","genre_id":"0"}.
        JSONObject q = new JSONObject().put("actionName", action);
        for (int i = 0; i < fields.length; i += 2)
            q.put(fields[i], fields[i + 1]);
        // A one-element array lets the callback lambda store the reply. It stays null until the
        // reply arrives, and waitFor polls for that.
        String[] reply = new String[1];
        new DownloadManagerThread().sendRequest(q, (r, request, id, code) -> reply[0] = r, 0, 0);
        assertTrue(AppHost.waitFor(() -> reply[0] != null, 10000));
        return new JSONObject(reply[0]);
    }

    private static void login() {
        MySettings.getInstance().set("user_email", "hoerer@example.org");
        MySettings.getInstance().set("user_pw", "geheim");
    }

    private static int row(fenrorelListActivity l, Predicate<JSONObject> p) {
        // Finds the first row that matches. setSelection scrolls it into view so a row view exists
        // for details.
        for (int i = 0; i < l.m_dataList.size(); i++)
            if (p.test(l.m_dataList.get(i))) {
                l.m_listView.setSelection(i);
                AppHost.idle(100);
                return i;
            }
        throw new AssertionError("no such row");
    }

    private static LocalDateTime start(JSONObject broadcast) {
        // startTime is parsed with MainActivity's own parser, so comparisons use the app's reading
        // of it.
        return MainActivity.LocalDateTimeFromString(broadcast.optString("startTime"));
    }

    /**
     * Collects distinct channel ids in first-seen order, joined by commas: rows 631, 745, 631 give
     * "631,745".
     */
    private static String stations(fenrorelListActivity l) {
        StringBuilder s = new StringBuilder();
        for (JSONObject row : l.m_dataList)
            if (s.indexOf(row.optString("channelId")) < 0)
                s.append(s.length() > 0 ? "," : "").append(row.optString("channelId"));
        return s.toString();
    }

    private MainActivityBroadcastDetails details(fenrorelListActivity l, int row) {
        // ListView only has children for the visible rows, so the child index is the row minus the
        // first visible position.
        View v = l.m_listView.getChildAt(row - l.m_listView.getFirstVisiblePosition());
        l.m_listView.performItemClick(v, row, 0);
        // The title must be filled, which shows the details have loaded and not just the empty
        // layout.
        assertTrue(AppHost.waitFor(() -> screen() instanceof MainActivityBroadcastDetails && screen().getView() != null
                && this.<TextView>view(screen().getView(), R.id.title).getText().length() > 0, 10000));
        return (MainActivityBroadcastDetails) screen();
    }

    /** Clicks a button of the details screen (0: none) and waits for the server's answer. */
    private void press(int id) {
        if (id != 0)
            screen().getView().findViewById(id).performClick();
        // The idle lets the click's request start before the indicator is checked.
        AppHost.idle(200);
        // The wait also ends if the screen has no view, e.g. after the press moved to another
        // screen.
        assertTrue(AppHost.waitFor(() -> screen().getView() == null
                || screen().getView().findViewById(R.id.activityIndicator).getVisibility() != View.VISIBLE, 10000));
        AppHost.idle(200);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(View root, int id) {
        return (T) root.findViewById(id);
    }

    /**
     * A TextView gives its text. A ViewGroup joins the non-empty texts of its visible children,
     * depth first, with " | ". Any other view gives "". A row holding "News" and "20:00" gives
     * "News | 20:00".
     */
    private static String text(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                String t = c.getVisibility() == View.VISIBLE ? text(c) : "";
                if (!t.isEmpty())
                    s.append(s.length() > 0 ? " | " : "").append(t);
            }
        return s.toString();
    }
}
