/*
 * Drives the inbox fragment inside the main activity, the notification detail screen and the trip
 * photo screen against a stub server. For each test, setup grants location, installs the media
 * host and camera, fixes a GPS position, registers Picasso's provider and waits for the inbox
 * list. The tests change the stub's state (removing a notification, trip or crossing, or
 * repointing a service URL) so that the next request fails, check that the screen stays open, and
 * then restore the state and check that it finishes. Results reach the inbox through returnTo or a
 * refresh and are read back from the static arrays of Notificaciones, indexed by each id's
 * position. The helpers shared by the tests are tap(), detail(), refresh() and the stub accessors
 * st(), n() and lastUpload().
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import zaro.stub.StubState;

/** Jobs 2-4: the inbox, a notification's detail with its replies and confirmations, the trip photo. */
public class InboxTest extends AppTest {

    /**
     * Started in setup and shared by the helpers that find the inbox fragment and tap its rows.
     */
    private MainActivity main;

    @Before
    public void host() {
        // Granted before the main activity starts, so the read receipt can carry the simulated
        // latitude checked in the reply test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Grants camera and storage, registers the media provider and adds a camera app that
        // answers image capture.
        HostMedia.install();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.6866);
        here.setLongitude(-100.3161);
        // Every location request then sees Monterrey's coordinates, for example 25.6866 as the
        // stored latitude.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Registered by hand so Picasso can start in the test and load the detail screen's
        // picture.
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = startRegistered();
        // The fragment, its view and the list's adapter all have to exist before any test taps a
        // row.
        waitFor(() -> inbox() != null && inbox().getView() != null && list().getAdapter() != null);
    }

    @Test
    public void inboxListsNotificationsWithTheirTripAndRefreshes() throws Exception {
        // A later notification whose trip has more stops than the first one's: each keeps its own.
        Map<String, Object> extra = new LinkedHashMap<>(n("3"));
        extra.put("intIdNotificacion", "9");
        extra.put("viaje", "990");
        st().notifications.add(extra);
        List<Map<String, Object>> stops = new ArrayList<>();
        // Three stops against trip 1001's two, so each row's stop count shows which trip it took.
        for (String s : new String[]{"Saltillo", "Monclova", "Piedras Negras"}) {
            stops.add(new LinkedHashMap<>(Map.of("name", s, "address", s, "date", "2026-12-01 10:00")));
        }
        st().trip("990").put("stops", stops);
        st().driver("27").put("strNombreChofer", "Juan Carlos");                // the profile is refreshed too
        refresh();

        ListView list = list();
        // Eight rows: the seven the stub starts with (see the count after removal below) plus the
        // added one.
        assertEquals(8, list.getCount());
        // Row 1 is drawn as unread and row 7 as read.
        assertTrue(marked(position("1")));
        assertFalse(marked(position("7")));
        assertEquals("Juan Carlos", session.getPreferencia("nombre_operador"));
        assertEquals("2.1.35", st().driver("27").get("appVersion"));
        waitFor(() -> !"".equals(st().driver("27").get("token")));   // ValidateFCMToken 400 -> register.php
        // After the refresh, the session holds trip 990, the added notification's trip, and marks
        // it inactive.
        assertEquals("990", session.getPreferencia("trip_id"));
        assertEquals("INACTIVO", session.getPreferencia("viaje_activo_preferencia"));
        // Each tap sends its own trip's stops: three for 990 and two for 1001.
        assertEquals(3, ((Object[]) tap("9").getSerializableExtra("stops")).length);
        assertEquals(2, ((Object[]) tap("3").getSerializableExtra("stops")).length);

        // The trip confirmed elsewhere: the next pull shows the skip button, which opens the scanner.
        st().notifications.remove(extra);
        // Status "6" is the value a successful confirmation stores in the confirmation test.
        st().trip("1001").put("intStatusChofer", "6");
        refresh();
        assertEquals(7, list().getCount());
        waitFor(() -> "ACTIVO".equals(session.getPreferencia("viaje_activo_preferencia")));     // the trip status follows the list
        View skip = inbox().getView().findViewById(R.id.btnSkip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // The inbox uses the framework fragment manager, so the scanner fragment is looked up the
        // same way.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof EscanearQR);
        // The scanner is told it was opened through the skip button.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame).getArguments().getBoolean("skip"));
    }

    @Test
    public void failedLoadKeepsTheList() throws Exception {
        // Port 1 on the loopback address should refuse the connection, so the pull fails fast.
        session.crearPreferencia("LIGA_WS", "http://127.0.0.1:1/ws/");
        // Clears older toasts so that the one awaited comes from this pull.
        ShadowToast.reset();
        pull();
        waitFor(() -> app.getString(R.string.no_notificaciones).equals(ShadowToast.getTextOfLatestToast()));
        // The failed load leaves the seven rows in place.
        assertEquals(7, list().getCount());
    }

    @Test
    public void textReplyIsStoredAndShownOnTheNextLoad() throws Exception {
        Intent opened = tap("4");
        NotificacionesInterior d = detail(opened);
        waitFor(() -> "1".equals(n("4").get("intLeido")));                     // the read receipt
        // The receipt stores the simulated latitude as text.
        assertEquals("25.6866", n("4").get("latitud"));
        assertEquals("Revisión de llantas", text(d, R.id.lblTitulo));
        Spanned description = (Spanned) ((TextView) d.findViewById(R.id.lblDescripcion)).getText();
        // The description's link turns into a URLSpan that points at the same address.
        assertEquals("https://example.org/llantas", description.getSpans(0, description.length(), URLSpan.class)[0].getURL());
        ImageView picture = d.findViewById(R.id.mNotificationsImage);
        // The class is matched by its simple name, which tells Picasso's drawable apart from a
        // placeholder.
        waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // An empty reply is refused on the device with a toast, and the stub's answer stays empty.
        d.findViewById(R.id.btnContestar).performClick();
        assertEquals("Por favor anexa un comentario en el campo indicado.", ShadowToast.getTextOfLatestToast());
        assertEquals("", n("4").get("respuesta"));

        reply(d, "Presión correcta");
        waitFor(d::isFinishing);
        assertEquals("Presión correcta", n("4").get("respuesta"));
        // The inbox's respuestas array updates only once the finished screen's result is handed
        // back.
        returnTo(opened, d);
        assertEquals("Presión correcta", Notificaciones.respuestas[position("4")]);

        refresh();
        NotificacionesInterior again = detail(tap("4"));
        // After reloading, the stored answer is shown and the reply button is hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutRespuesta).getVisibility());
        assertEquals("Presión correcta", text(again, R.id.lblRespuesta));
        assertEquals(View.GONE, again.findViewById(R.id.btnContestar).getVisibility());
    }

    @Test
    public void cameraPhotoReplyIsUploadedOnlyWhenTheServerTakesIt() throws Exception {
        Intent opened = tap("4");
        NotificacionesInterior d = detail(opened);
        waitFor(() -> "1".equals(n("4").get("intLeido")));
        // The button starts the capture; shoot() writes a JPEG where the request points and
        // answers RESULT_OK.
        d.findViewById(R.id.btnTomarFotoNotificaciones).performClick();
        HostMedia.shoot(d);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutFotoPrincipalNotificacion).getVisibility());

        Map<String, Object> n4 = n("4");
        st().notifications.remove(n4);                                          // the server answers "0"
        reply(d, "Llantas revisadas");
        // The refused upload keeps the screen open with the photo still attached.
        waitFor(() -> "Por favor responde el mensaje".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());

        st().notifications.add(n4);
        // The retry reuses the comment still in the field; only the button is tapped again.
        d.findViewById(R.id.btnContestar).performClick();
        waitFor(d::isFinishing);
        // The stub records the most recent upload's path, form field, size and file name.
        Map<String, Object> upload = lastUpload();
        assertEquals("/ws/tru_notificacionUpdate.php", upload.get("path"));
        assertEquals("image", upload.get("field"));
        assertTrue((Integer) upload.get("size") > 0);
        assertEquals("Llantas revisadas", n4.get("respuesta"));
        // The notification's attachment is the name of the uploaded file.
        assertEquals(upload.get("filename"), n4.get("adjuntoRespuesta"));
        returnTo(opened, d);
        assertEquals("Llantas revisadas", Notificaciones.respuestas[position("4")]);
    }

    @Test
    public void galleryPhotosGoInOneZip() throws Exception {
        NotificacionesInterior d = detail(tap("4"));
        // Each round makes a new host file and answers the gallery picker with its URI.
        for (int k = 1; k <= 2; k++) {
            Uri picked = HostMedia.file("galeria" + k + ".jpg", HostMedia.jpeg());
            d.findViewById(R.id.btnSelectImagesNotifications).performClick();
            HostMedia.answer(d, new Intent().setData(picked));
        }
        // Two picks fill the second photo slot and hide the camera button.
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutFotoSegundaNotificacion).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btnTomarFotoNotificaciones).getVisibility());
        reply(d, "Dos fotos");
        waitFor(d::isFinishing);

        Map<String, Object> upload = lastUpload();
        assertEquals("FotosZip.zip", upload.get("filename"));
        int entries = 0;
        // Counts the entries of the uploaded zip bytes; two photos give two entries.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) upload.get("bytes")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) entries++;
        }
        assertEquals(2, entries);
        assertEquals("Dos fotos", n("4").get("respuesta"));
    }

    @Test
    public void replyToEveryDriverGoesAsJson() throws Exception {
        NotificacionesInterior d = detail(tap("5"));
        // The reply is sent without local checks, and the server's refusal shows as a toast.
        d.findViewById(R.id.btnContestar).performClick();                      // empty: the server refuses
        waitFor(() -> "Escribe tu respuesta".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());

        reply(d, "Turno matutino");
        waitFor(d::isFinishing);
        assertEquals("Turno matutino", n("5").get("respuesta"));
        refresh();
        // A refresh alone, with no returnTo, brings the answer and the read flag "1" into the
        // arrays.
        assertEquals("Turno matutino", Notificaciones.respuestas[position("5")]);
        assertEquals("1", Notificaciones.leidos[position("5")]);
    }

    @Test
    public void tripConfirmationStartsTheTrip() throws Exception {
        Intent opened = tap("1");
        NotificacionesInterior d = detail(opened);
        View confirm = d.findViewById(R.id.btnConfirmar);
        waitFor(() -> confirm.getVisibility() == View.VISIBLE);                   // once the trip status is in
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnStops).getVisibility());
        // Maps stays hidden until the trip is confirmed.
        assertEquals(View.GONE, d.findViewById(R.id.btnMaps).getVisibility());
        waitFor(() -> tour(d) != null);
        // The tour step names the stops button.
        assertTrue(tour(d).contains("stops"));

        Map<String, Object> trip = st().trip("1001");
        st().trips.remove(trip);                                                // the server answers "2"
        confirm.performClick();
        // The screen stays open after this error; the retry below reaches the stub once the trip
        // is restored.
        waitFor(() -> "Error: El viaje ha sido borrado del sistema.".equals(ShadowToast.getTextOfLatestToast()));
        st().trips.add(trip);
        confirm.performClick();
        waitFor(d::isFinishing);
        // Confirming stores status "6" on the trip and "0" as the notification's confirmation.
        assertEquals("6", trip.get("intStatusChofer"));
        assertEquals("0", n("1").get("intConfirmacion"));
        returnTo(opened, d);
        // The inbox's array takes the "0" from the returned result.
        assertEquals("0", Notificaciones.confirmaciones[position("1")]);

        refresh();
        waitFor(() -> "ACTIVO".equals(session.getPreferencia("viaje_activo_preferencia")));
        // Notification 3 is on the same trip, now active: confirm is hidden and maps and
        // directions are shown.
        NotificacionesInterior next = detail(tap("3"));
        assertEquals(View.GONE, next.findViewById(R.id.btnConfirmar).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.btnMaps).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.btnDirections).getVisibility());
        next.findViewById(R.id.btnStops).performClick();
        // The stops button starts StopsActivity with the trip's two stops.
        Intent stops = shadowOf(next).getNextStartedActivity();
        assertEquals(StopsActivity.class.getName(), stops.getComponent().getClassName());
        assertEquals(2, ((Object[]) stops.getSerializableExtra("stops")).length);
    }

    @Test
    public void crossingConfirmation() throws Exception {
        NotificacionesInterior d = detail(tap("6"));
        Map<String, Object> crossing = StubState.find(st().crossings, "id", "501");
        st().crossings.remove(crossing);                                        // the server answers "2": stays open
        d.findViewById(R.id.btnConfirmar).performClick();
        // The session's crossing id is set even on the refused attempt; idle() then allows a
        // second in which the screen could finish.
        waitFor(() -> "501".equals(session.getPreferencia("idCruce")));
        idle();
        assertFalse(d.isFinishing());

        st().crossings.add(crossing);
        d.findViewById(R.id.btnConfirmar).performClick();
        waitFor(d::isFinishing);
        // The confirmed crossing carries status "6", and after a refresh the inbox shows "0".
        assertEquals("6", crossing.get("intStatusChofer"));
        refresh();
        assertEquals("0", Notificaciones.confirmaciones[position("6")]);
    }

    @Test
    public void tripPhotoIsUploaded() throws Exception {
        Intent opened = tap("2");
        // Notification 2 opens the trip photo screen rather than the general detail screen.
        assertEquals(BitacoraNewFoto.class.getName(), opened.getComponent().getClassName());
        BitacoraNewFoto b = Robolectric.buildActivity(BitacoraNewFoto.class, opened).setup().get();
        assertEquals(View.GONE, b.findViewById(R.id.layoutApps).getVisibility());
        // Saving with no photo is refused with the toast asking for one.
        b.findViewById(R.id.btn_guardar).performClick();
        assertEquals(app.getString(R.string.tomar_foto), ShadowToast.getTextOfLatestToast());

        b.findViewById(R.id.btn_abrir_camara).performClick();
        HostMedia.shoot(b);
        assertEquals(View.VISIBLE, b.findViewById(R.id.layoutFoto).getVisibility());

        Map<String, Object> trip = st().trip("1001");
        st().trips.remove(trip);                                                // the server answers "2"
        b.findViewById(R.id.btn_guardar).performClick();
        waitFor(() -> app.getString(R.string.ocurrio_error).equals(ShadowToast.getTextOfLatestToast()));
        // The failure is logged to the stub under the service's file name.
        waitFor(() -> !st().logs.isEmpty());
        assertEquals("tru_viaje_actualiza_foto.php", st().logs.get(0).get("archivo"));

        st().trips.add(trip);
        b.findViewById(R.id.btn_guardar).performClick();
        waitFor(b::isFinishing);
        Map<String, Object> upload = lastUpload();
        assertEquals("/ws/tru_viaje_actualiza_foto.php", upload.get("path"));
        assertEquals("strAdjuntoViaje", upload.get("field"));
        // The upload's form fields carry both the trip id and the notification id.
        assertEquals("1001", ((Map<?, ?>) upload.get("fields")).get("intIdViaje"));
        assertEquals("2", ((Map<?, ?>) upload.get("fields")).get("intIdNotificacion"));
        returnTo(opened, b);
        // Once the photo is saved, the row's type turns to "0", and after a refresh the same row
        // opens the general detail screen.
        assertEquals("0", Notificaciones.tipos[position("2")]);

        refresh();
        assertEquals(NotificacionesInterior.class.getName(), tap("2").getComponent().getClassName());
    }

    @Test
    public void aTripPhotoGoneBeforeSavingIsReported() {
        BitacoraNewFoto b = Robolectric.buildActivity(BitacoraNewFoto.class, tap("2")).setup().get();
        b.findViewById(R.id.btn_abrir_camara).performClick();
        Intent shot = HostMedia.shoot(b);
        // HostMedia names its files by their path, so the URI's path is the file that gets
        // deleted.
        assertTrue(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete());
        b.findViewById(R.id.btn_guardar).performClick();
        // The missing file ends in the error toast and the screen stays open.
        waitFor(() -> app.getString(R.string.ocurrio_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
    }

    @Test
    public void inboxAndDetailDoNotWaitForTheServer() throws Exception {
        try (SlowServer slow = new SlowServer()) {
            session.crearPreferencia("BASE_URL", slow.url());                // profile, trip status, version
            // The adapter object from before the pull is kept so that the new list can be spotted
            // once it arrives.
            Object before = list().getAdapter();
            pull();
            // Both checks run before release(), so any call that blocked on the held request would
            // show.
            assertFalse("waited for the server on the main thread", slow.timedOut());
            Intent opened = tap("1");
            NotificacionesInterior d = detail(opened);
            assertFalse("waited for the server on the main thread", slow.timedOut());
            // The trip status request is still held here, so its progress dialog is open.
            assertTrue("the HUD shows during the trip status request", ShadowDialog.getLatestDialog().isShowing());
            slow.release();
            // After release, the list is replaced, the dialog closes and the confirm button stays
            // hidden.
            waitFor(() -> list().getAdapter() != before);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.GONE, d.findViewById(R.id.btnConfirmar).getVisibility());
        }
    }

    @Test
    public void failedReplyOrConfirmationAfterTheReadReceiptIsNoSuccess() throws Exception {
        NotificacionesInterior d = detail(tap("4"));
        // Waiting for the receipt's answer first makes sure that the failing request is the reply,
        // not the receipt.
        waitFor(() -> "1".equals(n("4").get("intLeido")) && "1".equals(d.response));   // the read receipt's "1"
        d.findViewById(R.id.btnTomarFotoNotificaciones).performClick();
        HostMedia.shoot(d);
        session.crearPreferencia("LIGA_WS", "http://127.0.0.1:1/ws/");       // the upload fails
        reply(d, "Llantas revisadas");
        waitFor(() -> "Por favor responde el mensaje".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());

        // Restores the stub's address so the next screen's receipt can succeed before confirming
        // fails.
        session.crearPreferencia("LIGA_WS", server.baseUrl() + "/ws/");
        NotificacionesInterior trip = detail(tap("1"));
        waitFor(() -> "1".equals(n("1").get("intLeido")) && "1".equals(trip.response));
        session.crearPreferencia("LIGA_WS", "http://127.0.0.1:1/ws/");       // the confirmation fails
        trip.findViewById(R.id.btnConfirmar).performClick();
        // A failed confirmation shows the same toast as a deleted trip.
        waitFor(() -> "Error: El viaje ha sido borrado del sistema.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trip.isFinishing());

        NotificacionesInterior all = detail(tap("5"));                          // the JSON reply fails
        // Only BASE_URL is broken here, after the screen has opened; the reply then neither
        // finishes the screen nor reaches the stub.
        session.crearPreferencia("BASE_URL", "http://127.0.0.1:1");
        reply(all, "Turno matutino");
        idle();
        assertFalse(all.isFinishing());
        assertEquals("", n("5").get("respuesta"));
    }

    // ---- the screens ----

    private Notificaciones inbox() {
        // The cast fails if another fragment fills the content frame.
        return (Notificaciones) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView list() {
        return inbox().getView().findViewById(R.id.listView1);
    }

    private int position(String id) {
        // The position in Notificaciones' static ids array; an id that is missing gives -1, which
        // cannot index the other arrays.
        return Arrays.asList(Notificaciones.ids).indexOf(id);
    }

    /** Unread rows stand out on a coloured background. */
    private boolean marked(int position) {
        // Builds the row's view from the adapter and reads its ColorDrawable background; anything
        // but transparent counts as marked.
        return ((ColorDrawable) list().getAdapter().getView(position, null, list()).getBackground()).getColor() != Color.TRANSPARENT;
    }

    private Intent tap(String id) {
        // Clearing first keeps an intent from an earlier tap from being taken as this one.
        shadowOf(app).clearNextStartedActivities();
        return tapRow(main, id);
    }

    private NotificacionesInterior detail(Intent opened) {
        assertEquals(NotificacionesInterior.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(NotificacionesInterior.class, opened).setup().get();
    }

    /** Hands the inbox what the finished screen returned. */
    private void returnTo(Intent opened, Activity screen) {
        // Requires the screen to have set RESULT_OK, then forwards its result intent under the
        // original request.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private static void reply(NotificacionesInterior d, String text) {
        ((EditText) d.findViewById(R.id.txtComentario)).setText(text);
        d.findViewById(R.id.btnContestar).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Pulls the list down (the SwipeRefreshLayout's own listener) and waits for the new list. */
    private void refresh() throws Exception {
        // The change is detected by adapter identity, so a refresh is seen only when the inbox
        // installs a new adapter object.
        Object before = list().getAdapter();
        pull();
        waitFor(() -> list().getAdapter() != before);
    }

    private void pull() throws Exception {
        SwipeRefreshLayout swipe = inbox().getView().findViewById(R.id.swipeRefreshLayout);
        // The private field is read through reflection so the listener can be called directly,
        // without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void idle() {
        // Waits one second of wall-clock time through waitFor, not by idling the looper.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The text of the tour step on screen, or null. */
    private static String tour(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Returns the first text view inside any showcase overlay attached to the decor view.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                MaterialShowcaseView v = (MaterialShowcaseView) decor.getChildAt(i);
                for (int j = 0; j < v.getChildCount(); j++) {
                    if (v.getChildAt(j) instanceof TextView) return ((TextView) v.getChildAt(j)).getText().toString();
                }
            }
        }
        return null;
    }

    // ---- the stub ----

    private StubState st() {
        // The live state of the stub server; tests change it to alter what the server answers.
        return server.state();
    }

    private Map<String, Object> n(String id) {
        // Finds the stub's notification row whose intIdNotificacion matches.
        return StubState.find(st().notifications, "intIdNotificacion", id);
    }

    private Map<String, Object> lastUpload() {
        // Fails at once if nothing was uploaded, rather than failing on an index.
        assertFalse(st().uploads.isEmpty());
        return st().uploads.get(st().uploads.size() - 1);
    }
}
