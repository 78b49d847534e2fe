package de.fenrorel.player;

/**
 * One callback per event. The two Done callbacks signal completion, either OK or error.
 */
public interface ImaSdkEventListener
{
	public void onAddLoaded();

	public void onAddStartPlaying();

	public void onAddDoneOk();

	public void onAddDoneError();

}
