/*
 * Binds a list of string maps, one per log record, to row_bitacora_bd rows in a ListView. The
 * adapter keeps a reference to the caller's list rather than a copy. The caller clears or refills
 * that list and then calls notifyDataSetChanged, as Calendario does on each month change, and
 * getCount and getView read it live.
 */
package com.welvidex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvidex.zaro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lista de registros de la bitácora local. Cada mapa trae "id", "tipo", "fechaInicio", "fechaFin"
 * y "duracion"; la fila muestra el id tal cual en el TextView id, que BitacoraLista lee para borrar.
 */
public class MyAdapterBD extends BaseAdapter {

    private final Activity context;
    private final ArrayList<HashMap<String, String>> registros;

    public MyAdapterBD(Activity context, ArrayList<HashMap<String, String>> registros) {
        this.context = context;
        this.registros = registros;
    }

    @Override
    public int getCount() {
        return registros.size();
    }

    @Override
    public Object getItem(int position) {
        return registros.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, because the record's own id lives only inside the
        // map.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflates a row only when the ListView offers no recycled one; every field of a
            // recycled row is overwritten below.
            view = context.getLayoutInflater().inflate(R.layout.row_bitacora_bd, parent, false);
        }
        HashMap<String, String> registro = registros.get(position);
        ((TextView) view.findViewById(R.id.id)).setText(registro.get("id"));
        ((TextView) view.findViewById(R.id.tipoBitacora)).setText(registro.get("tipo"));
        ((TextView) view.findViewById(R.id.inicioBitacora)).setText("Inicio: " + registro.get("fechaInicio"));
        ((TextView) view.findViewById(R.id.finBitacora)).setText("Fin: " + registro.get("fechaFin"));
        ((TextView) view.findViewById(R.id.minutosBitacora)).setText("Minutos: " + registro.get("duracion"));
        return view;
    }
}
