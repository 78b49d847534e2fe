/*
 * Drives the launched app through AppHost, which supplies MainActivity and a server whose received
 * requests can be read by method name. Each test taps views and then waits with AppHost.waitFor
 * until the UI or the audio service binder reaches the expected state. Playback is judged from the
 * binder's ExoPlayer, and request bodies are checked through host.server.received. The helpers
 * chain: tapFirstRow opens a list screen and taps row 0, playTopStation waits for the stream,
 * openFullPlayer expands the mini player into linearLayout3, and the podcast helpers set a folder
 * before opening episodes. Timers for recordings and the sleep timer run by advancing the main
 * looper's clock with idleFor instead of waiting in real time.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import apphost.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Playback as the user drives it: mini player, full player, quick recording, sleep timer, Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * A new host is started in setUp and stopped in tearDown, so no server or activity carries
     * over between tests.
     */
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        main = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * This can be null until the activity has bound the audio service, which is why playing()
     * checks it first.
     */
    private audioServiceBinder binder() {
        return main.m_audioServiceBinder;
    }

    private boolean playing() {
        // The null checks let this be polled before the service is bound or before any player
        // exists.
        return binder() != null && binder().m_exoplayer != null && binder().m_exoplayer.isPlaying();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View mini() {
        return MainActivityMiniPlayer.getInstance().getView();
    }

    private Fragment fragmentIn(int id) {
        return main.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * A ListView only holds views for the rows on screen: a visible row is taken from its
     * children, offset by the first visible position, and any other row is built as a detached
     * view by the adapter. For example, with first visible 3, position 5 gives child 2.
     */
    private static View row(ListView list, int position) {
        int i = position - list.getFirstVisiblePosition();
        return i >= 0 && i < list.getChildCount() ? list.getChildAt(i) : list.getAdapter().getView(position, null, list);
    }

    /** Opens the top stations as the menu does and taps the first row; returns the row's item. */
    private JSONObject tapTopStation() {
        return tapFirstRow(new MainActivityTopsender());
    }

    /** Opens a list screen as the menu does and taps its first row; returns the row's item. */
    private JSONObject tapFirstRow(Fragment screen) {
        main.changeFragment(screen);
        // A one-element array lets the lambda store the list it finds.
        ListView[] list = new ListView[1];
        // Waits up to 15 s for the list to exist and have rows, since they come from the server.
        assertTrue(AppHost.waitFor(() -> (list[0] = main.findViewById(R.id.listview)) != null && list[0].getCount() > 0, 15000));
        JSONObject item = (JSONObject) list[0].getItemAtPosition(0);
        // performItemClick runs the list's item click listener just as a tap would.
        list[0].performItemClick(row(list[0], 0), 0, 0);
        return item;
    }

    /** Taps a top station and waits until its stream plays (the pre-roll ad comes first). */
    private JSONObject playTopStation() {
        JSONObject item = tapTopStation();
        // Allows 30 s because an ad plays before the stream.
        assertTrue("the stream plays", AppHost.waitFor(this::playing, 30000));
        return item;
    }

    private MainActivityPlayer openFullPlayer() {
        // Tapping the mini player opens the full player; the wait also needs it resumed and laid
        // out, so drag() has real sizes to work with.
        mini().performClick();
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.linearLayout3) instanceof MainActivityPlayer
                && fragmentIn(R.id.linearLayout3).isResumed() && fragmentIn(R.id.linearLayout3).getView().isLaidOut(), 10000));
        return (MainActivityPlayer) fragmentIn(R.id.linearLayout3);
    }

    /** Picks an entry of a ListView menu (player context menu, sleep timer) by its text. */
    private static void pick(ListView list, String text) {
        // Compares the exact text of each menuItem and fails the test if no entry matches.
        for (int i = 0; i < list.getCount(); i++)
            if (((menuItem) list.getItemAtPosition(i)).getText().equals(text)) {
                list.performItemClick(row(list, i), i, i);
                return;
            }
        throw new AssertionError("no entry " + text);
    }

    /** Drags a SeekBar's thumb with the finger to the given fraction of its width. */
    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // The thumb's track runs from the left padding to the width minus the right padding; for
        // example, width 200, paddings 10 and fraction 0.75 give to = 10 + 0.75 × 180 = 145.
        float y = bar.getHeight() / 2f, from = bar.getPaddingLeft(), to = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down event, two moves and an up event 50 ms apart make the SeekBar treat this as a
        // user drag and set its progress from the finger.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void playStationFromListInMiniPlayer() throws Exception {
        JSONObject item = playTopStation();
        assertEquals(item.getString("name"), text(mini(), R.id.title));
        // Both the details request and the recent-stations request carry the tapped station's id.
        assertEquals(item.getString("id"), host.server.received("getStationDetail").get(0).getString("id"));
        assertEquals(item.getString("id"), host.server.received("addToRecentSender").get(0).getString("id"));
        assertEquals(3, binder().getPlayState());
        long position = binder().getCurrentAudioPosition();
        // The position must move on by more than a second, which shows real playback and not just
        // a player that has been created.
        assertTrue("the position advances", AppHost.waitFor(() -> binder().getCurrentAudioPosition() > position + 1000, 10000));
        assertEquals(View.VISIBLE, mini().findViewById(R.id.btnStop).getVisibility());
        assertEquals(View.INVISIBLE, mini().findViewById(R.id.btnPlay).getVisibility());

        mini().findViewById(R.id.btnStop).performClick();
        // Stopping swaps the buttons back, and the subtitle then reads Bereit.
        assertTrue(AppHost.waitFor(() -> mini().findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 5000));
        assertFalse(playing());
        assertEquals("Bereit", text(mini(), R.id.subtitle));

        // Play after a stop starts the same station again, so it needs the same long wait for the
        // stream.
        mini().findViewById(R.id.btnPlay).performClick();
        assertTrue("play starts the station again", AppHost.waitFor(this::playing, 30000));
        assertEquals(View.VISIBLE, mini().findViewById(R.id.btnStop).getVisibility());
    }

    @Test
    public void streamTitleReachesMiniPlayer() {
        playTopStation();
        // The title from the stream's metadata must show up as the mini player's subtitle; both
        // are compared inside the wait because they can update at different moments.
        assertTrue("the stream's ICY title is shown", AppHost.waitFor(() -> binder().m_exoplayer.getMediaMetadata().title != null
                && binder().m_exoplayer.getMediaMetadata().title.toString().equals(text(mini(), R.id.subtitle)), 15000));
    }

    @Test
    public void fullPlayerForStation() throws Exception {
        JSONObject item = playTopStation();
        MainActivityPlayer player = openFullPlayer();
        View v = player.getView();
        // The full player hides both the mini player and the main content container.
        assertTrue(MainActivityMiniPlayer.getInstance().isHidden());
        assertTrue(fragmentIn(R.id.fragment_container).isHidden());
        assertEquals(item.getString("name"), text(v, R.id.title));
        // A station offers recording but has no forward button.
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btnForward).getVisibility());
        // a station shows the buffer ahead, not a time line
        SeekBar bar = v.findViewById(R.id.seekBar);
        // For a station, the time field shows the buffer text and the bar has a fixed range of
        // 15000.
        assertTrue(AppHost.waitFor(() -> text(v, R.id.time_current).equals(main.getString(R.string.buffer)) && bar.getProgress() > 0, 10000));
        assertEquals(15000, bar.getMax());

        // play / stop
        v.findViewById(R.id.btnStop).performClick();
        // Stop in the full player stops the stream; play then waits up to 30 s for the stream to
        // start again.
        assertTrue(AppHost.waitFor(() -> !playing() && v.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 5000));
        v.findViewById(R.id.btnPlay).performClick();
        assertTrue(AppHost.waitFor(() -> playing() && v.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE, 30000));

        // volume
        v.findViewById(R.id.btnVolume).performClick();
        MyFadeView volume = v.findViewById(R.id.volume);
        SeekBar volumeBar = v.findViewById(R.id.volumeBar);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Waits until m_anim_active is false, so the fade-in is over before the drag.
        assertTrue(AppHost.waitFor(() -> volume.getVisibility() == View.VISIBLE && volumeBar.getVisibility() == View.VISIBLE
                && !volume.m_anim_active, 5000));
        // The bar's range equals the music stream's maximum volume, so dragging to the end must
        // set that maximum.
        assertEquals(max, volumeBar.getMax());
        drag(volumeBar, 1f);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("the volume bar hides itself", AppHost.waitFor(() -> volume.getVisibility() == View.INVISIBLE, 10000));

        // favourite +/-
        v.findViewById(R.id.btnAddFavorite).performClick();
        // Adding sends addToFavoriten with the station id and swaps in the remove button; removing
        // reverses both.
        assertTrue(AppHost.waitFor(() -> v.findViewById(R.id.btnRemFavorite).getVisibility() == View.VISIBLE, 10000));
        assertEquals(item.getString("id"), host.server.received("addToFavoriten").get(0).getString("id"));
        // the info popup covers the player until its timer closes it
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_popup) == null, 10000));
        v.findViewById(R.id.btnRemFavorite).performClick();
        assertTrue(AppHost.waitFor(() -> v.findViewById(R.id.btnAddFavorite).getVisibility() == View.VISIBLE, 10000));
        assertEquals(item.getString("id"), host.server.received("removeFromFavoriten").get(0).getString("id"));
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_popup) == null, 10000));

        // details, and back to the player
        v.findViewById(R.id.logo).performClick();
        // Tapping the logo puts the station details into the player's container, and back must
        // return the very same player instance, resumed.
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.linearLayout3) instanceof MainActivityStationDetails, 10000));
        main.onBackPressed();
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.linearLayout3) == player && player.isResumed(), 10000));

        // close shows again what the player hid
        v.findViewById(R.id.close).performClick();
        // Close removes the player and shows the mini player, its logo and the content again,
        // while playback goes on.
        assertTrue(AppHost.waitFor(() -> !(fragmentIn(R.id.linearLayout3) instanceof MainActivityPlayer), 10000));
        assertFalse(MainActivityMiniPlayer.getInstance().isHidden());
        assertFalse(fragmentIn(R.id.fragment_container).isHidden());
        assertEquals(View.VISIBLE, MainActivityMiniPlayer.getInstance().getLogo().getVisibility());
        assertTrue(playing());
        // and back does the same
        openFullPlayer();
        // A short idle lets the reopened player settle before back is pressed; back must then
        // restore the mini player too.
        AppHost.idle(500);
        main.onBackPressed();
        assertTrue(AppHost.waitFor(() -> !(fragmentIn(R.id.linearLayout3) instanceof MainActivityPlayer)
                && !MainActivityMiniPlayer.getInstance().isHidden(), 10000));
    }

    @Test
    public void fullPlayerClosedAtOnceWhenItShowsAgain() {
        playTopStation();
        openFullPlayer().getView().findViewById(R.id.logo).performClick();
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.linearLayout3) instanceof MainActivityStationDetails, 10000));
        // back to the player, and closed before its background is cut out 20 ms later
        main.onBackPressed();
        // idle() runs only tasks that are already due, not delayed ones, so the close below runs
        // before the delayed step.
        shadowOf(Looper.getMainLooper()).idle();
        fragmentIn(R.id.linearLayout3).getView().findViewById(R.id.close).performClick();
        AppHost.idle(500);
        // After half a second, no player may be left in the container.
        assertFalse(fragmentIn(R.id.linearLayout3) instanceof MainActivityPlayer);
    }

    @Test
    public void fullPlayerSeeksLocalRecording() throws Exception {
        // a 20 s recording (PCM WAV, silence)
        File file = new File(main.getFilesDir(), "aufnahme.wav");
        // 44 header bytes plus 20 s of 8000 Hz mono 16-bit samples: 8000 × 2 = 16000 bytes per
        // second, 320000 bytes of zeros.
        ByteBuffer wav = ByteBuffer.allocate(44 + 20 * 16000).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV header: the RIFF size is 36 plus the data size, and the 16-byte fmt chunk
        // gives PCM format 1, one channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits per
        // sample.
        wav.put("RIFF".getBytes()).putInt(36 + 20 * 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(20 * 16000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        // The start and end times lie 20 s apart, and status 2 with a local file makes it show in
        // the recordings list.
        MySettings.getInstance().saveRecordingAsLocal(new JSONObject().put("id", "7").put("title", "Aufnahme").put("status", 2)
                .put("startTime", "20250101120000").put("endTime", "20250101120020").put("localFilename", file.getAbsolutePath()));
        main.changeFragment(new MainActivityRecordings());
        ListView[] list = new ListView[1];
        assertTrue(AppHost.waitFor(() -> (list[0] = main.findViewById(R.id.listview)) != null && list[0].getCount() > 0, 15000));
        list[0].performItemClick(row(list[0], 0), 0, 0);
        assertTrue(AppHost.waitFor(this::playing, 30000));

        MainActivityPlayer player = openFullPlayer();
        View v = player.getView();
        assertEquals("Aufnahme", text(v, R.id.title));
        // The total time shown comes from the recording's 20 s length.
        assertEquals("00:20", text(v, R.id.time_total));
        v.findViewById(R.id.btnStop).performClick(); // pauses a recording
        assertTrue(AppHost.waitFor(() -> !playing() && v.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 5000));
        SeekBar bar = v.findViewById(R.id.seekBar);
        // For a recording the bar spans the whole length in milliseconds: 20 s gives 20000.
        assertEquals(20000, bar.getMax());
        drag(bar, 0.75f);
        int target = bar.getProgress(); // where the finger left the thumb: about 15 s (plus the finger's offset on the thumb)
        assertTrue(target > 14000 && target < 17500);
        // After the drag, the player must seek to within 100 ms of the dropped position and the
        // label must show it as timeToText formats it, while playback stays paused.
        assertTrue(AppHost.waitFor(() -> Math.abs(binder().getCurrentAudioPosition() - target) < 100
                && text(v, R.id.time_current).equals(MainActivityMiniPlayer.timeToText(target)), 5000));
        assertFalse(playing());
        v.findViewById(R.id.btnPlay).performClick(); // resumes in place and plays to the end
        assertTrue(AppHost.waitFor(this::playing, 5000));
        // Resuming keeps the seek position instead of starting again from zero.
        assertTrue(binder().getCurrentAudioPosition() >= target);
        // About 5 s remain after the seek, so within 20 s playback reaches the end and the mini
        // player reads Beendet.
        assertTrue(AppHost.waitFor(() -> binder().getPlayState() == 4 && text(mini(), R.id.subtitle).equals("Beendet"), 20000));
    }

    @Test
    public void quickRecordingFromPlayer() throws Exception {
        // With credentials stored, the record button sends a request; the test without them gets a
        // dialog instead.
        MySettings.getInstance().set("user_email", "hoerer@example.org");
        MySettings.getInstance().set("user_pw", "geheim");
        JSONObject item = playTopStation();
        View v = openFullPlayer().getView();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Nanoseconds are dropped because the request times carry whole seconds only.
        LocalDateTime before = LocalDateTime.now().withNano(0);
        v.findViewById(R.id.btnRecord).performClick();
        // One tap sends exactly one recordBroadcast for the playing station, starting no earlier
        // than the tap and ending 5 minutes after its start.
        assertTrue(AppHost.waitFor(() -> host.server.received("recordBroadcast").size() == 1, 10000));
        JSONObject record = host.server.received("recordBroadcast").get(0);
        assertEquals(item.getString("id"), record.getString("channelId"));
        LocalDateTime start = LocalDateTime.parse(record.getString("startTime"), format);
        assertFalse(start.isBefore(before));
        assertEquals(start.plusMinutes(5), LocalDateTime.parse(record.getString("endTime"), format));

        ImageView button = v.findViewById(R.id.btnRecord);
        // The test waits for the button's drawable to become the active record image.
        assertTrue("the button shows the recording", AppHost.waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.button_record_active, 10000));
        // while on, the end is pushed to now + 5 min after 4 s and then every 3 min
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(AppHost.waitFor(() -> host.server.received("changeRecording").size() == 1, 10000));
        JSONObject change = host.server.received("changeRecording").get(0);
        // The first extension must not end earlier than the original end, start plus 5 minutes.
        assertFalse(LocalDateTime.parse(change.getString("endTime"), format).isBefore(start.plusMinutes(5)));
        // Three more minutes on the clock must bring the second extension.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(AppHost.waitFor(() -> host.server.received("changeRecording").size() == 2, 10000));

        // A second tap ends the recording: a third changeRecording with endTime NOW for the same
        // id, and the button goes back to its first idle frame.
        v.findViewById(R.id.btnRecord).performClick();
        assertTrue(AppHost.waitFor(() -> host.server.received("changeRecording").size() == 3, 10000));
        List<JSONObject> changes = host.server.received("changeRecording");
        assertEquals("NOW", changes.get(2).getString("endTime"));
        assertEquals(R.drawable.button_record_select_frame01, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(changes.get(0).getString("id"), changes.get(2).getString("id"));
        // Passing the next 3-minute mark shows that stopping cancelled the repeating extension.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppHost.idle(500);
        assertEquals("no extension after stop", 3, host.server.received("changeRecording").size());
    }

    @Test
    public void sleepTimerStopsPlayback() {
        playTopStation();
        View v = openFullPlayer().getView();
        // The context menu fills the player's own listview, where pick() selects an entry by its
        // text.
        v.findViewById(R.id.btnContextMenu).performClick();
        pick(v.findViewById(R.id.listview), "Sleeptimer");
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_popup) instanceof sleepTimer && fragmentIn(R.id.fragment_popup).isResumed(), 10000));
        pick(fragmentIn(R.id.fragment_popup).getView().findViewById(R.id.listview), "10 Min");
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_popup) == null, 5000));
        assertEquals(View.VISIBLE, v.findViewById(R.id.sleepTimerLine).getVisibility());
        // The countdown may already have ticked below 10:00 by the time the text is read.
        assertTrue(text(v, R.id.sleepTimerText).matches("Noch (10:00|9:5\\d) Min"));

        // Nine minutes on the looper clock leave less than a minute of the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue("still playing before the time is up", playing());
        // the rest of the countdown, a second at a time (the clock may also be moved by the player's threads)
        for (int i = 0; i < 180 && playing(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The loop stops after at most 180 one-second steps, so a timer that never fires fails
        // here instead of hanging the test.
        assertFalse("stopped when the time is up", playing());
        assertEquals("Bereit", text(mini(), R.id.subtitle));
        // Stopping by the timer also hides the timer line and sets getSleepTimer back to 0.
        assertEquals(View.GONE, v.findViewById(R.id.sleepTimerLine).getVisibility());
        assertEquals(0, MainActivityMiniPlayer.getInstance().getSleepTimer());
    }

    /** With a podcast folder set, opens a podcast list screen, taps its first podcast and returns the episode list. */
    private ListView tapFirstPodcast(Fragment screen) {
        // Points podcastpath at a folder that exists in the cache dir before the screen opens.
        File folder = new File(main.getCacheDir(), "podcasts");
        folder.mkdirs();
        MySettings.getInstance().set("podcastpath", folder.getAbsolutePath());
        tapFirstRow(screen);
        // The details page replaces the list in fragment_container, and its content view must be
        // shown before its rows are used.
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_container) instanceof MainActivityPodcastDetails
                && fragmentIn(R.id.fragment_container).getView().findViewById(R.id.content).isShown(), 10000));
        return fragmentIn(R.id.fragment_container).getView().findViewById(R.id.listview);
    }

    /** Opens the first episode's row and taps "anhören"; waits until it plays. */
    private void playFirstEpisode(ListView episodes) {
        // The first episode sits at position 1; mehr opens its row so the action buttons exist,
        // and the 100 ms idle lets that happen before anhoeren is tapped.
        row(episodes, 1).findViewById(R.id.mehr).performClick();
        AppHost.idle(100);
        row(episodes, 1).findViewById(R.id.anhoeren).performClick();
        assertTrue(AppHost.waitFor(this::playing, 20000));
    }

    @Test
    public void aPauseFromOutsideHoldsTheEpisodeAndOnlyItsEndMovesOn() {
        playFirstEpisode(tapFirstPodcast(new MainActivityPodcastTop()));

        // headphones unplugged: the service pauses, and the 3 s episode holds past its end
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idling 4 s, longer than the episode, shows that a paused episode does not move on to the
        // next one.
        AppHost.idle(4000);
        assertFalse(playing());
        assertEquals("Speicher der Zukunft", binder().m_last_title);

        // paused and resumed with the mini player's own buttons, the episode still moves on at its end
        mini().findViewById(R.id.btnPlay).performClick();
        assertTrue(AppHost.waitFor(this::playing, 10000));
        // Stop and then play on the mini player pause and resume the episode; reaching its end
        // must then load the next episode's title.
        mini().findViewById(R.id.btnStop).performClick();
        mini().findViewById(R.id.btnPlay).performClick();
        assertTrue(AppHost.waitFor(() -> "Der Funk im Alltag".equals(binder().m_last_title), 10000));
    }

    @Test
    public void anEpisodeStartedAgainAfterTheSleepTimerMovesOnAtItsEnd() {
        playFirstEpisode(tapFirstPodcast(new MainActivityPodcastTop()));
        // A timer of 1 stops the episode within the 5 s wait and drops getSleepTimer to 0.
        MainActivityMiniPlayer.getInstance().setSleepTimer(1);
        assertTrue("the sleep timer stops the episode", AppHost.waitFor(() -> !playing() && MainActivityMiniPlayer.getInstance().getSleepTimer() == 0, 5000));

        // Playing again after the timer must still move on to the next episode when this one ends.
        mini().findViewById(R.id.btnPlay).performClick();
        assertTrue(AppHost.waitFor(this::playing, 10000));
        assertTrue("its end moves on", AppHost.waitFor(() -> "Der Funk im Alltag".equals(binder().m_last_title), 10000));
    }

    @Test
    public void aLocalPodcastLeavesThePodcastFavouritesFromThePlayer() throws Exception {
        ListView episodes = tapFirstPodcast(new MainActivityPodcastTop());
        row(episodes, 1).findViewById(R.id.mehr).performClick();
        AppHost.idle(100);
        // Downloading the first episode makes its podcast local; the wait polls the store until it
        // lists the podcast.
        row(episodes, 1).findViewById(R.id.download).performClick();
        assertTrue(AppHost.waitFor(() -> MySettings.getInstance().getLocalPodcasts("").size() == 1, 10000));
        String id = MySettings.getInstance().getLocalPodcasts("").get(0).getString("id");
        // Opened again from the local podcasts screen, the episode plays as a local_podcast item.
        playFirstEpisode(tapFirstPodcast(new MainActivityPodcastLocal()));
        assertEquals("local_podcast", binder().getCurrentItem().getString("item_type"));

        View v = openFullPlayer().getView();
        // For a local podcast, the favourite buttons call the podcast methods with the podcast's
        // id; the check at the end confirms no station call was made.
        v.findViewById(R.id.btnAddFavorite).performClick();
        assertTrue(AppHost.waitFor(() -> v.findViewById(R.id.btnRemFavorite).getVisibility() == View.VISIBLE, 10000));
        assertEquals(id, host.server.received("addToFavoritePodcasts").get(0).getString("id"));
        v.findViewById(R.id.btnRemFavorite).performClick();
        assertTrue(AppHost.waitFor(() -> v.findViewById(R.id.btnAddFavorite).getVisibility() == View.VISIBLE, 10000));
        assertEquals(id, host.server.received("removeFromFavoritePodcasts").get(0).getString("id"));
        assertTrue("no station leaves the favourites", host.server.received("removeFromFavoriten").isEmpty());
        // and its menu is a podcast's, with nothing to record
        v.findViewById(R.id.btnContextMenu).performClick();
        ListView menu = v.findViewById(R.id.listview);
        // Each menu entry's text is compared with Aufnehmen.
        for (int i = 0; i < menu.getCount(); i++)
            assertFalse(((menuItem) menu.getItemAtPosition(i)).getText().equals("Aufnehmen"));
    }

    @Test
    public void wifiOnlyAsksBeforePlayingOnMobile() {
        // The question carries the hoerennurimwlan title, and no player is created during the
        // second the dialog stays open.
        AlertDialog dialog = tapTopStationWithWifiOnlyOnMobile();
        assertEquals(main.getString(R.string.hoerennurimwlan), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        AppHost.idle(1000);
        assertNull("nothing plays before the answer", binder().m_exoplayer);

        // The neutral button is the yes answer here, so the station must then play.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("yes plays", AppHost.waitFor(this::playing, 30000));
    }

    // rules and error paths the jobs rest on

    @Test
    public void quickRecordingWithoutRadioCloudAsksToConnect() {
        playTopStation();
        View v = openFullPlayer().getView();
        // Without stored credentials, the tap shows a dialog titled Radio-Cloud instead of sending
        // a request.
        v.findViewById(R.id.btnRecord).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Radio-Cloud", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue("the button can be tapped again", v.findViewById(R.id.btnRecord).isEnabled());
        // Five seconds pass the 4 s mark at which an extension would fire, and none must be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("nothing to extend", host.server.received("changeRecording").isEmpty());
        // The dialog's neutral button opens MainActivitySettings in the player's container.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("OK opens the settings", AppHost.waitFor(() -> fragmentIn(R.id.linearLayout3) instanceof MainActivitySettings, 10000));
    }

    @Test
    public void quickRecordingWithoutAnAnswerCanBeTappedAgain() {
        MySettings.getInstance().set("user_email", "hoerer@example.org");
        MySettings.getInstance().set("user_pw", "geheim");
        playTopStation();
        View v = openFullPlayer().getView();
        // With the server stopped no answer comes; the button is disabled right after the tap and
        // must become enabled again within 10 s.
        host.server.stop();
        v.findViewById(R.id.btnRecord).performClick();
        assertFalse(v.findViewById(R.id.btnRecord).isEnabled());
        assertTrue("the button can be tapped again", AppHost.waitFor(() -> v.findViewById(R.id.btnRecord).isEnabled(), 10000));
    }

    @Test
    public void wifiOnlyNoPlaysNothingAndWifiNeedsNoQuestion() {
        AlertDialog dialog = tapTopStationWithWifiOnlyOnMobile();
        // The negative button declines: the dialog closes, no player is created and the mini
        // player reads Bereit.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(3000);
        assertFalse(dialog.isShowing());
        assertNull("no plays nothing", binder().m_exoplayer);
        assertEquals("Bereit", text(mini(), R.id.subtitle));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Wi-Fi the same tap plays straight away; the latest dialog is still the first one, so
        // no new question was shown.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        playTopStation();
        assertTrue("no second question on Wi-Fi", ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void sleepTimerOffCancelsCountdown() {
        playTopStation();
        View v = openFullPlayer().getView();
        // Setting the timer directly must show the timer line in the open player.
        MainActivityMiniPlayer.getInstance().setSleepTimer(600);
        AppHost.idle(100);
        assertEquals(View.VISIBLE, v.findViewById(R.id.sleepTimerLine).getVisibility());
        v.findViewById(R.id.sleepTimerLine).performClick(); // the line opens the timer choices again
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_popup) instanceof sleepTimer && fragmentIn(R.id.fragment_popup).isResumed(), 10000));
        pick(fragmentIn(R.id.fragment_popup).getView().findViewById(R.id.listview), "Aus");
        assertTrue(AppHost.waitFor(() -> fragmentIn(R.id.fragment_popup) == null, 5000));
        assertEquals(View.GONE, v.findViewById(R.id.sleepTimerLine).getVisibility());
        // Eleven minutes on the looper clock pass without the cancelled timer ending playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue("still playing", playing());
    }

    @Test
    public void stationSeekBarCannotBeDragged() {
        playTopStation();
        View v = openFullPlayer().getView();
        SeekBar bar = v.findViewById(R.id.seekBar);
        // Waits for a filled buffer bar and more than 3 s of play, so a jump backwards in position
        // could be seen.
        assertTrue(AppHost.waitFor(() -> bar.getMax() == 15000 && bar.getProgress() > 0 && binder().getCurrentAudioPosition() > 3000, 15000));
        long position = binder().getCurrentAudioPosition();
        int progress = bar.getProgress();
        drag(bar, 1f);
        // Dragging to the end must leave the progress unchanged.
        assertEquals(progress, bar.getProgress());
        AppHost.idle(500);
        // The position must not fall back by 500 ms or more, as it would if the drag had caused a
        // seek.
        assertTrue("no seek on a live station", binder().getCurrentAudioPosition() > position - 500);
        assertTrue(playing());
    }

    /** With "Wi-Fi only" on and a mobile network, taps the top station; returns the question shown. */
    private AlertDialog tapTopStationWithWifiOnlyOnMobile() {
        // A value of 1 turns the setting on, and the shadow network below is a connected mobile
        // network.
        MySettings.getInstance().set("wlan_only", "1");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        tapTopStation();
        // Waits for the dialog rather than for playback, since the tap must stop at the question.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
