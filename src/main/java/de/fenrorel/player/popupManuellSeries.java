/*
 * Shows a popup that turns a recording, given as a JSON item through setItem, into a repeating
 * series and sends that choice as a request. onCreateView builds the form. A spinner picks weekly
 * or monthly, and paired checkboxes and labels pick weekdays and, for monthly, weeks of the month.
 * The item's start time preselects its own weekday and week. Save builds a changeRecording request
 * and hands it to a DownloadManagerThread with this fragment as listener. The reply arrives in
 * onDownloadManagerThreadDone, is moved to the main thread and handled by onActivityResult, which
 * either swaps this popup for a short info message or shows an error dialog.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own DownloadManagerThreadListener, so the reply to the request sent from Save comes
 * back to this same instance. Each checkbox ImageView is paired with a TextView label, and tapping
 * either one toggles the same choice.
 */
public class popupManuellSeries extends Fragment implements DownloadManagerThreadListener {

    private View m_rootView;
    private Button m_btnSave;
    private TextView m_title;
    /**
     * Recording item passed in by setItem. onCreateView reads its "title" and "startTime" and Save
     * reads its "id", so it has to be set before the fragment's view is created.
     */
    private JSONObject m_item;
    private ProgressBar m_progress_bar;
    private Spinner m_periodic;
    private ImageView m_check_monday;
    private TextView m_txt_monday;
    private ImageView m_check_tuesday;
    private TextView m_txt_tuesday;
    private ImageView m_check_wednesday;
    private TextView m_txt_wednesday;
    private ImageView m_check_thursday;
    private TextView m_txt_thursday;
    private ImageView m_check_friday;
    private TextView m_txt_friday;
    private ImageView m_check_saturday;
    private TextView m_txt_saturday;
    private ImageView m_check_sunday;
    private TextView m_txt_sunday;
    private ImageView m_check_week1;
    private TextView m_txt_week1;
    private ImageView m_check_week2;
    private TextView m_txt_week2;
    private ImageView m_check_week3;
    private TextView m_txt_week3;
    private ImageView m_check_week4;
    private TextView m_txt_week4;
    private ImageView m_check_week5;
    private TextView m_txt_week5;
    /**
     * Holds the week-of-month row. For weekly it is made INVISIBLE rather than GONE, so it keeps
     * its space in the layout when the spinner switches.
     */
    private View m_view_monthly;
    private View m_bg_popup;
    private View m_bg_view;

    /**
     * Handles a finished request on the UI thread. The progress bar is hidden first, before any
     * check, so it stops even if the popup was closed meanwhile or the reply is for another
     * request code or is null. A reply whose JSON can't be parsed or lacks "status" only logs a
     * stack trace and leaves the popup open.
     */
    public void onActivityResult(int requestCode, String result) {
        m_progress_bar.setVisibility(View.GONE);
        if (getView() == null)   // closed before the reply came: nothing left to show it in
            return;
        if (requestCode == RequestCode.REQ_ChangeRecording.ordinal() && result != null) {
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 0) { // success
                    // The container id is taken from this view's parent before close(), because
                    // close() runs the activity's back handling, which can remove this fragment
                    // and its view. The info popup then goes into that same container.
                    int container = ((ViewGroup) getView().getParent()).getId();
                    close();
                    popupInfoMeldung pi = new popupInfoMeldung();
                    pi.m_msg_title = "";
                    pi.m_close_timer = 2000;
                    pi.m_msg_text = getString(R.string.recording_planned_txt);
                    FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // Setze Animationen
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.add(container, pi); // fügt es hinzu
                    // Adding to the back stack lets a back press remove the info popup, the same
                    // way close() removes this one.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                else {
                    // Any non-zero status is an error. Status 2 and 3 each append a second line to
                    // the message, and any other value shows only the general text.
                    String msg = "Fehler beim einplanen der Aufnahme";
                    if (status == 2)
                        msg += "\nAnmeldung fehlgeschlagen";
                    else if (status == 3)
                        msg += "\nDein Konto is gesperrt";

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                            .setTitle("Fehler");
                    alert.setMessage(msg);
                    alert = alert.setNegativeButton(android.R.string.ok, null);
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Log.i("popupManuellSeries", "popupManuellSeries onCreateView" );

        // Passing false for attachToRoot leaves attaching the returned view to the
        // FragmentManager.
        m_rootView = inflater.inflate(R.layout.popup_manuell_series, container, false);

        m_btnSave = (Button) m_rootView.findViewById(R.id.save);

        m_title = (TextView) m_rootView.findViewById(R.id.titel);

        m_progress_bar = (ProgressBar) m_rootView.findViewById(R.id.activityIndicator);
        // Stays hidden until Save hands off a request.
        m_progress_bar.setVisibility(View.GONE);

        m_periodic = (Spinner) m_rootView.findViewById(R.id.spinner_periodic);
        // Only the order of these entries is used by this class. Save maps spinner position 0 to
        // "weekly" and every other position to "monthly", and the listener below shows the week
        // row for any position but 0; the "id" values are not read here.
        ArrayList<JSONObject> periodicArray = new ArrayList<JSONObject>();
        try {
            periodicArray.add(new JSONObject().put("name", "wöchentlich").put("id", 1));
            periodicArray.add(new JSONObject().put("name", "monatlich").put("id", 2));
        } catch (JSONException e) {
        }
        psitemAdapter psAdapter = new psitemAdapter(getActivity(), periodicArray, null, RequestCode.REQ_General);
        m_periodic.setAdapter(psAdapter);
        m_periodic.setSelection(0);
        // The listener reads m_view_monthly, which is only assigned further down. This works
        // because selection callbacks run after onCreateView has returned.
        m_periodic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_view_monthly.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // week days
        m_check_monday = (ImageView) m_rootView.findViewById(R.id.checkBox_montag);
        m_txt_monday = (TextView) m_rootView.findViewById(R.id.textView_montag);
        // One listener serves all twelve checkbox/label pairs. It compares the clicked view
        // against the fields at click time, so fields assigned after this point are still matched.
        // A tap on either the box or its label flips that box's selected flag, which is the only
        // record of the choice; Save reads it back with isSelected(). For example, a tap on the
        // Wednesday label turns m_check_wednesday on, and a second tap turns it off.
        View.OnClickListener select_day_click_listener = new View.OnClickListener() {
            public void onClick(View v) {
                if ((v == m_check_monday) || (v == m_txt_monday))
                    m_check_monday.setSelected(!m_check_monday.isSelected());
                if ((v == m_check_tuesday) || (v == m_txt_tuesday))
                    m_check_tuesday.setSelected(!m_check_tuesday.isSelected());
                if ((v == m_check_wednesday) || (v == m_txt_wednesday))
                    m_check_wednesday.setSelected(!m_check_wednesday.isSelected());
                if ((v == m_check_thursday) || (v == m_txt_thursday))
                    m_check_thursday.setSelected(!m_check_thursday.isSelected());
                if ((v == m_check_friday) || (v == m_txt_friday))
                    m_check_friday.setSelected(!m_check_friday.isSelected());
                if ((v == m_check_saturday) || (v == m_txt_saturday))
                    m_check_saturday.setSelected(!m_check_saturday.isSelected());
                if ((v == m_check_sunday) || (v == m_txt_sunday))
                    m_check_sunday.setSelected(!m_check_sunday.isSelected());
                if ((v == m_check_week1) || (v == m_txt_week1))
                    m_check_week1.setSelected(!m_check_week1.isSelected());
                if ((v == m_check_week2) || (v == m_txt_week2))
                    m_check_week2.setSelected(!m_check_week2.isSelected());
                if ((v == m_check_week3) || (v == m_txt_week3))
                    m_check_week3.setSelected(!m_check_week3.isSelected());
                if ((v == m_check_week4) || (v == m_txt_week4))
                    m_check_week4.setSelected(!m_check_week4.isSelected());
                if ((v == m_check_week5) || (v == m_txt_week5))
                    m_check_week5.setSelected(!m_check_week5.isSelected());
            }
        };
        m_check_tuesday = (ImageView) m_rootView.findViewById(R.id.checkBox_dienstag);
        m_txt_tuesday = (TextView) m_rootView.findViewById(R.id.textView_dienstag);
        m_check_wednesday = (ImageView) m_rootView.findViewById(R.id.checkBox_mittwoch);
        m_txt_wednesday = (TextView) m_rootView.findViewById(R.id.textView_mittwoch);
        m_check_thursday = (ImageView) m_rootView.findViewById(R.id.checkBox_donnerstag);
        m_txt_thursday = (TextView) m_rootView.findViewById(R.id.textView_donnerstag);
        m_check_friday = (ImageView) m_rootView.findViewById(R.id.checkBox_freitag);
        m_txt_friday = (TextView) m_rootView.findViewById(R.id.textView_freitag);
        m_check_saturday = (ImageView) m_rootView.findViewById(R.id.checkBox_samstag);
        m_txt_saturday = (TextView) m_rootView.findViewById(R.id.textView_samstag);
        m_check_sunday = (ImageView) m_rootView.findViewById(R.id.checkBox_sonntag);
        m_txt_sunday = (TextView) m_rootView.findViewById(R.id.textView_sonntag);
        m_check_monday.setOnClickListener(select_day_click_listener);
        m_txt_monday.setOnClickListener(select_day_click_listener);
        m_check_tuesday.setOnClickListener(select_day_click_listener);
        m_txt_tuesday.setOnClickListener(select_day_click_listener);
        m_check_wednesday.setOnClickListener(select_day_click_listener);
        m_txt_wednesday.setOnClickListener(select_day_click_listener);
        m_check_thursday.setOnClickListener(select_day_click_listener);
        m_txt_thursday.setOnClickListener(select_day_click_listener);
        m_check_friday.setOnClickListener(select_day_click_listener);
        m_txt_friday.setOnClickListener(select_day_click_listener);
        m_check_saturday.setOnClickListener(select_day_click_listener);
        m_txt_saturday.setOnClickListener(select_day_click_listener);
        m_check_sunday.setOnClickListener(select_day_click_listener);
        m_txt_sunday.setOnClickListener(select_day_click_listener);
        // weeks of month
        m_check_week1 = (ImageView) m_rootView.findViewById(R.id.checkBox_first_week);
        m_txt_week1 = (TextView) m_rootView.findViewById(R.id.textView_first_week);
        m_check_week2 = (ImageView) m_rootView.findViewById(R.id.checkBox_second_week);
        m_txt_week2 = (TextView) m_rootView.findViewById(R.id.textView_second_week);
        m_check_week3 = (ImageView) m_rootView.findViewById(R.id.checkBox_third_week);
        m_txt_week3 = (TextView) m_rootView.findViewById(R.id.textView_third_week);
        m_check_week4 = (ImageView) m_rootView.findViewById(R.id.checkBox_fourth_week);
        m_txt_week4 = (TextView) m_rootView.findViewById(R.id.textView_fourth_week);
        m_check_week5 = (ImageView) m_rootView.findViewById(R.id.checkBox_fifth_week);
        m_txt_week5 = (TextView) m_rootView.findViewById(R.id.textView_fifth_week);
        m_view_monthly = (View) m_rootView.findViewById(R.id.info_monthly);
        m_check_week1.setOnClickListener(select_day_click_listener);
        m_txt_week1.setOnClickListener(select_day_click_listener);
        m_check_week2.setOnClickListener(select_day_click_listener);
        m_txt_week2.setOnClickListener(select_day_click_listener);
        m_check_week3.setOnClickListener(select_day_click_listener);
        m_txt_week3.setOnClickListener(select_day_click_listener);
        m_check_week4.setOnClickListener(select_day_click_listener);
        m_txt_week4.setOnClickListener(select_day_click_listener);
        m_check_week5.setOnClickListener(select_day_click_listener);
        m_txt_week5.setOnClickListener(select_day_click_listener);

        // The dark or light checkbox drawable is chosen once, here, from the dark-mode setting, so
        // switching mode while the popup is open does not change it.
        boolean isDarkMode = MySettings.getInstance().getIsDarkMode();
        m_check_week1.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_week2.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_week3.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_week4.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_week5.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_sunday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_monday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_tuesday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_wednesday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_thursday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_friday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        m_check_saturday.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);
        // Starts hidden because the spinner starts at position 0, weekly.
        m_view_monthly.setVisibility(View.INVISIBLE);


        // A null item or a missing "title" key throws and is ignored, leaving the label with its
        // layout text. Otherwise the title is appended after a space: layout text "Series for" and
        // title "Evening news" give "Series for Evening news".
        try {
            String title = m_item.getString("title");
            m_title.setText(m_title.getText() + " " + title);
        } catch (Exception e) { }

        m_bg_popup = (View) m_rootView.findViewById(R.id.popupWnd);
        // Gives the popup body a click handler that does nothing, so taps inside the popup are
        // handled there, while taps on the background view below close the popup.
        m_bg_popup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        m_bg_view = (View) m_rootView.findViewById(R.id.popupBackground);
        m_bg_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        // Inside the anonymous click listener "this" would mean the listener, so the fragment is
        // kept here and passed to sendRequest as the reply listener.
        popupManuellSeries fragment = this;

        m_btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String type;
                // The order of these names must match the i == 0 to i == 6 checks below, which
                // read Monday through Sunday.
                String[] names = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
                if (m_periodic.getSelectedItemPosition() == 0)
                    type = "weekly";
                else
                    type = "monthly";
                // week stays empty for weekly, so the days object then has no "weeks" key.
                String week = "";
                String day = "";
                // Builds the body of a JSON object by hand: one "name": 0 or 1 pair per weekday,
                // joined by commas. The opening brace is added after the loop and the closing one
                // when the object is parsed. With only Monday selected it becomes { "monday":
                // 1,"tuesday": 0,"wednesday": 0,"thursday": 0,"friday": 0,"saturday": 0,"sunday":
                // 0.
                for (int i = 0; i < 7; i++) {
                    if (day.length() > 0)
                        day += ",";
                    day += "\"";
                    day += names[i];
                    day += "\": ";
                    if (i == 0)
                        day += (m_check_monday.isSelected() ? "1" : "0");
                    if (i == 1)
                        day += (m_check_tuesday.isSelected() ? "1" : "0");
                    if (i == 2)
                        day += (m_check_wednesday.isSelected() ? "1" : "0");
                    if (i == 3)
                        day += (m_check_thursday.isSelected() ? "1" : "0");
                    if (i == 4)
                        day += (m_check_friday.isSelected() ? "1" : "0");
                    if (i == 5)
                        day += (m_check_saturday.isSelected() ? "1" : "0");
                    if (i == 6)
                        day += (m_check_sunday.isSelected() ? "1" : "0");
                }
                day = "{ " + day;
                if (type.equals("monthly")) {
                    // For monthly, adds week1 to week5 as a "weeks" object nested inside the same
                    // days object. With weeks 1 and 3 selected, week ends as , "weeks": { "week1":
                    // 1,"week2": 0,"week3": 1,"week4": 0,"week5": 0 }.
                    for (int i = 0; i < 5; i++) {
                        if (week.length() > 0)
                            week += ",";
                        week += "\"";
                        week += "week";
                        week += (i + 1);
                        week += "\": ";
                        if (i == 0)
                            week += (m_check_week1.isSelected() ? "1" : "0");
                        if (i == 1)
                            week += (m_check_week2.isSelected() ? "1" : "0");
                        if (i == 2)
                            week += (m_check_week3.isSelected() ? "1" : "0");
                        if (i == 3)
                            week += (m_check_week4.isSelected() ? "1" : "0");
                        if (i == 4)
                            week += (m_check_week5.isSelected() ? "1" : "0");
                    }
                    week = ", \"weeks\": { " + week + " }";
                }

                JSONObject send = new JSONObject();
                try {
                    send.put("actionName", "changeRecording");
                    send.put("id", MySettings.getStringFromJSON(m_item, "id"));
                    send.put("periodic", "series");
                    JSONObject si = new JSONObject();
                    si.put("repetitionType", type);
                    // Appending " }" closes the outer object. Weekly gives
                    // {"monday":1,…,"sunday":0}, and monthly gives the same with "weeks" nested
                    // inside. If any put or this parse throws, the catch only logs, and the
                    // request below is still sent with whatever keys were put before the
                    // exception.
                    JSONObject days = new JSONObject(day + week + " }");
                    si.put("days", days);
                    send.put("scheduleInformation", si);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DownloadManagerThread downloadThread = new DownloadManagerThread();
                // REQ_ChangeRecording is what onActivityResult checks for; changing it here without
                // changing it there means the reply is silently ignored.
                downloadThread.sendRequest(send, fragment, 0, RequestCode.REQ_ChangeRecording.ordinal());
                // The progress bar is shown once the request is handed off, and onActivityResult
                // hides it again.
                if (m_progress_bar != null)
                    m_progress_bar.setVisibility(View.VISIBLE);
            }
        });

        // Preselects the weekday and week of month of the item's start time. When
        // getStringFromJSON gives null, nothing is preselected, and Save then sends every flag as
        // 0 unless the user ticks some.
        String date = MySettings.getStringFromJSON(m_item, "startTime");
        org.threeten.bp.LocalDateTime timepoint = null;
        if (date != null) {
            timepoint = MainActivity.LocalDateTimeFromString(date);
            // DayOfWeek.getValue() uses ISO numbering, 1 for Monday through 7 for Sunday, so the
            // seven cases cover every value it returns.
            switch (timepoint.getDayOfWeek().getValue()) {
                case 1: m_check_monday.setSelected(true); break;
                case 2: m_check_tuesday.setSelected(true); break;
                case 3: m_check_wednesday.setSelected(true); break;
                case 4: m_check_thursday.setSelected(true); break;
                case 5: m_check_friday.setSelected(true); break;
                case 6: m_check_saturday.setSelected(true); break;
                case 7: m_check_sunday.setSelected(true); break;
                default: break;
            }
            // week of month from day of month, 1 to 5
            int weekOfMonth = (timepoint.getDayOfMonth() + 6) / 7;
            // Days 1 to 7 give (1+6)/7 = 1 through (7+6)/7 = 1, so week1. Day 8 gives 14/7 = 2.
            // Days 29 to 31 give 35/7 through 37/7 = 5, so week5 always has a case.
            switch (weekOfMonth) {
                case 1: m_check_week1.setSelected(true); break;
                case 2: m_check_week2.setSelected(true); break;
                case 3: m_check_week3.setSelected(true); break;
                case 4: m_check_week4.setSelected(true); break;
                case 5: m_check_week5.setSelected(true); break;
                default: break;
            }
        }

        return m_rootView;
    }

    /**
     * Closes by running the activity's back-press handling instead of removing the fragment
     * itself. The background tap and a successful save both come through here.
     */
    public void close() {
        MainActivity.getInstance().onBackPressed();
    }

    @Override
    public void finalize() {
        Log.i("popupManuellSeries", "popupManuellSeries zerstört" );
    }

    @Override
    public void onDownloadManagerThreadDone(final String result, final JSONObject json,
                                            final int requestId, final int requestCode) {
        // Posting to the main looper makes onActivityResult run on the UI thread whatever thread
        // delivers the callback, which matters because it changes views and fragments. The parsed
        // json argument is not passed on; the raw result string is parsed again there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(requestCode, result);
            }
        });
    }

    /**
     * Keeps the caller's object itself, not a copy, so later changes to it by the caller show up
     * in what onCreateView and Save read.
     */
    public void setItem(JSONObject json) {
        m_item = json;
    }

}
