/*
 * Checks, each time the broadcast arrives, how long ago the stored trip ended and acts on that
 * gap. It reads "fechaFinalizoViaje" from SessionManager and measures it against now with Fechas.
 * A mid-range gap starts MyAsyncTaskFacturado, which posts the finished trip id to the web service
 * whose base address is stored as "LIGA_WS". A larger gap cancels the LocalNotification. The
 * receiver fields (context, session, local notification, response) are set in onReceive and then
 * read by the inner tasks and by enviarNotificacion, so onReceive must run before any of them.
 */
package com.welvidex.zaro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by both inner tasks: doInBackground writes the server reply here and onPostExecute
     * reads it. A failed post leaves the earlier value, which at first is the empty string.
     */
    String response = "";
    /**
     * Kept from onReceive so enviarNotificacion can still build intents and reach system services
     * after the background post returns.
     */
    Context Mycontext;
    NotificationManager notificationManager;
    GPSTracker gps;
    LocalNotification local;
    MyAsyncTaskConfirmacion data;
    SessionManager session;
    Fechas fechas = new Fechas();


    @Override
    public void onReceive(
            final Context context,
            Intent intent
    ) {
        Mycontext = context;
        session = new SessionManager(context);

        local = new LocalNotification(context);


         String fechaFinalizoViaje = session.getPreferencia("fechaFinalizoViaje");
         Log.v("zaro", "revisar ok");
         Date date1=fechas.stringToDate(fechaFinalizoViaje);
        Date date2=fechas.stringToDate(fechas.fechaActual());
        // Elapsed time, in diferencia's "M" unit, from the stored trip end to now.
        long dif = fechas.diferencia(date1,date2,"M");

        Log.v("zaro diferencia",String.valueOf(dif));
         // Bounds are inclusive. A gap of 9 does nothing, 10 or 1440 queries the billing endpoint,
         // and 1441 falls through to the cancel branch below.
         if( dif >= 10 && dif <= 1440 ) {
             MyAsyncTaskFacturado data = new MyAsyncTaskFacturado();
             data.execute("");
         }
         else if( dif > 1440 ) {

             // Past the upper bound the reminder is stopped without contacting the server.
             local.cancelar();
        }


    }

    /**
     * Builds a notification on the "ZARO_RECORDATORIO" channel whose tap opens MainActivity with
     * its parent back stack. It uses id 0, so each call replaces the notification shown before it,
     * and it is hidden again after a delay.
     */
    @SuppressLint("NewApi")
    public void enviarNotificacion( String mensajito) {

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(Mycontext, MainActivity.class);

        // Construct a task stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(Mycontext);

        // Add the main Activity to the task stack as the parent
        stackBuilder.addParentStack(MainActivity.class);

        // Push the content Intent onto the stack
        stackBuilder.addNextIntent(intent);

        // Get the PendingIntent containing the entire back stack
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(Mycontext, "ZARO_RECORDATORIO")
                .setContentTitle(Mycontext.getResources().getString(R.string.app_name))
                .setContentText(mensajito)
                .setTicker("Zaro APP!")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent).build();

        // Adds the default sound to whatever defaults the builder already set.
        notification.defaults |= Notification.DEFAULT_SOUND;

        notificationManager = (NotificationManager) Mycontext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first parameter serves as the ID for the Notification.
        notificationManager.notify(0, notification);
        // Must run on a thread with a Looper. Here it is called from onPostExecute, which is the
        // main thread.
        removeNotification(0);
    }


    /**
     * The Handler binds to the calling thread's Looper. After 20000 ms it cancels the notification
     * with the given id, and it holds on to notificationManager until then.
     */
    private void removeNotification(final int id) {
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            public void run() {
                notificationManager.cancel(id);
            }
        };

        handler.postDelayed(runnable, 20000);
    }
    /*-----------------------------------Async task -----------------------------*/
    public class MyAsyncTaskConfirmacion extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {
            ArrayList<NameValuePair> nameValuePairs;

            nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("id", session.getPreferencia("intNotificacion").trim()));
            nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(gps.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(gps.getLongitude())));
            try {
                // The endpoint is the stored base address with the script name appended, so the
                // "LIGA_WS" value must end with a path separator.
                response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") + "tru_viaje_chofer_ubicacion.php", nameValuePairs);
                Log.v("test", response);
            } catch (Exception e) {
                Log.v("error", e.toString());

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            response = response.trim();

            // After trimming, a reply of "1" counts as success. On success the stored notification
            // id is cleared and the reminder is stopped.
            if (response.equals("1")) // cargado
            {

                session.crearPreferencia("intNotificacion","");
                local.cancelar();

            }


        }

    }
    /*-----------------------------------Async task -----------------------------*/
    public class MyAsyncTaskFacturado extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {
            ArrayList<NameValuePair> nameValuePairs;

            nameValuePairs = new ArrayList<>();

            // Sends only the finished trip id, trimmed, as the "intIdViaje" form field.
            nameValuePairs.add(new BasicNameValuePair("intIdViaje", session.getPreferencia("intIdViajeFinalizado").trim()));
            try {
                response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") + "tru_viaje_facturado.php", nameValuePairs);
                Log.v("test facturado", response);
            } catch (Exception e) {
                Log.v("error", e.toString());

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            response = response.trim();

            // For example, a reply of "1\n" trims to "1" and clears the finished trip. Any other
            // reply, or the empty string left after a failed post, posts the reminder notification
            // built from the stored trip id instead.
            if (response.equals("1")) // cargado
            {

                session.crearPreferencia("intIdViajeFinalizado","");
                local.cancelar();

            } else {
                enviarNotificacion("Su viaje "+session.getPreferencia("intIdViajeFinalizado")+" no ha sido facturado por la falta de entrea de Papeles, favor de comunicarse con Ana Ruiz del departamento de Facturacion. Atte. Zaro Transportation.");
            }


        }

    }

}
