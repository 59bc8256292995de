package com.welvidex.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvidex.zaro.R;

/**
 * Lista de notificaciones o de preguntas: título, descripción, fecha y el id oculto (txtId).
 * Las filas no leídas (leido "0") van en negritas y con fondo azul claro. Guarda las referencias a
 * los arreglos, así que notifyDataSetChanged muestra los cambios que el llamador haga en ellos.
 */
public class CustomList extends ArrayAdapter<String> {

    private static final int FONDO_NO_LEIDO = Color.parseColor("#E3F2FD");

    private final Activity context;
    private final String[] titulos;
    private final String[] ids;
    private final String[] descripciones;
    private final String[] fechas;
    private final String[] leidos;

    public CustomList(Activity context, String[] titulos, String[] ids, String[] descripciones,
                      String[] fechas, String[] leidos) {
        super(context, R.layout.row_custom_list, titulos);
        this.context = context;
        this.titulos = titulos;
        this.ids = ids;
        this.descripciones = descripciones;
        this.fechas = fechas;
        this.leidos = leidos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.row_custom_list, parent, false);
        }
        TextView txtTitulo = (TextView) view.findViewById(R.id.txtTitulo);
        TextView txtDescripcion = (TextView) view.findViewById(R.id.txtDescripcion);
        TextView txtFecha = (TextView) view.findViewById(R.id.txtFecha);
        TextView txtId = (TextView) view.findViewById(R.id.txtId);

        txtTitulo.setText(titulos[position]);
        txtDescripcion.setText(descripciones[position]);
        txtFecha.setText(fechas[position]);
        txtId.setText(ids[position]);

        boolean noLeido = "0".equals(leidos[position]);
        txtTitulo.setTypeface(null, noLeido ? Typeface.BOLD : Typeface.NORMAL);
        view.setBackgroundColor(noLeido ? FONDO_NO_LEIDO : Color.TRANSPARENT);
        return view;
    }
}
