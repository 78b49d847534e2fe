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
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import f.b.c.h_2;

import g.c.b.a.a2;
import g.c.b.a.b1;
import g.c.b.a.c2;
import g.c.b.a.e1;
import g.c.b.a.f1;
import g.c.b.a.g2.o;
import g.c.b.a.g2.r;
import g.c.b.a.j2.t;
import g.c.b.a.k0;
import g.c.b.a.k1;
import g.c.b.a.k2.a.a;
import g.c.b.a.k2.b.b;
import g.c.b.a.l0;
import g.c.b.a.m1;
import g.c.b.a.n1;
import g.c.b.a.n2.f_2;
import g.c.b.a.n2.l.c_2;
import g.c.b.a.o1;
import g.c.b.a.p2.e0;
import g.c.b.a.p2.j0;
import g.c.b.a.p2.k_2;
import g.c.b.a.p2.m;
import g.c.b.a.p2.o0;
import g.c.b.a.p2.s0;
import g.c.b.a.p2.w0.v.e_2;
import g.c.b.a.p2.w0.v.j_2;
import g.c.b.a.r0;
import g.c.b.a.s1;
import g.c.b.a.t2.l;
import g.c.b.a.t2.s;
import g.c.b.a.t2.v;
import g.c.b.a.u0;
import g.c.b.a.u2.h0;
import g.c.b.a.u2.p;
import g.c.b.a.w0;

import i.d;
import i.f0.j.g_2;
import i.u;
import i.x;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class audioServiceBinder extends Binder
        implements o1.e_2, f_2, d.a, a.f_2 {
    private static final String TAG = audioService.class.getSimpleName();
    public a2 m_exoplayer;
    public audioService m_audioservice;
    public Bitmap m_current_image;
    public String m_content_name;
    public String m_content_image_url;
    public String m_last_title;
    private MainActivityMiniPlayer uiListener;
    private o1.e_2 uiEventListener;

    public static boolean is_playing_ad = false;
    public boolean m_temp_ad_free = false;

    private tracking m_tracking;
    private JSONObject m_current_elem;

    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;



    private List<adProvider> m_adprovider;

    public audioServiceBinder() {
        fetchLastChannel();

        m_adprovider = new ArrayList<>();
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
            return;
        }

        addAdProvider(R.id.videoPlayerWithAdPlayback, R.string.ad_tag_url_stroeer, "stroeer", "ima");
    }

    private boolean _has_played;
    private boolean _play_first_try;

    private static u getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            u.b builder = new u.b();
            X509TrustManager trustManager = (X509TrustManager) trustAllCerts[0];

            if (sslSocketFactory == null) {
                throw new NullPointerException("sslSocketFactory == null");
            }
            if (trustManager == null) {
                throw new NullPointerException("trustManager == null");
            }
            builder.j = sslSocketFactory;
            builder.k = g_2.a_4.c(trustManager);
            builder.l = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            u okHttpClient = new u(builder);
            return okHttpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // runs the stream-on worker, then repeats with one second delay while counter < 3
    public static void PingStreamOn(final int counter) {
        try {
            StreamOnWorker ff = new StreamOnWorker();
            JSONObject xxdddd = new JSONObject();
            ff.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xxdddd);

            if (counter < 3) {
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

    public void do_playMediaSource(m src) {
        if (m_audioservice == null) return;
        if (m_tracking != null) m_tracking.startConnect();

        if (m_exoplayer != null) {
            m_exoplayer.Q();

            // replace the playlist with this single source, starting at the default position
            u0 internalPlayer = m_exoplayer.e;
            List<e0> sources = Collections.singletonList(src);
            internalPlayer.J();
            internalPlayer.G();
            internalPlayer.u++;
            if (!internalPlayer.l.isEmpty()) {
                internalPlayer.P(0, internalPlayer.l.size());
            }
            ArrayList<k1.c_2> holders = new ArrayList<>();
            for (int i = 0; i < sources.size(); i++) {
                k1.c_2 holder = new k1.c_2(sources.get(i), internalPlayer.m);
                holders.add(holder);
                internalPlayer.l.add(i, new u0.a(holder.b, holder.a.n));
            }
            o0 shuffleOrder = internalPlayer.y = internalPlayer.y.f(0, holders.size());
            s1 timeline = new s1(internalPlayer.l, shuffleOrder);
            // -1 is the unset index, -9223372036854775807L the unset time
            if (!timeline.q() && -1 >= timeline.e) {
                throw new b1(timeline, -1, -9223372036854775807L);
            }
            int firstWindowIndex = timeline.a(internalPlayer.t);
            m1 maskedInfo = internalPlayer.N(internalPlayer.B, timeline,
                    internalPlayer.K(timeline, firstWindowIndex, -9223372036854775807L));
            int maskedState = maskedInfo.e;
            if (firstWindowIndex != -1 && maskedState != 1) {
                if (!timeline.q() && firstWindowIndex < timeline.e) {
                    maskedState = 2;
                } else {
                    maskedState = 4;
                }
            }
            m1 newInfo = maskedInfo.g(maskedState);
            w0 playerImpl = internalPlayer.h;
            long startPositionUs = k0.a(-9223372036854775807L);
            o0 currentShuffleOrder = internalPlayer.y;
            p playbackHandler = playerImpl.h;
            w0.a message = new w0.a(holders, currentShuffleOrder, firstWindowIndex, startPositionUs, null);
            ((g.c.b.a.u2.e0.b) ((g.c.b.a.u2.e0) playbackHandler).c(17, message)).b();
            internalPlayer.U(newInfo, 0, 1, false,
                    !internalPlayer.B.b.a.equals(newInfo.b.a) && !internalPlayer.B.a.q(),
                    4, internalPlayer.I(newInfo), -1);
            m_exoplayer.H();

            // notifications
            if (m_audioservice.m_playernotificationmanager != null) {
                m_audioservice.m_playernotificationmanager.d(m_exoplayer);

                a sessionconnec = new a(m_audioservice.m_session);

                // attach the player to the session connector
                a2 sessionPlayer = m_exoplayer;
                g.c.b.a.u2.g_2.b(sessionPlayer == null || sessionPlayer.e.p == sessionconnec.b_4);
                o1 previousPlayer = sessionconnec.j;
                if (previousPlayer != null) {
                    previousPlayer.o(sessionconnec.c);
                }
                sessionconnec.j = sessionPlayer;
                if (sessionPlayer != null) {
                    sessionPlayer.J(sessionconnec.c);
                }
                sessionconnec.e();
                sessionconnec.d();

                // the navigator serves as queue navigator and queue editor
                MyQueueNavigator navigator = new MyQueueNavigator();
                a.i_2 queueNavigator = sessionconnec.k;
                if (queueNavigator != navigator) {
                    if (queueNavigator != null) {
                        sessionconnec.d.remove(queueNavigator);
                    }
                    sessionconnec.k = navigator;
                    if (!sessionconnec.d.contains(navigator)) {
                        sessionconnec.d.add(navigator);
                    }
                }
                a.h_2 queueEditor = sessionconnec.l;
                if (queueEditor != navigator) {
                    if (queueEditor != null) {
                        sessionconnec.d.remove(queueEditor);
                    }
                    sessionconnec.l = navigator;
                    if (!sessionconnec.d.contains(navigator)) {
                        sessionconnec.d.add(navigator);
                    }
                    sessionconnec.a_4.a_4.e(7);
                }

                // activate the session
                MediaSessionCompat m_session = m_audioservice.m_session;
                m_session.a_4.f(true);
                for (MediaSessionCompat.i_2 activeListener : m_session.c) {
                    activeListener.a();
                }
                sessionconnec.m = this;
                m_audioservice.m_session.d(new MyQueueNavigator(), null);
            }

            m_exoplayer.u(true);

            // content type music, no flags, usage media, capture allowed by all
            a2 player = m_exoplayer;
            o attrs = new o(2, 0, 1, 1, null);
            player.Q();
            if (!player.H) {
                if (!h0.a(player.A, attrs)) {
                    player.A = attrs;

                    player.N(1, 3, attrs);
                    player.p.c(h0.x(attrs.c));
                    player.m.onAudioAttributesChanged(attrs);
                    for (r listener : player.i) {
                        listener.onAudioAttributesChanged(attrs);
                    }
                }
                player.o_2.c(attrs);

                boolean playWhenReady = player.i();
                int audioFocusChangeHandler = player.o_2.e(playWhenReady,
                        player.D());
                player.P(playWhenReady, audioFocusChangeHandler, a2.L(playWhenReady, audioFocusChangeHandler));
            }
        }
    }

    public long getBufferPosition() {
        if (m_exoplayer != null) {
            m_exoplayer.Q();
            return m_exoplayer.e.x();
        }
        return -1;
    }

    public long getCurrentAudioPosition() {
        if (m_exoplayer != null) {
            return m_exoplayer.G();
        }
        return 0;
    }

    public JSONObject getCurrentItem() {
        return m_current_elem;
    }

    public void setCurrentItem(JSONObject item) {
        m_current_elem = item;
        if (m_exoplayer != null) {
            m_exoplayer.M();
        }
    }

    public String getLastTitle() {
        return m_last_title;
    }

    public long getTotalAudioDuration() {
        if (m_exoplayer != null && m_exoplayer.getDuration() > 0) {
            return m_exoplayer.getDuration();
        }
        return 0;
    }

    public long getBufferSize() {
        return 15000L;
    }

    public int getPlayState() {
        if (m_exoplayer != null) {
            return m_exoplayer.D();
        }
        // idle
        return 1;
    }

    public boolean getPlayWhenReady() {
        if (m_exoplayer != null) {
            return m_exoplayer.i();
        }
        return false;
    }

    public boolean isPlaying() {
        if (m_exoplayer == null) return false;
        // ready
        if (m_exoplayer.D() == 3) return true;
        return false;
    }

    public void retry_requestInterstitial(final m mediaSource, final int try_ad_count, final int ws_count) {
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

    public void requestInterstitialAd(final m src) {
        requestInterstitialAd(src, 0);
    }

    public void requestInterstitialAd(final m src, final int try_ad_count) {
        PingStreamOn(0);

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

        adProvider ad_element = m_adprovider.get(try_ad_count);

        if (ad_element.sdk.equals("ima")) {
            try {
                final imasdk_imp imaSdk = imasdk_imp.getInstance();
                imaSdk.mAdUiContainer = MainActivity.getInstance().findViewById(R.id.videoPlayerWithAdPlayback);
                imaSdk.mAdUiContainerPlayer = MainActivity.getInstance().findViewById(R.id.videoPlayerWithAdPlaybackVideoFrame);
                imaSdk.initSDK();

                String addtag = MainActivity.getInstance().getString(ad_element.ad_key_resource);
                String adid = MainActivity.getInstance().getAdId();
                String con_str = "";
                addtag = addtag.replace("<ADVERTISING_ID>", adid != null ? adid : "")
                        .replace("<BUNDLE_ID>", MainActivity.getInstance().getPackageName())
                        .replace("<RANDOM>", Long.toString(System.currentTimeMillis()));
                try {
                    con_str = MainActivity.getInstance().buildGDPRConsentLib().h.f;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                addtag = addtag.replace("<CONSENT_STRING>", con_str);

                tracking.pushAdEventToServer("get", ad_element.provider);
                Log.i(TAG, "ask for add - " + ad_element.provider);
                boolean ok_request = imaSdk.requestAds(addtag, new ImaSdkEventListener() {
                    @Override
                    public void onAddDoneOk() {
                        Log.i(TAG, "onAddDoneOk - " + ad_element.provider);
                        MySettings.getInstance().setAddPlayed();
                        do_playMediaSource(src);
                        imaSdk.mAdUiContainer.setVisibility(View.INVISIBLE);
                        imaSdk.release();
                        is_playing_ad = false;
                    }

                    @Override
                    public void onAddDoneError() {
                        is_playing_ad = false;
                        imaSdk.release();

                        int _try_ad_count = try_ad_count + 1;
                        if (imaSdk.getHadTimeout()) {
                            // force stop looking for ads
                            _try_ad_count = try_ad_count + 10;
                        }

                        final int _try_ad_count_final = _try_ad_count;
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                requestInterstitialAd(src, _try_ad_count_final);
                            }
                        }, 10);
                    }

                    @Override
                    public void onAddLoaded() {
                        Log.i(TAG, "onAddLoaded - " + ad_element.provider);
                    }

                    @Override
                    public void onAddStartPlaying() {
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

                if (!ok_request) {
                    is_playing_ad = false;
                    imaSdk.release();
                    requestInterstitialAd(src, try_ad_count + 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                is_playing_ad = false;
                imasdk_imp.getInstance().release();
                requestInterstitialAd(src, try_ad_count + 1);
            }
        } // end if - IMA AD
    }

    public void seekTo(long timeMillis) {
        if (m_exoplayer != null) {
            m_exoplayer.g(0, timeMillis);
        }
    }

    private void keepSystemAlive(boolean enable) {
        try {
            if (enable) {
                if (wifiLock == null) {
                    WifiManager m_wifiManager = (WifiManager) m_audioservice.getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (m_wifiManager != null) {
                        wifiLock = m_wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wavecast Radio-App");
                    }

                    PowerManager powerManager = (PowerManager) m_audioservice.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wavecast Radio-App:wakeLock");
                    }
                }

                if (m_exoplayer.q()) {
                    if (wifiLock != null && !wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                }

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

    public void fetchLastChannel() {
        try {

            String str = MySettings.getInstance().get("lastChannel");
            m_current_elem = new JSONObject(str);
            m_last_title = "";

        } catch (Throwable dd) {

        }
    }

    private void destroyAudioPlayer() {
        Log.i(TAG, "destryAudioPlayer");
        if (m_exoplayer != null) {

            // unregister
            if (m_audioservice != null && m_audioservice.m_playernotificationmanager != null) {
                m_audioservice.m_playernotificationmanager.d(null);
            }

            m_exoplayer.M();

            if (m_audioservice != null) m_audioservice.removeNotification();
            m_exoplayer = null;
        }
    }

    public void stopAudio() {
        if (m_exoplayer != null) {
            m_exoplayer.l(false);
            destroyAudioPlayer();
        }
    }

    public void pauseAudio() {
        if (m_exoplayer != null)
            m_exoplayer.u(false);
    }

    public void startAudio() {
        if (m_exoplayer != null) {
            m_exoplayer.u(true);
        }
    }

    public void startAudio(JSONObject obj) {
        m_current_elem = obj;
        if (m_exoplayer != null) {
            playContent(obj);
        }
    }

    private void addAdProvider(int ad_player_resource, int ad_key_resource, String provider, String sdk) {
        adProvider elem = new adProvider();
        elem.ad_player_resource = ad_player_resource;
        elem.ad_key_resource = ad_key_resource;
        elem.provider = provider;
        elem.sdk = sdk;
        m_adprovider.add(elem);
    }

    public void playContent(final JSONObject obj) {
        try {
            if (!MainActivity.getInstance().isWifiConnected()) {
                h_2.a builder = new h_2.a(MainActivity.getInstance());
                h_2 alert11 = builder.create();
                alert11.setTitle(m_audioservice.getString(R.string.hoerennurimwlan));
                alert11.e(m_audioservice.getString(R.string.horennurimwlan_text));
                DialogInterface.OnClickListener ok_l = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playContentOhneNachfrage(obj);
                    }
                };

                alert11.d(DialogInterface.BUTTON_NEUTRAL, m_audioservice.getString(R.string.ja), ok_l);
                alert11.d(DialogInterface.BUTTON_NEGATIVE, m_audioservice.getString(R.string.nein), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
            m_exoplayer = new a2.b(m_audioservice).a();
        } else {
            m_exoplayer.M();
            m_exoplayer = new a2.b(m_audioservice).a();
        }

        m_exoplayer.J(this);

        g.c.b.a.t2.o dataSpec = new g.c.b.a.t2.o(Uri.fromFile(new File(filename)), 0, -1);
        final v fileDataSource = new v();
        try {
            fileDataSource.k(dataSpec);
        } catch (v.a e) {
            e.printStackTrace();
        }
        l.a dataSourceFactory = new l.a() {
            @Override
            public l createDataSource() {
                return fileDataSource;
            }
        };

        g.c.b.a.l2.f_2 fff = new g.c.b.a.l2.f_2();
        k_2 extractorsFactory = new k_2(fff);
        t mLoadErrorHandlingPolicy = new t();
        g.c.b.a.t2.u toor = new g.c.b.a.t2.u();

        Uri streamUri = Uri.fromFile(new File(filename));

        e1.c_2 builder = new e1.c_2();
        builder.b = streamUri;
        e1 mymediaitem = builder.a();
        m ex1 = new j0(
                mymediaitem,
                dataSourceFactory,
                extractorsFactory,
                mLoadErrorHandlingPolicy.b(mymediaitem),
                toor,
                1024 * 1024,
                null);

        playMediaSource(ex1);
    }

    public void playContentPodcast(final JSONObject obj, final JSONObject  m_podcast_details) {
        playContentLocalRecording(m_podcast_details);
        try {
            m_last_title = m_podcast_details.getString("title");
            m_tracking = new tracking(obj.getInt("id"));
        } catch (JSONException e) {
        }
        m_current_elem = obj;
    }

    public void playContentOhneNachfrage(final JSONObject obj) {
        m_current_elem = obj;
        m_last_title = "";

        String streamURL = "";
        int id = 0;
        try {
            streamURL = obj.getString("streamURL");
            id = obj.getInt("streamId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (m_exoplayer != null) {
            if (m_audioservice.m_playernotificationmanager != null) {
                m_audioservice.m_playernotificationmanager.d(null);
            }
            m_exoplayer.M();
            if (m_tracking != null) {
                m_tracking.done();
                m_tracking = null;
            }
        }

        m_tracking = new tracking(id);

        // load control parameters (the load control is built but not passed to the player)
        g.c.b.a.u2.g_2.r(true);
        g.c.b.a.o0.a(1000, 0, "bufferForPlaybackMs", "0");
        g.c.b.a.o0.a(5000, 0, "bufferForPlaybackAfterRebufferMs", "0");
        g.c.b.a.o0.a(15000, 1000, "minBufferMs", "bufferForPlaybackMs");
        g.c.b.a.o0.a(15000, 5000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        g.c.b.a.o0.a(30000, 15000, "maxBufferMs", "minBufferMs");
        g.c.b.a.u2.g_2.r(true);

        final g.c.b.a.t2.p allocator = new g.c.b.a.t2.p(true, 64 * 1024);
        g.c.b.a.o0 defaultLoadControl = new g.c.b.a.o0(
                allocator,
                15000,
                30000,
                1000,
                5000,
                -1,
                false,
                0,
                false);

        m_exoplayer = new a2.b(m_audioservice).a();
        m_exoplayer.J(this);

        Context context = m_audioservice;
        String versionName = "?";
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String userAgent = "Wavecast-Player" + "/" + versionName + " (Linux;Android " +
                Build.VERSION.RELEASE + ") " + "ExoPlayerLib/2.14.1";
        u okhttp_client = getUnsafeOkHttpClient();
        b okdsf = new b(okhttp_client, userAgent);
        s ee = new s(m_audioservice, null, okdsf);

        a2 p = m_exoplayer;
        p.k.add(this);

        if (_play_first_try || _has_played) {
            g.c.b.a.l2.f_2 fff = new g.c.b.a.l2.f_2();

            k_2 extractorsFactory = new k_2(fff);
            t mLoadErrorHandlingPolicy = new t();
            g.c.b.a.t2.u toor = new g.c.b.a.t2.u();

            Uri streamUri = Uri.parse(streamURL);
            e1.c_2 builder = new e1.c_2();
            builder.b = streamUri;
            e1 mymediaitem = builder.a();
            m ex1 = new j0(
                    mymediaitem,
                    okdsf,
                    extractorsFactory,
                    mLoadErrorHandlingPolicy.b(mymediaitem),
                    toor,
                    1024 * 1024,
                    null);

            playMediaSource(ex1);
            return;
        }

        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(ee);

        e1.c_2 builder = new e1.c_2();
        builder.b = (streamURL != null ? Uri.parse(streamURL) : null) ;
        e1 mymediaitem = builder.a();

        j_2 playlistParserFactory = factory.c;
        List<g.c.b.a.o2.c_2> streamKeys = mymediaitem.b.e.isEmpty()
                ? factory.i : mymediaitem.b.e;
        if (!streamKeys.isEmpty()) {
            playlistParserFactory = new e_2(playlistParserFactory, streamKeys);
        }

        e1.g_2 localConfiguration = mymediaitem.b;
        boolean needsTargetStreamKeys =
                localConfiguration.e.isEmpty() && !streamKeys.isEmpty();
        if (needsTargetStreamKeys) {
            builder = mymediaitem.a();
            builder.b(streamKeys);
            mymediaitem = builder.a();
        }

        HlsMediaSource ex2 = new HlsMediaSource(
                mymediaitem,
                factory.a,
                factory.b_4,
                factory.e,
                ((t) factory.f).b(mymediaitem),
                factory.g_4,
                new g.c.b.a.p2.w0.v.d(factory.a, factory.g_4, playlistParserFactory),
                factory.j,
                false,
                factory.h,
                false,
                null);

        playMediaSource(ex2);
    }

    public void playMediaSource(m mediaSource) {
        requestInterstitialAd(mediaSource);
    }


    // Player.EventListener
    @Deprecated
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    public void onAudioSessionIdChanged(int sessionId) {
    }

    public void onSeekProcessed() {
        if (this.uiEventListener != null)
            this.uiEventListener.onSeekProcessed();
    }

    public void onTimelineChanged(c2 timeline, Object manifest, int reason) {
        // status callback
        if (this.uiEventListener != null)
            this.uiEventListener.onTimelineChanged(timeline, manifest, reason);
    }

    public void onTracksChanged(s0 trackGroups, g.c.b.a.r2.l trackSelections) {
        // status callback
        if (this.uiEventListener != null)
            this.uiEventListener.onTracksChanged(trackGroups, trackSelections);
    }

    public void onVolumeChanged(float volume) {
    }

    // playback states: 1 = idle, 3 = ready, 4 = ended
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == 3 && playWhenReady == false) {
            playbackState = 4;
        }

        // status callback
        if (this.uiEventListener != null)
            this.uiEventListener.onPlayerStateChanged(playWhenReady, playbackState);

        if (playbackState == 3) {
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

        if (playbackState == 4 || playbackState == 1) {
            keepSystemAlive(false);

            if (m_tracking != null) {
                m_tracking.done();
                m_tracking = null;
            }

            if (playbackState == 1) {
                destroyAudioPlayer();

                if (_play_first_try && !_has_played) {
                    // retry as normal stream
                    _play_first_try = false;
                    playContentOhneNachfrage(m_current_elem);
                }

                if (m_audioservice != null && m_audioservice.m_is_unbind) {
                    m_audioservice.stopSelf();
                }
            } else {
                // playback ended
                int lastpos = (int) (getCurrentAudioPosition() / 1000);
                MySettings.getInstance().set("curPosition", Integer.toString(lastpos));
            }
        }

    }

    public void updateSessionInformation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "updateSessionInformation " + m_content_name + " --- " + m_last_title);
            try {
                MediaMetadataCompat.b bu = new MediaMetadataCompat.b();
                bu.d("android.media.metadata.DISPLAY_TITLE", m_content_name);
                bu.d("android.media.metadata.TITLE", m_content_name);
                bu.d("android.media.metadata.DISPLAY_SUBTITLE", m_last_title);
                bu.d("android.media.metadata.ARTIST", m_last_title);
                bu.b("android.media.metadata.ART", m_current_image);

                MediaMetadataCompat med = bu.a();
                m_audioservice.m_session.a_4.d(med);
            } catch (Exception ee) {

            }
        }
    }

    public void onPlaybackStateChanged(int playbackState) {
    }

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

    public void onPlayerError(r0 error) {
        if (this.uiEventListener != null)
            this.uiEventListener.onPlayerError(error);
    }

    public void onPositionDiscontinuity(int reason) {
        if (this.uiEventListener != null)
            this.uiEventListener.onPositionDiscontinuity(reason);
    }

    public void onPlaybackParametersChanged(n1 playbackParameters) {
        if (this.uiEventListener != null)
            this.uiEventListener.onPlaybackParametersChanged(playbackParameters);
    }

    public void onMetadata(g.c.b.a.n2.a metadata) {
        try {
            if (m_audioservice == null) {
                return;
            }
            if (metadata != null && metadata.b.length > 0) {
                for (int i = 0; i < metadata.b.length; i++) {
                    g.c.b.a.n2.a.b singleMetadata = metadata.b[i];
                    if (singleMetadata instanceof c_2) {
                        c_2 textmetadata = (c_2) singleMetadata;

                        // title changed?
                        if (!this.m_last_title.equals(textmetadata.c)) {

                            // save for other classmemebers
                            this.m_last_title = textmetadata.c;

                            updateSessionInformation();
                            if (m_audioservice.m_playernotificationmanager != null) {
                                m_audioservice.m_playernotificationmanager.b();
                            }
                        }

                        if (this.uiListener != null) // for title
                            this.uiListener.onTitleChanged(this.m_last_title);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void setEventListener(o1.e_2 listener) {
        this.uiEventListener = listener;
    }

    public void setMetaDataReceiver(MainActivityMiniPlayer receiver) {
        this.uiListener = receiver;
    }

    public void setService(audioService audioservice) {
        this.m_audioservice = audioservice;
    }

    public void onDeviceInfoChanged(g.c.b.a.i2.a deviceInfo) {
    }

    public void onEvents(o1 player, o1.d events) {
    }

    public void onTimelineChanged(c2 timeline, int reason) {
    }

    public void onIsLoadingChanged(boolean isLoading) {
    }

    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    public void onIsPlayingChanged(boolean isPlaying) {
    }

    public void onStaticMetadataChanged(List<g.c.b.a.n2.a> metadataList) {
    }

    public void onVideoSizeChanged(g.c.b.a.v2.y videoSize) {
    }

    public void onRenderedFirstFrame() {
    }

    public void onMediaItemTransition(e1 mediaItem, int reason) {

    }

    public void onMediaMetadataChanged(f1 mediaMetadata) {
    }

    public void onPositionDiscontinuity(o1.f_2 oldPosition, o1.f_2 newPosition, int reason) {
    }

    public void onSurfaceSizeChanged(int width, int height) {
    }

    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    public void onAvailableCommandsChanged(o1.b availableCommands) {
    }

    public void onCues(List<g.c.b.a.q2.b> cues) {
    }

    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    public void onAudioAttributesChanged(o audioAttributes) {
    }

    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    // toggles playback on the media play key
    @Override
    public boolean onMediaButtonEvent(o1 player, final l0 mediaButtonEventHandler,
                                      Intent mediaButtonEvent) {
        KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (m_exoplayer != null && m_exoplayer.y()) {
                    stopAudio();
                } else {
                    startAudio();
                }

                return true;
            }
        }

        return false;
    }
    // Player.EventListener END

    @Override
    public d newCall(x request) {
        u okHttpClient = new u();
        return okHttpClient.newCall(request);
    }

}
