/*
 * Lists every log row stored in BD and lets a long press delete one. Each BitacoraModelo becomes a
 * map of strings for MyAdapterBD, with the duration shown both raw and divided into hours.
 * Deleting removes the row from the database and from the list at the pressed position, then
 * refreshes the adapter. onCreate also shows a toast with the value getMinutosEstado returns for
 * state "1".
 */
package com.welvidex.zaro;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welvidex.BD.BD;
import com.welvidex.BD.BitacoraModelo;
import com.welvidex.adapters.MyAdapterBD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BitacoraLista extends AppCompatActivity{
BD db;
    BitacoraModelo bitacoraModelo;
    ArrayList<BitacoraModelo> bitacoraModeloRegresado=new ArrayList<>();
    ArrayList<HashMap<String, String>> listaRegistros= new ArrayList<>();
    MyAdapterBD adapter;
    private ListView list;

    @Override
    protected void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bitacora_lista);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        db = new BD(getApplicationContext());

        Toast.makeText(this,String.valueOf(db.getMinutosEstado("1")),Toast.LENGTH_SHORT).show();
        List<BitacoraModelo> bitacoras = db.getAllBitacoras();
        for (BitacoraModelo bitacora : bitacoras) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id",bitacora.getId() );
            map.put("tipo", "id"+":" + bitacora.getId()+", tipo"+ bitacora.getTipo());
            map.put("fechaInicio", bitacora.getFechaInicio());
            map.put("fechaFin", bitacora.getFechaFin());

            // An empty duration is shown as is. Otherwise it is parsed as an integer and divided
            // by 60 with integer division, so "135" is shown as "135, 2 horas". A non-numeric
            // value would throw NumberFormatException here.
            if(bitacora.getDuracion().equals(""))
            {
                map.put("duracion", bitacora.getDuracion());

            } else
                {
                    map.put("duracion", bitacora.getDuracion() + ", "+String.valueOf(Integer.valueOf(bitacora.getDuracion())/ 60)+" horas");
                }
            listaRegistros.add(map);

        }
        list = (ListView) findViewById(R.id.listView1);
        adapter = new MyAdapterBD(this, listaRegistros);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Reads the row id from the R.id.id view of the pressed row, which relies on the adapter
        // putting the "id" value there. It removes the entry at the same position, so list order
        // must match listaRegistros. Returning false leaves the press unconsumed.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                TextView label = (TextView) view.findViewById(R.id.id);
                String bitacoraId = label.getText().toString();

                db.borrarBitacora(bitacoraId);
                listaRegistros.remove(position);
                adapter.notifyDataSetChanged();

                return false;


            }
        });
    }
    /**
     * Every menu item, including the up arrow, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
