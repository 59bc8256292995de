/*
 * Keeps an ongoing "Zaro Móvil" notification posted and forces the device's sound to be audible.
 * Each start command switches the ringer to normal, raises five audio streams to maximum volume
 * and posts the notification under a fixed id, so repeated starts replace one notification. When
 * the task is removed or the service is destroyed, it starts itself again. onDestroy also
 * broadcasts to MainNotificationReceiver, which starts the service too.
 */
package com.welvidex.zaro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class MainNotificationService extends Service{

    NotificationManager mNotificationManager;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // All three ringer modes end in normal mode at full volume. Silent and vibrate raise
            // the voice call, system, alarm, notification and music streams. Normal mode raises
            // the ring stream instead of music. A mode that matches no case changes nothing.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    break;
            }
        }catch(Exception exc) {
            // Any exception while changing audio is logged and does not stop the notification from
            // being posted below.
            Log.d("Execption",exc.getMessage());
        }

        // setOngoing keeps the user from swiping the notification away. "ZARO_DEMON" is the
        // channel id the builder uses on systems with notification channels.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this,"ZARO_DEMON")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Zaro Móvil")
                        .setOngoing(true)
                        .setContentText("Abrir aplicación");

        Intent resultIntent = new Intent(this, Splash.class);

        // Tapping the notification opens Splash. NO_HISTORY keeps Splash off the back stack once
        // the user leaves it, and CLEAR_TOP with SINGLE_TOP reuse an existing Splash instead of
        // stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                resultIntent,
                0);



        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id makes each call update the same notification rather than add another.
        int mNotificationId = 1;

        mNotifyMgr.notify(mNotificationId, mBuilder.build());

        // START_NOT_STICKY asks the system not to recreate the service after killing it. The
        // restarts below come only from onTaskRemoved and onDestroy.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user swipes the app's task away. An explicit intent for this class starts
        // the service again.
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);
        // A second restart path: this explicit broadcast reaches MainNotificationReceiver, whose
        // onReceive starts this service.
        sendBroadcast(new Intent(this, MainNotificationReceiver.class));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through
        // startService.
        return null;
    }
}
