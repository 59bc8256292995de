package com.welvidex.zaro;

/** Cambio de sello de la caja. */
public class ChangeSealActivity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_change_seal.php";
    }
}
