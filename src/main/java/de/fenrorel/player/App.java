/*
 * Application class that sets up process-wide state and tracks whether the app as a whole is
 * visible. onCreate loads the MySettings singleton with this context, initialises ThreeTen and
 * registers itself with ProcessLifecycleOwner. It also asks Google Play services to update the
 * security provider. The process start and stop events then set MainActivity.m_isforeground, and
 * ConnectSmartTV.close waits on that flag.
 */
package de.fenrorel.player;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.jakewharton.threetenabp.AndroidThreeTen;

public class App extends MultiDexApplication implements LifecycleObserver{

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        MainActivity.getInstance().m_isforeground = false;
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        MainActivity.getInstance().m_isforeground = true;
        Handler handlerdelay = new Handler(Looper.getMainLooper());
        handlerdelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.getInstance().bindAudioService();
            }
        }, 100);
        if(!adsStoerer.canGoBack()) {
            adsStoerer.closeInstance();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MySettings.getInstance(this);
        AndroidThreeTen.init(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        try {
            // A failure here is only printed, and startup continues with the current provider.
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
