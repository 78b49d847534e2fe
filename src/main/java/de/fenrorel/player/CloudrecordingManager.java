/*
 * Singleton that tracks running recording downloads and passes their events on to registered
 * listeners. startDownload records the id in m_downloadProgress and starts a CloudrecordingWorker
 * on the shared thread pool. The worker reports back through updateProgress, downloadDone and
 * downloadError, each of which changes the map and then notifies every listener. An id being
 * present in the map is what blocks a second download of the same recording.
 */
package de.fenrorel.player;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CloudrecordingManager {
    public String TAG = CloudrecordingManager.class.getSimpleName();
    /**
     * Maps each recording id to its last reported percent; an entry exists only while that
     * download is running.
     */
    private Hashtable<String,Integer> m_downloadProgress;
    private ArrayList<CloudRecordingManagerListener> m_listener ;

    private static CloudrecordingManager instance;
    /**
     * Static one-permit semaphore that guards map writes in the done, error and update paths. It
     * is released before any listener runs.
     */
    public static Semaphore semaphore = new Semaphore(1);

    public static CloudrecordingManager getInstance() {
        if(instance == null) {
            instance = new CloudrecordingManager();
        }
        return instance;
    }

    public CloudrecordingManager() {
        m_downloadProgress = new Hashtable<>();
        m_listener = new ArrayList<>();
    }

    public synchronized void addListener(CloudRecordingManagerListener listener) {
        m_listener.add(listener);
    }

    /**
     * Removing the id makes getProgress return -1 and lets a later startDownload for it go ahead.
     * Any exception, including one thrown by a listener, is swallowed and skips the remaining
     * listeners.
     */
    public synchronized void downloadDone(String id) {
        try {
            semaphore.acquire();
            m_downloadProgress.remove(id);
            semaphore.release();
            for(int i=0;i<m_listener.size();i++) {
                m_listener.get(i).onDownloadDone(id);
            }
        } catch (Exception e) {

        }
    }

    public synchronized void downloadError(String id) {
        try {
            semaphore.acquire();
            m_downloadProgress.remove(id);
            semaphore.release();
            for(int i=0;i<m_listener.size();i++) {
                m_listener.get(i).onDownloadError(id);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the stored percent, or -1 for an id that is not downloading.
     */
    public int getProgress(String id) {
        try {
            if(m_downloadProgress.containsKey(id)) {
                return m_downloadProgress.get(id).intValue();
            }
        } catch (Exception e) {}
        return -1;
    }

    public synchronized void removeListener(CloudRecordingManagerListener listener) {
        m_listener.remove(listener);
    }

    public synchronized void startDownload(JSONObject recording) {
        try {
            String path = MySettings.getInstance().get("recordingpath");
            // If no folder is configured, each listener gets onDownloadErrorNoDir and no download
            // starts.
            if(path == null || path.length() == 0) {
                for(int i=0;i<m_listener.size();i++) {
                    m_listener.get(i).onDownloadErrorNoDir(recording.getString("id"));
                }
                return;
            }
            audioServiceBinder.PingStreamOn(0);
            // A request for an id already in the map is ignored. A new entry is seeded with 0
            // before its worker starts.
            if (!m_downloadProgress.containsKey(recording.getString("id"))) {
                m_downloadProgress.put(recording.getString("id"), 0);
                CloudrecordingWorker worker = new CloudrecordingWorker();
                worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recording);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void updateProgress(String id, int progress) {
        try {
            semaphore.acquire();
            // Progress for an id no longer in the map, for example after done or error, is dropped
            // and no listener is called.
            if(m_downloadProgress.containsKey(id)) {
                m_downloadProgress.put(id, progress);
                semaphore.release();
                for(int i=0;i<m_listener.size();i++) {
                    m_listener.get(i).onUpdateDownloadProgress();
                }
            } else {
                semaphore.release();
            }
        } catch (Exception e) {

        }
    }
}
