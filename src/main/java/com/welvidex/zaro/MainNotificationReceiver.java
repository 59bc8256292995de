/*
 * Starts MainNotificationService for every broadcast it receives, whatever the intent carries.
 */
package com.welvidex.zaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, MainNotificationService.class);
        context.startService(serviceIntent);
    }
}
