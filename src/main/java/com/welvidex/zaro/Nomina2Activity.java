package com.welvidex.zaro;

/** Nómina semanal del operador. */
public class Nomina2Activity extends WebScreenActivity {

    @Override
    protected String page() {
        return "trc_payroll_week.php";
    }
}
