/*
 * Stand-in for the IMA SDK's ad error, the type of AdErrorEvent.getError(): it carries the message
 * that imasdk_imp logs.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
