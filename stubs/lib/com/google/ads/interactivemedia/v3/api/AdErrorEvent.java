/*
 * Stand-in for the IMA SDK's AdErrorEvent (com.google.ads.interactivemedia.v3.api): what the
 * stand-in AdsLoader sends to its error listeners for a request with an empty ad tag.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }
}
