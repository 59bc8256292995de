/*
 * Builds a DatePickerDialog from date strings stored in the fragment's arguments and passes the
 * chosen date to a listener. crear stores the start date and an optional upper limit.
 * onCreateDialog parses both with leerFecha, and the start date also becomes the lower bound.
 * Subclasses override only primerMes, which changes how the month part is read.
 */
package com.welvidex.zaro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker opened on the given date ("dd/MM/yyyy"), which is also the earliest date it offers;
 * the choice goes to the caller's listener.
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * The listener lives only in this field, not in the arguments Bundle, and crear is what sets
     * it.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(String fecha, DatePickerDialog.OnDateSetListener listener) {
        return crear(new DatePickerFragment(), fecha, null, listener);
    }

    static <T extends DatePickerFragment> T crear(T fragment, String fecha, String fechaMaxima,
                                                  DatePickerDialog.OnDateSetListener listener) {
        Bundle args = new Bundle();
        args.putString("fecha", fecha);
        args.putString("fechaMaxima", fechaMaxima);
        fragment.setArguments(args);
        ((DatePickerFragment) fragment).listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar fecha = leerFecha(getArguments().getString("fecha"));
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
                fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), fecha.get(Calendar.DAY_OF_MONTH));
        // Because the starting date is also the minimum, no earlier day can be chosen.
        dialog.getDatePicker().setMinDate(fecha.getTimeInMillis());
        String fechaMaxima = getArguments().getString("fechaMaxima");
        // A null upper limit, which newInstance always passes, leaves the picker open-ended.
        if (fechaMaxima != null) {
            dialog.getDatePicker().setMaxDate(leerFecha(fechaMaxima).getTimeInMillis());
        }
        return dialog;
    }

    /** What the month of the given dates counts from: 1 here ("dd/MM/yyyy"). */
    int primerMes() {
        return 1;
    }

    /** "d/M/yyyy", the month counted from primerMes(). */
    private Calendar leerFecha(String texto) {
        // The parts are read as day, month, year. With "15/3/Y" the month index is 3 - 1 = 2 here,
        // and 3 in a subclass whose primerMes is 0.
        String[] partes = texto.split("/");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(partes[2]), Integer.parseInt(partes[1]) - primerMes(), Integer.parseInt(partes[0]));
        return calendar;
    }
}
