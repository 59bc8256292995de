/*
 * Drives the QR validation of trip "1001" through MainActivity under Robolectric, and checks both
 * the app's screens and the fake server's record of the trip. Each test starts a registered
 * session, confirms the trip in the inbox and opens EscanearQR from the drawer. It then feeds
 * codes through scan, which wraps each code in a zxing Result with the server's qrPrefix and
 * accepts a given number of confirmation dialogs. Results are read from the fragment's views and
 * from the trip map's qrValidado and intStatusChofer entries.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** QR validation: the trip confirmed in the inbox opens the scanner, its three codes validate it. */
public class QrTest extends AppTest {

    /**
     * Each test assigns this first through startRegistered; content, view and openScanner all read
     * through it, so none of them can run before that.
     */
    private MainActivity main;

    /**
     * This is the fragment now in content_frame. Tests compare it by type and by identity to
     * follow screen changes.
     */
    private Fragment content() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Selects the drawer's QR item and waits for EscanearQR to take the content frame. The trip
     * must be confirmed first: before that, the same item leaves Notificaciones in place, as the
     * first test shows.
     */
    private EscanearQR openScanner() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_qr, 0);
        waitFor(() -> content() instanceof EscanearQR);
        return (EscanearQR) content();
    }

    /** The camera reads a code: the scanner hands it to the fragment, the driver accepts the dialog(s). */
    private void scan(EscanearQR qr, String code, int dialogs) {
        // The server's prefix is added here, so callers pass only the part after it. The raw bytes
        // and result points are left null.
        qr.handleResult(new Result(server.state().qrPrefix + code, null, null, BarcodeFormat.QR_CODE));
        // Each round clicks the positive button of the latest dialog, then idles the main looper
        // so that its work runs before the next dialog is read. The tests pass 2 for the tractor
        // code and 1 for the document or trailer.
        for (int i = 0; i < dialogs; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches the current content fragment, so after a screen change it finds views in the new
     * fragment.
     */
    private View view(int id) {
        return content().getView().findViewById(id);
    }

    /**
     * The tests write to this map before starting (tripType, intStatusChofer) and read it
     * afterwards, so it serves as the server's record of the trip.
     */
    private Map<String, Object> trip() {
        return server.state().trip("1001");
    }

    @Test
    public void threeCodesValidateTheTripAndStartIt() {
        main = startRegistered();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_qr, 0);
        assertTrue(content() instanceof Notificaciones);  // closed until a trip is confirmed
        confirmTrip(main);
        // Confirming sets intStatusChofer to "6", the same value the skip test writes directly to
        // begin from a confirmed trip.
        assertEquals("6", trip().get("intStatusChofer"));

        EscanearQR qr = openScanner();
        // The host's permission dialog: the camera is granted when asked.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // The permission request arrives as an activity started for result. Granting CAMERA on the
        // shadow application, then returning RESULT_OK with the names and results extras, replays
        // the host's answer. After that, a ZXingScannerView must be the first child of
        // frame_camara.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(((ViewGroup) view(R.id.frame_camara)).getChildAt(0) instanceof ZXingScannerView);

        // The document is the trip's bol, known from the inbox: the driver scans tractor and trailer.
        assertEquals("BOL-1001", session.getPreferencia("bol"));
        // The bol preference already holds the document, so the first scan is the tractor "105"
        // with two dialogs, after which tv_accion asks for the trailer.
        scan(qr, "105", 2);
        assertEquals("en Caja", ((TextView) view(R.id.tv_accion)).getText().toString());
        scan(qr, "C-2201", 1);
        // The trailer takes one dialog. Validation then completes asynchronously, so the test
        // waits for btn_iniciarViaje before checking the result image and qrValidado.
        waitFor(() -> view(R.id.btn_iniciarViaje).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.img_resultado).getVisibility());
        assertNotNull(trip().get("qrValidado"));

        view(R.id.btn_iniciarViaje).performClick();
        waitFor(() -> content() instanceof Bitacora);
        // Starting the trip opens Bitacora and sets the confirmar preference to "".
        assertEquals("", session.getPreferencia("confirmar"));
    }

    @Test
    public void wrongTractorIsRefusedAndCanBeScannedAgain() {
        // Granting CAMERA before startup means no permission request has to be answered, unlike in
        // the first test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = startRegistered();
        confirmTrip(main);
        EscanearQR qr = openScanner();
        // Tractor "999" still gets both dialogs and the trailer is still scanned. The mismatch
        // shows only at the end: the incorrect image appears, btn_iniciarViaje stays gone, and the
        // trip has no qrValidado.
        scan(qr, "999", 2);
        scan(qr, "C-2201", 1);
        waitFor(() -> view(R.id.imgResultado_incorrecto).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.btn_iniciarViaje).getVisibility());
        assertNull(trip().get("qrValidado"));

        // Scanning again starts from the document: the three codes of the trip validate it.
        view(R.id.btn_continuar).performClick();
        // btn_continuar puts in a fresh EscanearQR, hence the identity check against qr.
        waitFor(() -> content() instanceof EscanearQR && content() != qr);
        EscanearQR again = (EscanearQR) content();
        assertTrue(((ViewGroup) view(R.id.frame_camara)).getChildAt(0) instanceof ZXingScannerView);
        // This time the document is scanned through the camera first, with one dialog, and then
        // the tractor and trailer.
        scan(again, "BOL-1001", 1);
        scan(again, "105", 2);
        scan(again, "C-2201", 1);
        waitFor(() -> view(R.id.btn_iniciarViaje).getVisibility() == View.VISIBLE);
        assertNotNull(trip().get("qrValidado"));
    }

    @Test
    public void withoutTheInboxsBolTheDocumentIsScannedFirstAndAShortCodeIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = startRegistered();
        confirmTrip(main);
        EscanearQR qr = openScanner();
        session.crearPreferencia("bol", "");                                    // the inbox gave no bol
        // This raw code lacks the qrPrefix that scan would add, and the fragment answers with the
        // invalid-result toast.
        qr.handleResult(new Result("BOL-1001", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Resultado de QR inválido o vacio", ShadowToast.getTextOfLatestToast());
        // With the prefix added, the document is accepted and the flow continues as in the first
        // test.
        scan(qr, "BOL-1001", 1);
        scan(qr, "105", 2);
        assertEquals("en Caja", ((TextView) view(R.id.tv_accion)).getText().toString());
        scan(qr, "C-2201", 1);
        waitFor(() -> view(R.id.btn_iniciarViaje).getVisibility() == View.VISIBLE);
        assertNotNull(trip().get("qrValidado"));
    }

    @Test
    public void tripWithoutTrailerValidatesAfterTheTractor() {
        // tripType 2 is set on the server's trip before startup. With it, the tractor takes a
        // single dialog and validation ends without a trailer scan.
        trip().put("tripType", 2);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = startRegistered();
        confirmTrip(main);
        EscanearQR qr = openScanner();
        scan(qr, "105", 1);
        waitFor(() -> view(R.id.btn_iniciarViaje).getVisibility() == View.VISIBLE);
        assertNotNull(trip().get("qrValidado"));
    }

    @Test
    public void skipButtonOfAConfirmedTripOpensTheValidatedState() {
        // Writing "6" marks the trip confirmed without confirmTrip, so the inbox shows btnSkip
        // once it has loaded.
        trip().put("intStatusChofer", "6");
        main = startRegistered();
        waitFor(() -> content() instanceof Notificaciones);
        Fragment inbox = content();
        waitFor(() -> inbox.getView().findViewById(R.id.btnSkip).getVisibility() == View.VISIBLE);
        inbox.getView().findViewById(R.id.btnSkip).performClick();
        waitFor(() -> content() instanceof EscanearQR);
        // Skip must open a new fragment. The validated image shows, and nothing is added to
        // frame_camara, so btn_iniciarViaje can be pressed at once.
        assertNotSame(inbox, content());
        assertEquals(View.VISIBLE, view(R.id.img_resultado).getVisibility());
        assertEquals(0, ((ViewGroup) view(R.id.frame_camara)).getChildCount());

        view(R.id.btn_iniciarViaje).performClick();
        waitFor(() -> content() instanceof Bitacora);
    }
}
