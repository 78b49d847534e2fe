/*
 * Drives the app's recording screens end to end under Robolectric. Each test starts an AppHost,
 * saves a login, and launches MainActivity. It seeds recordings on the host's server through post
 * and record, then taps through lists, details, popups and dialogs. Finally it checks both the
 * views and the requests the server received. The static helpers shown, open, titles, ok,
 * openSchedulePopup and openDetails poll with AppHost.waitFor until a fragment is resumed or its
 * data has loaded, so each step acts on a settled screen; RecordingsRulesTest imports them as
 * well.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The recordings jobs, run as a user would, with the Radio-Cloud login set as the settings screen sets it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsJobsTest {

    /**
     * Fourteen-digit year-to-second format used both to build the times sent to the server and to
     * compare with the times in received requests, for example 24 Dec 2030 18:00 gives
     * 20301224180000.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * A fresh folder per test for download targets and local files, removed by JUnit after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are rebuilt in setUp for every test, and main is the activity all helpers navigate
     * through.
     */
    AppHost host;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // The login is written into MySettings before launch, so the app finds it as if the
        // settings screen had saved it.
        MySettings.getInstance().set("user_email", "hoerer@example.org");
        MySettings.getInstance().set("user_pw", "geheim");
        main = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Polls the fragment manager for up to ten seconds until a fragment of class c is resumed and
     * has a view, then returns it. If several match in one pass, the last in the manager's list
     * wins. The one-element array lets the lambda hand its find out, and the assert names the
     * class when nothing shows up in time.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> c) {
        Object[] found = new Object[1];
        AppHost.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (c.isInstance(f) && f.isResumed() && f.getView() != null)
                    found[0] = f;
            return found[0] != null;
        }, 10000);
        assertNotNull(c.getSimpleName() + " is not shown", found[0]);
        return (T) found[0];
    }

    /** Opens a list screen as the menu does and waits for its rows. */
    static <T extends fenrorelListActivity> T open(MainActivity main, T screen, int rows) {
        main.changeFragment(screen);
        T list = shown(main, (Class<T>) screen.getClass());
        // Both conditions matter: the row count alone could pass while the list is still loading,
        // so the progress bar must also be hidden.
        assertTrue("rows: " + rows, AppHost.waitFor(() -> list.m_dataList.size() == rows && list.m_list_progress_bar.getVisibility() != View.VISIBLE, 10000));
        return list;
    }

    /** The titles the rows show. */
    static List<String> titles(fenrorelListActivity list) {
        List<String> t = new ArrayList<>();
        // Each row view is built afresh through the adapter rather than read from the ListView's
        // children, so every adapter row counts in adapter order, whether on screen or not.
        for (int i = 0; i < list.m_listView.getAdapter().getCount(); i++)
            t.add(((TextView) list.m_listView.getAdapter().getView(i, null, list.m_listView).findViewById(R.id.name)).getText().toString());
        return t;
    }

    /**
     * Clicks a button of either AlertDialog kind, because the date and time pickers extend the
     * platform AlertDialog while the app's own alerts are AppCompat ones; any other dialog type
     * fails the cast. The short idle lets the click's handlers run before the caller looks at the
     * result.
     */
    static void ok(Dialog d, int button) {
        if (d instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        else
            ((android.app.AlertDialog) d).getButton(button).performClick();
        AppHost.idle(100);
    }

    /** Puts a recording of station 126 on the stand-in's cloud for this login, from/till hours from now. */
    static JSONObject record(AppHost host, String title, int fromHours, int tillHours) throws Exception {
        // Seconds and nanos are zeroed so the formatted times fall on whole minutes. The hours may
        // be negative to place a recording in the past: -5 and -4 give one that ended four hours
        // ago. The recording object from the reply is returned, whose id, startTime and fileList
        // the tests read.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        return post(host, new JSONObject().put("actionName", "recordBroadcast").put("channelId", "126").put("title", title)
                .put("startTime", TIME.format(now.plusHours(fromHours))).put("endTime", TIME.format(now.plusHours(tillHours))))
                .getJSONObject("recording");
    }

    /** A request of this login straight to the stand-in (not through the app). */
    static JSONObject post(AppHost host, JSONObject q) throws Exception {
        // The login is added to the caller's own JSONObject, so that object is changed. Enabling
        // output makes the connection send the JSON text as a UTF-8 POST body.
        q.put("user", "hoerer@example.org").put("pw", "geheim");
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.apiUrl()).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(q.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is parsed as one JSON object. An error status makes getInputStream
        // throw, which fails the calling test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The schedule popup, opened as the user does: top stations, a station's context menu, "Aufnehmen". */
    static View openSchedulePopup(MainActivity main) {
        main.changeFragment(new MainActivityTopsender());
        MainActivityTopsender top = shown(main, MainActivityTopsender.class);
        assertTrue(AppHost.waitFor(() -> top.m_dataList.size() > 0, 10000));
        // The first top station is opened, the same one the scheduling test later compares the
        // popup heading and channelId against.
        top.m_listView.getAdapter().getView(0, null, top.m_listView).findViewById(R.id.context_menu).performClick();
        ListView items = shown(main, contextMenu.class).getView().findViewById(R.id.listview);
        // The menu is searched only once its adapter holds more than two items, and the item
        // titled Aufnehmen opens the planning popup awaited below.
        assertTrue(AppHost.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 2, 10000));
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((menuItem) items.getAdapter().getItem(i)).getText().equals("Aufnehmen"))
                items.performItemClick(null, i, i);
        return shown(main, popupAufnahmePlanen.class).getView();
    }

    /** The details of the given recording, tapped in the list, once loaded (the content is hidden until then). */
    static View openDetails(MainActivity main, fenrorelListActivity list, int row) {
        // The title is read before the click because the details screen is recognised by it.
        // Waiting for both the matching title and the visible content keeps a screen still
        // loading, or still showing another recording, from passing.
        String title = list.m_dataList.get(row).optString("title");
        list.m_listView.performItemClick(null, row, row);
        View det = shown(main, MainActivityBroadcastDetails.class).getView();
        assertTrue(AppHost.waitFor(() -> ((TextView) det.findViewById(R.id.title)).getText().toString().equals(title)
                && det.findViewById(R.id.content).getVisibility() == View.VISIBLE, 10000));
        return det;
    }

    /**
     * Reads the file's bytes straight from its URL, so they can be compared with what the app
     * saved or written to disk.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void scheduleRecordingFromStationContextMenu() {
        View v = openSchedulePopup(main);
        JSONObject station = shown(main, MainActivityTopsender.class).m_dataList.get(0);
        // The popup heading names the station whose context menu was used.
        assertEquals("Aufnahme planen: " + station.optString("name"), ((TextView) v.findViewById(R.id.titel)).getText().toString());
        ((TextView) v.findViewById(R.id.name)).setText("Nachtprogramm");
        // the genre drop-down asks for the genres, then the user picks one
        Spinner genre = v.findViewById(R.id.spinner_genre);
        genre.performClick();
        assertTrue(AppHost.waitFor(() -> genre.getAdapter().getCount() > 2, 10000));
        // The chosen item's id is kept to compare with the genreId the request carries, which must
        // be positive.
        genre.setSelection(2);
        long genreId = genre.getSelectedItemId();
        LocalDateTime day = LocalDateTime.now().plusDays(1);
        v.findViewById(R.id.datum).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is tomorrow; DatePickerDialog months are zero-based, hence the minus one.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ok(date, DialogInterface.BUTTON_POSITIVE);
        v.findViewById(R.id.timeFrom).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(23, 30);
        ok(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        v.findViewById(R.id.timeTill).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(0, 15);
        ok(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        v.findViewById(R.id.save).performClick();

        // The info popup appears once the server has accepted the schedule.
        TextView msg = shown(main, popupInfoMeldung.class).getView().findViewById(R.id.message);
        assertEquals("Die Aufnahme wurde geplant.", msg.getText().toString());
        JSONObject q = host.server.received("recordBroadcast").get(0);
        assertEquals(station.optString("id"), q.optString("channelId"));
        // For a date of 24 Dec 2030 at 23:30 this expects 20301224233000, and the end rolls over
        // to 20301225001500.
        assertEquals(TIME.format(day.withHour(23).withMinute(30).withSecond(0)), q.optString("startTime"));
        // the end lies before the start: the next day
        assertEquals(TIME.format(day.plusDays(1).withHour(0).withMinute(15).withSecond(0)), q.optString("endTime"));
        assertEquals("Nachtprogramm", q.optString("title"));
        assertEquals(String.valueOf(genreId), q.optString("genreId"));
        assertTrue(genreId > 0);

        // The planned list then holds exactly the newly scheduled recording.
        MainActivityCloudRecordingsPlaned planned = open(main, new MainActivityCloudRecordingsPlaned(), 1);
        assertEquals(Arrays.asList("Nachtprogramm"), titles(planned));
    }

    @Test
    public void manualRecordingBecomesWeeklySeries() throws Exception {
        // A recording two to three hours from now; its start is parsed back to know its weekday.
        LocalDateTime start = LocalDateTime.parse(record(host, "Nachtkonzert", 2, 3).getString("startTime"), TIME);
        MainActivityCloudRecordingsPlaned planned = open(main, new MainActivityCloudRecordingsPlaned(), 1);
        Button series = openDetails(main, planned, 0).findViewById(R.id.series);
        assertEquals("Als Serie aufnehmen", series.getText().toString());
        series.performClick();
        View v = shown(main, popupManuellSeries.class).getView();
        // the start's weekday is chosen already; the user adds the next day by its label
        String[] days = {"montag", "dienstag", "mittwoch", "donnerstag", "freitag", "samstag", "sonntag"};
        // getValue runs from Monday=1 to Sunday=7, so value % 7 indexes the following day in this
        // Monday-first array. A Wednesday start (3) picks index 3, donnerstag, and a Sunday start
        // (7) wraps to index 0, montag.
        String next = days[start.getDayOfWeek().getValue() % 7];
        // The day label is looked up by the resource name textView_ plus the day, because the day
        // is known only at run time.
        v.findViewById(main.getResources().getIdentifier("textView_" + next, "id", main.getPackageName())).performClick();
        v.findViewById(R.id.save).performClick();

        shown(main, popupInfoMeldung.class);
        JSONObject info = host.server.received("changeRecording").get(0).getJSONObject("scheduleInformation");
        assertEquals("series", host.server.received("changeRecording").get(0).getString("periodic"));
        assertEquals("weekly", info.getString("repetitionType"));
        JSONObject d = info.getJSONObject("days");
        String[] names = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
        int chosen = 0;
        // The seven flags must sum to two: the start's own weekday, mapped with getValue() - 1
        // onto this Monday-first array, plus the added day.
        for (int i = 0; i < 7; i++)
            chosen += d.getInt(names[i]);
        assertEquals(2, chosen);
        assertEquals(1, d.getInt(names[start.getDayOfWeek().getValue() - 1]));
        // A weekly series carries no weeks entry; monthly series put it inside days.
        assertFalse(d.has("weeks"));
        // two days a week for four weeks, besides the first
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof popupInfoMeldung), 10000));
        // Nine rows: two days times four weeks gives eight further dates, plus the original
        // recording.
        planned = open(main, new MainActivityCloudRecordingsPlaned(), 9);
        assertEquals(9, titles(planned).stream().filter("Nachtkonzert"::equals).count());
    }

    @Test
    public void cloudRecordingsQuotaDetailsAndDelete() throws Exception {
        // One recording ended fifty hours ago, one is running, and one lies in the future. Only
        // the first two belong on the done list, newest first.
        String old = record(host, "Frühkritik", -50, -49).getString("id");
        record(host, "Laufend", -1, 1);
        record(host, "Später", 5, 6);
        MainActivityCloudRecordings done = open(main, new MainActivityCloudRecordings(), 2);
        assertEquals(Arrays.asList("Laufend", "Frühkritik"), titles(done));

        // quota popup: seconds shown as hours; used = 1 h done + the running hour's part so far
        CloudStatus bar = done.getView().findViewById(R.id.status);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // m_total is in seconds: 10 * 3600 = 36000, shown as 10:00 Stunden.
        assertEquals(10 * 3600, bar.m_total);
        bar.performClick();
        View q = shown(main, popupCloudStatus.class).getView();
        assertEquals("10:00 Stunden", ((TextView) q.findViewById(R.id.all_size)).getText().toString());
        // The three recordings last four hours in all (1 + 2 + 1). Whatever is not yet used counts
        // as planned, so used plus planned is 4 * 3600.
        assertEquals(4 * 3600 - bar.m_used, bar.m_planed);
        // About two hours are shown: the finished hour plus the elapsed hour of the running one.
        // The pattern allows a few minutes of test delay and optional seconds.
        assertTrue(((TextView) q.findViewById(R.id.rec_size)).getText().toString().matches("2:0\\d(:\\d\\d)? Stunden"));
        q.findViewById(R.id.ok).performClick();

        // Row 1 is the older recording, given the newest-first order.
        View det = openDetails(main, shown(main, MainActivityCloudRecordings.class), 1);
        assertEquals("Frühkritik", ((TextView) det.findViewById(R.id.title)).getText().toString());
        assertEquals("Radio Nordlicht", ((TextView) det.findViewById(R.id.station)).getText().toString());
        main.onBackPressed();

        done = shown(main, MainActivityCloudRecordings.class);
        // In edit mode the button reads Fertig. Tapping row 1 selects the older recording, and
        // deleting sends its id.
        done.m_editBtn.performClick();
        assertEquals("Fertig", done.m_editBtn.getText().toString());
        done.m_listView.performItemClick(null, 1, 1);
        done.m_loeschenBtn.performClick();
        MainActivityCloudRecordings list = done;
        // Waiting for a second getRecordingsList call shows the list was reloaded from the server
        // after the removal.
        assertTrue(AppHost.waitFor(() -> list.m_dataList.size() == 1 && host.server.received("getRecordingsList").size() >= 2, 10000));
        assertEquals(old, host.server.received("removeRecording").get(0).getString("id"));
        assertEquals(Arrays.asList("Laufend"), titles(list));
    }

    @Test
    public void plannedRecordingsListAndDelete() throws Exception {
        // Two future recordings and one past one; the planned list shows only the future ones,
        // soonest first.
        String a = record(host, "Morgen früh", 20, 21).getString("id");
        String b = record(host, "Übermorgen", 44, 45).getString("id");
        record(host, "Vorbei", -3, -2);
        MainActivityCloudRecordingsPlaned planned = open(main, new MainActivityCloudRecordingsPlaned(), 2);
        assertEquals(Arrays.asList("Morgen früh", "Übermorgen"), titles(planned));
        // Both rows are selected in edit mode before deleting.
        planned.m_editBtn.performClick();
        planned.m_listView.performItemClick(null, 0, 0);
        planned.m_listView.performItemClick(null, 1, 1);
        planned.m_loeschenBtn.performClick();
        // The empty-state view must become visible once the reloaded list is empty.
        assertTrue(AppHost.waitFor(() -> planned.m_dataList.isEmpty() && host.server.received("getRecordingsList").size() >= 2
                && planned.getView().findViewById(R.id.noitems).getVisibility() == View.VISIBLE, 10000));
        // Both ids go in one removeRecording request, joined by a comma in row order.
        assertEquals(a + "," + b, host.server.received("removeRecording").get(0).getString("id"));
    }

    @Test
    public void downloadFinishedRecording() throws Exception {
        File folder = tmp.newFolder("Aufnahmen");
        // The download folder is set under the key the settings use.
        MySettings.getInstance().set("recordingpath", folder.getAbsolutePath());
        JSONObject rec = record(host, "Hörspiel", -5, -4);
        View det = openDetails(main, open(main, new MainActivityCloudRecordings(), 1), 0);
        Button download = det.findViewById(R.id.download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // when done, the button gives way to "listen"
        assertTrue(AppHost.waitFor(() -> det.findViewById(R.id.listen).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, download.getVisibility());

        // The saved name is the title, then _-_, then the start time string, for example
        // Hörspiel_-_20301224180000.mp3.
        File file = new File(folder, "Hörspiel_-_" + rec.getString("startTime") + ".mp3");
        // The file on disk must hold exactly the bytes the server serves at the recording's file
        // URL.
        assertArrayEquals(fetch(rec.getJSONObject("fileList").getJSONObject("file").getString("url")), Files.readAllBytes(file.toPath()));
        // The download is also stored as a local recording found by its cloud id, with the file's
        // absolute path.
        JSONObject local = MySettings.getInstance().getLocalRecordingByCloudrecordingId(rec.getString("id"));
        assertEquals(file.getAbsolutePath(), local.getString("filename"));
        // After completion the manager reports -1 for the id, the same value the rules test
        // expects after a failed download.
        assertEquals(-1, CloudrecordingManager.getInstance().getProgress(rec.getString("id")));
    }

    @Test
    public void localRecordingsPlayAndDelete() throws Exception {
        // what a finished download leaves: the file and its row
        for (JSONObject rec : new JSONObject[] {record(host, "Feature", -30, -29), record(host, "Lesung", -6, -5)}) {
            // The files are named by title in the temporary root, and each recording is saved as
            // local with localFilename added.
            File file = new File(tmp.getRoot(), rec.getString("title") + ".mp3");
            Files.write(file.toPath(), fetch(rec.getJSONObject("fileList").getJSONObject("file").getString("url")));
            MySettings.getInstance().saveRecordingAsLocal(rec.put("localFilename", file.getAbsolutePath()));
        }
        MainActivityRecordings local = open(main, new MainActivityRecordings(), 2);
        assertEquals(Arrays.asList("Feature", "Lesung"), titles(local));

        // Tapping row 1 plays Lesung through the activity's audio service binder.
        local.m_listView.performItemClick(null, 1, 1);
        audioServiceBinder player = main.m_audioServiceBinder;
        // the three-second file plays (to its end)
        assertTrue(AppHost.waitFor(() -> player.getTotalAudioDuration() == 3000 && (player.isPlaying() || player.getPlayState() == 4), 20000));
        assertEquals(new File(tmp.getRoot(), "Lesung.mp3").getAbsolutePath(), player.getCurrentItem().getString("filename"));
        // The player fragment's title shows the same recording.
        assertEquals("Lesung", ((TextView) main.findViewById(R.id.fragment_player).findViewById(R.id.title)).getText().toString());

        local.m_editBtn.performClick();
        // Deleting row 0 must remove Feature's file and its MySettings entry, while Lesung, the
        // one playing, keeps both.
        local.m_listView.performItemClick(null, 0, 0);
        local.m_loeschenBtn.performClick();
        assertTrue(AppHost.waitFor(() -> local.m_dataList.size() == 1, 10000));
        assertEquals(Arrays.asList("Lesung"), titles(local));
        assertFalse(new File(tmp.getRoot(), "Feature.mp3").exists());
        assertTrue(new File(tmp.getRoot(), "Lesung.mp3").exists());
        assertEquals(1, MySettings.getInstance().getLocalRecordings("").size());
    }

    @Test
    public void withoutLoginTheListOffersTheSettings() {
        // The login is cleared after launch. Opening the cloud list then shows an AppCompat alert
        // whose title mentions Radio-Cloud, and its neutral button leads to the settings screen.
        MySettings.getInstance().set("user_email", "");
        MySettings.getInstance().set("user_pw", "");
        main.changeFragment(new MainActivityCloudRecordings());
        shown(main, MainActivityCloudRecordings.class);
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(d).getTitle().toString().contains("Radio-Cloud"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shown(main, MainActivitySettings.class);
    }
}
