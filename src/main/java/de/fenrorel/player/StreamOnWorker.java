/*
 * Fetches a fixed ping page in the background and reads its body to the end, discarding it. It
 * returns 1 after a full read with status 200 or 201, and -1 on any other status, on an IO error
 * or on cancellation.
 */
package de.fenrorel.player;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class StreamOnWorker extends AsyncTask<JSONObject, Long, Long>
{
	public String TAG = StreamOnWorker.class.getSimpleName();

	public Long doInBackground(JSONObject... req)
	{
		OkHttpClient client = new OkHttpClient();

		//call /ping.html
		Request request = new Request.Builder()
				.url("https://ping.radio.example/ping.html")
				.get()
				.build();
		Call call = client.newCall(request);

		InputStream stream=null;
		try
		{
			Response response = call.execute();

			int code = response.code();

			if (code != 200 && code != 201)
			{
				return -1L;
			}
			Headers headers=response.headers();

			for (int i = 0; i < headers.size(); i++)
			{
				Log.d(TAG, headers.name(i) + ": " + headers.value(i));
			}
			stream=response.body().byteStream();

			byte[] buffer = new byte[200 * 1024];    // read to 200k buffer
			// The body is read only to drain it, and cancellation is checked after each read.
			while (stream.read(buffer) != -1)
			{
				if (isCancelled())
					return -1L;
			}
			return 1L;
		}
		catch (IOException e)
		{
			return -1L;
		}
		finally
		{
			// The stream is closed here on every path, the early returns included.
			if (stream!=null)
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
		}

	}



	private String id;
	private int m_last_percent;

}
