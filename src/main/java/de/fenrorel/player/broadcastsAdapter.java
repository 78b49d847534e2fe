/*
 * Renders JSON broadcasts and recordings as list rows and offers static helpers for recording
 * titles, genres, statuses and download URLs. getView inflates a row or reuses one, reads the
 * ListView's checked positions through m_listview, then fills text, status symbols, a logo and,
 * for cloud recordings, a progress ring from the item at that position. The item_type string
 * chooses the branch: "recording", "local_recording", or any other value, handled as a plain
 * broadcast. getView also calls the public static helpers to derive the title, genre and warning
 * state.
 */
package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class broadcastsAdapter extends ArrayAdapter<JSONObject>
{
    /**
     * Caches a row's child views, found once when the row is inflated and kept as its tag so a
     * reused row skips findViewById. Each symbol ImageView has a paired Space that getView shows
     * or hides together with it.
     */
    public static class ViewHolder
    {
        public TextView name;
        public TextView info;
        public TextView genre;
        public ImageView image;
        public ImageView checkBox;
        public ImageView sym_playable;
        public Space sym_playable_space;
        public ImageView sym_active_recording;
        public Space sym_active_space;
        public ImageView sym_planned;
        public Space sym_planned_space;
        public ImageView sym_warning;
        public Space sym_warning_space;
        public ImageView sym_series_recording;
        public Space sym_series_space;
        public ProgressBar progressBar;
        public TextView progressText;
    }

    private final Context context;
    private final ArrayList<JSONObject> m_dataList;
    /**
     * Must be assigned before the list first asks for a row, because getView reads its checked
     * positions without checking the field for null.
     */
    public ListView m_listview;

    public broadcastsAdapter(Context context, ArrayList<JSONObject> dataList)
    {
        // getView builds every row from its own layout, so the -1 resource id is not used for rows
        // here; the same list is kept in m_dataList and read by position.
        super(context, -1, dataList);
        this.context = context;
        this.m_dataList = dataList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Layout-Reader
            rowView = inflater.inflate(R.layout.list_item_broadcastmy, parent, false);
            // ViewHolder to avoid findViewById
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) rowView.findViewById(R.id.image);
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.genre = (TextView) rowView.findViewById(R.id.genre);
            holder.info = (TextView) rowView.findViewById(R.id.info);
            holder.sym_playable = (ImageView) rowView.findViewById(R.id.imgPlayable);
            holder.sym_playable_space = (Space) rowView.findViewById(R.id.imgPlayableSpace);
            holder.sym_active_recording = (ImageView) rowView.findViewById(R.id.imgActiveRecording);
            holder.sym_active_space = (Space) rowView.findViewById(R.id.imgActiveRecordingSpace);
            holder.sym_planned = (ImageView) rowView.findViewById(R.id.imgPlanned);
            holder.sym_planned_space = (Space) rowView.findViewById(R.id.imgPlannedSpace);
            holder.sym_warning = (ImageView) rowView.findViewById(R.id.imgPlannedWarning);
            holder.sym_warning_space = (Space) rowView.findViewById(R.id.imgPlannedWarningSpace);
            holder.sym_series_recording = (ImageView) rowView.findViewById(R.id.imgSeriesRecording);
            holder.sym_series_space = (Space) rowView.findViewById(R.id.imgSeriesRecordingSpace);
            holder.checkBox = (ImageView) rowView.findViewById(R.id.checkBox);

            // The checkbox drawable is chosen only when a row is inflated, so a dark-mode change
            // reaches only rows inflated afterwards.
            boolean isDarkMode = MySettings.getInstance().getIsDarkMode();
            holder.checkBox.setImageResource(isDarkMode ? R.drawable.dark_selector_checkbox : R.drawable.light_selector_checkbox);

            rowView.setTag(holder);

            // Filling these after setTag still works, because the tag holds this same holder
            // object.
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.circularProgressbar);
            holder.progressText = (TextView) rowView.findViewById(R.id.circularProgressbarText);
        } else
        {
            rowView = convertView;
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Checked-Status checkBox
        SparseBooleanArray checked = m_listview.getCheckedItemPositions();
        // ListView returns null here when no choice mode is set, so the checkbox is hidden;
        // otherwise it is shown and selected from this position's checked flag.
        if (checked == null)
        {
            if (holder.checkBox.getVisibility() != View.GONE)
            {
                // Hiding is posted to the main looper, so it takes effect after this getView call
                // returns; the visibility check skips the post once the checkbox is already gone.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                });
            }
        } else
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setSelected(checked.get(position));
        }

        JSONObject obj = m_dataList.get(position);

        // Data from obj
        try
        {
            // Items that are not recordings get the fixed status 99 instead of reading a status
            // field, so they need no status key.
            boolean isRecording = obj.getString("item_type").equals("recording");
            boolean isLocalRecording = obj.getString("item_type").equals("local_recording");
            int cmStatus = !(isRecording || isLocalRecording) ? 99 : obj.getInt("status");

            // Title
            holder.name.setText(!(isRecording || isLocalRecording) ? obj.getString("name") : getRecordingTitle(obj));
            // Date + Time
            String dateStr = obj.getString("startTime");
            String timeStr = MainActivity.dateStringToDisplayTime(dateStr, 0);
            holder.info.setText(timeStr);
            // Genre
            String genre = (isRecording) ? getRecordingGenreString(obj) : obj.getString(isLocalRecording ? "genreText" : "genre");
            // org.json's getString turns a JSON null into the text null, so that case is shown as
            // an empty genre.
            if (genre.equals("null"))
                genre = "";
            holder.genre.setText(genre);

            // Symbols
            int groupId = 0;
            // groupId is optional; when it is missing it stays 0, and the recording then counts as
            // not part of a series.
            try
            {
                groupId = obj.getInt("groupId");
            } catch (JSONException e)
            { /* nop*/}
            boolean recordingSeries = isRecording && (groupId > 0);
            // Active means the status maps to running or postprocessing; only cloud recordings can
            // show the series or active symbols.
            boolean recordingActive = isRecording && (((recordingStatus.RC_JOB_STATUS_RUNNING == recordingStatus.fromInteger(cmStatus))) || (recordingStatus.RC_JOB_STATUS_POSTPROCESSING == recordingStatus.fromInteger(cmStatus)));
            // Playable is checked for every item type by looking up a local recording under this
            // item's id; a missing id throws and ends the row update in the outer catch.
            boolean playable = (MySettings.getInstance().getLocalRecordingByCloudrecordingId(obj.getString("id")) != null);

            holder.sym_playable.setVisibility(playable ? View.VISIBLE : View.GONE);
            holder.sym_playable_space.setVisibility(playable ? View.VISIBLE : View.GONE);
            holder.sym_active_recording.setVisibility(recordingActive ? View.VISIBLE : View.GONE);
            holder.sym_active_space.setVisibility(recordingActive ? View.VISIBLE : View.GONE);
            holder.sym_series_recording.setVisibility(recordingSeries ? View.VISIBLE : View.GONE);
            holder.sym_series_space.setVisibility(recordingSeries ? View.VISIBLE : View.GONE);

            // Broadcasts take scheduled from their own flag, while both recording kinds count as
            // scheduled when their status maps to planned.
            boolean scheduled = !(isRecording || isLocalRecording) ? obj.getBoolean("scheduled") : ((recordingStatus.RC_JOB_STATUS_PLANNED == recordingStatus.fromInteger(cmStatus)));
            boolean warning = getRecordingWarning(cmStatus);

            // A scheduled broadcast carrying a nested recording object takes that object's status,
            // so its warning follows the planned job. Example: scheduled true and recording.status
            // mapping to planned-but-capped give warning true, so the warning symbol shows and the
            // planned symbol stays hidden.
            if (scheduled && !isRecording && obj.has("recording"))
            {
                JSONObject recording = obj.getJSONObject("recording");
                cmStatus = recording.getInt("status");
            }

            // Only broadcasts recompute the warning from the possibly replaced status; both
            // recording kinds keep the warning computed from their own status.
            warning = !(isRecording || isLocalRecording) ? getRecordingWarning(cmStatus) : warning;

            // The planned and warning symbols never show together, because a warning hides the
            // planned symbol.
            holder.sym_planned.setVisibility((scheduled && !warning) ? View.VISIBLE : View.GONE);
            holder.sym_planned_space.setVisibility((scheduled && !warning) ? View.VISIBLE : View.GONE);
            holder.sym_warning.setVisibility(warning ? View.VISIBLE : View.GONE);
            holder.sym_warning_space.setVisibility(warning ? View.VISIBLE : View.GONE);

            // Logo
            if (isRecording)
            {
                // The placeholder shows while the image loads and the error drawable shows if
                // loading fails; the image path from bild is appended to a fixed host.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.icon_fenrorel)
                        .error(R.drawable.broken_link);
                RequestManager requestManager = Glide.with(getContext());
                requestManager.applyDefaultRequestOptions(options);
                requestManager.load("https://www.radio-portal" + ".example" + obj.getString("bild")).into(holder.image);

                // A value of -1 is treated as no progress, and the ring and text then become
                // INVISIBLE, keeping their layout space, unlike the symbols, which use GONE.
                // Example: p = 42 sets the bar to 42 and the text to 42%.
                int p = CloudrecordingManager.getInstance().getProgress(obj.getString("id"));
                if (p != -1)
                {
                    holder.progressBar.setProgress(p);
                    holder.progressText.setText(String.valueOf(p) + "%");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressText.setVisibility(View.VISIBLE);

                } else
                {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.progressText.setVisibility(View.INVISIBLE);
                }
            } else
            {
                if (!isLocalRecording)
                {
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.icon_fenrorel)
                            .error(R.drawable.broken_link);
                    RequestManager requestManager = Glide.with(getContext());
                    requestManager.applyDefaultRequestOptions(options);
                    // Broadcast logos load from the full address in logo, with the same
                    // placeholder and error drawables.
                    requestManager.load(obj.getString("logo")).into(holder.image);
                } else
                {
                    try
                    {
                        // Local recordings hold the logo as raw bytes in the JSON object; if logo
                        // is not a byte array, the cast throws and the catch sets the default
                        // icon.
                        byte[] data = (byte[]) obj.get("logo");
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        holder.image.setImageBitmap(bitmap);
                        if (bitmap == null)   // not an image: the decoder says so without throwing
                            holder.image.setImageResource(R.drawable.icon_fenrorel);
                    } catch (Exception e)
                    {
                        try
                        {
                            holder.image.setImageResource(R.drawable.icon_fenrorel);
                        } catch (Exception ee)
                        {
                            ee.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // Any failure, such as a missing key, skips the remaining updates, so the returned row
            // may show a mix of new values and values left from its previous use.
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Appends the part number to title when there are several parts: title X with currentPart 2
     * and numberOfParts 3 gives X | Teil 2/3. A missing key quietly returns what was built so far,
     * which is empty if title is missing; a non-numeric numberOfParts throws NumberFormatException
     * to the caller.
     */
    public static String getRecordingTitle(JSONObject mBroadcast)
    {
        String recordingTitle = "";
        try
        {
            recordingTitle = mBroadcast.getString("title");
            String numberOfParts = mBroadcast.getString("numberOfParts");
            String currentPart = mBroadcast.getString("currentPart");
            if (Integer.parseInt(numberOfParts) > 1)
            {
                recordingTitle += " | Teil " + currentPart + "/" + numberOfParts;
            }
        } catch (JSONException e)
        { /*nop*/}
        return recordingTitle;
    }

    /**
     * Joins the names of all genres with a comma and a space; genreList.genre may be an array or a
     * single object, and a single object is wrapped in a one-element array. Example: genres named
     * Jazz and Blues give Jazz, Blues. A missing genreList, or a genre without a name, stops
     * quietly and returns the names joined so far.
     */
    public static String getRecordingGenreString(JSONObject obj)
    {
        String text = "";
        try
        {
            JSONArray genres = new JSONArray();
            try
            {
                genres = obj.getJSONObject("genreList").getJSONArray("genre");
            } catch (JSONException e)
            {
                genres.put(obj.getJSONObject("genreList").getJSONObject("genre"));
            }

            for (int i = 0; i < genres.length(); i++)
            {
                JSONObject genre = genres.getJSONObject(i);
                if (text.length() > 0)
                    text += ", ";
                String genreName = genre.getString("name");
                text += genreName;
            }
        } catch (JSONException e)
        { /*nop*/}

        return text;
    }

    /**
     * True for the statuses that end a job, whether finished, capped, cancelled or failed;
     * planned, running, postprocessing and any status not listed give false.
     */
    public static boolean getRecordingDone(int recordingStatusValue)
    {
        recordingStatus job_status = recordingStatus.fromInteger(recordingStatusValue);
        return (recordingStatus.RC_JOB_STATUS_CANCELLED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_DONE == job_status) ||
                (recordingStatus.RC_JOB_STATUS_DONE_BUT_CAPPED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_STREAM_NOT_REACHABLE == job_status) ||
                (recordingStatus.RC_JOB_STATUS_CONNECTION_LOST == job_status) ||
                (recordingStatus.RC_JOB_STATUS_END_TIME_ALREADY_REACHED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_STREAM_URL_NOT_FOUND == job_status) ||
                (recordingStatus.RC_JOB_STATUS_STORAGE_LIMIT_REACHED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_OVERLAPPED_ARCHIVE == job_status) ||
                (recordingStatus.RC_JOB_STATUS_UNKNOWN_ERROR == job_status);
    }

    /**
     * True for capped, failed and overlapping statuses; unlike getRecordingDone it includes
     * planned-but-capped and overlapped, and it leaves out plain done and cancelled.
     */
    public static boolean getRecordingWarning(int recordingStatusValue)
    {
        recordingStatus job_status = recordingStatus.fromInteger(recordingStatusValue);
        return (recordingStatus.RC_JOB_STATUS_PLANNED_BUT_CAPPED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_DONE_BUT_CAPPED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_STREAM_NOT_REACHABLE == job_status) ||
                (recordingStatus.RC_JOB_STATUS_CONNECTION_LOST == job_status) ||
                (recordingStatus.RC_JOB_STATUS_END_TIME_ALREADY_REACHED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_STREAM_URL_NOT_FOUND == job_status) ||
                (recordingStatus.RC_JOB_STATUS_STORAGE_LIMIT_REACHED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_OVERLAPPED == job_status) ||
                (recordingStatus.RC_JOB_STATUS_OVERLAPPED_ARCHIVE == job_status) ||
                (recordingStatus.RC_JOB_STATUS_UNKNOWN_ERROR == job_status);
    }

    /**
     * Maps a status to a German message for the user; cancelled shares the text of done, and a
     * status without a case gives an empty string.
     */
    public static String getRecordingStatusText(int recordingStatusValue)
    {
        switch (recordingStatus.fromInteger(recordingStatusValue))
        {
            case RC_JOB_STATUS_PLANNED:
                return "Die Sendung wird aufgenommen";
            case RC_JOB_STATUS_PLANNED_BUT_CAPPED:
                return "Die Aufnahme ist eingeplant. Aufgrund des nicht ausreichenden Speicherplatzes wird die Aufnahme vorzeitig beendet werden. Bitte sorgen Sie rechtzeitig für ausreichend Platz.";
            case RC_JOB_STATUS_RUNNING:
                return "Aufnahme läuft";
            case RC_JOB_STATUS_DONE_BUT_CAPPED:
                return "Die Aufnahme ist beendet. Aufgrund des nicht ausreichenden Speicherplatzes wurde die Aufnahme vorzeitig beendet.";
            case RC_JOB_STATUS_DONE:
                return "Aufnahme abgeschlossen";
            case RC_JOB_STATUS_STREAM_NOT_REACHABLE:
                return "Die Aufnahme konnte nicht durchgeführt werden. Stream war nicht erreichbar";
            case RC_JOB_STATUS_STREAM_URL_NOT_FOUND:
                return "Die Aufnahme konnte nicht durchgeführt werden. Kein Stream verfügbar.";
            case RC_JOB_STATUS_STORAGE_LIMIT_REACHED:
                return "Die Aufnahme konnte nicht durchgeführt werden. Ihre Aufnahmekapazität war erschöpft.";
            case RC_JOB_STATUS_CANCELLED:
                return "Aufnahme abgeschlossen";
            case RC_JOB_STATUS_UNKNOWN_ERROR:
                return "Die Aufnahme konnte nicht durchgeführt werden. Ein unbekannter Fehler ist aufgetreten.";
            case RC_JOB_STATUS_CONNECTION_LOST:
                return "Die Aufnahme konnte nicht korrekt durchgeführt werden. Verbindung zum Sender verloren.";
            case RC_JOB_STATUS_END_TIME_ALREADY_REACHED:
                return "Die Aufnahme konnte nicht durchgeführt werden. Aufnahmezeit bereits erreicht.";
            case RC_JOB_STATUS_OVERLAPPED_ARCHIVE:
                return "Die Aufnahme konnte nicht durchgeführt werden. Überlappung mit einer anderen Aufnahme.";
            case RC_JOB_STATUS_OVERLAPPED:
                return "Die Sendung ist zur Aufnahme eingeplant. Aktuell gibt es eine Überschneidung mit einer anderen Aufnahme, daher wird diese Aufnahme nicht vollständig ausgeführt werden.";
            case RC_JOB_STATUS_POSTPROCESSING:
                return "Die Aufnahme befindet sich in der Nachbearbeitung und steht ihnen in Kürze zur Verfügung.";
        }
        return "";
    }

    /**
     * Reads fileList.file.url and returns an empty string when any level is missing; a fileList or
     * file given as an array instead of an object also gives an empty string.
     */
    public static String getRecordingDownloadUrl(JSONObject obj)
    {
        String text = "";
        try
        {
            text = obj.getJSONObject("fileList").getJSONObject("file").getString("url");
        } catch (JSONException e)
        { }

        return text;
    }
}
