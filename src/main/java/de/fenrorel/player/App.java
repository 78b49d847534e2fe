package de.fenrorel.player;

import android.os.Handler;
import android.os.Looper;

import f.n.i_2;
import f.n.r;
import f.n.s;
import f.q.f_2;

import g.c.b.a.u2.g_2;
import g.d.a.a;

/**
 * Registered as a process lifecycle observer in onCreate, so these callbacks track the whole app
 * going to and from the background, not any single activity.
 */
public class App extends f_2 implements i_2{

    @r(f.n.f_2.a.ON_STOP)
    public void onAppBackgrounded() {
        MainActivity.getInstance().m_isforeground = false;
    }

    @r(f.n.f_2.a.ON_START)
    public void onAppForegrounded() {
        MainActivity.getInstance().m_isforeground = true;
        Handler handlerdelay = new Handler(Looper.getMainLooper());
        // The service bind runs 100 ms after the app comes to the foreground, on the main looper,
        // not inside the lifecycle callback itself.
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
        a.a(this);
        ((s)s.c()).getLifecycle().a(this);
        try {
            g_2.B(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
