/*
 * A full-screen player fragment that shows the item the audio service binder reports as current
 * and arranges its controls by the item's "item_type": podcast, local recording, or anything else,
 * which is treated as a live channel. Server requests for favorites and quick recordings go out
 * through DownloadManagerThread. onDownloadManagerThreadDone posts each answer to the main looper,
 * and onActivityResult then dispatches it by request code to update buttons and the
 * quick-recording state. Position and buffer display come from a self-rescheduling runnable
 * started through doUpdateProgressBar. onStart registers the fragment with MainActivityMiniPlayer
 * and hides the player and container fragments, onStop unregisters it, and onDetach ends a running
 * quick recording.
 */
package de.fenrorel.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.Player;


import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for most player buttons, forwarding ids it does not handle itself to the mini
 * player, and receives server answers as a DownloadManagerThreadListener.
 */
public class MainActivityPlayer extends Fragment implements View.OnClickListener, DownloadManagerThreadListener {

    private static final String TAG = MainActivityPlayer.class.getSimpleName();
    /**
     * Once set, onCreateView returns this same view instead of inflating again, so every widget
     * field found below stays bound to it for the fragment's lifetime.
     */
    private View m_rootView = null;
    private ImageView m_btnClose;
    private TextView m_title, m_info;
    private ImageView m_btnContextMenu, m_btnAddFavorite, m_btnRemFavorite;
    private MyConstrainLayoutPlayer m_contextview;
    private ImageView m_logoshadow;
    private ListView m_contextlist;
    private MyImageView m_logo;
    private SeekBar m_seekbar, m_volSlider;
    private TextView m_current_position, m_duration;
    private ImageView m_btnPlay, m_btnStop, m_btnRecord;
    /**
     * True only while a channel is shown (set by showUIElementsChannel). In that mode the seek bar
     * shows buffered time instead of a playback position, and user drags are snapped back.
     */
    private boolean m_streaming_active;
    /**
     * True while the user drags the seek bar of a non-streaming item; updateProgressBar then
     * leaves the bar and position label alone so the drag is not overwritten.
     */
    private boolean m_tracking_progress_handle = false;
    /**
     * Marks the progress loop as running; doUpdateProgressBar starts a loop only when this is
     * false, and updateProgressBar and onDetach clear it to end the loop.
     */
    private boolean m_updating_progressbar = false;
    /**
     * Absolute Y of the finger relative to the seek bar, written by the touch listener before the
     * change listener runs for the same move.
     */
    private float m_current_y_drag;
    /**
     * Y value of the previous drag step, compared with m_current_y_drag to detect a vertical jump
     * of more than 80 pixels.
     */
    private float m_last_y_drag;
    /**
     * Seek bar progress that anchors the fine-seek calculation; streaming mode also snaps drags
     * back to it.
     */
    private long m_start_drag_x;
    /**
     * Position computed during a drag, handed to seekTo when the finger lifts.
     */
    private long m_current_seek_time;
    /**
     * Server id of the running quick recording, with 0 meaning none. It is set from the
     * REQ_OnTouch answer and reset by the stop tap, by onDetach, or by a failed or finished
     * REQ_OnTouchUpdate answer.
     */
    private long m_ontouch_recording_id = 0;
    private ImageView m_btnForward, m_btnSkipPrev, m_btnSkipNext, m_btnVolume, m_btnBackward;
    private ProgressBar m_list_progress_bar;
    private View m_timeBar;
    /**
     * Visibility of the time bar saved before the volume bar covers it, restored by hideVolumeBar.
     */
    private int m_timeBarVisibility;
    private MyFadeView m_volBar;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of the volume slider; only
     * then do slider changes reach AudioManager.
     */
    private boolean m_volume_handle;
    /**
     * Generation counter for the volume overlay: each interaction increments it, and a delayed
     * hide runs only if its captured count still matches. Example: showVolumeBar posts a hide with
     * 4, a slider move raises the counter to 5, so the hide for 4 does nothing.
     */
    private int m_event_count;
    private View m_sleeptimer_line;
    private TextView m_sleeptimer_text;
    /**
     * Generation counter for setStatus; only the runnable from the latest call turns marquee
     * scrolling back on.
     */
    private int m_info_scroll_delayed = 0;

    /**
     * Posted by updateProgressBar to call itself again after its interval.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };

    private final Runnable updateOnTouchRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            updateOnTouchRecording();
        }
    };
    /**
     * The one Handler used for every post and removal of updateOnTouchRecordingRunnable, both here
     * and in the REQ_OnTouch branch of onActivityResult.
     */
    private final Handler m_ontouch_handler = new Handler();

    /**
     * Re-arms itself every three minutes while a quick recording runs. All its posts go through
     * one Handler, so removeCallbacks clears a pending one before it is posted again or stopped.
     */
    private void updateOnTouchRecording() {
        Handler handler = m_ontouch_handler;
        handler.removeCallbacks(updateOnTouchRecordingRunnable);
        // With no recording tracked, the method only clears the pending refresh; the stop tap and
        // onDetach rely on this after setting the id to 0.
        if (0 == m_ontouch_recording_id) {
            return;
        }
        // Each round moves the end five minutes past now, and rounds come every three minutes, so
        // the end stays ahead while the loop runs. Example: a round at 10:00 sets 10:05, and the
        // next at 10:03 sets 10:08.
        LocalDateTime end_date = LocalDateTime.now().plusMinutes(5);
        // Fourteen-digit timestamp, the same pattern the start request uses for startTime and
        // endTime.
        DateTimeFormatter now_format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        JSONObject action_object = new JSONObject();
        try {
            action_object.put("actionName", "changeRecording");
            action_object.put("id", String.valueOf(m_ontouch_recording_id));
            action_object.put("endTime", end_date.format(now_format));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // REQ_OnTouchUpdate sends the server's answer back to onActivityResult, which resets the id
        // to 0 when the server reports a failure status.
        new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_OnTouchUpdate.ordinal());
        handler.postDelayed(updateOnTouchRecordingRunnable, 3 * 60 * 1000);
    }

    /**
     * Can be called from a non-UI thread, so the update is posted to the UI thread.
     * setSelected(true) is needed for the TextView marquee to scroll the new title.
     */
    public void onTitleChanged(final String newTitle) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_info.setText(newTitle);
                m_info.invalidate();
                m_info.setSelected(true);
            }
        });
    }

    /**
     * Pairs with setPopupPlayer in onStart, so the mini player stops forwarding to this fragment
     * once it is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        MainActivityMiniPlayer.getInstance().removePopupPlayer();
    }

    /**
     * Only the hide whose count still matches acts. After the volume bar slides out, the time
     * bar's saved visibility is restored 100 ms later.
     */
    public void hideVolumeBar(int event_count) {
        if (m_event_count == event_count) {
            m_volBar.slipOut();
            Handler hand = new Handler();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    m_timeBar.setVisibility(m_timeBarVisibility);
                }
            };
            hand.postDelayed(run, 100);
        }
    }

    /**
     * When the bar is hidden, it slides in, covers the time bar, loads the current and maximum
     * music volume into the slider, and schedules a hide after 3000 ms. When the bar is already
     * visible, a tap schedules a hide after 1 ms with a fresh count, so a second tap closes it at
     * once and voids the 3-second hide.
     */
    public void showVolumeBar() {
        Handler hand;
        int event_count;
        if (m_volBar.getVisibility() == View.INVISIBLE) {
            m_volBar.slipIn();
            // Saved before hiding so that hideVolumeBar restores exactly what was there, for
            // example INVISIBLE if the time bar was not shown.
            m_timeBarVisibility = m_timeBar.getVisibility();
            m_timeBar.setVisibility(View.INVISIBLE);
            AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            m_volSlider.setMax(maxVolume);
            m_volSlider.setProgress(curVolume);
            // The captured count ties the scheduled hide to this interaction; any later slider
            // event increments the field and cancels it.
            event_count = ++m_event_count;
            hand = new Handler();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    hideVolumeBar(event_count);
                }
            };
            hand.postDelayed(run, 3000);
        } else {
            event_count = ++m_event_count;
            hand = new Handler();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    hideVolumeBar(event_count);
                }
            };
            hand.postDelayed(run, 1);
        }
    }

    /**
     * Fills the caller's list for a channel: a favorite toggle chosen by isFavorite, Details,
     * Aufnehmen, Homepage only when "homepage" is non-empty, and Sleeptimer. The click listener is
     * replaced each time the menu opens and captures this jsonObject, so actions apply to the item
     * that was current when the menu was built.
     */
    public void contextMenuChannel(final JSONObject jsonObject, List<menuItem> items) {
        boolean fav = isFavorite(jsonObject);
        boolean has_homepage = false;
        // A missing "homepage" key throws JSONException and leaves has_homepage false, so the
        // Homepage entry is left out.
        try {
            String homepage = jsonObject.getString("homepage");
            if (!homepage.isEmpty()) {
                has_homepage = true;
            }
        } catch (JSONException ex) {
        }

        if (fav) {
            items.add(new menuItem(R.attr.fav_minus_select_512px, "Favoriten-", MenuItems.CONTEXT_REM_FAV));
        } else {
            items.add(new menuItem(R.attr.fav_plus_select_512px, "Favoriten+", MenuItems.CONTEXT_ADD_FAV));
        }
        items.add(new menuItem(R.attr.details_select_512px, "Details", MenuItems.CONTEXT_DETAILS));
        items.add(new menuItem(R.attr.aufnahmen_select_512px, "Aufnehmen", MenuItems.CONTEXT_RECORD));
        if (has_homepage) {
            items.add(new menuItem(R.attr.webseite_select_512px, "Homepage", MenuItems.CONTEXT_WEB));
        }
        items.add(new menuItem(R.attr.regelmaessig_select_512px, "Sleeptimer", MenuItems.CONTEXT_SLEEPTIMER));
        // The menu is hidden before the action runs. The tapped index is resolved through the
        // adapter, so it maps to the list built above whatever the entry order.
        m_contextlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                m_contextview.setVisibility(View.INVISIBLE);
                menuAdapter adapter = (menuAdapter) m_contextlist.getAdapter();
                menuItem item = adapter.getMenuItem(idx);
                switch (item.getId()) {
                    default:
                        break;
                    case CONTEXT_SLEEPTIMER:
                        // The sleep timer opens as a popup on fragment_popup; the back stack entry
                        // lets the back key dismiss it.
                        Fragment frag4 = new sleepTimer();
                        FragmentManager fm4 = MainActivity.getInstance().getSupportFragmentManager();
                        FragmentTransaction ft4 = fm4.beginTransaction();
                        ft4.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                        ft4.add(R.id.fragment_popup, frag4);
                        ft4.addToBackStack(null);
                        ft4.commit();
                        break;
                    case CONTEXT_WEB:
                        String homepage = null;
                        try {
                            homepage = jsonObject.getString("homepage");
                            if (!(homepage.startsWith("http://") || homepage.startsWith("https://")))
                                homepage = "http://" + homepage;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
                            startActivity(browserIntent);
                        } catch (Exception ex) {
                        }
                        break;
                    case CONTEXT_RECORD:
                        // The recording planner popup receives the channel object so it knows
                        // which station to schedule.
                        popupAufnahmePlanen frag3 = new popupAufnahmePlanen();
                        frag3.setItem(jsonObject);
                        FragmentManager fm3 = MainActivity.getInstance().getSupportFragmentManager();
                        FragmentTransaction ft3 = fm3.beginTransaction();
                        ft3.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                        ft3.add(R.id.fragment_popup, frag3);
                        ft3.addToBackStack(null);
                        ft3.commit();
                        break;
                    case CONTEXT_DETAILS:
                        showDetails();
                        break;
                    case CONTEXT_ADD_FAV:
                        addToFavorite(jsonObject);
                        break;
                    case CONTEXT_REM_FAV:
                        removeFromFavorite(jsonObject);
                        break;
                }
            }
        });
    }

    /**
     * Podcast menu: favorite toggle, Details and Sleeptimer only, with no record or homepage
     * entries. Item types not listed in the switch fall to the empty default.
     */
    public void contextMenuPodcast(final JSONObject jsonObject, List<menuItem> items) {
        boolean fav = isFavorite(jsonObject);
        if (fav) {
            items.add(new menuItem(R.attr.fav_minus_select_512px, "Favoriten-", MenuItems.CONTEXT_REM_FAV));
        } else {
            items.add(new menuItem(R.attr.fav_plus_select_512px, "Favoriten+", MenuItems.CONTEXT_ADD_FAV));
        }
        items.add(new menuItem(R.attr.details_select_512px, "Details", MenuItems.CONTEXT_DETAILS));
        items.add(new menuItem(R.attr.webseite_select_512px, "Sleeptimer", MenuItems.CONTEXT_SLEEPTIMER));
        m_contextlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                m_contextview.setVisibility(View.INVISIBLE);
                menuAdapter adapter = (menuAdapter) m_contextlist.getAdapter();
                menuItem item = adapter.getMenuItem(idx);
                switch (item.getId()) {
                    case CONTEXT_SLEEPTIMER:
                        Fragment frag4 = new sleepTimer();
                        FragmentManager fm4 = MainActivity.getInstance().getSupportFragmentManager();
                        FragmentTransaction ft4 = fm4.beginTransaction();
                        ft4.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                        ft4.add(R.id.fragment_popup, frag4);
                        ft4.addToBackStack(null);
                        ft4.commit();
                        break;
                    default:
                        break;
                    case CONTEXT_ADD_FAV:
                        addToFavorite(jsonObject);
                        break;
                    case CONTEXT_REM_FAV:
                        removeFromFavorite(jsonObject);
                        break;
                    case CONTEXT_DETAILS:
                        showDetails();
                        break;
                }
            }
        });
    }

    /**
     * Local recordings get only the sleep timer entry; any other id falls through the switch
     * without effect.
     */
    public void contextMenuBroadcast(final JSONObject jsonObject, List<menuItem> items) {
        items.add(new menuItem(R.attr.webseite_select_512px, "Sleeptimer", MenuItems.CONTEXT_SLEEPTIMER));
        m_contextlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                m_contextview.setVisibility(View.INVISIBLE);
                menuAdapter adapter = (menuAdapter) m_contextlist.getAdapter();
                menuItem item = adapter.getMenuItem(idx);
                switch (item.getId()) {
                    case CONTEXT_SLEEPTIMER:
                        Fragment frag4 = new sleepTimer();
                        FragmentManager fm4 = MainActivity.getInstance().getSupportFragmentManager();
                        FragmentTransaction ft4 = fm4.beginTransaction();
                        ft4.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                        ft4.add(R.id.fragment_popup, frag4);
                        ft4.addToBackStack(null);
                        ft4.commit();
                        break;
                }
            }
        });
    }

    /**
     * Routes clicks by view id: the context menu toggle, favorites, and quick record are handled
     * here, and every other registered button goes to the mini player.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnContextMenu) {
            // The button toggles: a visible menu is hidden; otherwise the menu is rebuilt for the
            // current item, and nothing opens when there is none.
            if (m_contextview.getVisibility() == View.VISIBLE) {
                m_contextview.setVisibility(View.INVISIBLE);
            } else {
                JSONObject obj = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                if (obj == null) {
                    return;
                }
                List<menuItem> myItems = new ArrayList<>();
                String item_type = "";
                if (obj.has("item_type")) {
                    try {
                        item_type = obj.getString("item_type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A missing "item_type" leaves the empty string, which selects the channel menu.
                switch (item_type) {
                    case "local_recording":
                        contextMenuBroadcast(obj, myItems);
                        break;
                    case "podcast":
                    case "local_podcast":
                        contextMenuPodcast(obj, myItems);
                        break;
                    default:
                        contextMenuChannel(obj, myItems);
                        break;
                }
                menuAdapter adp = new menuAdapter(getContext(), myItems);
                // Set before setAdapter, so the adapter knows it renders context menu rows from
                // the start.
                adp.is_context_menu = true;
                m_contextlist.setAdapter(adp);
                // Focus goes to the list so that the focus listener installed in onCreateView can
                // hide the menu when focus moves away.
                m_contextlist.requestFocus();
                m_contextview.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.btnAddFavorite) {
            addToFavorite(MainActivity.getInstance().m_audioServiceBinder.getCurrentItem());
        } else if (v.getId() == R.id.btnRemFavorite) {
            removeFromFavorite(MainActivity.getInstance().m_audioServiceBinder.getCurrentItem());
        } else if (v.getId() == R.id.btnRecord) {
            // Start path: requests a recording of the current channel from now until five minutes
            // later; the refresh loop then keeps extending the end.
            if (0 == m_ontouch_recording_id) {
                /** Schnellaufnahme starten **/
                JSONObject obj = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                // If the item has no "id", getString throws before anything is sent, and the
                // button stays enabled.
                try {
                    String channel_id = obj.getString("id");
                    LocalDateTime start_date = LocalDateTime.now();
                    LocalDateTime end_date = start_date.plusMinutes(5);
                    DateTimeFormatter start_end_format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

                    JSONObject action_object = new JSONObject();
                    try {
                        action_object.put("actionName", "recordBroadcast");
                        action_object.put("channelId", channel_id);
                        action_object.put("startTime", start_date.format(start_end_format));
                        action_object.put("endTime", end_date.format(start_end_format));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Disabled until the server answers (REQ_OnTouch), which prevents duplicate
                    // recordings from repeated taps.
                    m_btnRecord.setEnabled(false);
                    // REQ_OnTouch is handled in onActivityResult, which stores the returned
                    // recording id.
                    new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_OnTouch.ordinal());

                    if (m_list_progress_bar != null) {
                        m_list_progress_bar.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ex) {
                }
            } else {
                /** Schnellaufnahme wieder stoppen **/
                JSONObject action_object = new JSONObject();
                // Stop path: the server is asked to end the recording NOW. The icon and id reset
                // at once without waiting for the answer, and the following updateOnTouchRecording
                // call, seeing id 0, only cancels the pending refresh.
                try {
                    action_object.put("actionName", "changeRecording");
                    action_object.put("id", String.valueOf(m_ontouch_recording_id));
                    action_object.put("endTime", "NOW");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_OnTouchUpdate.ordinal());
                m_btnRecord.setImageResource(R.drawable.button_record_select_frame01);
                m_ontouch_recording_id = 0;
                updateOnTouchRecording();
            }
        } else {
            // Play, stop, skip, forward and backward are handled by the mini player; the progress
            // loop is restarted afterwards because the play state may have changed.
            MainActivityMiniPlayer.getInstance().onClick(v);
            doUpdateProgressBar();
        }
    }

    /**
     * Formats seconds as "Noch m:ss Min". Example: 125 gives min 2 and sec 5, shown as "Noch 2:05
     * Min". The line is visible only for values above zero.
     */
    public void setSleeptimer(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;
        m_sleeptimer_text.setText("Noch " + min + ":" + (sec < 10 ? "0" : "") + sec + " Min");
        m_sleeptimer_text.invalidate();
        if (seconds > 0) {
            m_sleeptimer_line.setVisibility(View.VISIBLE);
        } else {
            m_sleeptimer_line.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 3 seconds after setStatus with the id captured then; only if no newer status arrived in
     * between is marquee scrolling turned back on.
     */
    public void scrollInfoDelayed(int running_id) {
        if (m_info_scroll_delayed == running_id) {
            m_info.setSelected(true);
        }
    }

    /**
     * Marquee is turned off so new text starts from its beginning, then re-enabled after 3
     * seconds. Example: calls at 0 s and 1 s get ids 1 and 2; the runnable for id 1 fires at 3 s,
     * sees 2, and does nothing.
     */
    public void setStatus(String new_status) {
        m_info_scroll_delayed++;
        m_info.setText(new_status);
        m_info.invalidate();
        m_info.setSelected(false);
        final int running_id = m_info_scroll_delayed;
        Handler hand = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                scrollInfoDelayed(running_id);
            }
        };
        hand.postDelayed(run, 3000);
    }

    /**
     * Returns true when the back press was used to close the open context menu, false when the
     * caller should handle it.
     */
    public boolean backKeyPressed() {
        if (m_contextview.getVisibility() == View.VISIBLE) {
            m_contextview.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Refreshes the sleep timer text only when its line is already visible, then play state,
     * progress loop, and the controls for the current item. Play state is applied both before and
     * after showUIElements.
     */
    @Override
    public void onResume() {
        if (m_sleeptimer_line.getVisibility() == View.VISIBLE) {
            setSleeptimer(MainActivityMiniPlayer.getInstance().getSleepTimer());
        }
        playStateChanged(MainActivityMiniPlayer.getInstance().getPlaybackState());
        doUpdateProgressBar();

        if (MainActivity.getInstance().m_audioServiceBinder != null) {
            JSONObject currentItem = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
            if (currentItem != null) {
                showUIElements(currentItem);
            }
        }

        playStateChanged(MainActivityMiniPlayer.getInstance().getPlaybackState());
        super.onResume();
    }

    /**
     * Podcast layout: full transport controls and seek bar, no record button, not streaming. A
     * local podcast's logo comes from the "logo" field; others load the "image" URL through Glide.
     */
    public void showUIElementsPodcast(JSONObject currentItem) {
        m_streaming_active = false;
        m_btnRecord.setVisibility(View.GONE);
        m_btnBackward.setVisibility(View.VISIBLE);
        m_btnForward.setVisibility(View.VISIBLE);
        m_btnSkipPrev.setVisibility(View.VISIBLE);
        m_btnSkipNext.setVisibility(View.VISIBLE);
        m_seekbar.setVisibility(View.VISIBLE);
        m_current_position.setVisibility(View.VISIBLE);
        m_duration.setVisibility(View.VISIBLE);
        m_btnContextMenu.setVisibility(View.VISIBLE);
        try {
            m_title.setText(currentItem.getString("name"));
            String item_type = currentItem.getString("item_type");
            // matches with a pattern that has no regex metacharacters is equivalent to a
            // whole-string equality check here.
            if (item_type.matches("local_podcast")) {
                try {
                    // If "logo" is not a byte array the cast throws, and the default icon is
                    // shown; the bytes hold Base64 text that is decoded before building the
                    // bitmap.
                    byte[] binaryData = (byte[]) currentItem.get("logo");
                    binaryData = Base64.decode(binaryData, Base64.NO_WRAP);
                    Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    m_logo.setImageBitmap(bmp);
                } catch (Exception ex) {
                    m_logo.setImageResource(R.drawable.icon_fenrorel);
                }
            } else {
                // Placeholder shows while loading and broken_link on a load error; these defaults
                // apply to requests made through this RequestManager.
                RequestManager glide = Glide.with(this);
                RequestOptions opt = new RequestOptions();
                opt = opt.placeholder(R.drawable.icon_fenrorel);
                opt = opt.error(R.drawable.broken_link);
                glide.applyDefaultRequestOptions(opt);
                String image_url = currentItem.getString("image");
                glide.load(image_url).into(m_logo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isFavorite(currentItem)) {
            m_btnAddFavorite.setVisibility(View.GONE);
            m_btnRemFavorite.setVisibility(View.VISIBLE);
        } else {
            m_btnAddFavorite.setVisibility(View.VISIBLE);
            m_btnRemFavorite.setVisibility(View.GONE);
        }
        doUpdateProgressBar();
    }

    /**
     * Recording layout: like the podcast layout but the title comes from "title" and favorite
     * buttons are always hidden. A missing title returns early and skips the logo. The logo bytes
     * are decoded directly, without the Base64 step used for local podcasts.
     */
    public void showUIElementsRecording(JSONObject currentItem) {
        m_streaming_active = false;
        m_btnRecord.setVisibility(View.GONE);
        m_btnBackward.setVisibility(View.VISIBLE);
        m_btnForward.setVisibility(View.VISIBLE);
        m_btnSkipPrev.setVisibility(View.VISIBLE);
        m_btnSkipNext.setVisibility(View.VISIBLE);
        m_seekbar.setVisibility(View.VISIBLE);
        m_current_position.setVisibility(View.VISIBLE);
        m_duration.setVisibility(View.VISIBLE);
        try {
            m_title.setText(currentItem.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
            m_btnAddFavorite.setVisibility(View.GONE);
            m_btnRemFavorite.setVisibility(View.GONE);
            doUpdateProgressBar();
            return;
        }
        try {
            byte[] binaryData = (byte[]) currentItem.get("logo");
            Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
            m_logo.setImageBitmap(bmp);
        } catch (Exception ex) {
        }
        m_btnAddFavorite.setVisibility(View.GONE);
        m_btnRemFavorite.setVisibility(View.GONE);
        doUpdateProgressBar();
    }

    /**
     * Channel layout: streaming mode on, record button shown, seeking and skipping buttons hidden,
     * and the duration label cleared because a live stream has no total. The logo here is a URL in
     * "logo".
     */
    public void showUIElementsChannel(JSONObject currentItem) {
        m_streaming_active = true;
        m_btnRecord.setVisibility(View.VISIBLE);
        m_btnBackward.setVisibility(View.GONE);
        m_btnForward.setVisibility(View.GONE);
        m_btnSkipPrev.setVisibility(View.GONE);
        m_btnSkipNext.setVisibility(View.GONE);
        m_duration.setText("");
        m_btnContextMenu.setVisibility(View.VISIBLE);
        RequestManager glide = Glide.with(this);
        RequestOptions opt = new RequestOptions();
        opt = opt.placeholder(R.drawable.icon_fenrorel);
        opt = opt.error(R.drawable.broken_link);
        glide.applyDefaultRequestOptions(opt);
        try {
            String logo = currentItem.getString("logo");
            glide.load(logo).into(m_logo);
            m_title.setText(currentItem.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isFavorite(currentItem)) {
            m_btnAddFavorite.setVisibility(View.GONE);
            m_btnRemFavorite.setVisibility(View.VISIBLE);
        } else {
            m_btnAddFavorite.setVisibility(View.VISIBLE);
            m_btnRemFavorite.setVisibility(View.GONE);
        }
        doUpdateProgressBar();
    }

    /**
     * STATE_IDLE and STATE_ENDED count as not playing (the play button is shown). Every other value
     * shows the stop button.
     */
    public void playStateChanged(int state) {
        boolean play = true;
        if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
            play = false;
        }
        m_btnStop.setVisibility(play ? View.VISIBLE : View.GONE);
        m_btnPlay.setVisibility(play ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the progress loop only when no loop is flagged as running, so repeated calls from
     * button clicks and layout changes do not stack extra loops.
     */
    public void doUpdateProgressBar() {
        if (!m_updating_progressbar) {
            m_updating_progressbar = true;
            updateProgressBar();
        }
    }

    /**
     * Not the Android activity callback: it receives the request code ordinal and the raw JSON
     * answer on the main thread through onDownloadManagerThreadDone. The busy indicator is hidden
     * first for every answer.
     */
    public void onActivityResult(int requestCode, String json) {
        if (m_list_progress_bar != null) {
            m_list_progress_bar.setVisibility(View.INVISIBLE);
        }
        // A "result" of 0 means success. Station favorites store "0"/"1" and podcast favorites
        // "false"/"true", both understood by isFavorite. The buttons are then re-derived from the
        // item, and a short info popup closes itself after 2000 ms.
        if (requestCode == RequestCode.REQ_StationFavRemoveFav.ordinal()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int iResult = jsonObject.getInt("result");
                if (iResult == 0) {
                    JSONObject currentItem = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                    currentItem.put("favorite", "0");
                    if (isFavorite(currentItem)) {
                        m_btnAddFavorite.setVisibility(View.GONE);
                        m_btnRemFavorite.setVisibility(View.VISIBLE);
                    } else {
                        m_btnAddFavorite.setVisibility(View.VISIBLE);
                        m_btnRemFavorite.setVisibility(View.GONE);
                    }
                    popupInfoMeldung frag_info = new popupInfoMeldung();
                    frag_info.m_msg_title = "";
                    frag_info.m_close_timer = 2000;
                    frag_info.m_msg_text = getString(R.string.fav_removed_txt);
                    FragmentManager manager_info = MainActivity.getInstance().getSupportFragmentManager();
                    FragmentTransaction transaction_info = manager_info.beginTransaction();
                    transaction_info.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction_info.add(R.id.fragment_popup, frag_info);
                    transaction_info.addToBackStack(null);
                    transaction_info.commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == RequestCode.REQ_StationFavAddFav.ordinal()) {
            // Only this branch checks for a null answer before parsing.
            try {
                if (json != null) {
                    JSONObject jsonObject = new JSONObject(json);
                    int iResult = jsonObject.getInt("result");
                    if (iResult == 0) {
                        JSONObject currentItem = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                        currentItem.put("favorite", "1");
                        if (isFavorite(currentItem)) {
                            m_btnAddFavorite.setVisibility(View.GONE);
                            m_btnRemFavorite.setVisibility(View.VISIBLE);
                        } else {
                            m_btnAddFavorite.setVisibility(View.VISIBLE);
                            m_btnRemFavorite.setVisibility(View.GONE);
                        }
                        popupInfoMeldung frag_info = new popupInfoMeldung();
                        frag_info.m_msg_title = "";
                        frag_info.m_close_timer = 2000;
                        frag_info.m_msg_text = getString(R.string.fav_added_txt);
                        FragmentManager manager_info = MainActivity.getInstance().getSupportFragmentManager();
                        FragmentTransaction transaction_info = manager_info.beginTransaction();
                        transaction_info.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
                        transaction_info.add(R.id.fragment_popup, frag_info);
                        transaction_info.addToBackStack(null);
                        transaction_info.commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == RequestCode.REQ_PodcastFavRemoveFav.ordinal()) {
            // Same flow as the station branches, but podcast favorites are stored as "false" and
            // "true".
            try {
                JSONObject jsonObject = new JSONObject(json);
                int iResult = jsonObject.getInt("result");
                if (iResult == 0) {
                    JSONObject currentItem = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                    currentItem.put("favorite", "false");
                    if (isFavorite(currentItem)) {
                        m_btnAddFavorite.setVisibility(View.GONE);
                        m_btnRemFavorite.setVisibility(View.VISIBLE);
                    } else {
                        m_btnAddFavorite.setVisibility(View.VISIBLE);
                        m_btnRemFavorite.setVisibility(View.GONE);
                    }
                    popupInfoMeldung frag_info = new popupInfoMeldung();
                    frag_info.m_msg_title = "";
                    frag_info.m_close_timer = 2000;
                    frag_info.m_msg_text = getString(R.string.fav_podcast_removed_txt);
                    FragmentManager manager_info = MainActivity.getInstance().getSupportFragmentManager();
                    FragmentTransaction transaction_info = manager_info.beginTransaction();
                    transaction_info.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction_info.add(R.id.fragment_popup, frag_info);
                    transaction_info.addToBackStack(null);
                    transaction_info.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == RequestCode.REQ_PodcastFavAddFav.ordinal()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int iResult = jsonObject.getInt("result");
                if (iResult == 0) {
                    JSONObject currentItem = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                    currentItem.put("favorite", "true");
                    if (isFavorite(currentItem)) {
                        m_btnAddFavorite.setVisibility(View.GONE);
                        m_btnRemFavorite.setVisibility(View.VISIBLE);
                    } else {
                        m_btnAddFavorite.setVisibility(View.VISIBLE);
                        m_btnRemFavorite.setVisibility(View.GONE);
                    }
                    popupInfoMeldung frag_info = new popupInfoMeldung();
                    frag_info.m_msg_title = "";
                    frag_info.m_close_timer = 2000;
                    frag_info.m_msg_text = getString(R.string.fav_podcast_added_txt);
                    FragmentManager manager_info = MainActivity.getInstance().getSupportFragmentManager();
                    FragmentTransaction transaction_info = manager_info.beginTransaction();
                    transaction_info.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right, android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction_info.add(R.id.fragment_popup, frag_info);
                    transaction_info.addToBackStack(null);
                    transaction_info.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == RequestCode.REQ_OnTouch.ordinal()) {
            // Any answer to the start request re-enables the record button, including a failed one.
            m_btnRecord.setEnabled(true);
            // A "status" of 0 carries the new recording. Its id is stored, and for recording
            // status 0, 1 or 5 the icon turns active and the first refresh runs after 4000 ms.
            // Status 2 opens a dialog offering to set up the connection in settings. Other values
            // leave the recording untracked.
            try {
                JSONObject jsonObject = new JSONObject(json);
                int iResult = jsonObject.getInt("status");
                if (iResult == 0) {
                    JSONObject new_recording = jsonObject.getJSONObject("recording");
                    m_ontouch_recording_id = new_recording.getLong("id");
                    int status = new_recording.getInt("status");
                    if (status == 1 || status == 0 || status == 5) {
                        m_btnRecord.setImageResource(R.drawable.button_record_active);
                        m_ontouch_handler.postDelayed(updateOnTouchRecordingRunnable, 4000);
                    }
                } else if (iResult == 2) {
                    m_btnRecord.setEnabled(true);
                    // The dialog is posted to the main looper after 100 ms instead of being built
                    // inline in this branch.
                    Handler hand = new Handler(Looper.getMainLooper());
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            AlertDialog dlg = builder.create();
                            dlg.setTitle("Radio-Cloud");
                            String msg = "Du bist nicht mit deiner Radio-Cloud verbunden.\nIn den Einstellungen jetzt die Verbindung herstellen?";
                            dlg.setMessage(msg);
                            dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // OK replaces this fragment's parent container with the
                                    // settings fragment, with a back stack entry to return to the
                                    // player.
                                    Fragment newFragment = new MainActivitySettings();
                                    FragmentManager manager = getFragmentManager();
                                    FragmentTransaction transaction = manager.beginTransaction();
                                    transaction.replace(((ViewGroup) getView().getParent()).getId(), newFragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            });
                            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Später", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dlg.show();
                        }
                    };
                    hand.postDelayed(run, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == RequestCode.REQ_OnTouchUpdate.ordinal()) {
            // Recording status 1 keeps the active icon only while an id is still tracked; after a
            // stop tap the id is already 0, so the icon is left as reset. Any other recording
            // status or a non-zero reply stops tracking, which makes the next refresh return
            // without posting again.
            m_btnRecord.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(json);
                int iResult = jsonObject.getInt("status");
                if (iResult == 0) {
                    JSONObject recording = jsonObject.getJSONObject("recording");
                    int status = recording.getInt("status");
                    if (status == 1 && m_ontouch_recording_id != 0) {
                        m_btnRecord.setImageResource(R.drawable.button_record_active);
                    } else if (status != 1) {
                        m_ontouch_recording_id = 0;
                        m_btnRecord.setImageResource(R.drawable.button_record_select_frame01);
                    }
                } else {
                    m_ontouch_recording_id = 0;
                    m_btnRecord.setImageResource(R.drawable.button_record_select_frame01);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Registers with the mini player, refreshes the title, hides the mini player's logo, and hides
     * the player and container fragments so this fragment covers them. Any exception is swallowed,
     * so a failure part way leaves the remaining steps undone.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            MainActivityMiniPlayer.getInstance().setPopupPlayer(this);
            MainActivityMiniPlayer.getInstance().updateLastTitle();
            MainActivityMiniPlayer.getInstance().getLogo().setVisibility(View.INVISIBLE);

            FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            Fragment playerFragment = manager.findFragmentById(R.id.fragment_player);
            if (playerFragment != null) {
                transaction.hide(playerFragment);
            }
            Fragment containerFragment = manager.findFragmentById(R.id.fragment_container);
            if (containerFragment != null) {
                transaction.hide(containerFragment);
            }
            transaction.commit();

            if (MainActivity.getInstance().m_audioServiceBinder != null) {
                JSONObject jsonObject = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                if (jsonObject != null) {
                    showUIElements(jsonObject);
                }
            }
            playStateChanged(MainActivityMiniPlayer.getInstance().getPlaybackState());
        } catch (Exception ex) {
        }
    }

    /**
     * Picks the layout by "item_type"; a missing or unknown type gets the channel layout.
     */
    public void showUIElements(JSONObject currentItem) {
        String item_type = "";
        if (currentItem.has("item_type")) {
            try {
                item_type = currentItem.getString("item_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (item_type) {
            case "podcast":
            case "local_podcast":
                showUIElementsPodcast(currentItem);
                break;
            default:
                showUIElementsChannel(currentItem);
                break;
            case "local_recording":
                showUIElementsRecording(currentItem);
                break;
        }
    }

    /**
     * On re-creation the cached root is returned unchanged after poking the logo's tick listener
     * on the UI thread. The first time it finds all widgets, hides the context menu, busy
     * indicator and sleep timer line, binds every listener, and sizes the button area.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (m_rootView != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_logo.tickListener();
                }
            });
            return m_rootView;
        }
        m_rootView = inflater.inflate(R.layout.fragment_player, container, false);
        m_list_progress_bar = m_rootView.findViewById(R.id.activityIndicator);
        m_list_progress_bar.setVisibility(View.GONE);
        m_contextview = m_rootView.findViewById(R.id.context_menu);
        m_contextlist = m_rootView.findViewById(R.id.listview);
        // Losing focus hides the menu, which is why onClick requests focus for the list when it
        // opens.
        m_contextlist.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    m_contextview.setVisibility(View.INVISIBLE);
                }
            }
        });
        m_contextview.setVisibility(View.INVISIBLE);
        m_btnClose = m_rootView.findViewById(R.id.close);
        m_logo = m_rootView.findViewById(R.id.logo);
        m_logoshadow = m_rootView.findViewById(R.id.logo_shadow);
        // The logo view receives its shadow view so it can manage it together with itself.
        m_logo.setShadowImageView(m_logoshadow);
        m_title = m_rootView.findViewById(R.id.title);
        m_info = m_rootView.findViewById(R.id.info);
        m_seekbar = m_rootView.findViewById(R.id.seekBar);
        m_current_position = m_rootView.findViewById(R.id.time_current);
        m_duration = m_rootView.findViewById(R.id.time_total);
        m_btnAddFavorite = m_rootView.findViewById(R.id.btnAddFavorite);
        m_btnRemFavorite = m_rootView.findViewById(R.id.btnRemFavorite);
        m_btnPlay = m_rootView.findViewById(R.id.btnPlay);
        m_btnStop = m_rootView.findViewById(R.id.btnStop);
        m_btnRecord = m_rootView.findViewById(R.id.btnRecord);
        m_btnBackward = m_rootView.findViewById(R.id.btnBackward);
        m_btnForward = m_rootView.findViewById(R.id.btnForward);
        m_btnSkipPrev = m_rootView.findViewById(R.id.btnSkipBack);
        m_btnSkipNext = m_rootView.findViewById(R.id.btnSkipNext);
        m_btnContextMenu = m_rootView.findViewById(R.id.btnContextMenu);
        m_sleeptimer_line = m_rootView.findViewById(R.id.sleepTimerLine);
        m_sleeptimer_text = m_rootView.findViewById(R.id.sleepTimerText);
        m_volBar = m_rootView.findViewById(R.id.volume);
        m_volSlider = m_rootView.findViewById(R.id.volumeBar);
        m_btnVolume = m_rootView.findViewById(R.id.btnVolume);
        m_timeBar = m_rootView.findViewById(R.id.time);
        m_sleeptimer_line.setVisibility(View.GONE);
        // Tapping the sleep timer line opens the same sleep timer popup as the context menu entry.
        m_sleeptimer_line.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment popup_player = new sleepTimer();
                FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
                ft.add(R.id.fragment_popup, popup_player);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        m_btnAddFavorite.setOnClickListener(this);
        m_btnRemFavorite.setOnClickListener(this);
        m_btnPlay.setOnClickListener(this);
        m_btnStop.setOnClickListener(this);
        m_btnRecord.setOnClickListener(this);
        m_btnBackward.setOnClickListener(this);
        m_btnForward.setOnClickListener(this);
        m_btnSkipPrev.setOnClickListener(this);
        m_btnSkipNext.setOnClickListener(this);
        m_btnContextMenu.setOnClickListener(this);
        // A logo tap first only closes an open context menu; otherwise it opens the details for
        // the current item.
        m_logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_contextview.getVisibility() == View.VISIBLE) {
                    m_contextview.setVisibility(View.INVISIBLE);
                    return;
                }
                showDetails();
            }
        });
        m_btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With an empty back stack the activity handles back itself; otherwise only the
                // top entry is popped.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        m_btnVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeBar();
            }
        });
        // A tap on empty player area closes the context menu and does nothing when it is already
        // hidden.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_contextview.getVisibility() != View.VISIBLE) {
                    return;
                }
                m_contextview.setVisibility(View.INVISIBLE);
            }
        };
        m_rootView.setOnClickListener(ocl);
        m_seekbar.setOnTouchListener(new View.OnTouchListener() {
			// Records how far the finger is from the bar vertically and returns false so the
			// SeekBar still processes the event and fires its change listener.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_current_y_drag = Math.abs(event.getY());
				return false;
			}
		});
        m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Streaming drags are reverted to the starting position. Otherwise, during a drag, the
            // shown position moves slower the further the finger is from the bar.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (m_streaming_active) {
                    if (fromUser) {
                        seekBar.setProgress((int) m_start_drag_x);
                    }
                    return;
                } else {
                    if (m_tracking_progress_handle) {
                        if (fromUser) {
                            float x = seekBar.getProgress();
                            float y = m_last_y_drag - m_current_y_drag;
                            // When the finger jumps more than 80 pixels vertically since the last
                            // step, the anchor moves to the current point, so changing the
                            // distance does not make the position leap.
                            if (Math.abs(y) > 80) {
                                m_start_drag_x = (long) x;
                            }
                            m_last_y_drag = m_current_y_drag;

                            // the further the finger is dragged away from the bar, the finer the seek
                            float convert_y = m_current_y_drag / 250;
                            if (convert_y < 1) {
                                convert_y = 1;
                            }
                            // Example: anchor 60000, finger at 70000, 500 px from the bar:
                            // convert_y is 2, so real_x is 60000 + 10000 / 2 = 65000. Within 250
                            // px the divisor is clamped to 1 and the bar follows the finger
                            // directly.
                            float real_x = x - (float) m_start_drag_x;
                            real_x = real_x / convert_y;
                            real_x = m_start_drag_x + real_x;
                            m_current_seek_time = (long) real_x;

                            m_current_position.setText(MainActivityMiniPlayer.timeToText(m_current_seek_time));
                            m_current_position.invalidate();
                            // Setting progress from code reports fromUser false, so this call does
                            // not re-enter the drag calculation.
                            seekBar.setProgress((int) real_x);
                        }
                    }
                }
            }

            // The anchor is recorded in both modes; streaming mode uses it only as the position to
            // snap back to.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                m_start_drag_x = m_seekbar.getProgress();
                if (m_streaming_active) {
                    return;
                } else {
                    m_tracking_progress_handle = true;
                }
            }

            // The seek happens only on release, using the last computed position; with no binder
            // the drag is discarded.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (m_streaming_active) {
                    return;
                } else {
                    m_tracking_progress_handle = false;
                    if (MainActivity.getInstance().m_audioServiceBinder != null) {
                        MainActivity.getInstance().m_audioServiceBinder.seekTo(m_current_seek_time);
                    }
                }
            }
        });
        m_volSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Any change bumps the counter, which cancels a pending auto-hide while the slider is
            // in use. Volume is applied only for user drags, with flags 0.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ++m_event_count;
                if (m_volume_handle) {
                    if (fromUser) {
                        float x = seekBar.getProgress();
                        int intProgress = (int) x;
                        seekBar.setProgress(intProgress);
                        AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intProgress, 0);
                    }
                }
            }

            // Max and current volume are reloaded at the start of each drag in case the volume
            // changed elsewhere since the bar opened.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                m_volume_handle = true;
                ++m_event_count;
                AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
                int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                seekBar.setMax(maxVolume);
                seekBar.setProgress(curVolume);
            }

            // After release the bar hides in 3 seconds unless another volume event happens first.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                m_volume_handle = false;
                ++m_event_count;
                int eventCount = m_event_count;
                Handler hand = new Handler();
                hand.postDelayed(() -> hideVolumeBar(eventCount), 3000);
            }
        });
        // The button area takes the current height of the activity's player view; getHeight gives
        // 0 for a view that has not been laid out yet.
        int maxHeight = MainActivity.getInstance().m_player.getHeight();
        View buttons = m_rootView.findViewById(R.id.buttons);
        ViewGroup.LayoutParams lp = buttons.getLayoutParams();
        lp.height = maxHeight;
        buttons.setLayoutParams(lp);

        m_rootView.requestLayout();
        return m_rootView;
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its size. The background and the view are
     * drawn only when a background exists; otherwise the bitmap is returned blank.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(c);
            v.draw(c);
        }
        return b;
    }

    /**
     * Self-rescheduling refresh loop. It stops when the duration view is hidden, the flag was
     * cleared, or playback is in STATE_IDLE or STATE_ENDED.
     */
    private void updateProgressBar() {
        if (m_duration.getVisibility() != View.VISIBLE || !m_updating_progressbar) {
            m_updating_progressbar = false;
            return;
        }
        long totalDuration = 0;
        long currentDuration = 0;

        int status = 0;
        Handler newHandler = new Handler();
        // With no binder yet, it retries in one second without touching the views, and the running
        // flag stays set.
        if (MainActivity.getInstance().m_audioServiceBinder == null) {
            newHandler.removeCallbacks(updateProgressAction);
            newHandler.postDelayed(updateProgressAction, 1 * 1000);
            return;
        }
        if (m_streaming_active) {
            // The bar shows how far playback trails the buffer head, clamped at 0. Example: buffer
            // position 90000 and playback 60000 give 30000.
            currentDuration = MainActivity.getInstance().m_audioServiceBinder.getBufferPosition() - MainActivity.getInstance().m_audioServiceBinder.getCurrentAudioPosition();
            if (currentDuration < 0) {
                currentDuration = 0;
            }
            // The maximum follows the buffer size; when it changes, the position label shows the
            // buffer text and the duration is cleared.
            if (m_seekbar.getMax() != MainActivity.getInstance().m_audioServiceBinder.getBufferSize()) {
				m_seekbar.setMax((int) MainActivity.getInstance().m_audioServiceBinder.getBufferSize());
				m_current_position.setText(getString(R.string.buffer));
            	m_duration.setText("");
            }
            if (!m_tracking_progress_handle) {
                m_seekbar.setProgress((int) currentDuration);
            }
        } else {
            // For seekable items the maximum and duration label change only when the total differs
            // from the current maximum; progress and position text skip updates during a drag.
            currentDuration = MainActivity.getInstance().m_audioServiceBinder.getCurrentAudioPosition();
            if (m_seekbar.getMax() != MainActivity.getInstance().m_audioServiceBinder.getTotalAudioDuration()) {
                totalDuration = MainActivity.getInstance().m_audioServiceBinder.getTotalAudioDuration();
                m_seekbar.setMax((int) totalDuration);
                m_duration.setText(MainActivityMiniPlayer.timeToText(totalDuration));
            }
            if (!m_tracking_progress_handle) {
                m_seekbar.setProgress((int) currentDuration);
                m_current_position.setText(MainActivityMiniPlayer.timeToText(currentDuration));
            }
        }
        newHandler.removeCallbacks(updateProgressAction);
        status = MainActivity.getInstance().m_audioServiceBinder.getPlayState();
        if (status == Player.STATE_IDLE || status == Player.STATE_ENDED) {
            m_updating_progressbar = false;
        } else {
            // Refreshes every 2 seconds while streaming and every second otherwise.
            newHandler.postDelayed(updateProgressAction, m_streaming_active ? 2 * 1000 : 1000);
        }
    }

    /**
     * Adds up getLeft along the parent chain until the parent is the root view. Example: left 10
     * inside a parent at left 40 whose parent is the root gives 50.
     */
    public static int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft, summing getTop for the vertical offset from the root view.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * True when "favorite" reads as "true" or "1". Stations and podcasts use different forms, and
     * getString also turns a JSON boolean or number into that text. A missing key means not a
     * favorite.
     */
    private boolean isFavorite(JSONObject jsonObject) {
        boolean fav = false;
        try {
            if (jsonObject.getString("favorite").matches("true") || jsonObject.getString("favorite").matches("1")) {
                fav = true;
            }
        } catch (JSONException ex) {
        }
        return fav;
    }

    /**
     * Sends the add request for a station or podcast and shows the busy indicator until
     * onActivityResult hides it. A podcast with no "id" is sent with an empty id.
     */
    private void addToFavorite(JSONObject jsonObject) {
        String item_type = "";
        if (jsonObject.has("item_type")) {
            try {
                item_type = jsonObject.getString("item_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unknown or missing types are treated as stations (REQ_StationFavAddFav). Local recordings
        // cannot be favorites.
        switch (item_type) {
            default: {
                JSONObject action_object = new JSONObject();
                try {
                    String id = jsonObject.getString("id");
                    action_object.put("actionName", "addToFavoriten");
                    action_object.put("id", id);
                } catch (JSONException ex) {
                }
                new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_StationFavAddFav.ordinal());
                if (m_list_progress_bar != null) {
                    m_list_progress_bar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "podcast":
            case "local_podcast": {
                String id = "";
                try {
                    id = jsonObject.getString("id");
                } catch (JSONException ex) {
                }
                JSONObject action_object = new JSONObject();
                try {
                    action_object.put("actionName", "addToFavoritePodcasts");
                    action_object.put("id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_PodcastFavAddFav.ordinal());
                if (m_list_progress_bar != null) {
                    m_list_progress_bar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "local_recording":
                return;
        }
    }

    /**
     * A null item is ignored. Otherwise it sends the matching remove request, and the answer is
     * handled by the REQ_StationFavRemoveFav or REQ_PodcastFavRemoveFav branch.
     */
    private void removeFromFavorite(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        String item_type = "";
        if (jsonObject.has("item_type")) {
            try {
                item_type = jsonObject.getString("item_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Local podcasts are removed as podcasts, as in addToFavorite.
        switch (item_type) {
            default: {
                String id = "";
                try {
                    id = jsonObject.getString("id");
                } catch (JSONException ex) {
                }
                JSONObject action_object = new JSONObject();
                try {
                    action_object.put("actionName", "removeFromFavoriten");
                    action_object.put("id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_StationFavRemoveFav.ordinal());
                if (m_list_progress_bar != null) {
                    m_list_progress_bar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "local_podcast":
            case "podcast": {
                String id = "";
                try {
                    id = jsonObject.getString("id");
                } catch (JSONException ex) {
                }
                JSONObject action_object = new JSONObject();
                try {
                    action_object.put("actionName", "removeFromFavoritePodcasts");
                    action_object.put("id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_PodcastFavRemoveFav.ordinal());
                if (m_list_progress_bar != null) {
                    m_list_progress_bar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "local_recording":
                return;
        }
    }

    /**
     * Chooses station or podcast details by "item_type"; local recordings have no details view, so
     * the method returns. The chosen fragment replaces this fragment's parent container with a
     * back stack entry, so back returns to the player.
     */
    public void showDetails() {
        Fragment detailsFragment = null;
        JSONObject jsonObject = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
        String item_type = "";
        if (jsonObject.has("item_type")) {
            try {
                item_type = jsonObject.getString("item_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (item_type) {
            case "local_recording":
                break;
            default:
                detailsFragment = new MainActivityStationDetails();
                ((MainActivityStationDetails) detailsFragment).m_detail_item = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                break;
            case "podcast":
            case "local_podcast":
                detailsFragment = new MainActivityPodcastDetails();
                ((MainActivityPodcastDetails) detailsFragment).m_detail_item = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
                break;
        }
        if (detailsFragment == null) {
            return;
        }
        FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
        transaction.replace(((ViewGroup) getView().getParent()).getId(), detailsFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * May be called off the UI thread, so the answer is posted to the main looper before
     * onActivityResult touches any views; only the result text and request code are passed on.
     */
    @Override
    public void onDownloadManagerThreadDone(final String result, JSONObject jsonObject, int request_id, final int request_code) {
        Handler hand = new Handler(Looper.getMainLooper());
        Runnable run = new Runnable() {

            @Override
            public void run() {
                onActivityResult(request_code, result);
            }
        };
        hand.post(run);
    }

    /**
     * A still-running quick recording is asked to end NOW and its id cleared;
     * updateOnTouchRecording then only removes the pending refresh. Clearing the progress flag
     * makes the next queued progress tick stop.
     */
    @Override
    public void onDetach() {
        if (m_ontouch_recording_id != 0) {
            JSONObject action_object = new JSONObject();
            try {
                action_object.put("actionName", "changeRecording");
                action_object.put("id", String.valueOf(m_ontouch_recording_id));
                action_object.put("endTime", "NOW");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new DownloadManagerThread().sendRequest(action_object, this, 0, RequestCode.REQ_OnTouchUpdate.ordinal());
            m_ontouch_recording_id = 0;
            updateOnTouchRecording();
        }
        m_updating_progressbar = false;
        super.onDetach();
    }
}
