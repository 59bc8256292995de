package com.welvidex.zaro;

/** Reporte de fallas de la caja. */
public class TrailerIssuesActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_trailer_issues.php";
    }
}
