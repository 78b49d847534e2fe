/*
 * Stand-in for the IMA SDK's ad video player, the type that ImaSdkFactory.createSdkOwnedPlayer
 * returns and createAdDisplayContainer takes. The stand-in's ads have no picture, so it plays
 * nothing.
 */
package com.google.ads.interactivemedia.v3.api;

public class VideoAdPlayer {
    VideoAdPlayer() {
    }
}
