/*
 * Lists the duty-status records of one month from the local database, starting at the current
 * month. The mes field acts as a cursor that the previous and next buttons move one month at a
 * time. Each move reloads the shared list from BD, turns each status code into its name and
 * refreshes MyAdapterBD.
 */
package com.welvidex.zaro;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvidex.BD.BD;
import com.welvidex.BD.BitacoraModelo;
import com.welvidex.adapters.MyAdapterBD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The duty-status log of one month, chosen with the -/+ buttons (this month first).
 */
public class Calendario extends AppCompatActivity {

    /** Names of the states BitacoraEstado records, by their tipo. */
    private static final String[] ESTADOS = {"", "Manejo", "Camarote", "Descanso", "No manejo"};

    /**
     * Starts at the current moment and keeps its day of month; only the month and year matter for
     * the query.
     */
    private final Calendar mes = Calendar.getInstance();
    private final ArrayList<HashMap<String, String>> registros = new ArrayList<>();
    private BD db;
    private MyAdapterBD adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendario);

        db = new BD(getApplicationContext());
        adapter = new MyAdapterBD(this, registros);
        ((ListView) findViewById(R.id.lista_calendario)).setAdapter(adapter);

        findViewById(R.id.btn_mes_anterior).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarMes(-1);
            }
        });
        findViewById(R.id.btn_mes_siguiente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarMes(1);
            }
        });
        mostrarMes(0);
    }

    private void mostrarMes(int cambio) {
        // Calendar.add rolls the year as well, so going back one month from January lands on
        // December of the previous year.
        mes.add(Calendar.MONTH, cambio);
        ((TextView) findViewById(R.id.txt_mes)).setText(new SimpleDateFormat("MMMM yyyy", new Locale("es")).format(mes.getTime()));

        registros.clear();
        // Calendar months count from 0, so the +1 sends the calendar month number (1 to 12) to the
        // query.
        for (BitacoraModelo registro : db.getAllBitacorasFiltrado(String.valueOf(mes.get(Calendar.YEAR)), String.valueOf(mes.get(Calendar.MONTH) + 1))) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", registro.getId());
            // The tipo must parse to an index from 0 to 4; "0" gives an empty name.
            map.put("tipo", ESTADOS[Integer.parseInt(registro.getTipo())]);
            map.put("fechaInicio", registro.getFechaInicio());
            map.put("fechaFin", registro.getFechaFin());
            map.put("duracion", registro.getDuracion());
            registros.add(map);
        }
        adapter.notifyDataSetChanged();
        // The empty-month message shows only when the query returned no rows.
        findViewById(R.id.txt_sin_registros).setVisibility(registros.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
