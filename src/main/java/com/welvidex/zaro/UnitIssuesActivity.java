package com.welvidex.zaro;

/** Reporte de fallas de la unidad. */
public class UnitIssuesActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_unit_issues.php";
    }
}
