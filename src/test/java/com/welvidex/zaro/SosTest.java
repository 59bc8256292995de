/*
 * Tests the SOS countdown from three entry points: the inbox's button, a fragment's menu item and
 * an activity's menu item. Results are read from the stub server's sosAlerts list. The @Before
 * method grants location and feeds a GPS position at LAT/LON, so pressSos finds the countdown
 * dialog rather than a location warning. Tests then advance the main looper's clock past the
 * countdown with runOut or idleFor, and check the sent alert with assertAlert. sosWithoutWaiting
 * points BASE_URL at a SlowServer to show the dialog closes without blocking the main thread.
 * Other tests cover the recording upload, the return from location settings, removal of the
 * location listener, and the microphone permission request.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The SOS alert from the inbox, a drawer fragment and an activity, with the recording. */
public class SosTest extends AppTest {

    /**
     * Position of the simulated GPS reading. assertAlert compares the alert's lat and lon with
     * these values to within 1e-6.
     */
    private static final double LAT = 25.6866, LON = -100.3161;

    /** The host's part: location allowed, GPS on with a fix. */
    @Before
    public void location() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        // Stamped with the current time so the position counts as recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /**
     * The inbox dialog comes with audio sharing ticked, and its countdown needs 11 seconds; the
     * other screens use 6. Since RECORD_AUDIO is not granted, the alert goes out shared but no
     * recorder starts.
     */
    @Test
    public void inboxSendsTheAlertWithPositionAndChoice() {
        MainActivity main = startRegistered();
        AlertDialog dialog = pressSos(main, R.id.btnPanico);
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkAudioConOperadores)).isChecked());

        Map<String, Object> alert = runOut(11);
        assertAlert(alert, true);
        assertFalse(dialog.isShowing());
        assertNull("no recording without the microphone permission", startedRecorder());
    }

    /**
     * Cancelling shows a toast, and idling for 15 seconds, past any countdown, proves nothing is
     * sent later. The unticked box carries over to the Gastos fragment: its 6-second countdown
     * sends shared=false without the box being touched again.
     */
    @Test
    public void cancelledCountdownSendsNothingAndTheChoiceHoldsOnTheFragments() {
        MainActivity main = startRegistered();
        AlertDialog dialog = pressSos(main, R.id.btnPanico);
        ((CheckBox) dialog.findViewById(R.id.chkAudioConOperadores)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 15 seconds exceeds the inbox's 11-second countdown, so a timer that kept running would
        // have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Envío de alerta cancelado", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().sosAlerts.isEmpty());

        openGastos(main);
        dialog = pressSos(main, R.id.btnPanicoFragments);
        assertAlert(runOut(6), false);
        assertFalse(dialog.isShowing());
        waitFor(() -> "Se ha enviado tu ubicación a los demás usuarios".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedAlertIsReported() {
        MainActivity main = startRegistered();
        openGastos(main);
        // Operator 999 is unknown to the stub, so the stub refuses the alert. The error text it
        // sends back is shown after the app's prefix.
        session.crearPreferencia("id_operador", "999");
        pressSos(main, R.id.btnPanicoFragments);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> "Ha ocurrido un error: Operador no encontrado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.state().sosAlerts.isEmpty());
    }

    /**
     * Reaches RejectedFilesActivity through the drawer and builds it from the captured intent.
     * With RECORD_AUDIO granted, the recorder gets the alert's id. Once bytes with the AMR header
     * are written to its cache file and five seconds pass, it uploads the file, stops itself, and
     * deletes the file.
     */
    @Test
    public void activitySendsTheAlertAndTheRecordingIsUploaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startRegistered();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_viajesRechazados, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RejectedFilesActivity.class.getName(), started.getComponent().getClassName());
        Activity rejected = Robolectric.buildActivity(RejectedFilesActivity.class, started).setup().get();
        pressSos(rejected, R.id.btnPanicoActivity);
        Map<String, Object> alert = runOut(6);
        assertAlert(alert, true);

        // The countdown no longer waits for the send: the recorder starts once the reply is read.
        waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> SosRecorderService.class.getName().equals(i.getComponent().getClassName())));
        Intent rec = startedRecorder();
        assertNotNull(rec);
        // The recorder's extra must carry the same id the stub gave the alert, which is how the
        // upload is tied to it.
        assertEquals(alert.get("id"), rec.getStringExtra("current_sos_alert_id"));
        ServiceController<SosRecorderService> service = Robolectric.buildService(SosRecorderService.class, rec).create().startCommand(0, 1);
        // The host's microphone fills the recorder's file while it records.
        File[] clip = app.getCacheDir().listFiles((dir, name) -> name.startsWith("sos_" + alert.get("id") + "_"));
        assertEquals(1, clip.length);
        try (FileOutputStream out = new FileOutputStream(clip[0])) {
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
        // Five simulated seconds let the recorder's timer end the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(alert.get("audio"));
        // The stub holding an audio value and the file being gone together show the upload
        // succeeded and the cleanup ran.
        assertFalse(clip[0].exists());
    }

    /**
     * Runs the slow-server check on four screens: the Gastos and PreguntasClientes fragments,
     * GastoNuevo, and AgregarCuentasActivity. The last uses the activity's SOS item id.
     */
    @Test
    public void countdownsSendWithoutWaitingForTheServer() throws Exception {
        MainActivity main = startRegistered();
        openGastos(main);
        sosWithoutWaiting(main, R.id.btnPanicoFragments);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preguntas, 0);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PreguntasClientes);
        sosWithoutWaiting(main, R.id.btnPanicoFragments);
        sosWithoutWaiting(Robolectric.buildActivity(GastoNuevo.class).setup().get(), R.id.btnPanicoFragments);
        sosWithoutWaiting(Robolectric.buildActivity(AgregarCuentasActivity.class).setup().get(), R.id.btnPanicoActivity);
    }

    /**
     * With both GPS and network providers off, the SOS item first shows a warning. Its positive
     * button opens location settings for a result. Even with RESULT_CANCELED, coming back with GPS
     * now on must open a new countdown dialog and keep the ticket photo taken through HostMedia.
     */
    @Test
    public void newExpenseOpensTheCountdownBackFromLocationSettings() {
        HostMedia.install();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GastoNuevo nuevo = Robolectric.buildActivity(GastoNuevo.class).setup().get();
        nuevo.findViewById(R.id.btn_foto).performClick();
        HostMedia.shoot(nuevo);
        AlertDialog warning = pressSos(nuevo, R.id.btnPanicoFragments);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, so onActivityResult is where the countdown
        // reopens.
        Intent settings = shadowOf(nuevo).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The driver turns location on; the settings screen answers RESULT_CANCELED as it always does.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(nuevo).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertNotSame(warning, countdown);
        assertTrue(countdown.isShowing());
        // Checks that the photo is kept across the trip to settings.
        assertEquals("the ticket photo stays", View.VISIBLE, nuevo.findViewById(R.id.imgView).getVisibility());
        ((AlertDialog) countdown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /**
     * BASE_URL is switched after the dialog opens but before the countdown ends, so the send uses
     * a port nothing listens on. The failure must appear as text in the window, found by shows,
     * not as a toast.
     */
    @Test
    public void inboxReportsAnAlertThatFailed() {
        MainActivity main = startRegistered();
        pressSos(main, R.id.btnPanico);
        session.crearPreferencia("BASE_URL", "http://127.0.0.1:1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> shows(main.getWindow().getDecorView(), "Ha ocurrido un error: sin respuesta del servidor"));
    }

    /**
     * With no last-known position, the inbox's listener stays registered until a GPS reading
     * arrives and then removes itself. A second alert reuses the position it kept. Opening Gastos
     * removes the listener again.
     */
    @Test
    public void inboxStopsAskingForPositionOnceItHasOneOrLeaves() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MainActivity main = startRegistered();
        LocationListener listener = ((Notificaciones) main.getFragmentManager().findFragmentById(R.id.content_frame)).locationListenerGPSs;
        // Clearing every provider's last position forces the inbox to rely on its listener.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, null);   // no fix yet
        pressSos(main, R.id.btnPanico);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The alert goes out even without a position, and the listener must still be waiting
        // afterwards.
        waitFor(() -> server.state().sosAlerts.size() == 1);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(listener));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().contains(listener));

        for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, null);
        pressSos(main, R.id.btnPanico);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> server.state().sosAlerts.size() == 2);
        // Last-known positions were cleared again, so LAT/LON here can only come from the reading
        // the inbox kept.
        assertAlert(server.state().sosAlerts.get(1), true);                    // the fix it kept
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(listener));
        openGastos(main);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(listener));
    }

    @Test
    public void inboxAsksForTheMicrophoneWhenOnlyItIsMissing() {
        // Camera and storage are granted, so RECORD_AUDIO is the only missing permission, yet the
        // inbox must still request it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = startRegistered();
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    /** True when a TextView under v shows text (a snackbar's, for one). */
    private static boolean shows(View v, String text) {
        // Depth-first search. It stops at the first TextView whose whole text equals the given
        // string and recurses only into ViewGroups.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The screen's countdown runs out while the server does not answer: it closes at once, and the failure is told. */
    private void sosWithoutWaiting(Activity screen, int item) throws Exception {
        // Clears earlier toasts so the final wait can only match a toast from this run.
        ShadowToast.reset();
        // try-with-resources releases and closes the server even when an assertion fails.
        try (SlowServer slow = new SlowServer()) {
            session.crearPreferencia("BASE_URL", slow.url());
            AlertDialog dialog = pressSos(screen, item);
            // If the send blocked the main thread, idling would hang until the server's ten
            // seconds passed. timedOut() then reports it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertFalse("waited for the server on the main thread", slow.timedOut());
            assertFalse(dialog.isShowing());
            // Dropping the held connection makes the pending request fail, which produces the
            // error toast waited on next.
            slow.release();
            waitFor(() -> "Ha ocurrido un error: sin respuesta del servidor".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private void openGastos(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gastos, 0);
        // Switching fragments is asynchronous, so the test waits until the content frame holds
        // Gastos.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Gastos);
    }

    /** Opens the screen's SOS item; location is on, so the countdown dialog shows. */
    private AlertDialog pressSos(Activity screen, int item) {
        // The options menu, or the item, may not exist right after setup, so the test waits for
        // both before performing the item.
        waitFor(() -> shadowOf(screen).getOptionsMenu() != null && shadowOf(screen).getOptionsMenu().findItem(item) != null);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(item, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only holds with location on; otherwise the latest dialog is the location warning, as the
        // settings test relies on.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Lets the countdown run out on the host's clock; returns the alert the stub then holds. */
    private Map<String, Object> runOut(int seconds) {
        // Advances the main looper's clock so the countdown's delayed callbacks run. The send
        // itself may finish later, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        List<Map<String, Object>> alerts = server.state().sosAlerts;
        // Expects exactly one alert, so a duplicate send would keep this waiting.
        waitFor(() -> alerts.size() == 1);
        return alerts.get(0);
    }

    private void assertAlert(Map<String, Object> alert, boolean shared) {
        // 27 is the driver id of the registered session; StartTest looks up the same id on the
        // stub.
        assertEquals("27", alert.get("driverId"));
        assertEquals(LAT, ((Number) alert.get("lat")).doubleValue(), 1e-6);
        assertEquals(LON, ((Number) alert.get("lon")).doubleValue(), 1e-6);
        // shared mirrors the audio-sharing checkbox when the countdown ended.
        assertEquals(shared, alert.get("shared"));
    }

    /** The SosRecorderService start among the services started so far, or null. */
    private Intent startedRecorder() {
        // getNextStartedService removes each entry it returns, so services skipped here are gone
        // for later calls, and a second call will not find the same start.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SosRecorderService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
