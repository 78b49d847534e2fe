/*
 * Shows a popup over the current screen for scheduling a recording on the channel held in m_item:
 * the user picks a date and a start and end time through picker dialogs, types a title and chooses
 * a genre, then saves. Saving checks the dd.mm.yyyy and hh:mm texts, moves the end date one day
 * ahead when the end time is earlier than the start, and sends a recordBroadcast request through
 * DownloadManagerThread with this fragment as listener. The reply is reposted to the main looper
 * and handled in onActivityResult, which either closes the popup and stacks a timed
 * popupInfoMeldung in the same container or shows an error dialog. setItem supplies m_item, and
 * the static instance lives from onCreateView until close.
 */
package de.fenrorel.player;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class popupAufnahmePlanen extends Fragment implements DownloadManagerThreadListener {

    private View m_rootView;
    private View m_bg_view;
    private View m_bg_popup;
    private TextView m_title;
    private TextView m_datum;
    private TextView m_timeFrom;
    private TextView m_timeTill;
    private EditText m_name;
    private Button m_btnSave;
    private Spinner m_comboGenre;
    private psitemAdapter m_genreAdapter;
    private DatePickerDialog m_datePickerDialog;
    private ProgressBar m_progress_bar;

    /**
     * Channel JSON from setItem: its "name" is appended to the title in onCreateView and its "id"
     * is sent as channelId when saving.
     */
    public JSONObject m_item;

    /**
     * Static handle to the open popup, set in onCreateView and cleared in close, so getInstance
     * returns null once the popup has been closed that way.
     */
    private static popupAufnahmePlanen instance;

    public static popupAufnahmePlanen getInstance() {
        return instance;
    }

    /**
     * Clears the static handle before popping, so code that calls getInstance during or after the
     * back press no longer reaches this popup.
     */
    public void close()
    {
        instance = null;
        MainActivity.getInstance().onBackPressed();
    }

    @Override
    public void finalize()
    {
        Log.i("popupAufnahmePlanen","popupAufnahmePlanen zerstört");
    }

    public void setItem(JSONObject item)
    {
        m_item = item;
    }


    /**
     * Refreshes the spinner after the shared genre list on MainActivityMiniPlayer has changed;
     * m_genreAdapter is only assigned in onCreateView, so this needs the view to have been
     * created.
     */
    public void genresUpdated()
    {
        m_genreAdapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        instance = this;
        Log.i("popupAufnahmePlanen","popupAufnahmePlanen onCreateView");

        m_rootView = inflater.inflate(R.layout.popup_aufnahmeplanen, container, false);
        m_btnSave = m_rootView.findViewById(R.id.save);
        m_datum = m_rootView.findViewById(R.id.datum);
        m_timeFrom = m_rootView.findViewById(R.id.timeFrom);
        m_timeTill = m_rootView.findViewById(R.id.timeTill);
        m_title = m_rootView.findViewById(R.id.titel);
        m_name = m_rootView.findViewById(R.id.name);
        m_progress_bar = m_rootView.findViewById(R.id.activityIndicator);
        // Kept hidden until a save request is in flight; onActivityResult hides it again.
        m_progress_bar.setVisibility(View.GONE);

        // Genre ComboBox Spinner

        try {
            // Das erste Elment ist für "kein Genre"
            if (MainActivityMiniPlayer.getInstance().m_genreList.isEmpty())
                MainActivityMiniPlayer.getInstance().m_genreList.add(new JSONObject("{ \"name\": \"Genre wählen\", \"id\":0}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        m_comboGenre = m_rootView.findViewById(R.id.spinner_genre);

        // The adapter wraps the shared list itself rather than a snapshot, so genres added to it
        // later show up once genresUpdated calls notifyDataSetChanged.
        m_genreAdapter = new psitemAdapter(this.getActivity(), MainActivityMiniPlayer.getInstance().m_genreList, MainActivityMiniPlayer.getInstance(), RequestCode.REQ_ListGenreMiniPlayer);
        m_genreAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_comboGenre.setAdapter(m_genreAdapter);
        // Starts on the first row, the "Genre wählen" placeholder whenever it was added above;
        // false selects it without animation.
        m_comboGenre.setSelection(0, false);


        // Any exception here, including m_item being null or lacking "name", is swallowed and the
        // title keeps its layout text.
        try {
            String name = m_item.getString("name");
            m_title.setText(m_title.getText() + " " + name);
        }
        catch(Exception ex) {}



        m_bg_popup = m_rootView.findViewById(R.id.popupWnd);
        // Giving the popup body a listener makes it clickable, so taps on it are consumed there
        // and do not count as taps on the background view, which closes the popup.
        m_bg_popup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });


        m_bg_view = m_rootView.findViewById(R.id.popupBackground);
        // A tap outside the popup body closes it without saving.
        m_bg_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });

        // Button gedrückt (Aufnahme speichern)
        m_btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Read first: a missing "id" throws a JSONException that jumps to the outer
                    // catch and ends the save silently, with no request and no spinner.
                    String id = m_item.getString("id");

                    String sDatum = m_datum.getText().toString();     // dd.mm.yyyy
                    String[] sDate = sDatum.split("\\.");
                    // Anything other than three dot-separated parts marks the date red and aborts
                    // before any request is built.
                    if (sDate.length != 3)
                    {
                        m_datum.setTextColor(Color.RED);
                        return;
                    }

                    // Reorders the picker's dd.mm.yyyy into yyyymmdd by concatenation; the picker
                    // pads day and month, which keeps this at eight characters.
                    String sStartDatum = sDate[2] + sDate[1] + sDate[0];
                    String sEndDatum = sStartDatum;

                    String sTimeFrom = m_timeFrom.getText().toString();   // hh:mm
                    String[] sStartTime = sTimeFrom.split("\\:");
                    String sTimeTill = m_timeTill.getText().toString();
                    String[] sEndTime = sTimeTill.split("\\:");
                    // Both times are split before either is checked; if both are malformed only
                    // the start field turns red, because it is checked first.
                    if (sStartTime.length != 2)
                    {
                        m_timeFrom.setTextColor(Color.RED);
                        return;
                    }
                    if (sEndTime.length != 2)
                    {
                        m_timeTill.setTextColor(Color.RED);
                        return;
                    }

                    // Joining hours and minutes gives hhmm as an integer, which compares
                    // chronologically within a day: "22:30" gives 2230 and "01:15" gives 115, so
                    // 2230 > 115 marks the recording as running past midnight. Equal times are not
                    // greater, so the end stays on the start day.
                    int iFrom = Integer.parseInt(sStartTime[0] + sStartTime[1]);
                    int iTill = Integer.parseInt(sEndTime[0] + sEndTime[1]);
                    if (iFrom > iTill)
                    {
                        // Aufnahme geht über 2 Tage
                        LocalDate laterDate = LocalDate.of(Integer.parseInt(sDate[2]), Integer.parseInt(sDate[1]), Integer.parseInt(sDate[0]));
                        // plusDays handles month and year rollover, and the yyyyMMdd pattern
                        // matches the layout of sStartDatum.
                        LocalDate nextDay = laterDate.plusDays(1);
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                        sEndDatum = nextDay.format(formatter);
                    }

                    // Parameter für recordBroadcast
                    JSONObject params = new JSONObject();
                    try
                    {
                        params.put("actionName", "recordBroadcast");
                        params.put("channelId", id);
                        // Timestamps take the form yyyyMMddHHmmss with the seconds fixed to "00";
                        // a start date plus "22" and "30" ends in "223000".
                        params.put("startTime", sStartDatum + sStartTime[0] + sStartTime[1] + "00");
                        params.put("endTime", sEndDatum + sEndTime[0] + sEndTime[1] + "00");
                        params.put("title", m_name.getText());
                        // The genre is sent as the spinner's selected item id, as reported by
                        // psitemAdapter, converted to a string.
                        params.put("genreId", String.valueOf(m_comboGenre.getSelectedItemId()));
                    }    catch (JSONException e) {
                        // A failed put is only logged; the request is still sent with whatever
                        // fields were already set.
                        e.printStackTrace();
                    }

                    // Each save creates a new thread object; the reply comes back to
                    // onDownloadManagerThreadDone carrying REQ_AddCloudRecording's ordinal as its
                    // request code.
                    DownloadManagerThread  thread = new DownloadManagerThread ();
                    thread.sendRequest(
                            params, popupAufnahmePlanen.this, 0, RequestCode.REQ_AddCloudRecording.ordinal());

                    if (m_progress_bar != null) {
                        m_progress_bar.setVisibility(View.VISIBLE);
                    }
                }
                catch(JSONException ex) {}

            }
        });


        // Setup dialog for selecting date for recording
        m_datum.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // get current date, month and year
                LocalDate now = LocalDate.now(); // today
                int year = now.getYear();
                int month = now.getMonthValue() - 1; // DatePickerDialog zählt Monate ab 0
                int day = now.getDayOfMonth();

                // date picker dialog
                m_datePickerDialog = new DatePickerDialog(popupAufnahmePlanen.this.getContext(),
                                                          new DatePickerDialog.OnDateSetListener()
                                                          {
                                                              @Override
                                                              public void onDateSet(DatePicker view,
                                                                                    int year,
                                                                                    int monthOfYear,
                                                                                    int dayOfMonth)
                                                              {
                                                                  // set day of month , month and year value in the edit text
                                                                  // adde eine 0  wenn nötig
                                                                  StringBuilder sDatum = new StringBuilder().append(dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth);
                                                                  sDatum.append(".");
                                                                  int m = monthOfYear + 1;
                                                                  sDatum.append(m > 9 ? m : ("0" + m)).append(".").append(year);

                                                                  m_datum.setText(sDatum.toString());
                                                              }
                                                          },
                                                          year,
                                                          month,
                                                          day);
                m_datePickerDialog.show();
            }
        });

        // Setup time picker dialog for the start time of the recording
        m_timeFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // get current hour and minute
                LocalDateTime now = LocalDateTime.now(); // now
                org.threeten.bp.LocalTime time = now.toLocalTime();
                int hour = time.getHour();
                int minute = time.getMinute();

                // The dialog opens at the current time in 24-hour mode (the final true), so no
                // AM/PM text reaches the hh:mm parsing in save.
                TimePickerDialog timePicker = new TimePickerDialog(popupAufnahmePlanen.this.getContext(),
                                                                   android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                                                                   new TimePickerDialog.OnTimeSetListener()
                                                                   {
                                                                       @Override
                                                                       public void onTimeSet(TimePicker view,
                                                                                             int hourOfDay,
                                                                                             int min)
                                                                       {
                                                                           // Padding keeps hours and minutes at two digits
                                                                           // each. Without it, 9:05 would be written as "9:5",
                                                                           // the save code would read it as 95, and the
                                                                           // timestamp would come out two digits short.
                                                                           StringBuilder sZeit = new StringBuilder().append(hourOfDay > 9 ? hourOfDay : "0" + hourOfDay );
                                                                           sZeit.append(":").append(min > 9 ? min : ("0" + min));
                                                                           m_timeFrom.setText(sZeit.toString());
                                                                       }
                                                                   }, hour, minute, true);
                timePicker.setTitle("Select Time");
                timePicker.show();
            }
        });

        // Setup time picker dialog for the end time of the recording
        m_timeTill.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // get current hour and minute
                LocalDateTime now = LocalDateTime.now(); // now
                org.threeten.bp.LocalTime time = now.toLocalTime();
                int hour = time.getHour();
                int minute = time.getMinute();

                // Same dialog as for the start time, but its result is written to the end-time
                // field.
                TimePickerDialog timePicker = new TimePickerDialog(popupAufnahmePlanen.this.getContext(),
                                                                   android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                                                                   new TimePickerDialog.OnTimeSetListener()
                                                                   {
                                                                       @Override
                                                                       public void onTimeSet(TimePicker view,
                                                                                             int hourOfDay,
                                                                                             int min)
                                                                       {
                                                                           StringBuilder sZeit = new StringBuilder().append(hourOfDay > 9 ? hourOfDay : "0" + hourOfDay);
                                                                           sZeit.append(":").append(min > 9 ? min : ("0" + min));
                                                                           m_timeTill.setText(sZeit.toString());
                                                                       }
                                                                   }, hour, minute, true);
                timePicker.setTitle("Select Time");
                timePicker.show();
            }
        });

        return m_rootView;
    }

    /**
     * Posts the reply to the main looper, so onActivityResult, which changes views and shows
     * dialogs, runs on the main thread whichever thread calls this listener.
     */
    @Override
    public void onDownloadManagerThreadDone(final String resp,
                                            JSONObject json_body,
                                            int request_id,
                                            final int request_code)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run()
            {
                popupAufnahmePlanen.this.onActivityResult(request_code, resp);
            }
        };

        mainHandler.post(myRunnable);
    }


    /**
     * A method of this class with its own (int, String) signature, not the Fragment
     * onActivityResult(int, int, Intent) callback; it is only reached through the post above.
     */
    public void onActivityResult(int reqCode, String result) {
        m_progress_bar.setVisibility(View.GONE);
        if (getView() == null)   // closed before the reply came: nothing left to show it in
            return;

        //  Aufnahme einplanen
        if (reqCode == RequestCode.REQ_AddCloudRecording.ordinal() && result != null)
        {
            try {

                JSONObject resp = new JSONObject(result);
                // The status picks the outcome: 0 means planned, 2 and 3 have their own messages,
                // and any other value gets the generic error. A reply without "status" throws a
                // JSONException, which is only logged.
                int iRes = resp.getInt("status");

                AlertDialog.Builder builder;
                switch (iRes)
                {
                    case 0:
                        // The container id is read before close() pops this popup, so the
                        // confirmation is added to the same container the planner occupied.
                        int id = ((ViewGroup) getView().getParent()).getId();
                        close();

                        popupInfoMeldung nachricht = new popupInfoMeldung();
                        nachricht.m_msg_title = "";
                        // The confirmation closes itself after 2000 ms; its empty title makes
                        // popupInfoMeldung hide the title row.
                        nachricht.m_close_timer = 2000;
                        nachricht.m_msg_text = getString(R.string.recording_planned_txt);
                        FragmentManager m = MainActivity.getInstance().getSupportFragmentManager();

                        FragmentTransaction t = m.beginTransaction();
                        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
                        t.add(id, nachricht);
                        // Being on the back stack lets the confirmation's own close, which goes
                        // through onBackPressed, pop it again.
                        t.addToBackStack(null);
                        t.commit();
                        break;
                    // Placing default before cases 2 and 3 does not matter, because a switch
                    // matches case labels regardless of their order; default catches every status
                    // other than 0, 2 and 3.
                    default:
                        builder = new AlertDialog.Builder(this.getContext()).setTitle("Fehler");
                        builder.setMessage("Fehler beim einplanen der Aufnahme");
                        builder = builder.setNegativeButton(android.R.string.ok, null);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                        break;
                    case 2:
                        builder = new AlertDialog.Builder(this.getContext()).setTitle("Fehler");
                        builder.setMessage("Fehler beim einplanen der Aufnahme\nAnmeldung fehlgeschlagen");
                        builder = builder.setNegativeButton(android.R.string.ok, null);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                        break;
                    case 3:
                        builder = new AlertDialog.Builder(this.getContext()).setTitle("Fehler");
                        builder.setMessage("Fehler beim einplanen der Aufnahme\nDein Konto is gesperrt");
                        builder = builder.setNegativeButton(android.R.string.ok, null);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                        break;
                }

            }
            catch (JSONException e) { e.printStackTrace(); }
        }
    }



}
