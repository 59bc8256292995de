package com.welvidex.zaro;

/** Reportes de la unidad hechos por el operador. */
public class UnitDriverReportsActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_driver_reports.php";
    }
}
