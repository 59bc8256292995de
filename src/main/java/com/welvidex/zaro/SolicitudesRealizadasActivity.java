package com.welvidex.zaro;

/** Histórico de solicitudes a Recursos Humanos (vacaciones, descanso, permiso). */
public class SolicitudesRealizadasActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_requests_rh.php";
    }
}
