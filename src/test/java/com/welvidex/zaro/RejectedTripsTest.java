/*
 * Exercises the rejected-trips screens. RejectedFilesActivity, opened from MainActivity's drawer,
 * lists four trips with their validation status. RejectedTripPictureActivity re-sends a delivery
 * proof for one trip: a camera photo, gallery images zipped together, or a PDF. resend runs the
 * whole path: open the list, tap a row, build the picture activity from the captured intent,
 * attach through a step the caller supplies, then save and confirm. It then checks the upload
 * stored by the fake server and the list's refreshed status. The remaining tests cover refusals,
 * an unreadable PDF and the SOS countdown against a slow server.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

/** Rejected trips: the list of trips awaiting validation, and re-sending a delivery proof. */
@Config(qualifiers = "w411dp-h891dp")
public class RejectedTripsTest extends AppTest {

    /**
     * openList builds this controller. resend keeps it so that it can pause and resume the list to
     * see the new status.
     */
    private ActivityController<RejectedFilesActivity> list;

    /**
     * Runs before each test: HostMedia.install, Picasso's content provider, and fine location
     * granted up front.
     */
    @Before
    public void hostParts() {
        HostMedia.install();
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** From the start, the drawer's "Viajes rechazados": the list once loaded. */
    private RecyclerView openList() {
        MainActivity main = startRegistered();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_viajesRechazados, 0);
        // The drawer item only records an intent; Robolectric does not launch activities on its
        // own, so the test builds the list activity from that intent.
        list = Robolectric.buildActivity(RejectedFilesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        RecyclerView rv = list.get().findViewById(R.id.recyclerViewRejectedFiles);
        // Four rows are expected, one for each trip from 990 to 993.
        waitFor(() -> rv.getChildCount() == 4);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return rv;
    }

    /** The status shown on the row of that trip. */
    private String status(RecyclerView rv, String tripId) {
        return ((TextView) row(rv, tripId).findViewById(R.id.tv_statusRejectedTrip)).getText().toString();
    }

    /**
     * Only attached children are searched. All four rows fit on the tall screen set by the class's
     * Config qualifiers, so this search finds each of them.
     */
    private View row(RecyclerView rv, String tripId) {
        for (int k = 0; k < rv.getChildCount(); k++) {
            View row = rv.getChildAt(k);
            if (((TextView) row.findViewById(R.id.tv_idViajeRejected)).getText().toString().equals(tripId)) return row;
        }
        throw new AssertionError("no row for trip " + tripId);
    }

    /** Taps a row; returns the screen it opened, or null. */
    private Intent tap(RecyclerView rv, String tripId) {
        View row = row(rv, tripId);
        // The touch lands at the row's centre, in the list's coordinates.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down and up events go to the RecyclerView 40 ms apart, so that its own touch
        // handling decides the click.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Returns null when the tap started nothing, as for trips 991 and 992.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work of the click before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the trip's re-send screen from the list, attaches the proof, confirms; back on the list, the trip is pending. */
    private Map<String, Object> resend(String tripId, Consumer<Activity> attach) {
        RecyclerView rv = openList();
        Intent open = tap(rv, tripId);
        assertEquals(tripId, open.getStringExtra("tripId"));
        Activity a = Robolectric.buildActivity(RejectedTripPictureActivity.class, open).setup().get();
        while (shadowOf(a).getNextStartedActivityForResult() != null) ;
        attach.accept(a);
        a.findViewById(R.id.btn_guardar_rejected).performClick();
        accept();
        waitFor(a::isFinishing);
        assertEquals(app.getString(R.string.viaje_finalizado_exito), ShadowToast.getTextOfLatestToast());
        // Success schedules a repeating alarm of 240 minutes: 240 × 60000 = 14,400,000 ms.
        assertEquals(240 * 60000L, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().getIntervalMs());

        Map<String, Object> trip = server.state().trip(tripId);
        // The trip's validacion becomes "0". The latest upload must carry the trip's
        // strAdjuntoEntrega as its filename and the form fields intIdViaje, intOpcion "5" and
        // reject "1".
        assertEquals("0", trip.get("validacion"));
        Map<String, Object> upload = server.state().uploads.get(server.state().uploads.size() - 1);
        assertEquals(trip.get("strAdjuntoEntrega"), upload.get("filename"));
        @SuppressWarnings("unchecked") Map<String, Object> sent = (Map<String, Object>) upload.get("fields");
        assertEquals(tripId, sent.get("intIdViaje"));
        assertEquals("5", sent.get("intOpcion"));
        assertEquals("1", sent.get("reject"));

        // Pausing and resuming the kept controller is how this test brings the list back with the
        // trip as "Pendiente por aprobar".
        list.pause().resume();
        waitFor(() -> rv.getChildCount() == 4 && status(rv, tripId).equals("Pendiente por aprobar"));
        return upload;
    }

    @Test
    public void listsTripsAwaitingValidationAndOpensTheOnesToResend() {
        RecyclerView rv = openList();
        // Trip 990 is rejected, 991 and 993 are pending, and 992 is approved. Taps on 991 and 992
        // open nothing, while 993, though pending, and 990 both open the re-send screen.
        assertEquals("Rechazado", status(rv, "990"));
        assertEquals("Pendiente por aprobar", status(rv, "991"));
        assertEquals("Aprobado", status(rv, "992"));
        assertEquals("Pendiente por aprobar", status(rv, "993"));
        assertNull(tap(rv, "991"));
        assertNull(tap(rv, "992"));
        assertEquals("993", tap(rv, "993").getStringExtra("tripId"));
        assertEquals(RejectedTripPictureActivity.class.getName(), tap(rv, "990").getComponent().getClassName());
    }

    @Test
    public void resendsACameraPhoto() {
        Map<String, Object> upload = resend("990", a -> {
            a.findViewById(R.id.btn_abrir_camaraRejected).performClick();
            // Once a camera photo is set, its preview shows and the gallery button is gone.
            HostMedia.shoot(a);
            assertEquals(View.VISIBLE, a.findViewById(R.id.imgViewPrincipal_rejected).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.btnAbrirGaleriaRejected).getVisibility());
        });
        assertTrue(((String) upload.get("filename")).endsWith(".jpg"));
    }

    @Test
    public void resendsGalleryImagesAsOneZip() throws Exception {
        Uri[] picked = {HostMedia.file("a.jpg", HostMedia.jpeg()), HostMedia.file("b.jpg", HostMedia.jpeg()),
                HostMedia.file("c.jpg", HostMedia.jpeg())};
        Map<String, Object> upload = resend("990", a -> {
            // Each image is picked through its own gallery request.
            for (Uri uri : picked) {
                a.findViewById(R.id.btnAbrirGaleriaRejected).performClick();
                HostMedia.answer(a, new Intent().setData(uri));
            }
            assertEquals(View.VISIBLE, a.findViewById(R.id.layoutFotoTercera_rejected).getVisibility());
            // Three picks fill three slots. Closing the second slot and accepting its dialog
            // removes that image, so the zip must hold 3 − 1 = 2 entries.
            a.findViewById(R.id.btnClose2_rejected).performClick();
            accept();
            assertEquals(View.GONE, a.findViewById(R.id.layoutFotoSegunda_rejected).getVisibility());
        });
        // Gallery images travel as a single FotosZip.zip. Counting its entries shows that the
        // removed image was left out.
        assertEquals("FotosZip.zip", upload.get("filename"));
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) upload.get("bytes")))) {
            while (zip.getNextEntry() != null) entries++;
        }
        assertEquals(2, entries);
    }

    @Test
    public void resendsAPdf() throws Exception {
        // ISO-8859-1 maps each byte to one char, so comparing the two strings compares the bytes
        // that were sent.
        byte[] pdf = "%PDF-1.4 comprobante".getBytes("ISO-8859-1");
        Uri picked = HostMedia.file("pod_993.pdf", pdf);
        Map<String, Object> upload = resend("993", a -> {
            a.findViewById(R.id.btnSeleccionarPDF_rejected).performClick();
            HostMedia.answer(a, new Intent().setData(picked));
            waitFor(() -> a.findViewById(R.id.layoutPDFLogo_rejected).getVisibility() == View.VISIBLE);
        });
        // A PDF keeps the picked file's name and is sent unchanged.
        assertEquals("pod_993.pdf", upload.get("filename"));
        assertEquals(new String(pdf, "ISO-8859-1"), new String((byte[]) upload.get("bytes"), "ISO-8859-1"));
    }

    @Test
    public void refusesToSendWithoutAProofAndReportsAnUnknownTrip() throws Exception {
        Intent open = new Intent(app, RejectedTripPictureActivity.class).putExtra("tripId", "990");
        Activity a = Robolectric.buildActivity(RejectedTripPictureActivity.class, open).setup().get();
        // Saving with no proof attached ends, after the dialog, in the tomar_foto toast, and
        // nothing reaches the server.
        a.findViewById(R.id.btn_guardar_rejected).performClick();
        accept();
        assertEquals(app.getString(R.string.tomar_foto), ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().uploads.isEmpty());

        Uri picked = HostMedia.file("pod.pdf", "%PDF-1.4".getBytes("ISO-8859-1"));
        // Trip "4040" is not on the server. With a PDF attached, saving ends in the
        // viaje_no_existe toast, the screen stays open and nothing is uploaded.
        a = Robolectric.buildActivity(RejectedTripPictureActivity.class, open.putExtra("tripId", "4040")).setup().get();
        a.findViewById(R.id.btnSeleccionarPDF_rejected).performClick();
        HostMedia.answer(a, new Intent().setData(picked));
        // a is reassigned, so the lambda reads this effectively final copy.
        Activity pdf = a;
        waitFor(() -> pdf.findViewById(R.id.layoutPDFLogo_rejected).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btn_guardar_rejected).performClick();
        accept();
        waitFor(() -> app.getString(R.string.viaje_no_existe).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!a.isFinishing() && server.state().uploads.isEmpty());
    }

    @Test
    public void aPdfThatCannotBeReadIsRefusedAndTheDriversOwnPdfIsKept() throws Exception {
        // The stream for this content URI throws on its first read. Picking it must end in the
        // ocurrio_error toast with the PDF logo still hidden.
        Uri unreadable = Uri.parse("content://com.android.providers.downloads.documents/document/pod_990.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("no se pudo leer");
            }
        });
        // A PDF under the app's files directory, later handed in as the path PickiT reports. The
        // test checks that it still exists after the upload.
        File own = new File(app.getFilesDir(), "Download/pod_990.pdf");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), "%PDF-1.4 propio".getBytes("ISO-8859-1"));
        resend("990", a -> {
            a.findViewById(R.id.btnSeleccionarPDF_rejected).performClick();
            HostMedia.answer(a, new Intent().setData(unreadable));
            waitFor(() -> app.getString(R.string.ocurrio_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, a.findViewById(R.id.layoutPDFLogo_rejected).getVisibility());
            // PickiT's answer for a document already on the device: its own path, not a copy.
            ((RejectedTripPictureActivity) a).PickiTonCompleteListener(own.getPath(), true, false, false, null);
        });
        assertTrue(own.exists());
    }

    @Test
    public void sosCountdownsSendWithoutWaitingForTheServer() throws Exception {
        // GPS is enabled for the SOS action. Each of the two screens runs against its own
        // SlowServer, which is set as BASE_URL.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent open = new Intent().putExtra("tripId", "990");
        for (Class<? extends Activity> screen : Arrays.asList(RejectedFilesActivity.class, RejectedTripPictureActivity.class)) {
            ShadowToast.reset();
            try (SlowServer slow = new SlowServer()) {
                session.crearPreferencia("BASE_URL", slow.url());
                Activity a = Robolectric.buildActivity(screen, new Intent(open).setClass(app, screen)).setup().get();
                // The options menu exists only once the activity has created it, so the test waits
                // before firing btnPanicoActivity.
                waitFor(() -> shadowOf(a).getOptionsMenu() != null);
                shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.btnPanicoActivity, 0);
                Dialog sos = ShadowDialog.getLatestDialog();
                // Six seconds of main-looper time let the countdown finish. The slow server must
                // not have timed out, which shows the request did not block the main thread, and
                // the SOS dialog must be closed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
                assertFalse(screen.getSimpleName() + " waited for the server on the main thread", slow.timedOut());
                assertFalse(sos.isShowing());
                // Releasing the server lets the request finish, and the screen reports the
                // server's failure in the error toast.
                slow.release();
                waitFor(() -> ShadowToast.showedToast("Ha ocurrido un error: sin respuesta del servidor"));
            }
        }
    }
}
