/*
 * Stand-in for the IMA SDK's AdDisplayContainer (com.google.ads.interactivemedia.v3.api). The
 * stand-in's ads have no picture, so nothing is shown in it.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdDisplayContainer {
    AdDisplayContainer() {
    }
}
