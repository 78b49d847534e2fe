/*
 * Shows one broadcast or cloud recording and lets the user schedule it, change or stop its
 * recording, download it or play it. Each button builds a JSON request with an actionName and
 * sends it through a new DownloadManagerThread, passing this fragment and a RequestCode ordinal.
 * The reply is posted to the main thread and dispatched by that code. Most change replies call
 * setItem again, so the screen reloads from the server instead of patching local state. The click
 * handlers read state that setItem and showDetailItem keep in m_item, m_detail_item and the m_is_*
 * flags. The fragment registers as a download listener when its view is built and unregisters on
 * detach or when a download of its item ends.
 */
package de.fenrorel.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.chrono.ChronoLocalDateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one broadcast or cloud recording. setItem stores the list entry and requests
 * its full detail. The reply, REQ_DetailBroadcast, fills m_detail_item, and showDetailItem then sets
 * which buttons and symbols show. Server replies arrive through onDownloadManagerThreadDone, and
 * download progress arrives through CloudrecordingManager callbacks.
 */
public class MainActivityBroadcastDetails extends Fragment implements ResultReceiver, CloudRecordingManagerListener, DownloadManagerThreadListener
{
    private View m_rootView;
    private Button m_btnRec;
    private Button m_btnListen;
    private Button m_btnSerie;
    private Button m_btnDownload;
    private ProgressBar m_list_progress_bar;
    /**
     * Entry handed to setItem; it is reused to reload the detail after a recording change and is
     * passed to the manual-series popup.
     */
    private JSONObject m_item;
    /**
     * Full detail from the server reply, tagged with item_type; it stays null until the first
     * detail reply arrives, and every button handler reads its id.
     */
    private JSONObject m_detail_item;
    /**
     * Set when adding a cloud recording succeeds, so the next showDetailItem can offer recording
     * the remaining parts; showDetailItem clears it after showing that offer.
     */
    private boolean m_recording_added;
    private boolean m_is_multipart = false;
    private boolean m_is_manuel_recording = false;
    private boolean m_is_regular_recording = false;
    private boolean m_is_activeRecording = false;
    /**
     * Chosen by setItem from the entry's item_type; it decides which detail request is sent, which
     * reply key is parsed and which JSON fields showDetailItem reads.
     */
    private boolean m_is_recording;

    private ViewGroup m_content;

    private ImageView m_image;
    private TextView m_title;
    private TextView m_station;
    private TextView m_genre;
    private TextView m_description;
    private TextView m_status_text;
    private Activity m_activity;

    private ImageView sym_planned;
    private Space sym_planned_space;
    private ImageView sym_warning;
    private Space sym_warning_space;
    private ImageView sym_active_recording;
    private Space sym_active_space;
    private ImageView sym_regular_recording;
    private Space sym_regular_recording_space;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Reset on every view creation, so a recreated view does not repeat the multipart offer.
        m_recording_added = false;

        m_rootView = inflater.inflate(R.layout.fragment_broadcastdetails, container, false);

        m_content = (ViewGroup) m_rootView.findViewById(R.id.content);
        // Kept invisible until showDetailItem runs, so half-filled views are not shown while the
        // detail request is pending.
        m_content.setVisibility(View.INVISIBLE);

        m_list_progress_bar = m_rootView.findViewById(R.id.activityIndicator);
        m_image = m_rootView.findViewById(R.id.image);
        m_title = m_rootView.findViewById(R.id.title);
        m_station = m_rootView.findViewById(R.id.station);
        m_genre = m_rootView.findViewById(R.id.genre);
        m_description = m_rootView.findViewById(R.id.description);

        final MainActivityBroadcastDetails self = this;

        m_btnRec = m_rootView.findViewById(R.id.aufnehmen);
        m_btnRec.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String id = "";
                try {
                    id = m_detail_item.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Any "###" in the id is collapsed to a single "#" before it is sent as
                // broadcastId; for example "a###b" becomes "a#b".
                if (id.indexOf("###") != -1)
                    id = id.replace("###", "#");

                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("actionName", "recordBroadcast");
                    parameters.put("broadcastId", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DownloadManagerThread dmt = new DownloadManagerThread();
                // The reply comes back with REQ_AddCloudRecording and is handled in onActivityResult.
                dmt.sendRequest(parameters, self, 0, RequestCode.REQ_AddCloudRecording.ordinal());
                m_list_progress_bar.setVisibility(View.VISIBLE);
            }
        });

        m_btnSerie = m_rootView.findViewById(R.id.series);
        m_btnSerie.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                JSONObject parameters;
                DownloadManagerThread dmt;
                // The branches are checked in this order, so a running recording is offered to
                // stop even if it also belongs to a series. Stopping sets endTime to NOW, a
                // regular recording has its periodic setting cleared to NONE, a manual recording
                // opens the series popup instead of sending a request, and any other recording is
                // switched to SERIES.
                if (m_is_activeRecording) {
                    parameters = new JSONObject();
                    try {
                        String id = m_detail_item.getString("id");
                        parameters.put("actionName", "changeRecording");
                        parameters.put("id", id);
                        parameters.put("endTime", "NOW");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dmt = new DownloadManagerThread();
                }
                else if (m_is_regular_recording) {
                    parameters = new JSONObject();
                    try {
                        String id = m_detail_item.getString("id");
                        parameters.put("actionName", "changeRecording");
                        parameters.put("id", id);
                        parameters.put("periodic", "NONE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dmt = new DownloadManagerThread();
                }
                else if (m_is_manuel_recording) {
                    popupManuellSeries popup = new popupManuellSeries();
                    popup.setItem(m_item);
                    FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                    // The popup is added to the same container that holds this fragment and goes
                    // on the back stack, so Back closes it and returns here.
                    fragmentTransaction.add(((ViewGroup) getView().getParent()).getId(), popup);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Returns early because the popup sends no request here, so the progress bar
                    // must not be shown.
                    return;
                }
                else
                {
                    parameters = new JSONObject();
                    try {
                        String id = m_detail_item.getString("id");
                        parameters.put("actionName", "changeRecording");
                        parameters.put("id", id);
                        parameters.put("periodic", "SERIES");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dmt = new DownloadManagerThread();
                }
                // All three change branches share REQ_ChangeRecording, whose reply reloads the
                // item through setItem.
                dmt.sendRequest(parameters, self, 0, RequestCode.REQ_ChangeRecording.ordinal());
                m_list_progress_bar.setVisibility(View.VISIBLE);
            }
        });

        m_btnDownload = m_rootView.findViewById(R.id.download);
        m_btnDownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Both runnables are posted to the UI thread in order, so the button shows "..."
                // before the download starts and progress callbacks overwrite it later.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_btnDownload.setText("...");
                    }
                });
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // listens again after a failed download removed it, but only once
                        CloudrecordingManager.getInstance().removeListener(self);
                        CloudrecordingManager.getInstance().addListener(self);
                        CloudrecordingManager.getInstance().startDownload(m_detail_item);
                    }
                });
            }
        });

        m_btnListen = m_rootView.findViewById(R.id.listen);
        m_btnListen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (m_detail_item != null) {
                    try {
                        String item_type = m_detail_item.getString("item_type");
                        if (item_type == "broadcast") {
                            String senderId = m_detail_item.getString("channelId");

                            JSONObject call_item = new JSONObject();
                            try {
                                call_item.put("actionName", "getStationDetail");
                                call_item.put("id", senderId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            DownloadManagerThread dmt = new DownloadManagerThread();
                            dmt.sendRequest(call_item, self, 0, RequestCode.REQ_DetailChannel.ordinal());
                            m_list_progress_bar.setVisibility(View.VISIBLE);

                        } else {
                            String id = m_detail_item.getString("id");
                            JSONObject item = MySettings.getInstance().getLocalRecordingByCloudrecordingId(id);
                            MainActivityMiniPlayer.getInstance().setContent(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        sym_planned = m_rootView.findViewById(R.id.imgPlanned);
        sym_planned_space = m_rootView.findViewById(R.id.imgPlannedSpace);
        sym_warning = m_rootView.findViewById(R.id.imgPlannedWarning);
        sym_warning_space = m_rootView.findViewById(R.id.imgPlannedWarningSpace);
        sym_active_recording = m_rootView.findViewById(R.id.imgActiveRecording);
        sym_active_space = m_rootView.findViewById(R.id.imgActiveRecordingSpace);
        sym_regular_recording = m_rootView.findViewById(R.id.imgPlannedRegular);
        sym_regular_recording_space = m_rootView.findViewById(R.id.imgPlannedRegularSpace);
        m_status_text = m_rootView.findViewById(R.id.status_txt);

        // Hidden here so that setItem or a pending request can show it again; a reused detail
        // needs no spinner.
        if (m_list_progress_bar != null)
            m_list_progress_bar.setVisibility(View.GONE);

        // When setItem ran before the fragment had an activity, no request went out and
        // m_detail_item is still null, so the request is made now. When the view is rebuilt with a
        // detail already loaded, it is shown again without a new request.
        if (m_detail_item == null && m_item != null) {
            setItem(m_item);
        }
        else
            showDetailItem();

        // Pairs with the removal in onDetach; progress for this item's id is filtered in
        // onUpdateDownloadProgress.
        CloudrecordingManager.getInstance().addListener(this);

        return m_rootView;
    }

    @Override
    public void onDetach() {
        // Stops download callbacks from reaching a fragment that has left its activity.
        CloudrecordingManager.getInstance().removeListener(this);
        super.onDetach();
    }

    @Override
    public void onUpdateDownloadProgress() {
        if (m_detail_item == null)
            return;
        try {
            // Progress is looked up by this item's id. -1 means nothing to show and is skipped, 0
            // to 100 is shown as a percentage (42 gives "42 %"), and any other value shows "?? %".
            // m_activity is the activity captured by setItem.
            final int progress = CloudrecordingManager.getInstance().getProgress(m_detail_item.getString("id"));
            if (progress != -1) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress >= 0 && progress <= 100)
                            m_btnDownload.setText(Integer.toString(progress) + " %");
                        else
                            m_btnDownload.setText("?? %");
                        m_btnDownload.invalidate();
                    }
                });
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onDownloadDone(String id) {
        try {
            // Events for other downloads are ignored by comparing ids. Any exception, including
            // m_detail_item still being null, is swallowed, so the view stays unchanged.
            String self_id = m_detail_item.getString("id");
            if (self_id.equals(id)) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a finished download the item has a local copy, so the download
                        // button gives way to the listen button, matching what showDetailItem
                        // shows for an item found in local recordings.
                        m_btnDownload.setVisibility(View.GONE);
                        m_btnListen.setVisibility(View.VISIBLE);
                    }
                });
                // Unregisters once this item's download ends; the download button registers again
                // before the next attempt.
                CloudrecordingManager.getInstance().removeListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDownloadError(String id) {
        try {
            String self_id = m_detail_item.getString("id");
            if (self_id.equals(id)) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_btnDownload.setText("Fehler beim Herunterladen");
                    }
                });
                // Leaves the error text on the button and stops listening; a new click replaces
                // the text with "..." and registers again.
                CloudrecordingManager.getInstance().removeListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDownloadErrorNoDir(String id) {
        try {
            String self_id = m_detail_item.getString("id");
            if (self_id.equals(id)) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the button label, because the download never started and "..."
                        // would otherwise stay.
                        m_btnDownload.setText(R.string.herunterladen);
                    }
                });
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(R.string.herunterladen);
                String message = "Du hast noch kein Zielverzeichnis festgelegt.\nIn den Einstellungen jetzt Verzeichnis auswählen?";
                alertDialog.setMessage(message);
                // The neutral button opens the settings screen in the main fragment container and
                // puts it on the back stack, so Back returns to this detail.
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fragment_container, new MainActivitySettings());
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Später",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // The dialog is shown on the UI thread because this callback may come from the
                // download code's own thread.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.show();
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDownloadManagerThreadDone(final String resp, JSONObject parameters, int request_id, final int request_code) {
        // Network replies arrive off the main thread, and every branch of onActivityResult touches
        // views, so it is posted to the main looper; only the request code and response text are
        // forwarded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(request_code, resp);
            }
        });
    }

    /**
     * Dispatches on the request code passed to sendRequest: REQ_DetailBroadcast for the detail,
     * REQ_DetailChannel for station detail, REQ_ChangeRecording for changing a recording and
     * REQ_AddCloudRecording for adding one. Any other code only hides the
     * progress bar.
     */
    public void onActivityResult(final int request_code, String resp)
    {
        // Hidden first for every reply, including failed ones, so a parse error does not leave the
        // spinner running.
        m_list_progress_bar.setVisibility(View.GONE);

        if (request_code == RequestCode.REQ_DetailBroadcast.ordinal()) {
            try {
                JSONObject jsonObject = new JSONObject(resp);
                // The reply holds the detail under "recording" or "broadcast" depending on which
                // request setItem sent. The item_type tag added here is what the listen button and
                // a later setItem read back.
                if (m_is_recording) {
                    m_detail_item = jsonObject.getJSONObject("recording");
                    m_detail_item.put("item_type", "recording");
                } else {
                    m_detail_item = jsonObject.getJSONObject("broadcast");
                    m_detail_item.put("item_type", "broadcast");
                }
                showDetailItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (request_code == RequestCode.REQ_DetailChannel.ordinal()) {
            try {
                JSONObject detail = new JSONObject(resp);
                // Tagged as a station so that the mini player treats it as a live channel.
                detail.put("item_type", "station");
                MainActivityMiniPlayer.getInstance().setContent(detail);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (request_code == RequestCode.REQ_ChangeRecording.ordinal()) {
            m_list_progress_bar.setVisibility(View.GONE);
            // Reloads the detail from the unchanged entry, so status, series symbol and button
            // texts reflect the server's new state.
            setItem(m_item);
            return;
        }
        if (request_code == RequestCode.REQ_AddCloudRecording.ordinal()) {
            m_list_progress_bar.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(resp);
                int rc_status = jsonObject.getInt("status");
                if (rc_status == 0) { //Einplanen hat geklappt
                    m_recording_added = true;
                    JSONObject recording = jsonObject.getJSONObject("recording");
                    recording.put("item_type", "recording");
                    // Switching to the returned recording makes setItem request recording detail
                    // instead of broadcast detail; because m_recording_added is set, the multipart
                    // offer can follow once that detail is shown.
                    setItem(recording);
                } else if (rc_status == 2) { //User is not crosslinked
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle("Radio-Cloud");
                    String message = "Du bist nicht mit deiner Radio-Cloud verbunden.\nIn den Einstellungen jetzt die Verbindung herstellen?";
                    alert.setMessage(message);
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            //Go to settings
                            dialog.dismiss();

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragment_container, new MainActivitySettings());
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Später", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                } else if (rc_status == 3) { //User account is blocked
                    String msg = "Fehler beim einplanen der Aufnahme";
                    msg += "\nDein Konto is gesperrt";
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                            .setTitle("Fehler");
                    dialog.setMessage(msg);
                    dialog = dialog.setNegativeButton(android.R.string.ok, null);
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void showDetailItem()
    {
        // Made visible even when there is no detail yet, so the empty layout replaces the initial
        // invisible state.
        m_content.setVisibility(View.VISIBLE);

        if (m_detail_item == null)
            return;

        try {
            String numberOfParts = "", currentPart;
            // Both part fields are read together. If numberOfParts exists but currentPart does
            // not, numberOfParts keeps its value and currentPart becomes empty; if numberOfParts
            // is missing, both stay empty.
            try {
                numberOfParts = m_detail_item.getString("numberOfParts");
                currentPart = m_detail_item.getString("currentPart");
            } catch (JSONException e) {
                currentPart = "";
            }
            String start_str, end_str;
            ChronoLocalDateTime<?> startTime, endTime;
            if (m_is_recording)
            {
                RequestManager request_manager = Glide.with(this);
                com.bumptech.glide.request.RequestOptions request_options = new com.bumptech.glide.request.RequestOptions()
                        .placeholder(R.drawable.icon_fenrorel)
                        .error(R.drawable.broken_link);
                request_manager.applyDefaultRequestOptions(request_options);
                // Recording replies carry a relative image path that is prefixed with the site
                // host; broadcast replies carry a full logo URL.
                String img_url = "https://www.fenrorel.de" + m_detail_item.getString("bild");
                request_manager.load(img_url).into(m_image);

                String title = m_detail_item.getString("title");
                m_title.setText(title);

                start_str = m_detail_item.getString("startTime");
                end_str = m_detail_item.getString("endTime");

                startTime = MainActivity.LocalDateTimeFromString(start_str);
                endTime = MainActivity.LocalDateTimeFromString(end_str);

                // Recordings have start and end but no duration, so the duration in seconds is
                // their difference in UTC epoch seconds; 10:00 to 11:30 gives 5400.
                int duration = (int) (endTime.toEpochSecond(ZoneOffset.UTC) - startTime.toEpochSecond(ZoneOffset.UTC));
                start_str = MainActivity.dateStringToDisplayTime(start_str, duration);

                m_station.setText(m_detail_item.getString("channelName"));
            }
            else
            {
                RequestManager request_manager = Glide.with(this);
                com.bumptech.glide.request.RequestOptions request_options = new com.bumptech.glide.request.RequestOptions()
                        .placeholder(R.drawable.icon_fenrorel)
                        .error(R.drawable.broken_link);
                request_manager.applyDefaultRequestOptions(request_options);
                String img_url = m_detail_item.getString("logo");
                request_manager.load(img_url).into(m_image);

                String title = m_detail_item.getString("name");
                m_title.setText(title);

                start_str = m_detail_item.getString("datetime");
                startTime = MainActivity.LocalDateTimeFromString(start_str);

                int duration = m_detail_item.getInt("duration");
                start_str = MainActivity.dateStringToDisplayTime(start_str, duration);

                m_station.setText(m_detail_item.getString("senderName"));
            }

            String genre_str = broadcastsAdapter.getRecordingGenreString(m_detail_item);
            m_genre.setText(genre_str);
            // The description is HTML and is reduced to plain text. A JSON null reaches here as
            // the text "null" and is turned into an empty description.
            String desc_str = Html.fromHtml(m_detail_item.getString("description")).toString();
            if (desc_str.matches("null"))
                desc_str = "";

            if (!numberOfParts.isEmpty() && !numberOfParts.equals("null")) {
                // For more than one part, a part label is put in front of the description;
                // numberOfParts "3", currentPart "2" and description "Foo" give "Teil 2/3 | Foo".
                if (Integer.parseInt(numberOfParts) > 1) {
                    String part_str = "Teil " + currentPart + "/" + numberOfParts;
                    if (desc_str.length() > 0)
                        part_str += " | " + desc_str;
                    desc_str = part_str;
                    m_is_multipart = true;
                }
            }

            // The display time and description are shown together in one text view, separated by a
            // blank line.
            String info_str = start_str + "\n" + "\n" + desc_str;
            m_description.setText(info_str);

            // Broadcasts have no recording status, so -99 is passed for them to the status text
            // lookup.
            int rc_status = -99;
            if (m_is_recording)
                rc_status = m_detail_item.getInt("status");
            m_status_text.setText(broadcastsAdapter.getRecordingStatusText(rc_status));

            boolean is_activeRecording;
            if (m_is_recording)
                is_activeRecording = recordingStatus.RC_JOB_STATUS_RUNNING == recordingStatus.fromInteger(rc_status) ||
                        recordingStatus.RC_JOB_STATUS_POSTPROCESSING == recordingStatus.fromInteger(rc_status);
            else
                is_activeRecording = false;

            sym_active_recording.setVisibility(is_activeRecording ? View.VISIBLE : View.GONE);
            sym_active_space.setVisibility(is_activeRecording ? View.VISIBLE : View.GONE);

            // A recording counts as planned when its status is planned or done; a broadcast counts
            // as planned when its optional "scheduled" flag is true, and has() avoids an exception
            // when that flag is absent.
            boolean is_planed;
            if (m_is_recording)
                is_planed = recordingStatus.RC_JOB_STATUS_PLANNED == recordingStatus.fromInteger(rc_status) ||
                        recordingStatus.RC_JOB_STATUS_DONE == recordingStatus.fromInteger(rc_status);
            else
                is_planed = m_detail_item.has("scheduled") && m_detail_item.getBoolean("scheduled");

            boolean has_warning;
            if (m_is_recording)
                has_warning = broadcastsAdapter.getRecordingWarning(rc_status);
            else
                has_warning = false;

            // The warning symbol takes the place of the planned symbol, so at most one of the two
            // shows; each symbol's spacer follows its visibility.
            sym_planned.setVisibility(is_planed && !has_warning ? View.VISIBLE : View.GONE);
            sym_planned_space.setVisibility(is_planed && !has_warning ? View.VISIBLE : View.GONE);

            sym_warning.setVisibility(has_warning ? View.VISIBLE : View.GONE);
            sym_warning_space.setVisibility(has_warning ? View.VISIBLE : View.GONE);

            m_is_activeRecording = is_activeRecording;

            // A missing groupId falls back to 0, which marks the recording as not regular.
            int group_id;
            try {
                group_id = m_detail_item.getInt("groupId");
            } catch (JSONException e) {
                group_id = 0;
            }

            String id = "";
            String broadcast_id;
            // If "id" is missing, both id and broadcast_id end up empty; if only "broadcast_id" is
            // missing, id is kept and broadcast_id becomes empty.
            try {
                id = m_detail_item.getString("id");
                broadcast_id = m_detail_item.getString("broadcast_id");
            } catch (JSONException e) {
                broadcast_id = "";
            }
            // With no usable broadcast_id, an id without any "#" marks a manual recording; an
            // empty id splits into one part and also counts as manual.
            if (broadcast_id.equals("") || broadcast_id.equals("null") || broadcast_id.equals("0")) {
                //Manuelle Aufnahme
                String[] spl = id.split("#");
                if (spl.length < 2)
                    m_is_manuel_recording = true;
            }

            m_is_regular_recording = m_is_recording && group_id != 0;

            sym_regular_recording.setVisibility(m_is_regular_recording ? View.VISIBLE : View.GONE);
            sym_regular_recording_space.setVisibility(m_is_regular_recording ? View.VISIBLE : View.GONE);

            // A download URL means a finished recording: without a local copy the download button
            // shows, and with one, listen shows instead. The record and listen buttons are hidden
            // first so that only one of the two is visible.
            if (!broadcastsAdapter.getRecordingDownloadUrl(m_detail_item).isEmpty()) {
                m_btnRec.setVisibility(View.GONE);
                m_btnListen.setVisibility(View.GONE);
                if (MySettings.getInstance().getLocalRecordingByCloudrecordingId(m_detail_item.getString("id")) == null)
                    m_btnDownload.setVisibility(View.VISIBLE);
                else {
                    m_btnDownload.setVisibility(View.GONE);
                    m_btnListen.setVisibility(View.VISIBLE);
                }
            } else {
                // A recording without a download URL offers neither record nor listen. A broadcast
                // can be recorded, and listen appears once its start is less than 15 minutes away
                // or already past. With a start of 20:00, at 19:50 the check uses 20:05 and shows
                // listen; at 19:40 it uses 19:55 and hides it.
                if (m_is_recording) {
                    m_btnRec.setVisibility(View.GONE);
                    m_btnListen.setVisibility(View.GONE);
                }
                else {
                    m_btnRec.setVisibility(View.VISIBLE);
                    m_btnListen.setVisibility(View.GONE);
                    LocalDateTime now = LocalDateTime.now();
                    if (now.plusMinutes(15L).isAfter(startTime))
                        m_btnListen.setVisibility(View.VISIBLE);
                    else
                        m_btnListen.setVisibility(View.GONE);
                }
                m_btnDownload.setVisibility(View.GONE);
            }

            // The series button shows for recordings that are not done. Its text follows the same
            // priority as its click handler: stop a running recording, then end a regular series,
            // then start a series.
            m_btnSerie.setVisibility(m_is_recording && !broadcastsAdapter.getRecordingDone(rc_status) ? View.VISIBLE : View.GONE);
            if (m_is_activeRecording)
                m_btnSerie.setText(R.string.aufname_abbrechen);
            else if (m_is_regular_recording)
                m_btnSerie.setText(R.string.txt_no_more_serie);
            else
                m_btnSerie.setText(R.string.txt_serie);

            // Offered only right after a recording was added and when the detail names a number of
            // parts; the flag is cleared below, so the reload caused by answering yes does not
            // show the offer again.
            if (m_recording_added && !numberOfParts.isEmpty() && !numberOfParts.equals("null")) { //Maybe Serie
                final MainActivityBroadcastDetails self = this;
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                        .setTitle("Mehrteiler");
                dialog.setMessage("Diese Aufnahme ist ein Mehrteiler.\nSollen alle zukünftigen Teile aufgenommen werden?");
                dialog = dialog
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                JSONObject parameters = new JSONObject();
                                try {
                                    String id = m_detail_item.getString("id");
                                    parameters.put("actionName", "changeRecording");
                                    parameters.put("id", id);
                                    parameters.put("periodic", "SERIES");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                DownloadManagerThread dmt = new DownloadManagerThread();
                                // Uses the same REQ_ChangeRecording path as the series button, so
                                // the reply reloads this screen.
                                dmt.sendRequest(parameters, self, 0, RequestCode.REQ_ChangeRecording.ordinal());
                                m_list_progress_bar.setVisibility(View.VISIBLE);
                            }})
                        .setNegativeButton(android.R.string.no, null);
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
                m_recording_added = false;
            }

        } catch (JSONException e) {
            // A missing required field ends the update here; views not yet set keep their previous
            // content and visibility.
            return;
        }
    }

    public void setItem(JSONObject item)
    {
        m_item = item;

        // Defaults to broadcast, so an entry without item_type is requested as a broadcast.
        m_is_recording = false;
        try {
            String type = item.getString("item_type");
            m_is_recording = type.equals("recording");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String id;
        try {
            id = item.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = "";
        }

        // m_activity is captured here for the download callbacks. Without an activity no request
        // is sent; onCreateView calls setItem again once the view exists.
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            m_activity = activity;
            JSONObject parameters = new JSONObject();
            try {
                // Recording detail is looked up by "id" with getRecordingDetail, broadcast detail
                // by "broadcastId" with getBroadcastDetail.
                String id_str = "broadcastId";
                if (m_is_recording) {
                    parameters.put("actionName", "getRecordingDetail");
                    id_str = "id";
                } else
                    parameters.put("actionName", "getBroadcastDetail");
                parameters.put(id_str, id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DownloadManagerThread dmt = new DownloadManagerThread();
            // Both recording and broadcast detail use REQ_DetailBroadcast. The reply is parsed
            // according to m_is_recording.
            dmt.sendRequest(parameters, this, 0, RequestCode.REQ_DetailBroadcast.ordinal());
            m_list_progress_bar.setVisibility(View.VISIBLE);
        }
    }
}
