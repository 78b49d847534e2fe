/*
 * Runs playback as a media browser service that owns the media session, the foreground player
 * notification and a receiver that pauses on audio becoming noisy. onCreate builds the session
 * first, because ensurePlayerNotificationManager reads its token and then puts the service in the
 * foreground. onBind serves two kinds of clients: media browser clients get the library binder,
 * and their browse and search calls go to m_browseService. All other clients get
 * m_audioServiceBinder, which holds the player and the strings the notification shows. When the
 * last of these clients unbinds and no player exists, the service removes its notification and
 * stops.
 */
package de.fenrorel.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.Util;

import java.util.List;
import java.util.Objects;

public class audioService extends MediaBrowserServiceCompat implements PlayerNotificationManager.MediaDescriptionAdapter
{

    /**
     * Shared with bound clients; it holds the player and the title strings the notification reads,
     * plus a reference back to this service that onDestroy clears.
     */
    public audioServiceBinder m_audioServiceBinder;
    /**
     * True after app clients unbind; browser client unbinds leave it alone, and onBind or onRebind
     * reset it.
     */
    public boolean m_is_unbind = false;
    public PlayerNotificationManager m_playernotificationmanager = null;
    public MediaSessionCompat m_session;

    public MyMediaBrowserService m_browseService = new MyMediaBrowserService();
    private AudioManager.OnAudioFocusChangeListener m_AudioFocusChangeListener = null;

    private static final String TAG = audioService.class.getSimpleName();

    //Helpers
    private void ensurePlayerNotificationManager()
    {
        // Only the first successful run builds the manager and enters the foreground, so onRebind
        // can call this again cheaply.
        if (null != m_playernotificationmanager)
            return;

        try
        {
            Context context = getApplicationContext();
            if (context != null)
            {
                // Notification channels exist only from Android O on; the channel id must match
                // the one both builders below use.
                if (Util.SDK_INT >= Build.VERSION_CODES.O)
                {
                    String channelId = "mynotifyid2";
                    String app_name = context.getString(R.string.app_name);
                    NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(context.getSystemService(Context.NOTIFICATION_SERVICE));
                    NotificationChannel chan = new NotificationChannel(channelId, app_name, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(chan);
                }

                // The same id goes to the player notification manager and to startForeground, so
                // both use one notification slot.
                int notificationId = 1;
                m_playernotificationmanager = new PlayerNotificationManager.Builder(context, notificationId, "mynotifyid2").setMediaDescriptionAdapter(this).build();

                // Configure the notification manager, refreshing it after each change
                m_playernotificationmanager.setUseNextAction(false);
                m_playernotificationmanager.setUsePreviousAction(false);
                m_playernotificationmanager.setUseFastForwardAction(false);
                m_playernotificationmanager.setUseRewindAction(false);
                m_playernotificationmanager.setUseStopAction(true);
                m_playernotificationmanager.setUseChronometer(false);
                // m_session must already exist; otherwise the exception is caught below, no
                // manager is kept, and a later call tries again.
                MediaSessionCompat.Token token = m_session.getSessionToken();
                m_playernotificationmanager.setMediaSessionToken(token);

                // Set small icon
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mynotifyid2");
                builder.setContentTitle("");
                builder.setContentText("");
                builder.setSmallIcon(R.drawable.exo_notification_small_icon);
                startForeground(notificationId, builder.build());
            } // context
        }
        catch (Exception e)
        {
            // Failures are only logged; if one happens before the manager is assigned, the field
            // stays null and the next call retries.
            e.printStackTrace();
        }
    }

    //lifecycle
    @Override
    public  void onCreate()
    {
        Log.i("audioService", "onCreate: ");

        // register BROADCAST_AUDIO_BECOMING_NOISY reception
        initNoisyReceiver();

        super.onCreate();
        // Created before ensurePlayerNotificationManager, which needs its token.
        m_session = new MediaSessionCompat(this, "de.fenrorel.player");
        setSessionToken(m_session.getSessionToken());
        m_session.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        m_session.setCallback(new MyQueueNavigator(), null);

        ensurePlayerNotificationManager();
    }

   public audioService()
    {
        // Made in the constructor, so the binder exists before onCreate and any onBind.
        m_audioServiceBinder = new audioServiceBinder();
        m_audioServiceBinder.setService(this);
    }

    @Override
    public void finalize ()
    {

    }

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExoPlayer player = m_audioServiceBinder.m_exoplayer;

            // Pauses only a player in the ready state, for example when headphones are unplugged
            // during playback; idle or buffering players are left as they are.
            if (player != null && player.getPlaybackState() == Player.STATE_READY)
            {
                m_audioServiceBinder.m_exoplayer.setPlayWhenReady(false);
            }
        }
    };

    private void initNoisyReceiver(){
        //Handles headphones coming unplugged
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("audioService", "onBind " + intent.getAction());
        // Browser clients bind with the browser service action and get the library binder from
        // super.onBind; every other intent gets m_audioServiceBinder.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction()))
        {
            Log.i("audioService", "onBind to browserservice");
            // Wires the delegate to this service and publishes it as the shared instance before
            // the browser binder is returned.
            m_browseService.m_resources = getResources();
            m_browseService.m_context = getApplicationContext();
            m_browseService.m_service = this;
            MyMediaBrowserService.instance = m_browseService;

            m_AudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                }
            };
        } else
        {
            m_is_unbind = false;

            // Return the communication channel to the service.
            return m_audioServiceBinder;
        }

        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        ensurePlayerNotificationManager();
        // Restores the binder's back-reference to this service for the returning client.
        m_audioServiceBinder.setService(this);
        m_is_unbind = false;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i("audioService", "onUnbind " + intent.getAction());
        // Browser clients unbinding neither mark the service unbound nor stop it.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction()))
        {
            Log.i("audioService", "onUnbind from browserservice");
            return super.onUnbind(intent);
        }

        m_is_unbind = true;

        try {
            // Without a player there is nothing to keep playing, so the notification goes and the
            // service stops; with a player it stays in the foreground.
            if (m_audioServiceBinder.m_exoplayer == null)
            {
                removeNotification();
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(mNoisyReceiver);

        // Clears the binder's reference so it no longer points at this destroyed service.
        m_audioServiceBinder.setService(null);
        super.onDestroy();
    }

    public void removeNotification()
    {
        // true also removes the notification posted with startForeground.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("audioService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    //MediaBrowserServiceCompatStuff
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // The delegate gets its context, resources and service only once a browser client has
        // bound through onBind.
        return m_browseService.onGetRoot(clientPackageName, clientUid, rootHints);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        m_browseService.onLoadChildren(parentId, result);
    }

    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        Log.i("audioService", "onSearch");
        m_browseService.onSearch(query, extras, result);
    }

    // PlayerNotificationManager
    @Override
    public String getCurrentContentTitle(Player player)
    {
        // Title and text are read live from binder fields, so the notification shows whatever the
        // binder last stored.
        return m_audioServiceBinder.m_content_name;
    }

    @Override
    public String getCurrentContentText(Player player)
    {
        return m_audioServiceBinder.m_last_title;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback)
    {
        // No artwork is supplied, and no sub text either.
        return null;
    }

    @Override
    public CharSequence getCurrentSubText(Player player)
    {
        return null;
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player)
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Fixed request code REQ_CURRENT_CONTENT_INTENT with FLAG_UPDATE_CURRENT, so every call
        // reuses and updates the same pending intent that opens MainActivity.
        return PendingIntent.getActivity(
                getApplicationContext(),
                RequestCode.REQ_CURRENT_CONTENT_INTENT.ordinal(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Util.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)
        );
    }
}
