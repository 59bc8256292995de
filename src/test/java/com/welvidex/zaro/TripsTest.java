/*
 * Drives the Viajes screen of trip 1001 through Robolectric against the stub server. It checks
 * that each step button moves the driver status only after the server saves the step, and that
 * finishing needs a photo or a PDF upload. It also checks that a slow server never holds the
 * screen's main thread, that the ETA can be set only once, and what the stops list and shortcut
 * icons open. Most tests start from openViajes, which sets main and bitacora; view, step and
 * started then search and click inside that fragment view. Helpers build BitacoraFoto and
 * EtaActivity from the intent a click started, then feed them camera results or dialog choices.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import zaro.stub.StubState;

/** Trips ("Viajes"): the steps of the accepted trip 1001, finishing it, its stops, its ETA and the shortcut icons. */
public class TripsTest extends AppTest {

    /**
     * Set by openViajes; tests call pause().resume() on it to make Bitacora load the trip again
     * from the server.
     */
    private ActivityController<MainActivity> main;
    /**
     * Root view of the Bitacora fragment in content_frame. view() and step() search only inside
     * it, so openViajes must run before either is used.
     */
    private View bitacora;

    /** Trip 1001 accepted and at the given status; the inbox stores it, then the drawer opens Viajes. */
    private void openViajes(String status) {
        // The status is written into the stub before the activity starts, so the very first load
        // of the trip already sees it.
        server.state().trip("1001").put("intStatusChofer", status);
        session.crearPreferencia("registrado", "si");
        main = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // The inbox marks the trip as accepted in the viaje_aceptado preference; opening Viajes
        // before that would show no accepted trip.
        waitFor(() -> "true".equals(session.getPreferencia("viaje_aceptado")));
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_viajes, 0);
        // The drawer swaps Bitacora in through the platform fragment manager, so that is where the
        // test looks for it.
        waitFor(() -> main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof Bitacora);
        bitacora = main.get().getFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Once the trip has loaded, either the fixed button row or the RecyclerView of
        // server-defined steps becomes visible; tests then check which one.
        waitFor(() -> bitacora.findViewById(R.id.layout_botonesAntiguos).getVisibility() == View.VISIBLE
                || bitacora.findViewById(R.id.layoutRecyclerBotones).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return bitacora.findViewById(id);
    }

    /** The screen the click started. */
    private Intent started(View v) {
        v.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity bitacoraFoto(Intent intent) {
        // Asserts that the intent targets BitacoraFoto, then builds the screen from that same
        // intent so it receives the extras the click put in.
        assertEquals(BitacoraFoto.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BitacoraFoto.class, intent).setup().get();
    }

    /** The camera app writes its photo where EXTRA_OUTPUT points. */
    private void takePhoto(Activity a) {
        // Both permissions are granted first, so the camera button goes straight to the capture
        // intent instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.btn_abrir_camara).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The four bytes registered at the output URI become the photo's content, which is why the
        // uploads later report size 4.
        shadowOf(app.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
        // RESULT_OK comes with null data, as from a camera that wrote to EXTRA_OUTPUT, so the
        // screen must read the file from that URI.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void fixedButtonsWalkTheTripToItsDocument() {
        // At status 6 only btn1 is enabled.
        openViajes("6");
        int[] ids = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};
        // Four rounds: clicking button k+1 must enable the next button, disable itself and save
        // status k+1. For example, k=0 clicks btn1 and expects "1"; k=3 clicks btn4 and expects
        // "4", leaving btn5 for the document.
        for (int k = 0; k < 4; k++) {
            // Copied into a final local so the waitFor lambda can capture it.
            final int next = ids[k + 1];
            assertTrue(view(ids[k]).isEnabled());
            assertFalse(view(next).isEnabled());
            view(ids[k]).performClick();
            waitFor(() -> view(next).isEnabled());
            assertFalse(view(ids[k]).isEnabled());
            assertEquals(String.valueOf(k + 1), server.state().trip("1001").get("intStatusChofer"));
        }
        // btn5 posts no step; it opens the document screen.
        Activity foto = bitacoraFoto(started(view(R.id.btn5)));
        takePhoto(foto);
        assertEquals(View.VISIBLE, foto.findViewById(R.id.layoutFoto).getVisibility());
        foto.findViewById(R.id.btn_guardar).performClick();
        waitFor(foto::isFinishing);
        assertEquals("Viaje finalizado con éxito", ShadowToast.getTextOfLatestToast());
        Map<String, Object> trip = server.state().trip("1001");
        assertEquals("7", trip.get("intStatusChofer"));
        Map<String, Object> upload = server.state().uploads.get(0);
        // The attachment name stored on the trip must equal the uploaded file's name, which ties
        // the upload to the trip.
        assertEquals(trip.get("strAdjuntoEntrega"), upload.get("filename"));
        assertEquals(4, upload.get("size"));
        // Besides the file, the multipart form fields are checked: intOpcion must be 5.
        assertEquals("5", ((Map<?, ?>) upload.get("fields")).get("intOpcion"));

        // The reload sees status 7, so it shows tv_viajeInActivo and disables all five buttons.
        main.pause().resume();
        waitFor(() -> !view(R.id.btn5).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.tv_viajeInActivo).getVisibility());
        for (int id : ids) assertFalse(view(id).isEnabled());
    }

    @Test
    public void aSlowServerDoesNotHoldTheStepsScreen() throws Exception {
        // The screen first shows status 1, then the stub moves the trip to 2 behind it, so only
        // the reload on resume can reveal the change.
        openViajes("1");
        server.state().trip("1001").put("intStatusChofer", "2");
        try (SlowServer slow = new SlowServer()) {
            // Sends the reload's request to the slow server.
            session.crearPreferencia("LIGA_WS", slow.url() + "/ws/");
            // If the screen waits, its client sends the request dropped at 10 s once more: let that go too.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    slow.release();
                }
            }, 11000);
            // If resume() waited for the held request, slow.timedOut() would already be true when
            // it returns.
            main.pause().resume();
            assertFalse("waited for the server on the main thread", slow.timedOut());
            slow.release();
            // After release, status 2 arrives: btn3 becomes the enabled button and btn2 stays
            // disabled.
            waitFor(() -> view(R.id.btn3).isEnabled());
            assertFalse(view(R.id.btn2).isEnabled());
        }
    }

    @Test
    public void aStepNotSavedKeepsTheButtons() {
        openViajes("6");
        // With the trip gone, the save is answered with "El viaje no existe".
        server.state().trips.remove(server.state().trip("1001"));
        view(R.id.btn1).performClick();
        waitFor(() -> "El viaje no existe".equals(ShadowToast.getTextOfLatestToast()));
        // A step that was not saved must leave btn1 enabled and btn2 disabled, so the driver can
        // try again.
        assertTrue(view(R.id.btn1).isEnabled());
        assertFalse(view(R.id.btn2).isEnabled());

        // Nothing listens on port 1 of localhost, so the request fails and the generic error toast
        // is shown.
        session.crearPreferencia("LIGA_WS", "http://127.0.0.1:1/ws/");
        view(R.id.btn1).performClick();
        waitFor(() -> "Ocurrió un error, intenta de nuevo".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.btn1).isEnabled());
        assertFalse(view(R.id.btn2).isEnabled());
    }

    @Test
    public void theDocumentIsRequiredAndALateOrUnknownTripIsReported() {
        openViajes("4");
        Activity foto = bitacoraFoto(started(view(R.id.btn5)));
        // With no photo taken yet, saving is refused at once with a toast, before any request.
        foto.findViewById(R.id.btn_guardar).performClick();
        assertEquals("Primero toma una fotografía", ShadowToast.getTextOfLatestToast());

        takePhoto(foto);
        // With this limit the stub reports the finish as late, yet it still saves status 7.
        server.state().trip("1001").put("limite", "2026-01-01 00:00:00");
        foto.findViewById(R.id.btn_guardar).performClick();
        waitFor(() -> "El viaje se finalizó fuera de tiempo".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7", server.state().trip("1001").get("intStatusChofer"));

        // An unknown trip id makes the same save fail, and the screen must stay open.
        session.crearPreferencia("trip_id", "4040");
        foto.findViewById(R.id.btn_guardar).performClick();
        waitFor(() -> "El viaje no existe".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(foto.isFinishing());
    }

    /** The server-defined step at position k (scrolled into view). */
    private Button step(int k) {
        RecyclerView rv = (RecyclerView) view(R.id.recyclerBotonesDinamicos);
        // Scrolling first makes the RecyclerView bind a holder for position k; an unbound position
        // has none, and the lookup returns null.
        rv.scrollToPosition(k);
        waitFor(() -> rv.findViewHolderForAdapterPosition(k) != null);
        return (Button) rv.findViewHolderForAdapterPosition(k).itemView.findViewById(R.id.btnStopDinamico);
    }

    @Test
    public void serverDefinedStepsGoInOrderToTheDocument() {
        // stopsStatus makes the stub send server-defined steps, so Bitacora shows the RecyclerView
        // instead of the fixed buttons.
        server.state().stopsStatus = true;
        openViajes("6");
        assertEquals(View.GONE, view(R.id.layout_botonesAntiguos).getVisibility());
        // Seven items: the six steps clicked in the loop below, and the document step at position
        // 6.
        assertEquals(7, ((RecyclerView) view(R.id.recyclerBotonesDinamicos)).getAdapter().getItemCount());
        assertEquals("Llegada a Patio Escobedo", step(2).getText().toString());
        // Records the thread of each item change, in a list that is safe to add to from any
        // thread.
        List<Thread> redrawn = new CopyOnWriteArrayList<>();
        ((RecyclerView) view(R.id.recyclerBotonesDinamicos)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                redrawn.add(Thread.currentThread());
            }
        });

        // A step clicked out of order is refused on the device: the status and the trip's pasos
        // map both stay unchanged.
        step(2).performClick();
        assertEquals("No puedes saltar alguno de los pasos.", ShadowToast.getTextOfLatestToast());
        assertEquals("6", server.state().trip("1001").get("intStatusChofer"));
        assertTrue(((Map<?, ?>) server.state().trip("1001").get("pasos")).isEmpty());

        // Step k must finish before step k+1 is clicked; a finished step's label starts with a
        // check mark.
        for (int k = 0; k < 6; k++) {
            final int done = k;
            step(k).performClick();
            waitFor(() -> step(done).getText().toString().startsWith("\u2713"));
        }
        // Exactly one item change per step, and each of them ran on the main looper's thread.
        assertEquals(6, redrawn.size());
        for (Thread t : redrawn) assertEquals("step redrawn off the main thread", Looper.getMainLooper().getThread(), t);
        Map<String, Object> trip = server.state().trip("1001");
        // After the six steps the status is 4, and every stop of the trip has an arrival recorded.
        assertEquals("4", trip.get("intStatusChofer"));
        for (Map<String, Object> stop : StubState.stops(trip)) assertNotNull(stop.get("llegada"));

        // The last item opens the document screen; this time a PDF from the file picker is sent
        // instead of a photo.
        Activity foto = bitacoraFoto(started(step(6)));
        foto.findViewById(R.id.btn_abrir_app).performClick();
        Intent picker = shadowOf(foto).getNextStartedActivityForResult().intent;
        // The picker intent is a chooser; the intent it wraps asks for application/pdf.
        assertEquals("application/pdf", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri pdf = Uri.parse("content://com.android.providers.downloads.documents/document/cierre.pdf");
        // The eight characters of the PDF header become the file, matching the upload size of 8
        // checked below.
        shadowOf(app.getContentResolver()).registerInputStream(pdf, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        shadowOf(foto).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pdf));
        foto.findViewById(R.id.btn_guardar).performClick();
        waitFor(foto::isFinishing);
        assertEquals("7", trip.get("intStatusChofer"));
        assertTrue(String.valueOf(trip.get("strAdjuntoEntrega")).endsWith(".pdf"));
        assertEquals(8, server.state().uploads.get(0).get("size"));
    }

    @Test
    public void theEtaIsSetOnceThenLocked() {
        openViajes("2");
        Activity eta = Robolectric.buildActivity(EtaActivity.class, started(view(R.id.btn_fechaEta))).setup().get();
        // The ETA is loaded after the screen is up, so the date field stays empty until the answer
        // arrives.
        waitFor(() -> ((TextView) eta.findViewById(R.id.edt_fechaEta)).getText().length() > 0);
        assertEquals("2026-12-18", ((TextView) eta.findViewById(R.id.edt_fechaEta)).getText().toString());
        assertEquals("13:00:00", ((TextView) eta.findViewById(R.id.edt_horaEta)).getText().toString());

        // A day three days ahead is chosen; picking a new date clears the time field.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(eta, day);
        // %tF formats the Calendar as yyyy-MM-dd, the form the date field shows.
        String fecha = String.format("%tF", day);
        assertEquals(fecha, ((TextView) eta.findViewById(R.id.edt_fechaEta)).getText().toString());
        assertEquals("", ((TextView) eta.findViewById(R.id.edt_horaEta)).getText().toString());

        // 17:45 is shown in 12-hour form as 05:45 pm, but it is sent as 17:45:00.
        pickTime(eta, 17, 45);
        assertEquals("05:45 pm", ((TextView) eta.findViewById(R.id.edt_horaEta)).getText().toString());

        // Saving first asks for confirmation; the AlertDialog's positive button sends the ETA.
        eta.findViewById(R.id.btnGuardarEta).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "La información fue almacenada exitosamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(fecha + " 17:45:00", server.state().trip("1001").get("eta"));
        // With etaUpdated at 1, reopening the screen disables saving, shows tv_messageNoUpdate and
        // shows the saved time.
        assertEquals("1", server.state().trip("1001").get("etaUpdated"));

        Activity again = Robolectric.buildActivity(EtaActivity.class, started(view(R.id.btn_fechaEta))).setup().get();
        waitFor(() -> !again.findViewById(R.id.btnGuardarEta).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_messageNoUpdate).getVisibility());
        assertEquals("17:45:00", ((TextView) again.findViewById(R.id.edt_horaEta)).getText().toString());
    }

    /** The ETA screen of trip 1001 for driver 27, opened directly. */
    private Activity openEta() {
        // Built without an intent, the screen gets the trip and the driver only from these
        // preferences.
        session.crearPreferencia("trip_id", "1001");
        session.crearPreferencia("id_operador", "27");
        return Robolectric.buildActivity(EtaActivity.class).setup().get();
    }

    /** Picks the date in the ETA's calendar and then the hour in its clock. */
    private void pickEta(Activity eta, Calendar day, int hour, int minute) {
        pickDate(eta, day);
        pickTime(eta, hour, minute);
    }

    private void pickDate(Activity eta, Calendar day) {
        eta.findViewById(R.id.imgCalendario).performClick();
        // Idling the main looper lets the click show the DatePickerDialog before it is read as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the date listener has updated the fields before anyone asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickTime(Activity eta, int hour, int minute) {
        eta.findViewById(R.id.img_relojEta).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the time listener write the formatted hour before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLoadedEtaSavesAsShownAndAnotherMonthsSameDayTakesAnyHour() {
        Activity eta = openEta();
        waitFor(() -> ((TextView) eta.findViewById(R.id.edt_horaEta)).getText().length() > 0);
        // The loaded ETA is saved without changes and must reach the stub exactly as it was shown.
        eta.findViewById(R.id.btnGuardarEta).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1".equals(server.state().trip("1001").get("etaUpdated")));
        assertEquals("2026-12-18 13:00:00", server.state().trip("1001").get("eta"));

        // The same day number next month is not today: an hour earlier than now is a valid choice.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        Calendar day = Calendar.getInstance();
        do {
            // Setting day 1 before adding a month keeps add() from clamping the day. If today is
            // 31 January: 1 Jan becomes 1 Feb, and February has only 28 days, so the loop moves on
            // to 1 Mar; then the day is set to 31, giving 31 March.
            day.set(Calendar.DAY_OF_MONTH, 1);
            day.add(Calendar.MONTH, 1);
        } while (day.getActualMaximum(Calendar.DAY_OF_MONTH) < today);
        day.set(Calendar.DAY_OF_MONTH, today);
        // Midnight is chosen; it shows as 12:00 am.
        pickEta(eta, day, 0, 0);
        assertEquals("12:00 am", ((TextView) eta.findViewById(R.id.edt_horaEta)).getText().toString());
    }

    @Test
    public void theEtaScreenDoesNotWaitForTheServerOnTheMainThread() throws Exception {
        Activity eta;
        // The first slow server holds the initial load; the loading dialog must stay up until the
        // server is released.
        try (SlowServer slow = new SlowServer()) {
            session.crearPreferencia("BASE_URL", slow.url());
            eta = openEta();
            assertFalse("waited for the server on the main thread", slow.timedOut());
            Dialog loading = ShadowDialog.getLatestDialog();
            slow.release();
            waitFor(() -> !loading.isShowing());
        }
        // The second slow server holds the save of tomorrow at 9:30; once released, the save ends
        // in the error toast.
        try (SlowServer slow = new SlowServer()) {
            session.crearPreferencia("BASE_URL", slow.url());
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, 1);
            pickEta(eta, day, 9, 30);
            eta.findViewById(R.id.btnGuardarEta).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles so the confirmation's click handler has started the request before the check
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("waited for the server on the main thread", slow.timedOut());
            slow.release();
            waitFor(() -> "ERROR. Verifica que la información proporcionada sea correcta".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void theStopsListShowsTheTripsStops() {
        openViajes("1");
        Activity stops = Robolectric.buildActivity(StopsActivity.class, started(view(R.id.img_stopsBitacora))).setup().get();
        ListView list = stops.findViewById(R.id.lista_paradas);
        // Two stops; each item is one string of name, address and time joined by newlines.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Patio Escobedo\nAv. Las Torres 410, Escobedo, NL\n2026-12-16 10:00", list.getAdapter().getItem(0));
        assertTrue(String.valueOf(list.getAdapter().getItem(1)).startsWith("Aduana Nuevo Laredo"));
        assertEquals(View.GONE, stops.findViewById(R.id.txt_sin_paradas).getVisibility());

        // Started with a bare intent, without what the trip screen's intent carries, the list is
        // empty and the no-stops text shows.
        Activity none = Robolectric.buildActivity(StopsActivity.class, new Intent(app, StopsActivity.class)).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.txt_sin_paradas).getVisibility());
        assertEquals(0, ((ListView) none.findViewById(R.id.lista_paradas)).getAdapter().getCount());
    }

    @Test
    public void shortcutIconsOpenTheTripScreens() {
        openViajes("1");
        Object[][] icons = {{R.id.btn_fechaEta, EtaActivity.class}, {R.id.img_rutasBitacora, MapasActivity.class},
                {R.id.img_gasStations, GasStationsActivity.class}, {R.id.img_drivingDirections, DrivingDirectionsActivity.class},
                {R.id.img_stopsBitacora, StopsActivity.class}};
        // Each icon must be visible, enabled and start its own activity; pause().resume() between
        // clicks reloads the screen.
        for (Object[] icon : icons) {
            View v = view((Integer) icon[0]);
            assertEquals(View.VISIBLE, v.getVisibility());
            assertTrue(v.isEnabled());
            assertEquals(((Class<?>) icon[1]).getName(), started(v).getComponent().getClassName());
            main.pause().resume();
        }

        // With tipo_operador set to 1, the reload hides the gas stations and driving directions
        // icons, while the routes icon stays.
        session.crearPreferencia("tipo_operador", "1");
        main.pause().resume();
        assertEquals(View.GONE, view(R.id.img_gasStations).getVisibility());
        assertEquals(View.GONE, view(R.id.img_drivingDirections).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_rutasBitacora).getVisibility());
    }
}
