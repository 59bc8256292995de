/*
 * Drives the crossing flow against the test server's state: a crossing notification is confirmed
 * so its id lands in the session, the Cruces fragment's five step buttons are clicked in order,
 * and CruceFoto finishes the crossing with a scanned PDF or a camera photo. Each step is checked
 * in three places: the button's enabled state and drawable, the session flags, and the crossing
 * record held by the server. The helpers share the main activity and the fragment view through
 * fields, so openCruces must run before btn or image. next consumes the application's queued
 * activity starts one at a time, in the order the app made them. Other tests cover refusals for a
 * missing or unknown crossing, the SOS countdown against a slow backend, and the store links for
 * the helper apps.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import zaro.stub.StubState;

/** Crossings ("Cruces"): accepting crossing 501, its four steps, and finishing it with the scanned PDF. */
public class CrossingsTest extends AppTest {

    /**
     * Package of the scanner app, used to register a launchable activity for it, to build the
     * authority of the content Uri it hands back, and to check its store link.
     */
    private static final String SCANNER = "com.intsig.camscanner";
    /**
     * Set by acceptCrossing or startRegistered; openCruces reads the drawer and the fragment
     * manager through it.
     */
    private MainActivity main;
    /**
     * Reassigned on each openCruces call, so btn and image always read the newest fragment's view
     * rather than a destroyed one.
     */
    private View cruces;

    /**
     * Returns the live record map with id "501", not a snapshot: tests read its status fields
     * after each action and can also put values into it, as the late-finish test does with limite.
     */
    private Map<String, Object> crossing() {
        return StubState.find(server.state().crossings, "id", "501");
    }

    /** Drawer item Cruces; returns the fragment's view once resumed. */
    private View openCruces() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cruces, 0);
        // Requiring isResumed as well as the type means the view returned below belongs to a
        // fragment that has finished starting, not one still being attached.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Cruces
                && main.getFragmentManager().findFragmentById(R.id.content_frame).isResumed());
        // The assignment both stores the view in the field and returns it.
        return cruces = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private ImageView btn(int n) {
        // Maps the 1-based step number to its button id, so n = 1 gives btn1 and n = 5 gives btn5;
        // any n outside 1..5 throws ArrayIndexOutOfBoundsException.
        return cruces.findViewById(new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5}[n - 1]);
    }

    private int image(int n) {
        // The shadow records which drawable resource the button's image was inflated from, so the
        // result can be compared directly with R.drawable constants.
        return shadowOf(btn(n).getDrawable()).getCreatedFromResId();
    }

    private <T extends Activity> T next(Class<T> cls) {
        // Takes the next activity start recorded on the application and removes it from the queue.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Builds the activity from that same intent and runs it through setup (create, start,
        // resume), so the screen sees exactly the extras the app sent.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The inbox's crossing notification (6, tipo 4) confirmed: idCruce stored, crossing confirmed. */
    private void acceptCrossing() {
        // tapRow returns the intent produced by tapping inbox row "6"; that intent is then used to
        // build the detail screen.
        main = startRegistered();
        Activity detail = Robolectric.buildActivity(NotificacionesInterior.class, tapRow(main, "6")).setup().get();
        detail.findViewById(R.id.btnConfirmar).performClick();
        // The detail screen closes itself once the confirmation has gone through, so the session
        // and server checks below are only meaningful after this wait.
        waitFor(detail::isFinishing);
        assertEquals("501", session.getPreferencia("idCruce"));
        // The server marks the accepted crossing with driver status "6" before any step is taken.
        assertEquals("6", crossing().get("intStatusChofer"));
    }

    @Test
    public void crossingWalksFromAcceptanceThroughItsStepsToTheScannedDocument() throws Exception {
        // Only the first button is on and shows its active image after acceptance.
        acceptCrossing();
        openCruces();
        assertTrue(btn(1).isEnabled());
        assertEquals(R.drawable.zaro_bot_llegar_origen_act, image(1));
        // flags[n-1] is the session flag that step n sets, and active[n-1] is the image step n+1
        // shows once it turns on. For n = 1: clicking btn1 turns btn2 on with the cargando_origen
        // image, sets llegar_origen to "1", and the server status becomes "1".
        String[] flags = {"llegar_origen", "cargando_origen", "llegar_destino", "descargando_destino"};
        int[] active = {R.drawable.zaro_bot_cargando_origen_act, R.drawable.zaro_bot_llegar_destino_act,
                R.drawable.zaro_bot_descargando_destino_act, R.drawable.zaro_bot_finalizar_viaje_act};
        for (int n = 1; n <= 4; n++) {
            // Copy into an effectively final variable so the lambda below can capture it.
            final int step = n;
            btn(n).performClick();
            // The following button turning on is the sign the step has been recorded; the checks
            // below depend on it.
            waitFor(() -> btn(step + 1).isEnabled());
            assertFalse(btn(n).isEnabled());
            assertEquals(active[n - 1], image(n + 1));
            assertEquals("1", session.getPreferencia(flags[n - 1]));
            assertEquals(String.valueOf(n), crossing().get("intStatusChofer"));
        }
        // Comparing lists checks both which steps the server recorded under pasos and the order of
        // its keys, 1 through 4.
        assertEquals(Arrays.asList("1", "2", "3", "4"), Arrays.asList(((Map<?, ?>) crossing().get("pasos")).keySet().toArray()));
        // A fresh screen rebuilds the same state from the stored flags.
        openCruces();
        // Only the last button is live after the rebuild, so the screen does not depend on the
        // previous view's state.
        assertFalse(btn(4).isEnabled());
        assertTrue(btn(5).isEnabled());

        btn(5).performClick();
        // The fifth button opens the finishing screen.
        CruceFoto foto = next(CruceFoto.class);
        // The scanner app is on the device: the scan button opens it in its own task.
        ComponentName scanner = new ComponentName(SCANNER, SCANNER + ".Main");
        // Registering the activity alone is not enough; the launcher filter below makes the
        // package manager report the scanner as launchable, which is what switches the button from
        // its store link to opening the app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, launcher);
        foto.findViewById(R.id.btn_abrir_app).performClick();
        // The scan button starts the scanner's launcher activity itself.
        assertEquals(scanner, shadowOf(app).getNextStartedActivity().getComponent());
        // fotoDeDonde records where the document will come from; installHelpersOpenTheStorePages
        // shows it stays "" when the scanner is absent.
        assertEquals("3", session.getPreferencia("fotoDeDonde"));

        // The scanner app hands the PDF back as a content Uri: the host delivers it to the app's share target.
        byte[] bytes = "%PDF-1.4 pedimento 501\n%%EOF\n".getBytes("UTF-8");
        Uri pdf = Uri.parse("content://" + SCANNER + ".provider/cruce_501.pdf");
        // The content resolver serves exactly these bytes for the Uri, so the copy can be compared
        // byte for byte later.
        shadowOf(app.getContentResolver()).registerInputStream(pdf, new java.io.ByteArrayInputStream(bytes));
        // setPackage limits resolution to this app, so whichever of its activities declares it
        // accepts a shared PDF is chosen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, pdf);
        ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
        assertNotNull("no activity takes a shared PDF", target);
        // The receiving activity is loaded by the name the package manager resolved; it is
        // expected to start CruceFoto with a pdfPath extra.
        Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), send).setup();
        CruceFoto conPdf = next(CruceFoto.class);
        // The shared stream must have been copied into a local file whose path travels as pdfPath,
        // with identical bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(conPdf.getIntent().getStringExtra("pdfPath")).toPath()));
        assertEquals(View.VISIBLE, conPdf.findViewById(R.id.layoutFoto).getVisibility());

        conPdf.findViewById(R.id.btn_guardar).performClick();
        waitFor(conPdf::isFinishing);
        // The first CruceFoto is used only for its resources; it resolves the same string the
        // second one shows.
        assertEquals(foto.getString(R.string.viaje_finalizado_exito), ShadowToast.getTextOfLatestToast());
        // Status "7" marks the crossing as finished on the server.
        assertEquals("7", crossing().get("intStatusChofer"));
        // The newest upload is the last one appended to the server's list.
        Map<String, Object> upload = server.state().uploads.get(server.state().uploads.size() - 1);
        assertEquals("strAdjuntoViaje", upload.get("field"));
        // The finishing upload is sent with option "5" among its form fields.
        assertEquals("5", ((Map<?, ?>) upload.get("fields")).get("intOpcion"));
        assertArrayEquals(bytes, (byte[]) upload.get("bytes"));
        // Finishing resets every step flag to "0", which is why the fresh screen below has no step
        // to resume.
        for (String f : flags) {
            assertEquals("0", session.getPreferencia(f));
        }
        // The stored crossing id is reset to "0", not cleared.
        assertEquals("0", session.getPreferencia("idCruce"));
        // With the crossing done every button is off again.
        openCruces();
        for (int n = 1; n <= 5; n++) {
            assertFalse(btn(n).isEnabled());
        }
    }

    @Test
    public void crossingEndsWithACameraPhoto() {
        // Installs HostMedia, which later answers the camera intent through shoot.
        HostMedia.install();
        // With the camera permission denied, the camera button has to ask for it before the camera
        // can be started.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        acceptCrossing();
        openCruces();
        for (int n = 1; n <= 4; n++) {
            final int step = n;
            btn(n).performClick();
            waitFor(() -> btn(step + 1).isEnabled());
        }
        btn(5).performClick();
        CruceFoto foto = next(CruceFoto.class);
        // The camera is asked for once the driver allows it.
        foto.findViewById(R.id.btn_abrir_camara).performClick();
        // The permission request shows up as an activity started for result with the
        // request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(foto).getNextStartedActivityForResult().intent.getAction());
        String[] asked = shadowOf(foto).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // Granting first keeps the platform's permission check consistent with the granted result
        // delivered on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 is delivered by hand, standing in for the system dialog's answer.
        foto.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // shoot returns the capture intent the screen started after the grant.
        Intent shot = HostMedia.shoot(foto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        assertEquals(View.VISIBLE, foto.findViewById(R.id.layoutFoto).getVisibility());
        // A second photo is refused with the otra_foto toast while one is already taken.
        foto.findViewById(R.id.btn_abrir_camara).performClick();
        assertEquals(app.getString(R.string.otra_foto), ShadowToast.getTextOfLatestToast());

        foto.findViewById(R.id.btn_guardar).performClick();
        waitFor(foto::isFinishing);
        assertEquals("7", crossing().get("intStatusChofer"));
        Map<String, Object> upload = server.state().uploads.get(server.state().uploads.size() - 1);
        // The uploaded file name equals the name of the file the camera was told to write via
        // EXTRA_OUTPUT.
        assertEquals(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getName(), upload.get("filename"));
        assertEquals("5", ((Map<?, ?>) upload.get("fields")).get("intOpcion"));
        assertEquals("0", session.getPreferencia("idCruce"));
    }

    @Test
    public void stepsNeedAKnownCrossing() {
        main = startRegistered();
        // An empty crossing id leaves every button off.
        session.crearPreferencia("idCruce", "");
        openCruces();
        for (int n = 1; n <= 5; n++) {
            assertFalse(btn(n).isEnabled());
        }
        // A non-empty id the server does not know enables the first button.
        session.crearPreferencia("idCruce", "777");
        openCruces();
        btn(1).performClick();
        // The server's answer for an unknown crossing arrives as the viaje_no_existe toast.
        waitFor(() -> main.getString(R.string.viaje_no_existe).equals(ShadowToast.getTextOfLatestToast()));
        // The refused step leaves the flag at "" (not "0" or "1"), the first button stays on and
        // the second stays off.
        assertEquals("", session.getPreferencia("llegar_origen"));
        assertTrue(btn(1).isEnabled());
        assertFalse(btn(2).isEnabled());
    }

    @Test
    public void sosCountdownSendsWithoutWaitingForTheServer() throws Exception {
        // Location permission and an enabled GPS provider let the panic action go ahead to the
        // send.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = startRegistered();
        openCruces();
        try (SlowServer slow = new SlowServer()) {
            // BASE_URL is pointed at a server that holds its answer until release is called.
            session.crearPreferencia("BASE_URL", slow.url());
            // The options menu and its panic item are waited for, since they may not exist yet
            // when the fragment opens.
            waitFor(() -> shadowOf(main).getOptionsMenu() != null && shadowOf(main).getOptionsMenu().findItem(R.id.btnPanicoFragments) != null);
            shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.btnPanicoFragments, 0);
            Dialog sos = ShadowDialog.getLatestDialog();
            // Advancing the main looper's clock by six seconds runs the SOS countdown through to
            // its send.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // timedOut reports whether the slow server's request was waited on; false shows the
            // main thread moved on without it, and the dialog is closed.
            assertFalse("waited for the server on the main thread", slow.timedOut());
            assertFalse(sos.isShowing());
            slow.release();
            // Once released, the test expects exactly this error text as the latest toast.
            waitFor(() -> "Ha ocurrido un error: sin respuesta del servidor".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** CruceFoto opened with a PDF, for the crossing in idCruce; saves and waits for the toast. */
    private String finish(String idCruce, boolean conPdf) throws Exception {
        // The crossing id is set before the screen is built.
        session.crearPreferencia("idCruce", idCruce);
        Intent i = new Intent(app, CruceFoto.class);
        if (conPdf) {
            // A minimal PDF header is written to the cache directory so the screen has a document
            // path to send.
            File pdf = new File(app.getCacheDir(), "cruce.pdf");
            Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes("UTF-8"));
            i.putExtra("pdfPath", pdf.getPath());
        }
        CruceFoto foto = Robolectric.buildActivity(CruceFoto.class, i).setup().get();
        // Resetting after setup counts only the toasts caused by the save click.
        ShadowToast.reset();
        foto.findViewById(R.id.btn_guardar).performClick();
        // Waits until more than one toast has been shown since the reset, or the screen finishes,
        // then reports the latest toast.
        waitFor(() -> ShadowToast.shownToastCount() > 1 || foto.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void finishingRefusesWithoutCrossingOrDocumentAndReportsTheServerCodes() throws Exception {
        // Id "0" is refused with no_viaje_activo even though a PDF is present.
        assertEquals(app.getString(R.string.no_viaje_activo), finish("0", true));
        // A known crossing without a document is refused with tomar_foto.
        assertEquals(app.getString(R.string.tomar_foto), finish("501", false));
        assertEquals(app.getString(R.string.viaje_no_existe), finish("777", true));
        // A limit in the past makes the server answer that the crossing was not finished on time.
        crossing().put("limite", "2020-01-01 00:00:00");
        assertEquals(app.getString(R.string.viaje_finaliza_no_a_tiempo), finish("501", true));
        // After the late refusal the stored crossing id is still "501".
        assertEquals("501", session.getPreferencia("idCruce"));
    }

    @Test
    public void installHelpersOpenTheStorePages() {
        CruceFoto foto = Robolectric.buildActivity(CruceFoto.class, new Intent(app, CruceFoto.class)).setup().get();
        foto.findViewById(R.id.btn_instalar).performClick();
        // With the spinner at its initial position the install button only shows the appsAinstalar
        // toast.
        assertEquals(app.getString(R.string.appsAinstalar), ShadowToast.getTextOfLatestToast());
        ((Spinner) foto.findViewById(R.id.spinner)).setSelection(2);
        foto.findViewById(R.id.btn_instalar).performClick();
        // Spinner position 2 sends the driver to a file manager's store page.
        assertEquals(Uri.parse("market://details?id=com.smartwho.SmartFileManager"), shadowOf(app).getNextStartedActivity().getData());
        // Without the scanner app, its button sends the driver to its store page.
        foto.findViewById(R.id.btn_abrir_app).performClick();
        assertEquals(app.getString(R.string.instalar_app_cam), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("market://details?id=" + SCANNER), shadowOf(app).getNextStartedActivity().getData());
        // Without the scanner installed, fotoDeDonde stays "".
        assertEquals("", session.getPreferencia("fotoDeDonde"));
    }
}
