/*
 * Measures one stream listening session and reports it to the server, and offers two static
 * one-shot reports for ad and podcast events. The expected order is: construct (start time now,
 * connect duration -1); optionally call startConnect to restart the clock; call startPlaying to
 * record the connect seconds and restart the clock for playback; then call done to stamp the end
 * and send. Every report is a JSON object with actionName "sendTracking", passed to a new
 * DownloadManagerThread with REQ_Tracking.ordinal() as request code.
 */
package de.fenrorel.player;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

//
// tracking
//
public class tracking {
    private static final String TAG = "tracking";

    public int m_id;
    public LocalDateTime m_startTime, m_endTime;
    /**
     * Seconds from connect start to playback start; -1 means not measured yet, which startPlaying
     * checks and done turns into 0.
     */
    public long m_durationConnect;

    //--------------------------------------------------------------------------------------------------
    public tracking(int id) {
        m_id = id;
        m_startTime = LocalDateTime.now();
        m_endTime = null;
        m_durationConnect = -1;
    }

    //--------------------------------------------------------------------------------------------------
    public static void pushAdEventToServer(String trackEvent, String provider) {
        JSONObject root = new JSONObject();
        try {
            root.put("actionName", "sendTracking");
            // The event type is fixed to "videoAd"; the trackEvent parameter is sent as "adEvent".
            root.put("trackEvent", "videoAd");
            root.put("adProvider", provider);
            root.put("adEvent", trackEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DownloadManagerThread thr = new DownloadManagerThread();
        // The request is sent even if a put failed, carrying whatever keys were set by then.
        thr.sendRequest(root, null, 0, RequestCode.REQ_Tracking.ordinal());
    }

    //--------------------------------------------------------------------------------------------------
    public static void pushPodcastEventToServer(String podcastId) {
        JSONObject root = new JSONObject();

        try {
            root.put("actionName", "sendTracking");
            root.put("trackEvent", "trackStreams");
            root.put("skin_id", "AndroidPlayerApp");

            JSONObject podcast = new JSONObject();
            // Each call reports one play of the given podcast.
            podcast.put("count", 1);
            podcast.put("id", podcastId);

            root.put("podcast", podcast);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        DownloadManagerThread thr = new DownloadManagerThread();
        thr.sendRequest(root, null, 0, RequestCode.REQ_Tracking.ordinal());
    }

    //--------------------------------------------------------------------------------------------------
    private void pushToServer() {
        // fall back to a default id
        if( m_id == 0)
            m_id = 37640;

        // Produces a 14-digit local timestamp, from year down to second, with no separators.
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // m_endTime is null until done sets it; pushToServer is called only from done, after that
        // assignment.
        String timeTill = m_endTime.format(dateFormat);
        String timeFrom = m_startTime.format(dateFormat);

        JSONObject root = new JSONObject();
        try {
            root.put("actionName", "sendTracking");
            root.put("trackEvent", "trackStreams");
            root.put("skin_id", "AndroidPlayerApp");

            JSONObject streamInfo = new JSONObject();
            streamInfo.put("id", String.valueOf(m_id));
            streamInfo.put("timestamp_from", timeFrom);
            streamInfo.put("timestamp_till", timeTill);

            // Sent as a string of whole seconds; 0 when playback never started.
            streamInfo.put("durationConnect", String.valueOf(m_durationConnect));

            root.put("stream", streamInfo);

            DownloadManagerThread thr = new DownloadManagerThread();
            thr.sendRequest(root, null, 0, RequestCode.REQ_Tracking.ordinal());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------
    public void done() {
        m_endTime = LocalDateTime.now();

        // check if everything is set and valid
        // non negative duration
        if( m_durationConnect < 0)
            m_durationConnect = 0;

        // never send out trackings longer than 24 hours
        long dur = org.threeten.bp.temporal.ChronoUnit.HOURS.between(m_startTime, m_endTime);
        if (dur > 24)
            return;

        // push to server
        pushToServer();
    }

    //--------------------------------------------------------------------------------------------------
    // set the time when the "real" connection starts
    public void startConnect() {
        // Only the start time moves; a connect duration already measured is kept.
        m_startTime = LocalDateTime.now();
    }

    //--------------------------------------------------------------------------------------------------
    public void startPlaying() {
        // A second call leaves both the measured duration and the playback start untouched.
        if( m_durationConnect != -1)
            return;

        // measure the connect duration only once, then start timing the playback
        LocalDateTime tempTime = LocalDateTime.now();
        // For example, with a start at 10:00:00 and now at 10:00:03, the connect duration is 3 s,
        // and the start becomes 10:00:03, so timestamp_from marks playback start.
        m_durationConnect = org.threeten.bp.temporal.ChronoUnit.SECONDS.between(m_startTime, tempTime);
        m_startTime = tempTime;
    }
}
