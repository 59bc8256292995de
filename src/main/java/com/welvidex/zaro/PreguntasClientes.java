/*
 * Lists the user's questions and their answers, fetched from a web service, and adds an SOS button
 * to the options menu. On each resume, getRegistros downloads the list into static parallel arrays
 * and binds them to a CustomList adapter. Tapping a row opens PreguntaInterior with that row's id.
 * The SOS path runs from the menu click through a permission check (API 23 and up) and a location
 * check to createSOSDialog, which counts down and then runs requestSOS unless the user cancels.
 * onActivityResult and onRequestPermissionsResult re-enter that path after the settings screen or
 * the permission prompt returns.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.LanviTra.ProgressHUD;
import com.welvidex.adapters.CustomList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreguntasClientes extends SendSOSNotification {

    CustomList adapter;
    View view;
    /**
     * The five arrays are static, so all instances share them, and they are parallel: index i in
     * each describes the same item. task() fills them, and the adapter, the row click listener and
     * getArreglos read them.
     */
    static String[] preguntas;
    static String[] ids;
    static String[] descripciones;
    static String[] leidos;
    static String[] fechas;
    private ListView list;
    ImageView btnAdd;
    double totalGastos = 0;

    getRegistros data;
    ProgressHUD mProgressHUD;
    SessionManager session;

    /**
     * Sección de SOS
     */
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
    /**
     * Request code for the location settings screen; onActivityResult matches on it to retry the
     * SOS flow when the user comes back.
     */
    private static final int REQUEST_CODE_ENABLE_GPS = 300;
    private MenuItem menuItemSOS;
    private LocationManager locationManager;
    /**
     * Holds the SOS dialog currently on screen so the countdown's onFinish can dismiss it; every
     * path that shows the dialog reassigns this field first.
     */
    AlertDialog alertDialogo;



    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.notificaciones, container, false);

        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.menu_5));
        session = new SessionManager(getActivity());

        // isLocationEnabled reads this manager, so it must be set before the SOS menu item can be
        // used.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sos_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        menuItemSOS = menu.findItem(R.id.btnPanicoFragments);

        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // From API 23 the runtime location permission is checked first. On older versions
                // the flow goes straight to the location check, and if location is off it opens
                // settings and continues in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                }
                // Returning false leaves the click unconsumed, so other menu handlers still
                // receive it.
                return false;
            }
        });
    }


    private boolean isLocationEnabled() {
        // Either the GPS or the network provider being enabled counts as location on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    public AlertDialog createSOSDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.sos_dialog, null);
        builder.setView(view);

        final TextView txtSegundos = (TextView) view.findViewById(R.id.txt_sos_segundos);
        // Counts down 6000 ms with 1000 ms ticks, and integer division shows whole seconds: at
        // 5400 ms left the label reads 5. onFinish sets "0", starts the SOS request and closes the
        // dialog.
        final android.os.CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txtSegundos.setText(millisUntilFinished / 1000 + "");
            }

            @Override
            public void onFinish() {
                txtSegundos.setText("0");
                requestSOS callSOS = new requestSOS();
                // The alert goes out in the background; requestSOS reports its outcome itself.
                callSOS.execute();
                // This relies on alertDialogo still pointing at this dialog, which holds because
                // each caller assigns the returned dialog to the field before showing it.
                alertDialogo.dismiss();
            }
        };
        // The countdown starts as soon as the dialog is built, before the caller shows it.
        countDownTimer.start();
        // Cancel stops the timer before onFinish, so no alert is sent. setCancelable(false) blocks
        // the back key and outside taps, which leaves Cancel as the only way to stop the
        // countdown.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                countDownTimer.cancel();
                Toast.makeText(getActivity(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        builder.setIcon(R.drawable.advertencia);
        return builder.create();
    }

    /**
     * Does nothing below API 23. If the permission is granted and location is on, it shows the SOS
     * dialog. If it is granted but location is off, a warning's button opens settings with
     * REQUEST_CODE_ENABLE_GPS. If it is not granted, it requests the permission with the given
     * code.
     */
    private void verificarPermisos(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            final String[] permisos = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            int permiso = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (permiso == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                }
            } else {
                // The answer arrives in onRequestPermissionsResult with this same requestCode.
                requestPermissions(permisos, requestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Location is checked again after returning from settings. While it is still off, the
        // warning reopens settings, so this repeats until location is enabled or the warning is
        // dismissed.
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
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {
            // An empty grantResults, as from an interrupted request, matches neither branch, so
            // nothing is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isLocationEnabled()) {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                } else {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // On denial, Aceptar runs verificarPermisos again, which asks for the permission
                // once more.
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        }).show();
            }
        }
    }

    /**
     * Fin sección de SOS
     */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag, onCreateOptionsMenu is not called and the SOS item never appears.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is created on each resume because an AsyncTask instance can run only once;
        // this also refreshes the list after returning from PreguntaInterior.
        data = new getRegistros();
        data.execute("");
    }

    /**
     * Returns the question text at indice from the shared array. It throws NullPointerException if
     * no load has filled the array yet, and ArrayIndexOutOfBoundsException for an index outside
     * the array.
     */
    public static String getArreglos(Integer indice) {
        return preguntas[indice];

    }

    class getRegistros extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress HUD stays up until onPostExecute dismisses it, whatever
            // the result.
            mProgressHUD = ProgressHUD.show(getActivity(), getResources()
                    .getString(R.string.cargando), false, false);
        }

        @Override
        protected String doInBackground(String... args) {
            // Turns task()'s boolean into the "ok"/"err" string that onPostExecute compares.
            if (task()) {
                return "ok";
            } else {
                return "err";
            }
        }

        public boolean task() {
            try {
                // The URL is the LIGA_WS preference, then the script name, then the trimmed phone
                // number. The response needs an "items" array whose entries each carry all five
                // keys; a missing key throws JSONException, and only that exception is caught,
                // which returns false.
                JSONObject json = new JSONParser().getJSONFromUrl(session.getPreferencia("LIGA_WS") + "tru_preguntas_json.php?telefono=" + session.getPreferencia("telefono").trim());

                // getting JSON Array
                JSONArray items = json.getJSONArray("items");
                // Each load replaces the arrays, sized to the item count. Zero items gives empty
                // arrays and still counts as "ok".
                preguntas = new String[items.length()];
                ids = new String[items.length()];
                descripciones = new String[items.length()];
                leidos = new String[items.length()];
                fechas = new String[items.length()];

                // looping through all questions
                for (int i = 0; i < items.length(); i++) {
                    JSONObject objetos = items.getJSONObject(i);
                    preguntas[i] = objetos.getString("strPregunta");
                    ids[i] = objetos.getString("intIdPregunta");
                    leidos[i] = objetos.getString("leido");
                    // The answer text, strRespuesta, is stored in descripciones.
                    descripciones[i] = objetos.getString("strRespuesta");
                    fechas[i] = objetos.getString("fecha");
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(String result) {
            mProgressHUD.dismiss();
            if (result.equals("ok")) {

                // The adapter takes the arrays in the order preguntas, ids, descripciones, fechas,
                // leidos, with fechas before leidos.
                adapter = new CustomList(getActivity(), preguntas, ids, descripciones, fechas, leidos);

                // The ListView is looked up in the view inflated by onCreateView.
                list = (ListView) view.findViewById(R.id.listView1);

                list.setAdapter(adapter);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        Intent intent = new Intent(getActivity(), PreguntaInterior.class);
                        // position indexes ids directly, which matches the rows because the
                        // adapter was built from the same arrays.
                        intent.putExtra("id", ids[position]);
                        startActivity(intent);

                    }

                });
            } else {
                // Any failed load ends with this toast and leaves the previous list, if any,
                // untouched.
                Toast.makeText(getActivity(), getResources().getString(R.string.no_tienes_gastos), Toast.LENGTH_SHORT).show();
            }

        }

    }


}
