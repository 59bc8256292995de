/*
 * Collects consent and registers the device. It shows the operator's full name from session
 * preferences and requires both privacy checkboxes. It checks connectivity at click time, then
 * runs MyAsyncTask. That task saves registration preferences, registers a receiver for pushed
 * messages, and sends the stored Firebase token with the device ID, name and phone through
 * ServerUtilities. Whatever the outcome, it then opens MainActivity and closes this screen.
 */
package com.welvidex.zaro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.LanviTra.ProgressHUD;
import com.google.android.material.snackbar.Snackbar;

public class Registrate extends AppCompatActivity {
    ImageView btn_guardar;
    /**
     * Static fields set in onCreate and in the save click, and read by MyAsyncTask.doInBackground.
     */
    public static String imei;
    public static String nombre;
    public static String telefono;
    SessionManager session;
    TextView txt_nombre;
    EditText txt_telefono;
    protected boolean _active = true;
    protected int _RegistrateTime = 1500;
    AlertDialogManager alert = new AlertDialogManager();
    Boolean isInternetPresent = false;
    ConnectionDetector cd;
    String response = "";
    ProgressHUD mProgressHUD;

    CheckBox mAvisoPrivacidadCheckBox;
    CheckBox mPoliticasPrivacidadCheckBox;
    TextView mTvPolicies;

    Switch mSwitchPolicies;

    /**
     * Shows each broadcast's "mensaje" extra as a long toast while holding a wake lock. It is
     * registered in doInBackground and unregistered in onDestroy.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String newMessage = intent.getExtras().getString("mensaje");
                    WakeLocker.acquire(getApplicationContext());
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nuevo_mensaje) +
                            ": " + newMessage, Toast.LENGTH_LONG).show();
                    WakeLocker.release();
                }
            };

    /**
     * Fifty days in milliseconds: 1000 × 3600 × 24 × 50 = 4,320,000,000. The 1000L literal keeps
     * the product in long, since it exceeds the int maximum.
     */
    public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 50;
    AsyncTask<Void, Void, Void> mRegisterTask;

    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrate);
        session = new SessionManager(getApplicationContext());

        // Address of the privacy PDF, built from the BASE_URL preference.
        url = session.getPreferencia("BASE_URL") + "/updates/aviso_privacidad_zaromovil.pdf";

        txt_nombre = (TextView) findViewById(R.id.txt_nombre);
        nombre = session.getPreferencia("nombre_operador") + " " + session.getPreferencia("app_operador") + " " + session.getPreferencia("apm_operador");
        txt_nombre.setText(nombre);
        btn_guardar = (ImageView) findViewById(R.id.btn_guardar);
        // ANDROID_ID serves as the device identifier that is sent as imei.
        imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (imei == null) {

            imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        }

        mTvPolicies = findViewById(R.id.tv_policies);
        mAvisoPrivacidadCheckBox = findViewById(R.id.avisoPrivacidadCheckBox);
        mPoliticasPrivacidadCheckBox = findViewById(R.id.politicasPrivacidadCheckBox);

        SpannableString content = new SpannableString("Políticas de privacidad");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        mTvPolicies.setText(content);
        mSwitchPolicies = findViewById(R.id.switchPoliticas);

        mTvPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The PDF address is opened with ACTION_VIEW and typed as text/html.
                intent.setDataAndType(Uri.parse(url), "text/html");
                startActivity(intent);
            }
        });

        cd = new ConnectionDetector(getApplicationContext());

        // Connectivity is checked again when the button is clicked, so this early value only
        // reflects the state at creation.
        isInternetPresent = cd.isConnectingToInternet();

        btn_guardar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both checkboxes must be ticked; the switch serves only as the snackbar's anchor
                // view.
                if (mAvisoPrivacidadCheckBox.isChecked() && mPoliticasPrivacidadCheckBox.isChecked()) {
                    cd = new ConnectionDetector(getApplicationContext());

                    if (!cd.isConnectingToInternet()) {
                        alert.showAlertDialog(Registrate.this, getString(R.string.app_name), getResources().getString(R.string.no_conexion), false);
                    } else {
                        // The phone number is read from the session again just before sending.
                        telefono = session.getPreferencia("telefono");


                        new MyAsyncTask(Registrate.this, nombre, telefono).execute();

                    }
                } else {
                    Snackbar.make(
                            mSwitchPolicies,
                            "Debes leer el aviso y aceptar las políticas de privacidad",
                            Snackbar
                                    .LENGTH_SHORT
                    ).show();
                }

            }
        });

    }

    /**
     * Cancels mRegisterTask when it is set and unregisters the receiver. unregisterReceiver throws
     * if the receiver was never registered, and the empty catch absorbs that.
     */
    protected void onDestroy() {

        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }

        try {
            unregisterReceiver(mHandleMessageReceiver);

        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * The name and phone passed to the constructor go to the server, while the preferences are
     * written from the static nombre and telefono fields.
     */
    public class MyAsyncTask extends AsyncTask<String, Void, String> {
        private Activity activity;
        private String mNombre;
        private String mTelefono;

        public MyAsyncTask(Activity activity, String nombre, String telefono) {
            this.activity = activity;
            mNombre = nombre;
            mTelefono = telefono;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHUD = ProgressHUD.show(Registrate.this, getResources()
                    .getString(R.string.cargando), false, false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // registrado is set to "si" before any server call, so it stays set even if the
                // token is missing or registration throws.
                session.crearPreferencia("registrado", "si");
                session.crearPreferencia("nombre", nombre);
                session.crearPreferencia("telefono", telefono);

                registerReceiver(mHandleMessageReceiver,
                        new IntentFilter("com.welvidex.zaro.DISPLAY_MESSAGE"));
                SharedPreferences preferences = Registrate.this.getSharedPreferences(
                        "com.welvidex.zaro.firebase", Registrate.this.MODE_PRIVATE);
                // An empty default means no token has been saved under this key; in that case the
                // server call is skipped and a toast is shown instead.
                String regId = preferences.getString("com.welvidex.zaro.firebase.token", "");

                Log.v("token", regId.equals("") ? "token vacío" : "token presente");
                if (!regId.equals("")) {
                    ServerUtilities.register(activity, regId, imei, mNombre,
                            mTelefono, session.getPreferencia("correo_cuenta_google"),
                            session.getPreferencia("SERVER_URL"));
                } else {
                    // doInBackground has no Looper, so the toast is shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "El token no se ha registrado", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }

            } catch (Exception e) {
                // Any exception is only logged, and onPostExecute still runs.
                Log.v("error", e.toString());

            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The app always continues to MainActivity, and finish() removes this screen so Back
            // does not return to it.
            mProgressHUD.dismiss();

            // Close the current Activity
            response = response.trim();

            Intent intent = new Intent(
                    Registrate.this, MainActivity.class);
            startActivity(intent);
            finish();

            // Called after startActivity and finish to replace the default transition animation.
            overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
        }


    }
}
