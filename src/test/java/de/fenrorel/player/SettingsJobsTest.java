/*
 * Robolectric tests of the settings screen. In @Before, each test starts the app and opens
 * settings through the main menu's group at index 4; the tests then check the dark-mode, autostart
 * and wlan-only switches, smart-TV pairing, the recording-folder chooser and sending feedback. The
 * helpers look views up through MainActivity.getInstance() rather than the first activity, so they
 * follow the screen after it is created again. What reached the stub server is read back from its
 * request log.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from the menu's "Einstellungen", and the parts it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private AppHost host;
    /**
     * The activity from the first launch; tests compare it with getInstance() to see that a new
     * one has been created.
     */
    private MainActivity main;

    @Before
    public void openSettings() throws Exception {
        host = AppHost.start();
        main = host.launch();
        ExpandableListView menu = main.findViewById(R.id.expandableListView);
        // getFlatListPosition turns the packed position of group 4 into the row index that
        // performItemClick needs.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4)), 4);
        assertTrue(AppHost.waitFor(() -> shown() instanceof MainActivitySettings, 15000));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Fragment shown() {
        // The fragment in fragment_container of whichever MainActivity is current.
        return MainActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        return MainActivity.getInstance().findViewById(id);
    }

    @Test
    public void darkThemeIsAppliedWhenTheMainScreenIsCreatedAgain() {
        // Turning dark mode on stores "1" and leads to a new MainActivity. The test waits until
        // that activity has its player fragment, then compares its navigation bar color with
        // col_nav_bar from the dark theme.
        view(R.id.settings_darkmode).performClick();

        assertEquals("1", MySettings.getInstance().get("darkmode"));
        assertTrue(AppHost.waitFor(() -> MainActivity.getInstance() != main && MainActivity.getInstance().findViewById(R.id.fragment_player) != null, 15000));
        TypedValue dark = new TypedValue();
        // resolveAttribute with resolveRefs true follows references, so dark.data holds the final
        // color value.
        new ContextThemeWrapper(main, R.style.ThemeFenrorelDark).getTheme().resolveAttribute(R.attr.col_nav_bar, dark, true);
        assertEquals(dark.data, MainActivity.getInstance().getWindow().getNavigationBarColor());
    }

    @Test
    public void switchesAreStoredAndShownWhenTheScreenOpensAgain() {
        view(R.id.settings_autostart).performClick();
        view(R.id.settings_wlan_only).performClick();

        assertEquals("1", MySettings.getInstance().get("autostart"));
        assertEquals("1", MySettings.getInstance().get("wlan_only"));
        // Going back and opening a new settings fragment reads the switches back from the stored
        // values; dark mode was not touched and stays off.
        main.onBackPressed();
        main.changeFragment(new MainActivitySettings());
        assertTrue(AppHost.waitFor(() -> shown() instanceof MainActivitySettings && shown().getView() != null, 15000));
        assertTrue(((android.widget.Switch) view(R.id.settings_autostart)).isChecked());
        assertTrue(((android.widget.Switch) view(R.id.settings_wlan_only)).isChecked());
        assertFalse(((android.widget.Switch) view(R.id.settings_darkmode)).isChecked());
    }

    @Test
    public void smartTvPairingAsksForTheLoginFirstThenShowsTheServersCode() throws Exception {
        view(R.id.settings_smarttv).performClick();
        assertTrue(AppHost.waitFor(() -> shown() instanceof ConnectSmartTV && shown().getView() != null, 15000));
        AppHost.idle(1000);
        // Without account data, the pairing screen asks for the login and requests no code from
        // the server; btn_ok returns to settings.
        assertEquals(main.getString(R.string.enteraccountdata), ((TextView) view(R.id.text)).getText().toString());
        assertTrue(host.server.received("getAuthenticationCode").isEmpty());
        view(R.id.btn_ok).performClick();
        assertTrue(AppHost.waitFor(() -> shown() instanceof MainActivitySettings, 15000));

        ((EditText) view(R.id.settings_user_email)).setText("hoerer@example.org");
        ((EditText) view(R.id.settings_user_pw)).setText("geheim");
        // After a login with both fields filled in, opening pairing again shows a six-digit code,
        // and the code request carries the entered user and password.
        view(R.id.settings_login).performClick();
        view(R.id.settings_smarttv).performClick();

        assertTrue(AppHost.waitFor(() -> ((TextView) view(R.id.text_code_code)).getText().toString().matches("\\d{6}"), 15000));
        JSONObject request = host.server.received("getAuthenticationCode").get(0);
        assertEquals("hoerer@example.org", request.getString("user"));
        assertEquals("geheim", request.getString("pw"));
    }

    @Test
    public void smartTvPairingStaysOnePopupWhenTheMainScreenIsCreatedAgain() {
        view(R.id.settings_smarttv).performClick();
        assertTrue(AppHost.waitFor(() -> shown() instanceof ConnectSmartTV && shown().getView() != null, 15000));
        // After recreate, the new activity shows ConnectSmartTV again, and the count of one shows
        // that no second copy sits among its fragments.
        main.recreate();

        assertTrue(AppHost.waitFor(() -> MainActivity.getInstance() != main && shown() instanceof ConnectSmartTV && shown().getView() != null, 15000));
        AppHost.idle(1000);
        assertEquals(1, MainActivity.getInstance().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ConnectSmartTV).count());
    }

    @Test
    public void folderChooserBrowsesMakesAFolderAndStoresTheChosenOne() throws Exception {
        // The chooser's root is external storage when it is mounted and the app's files dir
        // otherwise; Music/Radio is created there first.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : main.getFilesDir();
        assertTrue(new File(root, "Music/Radio").mkdirs());

        view(R.id.settings_choose_recordingpath).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Clicking the Music entry moves into that folder, whose only entry is then Radio.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals("Music"))
                shadowOf(list).performItemClick(i);
        assertEquals("Radio", list.getAdapter().getItem(0));

        // New folder asks for a name in a second dialog. After Aufnahmen is created, the list
        // shows 0 entries, so the chooser is inside the new empty folder; ".." goes back to Music,
        // which now holds 2 folders.
        button(dialog.getWindow().getDecorView(), "Neuer Ordner").performClick();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        first(name.getWindow().getDecorView()).setText("Aufnahmen");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        assertTrue(new File(root, "Music/Aufnahmen").isDirectory());
        assertEquals(0, list.getAdapter().getCount());
        button(dialog.getWindow().getDecorView(), "..").performClick();
        AppHost.idle(200);
        assertEquals(2, list.getAdapter().getCount());
        // Confirming stores Music as a canonical path, both in recordingpath and in the settings
        // screen's path text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);

        String chosen = new File(root, "Music").getCanonicalPath();
        assertEquals(chosen, MySettings.getInstance().get("recordingpath"));
        assertEquals(chosen, ((TextView) view(R.id.settings_recordingpath)).getText().toString());
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given text,
     * returning null when none matches; the loop condition also ends at views that are not groups.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text))
            return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null)
                return b;
        }
        return null;
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null; the name dialog's text
     * field is found this way.
     */
    private static EditText first(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = first(((ViewGroup) v).getChildAt(i));
            if (e != null)
                return e;
        }
        return null;
    }

    @Test
    public void feedbackFromTheSettingsReachesTheServer() throws Exception {
        ((EditText) view(R.id.settings_user_email)).setText("hoerer@example.org");
        // Logs in with only an email set; the feedback form must then show that email in its own
        // field.
        view(R.id.settings_login).performClick();
        view(R.id.settings_feedback).performClick();
        assertTrue(AppHost.waitFor(() -> view(R.id.send_feedback) != null && view(R.id.send_feedback).isShown(), 15000));
        assertEquals("hoerer@example.org", ((EditText) view(R.id.email)).getText().toString());
        ((EditText) view(R.id.text)).setText("Bitte mehr Jazz\nDanke");
        view(R.id.send_feedback).performClick();

        assertTrue(AppHost.waitFor(() -> !host.server.received("sendReview").isEmpty(), 15000));
        JSONObject review = host.server.received("sendReview").get(0);
        // Line breaks in the typed text arrive as <br>, and a <br><br> separates the text from
        // what the body starts with.
        assertTrue(review.getString("body").endsWith("<br><br>Bitte mehr Jazz<br>Danke"));
        assertEquals("hoerer@example.org", review.getString("reply_to"));
        assertTrue(AppHost.waitFor(() -> shown() instanceof MainActivitySettings, 15000));
    }
}
