package com.welvidex.zaro;

import android.app.DatePickerDialog;

/**
 * End-date picker for a rest ("descanso") request: it opens on fechaInicial ("d/M/yyyy"), offers
 * nothing earlier and, when conIntervalo is true, nothing after fechaMaxima.
 */
public class DatePickerFragmentEndDate extends DatePickerFragment {

    public static DatePickerFragmentEndDate newInstance(String fechaMaxima, boolean conIntervalo, String fechaInicial,
                                                        DatePickerDialog.OnDateSetListener listener) {
        return crear(new DatePickerFragmentEndDate(), fechaInicial, conIntervalo ? fechaMaxima : null, listener);
    }
}
