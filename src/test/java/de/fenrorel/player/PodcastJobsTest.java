/*
 * Drives the podcast screens of MainActivity under Robolectric by clicking through them as a user
 * would, and checks both the rows on screen and the requests that host.server recorded. Each test
 * starts a fresh host, launches the activity and points the "podcastpath" setting at a cache
 * subfolder. The helpers build on each other: open swaps in a fragment and waits for it to resume,
 * details goes through the search screen to a loaded details page, and episode expands one episode
 * row. Most checks wait with AppHost.waitFor before comparing, because lists, downloads and popups
 * settle later than the click that starts them.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The podcast jobs as a user runs them: from the launcher, through the menu's screens, against
// the API stand-in.
@RunWith(RobolectricTestRunner.class)
public class PodcastJobsTest {

    /**
     * Created in setUp and stopped in tearDown; its server records each request by name for
     * received, and can be stopped or told to break downloads.
     */
    private AppHost host;
    private MainActivity main;
    /**
     * The download target; tests count its files to see what a download wrote or a deletion
     * removed.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // The setting is written after launch but before any podcast screen opens, so every
        // download in a test reads this path.
        main = host.launch();
        // the folder the user picked in the settings
        folder = new File(main.getCacheDir(), "podcasts");
        // Created up front so the folder exists and listFiles returns an array in tests that count
        // files.
        folder.mkdirs();
        MySettings.getInstance().set("podcastpath", folder.getAbsolutePath());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // --- helpers: what the user sees and does

    /** Opens a screen as the menu does and waits until it is shown. */
    private <T extends Fragment> T open(T screen) {
        main.changeFragment(screen);
        // Fails the test if the screen is not resumed within the 5000 limit, so later getView
        // calls never meet a screen that is not yet shown.
        assertTrue(AppHost.waitFor(screen::isResumed, 5000));
        return screen;
    }

    /**
     * Reads each row's "name" in list order, so assertRows compares order as well as content.
     */
    private static List<String> names(fenrorelListActivity screen) {
        List<String> names = new ArrayList<>();
        for (JSONObject row : screen.m_dataList)
            names.add(row.optString("name"));
        return names;
    }

    private static void assertRows(fenrorelListActivity screen, String... names) {
        // The wait's result is ignored and the assertEquals after it reports the mismatch; the
        // hidden progress bar keeps a list that matches mid-load from passing early. With no names
        // given, it expects an empty list.
        AppHost.waitFor(() -> names(screen).equals(Arrays.asList(names)) && !screen.m_list_progress_bar.isShown(), 10000);
        assertEquals(Arrays.asList(names), names(screen));
    }

    /** The row at the position, scrolled into view. */
    private static View row(ListView list, int position) {
        // Idles first so the list has laid out its children before visible positions are read.
        AppHost.idle(100);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            AppHost.idle(100);
        }
        // Child indexes count from the first visible row: with rows 2 to 6 shown, position 3 is
        // getChildAt(1).
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(ListView list, int position) {
        // Fires the list's item-click listener with the row view, id and position a tap would
        // pass.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        AppHost.idle(100);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Fragment current() {
        // The fragment in fragment_container is the screen on show; tests check its type after
        // each navigation.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The details page opened from a row of the search screen, once loaded. */
    private MainActivityPodcastDetails details(String name) {
        // Opens search unfiltered, waits until the name appears, clicks that row and then waits
        // for the content view, which is taken as the sign the page has loaded.
        MainActivityPodcastSearch search = open(new MainActivityPodcastSearch());
        AppHost.waitFor(() -> names(search).contains(name), 10000);
        clickRow(search.m_listView, names(search).indexOf(name));
        assertTrue(AppHost.waitFor(() -> current() instanceof MainActivityPodcastDetails
                && current().getView().findViewById(R.id.content).isShown(), 10000));
        return (MainActivityPodcastDetails) current();
    }

    private static ListView list(Fragment details) {
        return details.getView().findViewById(R.id.listview);
    }

    /** The episode row at the position (1 = first episode, 0 is the header), opened with "mehr". */
    private static View episode(MainActivityPodcastDetails details, int position) {
        // Fetches the row again after the click, so callers get the view the list holds once
        // "mehr" has taken effect.
        row(list(details), position).findViewById(R.id.mehr).performClick();
        return row(list(details), position);
    }

    private static String popup() {
        // Returns the text of the first popupInfoMeldung among the fragments, or null when none is
        // present, which popupShows reads as closed.
        for (Fragment f : MainActivity.getInstance().getSupportFragmentManager().getFragments())
            if (f instanceof popupInfoMeldung)
                return ((popupInfoMeldung) f).m_msg_text;
        return null;
    }

    /** Whether the info popup showed the text; waits until it has closed itself. */
    private static boolean popupShows(String text) {
        // Waiting for the text before waiting for the close matters: the close wait runs even when
        // the text never matched, so no popup is left over for the next step.
        boolean shown = AppHost.waitFor(() -> text.equals(popup()), 10000);
        return AppHost.waitFor(() -> popup() == null, 5000) && shown;
    }

    private List<String> trackedPodcasts() {
        List<String> ids = new ArrayList<>();
        // Only sendTracking requests that carry a "podcast" object count; tests use their ids to
        // see that playback of a podcast was reported.
        for (JSONObject q : host.server.received("sendTracking"))
            if (q.has("podcast"))
                ids.add(q.optJSONObject("podcast").optString("id"));
        return ids;
    }

    // --- jobs

    @Test
    public void myPodcastsListsTheFavouritesFiltersThemAndDeletesInEditMode() {
        // The expected popup text comes from the app's own string resource, so the check follows
        // any change to its wording.
        String added = main.getString(R.string.fav_podcast_added_txt);
        details("Technik-Talk").getView().findViewById(R.id.fav).performClick();
        assertTrue(popupShows(added));
        details("Abpfiff").getView().findViewById(R.id.fav).performClick();
        assertTrue(popupShows(added));

        MainActivityPodcastMy my = open(new MainActivityPodcastMy());
        // The list keeps the order in which the two favourites were added.
        assertRows(my, "Technik-Talk", "Abpfiff");

        // "Sport" is in neither name yet keeps "Abpfiff", so the filter matches on more than the
        // row's name.
        my.m_search.setText("Sport");
        assertRows(my, "Abpfiff");
        my.m_search.setText("");
        assertRows(my, "Technik-Talk", "Abpfiff");

        // In edit mode the button reads "Fertig", and a row click selects instead of opening;
        // deleting row 0 removes "Technik-Talk" and sends its id 41 to the server.
        my.m_editBtn.performClick();
        assertEquals("Fertig", my.m_editBtn.getText().toString());
        clickRow(my.m_listView, 0);
        my.m_loeschenBtn.performClick();
        assertRows(my, "Abpfiff");
        assertEquals("41", host.server.received("removeFromFavoritePodcasts").get(0).optString("id"));

        // out of edit mode a row opens the details, where a favourite offers no "add" button
        my.m_editBtn.performClick();
        // After the deletion row 0 is "Abpfiff".
        clickRow(my.m_listView, 0);
        assertTrue(AppHost.waitFor(() -> current() instanceof MainActivityPodcastDetails
                && current().getView().findViewById(R.id.content).isShown(), 10000));
        assertEquals("Abpfiff", text(current().getView(), R.id.title));
        assertEquals(View.GONE, current().getView().findViewById(R.id.fav).getVisibility());
    }

    @Test
    public void topPodcastsComeByPopularityAndFilterByGenreAndSubgenre() {
        MainActivityPodcastTop top = open(new MainActivityPodcastTop());
        assertRows(top, "Technik-Talk", "Abpfiff", "Jazz-Geschichten");
        // The top screen hides its edit button but keeps its space, hence INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, top.m_editBtn.getVisibility());

        // the genres come when the user opens the spinner
        Spinner genre = top.m_comboGenre;
        genre.performClick();
        // The genre list is loaded on the click, so the test waits until the spinner holds more
        // than five entries.
        assertTrue(AppHost.waitFor(() -> genre.getCount() > 5, 10000));
        for (int i = 0; i < genre.getCount(); i++)
            if (((JSONObject) genre.getItemAtPosition(i)).optString("name").equals("Info"))
                genre.setSelection(i);
        assertRows(top, "Technik-Talk", "Abpfiff");
        assertTrue(top.m_comboSubgenre.isEnabled());
        top.m_comboSubgenre.setSelection(3);
        assertRows(top, "Abpfiff");
        // The latest request is the one checked, since earlier ones came from the unfiltered and
        // genre-only lists.
        List<JSONObject> sent = host.server.received("getToppodcasts");
        assertEquals("53", sent.get(sent.size() - 1).optString("genre_id"));
    }

    @Test
    public void searchOpensDetailsWhereTheUserAddsAFavouriteAndListensToAnEpisode() throws Exception {
        MainActivityPodcastSearch search = open(new MainActivityPodcastSearch());
        // Typing into the search field filters the results to the single match.
        search.m_search.setText("jazz");
        assertRows(search, "Jazz-Geschichten");

        MainActivityPodcastDetails details = details("Jazz-Geschichten");
        View page = details.getView();
        assertEquals("Jazz-Geschichten", text(page, R.id.title));
        assertEquals("Jazz, Swing", text(page, R.id.genre));
        // One header row plus the three episodes.
        assertEquals(1 + 3, ((ListView) page.findViewById(R.id.listview)).getCount());

        page.findViewById(R.id.fav).performClick();
        assertTrue(popupShows(main.getString(R.string.fav_podcast_added_txt)));
        // Once a podcast is a favourite, the "add" button is hidden on its page.
        assertEquals(View.GONE, page.findViewById(R.id.fav).getVisibility());
        assertEquals("42", host.server.received("addToFavoritePodcasts").get(0).optString("id"));

        // listening fetches the episode into the folder, then plays it in the mini player (the
        // last one, as at the end of an episode the next one follows)
        episode(details, 3).findViewById(R.id.anhoeren).performClick();
        View player = main.findViewById(R.id.fragment_player);
        assertEquals("Jazz-Geschichten", text(player, R.id.title));
        assertEquals("Jazz in Europa", text(player, R.id.subtitle));
        // The tracking request for id 42 shows playback got going; by then exactly one file, the
        // fetched episode, is in the folder.
        assertTrue(AppHost.waitFor(() -> trackedPodcasts().contains("42"), 30000));
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void addByRssPutsTheFeedsPodcastIntoMyPodcasts() {
        MainActivityPodcastSearch search = open(new MainActivityPodcastSearch());
        // On the search screen the edit button is labelled "Anlegen" and opens the podcastViaRss
        // form instead of an edit mode.
        assertEquals("Anlegen", search.m_editBtn.getText().toString());
        search.m_editBtn.performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof podcastViaRss && current().isResumed(), 5000));
        View form = current().getView();
        ((TextView) form.findViewById(R.id.edit_url)).setText(host.server.baseUrl() + "/rss/44.xml");
        form.findViewById(R.id.btnPodcastAnlegen).performClick();
        assertTrue(popupShows(main.getString(R.string.fav_podcast_added_txt)));
        // The addPodcast request carries the typed address unchanged.
        assertEquals(host.server.baseUrl() + "/rss/44.xml", host.server.received("addPodcast").get(0).optString("feed_url"));

        MainActivityPodcastMy my = open(new MainActivityPodcastMy());
        // The new podcast is listed under My Podcasts without being added there by hand.
        assertRows(my, "Opernführer");
    }

    @Test
    public void aDownloadedEpisodeIsPlayedFromItsFileAndDeleted() throws Exception {
        MainActivityPodcastDetails details = details("Abpfiff");
        View row = episode(details, 3);
        // After a finished download the row's button reads "Löschen"; the file takes the episode's
        // title as a name suffix and has the served size of 48044 bytes, and podcast 43 is
        // recorded as local.
        assertEquals("Download", text(row, R.id.download));
        row.findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(list(details), 3), R.id.download).equals("Löschen"), 10000));
        File file = folder.listFiles()[0];
        assertTrue(file.getName().endsWith("_-_Die_Tabelle.mp3"));
        assertEquals(48044, file.length());
        assertTrue(AppHost.waitFor(() -> MySettings.getInstance().hasLocalPodcast(43), 10000));

        // The row is fetched again because the list may have rebuilt its views since the download.
        row = row(list(details), 3);
        row.findViewById(R.id.anhoeren).performClick();
        assertEquals("Abpfiff", text(main.findViewById(R.id.fragment_player), R.id.title));
        assertTrue(AppHost.waitFor(() -> trackedPodcasts().contains("43"), 30000));

        // A second click on the same button deletes the file and leaves no local podcast recorded.
        row(list(details), 3).findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(list(details), 3), R.id.download).equals("Download"), 5000));
        assertTrue(!file.exists());
        assertEquals(0, MySettings.getInstance().getLocalPodcasts("").size());
    }

    @Test
    public void localPodcastsShowTheDownloadedPodcastAndOpenItsLocalEpisodes() throws Exception {
        MainActivityPodcastDetails details = details("Technik-Talk");
        // Downloads only the second episode, so the local screen has one episode to show.
        episode(details, 2).findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> MySettings.getInstance().hasLocalPodcast(41), 10000));

        MainActivityPodcastLocal local = open(new MainActivityPodcastLocal());
        assertRows(local, "Technik-Talk");
        View row = row(local.m_listView, 0);
        assertEquals("Info, Wissen", text(row, R.id.genre));
        // Counts downloaded episodes, not all episodes of the podcast.
        assertEquals("1", text(row, R.id.episodeCount));
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap());

        clickRow(local.m_listView, 0);
        assertTrue(AppHost.waitFor(() -> current() instanceof MainActivityPodcastDetails && current().getView().findViewById(R.id.content).isShown(), 5000));
        ListView episodes = list(current());
        // Opened from the local screen, the details list only the downloaded episode: header plus
        // one.
        assertEquals(1 + 1, episodes.getCount());
        assertEquals("Der Funk im Alltag", text(row(episodes, 1), R.id.name));
    }

    // --- rules and error paths

    @Test
    public void withoutAFolderTheDownloadAsksForOneAndOffersTheSettings() {
        // An empty path makes the download ask for a folder instead of writing anywhere.
        MySettings.getInstance().set("podcastpath", "");
        MainActivityPodcastDetails details = details("Abpfiff");
        episode(details, 1).findViewById(R.id.download).performClick();
        AppHost.idle(200);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains("Zielverzeichnis"));
        // The dialog's neutral button leads to the settings screen, and nothing has been written.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof MainActivitySettings, 5000));
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void aFavouriteAddedJustBeforeLeavingThePageIsStillConfirmed() {
        details("Abpfiff").getView().findViewById(R.id.fav).performClick();
        // Leaving at once tests that the confirmation survives the page it was started from.
        main.onBackPressed();
        assertTrue(popupShows(main.getString(R.string.fav_podcast_added_txt)));
    }

    @Test
    public void aDetailsPageThatIsGoneNoLongerAnswersTheDownload() {
        // A first details page is opened and left before the second; exactly one dialog proves the
        // first page no longer reacts.
        MySettings.getInstance().set("podcastpath", "");
        details("Technik-Talk");
        main.onBackPressed();
        AppHost.idle(200);
        episode(details("Abpfiff"), 1).findViewById(R.id.download).performClick();
        AppHost.idle(200);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof MainActivitySettings, 5000));
    }

    @Test
    public void aFolderThatCannotBeWrittenGivesWayToTheAppsOwnFiles() throws Exception {
        // The "gone" subfolder is never created, so the download falls back to the app's files
        // directory, as the recorded filename shows.
        MySettings.getInstance().set("podcastpath", new File(folder, "gone").getPath());
        MainActivityPodcastDetails details = details("Abpfiff");
        episode(details, 1).findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(list(details), 1), R.id.download).equals("Löschen"), 10000));
        String filename = MySettings.getInstance().getPodcastfolgen(43).getJSONObject(0).getString("filename");
        assertEquals(main.getFilesDir().getCanonicalFile(), new File(filename).getParentFile());
        assertEquals(48044, new File(filename).length());
    }

    @Test
    public void aDownloadThatFailsIsMarkedOnItsRow() {
        MainActivityPodcastDetails details = details("Abpfiff");
        View row = episode(details, 1);
        // With the server stopped, the row shows "Fehlgeschlagen", no file is written and no file
        // is recorded for the episode's address.
        host.server.stop();
        row.findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(list(details), 1), R.id.download).equals("Fehlgeschlagen"), 10000));
        assertEquals(0, folder.listFiles().length);
        assertEquals("", MySettings.getInstance().getPodcastFileByUrl(host.server.baseUrl() + "/episode/43/0.wav"));
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoPartOfItsFile() {
        MainActivityPodcastDetails details = details("Abpfiff");
        View row = episode(details, 1);
        // Broken downloads also end as "Fehlgeschlagen", and the empty folder shows no partial
        // file is kept.
        host.server.breakDownloads(true);
        row.findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(list(details), 1), R.id.download).equals("Fehlgeschlagen"), 10000));
        assertEquals(0, folder.listFiles().length);
    }

    /** Opens the add-by-RSS form and submits the address of a feed that is no podcast. */
    private View submitNoPodcastFeed() {
        // Feed 99 is one the server answers with something that is not a podcast, so creating
        // fails.
        open(new MainActivityPodcastSearch()).m_editBtn.performClick();
        assertTrue(AppHost.waitFor(() -> current() instanceof podcastViaRss && current().isResumed(), 5000));
        View form = current().getView();
        ((TextView) form.findViewById(R.id.edit_url)).setText(host.server.baseUrl() + "/rss/99.xml");
        form.findViewById(R.id.btnPodcastAnlegen).performClick();
        return form;
    }

    @Test
    public void aFormClosedBeforeTheReplyStillShowsTheError() {
        View form = submitNoPodcastFeed();
        // Closing the form before the reply still yields the error popup, over the search screen
        // it returns to.
        form.findViewById(R.id.popupBackground).performClick();
        assertTrue(popupShows(main.getString(R.string.error_create_podcast)));
        assertTrue(current() instanceof MainActivityPodcastSearch);
    }

    @Test
    public void aFeedThatIsNoPodcastShowsTheErrorAndKeepsTheForm() {
        View form = submitNoPodcastFeed();
        assertTrue(popupShows(main.getString(R.string.error_create_podcast)));
        // The form stays open with its button visible so the user can correct the address.
        assertTrue(current() instanceof podcastViaRss);
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnPodcastAnlegen).getVisibility());
    }

    @Test
    public void deletingALocalPodcastInEditModeRemovesItsFiles() {
        MainActivityPodcastDetails details = details("Technik-Talk");
        episode(details, 1).findViewById(R.id.download).performClick();
        episode(details, 2).findViewById(R.id.download).performClick();
        // Waits for both files and for podcast 41 to be recorded as local before opening the local
        // screen.
        assertTrue(AppHost.waitFor(() -> folder.listFiles().length == 2 && MySettings.getInstance().hasLocalPodcast(41), 10000));

        MainActivityPodcastLocal local = open(new MainActivityPodcastLocal());
        assertRows(local, "Technik-Talk");
        // Edit mode, select and delete works here as on My Podcasts, and also removes the files
        // and the recorded episodes.
        local.m_editBtn.performClick();
        clickRow(local.m_listView, 0);
        local.m_loeschenBtn.performClick();
        assertRows(local);
        assertTrue(local.getView().findViewById(R.id.noitems).isShown());
        assertEquals(0, folder.listFiles().length);
        assertEquals(0, MySettings.getInstance().getLocalPodcastfolgen(41).length());
    }
}
