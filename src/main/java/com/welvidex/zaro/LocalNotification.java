/*
 * Sets and clears a repeating wake-up alarm that broadcasts an implicit intent with the
 * "android.media.action.DISPLAY_NOTIFICATION" action and the default category. Both methods build
 * the same PendingIntent: request code 100 with the same action and category. That match is how
 * cancelar finds the alarm that empezar set.
 */
package com.welvidex.zaro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class LocalNotification {
    AlarmManager alarmManager;
    PendingIntent broadcast;
    Context context;
    public LocalNotification(Context context) {
        this.context = context;


    }
    /**
     * The first broadcast fires five seconds from now and then repeats every mins minutes. For
     * example, mins = 15 gives 15 × 60000 = 900000 ms. The product is an int, so mins above 35791
     * overflows.
     */
    public void empezar(int mins)
    {
        alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast = PendingIntent.getBroadcast(context, 100, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), mins*(60000), broadcast);

    }
    public void cancelar()
    {
        alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast = PendingIntent.getBroadcast(context, 100, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), 60000, broadcast);
        alarmManager.cancel(broadcast);
        broadcast.cancel();

    }
}
