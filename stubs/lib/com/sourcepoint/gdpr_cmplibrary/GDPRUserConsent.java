/*
 * Stand-in for the consent library's GDPRUserConsent (com.sourcepoint.gdpr_cmplibrary): the
 * consent string that audioServiceBinder puts into ad tags, empty here.
 */
package com.sourcepoint.gdpr_cmplibrary;

public class GDPRUserConsent {
    public String consentString = "";

    GDPRUserConsent() {
    }
}
