package com.welvidex.zaro;

/** Desglose de la nómina del operador. */
public class NominaDesglose extends WebScreenFragment {

    @Override
    protected String page() {
        return "trc_payroll_detail.php";
    }
}
