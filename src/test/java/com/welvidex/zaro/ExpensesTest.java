/*
 * Covers adding expenses to trip 1001 and the Gastos list whose title carries the trip's total.
 * openNuevo starts the app, waits for the trip, opens Gastos at a total of 1500.00 and opens
 * GastoNuevo from "+"; fill and save then drive the form. Each outcome is checked on screen, in
 * the toast and in the test server's expense and upload lists. Ticket photos come through
 * HostMedia's camera and gallery answers. Other tests cover the form's refusals, unreadable
 * images, a recreate during a held load, and an unknown trip.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.welvidex.adapters.MyAdapterGastos;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Expenses ("Gastos") of trip 1001: the list with its total, and adding one with or without a ticket photo. */
public class ExpensesTest extends AppTest {

    /**
     * Set by openNuevo or startRegistered; openGastos reads the drawer, list and title through it.
     */
    private MainActivity main;
    /**
     * The form screen that fill and save act on.
     */
    private GastoNuevo nuevo;

    @Before
    public void hostParts() {
        // Runs before every test, so the camera and gallery helpers are always available.
        HostMedia.install();
    }

    /** Drawer item Gastos; waits for the list and returns the title (with the total). */
    private String openGastos() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gastos, 0);
        // Waiting for the adapter as well as the fragment means the list has loaded before the
        // title is read.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Gastos
                && ((ListView) main.findViewById(R.id.listView1)).getAdapter() instanceof MyAdapterGastos);
        // The title holds the total in parentheses, e.g. "Gastos(1500.00)".
        return main.getTitle().toString();
    }

    /** The app started with trip 1001 active, Gastos open, then "+" opens GastoNuevo. */
    private void openNuevo() {
        main = startRegistered();
        // The active trip id is stored only after startup, so the total would not be for trip 1001
        // before this.
        waitFor(() -> "1001".equals(session.getPreferencia("trip_id")));
        assertEquals("Gastos(1500.00)", openGastos());
        main.findViewById(R.id.btnAdd).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(GastoNuevo.class.getName(), i.getComponent().getClassName());
        nuevo = Robolectric.buildActivity(GastoNuevo.class, i).setup().get();
    }

    private void fill(int tipo, String nombre, String monto) {
        ((Spinner) nuevo.findViewById(R.id.spinner1)).setSelection(tipo);
        // Idling the main looper after the selection lets the spinner's selection listener run
        // before the text is set; position 6 is what shows layout_otro.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) nuevo.findViewById(R.id.txt_gasto_nombre)).setText(nombre);
        ((EditText) nuevo.findViewById(R.id.txt_monto)).setText(monto);
    }

    /** Saves; returns the toast once the screen closes (or the reply's toast when it stays). */
    private String save() {
        // Resetting first means the wait counts only toasts caused by this save.
        ShadowToast.reset();
        nuevo.findViewById(R.id.btn_guardar).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    private Map<String, Object> lastExpense() {
        // The newest expense is the last one appended to the server's list.
        return server.state().expenses.get(server.state().expenses.size() - 1);
    }

    @Test
    public void expenseWithoutPhotoIsListedInTheTotal() {
        openNuevo();
        // Position 6 needs a name typed in, and it is sent as tipo "7"; the other tests show
        // position 1 sent as "2".
        fill(6, "Lavado de caja", "250");
        assertEquals(View.VISIBLE, nuevo.findViewById(R.id.layout_otro).getVisibility());
        assertEquals(app.getString(R.string.gasto_agregado), save());
        assertTrue(nuevo.isFinishing());
        Map<String, Object> e = lastExpense();
        assertEquals("1001", e.get("viaje"));
        assertEquals("7", e.get("tipo"));
        assertEquals("Lavado de caja", e.get("strNombreGasto"));
        // No photo means an empty ticket field.
        assertEquals("", e.get("ticket"));
        // The total rises by the new amount: 1500 + 250 = 1750.00.
        assertEquals("Gastos(1750.00)", openGastos());
        ListView list = main.findViewById(R.id.listView1);
        // The new expense is at position 1 of the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Lavado de caja", ((TextView) row.findViewById(R.id.txtNombreGasto)).getText().toString());
        assertEquals("$250", ((TextView) row.findViewById(R.id.txtMontoGasto)).getText().toString());
    }

    @Test
    public void expenseWithCameraTicketIsUploadedAndViewable() throws Exception {
        openNuevo();
        nuevo.findViewById(R.id.btn_foto).performClick();
        // shoot returns the capture intent the screen started and answers it.
        Intent shot = HostMedia.shoot(nuevo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The photo is the file the camera was told to write through EXTRA_OUTPUT.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(View.VISIBLE, nuevo.findViewById(R.id.layoutFoto).getVisibility());
        // Only one photo an expense.
        nuevo.findViewById(R.id.btn_foto).performClick();
        assertEquals(app.getString(R.string.otra_foto), ShadowToast.getTextOfLatestToast());
        // The preview opens the photo full screen.
        nuevo.findViewById(R.id.imgView).performClick();
        Intent ver = shadowOf(app).getNextStartedActivity();
        // The preview passes the photo's path in the "Imagen" extra.
        assertEquals(photo.getPath(), ver.getStringExtra("Imagen"));
        ImageView imagen = Robolectric.buildActivity(ActivityImagen.class, ver).setup().get().findViewById(R.id.imagen);
        assertNotNull(imagen.getDrawable());

        // With no name typed, position 1 takes the name "Diesel"; the total becomes 1500 + 300.50
        // = 1800.50.
        fill(1, "", "300.50");
        assertEquals(app.getString(R.string.gasto_agregado), save());
        Map<String, Object> e = lastExpense();
        assertEquals("2", e.get("tipo"));
        assertEquals("Diesel", e.get("strNombreGasto"));
        // The expense carries driver id "27" along with the trip.
        assertEquals("27", e.get("driverId"));
        Map<String, Object> upload = server.state().uploads.get(server.state().uploads.size() - 1);
        assertEquals(photo.getName(), upload.get("filename"));
        assertEquals("strAdjuntoViaje", upload.get("field"));
        // The local photo file is gone after the upload.
        assertFalse(photo.exists());
        assertEquals("Gastos(1800.50)", openGastos());
    }

    @Test
    public void expenseWithGalleryTicketIsUploadedAndViewable() throws Exception {
        openNuevo();
        nuevo.findViewById(R.id.btnAbrirGaleriaGastos).performClick();
        // peek leaves the start queued; the gallery button starts a chooser that wraps an
        // ACTION_PICK intent in EXTRA_INTENT.
        Intent chooser = shadowOf(nuevo).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The gallery answers with the Uri of a JPEG file.
        HostMedia.answer(nuevo, new Intent().setData(HostMedia.file("ticket.jpg", HostMedia.jpeg())));
        assertEquals(View.VISIBLE, nuevo.findViewById(R.id.layoutFoto).getVisibility());
        // The preview opens the ticket that will be sent, the media store's copy.
        nuevo.findViewById(R.id.imgView).performClick();
        Intent ver = shadowOf(app).getNextStartedActivity();
        // The preview path points to an existing file.
        assertTrue(new File(ver.getStringExtra("Imagen")).isFile());
        ImageView imagen = Robolectric.buildActivity(ActivityImagen.class, ver).setup().get().findViewById(R.id.imagen);
        assertNotNull(imagen.getDrawable());
        // Position 4 takes the name "Casetas"; 1500 + 120 = 1620.00.
        fill(4, "", "120");
        assertEquals(app.getString(R.string.gasto_agregado), save());
        assertEquals("Casetas", lastExpense().get("strNombreGasto"));
        // A gallery ticket makes the ticket field non-empty.
        assertFalse("".equals(lastExpense().get("ticket")));
        assertEquals("Gastos(1620.00)", openGastos());
    }

    @Test
    public void savingRefusesWhatTheFormLacks() {
        openNuevo();
        // The server's count before the refused saves shows that none of them posted.
        int before = server.state().expenses.size();
        fill(0, "", "100");
        // Position 0 is refused as no type chosen.
        assertEquals(app.getString(R.string.selecciona_tipo_gasto), save());
        fill(2, "", "100");
        // Position 2 without a photo asks for a ticket.
        assertEquals(app.getString(R.string.agregar_ticket), save());
        fill(6, "", "100");
        // Position 6 without a name asks for one.
        assertEquals(app.getString(R.string.escribe_nombre_gasto), save());
        fill(5, "", "");
        // An empty amount is refused last.
        assertEquals(app.getString(R.string.escribe_monto), save());
        assertEquals(before, server.state().expenses.size());
        assertFalse(nuevo.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a stream that cannot be opened decodes to null, as on a phone
    public void galleryImageThatCannotBeOpenedIsReported() {
        openNuevo();
        nuevo.findViewById(R.id.btnAbrirGaleriaGastos).performClick();
        ShadowToast.reset();
        // The Uri names a file that does not exist in the app's files directory.
        HostMedia.answer(nuevo, new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "borrada.jpg"))));
        assertEquals(app.getString(R.string.ocurrio_error), ShadowToast.getTextOfLatestToast());
        // The photo area stays hidden after the failed pick.
        assertEquals(View.GONE, nuevo.findViewById(R.id.layoutFoto).getVisibility());
    }

    @Test
    public void cameraPhotoThatCannotBeReadIsReportedAndNotSent() {
        openNuevo();
        int before = server.state().expenses.size();
        // The camera app answers RESULT_OK but leaves no photo where it was told to write it.
        nuevo.findViewById(R.id.btn_foto).performClick();
        Intent shot = shadowOf(nuevo).peekNextStartedActivityForResult().intent;
        // Deleting the file the camera was pointed at leaves nothing to read when the answer
        // comes.
        new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        // A null result intent is delivered, with the photo missing.
        HostMedia.answer(nuevo, null);
        fill(1, "", "300");
        // The missing photo surfaces only at save, as ocurrio_error, and no expense is posted.
        assertEquals(app.getString(R.string.ocurrio_error), save());
        assertEquals(before, server.state().expenses.size());
        assertFalse(nuevo.isFinishing());
    }

    @Test
    public void turningThePhoneWhileTheListLoadsEndsTheOldLoadQuietly() throws Exception {
        main = startRegistered();
        waitFor(() -> "1001".equals(session.getPreferencia("trip_id")));
        // A backend that holds its answer (an empty list) until the test lets it go.
        CountDownLatch gate = new CountDownLatch(1);
        // Port 0 on the loopback address lets the system pick a free port.
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", x -> {
            try {
                // The handler waits up to ten seconds for the gate before answering.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // answer now
            }
            // An empty items list is the held reply.
            byte[] body = "{\"items\":[]}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        // A cached pool lets other requests be served while one handler is held at the gate.
        held.setExecutor(Executors.newCachedThreadPool());
        held.start();
        try {
            // LIGA_WS is pointed at the held server, so the Gastos load waits on it.
            session.crearPreferencia("LIGA_WS", "http://127.0.0.1:" + held.getAddress().getPort() + "/ws/");
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gastos, 0);
            waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Gastos);
            // The fragment is kept so its load can be checked after it has been replaced.
            Gastos gastos = (Gastos) main.getFragmentManager().findFragmentById(R.id.content_frame);
            // The driver turns the phone while the list loads: screen and fragment are made anew.
            main.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // After the recreate the old fragment is no longer added to an activity.
            assertFalse(gastos.isAdded());
            // Releasing the gate lets the old load receive its reply after its fragment is gone.
            gate.countDown();
            // data is the fragment's load task; the test waits for it to finish rather than
            // cancelling it.
            waitFor(() -> gastos.data.getStatus() == AsyncTask.Status.FINISHED);
            // AsyncTask marks a task whose doInBackground threw as cancelled.
            assertFalse("the old load crashed", gastos.data.isCancelled());
        } finally {
            // Counting down again covers a failure before the release, so the handler thread is
            // not held for its full ten seconds; stop(0) closes the server without delay.
            gate.countDown();
            held.stop(0);
        }
    }

    @Test
    public void unknownTripListsNothingAndRefusesTheExpense() {
        openNuevo();
        // Trip id 4040 is one the server does not know.
        session.crearPreferencia("trip_id", "4040");
        fill(5, "", "80");
        // The server's refusal for the unknown trip is shown as this exact text, and the form
        // stays open.
        assertEquals("No es posible procesar tu solicitud debido a que no tienes un viaje activo", save());
        assertFalse(nuevo.isFinishing());
        ShadowToast.reset();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gastos, 0);
        // Opening Gastos for the unknown trip shows the no_tienes_gastos toast instead of a list.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.no_tienes_gastos), ShadowToast.getTextOfLatestToast());
    }
}
