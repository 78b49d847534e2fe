/*
 * Stand-in for the IMA SDK's AdEvent (com.google.ads.interactivemedia.v3.api): the event types of
 * the one short ad that the stand-in AdsManager sends, in the order it sends them.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    /**
     * The SDK defines many more types.
     */
    public enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        STARTED,
        COMPLETED,
        ALL_ADS_COMPLETED,
        CONTENT_RESUME_REQUESTED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
