/*
 * Lists the stops passed in the intent extra "stops" as three-line rows of name, address and date
 * in a plain ListView, and reveals the no-stops text when there are none.
 */
package com.welvidex.zaro;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The trip's stops (extra "stops", a StopsModel[]), one row each; without stops it says so.
 */
public class StopsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);

        // A missing extra gives null, which leaves the list empty instead of failing.
        StopsModel[] stops = (StopsModel[]) getIntent().getSerializableExtra("stops");
        List<String> filas = new ArrayList<>();
        if (stops != null) {
            for (StopsModel stop : stops) {
                filas.add(stop.getName() + "\n" + stop.getAddress() + "\n" + stop.getDate());
            }
        }

        // Covers both a null array and an empty one; the empty adapter is still set, so the list
        // shows no rows.
        if (filas.isEmpty()) {
            findViewById(R.id.txt_sin_paradas).setVisibility(View.VISIBLE);
        }
        ((ListView) findViewById(R.id.lista_paradas)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, filas));
    }
}
