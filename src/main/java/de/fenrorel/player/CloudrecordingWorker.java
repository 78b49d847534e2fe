/*
 * Background task that downloads one cloud recording's file to local storage and reports back to
 * CloudrecordingManager. doInBackground reads the id, URL, title and start time from the recording
 * JSON and fetches the URL with OkHttp. It streams the body into a uniquely named mp3 file and, on
 * success, stores the recording as local through MySettings. Progress goes through publishProgress
 * to onProgressUpdate on the UI thread, which passes whole-percent changes to the manager.
 */
package de.fenrorel.player;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudrecordingWorker extends AsyncTask<JSONObject, Long, Long> {

    public String TAG = CloudrecordingWorker.class.getSimpleName();
    /**
     * Set in doInBackground and read by onProgressUpdate and the manager calls, so every event
     * from this task carries the recording's id.
     */
    private String id;

    @Override
    public Long doInBackground(JSONObject... params) {

        JSONObject recording = params[0];
        OkHttpClient client = new OkHttpClient();

        String url = "";
        String title = "";
        String startTime = "";
        int numberOfParts = 0;
        int currentPart = 0;

        try {
            id = recording.getString("id");
            url = recording.getJSONObject("fileList").getJSONObject("file").getString("url");
            title = recording.getString("title");
            startTime = recording.getString("startTime");
            // numberOfParts and currentPart stay 0 when absent, which keeps the part suffix out of
            // the filename.
            try {
                numberOfParts = recording.getInt("numberOfParts");
                currentPart = recording.getInt("currentPart");
            } catch (JSONException e) {
                // part information is optional
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InputStream is = null;
        OutputStream output = null;

        try {

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            Request request = builder.build();

            Call call = client.newCall(request);
            Response response = call.execute();
            // Only status 200 and 201 count as success; any other status reports an error and
            // returns -1.
            if((response.code() != 200) && (response.code() != 201)) {
                CloudrecordingManager.getInstance().downloadError(id);
                return (long)-1;
            }

            try {
                is = response.body().byteStream();

                // Before sanitizing, the name is the title, then a part suffix when there are
                // several parts, then the start time. Example: title A, part 2 of 3 and start time
                // T give "A Teil 2 von 3 - T.mp3". If that file exists, the loop tries "_1.mp3",
                // then "_2.mp3", and so on.
                String filename = title;
                if(numberOfParts > 1) {
                    filename += " Teil " + currentPart + " von " + numberOfParts;
                }
                filename += " - " + startTime;

                byte data[] = new byte[150 * 1024];
                long found_bytes;
                long total = response.body().contentLength();

                File outfile;
                String ordner = MySettings.getInstance().get("recordingpath");
                // Falls back to the app's internal files directory when the configured folder is
                // not writable.
                if(!new File(ordner).canWrite()) {
                    ordner = MainActivity.getInstance().getFilesDir().getAbsolutePath();
                }

                int counter = 0;
                do {
                    String counterstr = "";
                    if(counter > 0) {
                        counterstr = "_" + counter;
                    }
                    String tmpfilename = filename + counterstr + ".mp3";
                    tmpfilename = PodcastWorker.sanitizedFilename(tmpfilename);
                    outfile = new File(ordner,tmpfilename).getCanonicalFile();
                    counter++;
                } while(outfile.exists());

                try {
                    // The chosen path is written into the recording before the transfer begins.
                    recording.put("localFilename",outfile.getAbsolutePath());
                } catch (Exception e) {}

                output = new FileOutputStream(outfile);

                found_bytes = 0;
                publishProgress(found_bytes,total);
                // Reads the body in 150 KB chunks and publishes the running byte count together
                // with the total after each chunk.
                while (true) {

                    int count = is.read(data);
                    if (count == -1) {
                        break;
                    }
                    found_bytes += count;
                    output.write(data, 0, count);

                    publishProgress(found_bytes,total);

                    // On cancel, -1 is returned here without calling downloadDone or
                    // downloadError; the output is closed below.
                    if (isCancelled()) {
                        return (long)-1;
                    }
                }
                output.flush();
                output.close();

                // Success requires the written byte count to equal the body's content length.
                // OkHttp reports an unknown length as -1, which never matches, so such a download
                // ends in downloadError.
                if(found_bytes == total) { //Erfolg !!!
                    try {
                        recording.put("localFilename",outfile.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MySettings.getInstance().saveRecordingAsLocal(recording);

                    CloudrecordingManager.getInstance().downloadDone(id);
                } else {
                    CloudrecordingManager.getInstance().downloadError(id);
                }
                return found_bytes;

            } catch (IOException e) {
                CloudrecordingManager.getInstance().downloadError(id);
                return (long)-1;
            } finally {
                // Runs on every exit from the inner try, including the cancel return, and closes
                // both the file and the body stream.
                if (output != null) output.close();
                if (is != null) is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            CloudrecordingManager.getInstance().downloadError(id);
        }

        return (long)-1;
    }

    public void onPostExecute(Long result) {
        Log.i(TAG,"Downloaded " + result + " bytes");
    }

    private int m_last_percent;

    /**
     * Converts bytes to a whole percent and forwards it only when it changes. Example: 30000 of
     * 120000 bytes gives 25, and a zero total leaves 0. m_last_percent starts at 0, so an initial
     * 0 is not forwarded; the manager already holds 0 from startDownload.
     */
    public void onProgressUpdate(Long... progress) {
        int percent = 0;
        if(progress[1] != 0) percent = (int)((progress[0] * 100) / progress[1]);
        if(m_last_percent != percent)
        {
            CloudrecordingManager.getInstance().updateProgress(id, percent);
            m_last_percent = percent;
        }
    }
}
