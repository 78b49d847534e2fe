/*
 * Covers the failure paths and rules behind the recording jobs, with the same AppHost setup as
 * RecordingsJobsTest and its static helpers for navigation, seeding and dialogs. Scheduling
 * without a date sends nothing and marks the field, and a failed login keeps the popup open.
 * Closing the popup before the reply leaves the stations shown, and a monthly series encodes the
 * week of the month. Downloads are checked with no folder set, with a file removed from the
 * server, and with a folder that was never created.
 */
package de.fenrorel.player;

import static de.fenrorel.player.RecordingsJobsTest.TIME;
import static de.fenrorel.player.RecordingsJobsTest.ok;
import static de.fenrorel.player.RecordingsJobsTest.open;
import static de.fenrorel.player.RecordingsJobsTest.openDetails;
import static de.fenrorel.player.RecordingsJobsTest.openSchedulePopup;
import static de.fenrorel.player.RecordingsJobsTest.post;
import static de.fenrorel.player.RecordingsJobsTest.record;
import static de.fenrorel.player.RecordingsJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import apphost.AppHost;

import java.io.File;
import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths the recordings jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        MySettings.getInstance().set("user_email", "hoerer@example.org");
        MySettings.getInstance().set("user_pw", "geheim");
        main = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads an alert's body text from the platform message view.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void scheduleNeedsADateAndReportsAFailedLogin() {
        View v = openSchedulePopup(main);
        TextView date = v.findViewById(R.id.datum);
        // Saving with no date set must turn the date field red and send no request.
        v.findViewById(R.id.save).performClick();
        // A fixed idle rather than a wait, because the check is that nothing gets sent.
        AppHost.idle(300);
        assertEquals(Color.RED, date.getCurrentTextColor());
        assertTrue(host.server.received("recordBroadcast").isEmpty());

        // Text is set directly in the popup's own formats, day.month.year and hours:minutes,
        // without the pickers.
        date.setText("24.12.2030");
        ((TextView) v.findViewById(R.id.timeFrom)).setText("18:00");
        ((TextView) v.findViewById(R.id.timeTill)).setText("19:00");
        // An empty password makes the login fail. The request still reaches the server, with
        // 24.12.2030 18:00 sent as 20301224180000.
        MySettings.getInstance().set("user_pw", "");
        v.findViewById(R.id.save).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // The error text is the scheduling failure line, then the reason on a new line.
        assertEquals("Fehler beim einplanen der Aufnahme\nAnmeldung fehlgeschlagen", message(ShadowDialog.getLatestDialog()));
        assertEquals("20301224180000", host.server.received("recordBroadcast").get(0).optString("startTime"));
        // the popup stays for another try
        shown(main, popupAufnahmePlanen.class);
    }

    @Test
    public void scheduleClosedBeforeTheReplyLeavesTheStations() {
        View v = openSchedulePopup(main);
        ((TextView) v.findViewById(R.id.datum)).setText("24.12.2030");
        ((TextView) v.findViewById(R.id.timeFrom)).setText("18:00");
        ((TextView) v.findViewById(R.id.timeTill)).setText("19:00");
        v.findViewById(R.id.save).performClick();
        // the user taps beside the popup before the server has answered
        v.findViewById(R.id.popupBackground).performClick();
        // Once the request has arrived and the reply has had time to return, the stations must
        // still be shown and no planning popup may be left.
        assertTrue(AppHost.waitFor(() -> host.server.received("recordBroadcast").size() == 1, 10000));
        AppHost.idle(500);
        shown(main, MainActivityTopsender.class);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof popupAufnahmePlanen));
    }

    @Test
    public void monthlySeriesSendsTheWeeksInsideTheDays() throws Exception {
        // A planned recording three hours ahead; its start is parsed to find its day of the month.
        LocalDateTime start = LocalDateTime.parse(record(host, "Monatsrückblick", 3, 4).getString("startTime"), TIME);
        openDetails(main, open(main, new MainActivityCloudRecordingsPlaned(), 1), 0).findViewById(R.id.series).performClick();
        View v = shown(main, popupManuellSeries.class).getView();
        ((Spinner) v.findViewById(R.id.spinner_periodic)).setSelection(1);
        assertTrue(AppHost.waitFor(() -> v.findViewById(R.id.info_monthly).getVisibility() == View.VISIBLE, 5000));
        v.findViewById(R.id.save).performClick();

        shown(main, popupInfoMeldung.class);
        JSONObject info = host.server.received("changeRecording").get(0).getJSONObject("scheduleInformation");
        assertEquals("monthly", info.getString("repetitionType"));
        JSONObject weeks = info.getJSONObject("days").getJSONObject("weeks");
        // Days 1 to 7 are week 1, days 8 to 14 are week 2, and so on. Day 15 gives (15 - 1) / 7 +
        // 1 = 3, and only that flag among week1 to week5 must be 1.
        int week = (start.getDayOfMonth() - 1) / 7 + 1;
        for (int w = 1; w <= 5; w++)
            assertEquals("week" + w, w == week ? 1 : 0, weeks.getInt("week" + w));
    }

    @Test
    public void downloadWithoutFolderAsksForOneInTheSettings() throws Exception {
        // No recordingpath is set here, so the download asks for a folder. The neutral button
        // opens the settings, and no local recording is stored.
        record(host, "Ohne Ordner", -3, -2);
        openDetails(main, open(main, new MainActivityCloudRecordings(), 1), 0).findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Du hast noch kein Zielverzeichnis festgelegt."));
        ok(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        shown(main, MainActivitySettings.class);
        assertTrue(MySettings.getInstance().getLocalRecordings("").isEmpty());
    }

    @Test
    public void downloadOfAFileThatIsGoneFails() throws Exception {
        MySettings.getInstance().set("recordingpath", tmp.getRoot().getAbsolutePath());
        String id = record(host, "Gelöscht", -3, -2).getString("id");
        View det = openDetails(main, open(main, new MainActivityCloudRecordings(), 1), 0);
        // removed on another device meanwhile: the file answers 404
        post(host, new JSONObject().put("actionName", "removeRecording").put("id", id));
        Button download = det.findViewById(R.id.download);
        download.performClick();
        // The download button's own text turns into the error message.
        assertTrue(AppHost.waitFor(() -> download.getText().toString().equals("Fehler beim Herunterladen"), 10000));
        assertNull(MySettings.getInstance().getLocalRecordingByCloudrecordingId(id));
        assertEquals(-1, CloudrecordingManager.getInstance().getProgress(id));
        // The failed download leaves no file in the folder, no local entry and a progress of -1.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void downloadIntoAFolderThatCannotBeWrittenUsesTheAppFiles() throws Exception {
        // The path names a folder under the temporary root that was never created. The file then
        // lands in the activity's files directory under the same title_-_start name, and its
        // canonical path is stored.
        MySettings.getInstance().set("recordingpath", new File(tmp.getRoot(), "fehlt").getAbsolutePath());
        JSONObject rec = record(host, "Umweg", -3, -2);
        View det = openDetails(main, open(main, new MainActivityCloudRecordings(), 1), 0);
        det.findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> det.findViewById(R.id.listen).getVisibility() == View.VISIBLE, 10000));
        File file = new File(main.getFilesDir(), "Umweg_-_" + rec.getString("startTime") + ".mp3");
        assertTrue(file.isFile());
        assertEquals(file.getCanonicalPath(), MySettings.getInstance().getLocalRecordingByCloudrecordingId(rec.getString("id")).getString("filename"));
    }
}
