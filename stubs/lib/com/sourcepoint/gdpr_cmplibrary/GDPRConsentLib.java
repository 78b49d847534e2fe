/*
 * Stand-in for the consent library's GDPRConsentLib (com.sourcepoint.gdpr_cmplibrary), which is
 * not served here. It shows no dialog and needs no UI: run() reports consent given, with an empty
 * consent string, to the consent-ready callback.
 */
package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;
import android.view.View;

public class GDPRConsentLib {

    public interface OnConsentUIReadyCallback {
        void run(View view);
    }

    public interface OnConsentUIFinishedCallback {
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent userConsent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibException exception);
    }

    public interface OnActionCallback {
        void run(ActionTypes actionType);
    }

    public GDPRUserConsent userConsent = new GDPRUserConsent();

    private final OnConsentReadyCallback onConsentReady;

    GDPRConsentLib(OnConsentReadyCallback onConsentReady) {
        this.onConsentReady = onConsentReady;
    }

    /**
     * All arguments are ignored here.
     */
    public static ConsentLibBuilder newBuilder(Integer accountId, String propertyName, Integer propertyId, String pmId, Activity activity) {
        return new ConsentLibBuilder();
    }

    public void run() {
        if (onConsentReady != null)
            onConsentReady.run(userConsent);
    }
}
