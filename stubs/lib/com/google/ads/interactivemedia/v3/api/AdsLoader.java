/*
 * Stand-in for the IMA SDK's AdsLoader (com.google.ads.interactivemedia.v3.api). Each request is
 * answered on the main looper: an empty ad tag with an AdErrorEvent to the error listeners, any
 * other tag with an AdsManagerLoadedEvent to the loaded listeners. The new AdsManager then sends
 * one short ad's events.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    private static final int ANSWER_DELAY_MS = 200;

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final ImaSdkSettings settings;
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    AdsLoader(ImaSdkSettings settings) {
        this.settings = settings;
    }

    public ImaSdkSettings getSettings() {
        return settings;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * The tag is never fetched: any non-empty tag loads an ad after 200 ms.
     */
    public void requestAds(AdsRequest request) {
        final String adTagUrl = request.adTagUrl;
        handler.postDelayed(() -> {
            if (adTagUrl == null || adTagUrl.isEmpty()) {
                AdErrorEvent errorEvent = new AdErrorEvent(new AdError("empty ad tag"));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners))
                    listener.onAdError(errorEvent);
                return;
            }
            AdsManagerLoadedEvent loadedEvent = new AdsManagerLoadedEvent(new AdsManager());
            for (AdsLoadedListener listener : new ArrayList<>(loadedListeners))
                listener.onAdsManagerLoaded(loadedEvent);
        }, ANSWER_DELAY_MS);
    }

    public void contentComplete() {
    }
}
