package com.welvidex.zaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cloudpush.CloudPush;

/**
 * Takes what the push service hands the app: the token is stored where Registrate and
 * Notificaciones read it, and a message is passed on as DISPLAY_MESSAGE, which Registrate shows.
 */
public class ZaroPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CloudPush.ACTION_TOKEN.equals(intent.getAction())) {
            context.getSharedPreferences("com.welvidex.zaro.firebase", Context.MODE_PRIVATE).edit()
                    .putString("com.welvidex.zaro.firebase.token", intent.getStringExtra(CloudPush.EXTRA_TOKEN))
                    .apply();
        } else if (CloudPush.ACTION_MESSAGE.equals(intent.getAction())) {
            Intent display = new Intent("com.welvidex.zaro.DISPLAY_MESSAGE");
            display.putExtra("mensaje", intent.getStringExtra(CloudPush.EXTRA_MESSAGE));
            display.setPackage(context.getPackageName());
            context.sendBroadcast(display);
        }
    }
}
