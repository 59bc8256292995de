/*
 * Fills row_gastos rows in a ListView from three string arrays, where index i of each array
 * belongs to the same expense.
 */
package com.welvidex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvidex.zaro.R;

/**
 * Lista de gastos del viaje: nombre, monto y fecha; los tres arreglos van alineados por posición.
 */
public class MyAdapterGastos extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] nombre;
    private final String[] montos;
    private final String[] fechas;

    public MyAdapterGastos(Activity context, String[] nombre, String[] montos, String[] fechas) {
        // The superclass takes its row count from nombre, so montos and fechas need at least that
        // many entries or getView fails for the extra positions.
        super(context, R.layout.row_gastos, nombre);
        this.context = context;
        this.nombre = nombre;
        this.montos = montos;
        this.fechas = fechas;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.row_gastos, parent, false);
        }
        ((TextView) view.findViewById(R.id.txtNombreGasto)).setText(nombre[position]);
        ((TextView) view.findViewById(R.id.txtMontoGasto)).setText("$" + montos[position]);
        ((TextView) view.findViewById(R.id.txtFechaGasto)).setText(fechas[position]);
        return view;
    }
}
