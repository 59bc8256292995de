/*
 * Drives the HR request screen that the main activity's drawer opens: it picks a request type in
 * the spinner, picks dates in date picker dialogs and sends. It then checks the last request
 * recorded by the stub server and the history page loaded in a WebView. The open helper starts the
 * main activity once per test, and each call after that reuses it to open a fresh request screen
 * from the intent the drawer records. Most helpers idle the main looper for a fixed stretch of
 * simulated time so that clicks, dialogs and snackbars settle before the next assertion.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.Scanner;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** HR requests (vacation, rest day, permit) from the drawer, and their history page. */
public class HrRequestTest extends AppTest {

    /**
     * Null until the first open() call; later calls in the same test reuse it, so the tour
     * preference and the stub's records carry from one request screen to the next.
     */
    private MainActivity main;

    /** Opens (from the start, the first time) the drawer's request screen once its types are loaded. */
    private AppCompatActivity open() {
        if (main == null) main = startRegistered();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_vacationRequest, 0);
        AppCompatActivity a = Robolectric.buildActivity(VacacionesActivity.class, next(VacacionesActivity.class)).setup().get();
        Spinner types = a.findViewById(R.id.spinnerVacaciones);
        // The screen is handed back only once its spinner holds four entries, so type() can then
        // select by description.
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 4);
        return a;
    }

    private Intent next(Class<?> screen) {
        // Drains the application's queue of started intents and drops any that are for other
        // screens; consumed intents are gone for later calls, and an empty queue ends in an
        // AssertionError.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /**
     * Runs the main looper's tasks that fall due within 100 ms of simulated time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void type(Activity a, String description) {
        Spinner types = a.findViewById(R.id.spinnerVacaciones);
        // The loop does not stop at the first match: with duplicate descriptions the last one is
        // selected, and with no match the selection stays as it was.
        for (int k = 0; k < types.getCount(); k++) {
            if (types.getItemAtPosition(k).equals(description)) types.setSelection(k);
        }
        idle();
    }

    /** Taps a date button; returns the picker it shows. */
    private static DatePickerDialog picker(AppCompatActivity a, int button) {
        a.findViewById(button).performClick();
        idle();
        // The dialog is reached through the fragment tagged "datePicker"; if the tap showed no
        // such fragment, this throws a NullPointerException.
        return (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
    }

    private static void choose(DatePickerDialog picker, LocalDate date) {
        // LocalDate months run 1 to 12 and DatePicker months run 0 to 11; for example, 20 December
        // becomes updateDate(year, 11, 20).
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static LocalDate day(long millis) {
        // Turns a picker's min or max instant into a calendar day in the default zone, so a bound
        // can be compared with a LocalDate.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate shown(DatePickerDialog picker) {
        // Adds 1 to the picker's 0-based month to undo the shift made in choose().
        return LocalDate.of(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth() + 1, picker.getDatePicker().getDayOfMonth());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown; it is then taken off, so that the next one need not wait behind it. */
    private static String snackbar(Activity a) {
        // One full second lets the snackbar appear and its text view attach before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = text(a, com.google.android.material.R.id.snackbar_text);
        // The grandparent of the text view is the bar that gets detached.
        ViewGroup bar = (ViewGroup) a.findViewById(com.google.android.material.R.id.snackbar_text).getParent().getParent();
        ((ViewGroup) bar.getParent()).removeView(bar);
        idle();
        return shown;
    }

    private static void send(Activity a) {
        a.findViewById(R.id.btnEnviarPermisos).performClick();
    }

    /** The tour overlay shown over the screen, or null. */
    private static MaterialShowcaseView tour(Activity a) {
        // Only the decor view's direct children are searched for the overlay.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int k = 0; k < decor.getChildCount(); k++) {
            if (decor.getChildAt(k) instanceof MaterialShowcaseView) return (MaterialShowcaseView) decor.getChildAt(k);
        }
        return null;
    }

    private static String tourText(MaterialShowcaseView tour) {
        // Reads the overlay's first child as the step's text view.
        return ((TextView) tour.getChildAt(0)).getText().toString();
    }

    private void assertSent(Activity a, int type, LocalDate from, LocalDate to, String comment) {
        // Finishing the screen is taken as the sign that the send went through; the toast and the
        // stub's record are checked only after that.
        waitFor(a::isFinishing);
        assertEquals("Tu solicitud fue enviada correctamente.", ShadowToast.getTextOfLatestToast());
        // The last entry in the stub's list is the most recent send.
        Map<String, Object> r = server.state().hrRequests.get(server.state().hrRequests.size() - 1);
        assertEquals("27", r.get("driverId"));
        // Both sides pass through String.valueOf, so the stored id matches whether it was kept as
        // a number or as text.
        assertEquals(String.valueOf(type), String.valueOf(r.get("requestTypeId")));
        assertEquals(from.toString(), r.get("initialDate"));
        assertEquals(to.toString(), r.get("endDate"));
        assertEquals(comment, r.get("comment"));
    }

    @Test
    public void sendsAVacationAndARestDayAndSeesThemInTheHistory() throws Exception {
        AppCompatActivity a = open();
        // The first visit shows the tour; one click moves it to the start-date step, and the
        // preference is then "VISTO".
        waitFor(() -> tour(a) != null);
        assertTrue(tourText(tour(a)).contains("Selecciona aquí el tipo de vacaciones"));
        tour(a).performClick();
        waitFor(() -> tour(a) != null && tourText(tour(a)).equals("Después, selecciona la fecha de inicio..."));
        assertEquals("VISTO", session.getPreferencia("tour_vacaciones"));

        type(a, "Vacaciones");
        // The end date button stays disabled until a start date is chosen.
        assertFalse(a.findViewById(R.id.img_endDateBtn).isEnabled());
        DatePickerDialog start = picker(a, R.id.img_initialDateBtn);
        // "Today" is the start picker's minimum date rather than the clock; from is today+10 and
        // to is from+6, so a 1 March minimum gives 11 to 17 March.
        LocalDate today = day(start.getDatePicker().getMinDate());
        LocalDate from = today.plusDays(10), to = from.plusDays(6);
        choose(start, from);
        assertEquals(from.toString(), text(a, R.id.edt_initialDate));
        DatePickerDialog end = picker(a, R.id.img_endDateBtn);
        // The end picker cannot go before the chosen start.
        assertEquals(from, day(end.getDatePicker().getMinDate()));
        choose(end, to);
        ((EditText) a.findViewById(R.id.edtComentario)).setText("Boda de mi hermana");
        send(a);
        assertSent(a, 1, from, to, "Boda de mi hermana");

        // A rest day ends 5 to 14 days after it starts: from 20 December, 25 December to 3 January.
        AppCompatActivity b = open();
        // Gives a tour the time to appear; none does, because the preference was set on the first
        // visit.
        idle();
        assertEquals(null, tour(b));
        type(b, "Descanso");
        // The year + 1 keeps both dates in the future; 20 December + 14 days is 3 January of the
        // next year, which is the window's upper bound.
        LocalDate restFrom = LocalDate.of(today.getYear() + 1, 12, 20), restTo = LocalDate.of(today.getYear() + 2, 1, 3);
        choose(picker(b, R.id.img_initialDateBtn), restFrom);
        DatePickerDialog window = picker(b, R.id.img_endDateBtn);
        // The end picker opens on start + 5, 25 December, which is also its minimum.
        assertEquals(restFrom.plusDays(5), shown(window));
        assertEquals(restFrom.plusDays(5), day(window.getDatePicker().getMinDate()));
        assertEquals(restTo, day(window.getDatePicker().getMaxDate()));
        choose(window, restTo);
        send(b);
        assertSent(b, 2, restFrom, restTo, "");

        AppCompatActivity c = open();
        c.findViewById(R.id.btnWebViewSolicitudesRealizadas).performClick();
        // The history screen is built from the intent that its button started.
        Activity history = Robolectric.buildActivity(SolicitudesRealizadasActivity.class, next(SolicitudesRealizadasActivity.class)).setup().get();
        WebView web = history.findViewById(R.id.contactsDirectoryWebView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page's URL carries the driver id 27, the same id that assertSent expects.
        assertEquals(server.baseUrl() + "/views/trc_requests_rh.php?driverId=27", url);
        String page;
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole stream as a single token.
            page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The page is passed as the assertion message, so a failure prints what was served.
        assertTrue(page, page.contains("<td>Vacaciones</td><td>" + from + "</td><td>" + to + "</td><td>Boda de mi hermana</td>"));
        assertTrue(page, page.contains("<td>Descanso</td><td>" + restFrom + "</td><td>" + restTo + "</td>"));
    }

    @Test
    public void refusesARequestWithoutTypeOrDates() {
        AppCompatActivity a = open();
        DatePickerDialog start = picker(a, R.id.img_initialDateBtn);
        // A start date is set but no type, so the type check is the one that refuses the send.
        choose(start, day(start.getDatePicker().getMinDate()).plusDays(3));
        send(a);
        assertEquals("Por favor indica si lo que deseas solicitar son Vacaciones, Descanso o un Permiso.", snackbar(a));

        // Picking a type cleared the start date, as the next line asserts, so the next send fails
        // on the dates instead.
        type(a, "Permiso");
        assertEquals("", text(a, R.id.edt_initialDate));
        send(a);
        assertEquals("Verifica que los campos de fecha inicial y fecha final no estén vacíos.", snackbar(a));
        assertFalse(a.isFinishing());
        // Neither refused send reached the stub.
        assertTrue(server.state().hrRequests.isEmpty());
    }

    @Test
    public void aSlowTypesServerNeitherHoldsNorBreaksTheScreen() throws Exception {
        // A first visit loads the types; on the next one the types server hangs.
        Robolectric.buildActivity(VacacionesActivity.class).setup();
        // The session's BASE_URL is pointed at the slow server only after a first visit has
        // already loaded the types.
        try (SlowServer slow = new SlowServer()) {
            session.crearPreferencia("BASE_URL", slow.url());
            AppCompatActivity a = Robolectric.buildActivity(VacacionesActivity.class).setup().get();
            // The check runs before release(), so a setup() that had waited for the reply would
            // show up here.
            assertFalse("waited for the server on the main thread", slow.timedOut());
            // Lets the held request finish before the screen is used.
            slow.release();

            // No types came: the end date and send buttons still answer.
            DatePickerDialog start = picker(a, R.id.img_initialDateBtn);
            LocalDate from = day(start.getDatePicker().getMinDate()).plusDays(3);
            choose(start, from);
            // With no type loaded, the end picker opens on the start date itself, not on start +
            // 5.
            assertEquals(from, shown(picker(a, R.id.img_endDateBtn)));
            send(a);
            assertEquals("Por favor indica si lo que deseas solicitar son Vacaciones, Descanso o un Permiso.", snackbar(a));
            assertFalse(a.isFinishing());
        }
    }
}
