/*
 * Runs at start-up to register the client or fetch its plan, then opens MainActivity. Without a
 * stored client id it asks for getMobileId, stores the mobileId, then requests the station detail
 * for predefinedChannelId (126 when absent) and saves it as "lastChannel". Otherwise it asks for
 * getUserPlanDetails and stores "isPlus". Replies arrive through onDownloadManagerThreadDone and
 * are reposted to the main thread. There onActivityResult(int, String) picks the branch by request
 * code.
 */
package de.fenrorel.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity implements DownloadManagerThreadListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);


		String clientId = "";

		try
		{
			// A failure leaves clientId empty, so the app takes the registration path.
			clientId=MySettings.getInstance(getApplicationContext()).getClientId();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		//if user is not registered -> get clientId , predefinedChannelId
		if (clientId.length() == 0)
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("actionName", "getMobileId");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			DownloadManagerThread worker = new DownloadManagerThread();
			worker.sendRequest(obj, this, 0, RequestCode.REQ_FetchClientId.ordinal());
		}
		else
		{
			//or get user info
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("actionName", "getUserPlanDetails");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			DownloadManagerThread worker = new DownloadManagerThread();
			worker.sendRequest(obj, this, 0, RequestCode.REQ_UserPlanDetails.ordinal());
		}
	}


	@Override
	public void onDownloadManagerThreadDone(final String resp, final JSONObject jsonObject, final int request_id, final int request_code)
	{
		// Posting to the main looper lets startActivity and finish run on the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
					 {
						 @Override
						 public void run()
						 {
							 onActivityResult(request_code, resp);
						 }
					 });

	}


	public void onActivityResult(int requestCode, String resp)
	{
		if (requestCode == RequestCode.REQ_FetchClientId.ordinal())
		{
			if (resp != null)
			{
				try
				{
					JSONObject obj = new JSONObject(resp);
					int id = 126;
					try
					{
						if (obj.has("predefinedChannelId"))
							id = obj.getInt("predefinedChannelId");
					}
					catch (JSONException e)
					{
						//if not available, set the id to 126
					}

					String clientId = obj.getString("mobileId");

					MySettings.getInstance().setClientId(clientId);

					// The splash screen stays open until the channel detail request answers. If
					// that fails, MainActivity opens without a last channel.
					getLastChannel(Integer.toString(id));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// Without a readable id the app moves on unregistered; the next start asks again.
					Intent intent=new Intent(getApplicationContext(),MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
			return;
		}

		if (requestCode == RequestCode.REQ_DetailChannel.ordinal())
		{
			if (resp != null)
			{
				try
				{
					JSONObject obj = new JSONObject(resp);
					// The stored channel is tagged as a station item.
					obj.put("item_type","station");

					// MainActivity is opened after the last channel has been saved.
					MySettings.getInstance().set("lastChannel", obj.toString());

					Intent intent=new Intent(getApplicationContext(),MainActivity.class);
					startActivity(intent);
					finish();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// An unreadable channel is not stored.
					Intent intent=new Intent(getApplicationContext(),MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
			return;
		}

		if (requestCode == RequestCode.REQ_UserPlanDetails.ordinal())
		{
			if (resp != null)
			{
				try
				{

					JSONObject obj = new JSONObject(resp);

					// isPlus is stored as the text of its integer, and "0" is stored when it
					// cannot be read.
					MySettings.getInstance().set("isPlus",Integer.toString(obj.getInt("isPlus")));

				}
				catch (JSONException e)
				{
					MySettings.getInstance().set("isPlus","0");
					e.printStackTrace();
				}
			}

			// MainActivity opens for this request even when no response came back.
			Intent intent=new Intent(getApplicationContext(),MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}
	}

	private void getLastChannel(String channelId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("actionName","getStationDetail");
			// The channel id is sent as a string.
			obj.put("id", channelId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		DownloadManagerThread worker = new DownloadManagerThread();
		worker.sendRequest(obj, this, 0, RequestCode.REQ_DetailChannel.ordinal());
	}

}
