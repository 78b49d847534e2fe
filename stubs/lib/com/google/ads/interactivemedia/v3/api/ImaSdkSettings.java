/*
 * Stand-in for the IMA SDK's ImaSdkSettings (com.google.ads.interactivemedia.v3.api): the one
 * setter imasdk_imp calls. The stand-in fetches no ad tag, so there are no redirects to limit.
 */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    ImaSdkSettings() {
    }

    public void setMaxRedirects(int maxRedirects) {
    }
}
