/*
 * Shows the stays page trc_stays.php in WebScreenActivity's web view.
 */
package com.welvidex.zaro;

/** Estancias del operador. */
public class StaysActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_stays.php";
    }
}
