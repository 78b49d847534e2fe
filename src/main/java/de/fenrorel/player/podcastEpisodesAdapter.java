/*
 * Renders podcast episode rows that expand and collapse, with per-episode play and download
 * buttons, and redraws rows on PodcastManager download events. Open state is kept twice:
 * m_openPositions holds the list positions the user expanded, and each ViewHolder's m_open records
 * how its recycled view is currently drawn. getView reconciles the two so a reused view matches
 * its new position. The download label comes from PodcastManager progress, the episode's
 * "filename" and m_downloadErrors. Every event handler ends in refresh, which runs
 * notifyDataSetChanged through runOnUiThread, so the adapter's context must be an Activity.
 */
package de.fenrorel.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class podcastEpisodesAdapter extends ArrayAdapter<JSONObject> implements CloudRecordingManagerListener {
    private final Context context;
    /**
     * Read only when the no-directory dialog opens settings, to get the fragment manager; it must
     * be set before that callback fires.
     */
    public MainActivityPodcastDetails m_detailspage;
    private final ArrayList<JSONObject> m_dataList;
    /**
     * Holds list indices, not episode identities, so the open state stays tied to a position in
     * m_dataList.
     */
    public List<Integer> m_openPositions;
    /**
     * URLs whose download failed; onDownloadError adds one entry per failure, and a new download
     * tap removes the URL so the label leaves "Fehlgeschlagen".
     */
    public List<String> m_downloadErrors;
    /**
     * Passed unchanged, together with the row position, to the mini player when an episode is
     * played.
     */
    public JSONObject m_podcast_details;
    public ListView m_listview;

    public podcastEpisodesAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, -1, data);

        this.context = context;
        m_dataList = data;
        m_openPositions = new ArrayList<>();
        m_downloadErrors = new ArrayList<>();
        // Registers with the manager on construction; the details page removes it when its view goes.
        PodcastManager.getInstance().addListener(this);
    }

    public static class ViewHolder {
        public TextView name;
        public TextView description;
        public Button btn_mehr;
        public Button btn_anhoeren;
        public Button btn_download;
        /**
         * Describes how this recycled view is drawn right now, which can differ from whether its
         * current position is listed in m_openPositions.
         */
        public boolean m_open;

        /**
         * Updated on every bind so the click listeners recolor the view that currently shows this
         * holder.
         */
        public View m_convertView;
    }

    private void refresh() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_podcast_episodes, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = rowView.findViewById(R.id.name);
            viewHolder.description = rowView.findViewById(R.id.description);
            viewHolder.btn_mehr = rowView.findViewById(R.id.mehr);
            viewHolder.btn_anhoeren = rowView.findViewById(R.id.anhoeren);
            viewHolder.btn_download = rowView.findViewById(R.id.download);
            viewHolder.m_open = false;
            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        // Set on each bind, because the holder outlives the position it first showed.
        holder.m_convertView = rowView;

        final JSONObject item = m_dataList.get(position);
        try {
            holder.name.setText(item.getString("title"));
            holder.description.setText(item.getString("description"));
            String filename = item.getString("filename");

            // Only a view already drawn open gets its label refreshed here; closed rows keep the
            // download button hidden.
            if (holder.m_open) {
                // -1 is treated as no active download. Other values show as a percentage when they
                // lie in 0..100, so 42 shows "42 %" and 150 shows "?? %".
                int progress = PodcastManager.getInstance().getProgress(item.getString("url"));

                if (progress != -1) {
                    if (progress >= 0 && progress <= 100)
                        holder.btn_download.setText(progress + " %");
                    else
                        holder.btn_download.setText("?? %");
                } else {
                    // A non-empty filename means the episode is stored locally, so the button
                    // offers deletion instead of download.
                    if (filename.isEmpty() == false) {
                        holder.btn_download.setText("Löschen");
                    } else {
                        // show this only if there was no error
                        if (m_downloadErrors.contains(item.getString("url")) == false)
                            holder.btn_download.setText("Download");
                        else
                            holder.btn_download.setText("Fehlgeschlagen");
                    }
                }
            }

            // A recycled view that was closed but now sits at an open position is expanded, and
            // its label is set as above.
            if (m_openPositions.contains(position) && !holder.m_open) {
                int progress = PodcastManager.getInstance().getProgress(item.getString("url"));

                if (progress != -1) {
                    holder.btn_download.setText(progress >= 0 && progress <= 100 ? progress + " %" : "?? %");
                } else {
                    if (filename.isEmpty() == false) {
                        holder.btn_download.setText("Löschen");
                    } else {
                        holder.btn_download.setText(m_downloadErrors.contains(item.getString("url")) ? "Fehlgeschlagen" : "Download");
                    }
                }

                // open it
                holder.description.setSingleLine(false);
                holder.name.setSingleLine(false);
                holder.m_open = true;
                holder.btn_mehr.setText(context.getString(R.string.weniger));
                holder.btn_download.setVisibility(View.VISIBLE);
                holder.btn_anhoeren.setVisibility(View.VISIBLE);

                // resourceId is used here as a background resource, while the redraw below uses
                // the same attribute's data as a color.
                TypedValue typedValue = new TypedValue();
                // The theme comes from the MainActivity singleton here, but from the adapter's
                // context in the listeners and the redraw below.
                Resources.Theme theme = MainActivity.getInstance().getTheme();
                theme.resolveAttribute(R.attr.col_bg_test, typedValue, true);
                rowView.setBackgroundResource(typedValue.resourceId);

                theme = MainActivity.getInstance().getTheme();
                theme.resolveAttribute(R.attr.col_player, typedValue, true);
                holder.description.setTextColor(typedValue.data);
                holder.name.setTextColor(typedValue.data);

            } else {
                // The opposite case: a view drawn open that now sits at a closed position is
                // collapsed, so expanded content does not leak into another episode's row.
                if (!m_openPositions.contains(position) && holder.m_open) {

                    // close it
                    holder.description.setSingleLine(true);
                    holder.name.setSingleLine(true);
                    holder.m_open = false;
                    holder.btn_mehr.setText(context.getString(R.string.mehr));
                    holder.btn_download.setVisibility(View.GONE);
                    holder.btn_anhoeren.setVisibility(View.GONE);

                    rowView.setBackgroundResource(R.color.transparent);
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = MainActivity.getInstance().getTheme();
                    theme.resolveAttribute(R.attr.col_select, typedValue, true);
                    holder.description.setTextColor(typedValue.data);
                    holder.name.setTextColor(typedValue.data);

                    // Asks for a new layout pass so the row is measured again at its single-line
                    // height.
                    rowView.requestLayout();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new listener is built on every bind and captures this position, holder and item; both
        // branches update m_openPositions and holder.m_open together so the next bind finds them
        // in agreement.
        View.OnClickListener mehr = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_openPositions.contains(position)) {

                    // close it
                    holder.description.setSingleLine(true);
                    holder.name.setSingleLine(true);
                    holder.btn_download.setVisibility(View.GONE);
                    holder.btn_anhoeren.setVisibility(View.GONE);
                    holder.btn_mehr.setText(context.getString(R.string.mehr));
                    // Integer.valueOf makes this call remove(Object), which removes the stored
                    // value; remove(int) would remove by index instead.
                    m_openPositions.remove(Integer.valueOf(position));
                    holder.m_open = false;

                    holder.m_convertView.setBackgroundResource(R.color.transparent);
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = getContext().getTheme();
                    theme.resolveAttribute(R.attr.col_select, typedValue, true);
                    holder.description.setTextColor(typedValue.data);
                    holder.name.setTextColor(typedValue.data);
                } else {

                    // open it
                    holder.description.setSingleLine(false);
                    holder.name.setSingleLine(false);
                    holder.btn_download.setVisibility(View.VISIBLE);
                    holder.btn_anhoeren.setVisibility(View.VISIBLE);
                    holder.btn_mehr.setText(context.getString(R.string.weniger));
                    m_openPositions.add(position);
                    holder.m_open = true;
                    // Triggers refresh, so getView runs again for this now-open row and sets the
                    // download label and the tinted background.
                    onUpdateDownloadProgress();

                    holder.m_convertView.setBackgroundResource(R.color.transparent);
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = getContext().getTheme();
                    theme.resolveAttribute(R.attr.col_player, typedValue, true);
                    holder.description.setTextColor(typedValue.data);
                    holder.name.setTextColor(typedValue.data);
                }
            }
        };

        // After reconciliation, colors and background are reapplied from m_open on every bind, so
        // a reused view never keeps the previous row's look.
        if (holder.m_open) {

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(R.attr.col_bg_test, typedValue, true);
            rowView.setBackgroundColor(typedValue.data);

            theme = getContext().getTheme();
            theme.resolveAttribute(R.attr.col_player, typedValue, true);
            holder.description.setTextColor(typedValue.data);
            holder.name.setTextColor(typedValue.data);

        } else {

            TypedValue typedValue = new TypedValue();
            rowView.setBackgroundResource(R.color.transparent);
            Resources.Theme theme = getContext().getTheme();

            theme.resolveAttribute(R.attr.col_select, typedValue, true);
            holder.description.setTextColor(typedValue.data);
            holder.name.setTextColor(typedValue.data);

        }

        // Passes the whole podcast record and this row's position to the mini player; any failure
        // is only printed.
        View.OnClickListener anhoeren = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MainActivityMiniPlayer.getInstance().setContentPodcast(m_podcast_details, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        View.OnClickListener download = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An empty filename means nothing is on disk, so the tap starts a download;
                    // otherwise it deletes the stored file.
                    String path = item.get("filename").toString();
                    if (path.length() == 0) {
                        // Clears an earlier failure so the label is no longer held at
                        // "Fehlgeschlagen" on the next bind.
                        m_downloadErrors.remove(item.getString("url"));
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.btn_download.setText("...");
                            }
                        });
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PodcastManager.getInstance().startDownload(item);
                            }
                        });
                    } else {
                        File file = new File(path);
                        // The return value of delete is not checked; the record's filename is
                        // cleared either way.
                        file.delete();
                        item.put("filename", "");

                        int podcast_id = item.getInt("podcast_id");
                        // Persists the record with its now-empty filename so the episode counts as
                        // not downloaded.
                        MySettings.getInstance().savePodcastItem(item);

                        // When the podcast has no local episodes left and is itself stored
                        // locally, its podcast entry is removed as well.
                        if (MySettings.getInstance().hasLocalPodcastfolgen(podcast_id) == false)
                            if (MySettings.getInstance().hasLocalPodcast(podcast_id))
                                MySettings.getInstance().removePodcast(podcast_id);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.btn_download.setText("Download");
                            }
                        });

                        // Rebinds the list so the row's label is computed again from the cleared
                        // filename.
                        onUpdateDownloadProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        holder.btn_mehr.setOnClickListener(mehr);
        holder.btn_download.setOnClickListener(download);
        holder.btn_anhoeren.setOnClickListener(anhoeren);

        return rowView;
    }

    @Override
    public void onDownloadDone(String url) {
        refresh();
    }

    @Override
    public void onDownloadError(String url) {
        // Recorded before the refresh so the rebinding shows "Fehlgeschlagen" for this URL.
        m_downloadErrors.add(url);
        refresh();
    }

    @Override
    public void onDownloadErrorNoDir(String url) {
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder((Activity) context).create();
            alertDialog.setTitle(R.string.herunterladen);

            final String msg = "Du hast noch kein Zielverzeichnis festgelegt.\nIn den Einstellungen jetzt Podcast-Verzeichnis auswählen?";
            alertDialog.setMessage(msg);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    // Replaces the content of fragment_container with the settings page and adds
                    // it to the back stack, so back returns to the episode list.
                    FragmentManager fragmentManager = m_detailspage.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, new MainActivitySettings());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Später", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });

        } catch (Exception e) {

        }
    }

    @Override
    public void onUpdateDownloadProgress() {
        refresh();
    }
}
