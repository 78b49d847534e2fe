/*
 * Plays radio streams, podcasts and local recordings through an ExoPlayer that it owns, and shows
 * interstitial ads before the content starts. A play request goes from playContent or the other
 * playContent variants, which build a fresh player and a MediaSource, to playMediaSource and then
 * requestInterstitialAd, which walks an ordered provider list before do_playMediaSource finally
 * prepares the player and wires up notifications and the media session. The player's callbacks
 * come back to this object: on idle it retries a failed progressive stream as HLS, and it starts
 * or stops tracking and the wake and wifi locks. A static flag lets only one ad request run at a
 * time; other requests poll until it clears. The current item, the last stream title and the
 * tracker are shared between the play path and the callbacks.
 */
package de.fenrorel.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder handed out by the service. It also acts as the player listener, the metadata receiver, an
 * OkHttp call factory and the media button handler for the session connector.
 */
public class audioServiceBinder extends Binder
        implements Player.Listener, MetadataOutput, Call.Factory, MediaSessionConnector.MediaButtonEventHandler {
    /**
     * Tagged with the service's class name, so log lines from the binder and the service appear
     * under one tag.
     */
    private static final String TAG = audioService.class.getSimpleName();
    public ExoPlayer m_exoplayer;
    public audioService m_audioservice;
    public Bitmap m_current_image;
    public String m_content_name;
    public String m_content_image_url;
    public String m_last_title;
    private MainActivityMiniPlayer uiListener;
    private Player.Listener uiEventListener;

    /**
     * Static, so it is shared by every binder instance. It acts as a single-ad guard: while true,
     * new ad requests reschedule themselves instead of starting.
     */
    public static boolean is_playing_ad = false;
    /**
     * When set, requestInterstitialAd plays the content at once and skips every ad check.
     */
    public boolean m_temp_ad_free = false;

    /**
     * Per-playback tracker. It is replaced on each new stream and ended and nulled when playback
     * stops; podcasts null it after their single event.
     */
    private tracking m_tracking;
    private JSONObject m_current_elem;

    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;



    /**
     * List order is the fallback order: requestInterstitialAd tries index 0 first and moves to the
     * next entry on each failure.
     */
    private List<adProvider> m_adprovider;

    /**
     * Restores the last channel, then fills the provider list in one of three orders picked by the
     * clock.
     */
    public audioServiceBinder() {
        fetchLastChannel();

        m_adprovider = new ArrayList<>();
        // Millis modulo 3 gives 0, 1 or 2. For 0 the order is smartstream, smartclip, then the
        // fall-through entry; for 1 it is smartclip, smartstream, then the fall-through entry; for
        // 2 the third key comes first.
        long rand = System.currentTimeMillis() % 3;

        if (rand == 0) {
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_smartstream, "smartstream", "ima");
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_smartclip, "smartclip", "ima");
        } else if (rand == 1) {
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_smartclip, "smartclip", "ima");
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_smartstream, "smartstream", "ima");
        } else {
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_stroeer, "stroeer", "ima");
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_smartstream, "smartstream", "ima");
            addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_smartclip, "smartclip", "ima");
            // This branch has already added the key that the line after the if chain appends, so
            // it returns early to keep each provider in the list exactly once.
            return;
        }

        addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_stroeer, "stroeer", "ima");
    }

    /**
     * Set once the player reaches READY. After that, a replayed stream goes straight to the
     * progressive path.
     */
    private boolean _has_played;
    /**
     * True while the first, progressive attempt is running. If the player goes idle before ever
     * reaching READY, the stream is retried once as HLS.
     */
    private boolean _play_first_try;

    /**
     * Builds an OkHttp client whose TLS socket factory uses the platform's default trust managers.
     * Any setup failure is rethrown unchecked.
     */
    private static OkHttpClient getOkHttpClient() {
        try {
            // Take the platform's default trust manager, which validates certificate chains
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Install the default trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The default factory's first trust manager is taken as the X509 one that OkHttp needs
            // alongside the socket factory.
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            if (sslSocketFactory == null) {
                throw new NullPointerException("sslSocketFactory == null");
            }
            if (trustManager == null) {
                throw new NullPointerException("trustManager == null");
            }
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            // host names are checked by the client's default verifier

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // runs the stream-on worker, then repeats with one second delay while counter < 3
    public static void PingStreamOn(final int counter) {
        try {
            StreamOnWorker worker = new StreamOnWorker();
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject());

            // Starting from 0, the worker runs at 0, 1, 2 and 3 seconds, four runs in all. The
            // call with counter 3 schedules nothing further.
            if (counter < 3) {
                // A no-argument Handler binds to the calling thread's Looper, so this must run on
                // a thread that has one, such as the main thread.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        PingStreamOn(counter + 1);
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final step of every play path, reached only after the ad flow has finished or was skipped.
     * It does nothing without a service, and it touches the player only if one exists.
     */
    public void do_playMediaSource(MediaSource src) {
        if (m_audioservice == null) return;
        if (m_tracking != null) m_tracking.startConnect();

        if (m_exoplayer != null) {

            // replace the playlist with this single source, starting at the default position
            m_exoplayer.setMediaSource(src);
            m_exoplayer.prepare();

            // notifications
            if (m_audioservice.m_playernotificationmanager != null) {
                m_audioservice.m_playernotificationmanager.setPlayer(m_exoplayer);

                MediaSessionConnector sessionConnector = new MediaSessionConnector(m_audioservice.m_session);

                // attach the player to the session connector
                sessionConnector.setPlayer(m_exoplayer);

                // the navigator serves as queue navigator and queue editor
                MyQueueNavigator navigator = new MyQueueNavigator();
                sessionConnector.setQueueNavigator(navigator);
                sessionConnector.setQueueEditor(navigator);

                // activate the session
                m_audioservice.m_session.setActive(true);
                sessionConnector.setMediaButtonEventHandler(this);
                m_audioservice.m_session.setCallback(new MyQueueNavigator(), null);
            }

            m_exoplayer.setPlayWhenReady(true);

            // content type music, no flags, usage media, capture allowed by all
            AudioAttributes attrs = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA).setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL).build();
            // Passing true makes ExoPlayer request and handle audio focus itself, so it pauses and
            // ducks for other apps.
            m_exoplayer.setAudioAttributes(attrs, true);
        }
    }

    /**
     * Returns -1 when there is no player, so callers can tell "no player" apart from an empty
     * buffer at 0.
     */
    public long getBufferPosition() {
        if (m_exoplayer != null) {
            return m_exoplayer.getBufferedPosition();
        }
        return -1;
    }

    public long getCurrentAudioPosition() {
        if (m_exoplayer != null) {
            return m_exoplayer.getCurrentPosition();
        }
        return 0;
    }

    public JSONObject getCurrentItem() {
        return m_current_elem;
    }

    /**
     * Besides storing the item, this releases the current player, so playback needs a new player
     * built by a play method.
     */
    public void setCurrentItem(JSONObject item) {
        m_current_elem = item;
        if (m_exoplayer != null) {
            m_exoplayer.release();
        }
    }

    public String getLastTitle() {
        return m_last_title;
    }

    public long getTotalAudioDuration() {
        // ExoPlayer reports an unknown duration, as with a live stream, as a negative constant, so
        // anything that isn't positive is mapped to 0.
        if (m_exoplayer != null && m_exoplayer.getDuration() > 0) {
            return m_exoplayer.getDuration();
        }
        return 0;
    }

    public long getBufferSize() {
        // Fixed value that does not depend on the player's actual buffer.
        return 15000L;
    }

    public int getPlayState() {
        if (m_exoplayer != null) {
            return m_exoplayer.getPlaybackState();
        }
        return Player.STATE_IDLE;
    }

    public boolean getPlayWhenReady() {
        if (m_exoplayer != null) {
            return m_exoplayer.getPlayWhenReady();
        }
        return false;
    }

    public boolean isPlaying() {
        if (m_exoplayer == null) return false;
        // READY counts as playing even when playWhenReady is false, so a paused but buffered
        // player returns true here.
        if (m_exoplayer.getPlaybackState() == Player.STATE_READY) return true;
        return false;
    }

    /**
     * Polls every 600 ms while an ad is flagged. Starting at ws_count 0, calls 0 through 9
     * reschedule and the call with 10 clears the flag and returns without playing, which is about
     * 6 seconds in total.
     */
    public void retry_requestInterstitial(final MediaSource mediaSource, final int try_ad_count, final int ws_count) {
        if (is_playing_ad) {
            if (ws_count > 9) {
                is_playing_ad = false;
                return;
            }
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    retry_requestInterstitial(mediaSource, try_ad_count, ws_count + 1);
                }
            }, 600);
        } else {
            requestInterstitialAd(mediaSource, try_ad_count);
        }
    }

    public void requestInterstitialAd(final MediaSource src) {
        requestInterstitialAd(src, 0);
    }

    public void requestInterstitialAd(final MediaSource src, final int try_ad_count) {
        // Runs on every call, including the 800 ms waits and each provider retry, so each of them
        // starts another ping series.
        PingStreamOn(0);

        // Another ad is in progress. This retries the same request in 800 ms instead of
        // overlapping it.
        if (is_playing_ad) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    requestInterstitialAd(src, try_ad_count);
                }
            }, 800);
            return;
        }

        if (m_temp_ad_free) {
            do_playMediaSource(src);
            is_playing_ad = false;
            return;
        }

        // The flag is raised before the checks below so that concurrent requests wait. Every early
        // exit that plays content lowers it again.
        is_playing_ad = true;
        boolean show_ad = MySettings.getInstance().showAdNow();
        if (MySettings.getInstance().get("isPlus").equals("1") || !show_ad) {
            // ad free plus user or just no ad now
            do_playMediaSource(src);
            is_playing_ad = false;
            return;
        }

        if (!MainActivity.getInstance().m_isforeground) {
            // no adds when application in background
            do_playMediaSource(src);
            is_playing_ad = false;
            return;
        }

        // Reached when every provider has failed, or when a timeout pushed the count past the
        // list. For example, with 3 providers an attempt index of 3 or 10 ends here and the
        // content plays without an ad.
        if (try_ad_count >= m_adprovider.size()) {
            // no provider left: play content without ad
            Log.i(TAG, "giveup - noadd");
            is_playing_ad = false;
            adsStoerer.closeInstance();
            do_playMediaSource(src);
            return;
        }

        adsStoerer.showMe();

        // first attempt: track the request and keep the system alive
        if (try_ad_count == 0) {
            tracking.pushAdEventToServer("get", "all");
            keepSystemAlive(true);
        }

        // The attempt count doubles as the provider index. This is why the bounds check above must
        // come first.
        adProvider ad_element = m_adprovider.get(try_ad_count);

        if (ad_element.sdk.equals("ima")) {
            try {
                final imasdk_imp imaSdk = imasdk_imp.getInstance();
                imaSdk.mAdUiContainer = MainActivity.getInstance().findViewById(R.id.videoPlayerWithAdPlayback);
                imaSdk.mAdUiContainerPlayer = MainActivity.getInstance().findViewById(R.id.videoPlayerWithAdPlaybackVideoFrame);
                imaSdk.initSDK();

                String adTag = MainActivity.getInstance().getString(ad_element.ad_key_resource);
                String adid = MainActivity.getInstance().getAdId();
                String con_str = "";
                // Fills the tag's placeholders. A missing advertising id becomes an empty string,
                // and RANDOM takes the current time so each request URL differs.
                adTag = adTag.replace("<ADVERTISING_ID>", adid != null ? adid : "")
                        .replace("<BUNDLE_ID>", MainActivity.getInstance().getPackageName())
                        .replace("<RANDOM>", Long.toString(System.currentTimeMillis()));
                try {
                    con_str = MainActivity.getInstance().buildGDPRConsentLib().userConsent.consentString;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The consent placeholder falls back to the empty string if reading the consent
                // string threw.
                adTag = adTag.replace("<CONSENT_STRING>", con_str);

                tracking.pushAdEventToServer("get", ad_element.provider);
                Log.i(TAG, "ask for add - " + ad_element.provider);
                // The callbacks carry the flow on asynchronously. Success plays the content; an
                // error moves to the next provider.
                boolean ok_request = imaSdk.requestAds(adTag, new ImaSdkEventListener() {
                    @Override
                    public void onAdDoneOk() {
                        Log.i(TAG, "onAdDoneOk - " + ad_element.provider);
                        // The ad is recorded before content starts, which showAdNow can later
                        // consult. The flag is cleared last, after content is already playing.
                        MySettings.getInstance().setAdPlayed();
                        do_playMediaSource(src);
                        imaSdk.mAdUiContainer.setVisibility(View.INVISIBLE);
                        imaSdk.release();
                        is_playing_ad = false;
                    }

                    @Override
                    public void onAdDoneError() {
                        is_playing_ad = false;
                        imaSdk.release();

                        // Normally this tries the next provider. After a timeout, the count jumps
                        // by 10, which exceeds any list the constructor builds (at most 3), so the
                        // next call gives up and plays the content.
                        int _try_ad_count = try_ad_count + 1;
                        if (imaSdk.getHadTimeout()) {
                            // force stop looking for ads
                            _try_ad_count = try_ad_count + 10;
                        }

                        final int _try_ad_count_final = _try_ad_count;
                        Handler mHandler = new Handler();
                        // The retry is posted 10 ms later, so it runs after this callback has
                        // returned and the SDK instance has been released.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                requestInterstitialAd(src, _try_ad_count_final);
                            }
                        }, 10);
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.i(TAG, "onAdLoaded - " + ad_element.provider);
                    }

                    @Override
                    public void onAdStartPlaying() {
                        try {
                            adsStoerer.closeInstance();

                            imaSdk.mAdUiContainer.bringToFront();
                            imaSdk.mAdUiContainer.setVisibility(View.VISIBLE);

                            tracking.pushAdEventToServer("show", ad_element.provider);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // A synchronous refusal moves straight to the next provider. The recursion depth
                // is bounded by the provider count, because the bounds check ends it.
                if (!ok_request) {
                    is_playing_ad = false;
                    imaSdk.release();
                    requestInterstitialAd(src, try_ad_count + 1);
                }

            } catch (Exception e) {
                // Any exception while setting up the ad counts as a failed provider: the SDK is
                // released and the next one is tried.
                e.printStackTrace();
                is_playing_ad = false;
                imasdk_imp.getInstance().release();
                requestInterstitialAd(src, try_ad_count + 1);
            }
        } // end if - IMA AD
    }

    public void seekTo(long timeMillis) {
        if (m_exoplayer != null) {
            // Seeks within window 0, the only item that do_playMediaSource ever sets.
            m_exoplayer.seekTo(0, timeMillis);
        }
    }

    /**
     * With true, it creates the wifi and wake locks on first use and acquires them; with false, it
     * releases whichever are held. Exceptions are only printed.
     */
    private void keepSystemAlive(boolean enable) {
        try {
            if (enable) {
                if (wifiLock == null) {
                    WifiManager wifiManager = (WifiManager) m_audioservice.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wavecast Radio-App");
                    }

                    PowerManager powerManager = (PowerManager) m_audioservice.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wavecast Radio-App:wakeLock");
                    }
                }

                // The wifi lock is taken only if the player is already playing at this moment,
                // while the wake lock below is taken regardless.
                if (m_exoplayer.isPlaying()) {
                    if (wifiLock != null && !wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                }

                // The isHeld checks keep each lock acquired at most once. Android locks are
                // reference counted by default, so one release then frees them.
                if (wakeLock != null && !wakeLock.isHeld())
                    wakeLock.acquire();
            } else {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }

                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the last played channel from settings. Any parse failure is swallowed and leaves
     * m_current_elem and m_last_title as they were.
     */
    public void fetchLastChannel() {
        try {

            String str = MySettings.getInstance().get("lastChannel");
            m_current_elem = new JSONObject(str);
            m_last_title = "";

        } catch (Throwable e) {

        }
    }

    /**
     * Tears down the player. The field is nulled so that every other method sees "no player"
     * afterwards.
     */
    private void destroyAudioPlayer() {
        Log.i(TAG, "destryAudioPlayer");
        if (m_exoplayer != null) {

            // unregister
            if (m_audioservice != null && m_audioservice.m_playernotificationmanager != null) {
                // The notification manager is detached before release so that it no longer drives
                // a released player.
                m_audioservice.m_playernotificationmanager.setPlayer(null);
            }

            m_exoplayer.release();

            if (m_audioservice != null) m_audioservice.removeNotification();
            m_exoplayer = null;
        }
    }

    /**
     * Does nothing without a player. Otherwise it stops, releases, removes the notification and
     * clears the field.
     */
    public void stopAudio() {
        if (m_exoplayer != null) {
            m_exoplayer.stop();
            destroyAudioPlayer();
        }
    }

    public void pauseAudio() {
        if (m_exoplayer != null)
            m_exoplayer.setPlayWhenReady(false);
    }

    public void startAudio() {
        if (m_exoplayer != null) {
            m_exoplayer.setPlayWhenReady(true);
        }
    }

    /**
     * Always records the item, but playback starts only when a player already exists; otherwise
     * the item just waits to be played later.
     */
    public void startAudio(JSONObject obj) {
        m_current_elem = obj;
        if (m_exoplayer != null) {
            playContent(obj);
        }
    }

    /**
     * Appends to the end of the list, so the call order in the constructor sets the fallback
     * order.
     */
    private void addAdProvider(int ad_player_resource, int ad_key_resource, String provider, String sdk) {
        adProvider elem = new adProvider();
        elem.ad_player_resource = ad_player_resource;
        elem.ad_key_resource = ad_key_resource;
        elem.provider = provider;
        elem.sdk = sdk;
        m_adprovider.add(elem);
    }

    /**
     * Without wifi, it asks the user first and plays only on "yes". If the wifi check itself
     * throws, it plays as if connected. Both paths reset the first-try flags so the progressive
     * attempt runs first.
     */
    public void playContent(final JSONObject obj) {
        try {
            if (!MainActivity.getInstance().isWifiConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                AlertDialog alert11 = builder.create();
                alert11.setTitle(m_audioservice.getString(R.string.hoerennurimwlan));
                alert11.setMessage(m_audioservice.getString(R.string.horennurimwlan_text));
                DialogInterface.OnClickListener ok_l = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _play_first_try = true;
                        _has_played = false;
                        playContentOhneNachfrage(obj);
                    }
                };

                // The "yes" action sits on the neutral button and the "no" action on the negative
                // button.
                alert11.setButton(DialogInterface.BUTTON_NEUTRAL, m_audioservice.getString(R.string.ja), ok_l);
                alert11.setButton(DialogInterface.BUTTON_NEGATIVE, m_audioservice.getString(R.string.nein), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the current state to the UI listener as if the player had
                        // changed state, so the UI refreshes without playback starting.
                        onPlayerStateChanged(false, getPlayState());
                        dialog.dismiss();
                    }
                });
                alert11.show();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception getting wifi-connection...continue as if is connected...");
        }

        _play_first_try = true;
        _has_played = false;
        playContentOhneNachfrage(obj);
    }

    /**
     * Plays a local file given by the item's filename. It always builds a new player, releasing
     * any old one, and then goes through the ad flow like a stream.
     */
    public void playContentLocalRecording(final JSONObject obj) {
        m_current_elem = obj;
        m_last_title = "";
        String filename = "";
        try {
            filename = obj.getString("filename");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (m_exoplayer == null) {
            m_exoplayer = new ExoPlayer.Builder(m_audioservice).build();
        } else {
            m_exoplayer.release();
            m_exoplayer = new ExoPlayer.Builder(m_audioservice).build();
        }

        m_exoplayer.addListener(this);

        DataSpec dataSpec = new DataSpec(Uri.fromFile(new File(filename)), 0, C.LENGTH_UNSET);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            // Opens and closes the file once as a check. A failure is only printed, and playback
            // is still attempted.
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        // The factory returns the same FileDataSource instance on every call.
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        Uri streamUri = Uri.fromFile(new File(filename));

        MediaItem mymediaitem = MediaItem.fromUri(streamUri);
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mymediaitem);

        playMediaSource(mediaSource);
    }

    /**
     * Plays the podcast's local file, then sets the title and a tracker keyed by the item's id.
     */
    public void playContentPodcast(final JSONObject obj, final JSONObject  m_podcast_details) {
        playContentLocalRecording(m_podcast_details);
        try {
            m_last_title = m_podcast_details.getString("title");
            m_tracking = new tracking(obj.getInt("id"));
        } catch (JSONException e) {
        }
        // Set last, after playContentLocalRecording stored the details object, so that the state
        // callback reads item_type and id from the podcast item.
        m_current_elem = obj;
    }

    public void playContentOhneNachfrage(final JSONObject obj) {
        m_current_elem = obj;
        m_last_title = "";

        String streamURL = "";
        int id = 0;
        try {
            // A missing key leaves the URL empty and the id 0. The exception is only printed.
            streamURL = obj.getString("streamURL");
            id = obj.getInt("streamId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (m_exoplayer != null) {
            // Detaches notifications, releases the old player and ends its tracker before the
            // replacement is built.
            if (m_audioservice.m_playernotificationmanager != null) {
                m_audioservice.m_playernotificationmanager.setPlayer(null);
            }
            m_exoplayer.release();
            if (m_tracking != null) {
                m_tracking.done();
                m_tracking = null;
            }
        }

        m_tracking = new tracking(id);

        // load control parameters (the load control is built but not passed to the player)
        final DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
        DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(15000, 30000, 1000, 5000).build();

        m_exoplayer = new ExoPlayer.Builder(m_audioservice).build();
        m_exoplayer.addListener(this);

        Context context = m_audioservice;
        // Stays "?" if the package info cannot be found.
        String versionName = "?";
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The user agent sent with stream requests names the app version and Android release.
        String userAgent = "Wavecast-Player" + "/" + versionName + " (Linux;Android " +
                Build.VERSION.RELEASE + ") " + "ExoPlayerLib/2.14.1";
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(m_audioservice, httpDataSourceFactory);

        // First call from playContent: _play_first_try is true, so the progressive path runs. If
        // that stream goes idle before READY, the state callback clears _play_first_try and calls
        // again; now both flags are false, so the HLS path runs. If HLS also fails, no further
        // retry follows.
        if (_play_first_try || _has_played) {
            Uri streamUri = Uri.parse(streamURL);
            MediaItem mymediaitem = MediaItem.fromUri(streamUri);
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(mymediaitem);

            playMediaSource(mediaSource);
            return;
        }

        // HLS goes through DefaultDataSource, which serves http and https through the http factory
        // and also handles local and content URIs.
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);

        MediaItem mymediaitem = MediaItem.fromUri(streamURL);
        HlsMediaSource mediaSource = factory.createMediaSource(mymediaitem);

        playMediaSource(mediaSource);
    }

    /**
     * Every source passes through the ad flow first; playback begins in do_playMediaSource.
     */
    public void playMediaSource(MediaSource mediaSource) {
        requestInterstitialAd(mediaSource);
    }


    // Player.EventListener
    @Deprecated
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    public void onAudioSessionIdChanged(int sessionId) {
    }

    public void onSeekProcessed() {
    }

    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // status callback
    }

    public void onTracksChanged(Tracks tracks) {
        // status callback
        if (this.uiEventListener != null)
            this.uiEventListener.onTracksChanged(tracks);
    }

    public void onVolumeChanged(float volume) {
    }

    /**
     * Drives the side effects: tracking, locks, session metadata, player teardown and the
     * progressive-to-HLS fallback. It also forwards the state to the UI listener.
     */
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // READY with playWhenReady false means paused. Treating it as ENDED makes a pause release
        // the locks, end tracking and save the position below.
        if (playbackState == Player.STATE_READY && playWhenReady == false) {
            playbackState = Player.STATE_ENDED;
        }

        // status callback
        if (this.uiEventListener != null)
            this.uiEventListener.onPlayerStateChanged(playWhenReady, playbackState);

        // The first time the stream is ready, _has_played is set, which turns off the HLS fallback
        // for this item.
        if (playbackState == Player.STATE_READY) {
            _has_played = true;

            keepSystemAlive(true);

            if (m_tracking != null) {
                try {
                    // podcasts send a single event and stop tracking
                    if (m_current_elem.getString("item_type").equals("podcast")) {
                        tracking.pushPodcastEventToServer(m_current_elem.getString("id"));
                        m_tracking = null;
                    } else {
                        m_tracking.startPlaying();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            updateSessionInformation();
        }

        // For both ENDED, which includes pauses mapped above, and IDLE, this releases the locks
        // and ends the tracker.
        if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            keepSystemAlive(false);

            if (m_tracking != null) {
                m_tracking.done();
                m_tracking = null;
            }

            if (playbackState == Player.STATE_IDLE) {
                // Going idle, for example after an error or a stop, discards the player, so a new
                // play call must build one.
                destroyAudioPlayer();

                // Retries only if the progressive first try never reached READY; this triggers the
                // HLS branch in playContentOhneNachfrage.
                if (_play_first_try && !_has_played) {
                    // retry as normal stream
                    _play_first_try = false;
                    playContentOhneNachfrage(m_current_elem);
                }

                // After the clients have unbound, going idle also stops the service.
                if (m_audioservice != null && m_audioservice.m_is_unbind) {
                    m_audioservice.stopSelf();
                }
            } else {
                // playback ended
                int lastpos = (int) (getCurrentAudioPosition() / 1000);
                // Stored in whole seconds: a position of 125400 ms is saved as "125".
                MySettings.getInstance().set("curPosition", Integer.toString(lastpos));
            }
        }

    }

    /**
     * Pushes the station name as title, the last stream title as artist and subtitle, and the
     * current image as art to the media session. Any failure, such as no session yet, is ignored.
     */
    public void updateSessionInformation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "updateSessionInformation " + m_content_name + " --- " + m_last_title);
            try {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, m_content_name);
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, m_content_name);
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, m_last_title);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, m_last_title);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, m_current_image);

                m_audioservice.m_session.setMetadata(builder.build());
            } catch (Exception e) {

            }
        }
    }

    public void onPlaybackStateChanged(int playbackState) {
    }

    /**
     * This and the next few callbacks only forward to the optional UI event listener.
     */
    public void onRepeatModeChanged(int repeatMode) {
        if (this.uiEventListener != null)
            this.uiEventListener.onRepeatModeChanged(repeatMode);
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        if (this.uiEventListener != null)
            this.uiEventListener.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    public void onLoadingChanged(boolean isLoading) {
        if (this.uiEventListener != null)
            this.uiEventListener.onLoadingChanged(isLoading);
    }

    public void onPlayerError(PlaybackException error) {
        if (this.uiEventListener != null)
            this.uiEventListener.onPlayerError(error);
    }

    public void onPositionDiscontinuity(int reason) {
        if (this.uiEventListener != null)
            this.uiEventListener.onPositionDiscontinuity(reason);
    }

    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        if (this.uiEventListener != null)
            this.uiEventListener.onPlaybackParametersChanged(playbackParameters);
    }

    /**
     * Handles only ICY entries from the stream. A title change updates the session and the
     * notification. The UI listener is told on every ICY entry, even when the title is the same.
     */
    public void onMetadata(Metadata metadata) {
        try {
            if (m_audioservice == null) {
                return;
            }
            if (metadata != null && metadata.length() > 0) {
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry singleMetadata = metadata.get(i);
                    if (singleMetadata instanceof IcyInfo) {
                        IcyInfo textmetadata = (IcyInfo) singleMetadata;

                        // title changed?
                        if (!this.m_last_title.equals(textmetadata.title)) {

                            // save for other classmemebers
                            this.m_last_title = textmetadata.title;

                            updateSessionInformation();
                            if (m_audioservice.m_playernotificationmanager != null) {
                                m_audioservice.m_playernotificationmanager.invalidate();
                            }
                        }

                        if (this.uiListener != null) // for title
                            this.uiListener.onTitleChanged(this.m_last_title);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one UI event listener is kept; setting a new one replaces the old one.
     */
    public void setEventListener(Player.Listener listener) {
        this.uiEventListener = listener;
    }

    public void setMetaDataReceiver(MainActivityMiniPlayer receiver) {
        this.uiListener = receiver;
    }

    public void setService(audioService audioservice) {
        this.m_audioservice = audioservice;
    }

    /**
     * This and the following empty callbacks take no action; only the callbacks above that forward
     * or act on state have any effect.
     */
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    public void onEvents(Player player, Player.Events events) {
    }

    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    public void onIsLoadingChanged(boolean isLoading) {
    }

    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    public void onIsPlayingChanged(boolean isPlaying) {
    }

    public void onStaticMetadataChanged(List<Metadata> metadataList) {
    }

    public void onVideoSizeChanged(VideoSize videoSize) {
    }

    public void onRenderedFirstFrame() {
    }

    public void onMediaItemTransition(MediaItem mediaItem, int reason) {

    }

    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    public void onSurfaceSizeChanged(int width, int height) {
    }

    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
    }

    public void onCues(List<Cue> cues) {
    }

    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    // toggles playback on the media play key
    @Override
    public boolean onMediaButtonEvent(Player player,
                                      Intent mediaButtonEvent) {
        // The key event is read from the intent extras that the session connector passes on.
        KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only a press of the play key is handled, and it toggles: a playing player pauses,
            // anything else resumes.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (m_exoplayer != null && m_exoplayer.isPlaying()) {
                    pauseAudio();
                } else {
                    startAudio();
                }

                return true;
            }
        }

        // Unhandled keys return false, so the connector applies its default handling to them.
        return false;
    }
    // Player.EventListener END

    @Override
    public Call newCall(Request request) {
        // Each request gets a new client with default settings, separate from the one that
        // getOkHttpClient builds.
        OkHttpClient okHttpClient = new OkHttpClient();
        return okHttpClient.newCall(request);
    }

}
