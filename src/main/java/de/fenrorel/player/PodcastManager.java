/*
 * Tracks running podcast downloads by URL and passes their events to registered listeners.
 * startDownload checks that a podcast folder is set, records the URL at 0 percent and starts a
 * PodcastWorker. The worker reports back through updateProgress, downloadDone or downloadError,
 * which update the shared progress table and notify the listeners. A URL stays in the table from
 * start until done or error, which keeps getProgress answering and stops a second start of the
 * same URL.
 */
package de.fenrorel.player;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastManager
{
	public String TAG = PodcastManager.class.getSimpleName();

	private static PodcastManager instance = null;

	private Hashtable<String,Integer> m_downloadProgress = new Hashtable<>();

	private ArrayList<CloudRecordingManagerListener> m_listener = new ArrayList<>();


	/**
	 * Created on first call; later callers share this instance, its listeners and its progress
	 * table.
	 */
	public static PodcastManager getInstance()
	{
		if (instance == null)
			instance = new PodcastManager();

		return instance;
	}


	public void addListener(CloudRecordingManagerListener listener)
	{
		m_listener.add(listener);
	}

	public void downloadDone(String id)
	{
		m_downloadProgress.remove(id);

		for(int i = 0; i < m_listener.size(); i++)
			m_listener.get(i).onDownloadDone(id);
	}

	public void downloadError(final String id)
	{
		m_downloadProgress.remove(id);

		// Error listeners are called on the main thread through MainActivity, whereas done and
		// progress listeners run on the caller's thread.
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 0; i < m_listener.size(); i++)
					m_listener.get(i).onDownloadError(id);
			}
		});

	}

	public int getProgress(String id)
	{
		if (m_downloadProgress.containsKey(id))
		{
			return m_downloadProgress.get(id);
		}
		// -1 means no download is tracked for this id.
		return -1;
	}



	public void removeListener(CloudRecordingManagerListener listener)
	{
		m_listener.remove(listener);
	}


	public void startDownload(JSONObject object)
	{
		try
		{
			String path = MySettings.getInstance().get("podcastpath");

			if (path == null || path.length()==0)
			{
				for(int i = 0; i < m_listener.size(); i++)
					m_listener.get(i).onDownloadErrorNoDir(object.getString("url"));

				return;
			}

			audioServiceBinder.PingStreamOn(0);

			// A URL already in the table is not started again.
			if (!m_downloadProgress.containsKey(object.getString("url")))
			{
				m_downloadProgress.put(object.getString("url"), 0);
				new PodcastWorker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void updateProgress(String id, int percent)
	{
		// Updates for ids that are no longer tracked are ignored, so a late update cannot re-add a
		// finished download.
		if  (m_downloadProgress.containsKey(id))
		{
			m_downloadProgress.put(id, percent);
			for (int i = 0; i < m_listener.size(); i++)
				m_listener.get(i).onUpdateDownloadProgress();
		}
	}



}
