/*
 * Robolectric tests that open the cash advance and diesel screens from MainActivity's drawer
 * against the stub server, then type a card, pick a date or change the driver id, and check the
 * toasts, screen text and stub state. A MainActivity is built lazily on the first drawer call of
 * each test and reused for later calls. Setting id_operador to 99 changes the driver id the
 * screens send, and the tests expect the error texts that follow. The last test moves the seeded
 * driver to another branch and expects a toast and no started activity.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import zaro.stub.StubState;

/** Cash advance card and diesel performance, from the drawer (the seeded driver 27 is tipo_operador "2"). */
public class CashAdvanceDieselTest extends AppTest {

    /**
     * Null until the first drawer() call; JUnit makes a new instance per test, so each test starts
     * its own MainActivity.
     */
    private MainActivity main;

    /** Opens a drawer item of MainActivity and returns the activity it started, or null. */
    private Intent drawer(int item) {
        if (main == null) {
            main = startRegistered();
            // Waits until the inbox fragment is in place, so the drawer acts on a finished start.
            waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Notificaciones);
            while (shadowOf(app).getNextStartedActivity() != null) ; // the inbox's permission requests
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Null when the drawer item only shows a toast, as otherDriversGetAToastInstead expects.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens AgregarCuentasActivity from the cash advance screen's register button. */
    private Activity agregarCuentas(Activity details) {
        details.findViewById(R.id.btnAgregarTarjetaEFS).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals("B1", next.getStringExtra("TipoOperador"));
        return Robolectric.buildActivity(AgregarCuentasActivity.class, next).setup().get();
    }

    private void save(Activity a, String card) {
        ((EditText) a.findViewById(R.id.textInputClabeEFS)).setText(card);
        a.findViewById(R.id.btn_guardarCuenta).performClick();
    }

    @Test
    public void registersTheTypedCardAndShowsIt() {
        ActivityController<CashAdvanceDetailsActivity> details =
                Robolectric.buildActivity(CashAdvanceDetailsActivity.class, drawer(R.id.nav_cashAdvance)).setup();
        TextView tarjeta = (TextView) details.get().findViewById(R.id.tvTarjetaEFS);
        assertEquals("No tienes una tarjeta EFS registrada.", tarjeta.getText().toString());
        Activity a = agregarCuentas(details.get());
        // The host's text recognizer is not operational: the capture button leaves the typed way.
        a.findViewById(R.id.btnCapturarTarjeta).performClick();
        assertFalse(a.isFinishing());

        save(a, "7083 1234 5678");
        // Twelve digits fall short of the 19 the message asks for, so the screen toasts and the
        // stub records no card.
        assertEquals("Debes ingresar los 19 números de tu tarjeta del efs.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().cards.isEmpty());

        // Exactly 19 digits pass the check, and the screen closes once the stub has stored the
        // card.
        save(a, "7083123456789012345");
        waitFor(a::isFinishing);
        assertEquals("Datos actualizados", ShadowToast.getTextOfLatestToast());
        Map<String, Object> card = server.state().cards.get(0);
        // Compared as text, whether the stub stores the driver id as a number or a string.
        assertEquals("27", String.valueOf(card.get("driverId")));
        assertEquals("7083123456789012345", card.get("card"));
        // The pause and resume cycle is what refreshes the card text checked next.
        details.pause().resume();
        assertEquals("Tarjeta EFS registrada: 7083123456789012345", tarjeta.getText().toString());
    }

    @Test
    public void aRefusedCardKeepsTheScreenOpen() {
        Activity a = agregarCuentas(Robolectric.buildActivity(CashAdvanceDetailsActivity.class, drawer(R.id.nav_cashAdvance)).setup().get());
        session.crearPreferencia("id_operador", "99");
        save(a, "7083123456789012");
        waitFor(() -> "Ha ocurrido un error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The empty preference shows the refused card was not kept locally either.
        assertEquals("", session.getPreferencia("tarjeta_EFS_cash_advance"));
        assertTrue(server.state().cards.isEmpty());
    }

    @Test
    public void showsTheTrucksDieselRecordsOfAChosenDate() {
        Activity d = Robolectric.buildActivity(DieselActivity.class, drawer(R.id.nav_Diesel)).setup().get();
        TextView registros = (TextView) d.findViewById(R.id.tvRegistrosDiesel);
        // The first load fills the text before the date changes, so the later wait sees the new
        // records.
        waitFor(() -> registros.length() > 0);

        d.findViewById(R.id.btnFechaDiesel).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months count from zero, so month index 11 shows as 12 in the text checked below.
        picker.updateDate(2026, 11, 16);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> registros.getText().toString().contains("Millas"));

        assertEquals("Fecha: 2026-12-16", ((TextView) d.findViewById(R.id.tvFechaDiesel)).getText().toString());
        // The second stub record of truck 105 is the one on the chosen date.
        Map<String, Object> r = StubState.all(server.state().diesel, "truck", "105").get(1);
        assertEquals("2026-12-16", r.get("date"));
        assertEquals("Tanque de combustible: " + r.get("fuelTank") + "\nÚltima actualización: " + r.get("lastUpdated")
                + "\nRendimiento: " + r.get("dieselPerformance") + "\nMillas: " + r.get("totalMiles")
                + "\nDiesel consumido estacionado: " + r.get("fuelConsumedParked")
                + "\nDiesel consumido total: " + r.get("totalFuelConsumed") + "\nHoras apagado: " + r.get("hoursOff")
                + "\nHoras estacionado: " + r.get("hoursParked"), registros.getText().toString());
    }

    @Test
    public void aFailedDieselCallSaysSo() {
        Intent next = drawer(R.id.nav_Diesel);
        // Set after the drawer opens but before the screen is built, so only the diesel call uses
        // the changed id.
        session.crearPreferencia("id_operador", "99");
        Activity d = Robolectric.buildActivity(DieselActivity.class, next).setup().get();
        TextView registros = (TextView) d.findViewById(R.id.tvRegistrosDiesel);
        waitFor(() -> registros.length() > 0);
        assertEquals("No se pudo obtener el rendimiento de diesel.", registros.getText().toString());
    }

    @Test
    public void otherDriversGetAToastInstead() {
        // Changing the stub driver's intSucursal makes the drawer refuse both screens.
        server.state().driver("27").put("intSucursal", "1");
        for (int item : new int[]{R.id.nav_cashAdvance, R.id.nav_Diesel}) {
            // Reset so each item's toast is checked on its own and not left over from the previous
            // item.
            ShadowToast.reset();
            assertNull(drawer(item));
            assertEquals("Próximamente para operadores mexicanos", ShadowToast.getTextOfLatestToast());
        }
    }
}
