/*
 * Shows the expenses of the current trip as a list inside MainActivity and offers an SOS alert
 * from the menu. Every onResume starts a getRegistros task that downloads the records, fills the
 * three static parallel arrays and the running total, puts the total in the title and hands the
 * arrays to MyAdapterGastos. The SOS item goes through a chain of checks: first the location
 * permission (API 23 and up), then whether GPS or network location is on. When either is missing,
 * the user is sent to the prompt or the system settings, and the answer comes back through
 * onRequestPermissionsResult or onActivityResult. Only when both hold does createSOSDialog count
 * down and start requestSOS.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.welvidex.adapters.MyAdapterGastos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gastos extends SendSOSNotification {

    /**
     * Shown by onPreExecute and dismissed in onPostExecute, so it covers each load from start to
     * end.
     */
    ProgressHUD mProgressHUD;
    private ListView list;
    ImageView btnAdd;
    /**
     * Replaced with a new task on every resume, because an AsyncTask instance can be executed only
     * once.
     */
    getRegistros data;
    SessionManager session;
    /**
     * Kept so onPostExecute can find the list view after the background load finishes.
     */
    View view;
    private MenuItem menuItemSOS;
    private LocationManager locationManager;
    /**
     * Sum of every loaded amount; task resets it at the start of each load so that resuming the
     * screen does not add the same expenses twice.
     */
    double totalGastos=0.0;
    /**
     * The SOS dialog now on screen; the countdown's onFinish dismisses whatever is stored here, so
     * every caller stores the dialog before showing it.
     */
    AlertDialog alertDialogo;
    /**
     * Request code for the location settings screen; onActivityResult reacts only to this one.
     */
    private static final int REQUEST_CODE_ENABLE_GPS = 300;
    /**
     * Request code for the permission prompt started from the SOS item, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.gastos_lista, container, false);

        btnAdd = (ImageView)view.findViewById(R.id.btnAdd);
        // Fetched here so isLocationEnabled also works on devices below API 23, where
        // verificarPermisos (which fetches it again) never runs.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        setHasOptionsMenu(true);

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), GastoNuevo.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);

            }
        });
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.menu_3));

        // Created here, before onResume runs, because the background load reads the web service
        // base and the trip from these preferences.
        session = new SessionManager(getActivity());

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh load on each resume also refreshes the list when the user comes back from the
        // GastoNuevo screen.
        data = new getRegistros();
        data.execute("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sos_menu,menu);
        super.onCreateOptionsMenu(menu,inflater);
        menuItemSOS = menu.findItem(R.id.btnPanicoFragments);
        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // From API 23 location needs a runtime permission, so the check goes through
                // verificarPermisos; older devices only need location to be switched on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    // With location off, the settings screen is opened, and its return is handled
                    // by onActivityResult under REQUEST_CODE_ENABLE_GPS.
                    Intent intent= new Intent(android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_CODE_ENABLE_GPS);
                }
                return false;
            }
        });
    }

    /**
     * Either provider counts, so a device with only network location still reaches the SOS dialog.
     */
    private boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Does nothing below API 23. With the permission already granted, it either shows the SOS
     * dialog or shows a warning that opens the location settings. Otherwise it asks for fine
     * location only, and the answer arrives in onRequestPermissionsResult with the given code.
     */
    private void verificarPermisos(int requestCode) {
        String[] permisos=new String[1];
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            permisos= new String[]{Manifest.permission.ACCESS_FINE_LOCATION,};
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos","PERMISOS ACEPTADOS");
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
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent= new Intent(android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                }

            }else{
                requestPermissions(permisos,requestCode);
            }
        }
    }
    /**
     * Builds the dialog and starts its countdown at once, so callers show it right away. Because
     * it is not cancelable, back and outside touches do nothing. It closes only when Cancelar
     * stops the timer, or when the timer ends and starts requestSOS.
     */
    public AlertDialog createSOSDialog(){
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.sos_dialog, null);

        builder.setView(v);

        final TextView txtSegundos = (TextView) v.findViewById(R.id.txt_sos_segundos);
        // Counts 6000 ms in 1000 ms ticks. onTick shows the whole seconds left by integer
        // division, for example 4500 ms left shows 4.
        CountDownTimer countDownTimer = new CountDownTimer(6000,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                txtSegundos.setText(""+(millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
                txtSegundos.setText("0");
                // requestSOS sends in the background and toasts its result; the dialog closes
                // right away.
                new requestSOS().execute();

                alertDialogo.dismiss();
            }
        };
        countDownTimer.start();
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stopping the timer keeps onFinish from sending the alert after the dialog has
                // closed.
                countDownTimer.cancel();
                Toast.makeText(getActivity(),"Envío de alerta cancelado",Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        builder.setIcon(R.drawable.advertencia);

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check for the integer request code originally supplied to startActivityForResult().

        if (requestCode == REQUEST_CODE_ENABLE_GPS) {
            // The result code is ignored and the location state is checked again. While it is
            // still off, the warning leads back to the same settings screen, so this loop repeats
            // until location is on or the warning is dismissed.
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
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent= new Intent(android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, REQUEST_CODE_ENABLE_GPS);
                            }
                        }).show();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, from an interrupted request, matches neither branch and
        // shows nothing.
        if (requestCode==REQUEST_CODE_EMERGENCY_BUTTON){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (!isLocationEnabled()) {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent= new Intent(android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                } else {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                // A denial shows a warning whose button asks again through verificarPermisos,
                // starting a new permission prompt.
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        }).show();
            }
        }
    }

    /**
     * Parallel arrays with one slot per expense at the same index, rebuilt by each load. They are
     * static so getArreglos can read them without an instance.
     */
    static String[] nombre;
    static String[] gastos;
    static String[] fechas;
    MyAdapterGastos adapter;

    /**
     * Returns the name at the given index from the last load; the index must be below the number
     * of loaded items.
     */
    public static String getArreglos(Integer position){
        return nombre[position];
    }

    /**
     * Runs the expense load. onPreExecute shows the progress HUD on the UI thread, and
     * doInBackground calls task off that thread and turns its outcome into "ok" or "err".
     * onPostExecute then reads that string.
     */
    @SuppressLint("StaticFieldLeak")
    class getRegistros extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(getActivity(), getResources().getString(R.string.cargando), false, false);
        }

        @Override
        protected String doInBackground(String... args) {

            if (task()) {
                return "ok";
            }else{
                return "err";
            }
        }

        /**
         * Downloads and parses the records, filling the arrays and the total. Returns false only
         * on a JSONException, for instance when the reply has no items array.
         */
        public boolean task() {

            JSONParser jsonParser = new JSONParser();

            try {
                // The URL is the stored LIGA_WS base plus the script name and the trimmed trip_id,
                // so both preferences must be set before a load.
                JSONObject json = jsonParser.getJSONFromUrl(session.getPreferencia("LIGA_WS") + "tru_gastos_json.php?viaje="+session.getPreferencia("trip_id").trim());
                JSONArray items = json.getJSONArray("items");
                // The arrays are sized from the reply, so an empty items array gives empty arrays
                // and a total of 0.0, and task still returns true.
                nombre=new String[items.length()];
                gastos=new String[items.length()];
                fechas=new String[items.length()];
                totalGastos=0.0;

                for (int i = 0; i < items.length(); i++) {
                    JSONObject c = items.getJSONObject(i);
                    nombre[i]=c.getString("strNombreGasto");
                    gastos[i]=c.getString("intMonto");
                    fechas[i]=c.getString("dateFecha");
                    // Amounts arrive as strings and are parsed here. For example, "120.5" and
                    // "79.5" add up to 200.0, which the title shows as the menu_3 text followed by
                    // (200.00).
                    totalGastos+=Double.valueOf(c.getString("intMonto"));
                }

                // The title must be set on the UI thread, and only while the fragment is still
                // attached: the user may have left the screen (or turned the phone) meanwhile.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.menu_3)+"("+String.format("%.2f",totalGastos)+")");
                    }
                });
                return true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the attach check so the HUD never outlives a screen the user has
            // left.
            mProgressHUD.dismiss();
            // A fragment the user has left has no activity to show the list or the toast in.
            if (!isAdded()) return;

            if (result.equals("ok")){
                // The adapter gets the three arrays in the order task filled them, so the same
                // index gives one expense's name, amount and date.
                adapter = new MyAdapterGastos(getActivity(), nombre, gastos,fechas);
                list = (ListView) view.findViewById(R.id.listView1);
                list.setAdapter(adapter);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    }
                });

            } else {
                // Any failure in task, a parse error included, is shown as the no-expenses
                // message.
                Toast.makeText(getActivity(), getResources().getString(R.string.no_tienes_gastos), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
