/*
 * Stand-in for the IMA SDK's AdsRequest (com.google.ads.interactivemedia.v3.api): it carries the
 * ad tag to AdsLoader.requestAds, which answers an empty tag with an ad error.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    String adTagUrl;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}
