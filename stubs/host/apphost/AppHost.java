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
import android.os.IBinder;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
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
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {

    public final ApiServer server;
    public final Application app;
    public audioService service;

    private AppHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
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
        return new AppHost();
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
        // androidx's process lifecycle is a JVM-wide singleton too: leave it as a new process has it
        // (no activity started, stop sent), or the next run's app never hears ON_START.
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.removeObserver((LifecycleObserver) app);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        try {
            for (String counter : new String[] {"mStartedCounter", "mResumedCounter"}) {
                Field f = ProcessLifecycleOwner.class.getDeclaredField(counter);
                f.setAccessible(true);
                f.setInt(ProcessLifecycleOwner.get(), 0);
            }
            for (String sent : new String[] {"mPauseSent", "mStopSent"}) {
                Field f = ProcessLifecycleOwner.class.getDeclaredField(sent);
                f.setAccessible(true);
                f.setBoolean(ProcessLifecycleOwner.get(), true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
}
