/*
 * Each start opens its own temp file and MediaRecorder on the main thread and records for
 * DURACION_MS. A delayed Handler callback then stops the recorder and hands the file to
 * SubirAudio. SubirAudio uploads it off the main thread and, back on the main thread, deletes the
 * file and stops the service for that start id.
 */
package com.welvidex.zaro;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;

/**
 * Records a short audio clip after an SOS alert and uploads it for that alert
 * (extras current_sos_alert_id and BASE_URL), then stops.
 */
public class SosRecorderService extends Service {

    /**
     * Clip length: 5000 ms, so about five seconds of microphone audio per alert.
     */
    private static final int DURACION_MS = 5000;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String alertId = intent.getStringExtra("current_sos_alert_id");
        final String baseUrl = intent.getStringExtra("BASE_URL");

        try {
            // createTempFile needs a prefix of at least three characters, which sos_ gives, and
            // its random suffix keeps two alerts from writing to the same file.
            final File audio = File.createTempFile("sos_" + alertId + "_", ".3gp", getCacheDir());
            final MediaRecorder recorder = new MediaRecorder();
            // MediaRecorder expects the source, then the format, then the encoder and output file
            // before prepare(); calling them out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audio.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            // The Handler binds to the main looper that runs onStartCommand, so the stop and the
            // upload start from there while recording goes on until then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // stop() throws when no valid audio was captured; catching it still lets
                        // release() and the upload run.
                        recorder.stop();
                    } catch (RuntimeException ex) {
                        Log.e("SosRecorderService", String.valueOf(ex.getMessage()));
                    }
                    recorder.release();
                    new SubirAudio(baseUrl, alertId, audio, startId).execute();
                }
            }, DURACION_MS);
        } catch (Exception ex) {
            Log.e("SosRecorderService", String.valueOf(ex.getMessage()));
            stopSelf(startId);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated and that clip
        // is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** POSTs the clip as the body, the alert id in the query string; then deletes it and stops. */
    class SubirAudio extends AsyncTask<Void, Void, Void> {
        private final String url;
        private final File audio;
        private final int startId;

        SubirAudio(String baseUrl, String alertId, File audio, int startId) {
            this.url = baseUrl + "/api/v1/sos/UploadAudio.php?alertId=" + alertId;
            this.audio = audio;
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("x-api-key", "YOUR_API_KEY");
                post.setEntity(new FileEntity(audio, "audio/3gpp"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(post);
                Log.d("SosRecorderService", EntityUtils.toString(response.getEntity()));
            } catch (Exception ex) {
                // Failures are only logged; onPostExecute still runs, so the file is deleted and
                // the service stopped either way.
                Log.e("SosRecorderService", String.valueOf(ex.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            audio.delete();
            // stopSelf(startId) does nothing if a later start has arrived, so another alert's
            // recording keeps the service alive.
            stopSelf(startId);
        }
    }
}
