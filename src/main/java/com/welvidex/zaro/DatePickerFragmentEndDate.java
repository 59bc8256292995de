package com.welvidex.zaro;

import android.app.DatePickerDialog;

/**
 * End-date picker for a rest ("descanso") request: it opens on fechaInicial, offers nothing
 * earlier and, when conIntervalo is true, nothing after fechaMaxima. Both dates are "d/M/yyyy"
 * with the month as Calendar counts it, from 0.
 */
public class DatePickerFragmentEndDate extends DatePickerFragment {

    @Override
    int primerMes() {
        return 0;
    }

    public static DatePickerFragmentEndDate newInstance(String fechaMaxima, boolean conIntervalo, String fechaInicial,
                                                        DatePickerDialog.OnDateSetListener listener) {
        return crear(new DatePickerFragmentEndDate(), fechaInicial, conIntervalo ? fechaMaxima : null, listener);
    }
}
