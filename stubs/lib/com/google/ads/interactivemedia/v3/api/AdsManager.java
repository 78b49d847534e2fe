/*
 * Stand-in for the IMA SDK's AdsManager (com.google.ads.interactivemedia.v3.api). It plays one
 * short ad without a picture: init() sends LOADED, start() sends the rest of the ad's events in
 * the SDK's order, all on the main looper, with about one second between STARTED and COMPLETED.
 * pause() holds the sequence, resume() continues it, destroy() ends it.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private static final AdEvent.AdEventType[] SEQUENCE = {
            AdEvent.AdEventType.LOADED,
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED,
            AdEvent.AdEventType.STARTED,
            AdEvent.AdEventType.COMPLETED,
            AdEvent.AdEventType.ALL_ADS_COMPLETED,
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED
    };
    // Delay before each event of SEQUENCE; the one before COMPLETED is the ad's length.
    private static final int[] DELAY_MS = {100, 100, 100, 1000, 100, 100};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final Runnable step = this::sendNext;
    private int next = 0;
    private boolean started = false;
    private boolean paused = false;
    private boolean destroyed = false;

    AdsManager() {
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        // Once loaded, the stand-in's ad does not fail, so no error reaches these listeners.
    }

    public void init() {
        schedule();
    }

    public void start() {
        started = true;
        schedule();
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(step);
    }

    public void resume() {
        paused = false;
        schedule();
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(step);
    }

    private void schedule() {
        handler.removeCallbacks(step);
        // After LOADED the sequence waits for start(), as the SDK does.
        if (destroyed || paused || next >= SEQUENCE.length || (next > 0 && !started))
            return;
        handler.postDelayed(step, DELAY_MS[next]);
    }

    private void sendNext() {
        AdEvent event = new AdEvent(SEQUENCE[next++]);
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners))
            listener.onAdEvent(event);
        schedule();
    }
}
