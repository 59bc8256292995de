/*
 * Only supplies the page name, trc_payroll.php, that its WebScreenFragment base requests through
 * page().
 */
package com.welvidex.zaro;

/** Nómina del operador. */
public class Nomina extends WebScreenFragment {

    @Override
    protected String page() {
        return "trc_payroll.php";
    }
}
