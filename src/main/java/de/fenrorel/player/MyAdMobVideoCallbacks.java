package de.fenrorel.player;

import g.c.b.b.a.p;

/**
 * Ad callbacks that also receive an update time given in seconds.
 */
public abstract class MyAdMobVideoCallbacks extends p.a{

    public abstract void updateTime(int sec);
}
