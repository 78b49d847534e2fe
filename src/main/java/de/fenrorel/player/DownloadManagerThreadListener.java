package de.fenrorel.player;

import org.json.JSONObject;

/**
 * Beschreibung:
 * DownloadManagerThreadListener ist ein Interface Event Listener für
 * die Klasse DownloadManagerThread.
 */
public interface DownloadManagerThreadListener
{
	/**
	 * Called from the worker thread. pResult is empty when the request failed.
	 */
	public void onDownloadManagerThreadDone( String pResult, JSONObject request, int request_id, int requestCode);
}
