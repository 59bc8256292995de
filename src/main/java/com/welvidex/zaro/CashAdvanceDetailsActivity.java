package com.welvidex.zaro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Cash advance (operadores tipo "2"): muestra la tarjeta EFS registrada y lleva a
 * AgregarCuentasActivity para registrarla o cambiarla.
 */
public class CashAdvanceDetailsActivity extends AppCompatActivity {

    private SessionManager session;
    private TextView mTvTarjetaEFS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_advance_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new SessionManager(getApplicationContext());

        mTvTarjetaEFS = (TextView) findViewById(R.id.tvTarjetaEFS);
        findViewById(R.id.btnAgregarTarjetaEFS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CashAdvanceDetailsActivity.this, AgregarCuentasActivity.class);
                // "B1" muestra la sección de la tarjeta EFS en AgregarCuentasActivity.
                intent.putExtra("TipoOperador", "B1");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AgregarCuentasActivity guarda la tarjeta al registrarla; se vuelve a leer al regresar.
        String tarjeta = session.getPreferencia("tarjeta_EFS_cash_advance");
        if (tarjeta.equals("")) {
            mTvTarjetaEFS.setText("No tienes una tarjeta EFS registrada.");
        } else {
            mTvTarjetaEFS.setText("Tarjeta EFS registrada: " + tarjeta);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
