/*
 * A fragment screen that walks a trip crossing through four server-recorded steps and also offers
 * an SOS alert from the menu. onResume rebuilds the state of the five buttons from session
 * preferences, so only the next pending step is active. Each of btn1 to btn4 sets opcion and runs
 * CrearRegistros. That task posts the step, the trip id and the GPS coordinates, and on reply "1"
 * it stores that step's flag and advances the buttons. The SOS item checks location permission and
 * providers, then shows a six-second countdown dialog that runs requestSOS when it ends. opcion
 * and response are shared fields, written on click or in the background and read again in
 * onPostExecute.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.LanviTra.ProgressHUD;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Cruces extends SendSOSNotification {

    /**
     * Holds the SOS dialog from the most recent createSOSDialog call. The countdown's onFinish
     * dismisses through this field, so every caller stores the result here before showing it.
     */
    AlertDialog alertDialogo;
    /**
     * Matched in onRequestPermissionsResult for the SOS permission request.
     * REQUEST_CODE_ENABLE_GPS below is matched in onActivityResult when the location settings
     * screen returns.
     */
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
    private static final int REQUEST_CODE_ENABLE_GPS = 300;
    private LocationManager locationManager;
    private MenuItem menuItemSOS;
    View view;
    ProgressHUD mProgressHUD;
    /**
     * Step number from 1 to 4, sent as intOpcion. onPostExecute reads it again to choose which
     * flag to store, so the value current when the task completes decides the step recorded.
     */
    int opcion = 1;
    /**
     * Raw server reply. onPostExecute treats "1" as the step being accepted, "2" as the trip not
     * existing, and anything else, including "", as an error.
     */
    String response = "";
    SessionManager session;
    ImageView btn1, btn2, btn3, btn4, btn5;
    GPSTracker gps;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.cruces, container, false);
        // isLocationEnabled reads this manager, so it must be set before the SOS item can be
        // clicked.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        session = new SessionManager(getActivity());
        // Its latitude and longitude are read later in task, at the moment the request is built.
        gps = new GPSTracker(getActivity());




        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.cruces));


        // Without this call onCreateOptionsMenu is not invoked, and the SOS item never gets its
        // listener.
        setHasOptionsMenu(true);

        return view;
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sos_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        menuItemSOS = menu.findItem(R.id.btnPanicoFragments);

        // On Android M and later the runtime permission is checked first through
        // verificarPermisos. Below M the location permission is granted at install, so only the
        // providers are checked.
        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            REQUEST_CODE_ENABLE_GPS);
                }
                // Returning false leaves the click unconsumed, so normal menu handling still sees
                // the item.
                return false;
            }
        });
    }

    private boolean isLocationEnabled() {
        // Either provider is enough for the SOS flow to continue. The dialog path is taken only
        // when both are disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * requestCode is forwarded to requestPermissions, so the answer arrives in
     * onRequestPermissionsResult, which handles only REQUEST_CODE_EMERGENCY_BUTTON. Below M this
     * method does nothing.
     */
    private void verificarPermisos(final int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

            // -----------------  Permisos para Marshmallow o superior  ------------------------

            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) // ubicacion gps
                    == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    // Sends the user to the location settings. The return is handled by
                    // onActivityResult, which checks the providers again.
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                            REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                }
            } else {
                // The outcome arrives asynchronously in onRequestPermissionsResult. No dialog is
                // shown here.
                requestPermissions(PERMISSIONS,
                        requestCode);

            }
        }


    }

    /**
     * The countdown starts while the dialog is being built, not when it is shown, so callers show
     * the dialog immediately after storing it in alertDialogo.
     */
    public AlertDialog createSOSDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sos_dialog, null);
        builder.setView(dialogView);

        final TextView txtSegundos = dialogView.findViewById(R.id.txt_sos_segundos);

        // Six seconds in 1000 ms ticks. onTick shows whole seconds by integer division: for
        // example, 4990 ms left gives 4990 / 1000 = 4.
        final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Usado para obtener el conteo de segundos restantes para la alerta de pánico
                txtSegundos.setText(millisUntilFinished / 1000 + "");
            }

            public void onFinish() {
                txtSegundos.setText("0");
                // requestSOS runs in the background; the dialog closes without waiting for it.
                new requestSOS().execute();
                alertDialogo.dismiss();
            }
        }.start();

        // Cancel stops the timer before the dialog closes. Without cancel(), onFinish would still
        // fire and send the alert.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                countDownTimer.cancel();
                Toast.makeText(getActivity(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        builder.setIcon(R.drawable.advertencia);

        return builder.create();
    }

    /**
     * resultCode is ignored and the provider state is read directly. If location is still off, the
     * dialog reopens the settings with the same code, so this method runs again after each
     * attempt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE_GPS) {
            if (isLocationEnabled()) {
                alertDialogo = createSOSDialog();
                alertDialogo.show();
            } else {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        REQUEST_CODE_ENABLE_GPS);
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {
            // An empty grantResults, from an interrupted request, matches neither branch, and
            // nothing is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permisos Aceptados
                if (!isLocationEnabled()) {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                            REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                } else {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // On denial, Aceptar calls verificarPermisos again, which asks for the permission
                // once more.
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        }).show();
            }
        }
    }

    /**
     * The listeners and button states are rebuilt on every resume, so flag changes stored while
     * the screen was away are reflected here.
     */
    @Override
    public void onResume() {
        super.onResume();



        btn1 = view.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step 1 recorded on the server. Steps 2 to 4 below follow the same pattern with
                // opcion 2, 3 and 4.
                opcion = 1;

                new CrearRegistros().execute();
            }
        });

        btn2 = view.findViewById(R.id.btn2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcion = 2;

                new CrearRegistros().execute();
            }
        });

        btn3 = view.findViewById(R.id.btn3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcion = 3;

                new CrearRegistros().execute();
            }
        });

        btn4 = view.findViewById(R.id.btn4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcion = 4;

                new CrearRegistros().execute();
            }
        });

        btn5 = view.findViewById(R.id.btn5);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The final step makes no server call here. It only opens CruceFoto with a fade
                // transition.
                Intent intent = new Intent(getActivity(),CruceFoto.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out );
            }
        });


        // Every button first goes inactive, then the flag checks below re-enable buttons in order.
        // For example, with llegar_origen and cargando_origen set to "1" and the other flags not
        // "1", btn2 is enabled by the first check and disabled by the second, which leaves only
        // btn3 active.
        btn1.setEnabled(false);
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        btn4.setEnabled(false);
        btn5.setEnabled(false);

        btn1.setImageResource(R.drawable.zaro_bot_llegar_origen);
        btn2.setImageResource(R.drawable.zaro_bot_cargando_origen);
        btn3.setImageResource(R.drawable.zaro_bot_llegar_destino);
        btn4.setImageResource(R.drawable.zaro_bot_descargando_destino);
        btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje);


        // Each step's flag disables its own button and activates the next one. Later checks
        // override earlier ones.
        if (session.getPreferencia("llegar_origen").equals("1"))
        {
            btn1.setEnabled(false);
            btn1.setImageResource(R.drawable.zaro_bot_llegar_origen);

            btn2.setEnabled(true);
            btn2.setImageResource(R.drawable.zaro_bot_cargando_origen_act);
        }
        else
        {
            // Step 1 is not done yet, so it is the only active step.
            btn1.setEnabled(true);
            btn1.setImageResource(R.drawable.zaro_bot_llegar_origen_act);
        }

        if(session.getPreferencia("cargando_origen").equals("1"))
        {
            btn2.setEnabled(false);
            btn2.setImageResource(R.drawable.zaro_bot_cargando_origen);

            btn3.setEnabled(true);
            btn3.setImageResource(R.drawable.zaro_bot_llegar_destino_act);
        }


        if(session.getPreferencia("llegar_destino").equals("1"))
        {
            btn3.setEnabled(false);
            btn3.setImageResource(R.drawable.zaro_bot_llegar_destino);

            btn4.setEnabled(true);
            btn4.setImageResource(R.drawable.zaro_bot_descargando_destino_act);
        }

        if(session.getPreferencia("descargando_destino").equals("1"))
        {
            btn4.setEnabled(false);
            btn4.setImageResource(R.drawable.zaro_bot_descargando_destino);

            btn5.setEnabled(true);
            btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje_act);
        }



        // With no trip id ("0" or empty), steps 1 to 4 are disabled whatever their flags say. btn5
        // gets its inactive image, but its enabled state is left as the checks above set it.
        if(session.getPreferencia("idCruce").equals("0") || session.getPreferencia("idCruce").equals("")) {


            btn1.setEnabled(false);
            btn2.setEnabled(false);
            btn3.setEnabled(false);
            btn4.setEnabled(false);

            btn1.setImageResource(R.drawable.zaro_bot_llegar_origen);
            btn2.setImageResource(R.drawable.zaro_bot_cargando_origen);
            btn3.setImageResource(R.drawable.zaro_bot_llegar_destino);
            btn4.setImageResource(R.drawable.zaro_bot_descargando_destino);
            btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje);
        }
    }




    /**
     * Runs one step update. onPreExecute shows the progress HUD on the UI thread, task runs the
     * POST in the background, and onPostExecute updates the preferences and buttons from response.
     * The params are not used.
     */
    class CrearRegistros extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(getActivity(), getResources().getString(R.string.cargando), false, false);
        }

        @Override
        protected String doInBackground(String... params) {
            // The "ok" or "err" result is not read by onPostExecute, which decides everything from
            // the response field.
            if (task()) {
                return "ok";
            } else {
                return "err";
            }
        }

        public boolean task() {
            // Reset before each request. A successful POST overwrites it with the server reply,
            // and an exception replaces it with "".
            response = "1";


            if (opcion > 0) {

                Log.v("testdos", session.getPreferencia("LIGA_WS") + "tru_viaje_cruce_actualiza.php");


                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("intOpcion", String.valueOf(opcion)));
                // The trip id is trimmed, so stored surrounding whitespace is not sent.
                nameValuePairs.add(new BasicNameValuePair("intIdViaje", session.getPreferencia("idCruce").trim()));
                nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(gps.getLatitude())));
                nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(gps.getLongitude())));


                try {
                    // The endpoint is the LIGA_WS base stored in the session followed by the
                    // script name.
                    response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") + "tru_viaje_cruce_actualiza.php", nameValuePairs);
                    Log.v("testdos", response);
                    return true;
                } catch (Exception e) {
                    Log.v("error", e.toString());
                    // Sin respuesta del servidor: no se marca el paso como completado
                    response = "";
                    return false;
                }
            } else
                return false;
        }


        @Override
        protected void onPostExecute(String result) {
            // The HUD shown in onPreExecute is closed before any outcome is handled.
            mProgressHUD.dismiss();



            if (response.trim().equals("1")) {
                // Each accepted step stores its flag, then disables its button and activates the
                // next one. This matches the onResume rules, so the state survives leaving and
                // returning to the screen.
                if (opcion == 1) {

                    session.crearPreferencia("llegar_origen", "1");

                    btn1.setEnabled(false);
                    btn1.setImageResource(R.drawable.zaro_bot_llegar_origen);

                    btn2.setEnabled(true);
                    btn2.setImageResource(R.drawable.zaro_bot_cargando_origen_act);
                } else if (opcion == 2) {

                    session.crearPreferencia("cargando_origen", "1");

                    btn2.setEnabled(false);
                    btn2.setImageResource(R.drawable.zaro_bot_cargando_origen);

                    btn3.setEnabled(true);
                    btn3.setImageResource(R.drawable.zaro_bot_llegar_destino_act);
                }

                else if (opcion == 3) {

                    session.crearPreferencia("llegar_destino", "1");

                    btn3.setEnabled(false);
                    btn3.setImageResource(R.drawable.zaro_bot_llegar_destino);

                    btn4.setEnabled(true);
                    btn4.setImageResource(R.drawable.zaro_bot_descargando_destino_act);
                }


                else if(opcion == 4)
                {
                    session.crearPreferencia("descargando_destino", "1");

                    btn4.setEnabled(false);
                    btn4.setImageResource(R.drawable.zaro_bot_descargando_destino);

                    btn5.setEnabled(true);
                    btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje_act);
                }








            } else if (response.trim().equals("2")) {
                // Reply "2": the trip does not exist on the server. No flag is stored, and the
                // buttons stay as they were.
                Toast.makeText(getActivity(), getResources().getString(R.string.viaje_no_existe), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();

                // Any other reply is logged with the response plus the app version string, the
                // step, the trip id, the phone preference, the script name and the base URL.
                new LogApp(response + "/" + getResources().getString(R.string.version), "opcion=" + opcion + ",viaje=" + session.getPreferencia("idCruce").trim() + "strTelefono=" + session.getPreferencia("telefono"), "tru_viaje_cruce_actualiza.php", session.getPreferencia("LIGA_WS")).execute();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
