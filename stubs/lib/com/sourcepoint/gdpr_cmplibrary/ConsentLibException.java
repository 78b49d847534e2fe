/*
 * Stand-in for the consent library's ConsentLibException (com.sourcepoint.gdpr_cmplibrary), the
 * argument type of the error callback. The stand-in never fails, so it is never thrown.
 */
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibException extends Exception {
    ConsentLibException(String message) {
        super(message);
    }
}
