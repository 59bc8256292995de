package com.welvidex.zaro;

/** Actualizar la información del operador. */
public class ActualizarInformacionActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_update_profile.php";
    }
}
