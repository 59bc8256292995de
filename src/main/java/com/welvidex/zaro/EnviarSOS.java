/*
 * Runs one SOS send as an AsyncTask in three steps. On the UI thread it shows a non-cancelable
 * progress HUD and reads the position once. In the background it POSTs the driver id, coordinates
 * and sharing flag as JSON, parses the reply and, when the app may already record audio, starts
 * SosRecorderService for the new alert. Back on the UI thread it hides the HUD and toasts the
 * outcome. The coordinates are the only state carried from the first step to the second, and
 * AsyncTask runs the steps in that order.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.LanviTra.ProgressHUD;
import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends the SOS alert with the current position, as Notificaciones.requestSOS does, for the two
 * SOS bases (their inner requestSOS classes extend this one). It does not close the caller's
 * countdown dialog: the caller does that right after starting it.
 */
class EnviarSOS extends AsyncTask<Void, Void, SendSOSResponseModel> {

    private final Context context;
    private final SessionManager session;
    private ProgressHUD mProgressHUD;
    private double mLatitudGPS, mLongitudGPS;

    EnviarSOS(Context context) {
        this.context = context;
        this.session = new SessionManager(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressHUD = ProgressHUD.show(context, "Enviando notificación.", false, false);

        // The tracker is read right after it is created, so this is the last known fix of the
        // network or GPS provider, or 0.0 for both when there is no permission, provider or fix
        // yet.
        GPSTracker gps = new GPSTracker(context);
        mLatitudGPS = gps.getLatitude();
        mLongitudGPS = gps.getLongitude();
    }

    @Override
    protected SendSOSResponseModel doInBackground(Void... voids) {
        try {
            HttpPost alarmSOS = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/sos/Send.php");
            alarmSOS.setHeader("Content-Type", "application/json");
            alarmSOS.setHeader("accept", "application/json");
            alarmSOS.setHeader("x-api-key", "YOUR_API_KEY");

            JSONObject jsObjRequest = new JSONObject();
            jsObjRequest.put("driverId", session.getPreferencia("id_operador"));
            jsObjRequest.put("lat", mLatitudGPS);
            jsObjRequest.put("lon", mLongitudGPS);
            // The screens with these bases do not wire their dialog's checkbox: the choice stored by
            // the inbox's dialog counts, and sharing (the box's default) until one is stored.
            jsObjRequest.put("shared", !session.existePreferencia("share_sos_audio_operators")
                    || Boolean.parseBoolean(session.getPreferencia("share_sos_audio_operators")));
            alarmSOS.setEntity(new StringEntity(jsObjRequest.toString(), "UTF-8"));

            HttpClient httpClientSOS = new DefaultHttpClient();
            HttpResponse httpResponseSOS = httpClientSOS.execute(alarmSOS);
            String json = EntityUtils.toString(httpResponseSOS.getEntity());

            // When recording is allowed, a reply without data.log throws inside the if below; the
            // catch then returns null, so the user sees the no-reply toast even though the server
            // answered.
            SendSOSResponseModel respuesta = new Gson().fromJson(json, SendSOSResponseModel.class);

            // Only a permission already granted counts; none is requested here, so without it the
            // alert goes out with no audio.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, SosRecorderService.class);
                intent.putExtra("current_sos_alert_id", String.valueOf(respuesta.getData().getLog().getId()));
                intent.putExtra("BASE_URL", session.getPreferencia("BASE_URL"));
                context.startService(intent);
            }
            return respuesta;
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text null before logging.
            Log.e("requestSOS", String.valueOf(ex.getMessage()));
            return null;
        }
    }

    @Override
    protected void onPostExecute(SendSOSResponseModel respuesta) {
        super.onPostExecute(respuesta);
        // The HUD is dismissed on every path, success or not, before any toast is shown.
        mProgressHUD.dismiss();

        // The message must equal Success exactly, case included; the constant comes first so a
        // null message counts as a failure instead of throwing.
        if (respuesta != null && "Success".equals(respuesta.getMessage())) {
            Toast.makeText(context, "Se ha enviado tu ubicación a los demás usuarios", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Ha ocurrido un error: " + (respuesta != null ? respuesta.getMessage() : "sin respuesta del servidor"), Toast.LENGTH_LONG).show();
        }
    }
}
