package de.fenrorel.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Settings screen, opened from the menu's "Einstellungen" entry and from the "not connected" and
 * "no folder" dialogs. It writes the settings that the rest of the app reads (theme, autostart,
 * Wi-Fi only, the Radio-Cloud login, the recording and podcast folders) and opens the Smart TV
 * pairing and the feedback form.
 */
public class MainActivitySettings extends Fragment {

    private View m_rootView;
    private Switch m_darkmode;
    private Switch m_autostart;
    private Switch m_wlan_only;
    private EditText m_user_email;
    private EditText m_user_pw;
    private Button m_btnLogin;
    private TextView m_recordingpath;
    private TextView m_podcastpath;
    private Button m_btnRecordingpath;
    private Button m_btnPodcastpath;
    private Button m_btnSmartTV;
    private Button m_btnFeedback;

    public MainActivitySettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is false because the fragment manager attaches the returned view itself.
        m_rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        m_darkmode = m_rootView.findViewById(R.id.settings_darkmode);
        m_autostart = m_rootView.findViewById(R.id.settings_autostart);
        m_wlan_only = m_rootView.findViewById(R.id.settings_wlan_only);
        m_user_email = m_rootView.findViewById(R.id.settings_user_email);
        m_user_pw = m_rootView.findViewById(R.id.settings_user_pw);
        m_btnLogin = m_rootView.findViewById(R.id.settings_login);
        m_recordingpath = m_rootView.findViewById(R.id.settings_recordingpath);
        m_podcastpath = m_rootView.findViewById(R.id.settings_podcastpath);
        m_btnRecordingpath = m_rootView.findViewById(R.id.settings_choose_recordingpath);
        m_btnPodcastpath = m_rootView.findViewById(R.id.settings_choose_podcastpath);
        m_btnSmartTV = m_rootView.findViewById(R.id.settings_smarttv);
        m_btnFeedback = m_rootView.findViewById(R.id.settings_feedback);

        final MySettings settings = MySettings.getInstance();

        // The stored values are shown before the listeners are set, so showing them writes nothing.
        m_darkmode.setChecked(settings.getIsDarkMode());
        // get() returns "" for a key that was never set, so an unset switch shows as off.
        m_autostart.setChecked(settings.get("autostart").equals("1"));
        m_wlan_only.setChecked(settings.get("wlan_only").equals("1"));
        m_user_email.setText(settings.get("user_email"));
        m_user_pw.setText(settings.get("user_pw"));
        m_recordingpath.setText(settings.get("recordingpath"));
        m_podcastpath.setText(settings.get("podcastpath"));

        m_darkmode.setOnCheckedChangeListener((button, checked) -> {
            // The values "1" and "0" match getIsDarkMode, which checks only for "1".
            settings.set("darkmode", checked ? "1" : "0");
            // MainActivity picks its theme in onCreate, so the theme applies once it is recreated.
            getActivity().recreate();
        });
        m_autostart.setOnCheckedChangeListener((button, checked) -> settings.set("autostart", checked ? "1" : "0"));
        m_wlan_only.setOnCheckedChangeListener((button, checked) -> settings.set("wlan_only", checked ? "1" : "0"));

        // Every request sends the stored login, so saving it is all that connects the Radio-Cloud.
        m_btnLogin.setOnClickListener(v -> {
            settings.set("user_email", m_user_email.getText().toString());
            settings.set("user_pw", m_user_pw.getText().toString());
            // The toast confirms only that the data was stored. Nothing is sent to the server to
            // check the login here.
            Toast.makeText(getActivity(), R.string.settings_login_saved, Toast.LENGTH_SHORT).show();
        });

        m_btnRecordingpath.setOnClickListener(v -> chooseFolder("recordingpath", m_recordingpath));
        m_btnPodcastpath.setOnClickListener(v -> chooseFolder("podcastpath", m_podcastpath));

        m_btnSmartTV.setOnClickListener(v -> {
            // The constructor shows the pairing popup; without a login it asks for the account data
            // instead of fetching a code.
            ConnectSmartTV smartTV = new ConnectSmartTV();
            // This is set after the constructor has run. Only a non-empty email counts as
            // connected, even when the password is empty.
            smartTV.m_is_connected = settings.get("user_email").length() > 0;
        });

        m_btnFeedback.setOnClickListener(v -> {
            FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
            // The form goes into the container that holds this settings view, so it covers this
            // screen and not the whole activity.
            transaction.add(((ViewGroup) m_rootView.getParent()).getId(), new feedbackMeldung());
            // feedbackMeldung.close() pops the back stack down to and including "rating".
            transaction.addToBackStack("rating");
            transaction.commit();
        });

        return m_rootView;
    }

    /**
     * Opens the folder chooser at the stored folder and stores the folder chosen with OK.
     */
    private void chooseFolder(final String key, final TextView pathView) {
        DirectoryChooserDialog dialog = new DirectoryChooserDialog(getActivity(), chosenDir -> {
            MySettings.getInstance().set(key, chosenDir);
            pathView.setText(chosenDir);
        });
        dialog.chooseDirectory(MySettings.getInstance().get(key));
    }
}
