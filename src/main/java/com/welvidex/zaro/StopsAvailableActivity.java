/*
 * Shows trc_stops_available.php in WebScreenActivity's web view, reloaded on each resume.
 */
package com.welvidex.zaro;

/** Paradas disponibles. */
public class StopsAvailableActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_stops_available.php";
    }
}
