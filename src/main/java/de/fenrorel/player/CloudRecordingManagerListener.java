/*
 * Callbacks through which CloudrecordingManager reports download progress, completion and failures
 * for each recording id.
 */
package de.fenrorel.player;

public interface CloudRecordingManagerListener {
    public void onUpdateDownloadProgress();
    public void onDownloadDone(String id);
    public void onDownloadError(String id);
    public void onDownloadErrorNoDir(String id);
}
