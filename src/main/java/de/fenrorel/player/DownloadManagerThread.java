/*
 * Sends one JSON request as an HTTP POST on its own thread and passes the raw response to a
 * DownloadManagerThreadListener. sendRequest stores the request, listener and ids and then starts
 * the thread. run calls doRequest, which adds credentials, client and locale fields and logs a
 * copy with the password masked. It then posts to the default URL or to a configured api_url and
 * calls the listener on this worker thread, not the UI thread. Thread.start may be called only
 * once, so each instance serves a single request.
 */
package de.fenrorel.player;

import android.app.Activity;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerThread extends Thread
{
	public static final String PENDING_RESULT_EXTRA	= "pending_result";
	public static final String REQUEST_ID			= "request_id";
	public static final String REQUEST_DATA			= "request_data";
	public static final String REQUEST_CODE			= "request_code";
	public static final String RESULT_EXTRA			= "request_responce";
	public static final int RESULT_CODE				= Activity.RESULT_OK;
	public static final int ERROR_CODE				= 2;

	private static final String TAG		= DownloadManagerThread.class.getSimpleName();

	private JSONObject m_request;
	private DownloadManagerThreadListener m_listener;
	private int m_requestId;
	private int m_requestCode;

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		Log.i( TAG , "finalize "+getId() );
	}

	public void run()
	{
		Log.i( TAG , "run "+getId() );

		try
		{
			doRequest();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i( TAG , "run...exception" );

		}

		Log.i( TAG , "run...exit" );
	}

	public void doRequest()
	{
		// An empty request sends nothing and never calls the listener.
		if ( m_request.length() == 0 )
			return;

		String clientId  = MySettings.getInstance().getClientId();
		String  user = MySettings.getInstance().get("user_email");
		String  pw   = MySettings.getInstance().get("user_pw");
		try
		{
			m_request.put( "user" , user );
			m_request.put( "pw" , pw );
			m_request.put( "client" , "AndroidPlayerApp" );
			m_request.put( "platform" , "AndroidPlayerApp" );
			m_request.put( "client_id", clientId);
			m_request.put( "pixelRatio" , "2" );
			m_request.put( "anz_items" , "25" );
			try
			{
				// Language and region are optional; any failure reading the locale simply leaves
				// them out.
				m_request.put("language", MainActivity.getInstance().m_local.getLanguage());
				m_request.put("region", MainActivity.getInstance().m_local.getCountry());
			}
			catch (Exception e){}
		}
		catch (JSONException jsonException)
		{
		}

		Log.i( TAG , "Sende: " + maskPassword( m_request ) );
		String responce = "";
		OkHttpClient client = new OkHttpClient();

		String server = "https://api.example/interfaces/mobile_interface.json";
		// A non-empty api_url setting replaces the built-in server address.
		if ( MySettings.getInstance().get("api_url").length() > 0 )
			server = MySettings.getInstance().get("api_url");
		MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
		RequestBody body = RequestBody.create( MEDIA_TYPE_JSON , m_request.toString());
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(server);
		requestBuilder.method("POST", body);
		Request request = requestBuilder.build();
		try
		{
			// Blocking call. On IOException the response stays "", and the listener is still
			// called with that empty string.
			responce = client.newCall( request ).execute().body().string();
			Log.i(TAG, "Empfange: " + responce);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if ( m_listener != null )
		{
			// Das Ergebnis zurückgeben
			m_listener.onDownloadManagerThreadDone( responce , m_request , m_requestId , m_requestCode );
		}
	}

	// Kopie der Anfrage für das Log, ohne Passwort im Klartext
	private static String maskPassword( JSONObject request )
	{
		try
		{
			// Works on a re-parsed copy so that the request actually sent keeps the real password.
			JSONObject copy = new JSONObject( request.toString() );
			if ( copy.has( "pw" ) )
				copy.put( "pw" , "***" );
			return copy.toString();
		}
		catch (JSONException jsonException)
		{
			// The log line is empty when serializing the copy fails.
			return "";
		}
	}

	public DownloadManagerThread()
	{
		super( TAG );
	}

	public void sendRequest( JSONObject pRequest , DownloadManagerThreadListener pListener , int id , int requestCode )
	{
		m_listener = pListener;
		m_request = pRequest;
		m_requestId = id;
		m_requestCode = requestCode;

		// A second sendRequest on the same instance would fail, because a thread can be started
		// only once.
		start();
	}
}
