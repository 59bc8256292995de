/*
 * Follows a first start. launch() leads to Registrate, which only with both consent boxes ticked
 * sends the push token to the stub and opens MainActivity. The inbox then greets the driver and
 * lists exactly the notifications seeded for driver 27, and a later launch goes straight to
 * MainActivity. The second test ticks one box only: nothing starts, registrado stays empty and the
 * stub holds no token.
 */
package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cloudpush.CloudPush;
import zaro.stub.StubState;

public class StartTest extends AppTest {

    @Test
    public void registersOnceThenStartsOnTheInbox() {
        Intent next = launch();
        assertEquals(Registrate.class.getName(), next.getComponent().getClassName());
        Registrate reg = Robolectric.buildActivity(Registrate.class, next).setup().get();
        assertEquals("Juan Pérez López", ((TextView) reg.findViewById(R.id.txt_nombre)).getText().toString());

        ((CheckBox) reg.findViewById(R.id.avisoPrivacidadCheckBox)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.politicasPrivacidadCheckBox)).setChecked(true);
        reg.findViewById(R.id.btn_guardar).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The token the app keeps in its own preferences file must be the one the stub recorded
        // for driver 27.
        String token = app.getSharedPreferences("com.welvidex.zaro.firebase", 0).getString("com.welvidex.zaro.firebase.token", "");
        assertEquals(token, server.state().driver("27").get("token"));

        // A push arriving while registering is shown.
        CloudPush.deliver(app, "Viaje 1001 asignado");
        waitFor(() -> "Nuevo mensaje: Viaje 1001 asignado".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TextView saludo = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_bienvenido);
        assertEquals("Bienvenido: Juan Pérez López", saludo.getText().toString());
        // Counts the stub's seeded notifications for driver 27, so the list must show all of them
        // and no more.
        int seeded = StubState.all(server.state().notifications, "driverId", "27").size();
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.listView1);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == seeded;
        });

        // Empties the started-activity queue so the next check reads only what the new launch
        // starts.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withoutConsentNothingIsSent() {
        Registrate reg = Robolectric.buildActivity(Registrate.class, launch()).setup().get();
        ((CheckBox) reg.findViewById(R.id.avisoPrivacidadCheckBox)).setChecked(true);
        reg.findViewById(R.id.btn_guardar).performClick();
        // Runs any queued work from the click before asserting that no screen was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals("", session.getPreferencia("registrado"));
        assertEquals("", server.state().driver("27").get("token"));
    }
}
