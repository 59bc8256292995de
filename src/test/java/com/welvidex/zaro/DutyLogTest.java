/*
 * Exercises the duty-status log through its screens and its local BD database. The drawer test
 * walks a single sequence: driving, resting and not-driving are clicked in turn, with
 * startedMinutesAgo backdating the open row between clicks so the closed rows hold 30 and 45
 * minutes. The list and month views are then opened from the same fragment and checked against
 * those rows, including a long-press delete. open consumes the application's next started
 * activity, so it must follow the click that started it.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.welvidex.BD.BD;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The duty-status log from the drawer, its list and its month view. */
public class DutyLogTest extends AppTest {

    @Test
    public void dutyLogFromTheDrawer() {
        MainActivity main = startRegistered();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_bitacora, 0);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BitacoraEstado);
        Fragment estado = main.getFragmentManager().findFragmentById(R.id.content_frame);
        View manejo = estado.getView().findViewById(R.id.manejo);
        View descanso = estado.getView().findViewById(R.id.descanso);
        View noManejo = estado.getView().findViewById(R.id.noManejo);
        // The alarm shadow lets the test read the reminders the log schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

        // Driving on an empty log: the one-minute reminder is armed.
        manejo.performClick();
        waitFor(() -> !manejo.isEnabled());
        // The repeating interval is 60000 ms, one minute.
        assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // Backdating the open driving row makes the next click close it with 30 full minutes.
        startedMinutesAgo(30);
        descanso.performClick();
        // Only the current state's button is disabled, so the previous one comes back on.
        waitFor(() -> !descanso.isEnabled() && manejo.isEnabled());
        startedMinutesAgo(45);
        noManejo.performClick();
        waitFor(() -> !noManejo.isEnabled() && descanso.isEnabled());
        // opcionBitacora "4" is the value stored for the not-driving state.
        assertEquals("4", session.getPreferencia("opcionBitacora"));
        estado.getView().findViewById(R.id.cancelar).performClick();
        // Cancelling removes every scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The list: newest first, the closed rows with their minutes.
        estado.getView().findViewById(R.id.ver).performClick();
        ListView list = open(BitacoraLista.class).findViewById(R.id.listView1);
        // The three rows are newest first: the open not-driving row with no minutes yet, then rest
        // at 45 and driving at 30.
        assertEquals(3, list.getCount());
        assertEquals("Minutos: ", text(list, 0, R.id.minutosBitacora));
        assertEquals("Minutos: 45, 0 horas", text(list, 1, R.id.minutosBitacora));
        assertEquals("Minutos: 30, 0 horas", text(list, 2, R.id.minutosBitacora));
        // The oldest, closed row has an end time after the "Fin: " label.
        assertFalse(text(list, 2, R.id.finBitacora).equals("Fin: "));
        // The start labels are kept so the month view can be checked against them.
        List<String> starts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            starts.add(text(list, i, R.id.inicioBitacora));
        }

        // A long press deletes the row, from the log and from the screen.
        String deleted = text(list, 1, R.id.id);
        // The listener is called directly with a freshly built row view for position 1 and id 1.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        assertEquals(2, list.getCount());
        // The delete reaches the database as well as the adapter.
        assertEquals(2, new BD(app).getAllBitacoras().size());
        assertFalse(deleted.equals(text(list, 1, R.id.id)));
        // starts is kept in step with the list after the deletion.
        starts.remove(1);

        // The month view shows this month's rows.
        estado.getView().findViewById(R.id.test).performClick();
        ListView month = open(Calendario.class).findViewById(R.id.lista_calendario);
        // Rows started in an earlier month are excluded, so the expected count is computed from
        // the start labels instead of fixed; near a month boundary it can be less than two.
        String thisMonth = "Inicio: " + new SimpleDateFormat("yyyy-MM").format(new Date());
        int expected = 0;
        for (String start : starts) {
            expected += start.startsWith(thisMonth) ? 1 : 0;
        }
        assertEquals(expected, month.getCount());
        for (int i = 0; i < month.getCount(); i++) {
            // Every row the month view shows must be one of the remaining rows.
            assertTrue(starts.contains(text(month, i, R.id.inicioBitacora)));
        }
    }

    @Test
    public void aTimeWindowCountsOnlyItsOwnMinutes() {
        BD bd = new BD(app);
        // One driving row of 120 minutes, from 08:00 to 10:00.
        bd.insertarBitacora("1", "2026-03-02 08:00:00", "2026-03-02 10:00:00", "120", false);

        // A window from 07:00 to 09:00 holds one hour of the 08:00-10:00 driving.
        assertEquals(60, bd.getMinutosEstadoFecha("1", "2026-03-02 07:00:00", "2026-03-02 09:00:00"));
    }

    @Test
    public void theBackupLogScreenOpens() {
        android.app.Activity host = Robolectric.buildActivity(Calendario.class).setup().get();
        // commitNow adds the fragment synchronously inside a Calendario activity, so its view
        // exists on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new BitacoraRepaldo()).commitNow();
        assertTrue(host.findViewById(R.id.btn1).isEnabled());
    }

    /** The host's clock: the open row began that many minutes ago. */
    private void startedMinutesAgo(int minutes) {
        // The long multiplication avoids int overflow, and one extra second keeps whole minutes
        // from rounding down; for 30 the start is 1,801,000 ms before now.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L - 1000));
        BD bd = new BD(app);
        // max(intId) selects the newest row, the one still open.
        bd.getWritableDatabase().execSQL("UPDATE bitacora SET dteFechaInicio = ? WHERE intId = (SELECT max(intId) FROM bitacora)", new Object[]{start});
        bd.close();
    }

    private android.app.Activity open(Class<? extends android.app.Activity> cls) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row view on each call, so rows are
        // never recycled between reads.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
