// Stand-in for the Android host (not part of the app): what a phone does for the app and
// Robolectric does not do by itself here. It starts the API stand-in and points the app at it,
// runs the app's audio service in the process so that binding to it connects, follows the
// activity that the splash screen starts, and lets the main looper run while the app's worker
// threads (requests, player) do their work. Tests and the start command use it.
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import apistandin.ApiServer;

import de.fenrorel.player.CloudrecordingManager;
import de.fenrorel.player.MainActivity;
import de.fenrorel.player.MainActivityMiniPlayer;
import de.fenrorel.player.MyMediaBrowserService;
import de.fenrorel.player.MySettings;
import de.fenrorel.player.PodcastManager;
import de.fenrorel.player.SplashScreenActivity;
import de.fenrorel.player.adsStoerer;
import de.fenrorel.player.audioService;
import de.fenrorel.player.audioServiceBinder;
import de.fenrorel.player.imasdk_imp;
import de.fenrorel.player.popupAufnahmePlanen;
import de.fenrorel.player.responseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {

    private static Application stoppedApp;

    public final ApiServer server;
    public final Application app;
    public audioService service;

    private AppHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A start after stop() in the same test is a new process: it runs the application's onCreate
        // (the lifecycle provider's hooks are still in place on this application object).
        if (app == stoppedApp)
            app.onCreate();
        else
            // Android creates the manifest's content providers at process start; Robolectric doesn't.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        server = ApiServer.start();
        MySettings.getInstance().set("api_url", server.apiUrl());
        ComponentName name = new ComponentName(app, audioService.class);
        service = Robolectric.buildService(audioService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, audioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }

    /** Starts the API stand-in, points the app at it and makes the audio service bindable. */
    public static AppHost start() throws Exception {
        LoopbackOnly.install();
        return new AppHost();
    }

    /**
     * The host has no outside network: web requests to any host but the loopback stand-in (such
     * as fixed image hosts in the code) go to a loopback address where nothing listens and fail
     * as an unreachable host would, without a name lookup or a connection leaving the machine.
     */
    private static final class LoopbackOnly extends ProxySelector {
        private final List<Proxy> refused;

        private LoopbackOnly(int port) {
            refused = List.of(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        }

        static synchronized void install() throws java.io.IOException {
            if (ProxySelector.getDefault() instanceof LoopbackOnly)
                return;
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                ProxySelector.setDefault(new LoopbackOnly(closed.getLocalPort()));
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            String host = uri.getHost();
            boolean web = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            return web && host != null && !host.equals("127.0.0.1") && !host.equals("localhost")
                    ? refused : List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
        }
    }

    /** Launches the app from its launcher activity and returns the main screen it goes on to. */
    public MainActivity launch() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        if (next[0] == null)
            throw new AssertionError("the splash screen started no activity");
        splash.pause().stop().destroy();
        return open(next[0]);
    }

    /** Opens MainActivity with the given intent, as Android does for a launch or a link. */
    public MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(500);
        return main;
    }

    /**
     * Lets a media browser client (Android Auto) bind: as Android does for the first bind with the
     * MediaBrowserService action, the service's onBind gets that intent and its browser binder
     * answers the client's bindService. Returns the component a MediaBrowserCompat connects to.
     */
    public ComponentName browserService() {
        ComponentName name = new ComponentName(app, audioService.class);
        Intent browse = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, name, service.onBind(browse));
        return name;
    }

    /**
     * The system's side of the app's media session, which Robolectric lacks: controllers' transport
     * commands (Auto, lock screen, Bluetooth) reach the session through this callback binder.
     */
    public ISessionCallback sessionCommands() throws ReflectiveOperationException {
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return (ISessionCallback) stub.get(service.m_session.getMediaSession());
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the app run for a while, its delayed tasks included. */
    public static void idle(long millis) {
        waitFor(() -> false, millis);
    }

    /**
     * Ends the run as the end of the app's process would: the service goes, the server stops,
     * and the app's static singletons are cleared, because Robolectric keeps the loaded classes
     * for the next test where a phone would start a new process.
     */
    public void stop() {
        try {
            service.onDestroy();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        server.stop();
        stoppedApp = app;
        // The process lifecycle owner is a static that outlives the run here: a new process
        // starts it with no started activity and without the old application as observer.
        try {
            Object owner = ProcessLifecycleOwner.get();
            for (String counter : new String[] {"mStartedCounter", "mResumedCounter"})
                field(ProcessLifecycleOwner.class, counter).setInt(owner, 0);
            for (String sent : new String[] {"mPauseSent", "mStopSent"})
                field(ProcessLifecycleOwner.class, sent).setBoolean(owner, true);
            field(ProcessLifecycleOwner.class, "mRegistry").set(owner, new LifecycleRegistry((ProcessLifecycleOwner) owner));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A new process would start every static of the app from its initializer; here only
        // non-final, non-String statics of these classes are reset, to null, false or a new
        // one-permit Semaphore, whatever their initializer was.
        for (Class<?> c : new Class<?>[] {MainActivity.class, MainActivityMiniPlayer.class, MySettings.class,
                MyMediaBrowserService.class, CloudrecordingManager.class, PodcastManager.class, adsStoerer.class,
                audioServiceBinder.class, imasdk_imp.class, popupAufnahmePlanen.class, responseManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.getType() == String.class)
                    continue;
                f.setAccessible(true);
                try {
                    f.set(null, f.getType() == Semaphore.class ? new Semaphore(1) : f.getType() == boolean.class ? (Object) false : null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
