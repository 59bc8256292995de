package com.welvidex.zaro;

/** Información DOT del operador. */
public class DOTActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_dot.php";
    }
}
