/*
 * Shows the diesel performance records of the driver's truck for one date, starting with today.
 * consultar updates the date label and runs getDiesel in the background with the operator and
 * truck from the session preferences. onPostExecute writes every returned record into a single
 * text view. The picker button only calls consultar with a new date. APIUtils.BASE_URL is assigned
 * in onCreate before any query runs, because the provider builds its calls from it.
 */
package com.welvidex.zaro;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.LanviTra.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Rendimiento de diesel del camión del operador (numero_camion) en una fecha, hoy por omisión.
 */
public class DieselActivity extends AppCompatActivity {

    private SessionManager session;
    private TextView mTvFecha;
    private TextView mTvRegistros;
    private ProgressHUD mProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diesel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new SessionManager(getApplicationContext());
        // APIUtils no tiene Context: la dirección del servidor se le asigna aquí.
        APIUtils.BASE_URL = session.getPreferencia("BASE_URL");

        mTvFecha = (TextView) findViewById(R.id.tvFechaDiesel);
        mTvRegistros = (TextView) findViewById(R.id.tvRegistrosDiesel);
        findViewById(R.id.btnFechaDiesel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(DieselActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker gives a month that counts from 0, so a picked index of 2
                        // becomes "03". Locale.US keeps the digits ASCII in the "yyyy-MM-dd" form
                        // the query expects.
                        consultar(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Today's date goes through the same format as the picker path, so both produce the same
        // query string.
        consultar(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()));
    }

    /** Consulta los registros de la fecha, "yyyy-MM-dd". */
    private void consultar(String fecha) {
        mTvFecha.setText("Fecha: " + fecha);
        // Each call starts a new task; the task stores its progress dialog in the shared
        // mProgressHUD field.
        new getDiesel().execute(fecha);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /** Pide los registros de la fecha en params[0]; null si la petición falla. */
    class getDiesel extends AsyncTask<String, Void, ParkingDieselModel[]> {

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(DieselActivity.this, getResources().getString(R.string.cargando), false, false);
        }

        @Override
        protected ParkingDieselModel[] doInBackground(String... params) {
            // The operator id and truck number come from the session at the moment the task runs.
            return new GetDieselPerformanceProvider().getParkingDieselModel(
                    session.getPreferencia("id_operador"), session.getPreferencia("numero_camion"), params[0]);
        }

        @Override
        protected void onPostExecute(ParkingDieselModel[] registros) {
            mProgressHUD.dismiss();
            // A null result means the request failed, while an empty array means the date has no
            // records; the two get different messages.
            if (registros == null) {
                mTvRegistros.setText("No se pudo obtener el rendimiento de diesel.");
            } else if (registros.length == 0) {
                mTvRegistros.setText("No hay registros de diesel en esta fecha.");
            } else {
                StringBuilder texto = new StringBuilder();
                for (ParkingDieselModel r : registros) {
                    texto.append("Tanque de combustible: ").append(r.getFuelTank())
                            .append("\nÚltima actualización: ").append(r.getLastUpdated())
                            .append("\nRendimiento: ").append(r.getDieselPerformance())
                            .append("\nMillas: ").append(r.getTotalMiles())
                            .append("\nDiesel consumido estacionado: ").append(r.getFuelConsumedParked())
                            .append("\nDiesel consumido total: ").append(r.getTotalFuelConsumed())
                            .append("\nHoras apagado: ").append(r.getHoursOff())
                            .append("\nHoras estacionado: ").append(r.getHoursParked())
                            .append("\n\n");
                }
                // Each record ends with a blank line; trim removes the last one.
                mTvRegistros.setText(texto.toString().trim());
            }
        }
    }
}
