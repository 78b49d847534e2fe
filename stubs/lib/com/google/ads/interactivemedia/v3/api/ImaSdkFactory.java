/*
 * Stand-in for the IMA SDK's ImaSdkFactory (com.google.ads.interactivemedia.v3.api). The served
 * IMA version lacks createSdkOwnedPlayer and needs a library that is not served, so this plain
 * stand-in offers the members that imasdk_imp calls, under the names it uses. Its ads have no
 * picture: see AdsLoader and AdsManager.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

public class ImaSdkFactory {
    private static ImaSdkFactory instance;

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        if (instance == null)
            instance = new ImaSdkFactory();
        return instance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public static VideoAdPlayer createSdkOwnedPlayer(Context context, ViewGroup container) {
        return new VideoAdPlayer();
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new AdsLoader(settings);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
