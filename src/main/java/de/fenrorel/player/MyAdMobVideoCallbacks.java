/*
 * Abstract AdMob video lifecycle callbacks with an added updateTime hook taking seconds.
 */
package de.fenrorel.player;

import com.google.android.gms.ads.VideoController;

public abstract class MyAdMobVideoCallbacks extends VideoController.VideoLifecycleCallbacks{

    public abstract void updateTime(int sec);
}
