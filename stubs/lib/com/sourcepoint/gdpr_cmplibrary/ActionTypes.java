/*
 * Stand-in for the consent library's ActionTypes (com.sourcepoint.gdpr_cmplibrary), the argument
 * type of the action callback. The stand-in shows no dialog, so the user takes no action and the
 * enum needs no constants.
 */
package com.sourcepoint.gdpr_cmplibrary;

public enum ActionTypes {
}
