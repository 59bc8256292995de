/*
 * Tests three things through Robolectric shadows on the app, session and stub server shared from
 * AppTest: the repeating reminder after a finished trip that is not yet invoiced, the always-on
 * service with its ongoing notification and restart, and the version check that Splash runs before
 * anything else. fireAlarm rewrites the stored finish time and then fires the next scheduled
 * alarm, so each run sees a chosen elapsed time. finishRejectedTrip lets the app itself record
 * trip 990 and arm that alarm, so it must run after startRegistered. The reminder is read at
 * notification id 0 and the service's notification at id 1.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Unpaid-trip reminder, the always-on service and its notification, the new-version check. */
public class RemindersTest extends AppTest {

    /**
     * Uses the shadow because only it can list pending alarms and fire one on demand. The real
     * AlarmManager cannot do either.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Fires the armed alarm as the host does, once the trip finished minutesAgo minutes ago. */
    private void fireAlarm(int minutesAgo) {
        // Uses the same pattern the test stores under fechaFinalizoViaje. The L suffix makes the
        // multiplication run in long. For example, fireAlarm(1441) subtracts 86,460,000 ms, which
        // is one minute over a day.
        String fin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        // Written before the alarm fires, so the run it triggers reads this finish time rather
        // than the real one.
        session.crearPreferencia("fechaFinalizoViaje", fin);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Waits half a second of wall-clock time, because the condition only turns true with the
        // clock. This gives work started by the alarm time to land before the caller asserts.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
    }

    /** Re-sends trip 990's delivery proof (a PDF from the host's file picker) until the server accepts it. */
    private void finishRejectedTrip() throws Exception {
        File pdf = new File(app.getFilesDir(), "pod_990.pdf");
        // Writes the PDF header bytes. ISO-8859-1 keeps each character to exactly one byte.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes("ISO-8859-1"));
        Activity a = Robolectric.buildActivity(RejectedTripPictureActivity.class,
                new Intent(app, RejectedTripPictureActivity.class).putExtra("tripId", "990")).setup().get();
        // The click starts a picker for a result. The next two lines take that request and answer
        // it with RESULT_OK and the file's Uri.
        a.findViewById(R.id.btnSeleccionarPDF_rejected).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The logo only shows once the screen has taken the chosen PDF, so saving before this
        // would have no file.
        waitFor(() -> a.findViewById(R.id.layoutPDFLogo_rejected).getVisibility() == View.VISIBLE);
        // Saving opens a confirmation dialog, and its positive button sends the upload. Finishing
        // is the sign that the server accepted it.
        a.findViewById(R.id.btn_guardar_rejected).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    /**
     * Checks the whole cycle: the upload arms a 240-minute repeating alarm, a run right away is
     * silent, a run four hours on posts the reminder, and a run after invoicing cancels the alarm.
     */
    @Test
    public void finishedTripRemindsUntilInvoiced() throws Exception {
        startRegistered();
        finishRejectedTrip();
        assertEquals("990", session.getPreferencia("intIdViajeFinalizado"));
        // 240 minutes × 60,000 ms = 14,400,000 ms between runs.
        assertEquals(240 * 60000L, alarms().peekNextScheduledAlarm().interval);

        // Its first run, 5 s after: too early to ask.
        fireAlarm(0);
        assertNull(shadowOf(notifications()).getNotification(0));

        // Four hours on, the trip is not invoiced: the reminder, on a channel that exists, opens MainActivity.
        fireAlarm(240);
        // Waited on because the notification may be posted after the alarm handler returns.
        waitFor(() -> shadowOf(notifications()).getNotification(0) != null);
        Notification n = shadowOf(notifications()).getNotification(0);
        // From Android 8 on, a notification on a channel that was never created is not shown, so
        // the channel must be registered.
        assertNotNull(notifications().getNotificationChannel(n.getChannelId()));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Su viaje 990 no ha sido facturado"));
        // The content intent can carry a back stack. The last saved intent is the screen that
        // opens.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // Invoiced by the next run: the trip is cleared and the alarm cancelled.
        server.state().trip("990").put("facturado", true);
        fireAlarm(480);
        waitFor(() -> alarms().peekNextScheduledAlarm() == null);
        // Clearing leaves an empty string, which is what getPreferencia returns here for a cleared
        // trip.
        assertEquals("", session.getPreferencia("intIdViajeFinalizado"));
    }

    /**
     * Seeds the trip id and arms the alarm directly, without an upload. 1441 minutes is one past
     * 24 × 60 = 1440, so the run cancels the alarm without notifying. Unlike the invoiced case,
     * the trip id stays stored.
     */
    @Test
    public void aDayAfterTheTripTheReminderStops() {
        session.crearPreferencia("intIdViajeFinalizado", "990");
        new LocalNotification(app).empezar(240);
        fireAlarm(1441);
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(notifications()).getNotification(0));
        assertEquals("990", session.getPreferencia("intIdViajeFinalizado"));
    }

    @Test
    public void alwaysOnServiceShowsItsNotificationAndComesBack() {
        // Silences the ringer and the music stream first, so the service's change of both can be
        // seen.
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        startRegistered();
        // startRegistered is expected to have started the service, and it must be the first
        // service in the queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainNotificationService.class.getName(), started.getComponent().getClassName());

        // Drives onCreate and then onStartCommand with flags 0 and startId 1, as the system would
        // for the captured intent.
        ServiceController<MainNotificationService> service = Robolectric.buildService(MainNotificationService.class, started).create().startCommand(0, 1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The service is expected to raise the music stream to its maximum, not just unmute it.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("ZARO_DEMON", n.getChannelId());
        assertNotNull(notifications().getNotificationChannel("ZARO_DEMON"));
        // An ongoing notification cannot be swiped away by the user.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Splash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Destroyed, it starts again, itself and through MainNotificationReceiver.
        service.destroy();
        // A condition that is true at once lets waitFor run one pass of pending work, so the
        // restarts are queued before they are read.
        waitFor(() -> true);
        // Each call takes the next started-service entry from the queue, so two starts must be
        // recorded and both must name the service.
        for (int k = 0; k < 2; k++) {
            assertEquals(MainNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    /**
     * The first launch uses the stub's default version and goes to Registrate with no dialog.
     * After appVersion is raised, a fresh Splash must show a dialog that cannot be dismissed,
     * start nothing until its button is pressed, and then open the store listing with ACTION_VIEW.
     */
    @Test
    public void aNewerVersionOnTheServerStopsTheStartWithTheUpdateDialog() {
        assertEquals(Registrate.class.getName(), launch().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.state().appVersion = "2.1.100";
        Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva actualización disponible", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing may be started while the dialog is up; that is what stops the normal start.
        assertNull(shadowOf(app).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zaromovil.zarotransportation", store.getDataString());
    }
}
