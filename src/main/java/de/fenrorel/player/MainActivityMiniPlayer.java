/*
 * Drives a compact player bar that shows a title, an info line, a logo and play or stop buttons
 * for the item held by the audio service binder in MainActivity. setContent dispatches on
 * item_type. A station first asks the server for its details, and the reply comes back through
 * onDownloadManagerThreadDone and onActivityResult before it is played. A podcast episode plays
 * from a local file, or is downloaded through PodcastManager and started again in onDownloadDone.
 * A local recording plays directly. onPlayerStateChanged turns player states into button
 * visibility and status text, resumes a saved position, moves on to the next episode and mirrors
 * everything to the popup player while it is set.
 */
package de.fenrorel.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.video.VideoSize;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the Player.Listener callbacks, only onPlayerStateChanged has a body; each other override here
 * is empty.
 */
public class MainActivityMiniPlayer
		extends Fragment
		implements
		ResultReceiver,
		CloudRecordingManagerListener,
		View.OnClickListener,
		Player.Listener,
		okhttp3.Call.Factory,
		ListDataInterface,
		DownloadManagerThreadListener {
	/**
	 * The constructor sets this, so the most recently constructed fragment is the one getInstance
	 * returns.
	 */
	private static MainActivityMiniPlayer instance;

	/**
	 * Remaining sleep time in seconds, where 0 means off; timerRunnable lowers it by one each
	 * second.
	 */
	private int m_sleepTimer;
	/**
	 * Generation counter for scrollInfoDelayed: each download progress update raises it, so only
	 * the latest scheduled callback turns scrolling back on.
	 */
	private int m_info_scroll_delayed;
	/**
	 * Index into episodeList.episode of the current podcast; channels and local recordings set -1,
	 * which blocks next and skip.
	 */
	private int m_sub_item;
	/**
	 * Position in seconds to seek to once playback reaches STATE_READY; cleared there after use.
	 */
	private int m_skip_to;

	/**
	 * URL of the episode being downloaded, matched against pid in the download callbacks; empty
	 * when no download is pending.
	 */
	private String m_progress_id;

	/**
	 * True for stations: the stop button then stops instead of pausing, and no saved position is
	 * resumed.
	 */
	private boolean m_isStreaming;
	/**
	 * Set while a genre list request is pending, so needListData does not send a second one.
	 */
	private boolean m_waiting_for_genrelist;
	/**
	 * Set by pause, so the next play resumes with startAudio instead of reloading the item.
	 */
	private boolean m_ispaused;
	/**
	 * Set by stop and pause; while it is true, STATE_ENDED does not advance to the next episode.
	 */
	private boolean m_should_stop;

	/**
	 * Each genre list response appends its entries here.
	 */
	public ArrayList<JSONObject> m_genreList;

	/**
	 * Podcast item whose episode list next and skip-next walk through.
	 */
	private JSONObject m_current_item;
	/**
	 * Podcast item waiting for its download; onDownloadDone plays it again with m_sub_item.
	 */
	private JSONObject m_download_item;

	private View m_rootView;

	private TextView m_title;
	private TextView m_info;
	private ImageView m_btnPlay;
	private ImageView m_btnStop;
	private MyImageView m_logo;
	private Animation m_logo_anim;
	private MainActivityPlayer m_popup_player;
	/**
	 * Raw state from the last onPlayerStateChanged, stored before a paused STATE_READY is shown as
	 * idle.
	 */
	private int m_playbackstate;

	/**
	 * Created without a Looper argument, so it uses the looper of the thread that constructs the
	 * fragment.
	 */
	public Handler timerHandler = new Handler();
	/**
	 * Ticks once per second: with 3 seconds left, the runs set 2, 1 and then 0, and at 0 playback
	 * stops; until then it posts itself again.
	 */
	public Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			m_sleepTimer--;

			if(m_popup_player != null) {
				m_popup_player.setSleeptimer(m_sleepTimer);
			}
			// Stop Listening
			if (m_sleepTimer < 1) {
				// onBtnStop sets m_should_stop, so the resulting STATE_ENDED does not start the
				// next episode.
				onBtnStop();
				// Leaves the counter at 0, so setSleepTimer sees the timer as off and can start it
				// again.
				m_sleepTimer = 0;
			} else {
				timerHandler.postDelayed(this, 1000);
			}
		}
	};

	public void hideLogo() {
		m_logo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only sets up state; the views are created later in onCreateView.
	 */
	public MainActivityMiniPlayer() {
		super();
		instance = this;
		m_rootView = null;
		m_popup_player = null;
		m_waiting_for_genrelist = false;
		m_genreList = new ArrayList<JSONObject>();
		m_sleepTimer = 0;
		m_playbackstate = Player.STATE_IDLE;
		m_info_scroll_delayed = 0;
		m_skip_to = 0;
		m_ispaused = false;
		m_isStreaming = false;
	}

	public static MainActivityMiniPlayer getInstance() {
		if (instance == null) {
			instance = new MainActivityMiniPlayer();
		}
		return instance;
	}



	/**
	 * Plays an item through the audio service binder. If the binder is not bound yet, it binds and
	 * calls itself again every 100 ms until the binder exists. For stations it also stores
	 * lastChannel and tells the server the station was heard recently.
	 */
	private void playContent(JSONObject item) {
		try {
			if (MainActivity.getInstance().m_audioServiceBinder == null) {
				MainActivity.getInstance().bindAudioService();
				(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
					@Override
					public void run() {
						playContent(item);
					}
				}, 100);
				return;
			}

			MainActivity.getInstance().m_audioServiceBinder.playContent(item);
			// onTitleChanged posts to the UI thread, so this is safe from any thread that reaches
			// here.
			onTitleChanged("Verbinde...");
			String station_type = "";
			String station_id = "";
			if (item.has("item_type")) {
				try {
					station_type = item.getString("item_type");
					station_id = item.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// station_type stays empty when item_type is missing, so only items explicitly typed
			// "station" are recorded.
			if (station_type.equals("station")) {
				MySettings.getInstance().set("lastChannel", item.toString());

				// Füge eingespielten Sender zu zuletzt gehört hinzu
				JSONObject rqstr = new JSONObject();
				try {
					rqstr.put("actionName", "addToRecentSender");
					rqstr.put("id", station_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DownloadManagerThread dlm = new DownloadManagerThread();
				// The reply comes back through onActivityResult with REQ_AddToRecentStation, which
				// no branch there acts on.
				dlm.sendRequest(rqstr, this, 0, RequestCode.REQ_AddToRecentStation.ordinal());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats milliseconds as [h:]mm:ss, showing hours only when there is at least one. For
	 * example, 3725000 gives 3725 s, hour 1, remainder 125, 2 minutes and 5 seconds, so "1:02:05".
	 * 65000 gives "01:05".
	 */
	public static String timeToText(long millis) {
		String format = "";
		long totalSeconds = millis / 1000;
		long remainder = totalSeconds % 3600;
		int hour = (int) totalSeconds / 3600;
		if (hour > 0)format = Integer.toString(hour);
		int minutes = (int) remainder / 60;
		int seconds = (int) remainder % 60;

		if (format.length() > 0)format += ":";

		if (minutes < 10) format += "0" + minutes;
		else format += Integer.toString(minutes);
		format += ":";

		if (seconds < 10) format += "0" + seconds;
		else format += Integer.toString(seconds);

		return format;
	}


	public String getContentInfo() {
		return m_info.getText().toString();
	}

	public String getContentName() {
		return m_title.getText().toString();
	}

	/**
	 * Returns a fallback of 100 before the view has been inflated.
	 */
	public int getHeight() {
		if (m_rootView == null) {
			return 100;
		}
		return m_rootView.getHeight();
	}


	public MyImageView getLogo() {
		return m_logo;
	}

	public int getPlaybackState() {
		return m_playbackstate;
	}


	public int getSleepTimer() {
		return m_sleepTimer;
	}

	@Override
	public boolean needListData(RequestCode pRequestCode) {
		if (pRequestCode == RequestCode.REQ_ListGenreMiniPlayer) {
			if (!m_waiting_for_genrelist) {
				m_waiting_for_genrelist = true;
				// Hole Genrelist
				JSONObject rqstr = new JSONObject();
				try {
					rqstr.put("actionName", "getListen");
					rqstr.put("liste", "genre");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DownloadManagerThread dlm = new DownloadManagerThread();
				dlm.sendRequest(rqstr, this, 0, RequestCode.REQ_ListGenreMiniPlayer.ordinal());
			}
		}
		return true;
	}


	@Override
	public okhttp3.Call newCall(Request request) {
		return new OkHttpClient().newCall(request);
	}

	/**
	 * Runs on the main thread, because onDownloadManagerThreadDone posts it there.
	 * REQ_PLAYERWIDGET carries the station details requested by setContentChannel.
	 * REQ_ListGenreMiniPlayer carries the genre list.
	 */
	public void onActivityResult(int requestCode, String responseStr) {

		if ( requestCode == RequestCode.REQ_PLAYERWIDGET.ordinal()) {
			if (responseStr != null) {
				JSONObject jroot = null;
				try {
					jroot = new JSONObject(responseStr);
					// Tagging the reply as a station makes playContent store lastChannel and
					// report the station as recently heard.
					jroot.put("item_type", "station");
					playContent(jroot);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == RequestCode.REQ_ListGenreMiniPlayer.ordinal()) {
			try {
				JSONObject jsonRoot = new JSONObject(responseStr);
				JSONObject jobj_list = jsonRoot.getJSONObject("list");
				JSONArray jarr_obj = jobj_list.getJSONArray("entry");
				for (int i = 0; i < jarr_obj.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jarr_obj.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (RequestCode.fromInteger(requestCode) == RequestCode.REQ_ListGenreMiniPlayer) {
						m_genreList.add(obj);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The flag is cleared even when parsing failed, so a later needListData can ask again;
			// the popup refreshes only if it exists.
			if (RequestCode.fromInteger(requestCode) == RequestCode.REQ_ListGenreMiniPlayer) {
				m_waiting_for_genrelist = false;
				popupAufnahmePlanen popup = popupAufnahmePlanen.getInstance();
				if (popup != null) {
					popup.genresUpdated();
				}
			}
		}
	}

	@Override
	public void onAudioAttributesChanged(AudioAttributes pAudioAttributes) {

	}

	public void onAudioSessionIdChanged(int i) {

	}

	@Override
	public void onAvailableCommandsChanged(Player.Commands b) {

	}

	/**
	 * Advances only when a next episode exists and the index is not -1. With 3 episodes, index 1
	 * moves to 2, while index 2 does nothing. JSON errors are ignored.
	 */
	public void onBtnNext() {
		// Naechsten Podcast abspielen
		try {

			if (m_current_item != null) {
				JSONObject jobj_sendung = m_current_item.getJSONObject("episodeList");
				JSONArray jarr_obj = jobj_sendung.getJSONArray("episode");
				if (m_sub_item < (jarr_obj.length() - 1) && m_sub_item != -1) {
					m_sub_item++;
					setContentPodcast(m_current_item, m_sub_item);
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Sets both flags: the ended state will not auto-advance, and the next play resumes rather
	 * than reloading.
	 */
	public void onBtnPause() {
		m_should_stop = true;
		m_ispaused = true;
		MainActivity.getInstance().m_audioServiceBinder.pauseAudio();
	}

	/**
	 * Does nothing without a current item in the binder. A paused item resumes. Otherwise the item
	 * is started again by type, and the saved curPosition is taken as the resume point in seconds.
	 */
	public void onBtnPlay() {
		int skip_to = 0;
		try {
			if (MainActivity.getInstance().m_audioServiceBinder.getCurrentItem() == null) return;
			m_should_stop = false;
			if (m_ispaused) {
				m_ispaused = false;
				MainActivity.getInstance().m_audioServiceBinder.startAudio();
				return;
			}
			JSONObject item = MainActivity.getInstance().m_audioServiceBinder.getCurrentItem();
			String item_type = "";
			if (item.has("item_type")) {
				try {
					item_type = item.getString("item_type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				// A missing or unparsable setting leaves 0, which means no seek later.
				skip_to = Integer.valueOf(MySettings.getInstance().get("curPosition").toString());
			} catch (Exception e) {
			}
			switch (item_type) {
				case "local_recording":
					setContentLocalRecording(item);
					break;
				case "podcast":
				case "local_podcast":
					// Restarts the episode at the current index rather than at 0.
					setContentPodcast(item, m_sub_item);
					break;
				default:
					playContent(item);
			}

			// Position wird nach dem Start in onPlayerStateChanged angesprungen
			m_skip_to = skip_to;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void onBtnStop() {
		m_should_stop = true;
		MainActivity.getInstance().m_audioServiceBinder.stopAudio();
	}

	@Override
	public void onClick(View v) {
		// onCreateView registers this listener only on btnPlay and btnStop.
		switch (v.getId()) {
			case R.id.btnPlay:

				// Warte 10 ms bis naechste Render Pass
				// sonst sieht man nix wegen A-Sync
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_info.setText("Abspielen...");
					}
				});
				// The 10 ms delay lets the "Abspielen..." text render before onBtnPlay does its
				// work.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						onBtnPlay();
					}
				}, 10);
				break;
			case R.id.btnStop:

				// Stations stop outright; recordings and podcasts pause so that they can resume.
				if (m_isStreaming)
					onBtnStop();
				else
					onBtnPause();
				break;
			case R.id.btnForward:
				// Jumps forward 15 s, clamped to one millisecond before the end: with a duration
				// of 60000 and a position of 50000, it seeks to 59999.
				long duration = MainActivity.getInstance().m_audioServiceBinder.getTotalAudioDuration();
				long newpos = MainActivity.getInstance().m_audioServiceBinder.getCurrentAudioPosition() + 15000;
				if (newpos > duration - 1) newpos = duration - 1; // Ein bissl Luft lassen
				MainActivity.getInstance().m_audioServiceBinder.seekTo(newpos);
				break;
			case R.id.btnBackward:
				// Jumps back 15 s, clamped to 1 ms.
				newpos = MainActivity.getInstance().m_audioServiceBinder.getCurrentAudioPosition() - 15000;
				if (newpos < 1) newpos = 1;
				MainActivity.getInstance().m_audioServiceBinder.seekTo(newpos);
				break;
			case R.id.btnSkipNext:
				try {
					if (m_current_item != null) {
						JSONArray jarr_obj = m_current_item.getJSONObject("episodeList").getJSONArray("episode");
						if (m_sub_item < (jarr_obj.length() - 1) && m_sub_item != -1) {
							m_sub_item++;
							setContentPodcast(m_current_item, m_sub_item);
						}
					}
				} catch (JSONException e) {
				}
				break;
			case R.id.btnSkipBack:
				// Unlike skip-next, this takes the item from the binder instead of m_current_item.
				if (m_sub_item > 0) {
					m_sub_item--;
					setContentPodcast(MainActivity.getInstance().m_audioServiceBinder.getCurrentItem(), m_sub_item);
				}

				break;
		}
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates once and reuses m_rootView afterwards, so views and listeners are wired only
		// the first time. On reuse, the logo listener is ticked and the logo is shown again after
		// any hideLogo.
		if (m_rootView != null ) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_logo.tickListener();
				}
			});
			m_logo.setVisibility(View.VISIBLE);
		}
		else {
			m_rootView = inflater.inflate(R.layout.fragment_miniplayer, container, false);
			m_logo_anim = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);

			m_title = m_rootView.findViewById(R.id.title);
			m_info = m_rootView.findViewById(R.id.subtitle);


			m_btnPlay = m_rootView.findViewById(R.id.btnPlay);
			m_btnStop = m_rootView.findViewById(R.id.btnStop);

			m_btnPlay.setVisibility(View.VISIBLE);
			m_btnStop.setVisibility(View.INVISIBLE);

			m_btnPlay.setOnClickListener(this);
			m_btnStop.setOnClickListener(this);

			// Taps on the bar outside the buttons go to ShowPlayerClickListner.
			m_rootView.setOnClickListener(new ShowPlayerClickListner(this));
		}
		return m_rootView;
	}



	@Override
	public void onCues(List<Cue> list) {

	}

	@Override
	public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

	}

	@Override
	public void onDeviceVolumeChanged(int i, boolean b) {

	}

	/**
	 * Acts only on the download this fragment started. It unregisters and calls setContentPodcast
	 * again, which looks up the downloaded file by URL and plays it.
	 */
	@Override
	public void onDownloadDone(String pid) {
		if (m_progress_id.equals(pid)) {
			PodcastManager.getInstance().removeListener(this);
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setContentPodcast(m_download_item, m_sub_item);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}


		}
	}

	@Override
	public void onDownloadError(String pid) {
		try {
			// m_progress_id is compared first, so errors from other downloads are ignored.
			if (m_progress_id.equals(pid)) {
				PodcastManager.getInstance().removeListener(this);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_info.setText(getString(R.string.fehler_beim_download));
					}
				});
				if (m_popup_player != null) {
					m_popup_player.setStatus(getString(R.string.fehler_beim_download));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadErrorNoDir(String pid) {
	}

	/**
	 * Moves the reply onto the main looper, so onActivityResult can update views.
	 */
	@Override
	public void onDownloadManagerThreadDone(String response, JSONObject request, int request_id, int request_code) {
		// Thread Synchron zum UI Thread machen
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				onActivityResult(request_code, response);
			}
		});
	}

	@Override
	public void onEvents(Player player, Player.Events events) {

	}

	@Override
	public void onIsLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onIsPlayingChanged(boolean b) {

	}

	@Override
	public void onLoadingChanged(boolean b) {

	}

	@Override
	public void onMediaItemTransition(MediaItem mediaItem, int i) {

	}

	@Override
	public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

	}

	@Override
	public void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata) {

	}

	@Override
	public void onPlayWhenReadyChanged(boolean b, int i) {

	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

	}

	@Override
	public void onPlaybackStateChanged(int i) {

	}

	@Override
	public void onPlaybackSuppressionReasonChanged(int i) {

	}

	@Override
	public void onPlayerError(PlaybackException error) {

	}

	/**
	 * Maps a ready but paused player to idle for display, while m_playbackstate keeps the raw
	 * state.
	 */
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		m_playbackstate = playbackState;
		// Bereit, aber pausiert: wie Leerlauf behandeln
		if (playbackState == Player.STATE_READY && !playWhenReady) {
			playbackState = Player.STATE_IDLE;
		}


		// Placeholder text, replaced in each of the four states handled below.
		String infoText = "...was auch immer...";
		switch (playbackState) {
			case Player.STATE_IDLE:
				m_btnPlay.setVisibility(View.VISIBLE);
				m_btnStop.setVisibility(View.INVISIBLE);
				infoText = "Bereit";
				break;
			case Player.STATE_BUFFERING:
				// The pulse animation runs only while the logo is on screen.
				if (m_logo.isShown() ) m_logo.startAnimation(m_logo_anim);
				infoText = "Lade Zwischspeicher...";
				break;
			case Player.STATE_READY:
				m_btnPlay.setVisibility(View.INVISIBLE);
				m_btnStop.setVisibility(View.VISIBLE);
				// skip to position
				if (!m_isStreaming && m_skip_to > 0) {
					try {
						long duration = MainActivity.getInstance().m_audioServiceBinder.getTotalAudioDuration();
						if (m_skip_to < (int) duration / 1000 - 5) {
							MainActivity.getInstance().m_audioServiceBinder.seekTo(m_skip_to * 1000);
						}
					} catch (Exception e) {
					}
				}
				// Cleared so that later READY events, such as after a pause, do not seek again.
				m_skip_to = 0;
				infoText = "Wiedergabe";
				break;
			case Player.STATE_ENDED:
				m_btnPlay.setVisibility(View.VISIBLE);
				m_btnStop.setVisibility(View.INVISIBLE);
				// m_should_stop is set by pause and stop and cleared by setContent and play. Only a
				// track that ends without the user stopping it moves on to the next episode.
				if (!m_should_stop && MainActivity.getInstance().m_audioServiceBinder.getPlayState() == Player.STATE_ENDED) {
					onBtnNext();
				}
				infoText = "Beendet";
				break;
		}
		m_info.setText(infoText);
		m_info.invalidate();

		// The popup mirrors the status; its progress bar refreshes only when READY.
		if (m_popup_player != null) {
			m_popup_player.setStatus(infoText);
			m_popup_player.playStateChanged(playbackState);
			if (playbackState == Player.STATE_READY) {
				m_popup_player.doUpdateProgressBar();
			}
		}

		// Stream titles are shown only while buffering or playing.
		if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
			updateLastTitle();
		}
	}

	@Override
	public void onPositionDiscontinuity(int i) {

	}

	@Override
	public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int i) {

	}

	@Override
	public void onRenderedFirstFrame() {

	}

	@Override
	public void onRepeatModeChanged(int i) {

	}

	public void onSeekProcessed() {

	}

	@Override
	public void onShuffleModeEnabledChanged(boolean b) {

	}

	@Override
	public void onSkipSilenceEnabledChanged(boolean b) {

	}

	public void onStaticMetadataChanged(List<com.google.android.exoplayer2.metadata.Metadata> list) {

	}

	@Override
	public void onSurfaceSizeChanged(int i, int i1) {

	}

	@Override
	public void onTimelineChanged(Timeline timeline, int i) {

	}

	public void onTimelineChanged(Timeline timeline, Object manifest, int i) {

	}

	/**
	 * Does nothing while detached. Otherwise it updates the info line on the UI thread, and
	 * selecting the view lets a marquee ellipsize scroll.
	 */
	public void onTitleChanged(String pText) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final String text = pText;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_info.setText(text);
				m_info.invalidate();
				m_info.setSelected(true);
				if (m_popup_player != null) {
					m_popup_player.onTitleChanged(text);
				}

			}
		});
	}

	@Override
	public void onTracksChanged(Tracks tracks) {

	}

	/**
	 * A progress of -1 shows nothing. Otherwise the text reads like "Lade ...42% Name - Episode".
	 * Scrolling is turned off and turned back on after 3 s only if no newer update arrived: with
	 * updates 5 and 6 inside 3 s, only the callback for 6 reselects.
	 */
	@Override
	public void onUpdateDownloadProgress() {
		String text = "";
		String download_name = "";

		try {
			download_name = m_download_item.getString("download_name");
		} catch (JSONException e) {
		}

		int progress = PodcastManager.getInstance().getProgress(m_progress_id);
		if (progress != -1) {
			// Text aktualisieren
			text = "Lade ...";
			text += progress + "% " + download_name;
			m_info.setText(text);
			m_info.setSelected(false);
			final int scroll_id = ++m_info_scroll_delayed;
			// Handler() binds to the looper of the calling thread.
			new Handler().postDelayed(() ->
			{
				scrollInfoDelayed(scroll_id);
			}
			, 3000);
			m_info.invalidate();

			if (m_popup_player != null) {
				m_popup_player.setStatus(text);
			}
		}
	}

	@Deprecated
	public void onVideoSizeChanged(int i, int i1, int i2, float v) {

	}

	@Override
	public void onVideoSizeChanged(VideoSize videoSize) {

	}

	public void onVolumeChanged(float volume) {

	}

	public void removePopupPlayer() {
		m_popup_player = null;
	}

	/**
	 * Ignores stale callbacks whose id no longer matches the counter.
	 */
	public void scrollInfoDelayed(int scroll_id) {
		if (m_info_scroll_delayed == scroll_id) {
			m_info.setSelected(true);
		}

	}

	/**
	 * Entry point for a new item. item_type defaults to "station" and picks the branch. It clears
	 * m_should_stop so an ended track may auto-advance, and it starts podcasts at episode 0.
	 */
	public void setContent(JSONObject item) {
		m_should_stop = false;

		String item_type = "station";
		if (item.has("item_type")) {
			try {
				item_type = item.getString("item_type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		m_info.setText("");
		m_info.invalidate();

		switch (item_type) {
			case "local_recording":
				setContentLocalRecording(item);
				break;
			case "podcast":
			case "local_podcast":
				setContentPodcast(item, 0);
				break;
			default:
				setContentChannel(item);
		}

	}

	/**
	 * Does not play anything itself. It requests the station details, and onActivityResult plays
	 * the REQ_PLAYERWIDGET reply. Index -1 disables episode skipping.
	 */
	public void setContentChannel(JSONObject item) {
		showUIElementsChannel(item);


		m_sub_item = -1;
		m_progress_id = "";
		m_skip_to = 0;
		m_ispaused = false;
		m_isStreaming = true;
		MySettings.getInstance().set("curPosition", "0");

		int sender_id = 0;
		try {
			// A missing id leaves 0, which is still sent.
			sender_id = item.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Hole URL zum abspielen
		JSONObject rqstr = new JSONObject();
		try {
			rqstr.put("actionName", "getStationDetail");
			rqstr.put("id", String.valueOf(sender_id));
			rqstr.put("streamFormats","MP3,AAC");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		DownloadManagerThread dlm = new DownloadManagerThread();
		dlm.sendRequest(rqstr, this, 0, RequestCode.REQ_PLAYERWIDGET.ordinal());
	}

	/**
	 * Plays the recording directly and saves it as lastChannel, so it counts as the last item
	 * played.
	 */
	public void setContentLocalRecording(JSONObject item) {
		MainActivity.getInstance().m_audioServiceBinder.setCurrentItem(item);
		showUIElementsRecording(item);

		m_sub_item = -1;
		m_progress_id = "";
		m_ispaused = false;
		m_isStreaming = false;
		m_skip_to = 0;
		MySettings.getInstance().set("curPosition", "0");
		MySettings.getInstance().set("lastChannel", item.toString());

		MainActivity.getInstance().m_audioServiceBinder.playContentLocalRecording(item);
	}

	/**
	 * Shows and plays one episode. It plays a local file when one exists; otherwise it starts a
	 * download and waits for onDownloadDone.
	 */
	public void setContentPodcast(JSONObject Item, int sub_item) {
		MainActivity.getInstance().m_audioServiceBinder.setCurrentItem(Item);
		m_current_item = Item;
		m_sub_item = sub_item;
		// Saved before showUIElementsPodcast, which reads lastIndex back into m_sub_item, so this
		// order keeps the requested index.
		MySettings.getInstance().set("lastIndex", Integer.toString(m_sub_item));

		showUIElementsPodcast(Item);

		m_progress_id = "";
		m_ispaused = false;
		m_isStreaming = false;
		m_skip_to = 0;
		MySettings.getInstance().set("curPosition", "0");

		JSONObject jobj_sendung = null;
		JSONArray jarr_obj = null;


		try {
			jobj_sendung = Item.getJSONObject("episodeList");
			jarr_obj = jobj_sendung.getJSONArray("episode");
			// An index past the end of the list, e.g. a stale saved one, falls back to index 0.
			JSONObject jobj_entry = jarr_obj.getJSONObject((sub_item >= jarr_obj.length() ? 0 : sub_item));

			String episode_title = jobj_entry.getString("title");
			m_info.setText(episode_title);


			String filename = jobj_entry.get("filename").toString();

			// Bereits heruntergeladene Datei suchen
			if (filename.length() == 0) {
				// An empty filename triggers a lookup of an earlier download by URL, and a file
				// found is cached into the entry.
				filename = MySettings.getInstance().getPodcastFileByUrl(jobj_entry.getString("url"));
				if (filename.length() > 0) {
					jobj_entry.put("filename", filename);
				}
			}

			// Download starten
			if (filename.length() == 0) {
				// The URL becomes the download id that the callbacks compare against.
				m_progress_id = jobj_entry.getString("url");

				// Hilfsvariablen für onDownloadDone
				String download_name = Item.getString("name") + " - " + episode_title;
				m_download_item = Item;
				// This writes into Item itself, because m_download_item refers to the same object.
				m_download_item.put("download_name", download_name);

				PodcastManager.getInstance().addListener(this);
				PodcastManager.getInstance().startDownload(jobj_entry);
			} else {
				MySettings.getInstance().set("lastChannel", m_current_item.toString());
				MySettings.getInstance().set("lastIndex", Integer.toString(m_sub_item));

				MainActivity.getInstance().m_audioServiceBinder.playContentPodcast(m_current_item,jobj_entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setLogoView(MyImageView logo) {
		m_logo = logo;
		m_logo.setImageChangedListener(MainActivity.getInstance());
	}

	public void setPopupPlayer(MainActivityPlayer popupPlayer) {
		m_popup_player = popupPlayer;
	}
	/**
	 * Posts timerRunnable only when the timer goes from off to on. Posting with 0 delay makes the
	 * first tick run at once, so 1800 immediately becomes 1799. Setting 0 on a running timer
	 * cancels it and clears the popup, and changing a running value only replaces the count.
	 */
	public void setSleepTimer(int sleeptimer) {
		// 0 = alle oder aus
		if (m_sleepTimer == 0 && sleeptimer > 0) {
			// Neu starten
			timerHandler.postDelayed(timerRunnable, 0);
		} else if (m_sleepTimer > 0 && sleeptimer == 0) {
			timerHandler.removeCallbacks(timerRunnable);
			if (m_popup_player != null) {
				m_popup_player.setSleeptimer(0);
			}
		}

		m_sleepTimer = sleeptimer;

	}

	/**
	 * Also copies the name into the binder once it is bound.
	 */
	public void setTitle(String content_name) {
		m_title.setText(content_name);
		if (MainActivity.getInstance().m_audioServiceBinder != null) {
			MainActivity.getInstance().m_audioServiceBinder.m_content_name = content_name;
		}
	}

	/**
	 * Refreshes the views for an item's type without starting playback. The local views are
	 * skipped while detached, and the popup is updated either way.
	 */
	public void showUIElements(JSONObject item) {
		String item_type = "station";
		if (item.has("item_type")) {
			try {
				item_type = item.getString("item_type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Activity activity = getActivity();
		if(activity != null) {
			switch (item_type) {
				case "local_recording":
					showUIElementsRecording(item);
					break;
				case "podcast":
				case "local_podcast":
					showUIElementsPodcast(item);
					break;
				default:
					showUIElementsChannel(item);
			}
		}
		if (m_popup_player != null) {
			m_popup_player.showUIElements(item);
		}

	}

	/**
	 * Loads the logo through Glide with placeholder and error icons, then sets the name. A missing
	 * logo key throws before the title is set.
	 */
	public void showUIElementsChannel(JSONObject item) {
		m_isStreaming = true;

		if (m_logo != null) {
			if (item != null) {
				try {
					RequestManager rm = Glide.with(this);
					com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.icon_fenrorel).error(R.drawable.broken_link);
					rm.applyDefaultRequestOptions(options);

					rm.load(item.getString("logo")).into(m_logo);
					setTitle(item.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Restores m_sub_item from the saved lastIndex. A local_podcast logo is held as Base64 bytes
	 * and decoded here, falling back to the default icon on any failure.
	 */
	public void showUIElementsPodcast(JSONObject item) {
		try {
			m_isStreaming = false;
			m_sub_item = Integer.valueOf(MySettings.getInstance().get("lastIndex").toString());
			setTitle(item.getString("name"));

			if (item.getString("item_type").matches("local_podcast")) {
				// Lade Logo von local_podcast object

				try {
					byte[] bitmapdata = (byte[]) item.get("logo");
					byte[] imageData = Base64.decode(bitmapdata, Base64.NO_WRAP);

					Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					m_logo.setImageBitmap(bm);
				} catch (Exception e) {
					// Fallback auf das Standard-Icon
					m_logo.setImageResource(R.drawable.icon_fenrorel);
				}

			} else {
				// Lade Logo von podcast object

				RequestManager rm = Glide.with(this);
				com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.icon_fenrorel).error(R.drawable.broken_link);
				rm.applyDefaultRequestOptions(options);

				rm.load(item.getString("image")).into(m_logo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title is required, and without it the method returns. The logo comes from raw bitmap
	 * bytes. If they are missing, the local recording with the same recording_id is used, and it
	 * also becomes the binder's current item.
	 */
	public void showUIElementsRecording(JSONObject item) {
		try {
			m_isStreaming = false;
			setTitle(item.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			byte[] imageData = (byte[]) item.get("logo");

			Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			m_logo.setImageBitmap(bm);
		} catch (Exception e) {
			// Logo der Lokalen Aufnahme nicht gefunden
			// Versuche Passendes aus CloudRecording zu holen
			try {
				JSONObject lrec = MySettings.getInstance().getLocalRecordingByCloudrecordingId(item.getString("recording_id"));
				if (lrec != null) {
					byte[] imageData = (byte[]) lrec.get("logo");
					// A null logo leaves the current image unchanged.
					if (imageData == null) return;

					Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					m_logo.setImageBitmap(bm);

					MainActivity.getInstance().m_audioServiceBinder.setCurrentItem(lrec);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Shows the binder's last stream title only when it is not empty; any error is ignored.
	 */
	public void updateLastTitle() {
		try {
			if (MainActivity.getInstance().m_audioServiceBinder != null) {
				String lastTitle = MainActivity.getInstance().m_audioServiceBinder.getLastTitle();
				if (!lastTitle.isEmpty()) {
					onTitleChanged(lastTitle);
				}
			}
		} catch (Exception ex) {
			// do nothing
		}
	}


}
