package com.welvidex.zaro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartOpensRegistration() {
        Intent next = launch();
        assertEquals(Registrate.class.getName(), next.getComponent().getClassName());
        assertEquals("27", session.getPreferencia("id_operador"));
    }

    @Test
    public void registeredDriverLandsOnTheInbox() {
        MainActivity main = startRegistered();
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Notificaciones);
    }
}
