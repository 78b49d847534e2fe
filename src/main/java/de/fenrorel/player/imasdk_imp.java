/*
 * Wraps the IMA SDK to play one ad request at a time through a shared instance. requestAds lazily
 * sets up the loader on the player container and registers as its error listener, then starts a
 * six-second timer. A loaded ads manager is initialised and started on its LOADED event, with ad
 * state passed on to one ImaSdkEventListener. The listener receives either onAdDoneError, from an
 * SDK error or the timeout, or onAdDoneOk when all ads complete. mAdUiContainerPlayer must be set
 * before the first request, because setup builds the display container on it.
 */
package de.fenrorel.player;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public class imasdk_imp implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    private static String LOGTAG = "imasdk_imp";
    private AdsLoader mAdsLoader = null;
    public AdsManager mAdsManager = null;

    public ViewGroup mAdUiContainer;
    public ViewGroup mAdUiContainerPlayer;
    public boolean mIsAdDisplayed;
    private boolean mInitOk;

    private static imasdk_imp instance;

    private ImaSdkEventListener mListener;

    private boolean mAdManagerLoaded = false;
    /**
     * Creates an instance on first use. Because the constructor also assigns instance, any
     * explicitly constructed object becomes the shared one.
     */
    public static imasdk_imp getInstance() {
        if (instance == null)
            instance = new imasdk_imp();
        return instance;
    }

    /**
     * True while no ads manager has loaded and no SDK error event has arrived for the current
     * request, which includes after the timeout has fired.
     */
    public boolean getHadTimeout() {
        return !mAdManagerLoaded;
    }

    public imasdk_imp() {
        mInitOk = false;
        instance = this;
    }

    /**
     * Only drops the shared reference. The next getInstance call then builds a fresh,
     * uninitialised instance.
     */
    public void release() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Resets the loaded flag and destroys any previous manager before building a new loader.
     * mInitOk becomes true only if every step succeeds; on an exception it keeps its value and the
     * error is logged.
     */
    public void initSDK() {
        mAdManagerLoaded = false;
        try {
            if (mAdsManager != null) {
                mAdsManager.destroy();
                mAdsManager = null;
            }
            ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();

            // The SDK-owned player renders into mAdUiContainerPlayer, using the context of the
            // mini player instance.
            AdDisplayContainer adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(mAdUiContainerPlayer, ImaSdkFactory.createSdkOwnedPlayer(MainActivityMiniPlayer.getInstance().getContext(), mAdUiContainerPlayer));

            mAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(MainActivityMiniPlayer.getInstance().getContext(), settings, adDisplayContainer);

            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.getSettings().setMaxRedirects(7);
            mInitOk = true;

        } catch (Exception e) {
            Log.e(LOGTAG, "initSDK failed", e);
        }
    }

    public void onTimeoutLoadAdManager() {
        if(mAdManagerLoaded == false) {
            onAdError(null);
        }
    }
    /**
     * Returns false only when setup fails. True means the request was issued, with the outcome
     * reported later through the listener.
     */
    public boolean requestAds(String adtagurl, ImaSdkEventListener listener) {
        mListener = listener;
        if (!mInitOk) {
            initSDK();
        }

        if (!mInitOk) {
            return false;
        }
        // On load, the flag set here stops the pending timeout from reporting an error. init()
        // leads to the LOADED event handled in onAdEvent, which starts playback.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
                mAdManagerLoaded = true;
                imasdk_imp.this.mAdsManager = event.getAdsManager();
                mAdsManager.addAdErrorListener(imasdk_imp.this);
                mAdsManager.addAdEventListener(imasdk_imp.this);
                mAdsManager.init();
            }
        });

        AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
        adsRequest.setAdTagUrl(adtagurl);
        // The timer posted next calls onTimeoutLoadAdManager after 6000 ms and does nothing if a
        // manager has loaded or an error was reported by then.
        mAdsLoader.requestAds(adsRequest);

        // 6 sec timeout
        new Handler().postDelayed(this::onTimeoutLoadAdManager, 6000);
        return true;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // A null event comes from the timeout. A real error also sets the loaded flag, so a
        // timeout firing afterwards does not report a second time.
        if (adErrorEvent != null) {
            mAdManagerLoaded = true;
            Log.e(LOGTAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        }
        if (mListener != null) {
            mListener.onAdDoneError();
            // Clearing the listener makes the error callback fire at most once per request.
            mListener = null;
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            case LOADED:
                if(mListener != null) {
                    mListener.onAdLoaded();
                }
                // Playback starts right after the listener hears that the ad has loaded.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video ad is played.
                if(mListener != null) {
                    mListener.onAdStartPlaying();
                }
                mIsAdDisplayed = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEvent.AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                mIsAdDisplayed = false;
                break;
            // Frees the manager, reports success and tells the loader the content is done. The
            // listener is kept here, unlike on the error path.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                if(mListener != null) {
                    mListener.onAdDoneOk();
                }
                mAdsLoader.contentComplete();

                break;
            default:
                break;
        }
    }

}
