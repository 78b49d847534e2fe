/*
 * Downloads one podcast episode in the background and reports to PodcastManager, with the URL as
 * the id throughout. The url, title and date come from the JSON item. The body is streamed into an
 * unused "date - title.mp3" file in the podcast folder, or in the app's files directory if that
 * folder is not writable. On completion the item, with its "filename", is saved in MySettings and
 * downloadDone is called. On an HTTP or IO failure the part file is removed and downloadError is
 * called.
 */
package de.fenrorel.player;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastWorker extends AsyncTask<JSONObject, Long, Long>
{
	public String TAG = PodcastWorker.class.getSimpleName();

	public Long doInBackground(JSONObject... req)
	{
		JSONObject obj=req[0];

		OkHttpClient client = new OkHttpClient();
		String url="";
		String title="";
		String date="";
		try
		{
			url=obj.getString("url");
			// The URL is the key PodcastManager uses for the progress table.
			this.id=url;
			title=obj.getString("title");
			date=obj.getString("date");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Request request = new Request.Builder()
				.url(url)
				.get()
				.build();
		Call call = client.newCall(request);

		InputStream stream=null;
		OutputStream outputStream=null;
		File file=null;
		try
		{
			Response response = call.execute();

			int code = response.code();

			// Any status other than 200 or 201 ends the download as an error.
			if (code != 200 && code != 201)
			{
				response.close();
				PodcastManager.getInstance().downloadError(this.id);
				return -1L;
			}
			Headers headers=response.headers();

			for (int i = 0; i < headers.size(); i++)
			{
				Log.d(TAG, headers.name(i) + ": " + headers.value(i));
			}
			stream=response.body().byteStream();
			String filename=date + " - " + title;


			byte[] buffer = new byte[200 * 1024];    // read to 200k buffer


			int len = 0;
			long total = 0;
			// OkHttp gives -1 here when the length is unknown.
			long totalSize= response.body().contentLength();

			boolean found=false;
			int cnt=0;

			String folder = MySettings.getInstance().get("podcastpath");

			if (!new File(folder).canWrite())
				folder=MainActivity.getInstance().getFilesDir().getAbsolutePath();

			//search unique name
			while(!found)
			{
				// Example: date "d1" and title "Ep: 1" give "d1_-_Ep_1.mp3", and if that exists
				// the next try is "d1_-_Ep_1_1.mp3".
				String s=sanitizedFilename(filename + (cnt > 0 ? "_" + cnt : "") + ".mp3");

				file=new File(folder, s);
				// The canonical file is the one checked for existence and later written.
				file=file.getCanonicalFile();

				if (!file.exists())
				{
					found=true;
				}
				cnt++;
			}
			try
			{
				obj.put("filename", file.getAbsolutePath());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			outputStream=new FileOutputStream(file);

			// Publishing 0 first makes the listeners start at 0 percent.
			publishProgress(0L, totalSize);	//first publish to initialize progressbar

			int cycle=0;
			m_last_percent=-1;
			while ((len = stream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, len);
				total += len;

				// Progress is published on reads 0, 50, 100 and so on, which limits the calls to
				// the main thread.
				if (cycle%50 == 0)
					publishProgress(total, totalSize);

				if (isCancelled())
				{
					// A cancelled download ends as a broken one: file removed, manager told.
					throw new IOException("cancelled");
				}
				cycle++;
			}
			outputStream.flush();
			outputStream.close();


			// Both branches save the item and report success; a size mismatch is only logged.
			if (total==totalSize)
			{
				MySettings.getInstance().savePodcastItem(obj);
				PodcastManager.getInstance().downloadDone(this.id);
			}
			else
			{
				Log.d(TAG, "ACHTUNG: Download abgeschlossen, DownloadedSize != ContentSize");
				MySettings.getInstance().savePodcastItem(obj);

				PodcastManager.getInstance().downloadDone(this.id);
			}
			return total;
		}
		catch (IOException e)
		{
			// A download that breaks off leaves no part file behind and no file name on its item.
			try
			{
				obj.put("filename", "");
				if (outputStream != null)
					outputStream.close();
			}
			catch (IOException | JSONException e2)
			{
				e2.printStackTrace();
			}
			// A non-null stream means the file was created, so only then is there a file to
			// delete.
			if (outputStream != null)
				file.delete();
			PodcastManager.getInstance().downloadError(this.id);
			return -1L;
		}
		finally
		{
			if (stream!=null)
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}
	}

	/**
	 * Each run of spaces or any of ?:"*|/<> becomes a single underscore.
	 */
	public static String sanitizedFilename(final String filename)
	{
		return filename.replaceAll("[ ?:\"*|/<>]+", "_");
	}


	@Override
	public void onPostExecute(Long result) {
		Log.i(TAG, "Downloaded " + result + " bytes");
	}

	@Override
	public void onProgressUpdate(Long... progress) {

		int percent=0;
		// An unknown total (0 or -1) gives 0 percent and avoids dividing by zero.
		if (progress[1] > 0)
			percent=(int)(100 * progress[0]/progress[1]);
		// Only a changed percentage reaches the manager; for example, 512000 of 1024000 bytes
		// gives 50, which is sent once.
		if (m_last_percent != percent)
		{
			PodcastManager.getInstance().updateProgress(this.id, percent);
			m_last_percent=percent;
		}
	}

	private String id;
	private int m_last_percent;

}
