/*
 * Ad callbacks: loaded, playback started, and finished with success or error.
 */
package de.fenrorel.player;

public interface ImaSdkEventListener
{
	public void onAdLoaded();

	public void onAdStartPlaying();

	public void onAdDoneOk();

	public void onAdDoneError();

}
