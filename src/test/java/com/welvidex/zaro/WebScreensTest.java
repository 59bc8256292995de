/*
 * Checks that the web screens, opened from the drawer, the trip screen or a notification, load the
 * expected page URL, then fetches each URL from the stub to confirm it serves that driver's or
 * trip's data. start signs in and waits for the notifications fragment. drawer, next and page then
 * open a screen, build the activity the app started and wait for its WebView's last loaded URL.
 * The WebView is found by walking the view tree, so no layout ids are needed. Further tests cover
 * the livestream permission requests, connection checks run off the main thread, and the offline
 * panel.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** The web screens: each loads its page for the driver or the trip, and the stub serves that page with its data. */
public class WebScreensTest extends AppTest {

    /**
     * Set by start(); drawer() works on its navigation view.
     */
    private MainActivity main;

    private void start() {
        main = startRegistered();
        // The drawer is used only once the notifications fragment is in content_frame.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Notificaciones);
    }

    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Builds the activity started last, checking its class. */
    private Activity next(Class<? extends Activity> cls) {
        // Takes the next intent from the application's queue of started activities, so next()
        // calls must follow the order in which screens were started.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static WebView webView(View v) {
        // Depth-first search that returns the first WebView under v, or null if there is none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                WebView w = webView(((ViewGroup) v).getChildAt(k));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static String loaded(View root) {
        // Null until the screen has asked its WebView to load a URL.
        return shadowOf(webView(root)).getLastLoadedUrl();
    }

    /** The page the screen loads once its background connection check has answered. */
    private String page(View root) {
        // Screens load only after their background connection check answers, so the URL can appear
        // later than setup().
        waitFor(() -> loaded(root) != null);
        return loaded(root);
    }

    /** The page the stub serves at url (status 200), which must show what. */
    private static void assertServes(String url, String what) throws Exception {
        // A real HTTP request from the test thread to the stub.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            // Copies chunks until read reports the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        String page = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // The failure message includes the whole page that was served.
        assertTrue(url + " lacks " + what + ": " + page, page.contains(what));
    }

    @Test
    public void drawerScreensLoadTheDriversPages() throws Exception {
        start();
        // Each row holds the drawer item, the class that must appear (an activity or a fragment),
        // the page path under /views/ or null for the report, and text the page must contain.
        String views = server.baseUrl() + "/views/";
        Object[][] screens = {
                {R.id.nav_estancias, StaysActivity.class, "trc_stays.php?driverId=27", "Patio Escobedo"},
                {R.id.nav_nomina, Nomina.class, "trc_payroll.php?driverId=27", "$4,500.00"},
                {R.id.nav_nomina2, Nomina2Activity.class, "trc_payroll_week.php?driverId=27", "$9,100.00"},
                {R.id.nav_nomina_desglose, NominaDesglose.class, "trc_payroll_detail.php?driverId=27", "$3,000.00"},
                {R.id.nav_EditProfile, ActualizarInformacionActivity.class, "trc_update_profile.php?driverId=27", "B-4471920"},
                {R.id.nav_ChangeSeal, ChangeSealActivity.class, "trc_change_seal.php?driverId=27", "S-88812"},
                {R.id.nav_TrailerIssues, TrailerIssuesActivity.class, "trc_trailer_issues.php?driverId=27", "Luz de freno izquierda fundida"},
                {R.id.nav_UnitIssues, UnitIssuesActivity.class, "trc_unit_issues.php?driverId=27", "Fuga de aire en la suspensión"},
                {R.id.nav_UnitDriverReports, UnitDriverReportsActivity.class, "trc_driver_reports.php?driverId=27", "Falla de caja C-2201"},
                {R.id.nav_stopsAvailable, StopsAvailableActivity.class, "trc_stops_available.php?driverId=27", "Parador Sabinas"},
                {R.id.nav_dot, DOTActivity.class, "trc_dot.php?driverId=27", "2028-05-31"},
                {R.id.nav_ContactsDirectory, ContactsDirectoryActivity.class, "trc_contact_directory.php?apiKey=YOUR_API_KEY", "Laura Méndez"},
                {R.id.nav_entregasATiempo, EntregasATiempoActivity.class, null, "Juan Pérez (27): 3 de 4 a tiempo"},
        };
        for (Object[] s : screens) {
            drawer((Integer) s[0]);
            View root;
            // Activities are built from the started intent; fragments are waited for in
            // content_frame.
            if (Activity.class.isAssignableFrom((Class<?>) s[1])) {
                root = next((Class<? extends Activity>) s[1]).getWindow().getDecorView();
            } else {
                waitFor(() -> ((Class<?>) s[1]).isInstance(main.getFragmentManager().findFragmentById(R.id.content_frame)));
                root = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
            }
            String url = page(root);
            // The report page's URL is compared as a whole, then pointed at the stub by replacing
            // its host prefix.
            if (s[2] == null) {
                // The report's host is the reports_host setting; the test's stub listens on another port.
                String host = app.getString(R.string.reports_host);
                assertEquals(host + "/u/0/reporting/19i0wOCmYYEGAsmqzUi1jxZSZgIuhkRuA/page/H6RVB?s=pv1vZ4X6rcY"
                        + "&params=%7B%22df4%22:%22include%25EE%2580%25801%25EE%2580%2580IN%25EE%2580%258027%22%7D", url);
                // Keeps the path and query after the host, so the stub is asked for the same
                // report.
                url = server.baseUrl() + url.substring(host.length());
            } else {
                assertEquals(views + s[2], url);
            }
            assertServes(url, (String) s[3]);
        }
    }

    @Test
    public void livestreamAsksForCameraAndMicrophoneFirst() throws Exception {
        start();
        drawer(R.id.nav_teamStreaming);
        Activity live = next(LivestreamActivity.class);
        // Before the permissions are granted, the screen loads nothing and asks for audio and
        // camera, in that order.
        assertNull(loaded(live.getWindow().getDecorView()));
        String[] asked = shadowOf(live).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO + "," + Manifest.permission.CAMERA, String.join(",", asked));

        shadowOf(app).grantPermissions(asked);
        // Delivers both grants through the callback with request code 100; only after that does
        // the page load.
        live.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        String url = page(live.getWindow().getDecorView());
        // The expected URL keeps a slash after the driver id, and the stub still serves channel 27
        // for it.
        assertEquals(server.baseUrl() + "/views/channels.php?driverId=27/", url);
        assertServes(url, "tu canal: canal-27");
    }

    @Test
    public void tripScreenAndNotificationOpenTheTripsRoutePages() throws Exception {
        // The trip is set to status 2 before sign-in, so the Viajes screen loads it at that step.
        server.state().trip("1001").put("intStatusChofer", "2");
        start();
        String route = server.baseUrl() + "/views/trc_route_";
        drawer(R.id.nav_viajes);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Bitacora);
        Object[][] fromTrip = {
                {R.id.img_rutasBitacora, MapasActivity.class, "map.php?tripId=1001", "Aduana Nuevo Laredo"},
                {R.id.img_gasStations, GasStationsActivity.class, "gas_stations.php?tripId=1001", "Estación Salinas Victoria"},
                {R.id.img_drivingDirections, DrivingDirectionsActivity.class, "driving_directions.php?tripId=1001/", "Continúa a Patio Escobedo"},
        };
        for (Object[] s : fromTrip) {
            View icon = main.findViewById((Integer) s[0]);
            assertEquals(View.VISIBLE, icon.getVisibility());
            // The icon is enabled by hand so the click works whatever state the trip loaded in.
            icon.setEnabled(true);
            icon.performClick();
            String url = page(next((Class<? extends Activity>) s[1]).getWindow().getDecorView());
            assertEquals(route + s[2], url);
            assertServes(url, (String) s[3]);
        }

        drawer(R.id.nav_notificaciones);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Notificaciones);
        ListView inbox = main.findViewById(R.id.listView1);
        waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() > 0);
        // Builds each row and clicks the one whose txtId shows 1.
        for (int p = 0; p < inbox.getAdapter().getCount(); p++) {
            View row = inbox.getAdapter().getView(p, null, inbox);
            if (((TextView) row.findViewById(R.id.txtId)).getText().toString().equals("1")) inbox.performItemClick(row, p, p);
        }
        // The detail screen's map and directions buttons must open the same route pages as the
        // trip icons.
        Activity detail = next(NotificacionesInterior.class);
        detail.findViewById(R.id.btnMaps).performClick();
        assertEquals(route + "map.php?tripId=1001", page(next(MapasActivity.class).getWindow().getDecorView()));
        detail.findViewById(R.id.btnDirections).performClick();
        assertEquals(route + "driving_directions.php?tripId=1001/",
                page(next(DrivingDirectionsActivity.class).getWindow().getDecorView()));
    }

    @Test
    public void livestreamStopsAskingOnceDeniedForGood() {
        session.crearPreferencia("id_operador", "27");
        Activity live = Robolectric.buildActivity(LivestreamActivity.class).setup().get();
        // The first request is kept so that, after the denial, the test can check that no newer
        // request replaced it.
        ShadowActivity.PermissionsRequest asked = shadowOf(live).getLastRequestedPermission();
        // "Don't ask again": the system answers every new request at once with a denial.
        live.onRequestPermissionsResult(100, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // assertSame holds only if no new permission request was recorded after the denial.
        assertSame("asked again after a denial for good", asked, shadowOf(live).getLastRequestedPermission());
    }

    @Test
    public void screensCheckTheConnectionInTheBackground() {
        session.crearPreferencia("id_operador", "27");
        session.crearPreferencia("trip_id", "1001");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        for (Class<? extends Activity> cls : new Class[]{ContactsDirectoryActivity.class, DrivingDirectionsActivity.class,
                EntregasATiempoActivity.class, GasStationsActivity.class, MapasActivity.class, LivestreamActivity.class,
                StaysActivity.class}) {
            // Background tasks wait until the screen is up.
            CountDownLatch up = new CountDownLatch(1);
            // Runs each AsyncTask on its own thread, held until the latch opens. A screen that
            // checked the connection on the main thread would load its page before countDown().
            ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
                try {
                    up.await();
                } catch (InterruptedException e) {
                    return;
                }
                task.run();
            }).start());
            View root = Robolectric.buildActivity(cls).setup().get().getWindow().getDecorView();
            // Nothing is loaded yet, because the background work is still held.
            assertNull(cls.getSimpleName() + " pinged on the main thread", loaded(root));
            up.countDown();
            page(root);
            // Once the held check is let through, the page loads and the WebView is visible.
            assertEquals(View.VISIBLE, webView(root).getVisibility());
        }
    }

    @Test
    public void offlineScreensShowTheirPanel() {
        session.crearPreferencia("id_operador", "27");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after each offline start.
        NetworkInfo online = cm.getActiveNetworkInfo();
        for (Class<? extends Activity> cls : new Class[]{ContactsDirectoryActivity.class, StaysActivity.class}) {
            // With no active network, the screen must show the offline panel, hide the WebView and
            // load nothing.
            shadowOf(cm).setActiveNetworkInfo(null);
            Activity a = Robolectric.buildActivity(cls).setup().get();
            View root = a.getWindow().getDecorView();
            View panel = a.findViewById(R.id.linearLayoutSinConexion);
            waitFor(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, webView(root).getVisibility());
            assertNull(loaded(root));

            shadowOf(cm).setActiveNetworkInfo(online);
            a.findViewById(R.id.btnRefreshLayout).performClick();
            // Refresh either reloads in place or finishes and restarts the activity; in the second
            // case the new activity is built from its started intent.
            if (a.isFinishing()) {
                a = next(cls);
                root = a.getWindow().getDecorView();
            }
            assertTrue(page(root).startsWith(server.baseUrl() + "/views/"));
            assertEquals(View.GONE, a.findViewById(R.id.linearLayoutSinConexion).getVisibility());
        }
    }
}
