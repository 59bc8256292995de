/*
 * Shows the end-of-trip survey, sends the answers, and offers an SOS button in the menu. On
 * create, a background task fetches the questions; once it finishes, the list is built and its
 * adapter reports each text answer and slider value back into two maps keyed by position. The send
 * button copies those maps into the question objects and posts them with the trip id stored in the
 * session. On success it clears the trip state in the session and opens the main screen. The SOS
 * path checks location permission and that a location provider is on, then shows a six-second
 * countdown dialog that sends the alert unless it is cancelled.
 */
package com.welvidex.zaro;

import android.Manifest;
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
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EncuestaActivity extends SendSOSNotificationActivity{

    /**
     * Last survey fetched by getPoll; its responses list becomes encuestaList.
     */
    private EncuestaModel encuestaModel;
    /**
     * Questions in display order; indices match adapter positions and the keys of both answer
     * maps. getPoll replaces this list in the background.
     */
    private List<EncuestaModel.Responses> encuestaList = new ArrayList<>();
    private String mResponse = "0";
    private Button mBtnEncuesta;
    private RecyclerView mRecycler;
    /**
     * Text answer for each question position, written by the adapter's text callback.
     */
    private HashMap<Integer, String> mHashMapRespuestas = new HashMap<>();
    /**
     * Slider value for each question position. Type-3 questions are seeded with 10 when the survey
     * arrives, and other questions appear here only after the user moves their control.
     */
    private HashMap<Integer, Integer> mHashMapSeekBar = new HashMap<>();
    /**
     * Trip id parsed from the trip_id_encuesta preference while sending, and shown in the server
     * error toast.
     */
    Integer mTripIdResult = 0;
    private SessionManager session;
    private Boolean mNoVolverAMostrar = false;
    private MenuItem menuItemSOS;
    private LocationManager locationManager;
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
    private static final int REQUEST_CODE_ENABLE_GPS = 300;
    /**
     * SOS dialog currently shown; when the countdown in createSOSDialog ends, it dismisses
     * whatever dialog this field holds.
     */
    AlertDialog alertDialogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta);

        session = new SessionManager(getApplicationContext().getApplicationContext());
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // The poll is fetched in the background; its onPostExecute hands encuestaList to the
        // adapter through llenarRecycler. A failed fetch leaves the list as it was, initially
        // empty.
        new getPoll().execute(2);

        mBtnEncuesta = findViewById(R.id.btnEncuesta);

        mBtnEncuesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs one text entry per question: with 5 questions, 5 entries pass and
                // 4 show the fill-in toast. An empty survey never passes, because the count must
                // be above zero.
                if(mHashMapRespuestas.size() > 0 && mHashMapRespuestas.size() == encuestaList.size()) {

                    // Copies the slider and rating values to the positions they were stored under
                    // (type-3 questions start at 10; ratings once set).
                    for (int i : mHashMapSeekBar.keySet()) {
                        encuestaList.get(i).setRankingResponse(mHashMapSeekBar.get(i));
                    }

                    // Reads keys 0 up to the map's size minus one and sets each question's comment
                    // from the entry at its position; a position with no entry is given null.
                    for (int i = 0; i < mHashMapRespuestas.size(); i++) {
                        encuestaList.get(i).setCommentResponse(mHashMapRespuestas.get(i));
                    }
                    // The task never reads its argument.
                    new postParametersAsyncTask().execute(2);
                } else {
                    Toast.makeText(EncuestaActivity.this, R.string.toast_llenar_encuesta, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The notice keeps appearing until the user ticks the checkbox and accepts, which stores a
        // non-empty value under encuesta_mostrar_alerta.
        if(session.getPreferencia("encuesta_mostrar_alerta").equals("")) {
            AlertDialog alerta = createPollDialog();
            alerta.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.sos_menu, menu);
        menuItemSOS = menu.findItem(R.id.btnPanicoFragments);

        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // From Android 6 on, location permission is granted at runtime, so that path
                // checks it first; older versions go straight to the location check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else {
                    if (isLocationEnabled()) {
                        alertDialogo = createSOSDialog();
                        alertDialogo.show();
                    } else {
                        startActivityForResult( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ), REQUEST_CODE_ENABLE_GPS );
                    }
                }
                // Returning false leaves the click unconsumed, so the normal menu handling still
                // runs.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private boolean isLocationEnabled() {
        // Either GPS or network location counts as enabled.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Does nothing below Android 6. With permission granted, it goes on to the SOS dialog or, if
     * location is off, to a warning whose button opens location settings. Without permission it
     * asks for it, and the answer arrives in onRequestPermissionsResult under the same request
     * code.
     */
    private void verificarPermisos(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] PERMISSIONS_LOCATION = {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            int permiso = this.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if(permiso == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivityForResult( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS );
                                }
                            })
                            .show();
                }
            } else {
                requestPermissions(PERMISSIONS_LOCATION, requestCode);
            }
        }
    }

    /**
     * Builds the SOS dialog and starts its countdown at once, before the caller shows it. Back and
     * outside touches cannot close it; only Cancelar, which stops the timer, or the end of the
     * countdown does.
     */
    public AlertDialog createSOSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogLayout = getLayoutInflater().inflate(R.layout.sos_dialog, null);

        //Set the custom layout as alert dialog view
        builder.setView(dialogLayout);

        final TextView txtSegundos = dialogLayout.findViewById(R.id.txt_sos_segundos);

        // Counts down six seconds, ticking once a second.
        final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000 /*Intervalo en milisegundos de la cuenta*/) {
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left by integer division; for example, 4800 ms left shows 4.
                txtSegundos.setText(""+ millisUntilFinished / 1000);

            }

            public void onFinish() {
                txtSegundos.setText("0");
                // The SOS request runs in the background; the dialog closes without waiting for
                // it. alertDialogo must refer to this dialog, which every caller assigns right
                // after creating it.
                new requestSOS().execute();
                alertDialogo.dismiss();
            }
        };

        countDownTimer.start();

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                countDownTimer.cancel();
                Toast.makeText(getApplicationContext(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);

        builder.setIcon(R.drawable.advertencia);

        return builder.create();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // On return from location settings, the SOS countdown starts if a provider is now on.
        // Otherwise the same warning offers settings again, so the user comes back here until
        // location is enabled or the warning is dismissed.
        if (reqCode == REQUEST_CODE_ENABLE_GPS ) {
            if (isLocationEnabled()) {
                alertDialogo = createSOSDialog();
                alertDialogo.show();
            } else {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivityForResult( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS );
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {
            // grantResults can be empty when the request is interrupted; then neither branch runs
            // and nothing is shown.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivityForResult( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS );
                                }
                            })
                            .show();
                }
            } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Accepting calls verificarPermisos, which asks for the permission
                                // again.
                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Builds the notice shown before the survey. If its checkbox is ticked when Aceptar is
     * pressed, a preference is stored and onCreate stops showing the notice.
     */
    public AlertDialog createPollDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogLayout = getLayoutInflater().inflate(R.layout.mensaje_encuesta_fragment, null);

        //Set the custom layout as alert dialog view
        builder.setView(dialogLayout).setCancelable(false);
        final CheckBox checkBoxNoMostrar = dialogLayout.findViewById(R.id.cbx_noVolverAMostrar);

        builder.setTitle("Aviso")
                .setIcon(R.drawable.advertencia)
                .setMessage(R.string.encuesta_no_mostrar)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(checkBoxNoMostrar.isChecked()) {
                            session.crearPreferencia("encuesta_mostrar_alerta", "Aceptar");
                        }

                    }
                });
        return builder.create();
    }

    /**
     * Must run after getPoll has replaced encuestaList, because the adapter gets the list object
     * held at that moment. Each callback stores its value under the item's position, so a later
     * edit to the same question overwrites the earlier value.
     */
    private void llenarRecycler() {
        mRecycler = findViewById(R.id.recyclerviewEncuesta);
        mRecycler.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        ItemEncuestaAdapter itemEncuestaAdapter = new ItemEncuestaAdapter(this.encuestaList, new OnEditTextChanged() {
            @Override
            public void onTextChanged(int position, String respuesta) {
                mHashMapRespuestas.put(position, respuesta);
            }
        },
                new OnSeekBarChange() {
            @Override
            public void onProgressChanged(int position, int respuesta) {
                mHashMapSeekBar.put(position, respuesta);
            }
        });
        mRecycler.setAdapter(itemEncuestaAdapter);
        DividerItemDecoration decoration = new DividerItemDecoration(mRecycler.getContext(), layoutManager.getOrientation());
        mRecycler.addItemDecoration(decoration);
    }

    /**
     * Sends the filled survey and returns the server's parsed reply, or null when anything fails
     * before that.
     */
    class postParametersAsyncTask extends AsyncTask<Integer, Integer, ResponseModel> {

        private WeakReference<Activity> weakActivity = new WeakReference<Activity>(EncuestaActivity.this);

        private postParametersAsyncTask() {}

        @Override
        protected ResponseModel doInBackground(Integer... integers) {
            ResponseModel responseModel = null;
            try {
                // A value that is not a number, such as the INACTIVO stored after an earlier send,
                // throws here. The outer catch then returns null and the user sees the Code: 101
                // toast.
                mTripIdResult = Integer.parseInt(session.getPreferencia("trip_id_encuesta"));
                Gson gson = new Gson();
                EncuestaModel encuesta = new EncuestaModel();
                encuesta.setTripId(mTripIdResult);
                encuesta.setResponses(encuestaList);
                String json = gson.toJson(encuesta);

                HttpPost post = new HttpPost(session.getPreferencia("BASE_URL")+"/api/v1/poll/SavePoll.php");
                try {
                    post.setEntity(new StringEntity(gson.toJson(encuesta), "UTF8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse resp = null;
                try {
                    // If the request throws, resp stays null and the getEntity call below throws,
                    // so execution ends in the outer catch and the task returns null.
                    resp = httpclient.execute(post);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                HttpEntity respEntity = resp.getEntity();
                String responseStr = null;
                try {
                    responseStr = EntityUtils.toString(respEntity);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                JSONObject jObject = null;
                try {
                    // This object is not used afterwards; a parse failure is only logged and the
                    // Gson parse below still runs.
                    jObject = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("Resultado ", responseStr);
                // The parsed reply's isData value decides success in onPostExecute.
                responseModel = gson.fromJson(responseStr, ResponseModel.class);
                responseModel.isData();
            } catch (Exception e) {
                Log.e("ERROR",e.toString());
            }
            return responseModel;
        }

        @Override
        protected void onPostExecute(ResponseModel response) {
            super.onPostExecute(response);

            // Success marks the survey as done in the session: encuesta_vacia becomes false,
            // trip_id_encuesta becomes INACTIVO and viaje_activo becomes false. The main screen
            // then replaces this one with a fade.
            if (response != null && response.isData()) {

                session.crearPreferencia("encuesta_vacia", "false");
                session.crearPreferencia("trip_id_encuesta", "INACTIVO");
                session.crearPreferencia("viaje_activo", "false");

                Toast.makeText(EncuestaActivity.this, R.string.toast_finish_poll_accept, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(EncuestaActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else if(response == null) {
                Toast.makeText(EncuestaActivity.this, "Error al obtener el ID del viaje. \nCode: 101", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EncuestaActivity.this, "Error 201: Internal Server Error. " + response.getMessages().toString()+" "+mTripIdResult, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the questions, writing encuestaModel, encuestaList and mHashMapSeekBar from the
     * background thread; onPostExecute then builds the list on the UI thread.
     */
    class getPoll extends AsyncTask<Integer, String, List<EncuestaModel.Responses>> {

        @Override
        protected List<EncuestaModel.Responses> doInBackground(Integer... integers) {
            try {
                HttpGet get = new HttpGet(session.getPreferencia("BASE_URL")+"/api/v1/poll/GetPoll.php");
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse resp = httpclient.execute(get);
                HttpEntity respEntity = resp.getEntity();
                String responseStr = EntityUtils.toString(respEntity);
                JSONObject jObject = null;
                jObject = new JSONObject(responseStr);
                Gson gson = new Gson();
                encuestaModel = gson.fromJson(responseStr, EncuestaModel.class);
                if (encuestaModel != null) {
                    encuestaList = encuestaModel.getResponses();

                    // Seeds a default of 10 for each slider question: if the questions at
                    // positions 1 and 4 have type 3, the map becomes {1: 10, 4: 10}, so they are
                    // sent even if never touched.
                    for (int i = 0; i < encuestaList.size(); i++) {
                        if(encuestaList.get(i).getType() == 3) {
                            mHashMapSeekBar.put(i, 10);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns the field itself, so onPostExecute checks the same list the adapter will
            // hold.
            return encuestaList;
        }

        @Override
        protected void onPostExecute(List<EncuestaModel.Responses> responses) {
            llenarRecycler();
            // A survey without questions cannot be sent: the driver is told, and back leaves.
            if (responses.isEmpty()) {
                Toast.makeText(EncuestaActivity.this, R.string.ocurrio_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Back does nothing while there is a survey, so the user cannot leave this screen with the
     * back button before submitting it.
     */
    @Override
    public void onBackPressed() {
        if (encuestaList.isEmpty()) {
            super.onBackPressed();
        }
    }
}
