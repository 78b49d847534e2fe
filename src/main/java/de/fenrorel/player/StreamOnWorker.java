package de.fenrorel.player;

import android.os.AsyncTask;
import android.util.Log;

import i.a0;
import i.d;
import i.q;
import i.u;
import i.w;
import i.x;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Hits the ping URL and reads the body to its end. It returns 1 on success and -1 on failure or
 * cancellation.
 */
public class StreamOnWorker extends AsyncTask<JSONObject, Long, Long>
{
	public String TAG = StreamOnWorker.class.getSimpleName();

	public Long doInBackground(JSONObject... req)
	{
		JSONObject obj=req[0];

		u client = new u();

		//call /ping.html
		x request = new x.a()
				.f("https://ping.radio.example/ping.html")
				.c()
				.b();
		d call = client.newCall(request);

		InputStream stream=null;
		try
		{
			a0 response = ((w) call).c();

			int code = response.d;

			if (code != 200 && code != 201)
			{
				return -1L;
			}
			q headers=response.g_4;

			for (int i = 0; i < headers.f(); i++)
			{
				Log.d(TAG, headers.d(i) + ": " + headers.h(i));
			}
			stream=response.h.c();

			byte[] buffer = new byte[200 * 1024];    // read to 200k buffer
			int len = 0;
			// The body is read only to drain it; the bytes are thrown away.
			while ((len = stream.read(buffer)) != -1)
			{
				if (isCancelled())
					return -1L;
			}
			return Long.valueOf(1L);
		}
		catch (IOException e)
		{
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
				}
		}

	}



	private String id;
	private int m_last_percent;

}
