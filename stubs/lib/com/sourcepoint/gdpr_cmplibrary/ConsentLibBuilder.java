/*
 * Stand-in for the consent library's ConsentLibBuilder (com.sourcepoint.gdpr_cmplibrary). The
 * stand-in shows no UI and never fails, so only the consent-ready callback is kept.
 */
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibBuilder {
    private GDPRConsentLib.OnConsentReadyCallback onConsentReady;

    ConsentLibBuilder() {
    }

    public ConsentLibBuilder setOnConsentUIReady(GDPRConsentLib.OnConsentUIReadyCallback callback) {
        return this;
    }

    public ConsentLibBuilder setOnConsentUIFinished(GDPRConsentLib.OnConsentUIFinishedCallback callback) {
        return this;
    }

    public ConsentLibBuilder setOnConsentReady(GDPRConsentLib.OnConsentReadyCallback callback) {
        onConsentReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnError(GDPRConsentLib.OnErrorCallback callback) {
        return this;
    }

    public ConsentLibBuilder setOnAction(GDPRConsentLib.OnActionCallback callback) {
        return this;
    }

    public GDPRConsentLib build() {
        return new GDPRConsentLib(onConsentReady);
    }
}
