/*
 * Runs the trip log screen, where a driver reports the progress of the current trip one step at a
 * time and can raise an SOS alert from the menu. onResume binds the views and starts background
 * tasks. getNotificaciones loads the trip's stops, sets the stops icon and then plays a one-time
 * guided tour, while getStopStatus asks the server which step layout to use. With dynamic steps,
 * getDynamicButtons loads a server-defined step list into an adapter and setTripStatus posts the
 * tapped step; otherwise getTripStatus loads the driver's status and CrearRegistros posts one of
 * four fixed steps. The tasks hand results to each other through fields such as the models, stops,
 * opcion, response and dateCounter. The SOS item checks the location permission, then whether
 * location is on, and ends in a dialog that sends the alert after a six-second countdown.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.LanviTra.ProgressHUD;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

public class Bitacora extends SendSOSNotification {

    /**
     * Fixed step buttons. btn1 to btn4 post steps 1 to 4 through CrearRegistros, and btn5 opens
     * BitacoraFoto; at most one is enabled at a time, chosen by the driver status in
     * inicializarBotonesAntiguos or by the last successful step in CrearRegistros.onPostExecute.
     */
    ImageView btn1, btn2, btn3, btn4, btn5;
    View view;
    /**
     * Step number of the last fixed button pressed. Each click sets it before starting
     * CrearRegistros, which sends it as intOpcion and reads it again in onPostExecute to decide
     * which button to advance.
     */
    int opcion = 1;
    /**
     * Raw reply text of the fixed-step request. CrearRegistros.onPostExecute treats "1" as success
     * and "2" as an unknown trip; anything else, including the "0" set before sending, is reported
     * as an error.
     */
    String response = "";

    /**
     * Result of the last getTripStatus run; while false, inicializarBotonesAntiguos leaves every
     * fixed button disabled and shows the no-active-trip message.
     */
    boolean mGetTripStatusVar = false;

    /**
     * Progress overlay shared by setTripStatus and CrearRegistros; each shows it in onPreExecute
     * and dismisses it in onPostExecute.
     */
    ProgressHUD mProgressHUD;
    ImageView mImageViewRutas;
    ImageView mImageViewDrivingDirections;
    /**
     * Location source whose latitude and longitude are sent with every fixed step in
     * CrearRegistros.
     */
    GPSTracker gps;
    ImageView mImageViewStops;
    ImageView mImageViewGasStations;

    /**
     * Trip returned by getTripStatus; its driver status string picks which fixed button is
     * enabled.
     */
    private TripServiceModel mTripServiceModel;

    /**
     * Stops parsed by getNotificaciones. They are handed to StopsActivity only when the array is
     * non-null and non-empty, and they decide whether the stops icon is shown for an active trip.
     */
    StopsModel[] stops;

    /**
     * Container of the five fixed buttons; getStopStatus and getTripStatus show either this layout
     * or the dynamic one, never both.
     */
    private LinearLayout mLayoutBotonesAntiguos;
    private LinearLayout mLayoutBotonesDinamicos;
    /**
     * Shown by initializeComponents when the trip has not been accepted, in place of the dynamic
     * step list.
     */
    private TextView mTvViajeInactivo;
    /**
     * Adapter over mStopsDinamicosModel; setTripStatus redraws one of its rows after a step
     * succeeds.
     */
    private StopsDinamicosAdapter mStopsDinamicosAdapter;

    /**
     * Reply of getStopStatus; its stops_status flag chooses between the dynamic and the fixed step
     * layouts.
     */
    private GetStopsStatusModel mGetStopStatusModel;
    /**
     * Parsed reply of setTripStatus, used only when the body is longer than six characters.
     */
    private PutStopStatusModel mPutStopStatusModel;

    /**
     * Dynamic step list loaded by getDynamicButtons and shared with the adapter. A step whose date
     * is null is still pending; setTripStatus sets a date on a step after it is posted, which is
     * what moves the click handler on to the next step.
     */
    private StopsDinamicosModel mStopsDinamicosModel;

    private MenuItem menuItemSOS;

    /**
     * Query string built by setTripStatus; it is reset to "" when each request starts so it does
     * not carry the previous parameters.
     */
    String params = "";

    /**
     * Query-string pieces of the form "name=value" built by setTripStatus for the non-JSON request
     * style; each is cleared to "" before and after a request.
     */
    String stop_status_id, intOpcion, dteFinalizarCO, intIdViaje, dteFinalizarDD;

    /**
     * Index of the first dynamic step without a date, found in the click handler before each tap
     * is accepted; it is reset to 0 after a posted step and before each search.
     */
    int dateCounter = 0;

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult: 200 for the
     * location permission request and 300 for the location settings screen.
     */
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
    private static final int REQUEST_CODE_ENABLE_GPS = 300;

    /**
     * Used by isLocationEnabled; set in onCreateView and fetched again in verificarPermisos.
     */
    private LocationManager locationManager;

    /**
     * The SOS dialog last shown. The countdown in createSOSDialog dismisses the dialog through
     * this field, so every caller stores the new dialog here before showing it.
     */
    AlertDialog alertDialogo;

    /**
     * Opens EtaActivity; onResume makes it visible only for an active trip.
     */
    Button mBtnEta;

    private Double mLatitudGPS, mLongitudGPS;

    private RecyclerView mRecyclerViewStopsDinamicos;
    private LinearLayoutManager mLayoutManager;

    SwipeRefreshLayout mSwipeRefreshBitacora;

    /**
     * Preference store read through getPreferencia; the code compares the returned strings with
     * equals, and an empty value marks a tour step not yet shown.
     */
    SessionManager session;

    /**
     * Only creates the helpers here; child views are looked up later, in onResume through
     * initializeComponents, using the root kept in view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initializeComponents and inicializarBotonesAntiguos look up
        // their views from this root.
        view = inflater.inflate(R.layout.fragment_bitacora, container, false);

        session = new SessionManager(getActivity());

        gps = new GPSTracker(getActivity());

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // SETEAMOS EL MENÚ AL ACTIVITY ACTUAL
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the SOS menu and binds the emergency item; the click listener is attached to
        // the item itself, not handled in onOptionsItemSelected.
        inflater.inflate(R.menu.sos_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        menuItemSOS = menu.findItem(R.id.btnPanicoFragments);

        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // From API 23 location is a runtime permission, so the check and request go
                // through verificarPermisos; earlier versions grant it at install and only need
                // location to be switched on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);

                } else {

                    // SI EL GPS ESTÁ ACTIVO
                    if(isLocationEnabled()) {

                        alertDialogo = createSOSDialog();
                        alertDialogo.show();

                    } else {

                        // The result comes back to onActivityResult under REQUEST_CODE_ENABLE_GPS,
                        // which checks location again and opens the dialog or repeats the warning.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);

                    }


                }

                // Returning false does not consume the click, so the normal options-item handling
                // still runs; it only defers to the superclass.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Either provider is enough: with GPS off but network location on, the SOS dialog still opens.
     */
    private boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Builds a guided tour over up to four targets: driving directions, stops, routes map and the
     * ETA button, in that order. The whole method is skipped once all four keys are set. A target
     * is added only if its key is still empty and, for the icons, only if the icon is visible
     * right now; each key is set to "VISTO" as soon as its item is queued, before the user
     * actually sees it. A hidden icon keeps an empty key, so it is offered again on a later resume
     * once it is visible.
     */
    private void showTourAppFinalizarViaje() {
        if(session.getPreferencia("tour_bitacora_stops").equals("") || session.getPreferencia("tour_bitacora_stops_driving_directions").equals("") || session.getPreferencia("tour_bitacora_maps").equals("") || session.getPreferencia("tour_put_date").equals("")) {


            // One shared config gives every queued item the same delay and dismiss text colour.
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(500); // half second between each showcase view

            config.setDismissTextColor(Color.BLACK);

            // METODO MATERIALSHOWCASESEQUENCE
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity());

            sequence.setConfig(config);


            if(session.getPreferencia("tour_bitacora_stops_driving_directions").equals("")) {

                // VERIFICAMOS SI EL TIPO DE OPERADOR ES PALETERO PARA MOSTRAR LAS INDICACIONES DE "DRIVING DIRECTIONS"
                if(mImageViewDrivingDirections.getVisibility() == View.VISIBLE) {

                    ShowcaseTooltip mShowCaseToolTip = ShowcaseTooltip.build(getActivity())
                            .corner(30)
                            .textColor(Color.parseColor("#007686"))
                            .text("Hemos agregado una nueva funcionalidad que te permitirá ver las rutas y direcciones que debes seguir durante el transcurso de tu viaje.");

                    sequence.addSequenceItem(
                            new MaterialShowcaseView.Builder(getActivity())
                                    .setTarget(mImageViewDrivingDirections)
                                    .setToolTip(mShowCaseToolTip)
                                    .withRectangleShape()
                                    .setTooltipMargin(30)
                                    .setShapePadding(50)
                                    .setDismissOnTouch(true)
                                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                    .build()
                    );

                    // Stored when queued, so leaving the screen before this item plays still
                    // counts it as shown.
                    session.crearPreferencia("tour_bitacora_stops_driving_directions", "VISTO");

                }
            }


            if(session.getPreferencia("tour_bitacora_stops").equals("")) {

                // VERIFICAMOS SI HAY STOPS PARA MOSTRAR LAS INDICACIONES DE "STOPS"
                if(mImageViewStops.getVisibility() == View.VISIBLE) {

                    ShowcaseTooltip mShowCaseToolTip = ShowcaseTooltip.build(getActivity())
                            .corner(30)
                            .textColor(Color.parseColor("#007686"))
                            .text("Otra nueva funcionalidad es la que te permitirá al presionar este botón ver los stops que hay disponibles durante el viaje en curso.");


                    sequence.addSequenceItem(
                            new MaterialShowcaseView.Builder(getActivity())
                                    .setTarget(mImageViewStops)
                                    .setToolTip(mShowCaseToolTip)
                                    .withRectangleShape()
                                    .setTooltipMargin(30)
                                    .setShapePadding(50)
                                    .setDismissOnTouch(true)
                                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                    .build()
                    );

                    session.crearPreferencia("tour_bitacora_stops", "VISTO");

                }
            }



            if(session.getPreferencia("tour_bitacora_maps").equals("")) {

                // VERIFICAMOS SI EL VIAJE ESTA ACTIVO PARA MOSTRAR LAS INDICACIONES DE "MAPS"
                if(mImageViewRutas.getVisibility() == View.VISIBLE) {

                    ShowcaseTooltip mShowCaseToolTip = ShowcaseTooltip.build(getActivity())
                            .corner(30)
                            .textColor(Color.parseColor("#007686"))
                            .text("Hemos agregado una nueva funcionalidad que te muestra todo el recorrido que debes realizar durante tu viaje (incluyendo los stops).");

                    sequence.addSequenceItem(
                            new MaterialShowcaseView.Builder(getActivity())
                                    .setTarget(mImageViewRutas)
                                    .setToolTip(mShowCaseToolTip)
                                    .withRectangleShape()
                                    .setTooltipMargin(30)
                                    .setShapePadding(50)
                                    .setDismissOnTouch(true)
                                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                    .build()
                    );

                    session.crearPreferencia("tour_bitacora_maps", "VISTO");

                }
            }



            // The ETA item is limited to an active trip, the same case in which onResume shows
            // mBtnEta.
            if(session.getPreferencia("viaje_activo_preferencia").equals("ACTIVO")) {

                if(session.getPreferencia("tour_put_date").equals("")) {

                    ShowcaseTooltip mShowCaseToolTip = ShowcaseTooltip.build(getActivity())
                            .corner(30)
                            .textColor(Color.parseColor("#007686"))
                            .text("Ahora podrás agregar la fecha aproximada en la que vas a llegar a tu destino, pruébalo ahora!");


                    sequence.addSequenceItem(
                            new MaterialShowcaseView.Builder(getActivity())
                                    .setTarget(mBtnEta)
                                    .setToolTip(mShowCaseToolTip)
                                    .withRectangleShape()
                                    .setTooltipMargin(30)
                                    .setShapePadding(50)
                                    .setDismissOnTouch(true)
                                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                    .build()
                    );

                    session.crearPreferencia("tour_put_date", "VISTO");

                }

            }


            // Plays the queued items one after another; each item dismisses on touch.
            sequence.start();

        }
    }

    /**
     * Builds the SOS dialog with a countdown that starts as soon as the dialog is built, not when
     * it is shown; every caller shows it right away. After six seconds the alert task starts and
     * the dialog in alertDialogo is dismissed; only the Cancelar button stops the timer.
     */
    public AlertDialog createSOSDialog() {

        // AGREGAMOS LA LOGICA DEL ALERT DIALOG
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater lf = getActivity().getLayoutInflater();
        View view = lf.inflate(R.layout.sos_dialog,null);

        builder.setView(view);

        // Looked up from the dialog's own inflated layout, not from the fragment root.
        final TextView txtSegundos = (TextView) view.findViewById(R.id.txt_sos_segundos);

        // Runs six seconds with a tick every second.
        final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // COMO TE SOBRAN 1000 MILISEGUNDOS DIVIDES ENTRE 1000 PARA
                // CONVERTIRLOS EN SEGUNDOS Y MOSTRARLOS EN PANTALLA
                txtSegundos.setText(millisUntilFinished/1000+"");
            }

            @Override
            public void onFinish() {
                txtSegundos.setText("0");

                // Sent in the background; requestSOS shows its own progress and result.
                new requestSOS().execute();

                // Dismisses through the field, so the dialog must already be stored there by the
                // caller, as all callers do.
                alertDialogo.dismiss();

            }
        };
        countDownTimer.start();

        // Cancelling the timer is what stops the alert; the button also closes the dialog.
        // setCancelable(false) blocks back and outside taps, which would close the dialog without
        // stopping the timer.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                countDownTimer.cancel();
                Toast.makeText(getActivity(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();

            }
        }).setCancelable(false);

        builder.setIcon(R.drawable.advertencia);
        return builder.create();
    }



    /**
     * Does something only on API 23 and later, where all its callers run it. With the permission
     * granted it checks location and opens the SOS dialog, or warns and offers the settings
     * screen; without it, it asks for the permission under requestCode and continues in
     * onRequestPermissionsResult.
     */
    private void verificarPermisos(int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Fetched again here, although onCreateView already set it.
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            String[] permisos = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

            if(getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Log.w("Permisos", "PERMISOS ACEPTADOS");

                // SI EL GPS ESTÁ ACTIVO
                if(isLocationEnabled()) {

                    alertDialogo = createSOSDialog();
                    alertDialogo.show();

                } else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton(
                                    "Aceptar", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This returns through onActivityResult like the
                                            // other settings launches.
                                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                        }
                                    }
                            ).show();
                }

            } else {

                requestPermissions(permisos, requestCode);

            }
        }
    }

    /**
     * Only the location settings request is handled. resultCode is not read; the provider state is
     * checked again instead. While location stays off, the warning's button reopens settings, so
     * the user loops until a provider is on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_ENABLE_GPS:
                // SI EL GPS ESTÁ ACTIVO

                if(isLocationEnabled()) {

                    alertDialogo = createSOSDialog();
                    alertDialogo.show();

                } else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton(
                                    "Aceptar", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                        }
                                    }
                            ).show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Handles only the SOS permission request. When the permission is granted, location is checked
     * next. When it is denied, a warning whose button calls verificarPermisos asks again. An empty
     * grantResults matches neither branch and nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {

            // Only the first result is read; verificarPermisos asks for a single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // SI EL GPS ESTÁ ACTIVO
                if(!isLocationEnabled()) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton(
                                    "Aceptar", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                        }
                                    }
                            ).show();

                } else {

                    alertDialogo = createSOSDialog();
                    alertDialogo.show();

                }

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                new AlertDialog.Builder(getActivity())
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton(
                                "Aceptar", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                                    }
                                }
                        ).show();

            }
        }
    }

    /**
     * Order matters: views are bound first; once the notifications are read, getNotificaciones
     * shows or hides the stops icon and then runs the tour; getStopStatus sets up the step buttons.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up again on every resume; when the trip is accepted this also starts
        // getDynamicButtons.
        initializeComponents();

        // Read in the background; its onPostExecute checks the fresh stops array.
        new getNotificaciones().execute();

        // "ACTIVO" shows the routes icon and ETA button, "INACTIVO" hides routes and directions,
        // and any other value leaves these views as the layout set them.
        if(session.getPreferencia("viaje_activo_preferencia").equals("ACTIVO")) {

            mImageViewRutas.setVisibility(View.VISIBLE);
            mBtnEta.setVisibility(View.VISIBLE);

            // VERIFICAMOS SI ES PALETERO PARA MOSTRAR EL ICONO DE DIRECCIONARES DE MANEJO
            if(session.getPreferencia("tipo_operador").equals("2")) {

                mImageViewDrivingDirections.setVisibility(View.VISIBLE);
                mImageViewGasStations.setVisibility(View.VISIBLE);

            } else {

                mImageViewDrivingDirections.setVisibility(View.GONE);
                mImageViewGasStations.setVisibility(View.GONE);
            }

        } else if(session.getPreferencia("viaje_activo_preferencia").equals("INACTIVO")) {

            mImageViewRutas.setVisibility(View.GONE);
            mImageViewDrivingDirections.setVisibility(View.GONE);

        }


        mBtnEta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), EtaActivity.class);

                startActivity(intent);

            }
        });


        // Each icon is re-enabled on resume because its click handler disables the navigation
        // icons after starting an activity, which blocks a second launch until the user returns
        // here.
        mImageViewGasStations.setEnabled(true);
        mImageViewGasStations.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), GasStationsActivity.class);
                startActivity(intent);

                mImageViewStops.setEnabled(false);
                mImageViewRutas.setEnabled(false);
                mImageViewDrivingDirections.setEnabled(false);
                mImageViewGasStations.setEnabled(false);

            }
        });


        mImageViewRutas.setEnabled(true);
        mImageViewRutas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MapasActivity.class);
                startActivity(intent);

                mImageViewStops.setEnabled(false);
                mImageViewRutas.setEnabled(false);
                mImageViewDrivingDirections.setEnabled(false);
                mImageViewGasStations.setEnabled(false);

            }
        });


        mImageViewStops.setEnabled(true);
        mImageViewStops.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), StopsActivity.class);
                Bundle bundle = new Bundle();

                // Extras are attached only for a non-empty stops array; otherwise StopsActivity
                // starts with none and the stopsEnNotificacion flag is absent.
                if(stops != null) {
                    if (stops.length > 0) {
                        bundle.putSerializable("stops", stops);
                        intent.putExtra("stopsEnNotificacion", true);
                        intent.putExtras(bundle);
                    }
                }

                startActivity(intent);

                mImageViewStops.setEnabled(false);
                mImageViewDrivingDirections.setEnabled(false);
                mImageViewGasStations.setEnabled(false);
            }

        });

        mImageViewDrivingDirections.setEnabled(true);
        mImageViewDrivingDirections.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity().getApplicationContext(), DrivingDirectionsActivity.class);
                getActivity().startActivity(intent);

                mImageViewDrivingDirections.setEnabled(false);
                mImageViewStops.setEnabled(false);
                mImageViewGasStations.setEnabled(false);
            }

        });


        // Started after the listeners are set; its result picks which step layout stays visible.
        new getStopStatus().execute();
    }


    /**
     * Binds the fixed buttons, disables them all with their inactive images, then enables the
     * single button that matches the driver status. Status "6" enables btn1, "1" btn2, "2" btn3,
     * "3" btn4 and "4" btn5 (finish); any other status leaves all five disabled. Called only from
     * getTripStatus.onPostExecute, after mGetTripStatusVar and mTripServiceModel are set.
     */
    private void inicializarBotonesAntiguos() {

        btn1 = (ImageView) view.findViewById(R.id.btn1);
        // Steps 1 to 4 each set opcion first, because CrearRegistros reads that field for both the
        // request and the button update.
        btn1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                opcion = 1;

                new CrearRegistros().execute();
            }

        });

        btn2 = (ImageView) view.findViewById(R.id.btn2);
        btn2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                opcion = 2;

                new CrearRegistros().execute();
            }

        });

        btn3 = (ImageView) view.findViewById(R.id.btn3);
        btn3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                opcion = 3;

                new CrearRegistros().execute();
            }

        });

        btn4 = (ImageView) view.findViewById(R.id.btn4);
        btn4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                opcion = 4;

                new CrearRegistros().execute();
            }

        });

        btn5 = (ImageView) view.findViewById(R.id.btn5);
        btn5.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The finish step is not posted here; it opens BitacoraFoto instead.
                Intent intent = new Intent(getActivity(), BitacoraFoto.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }

        });

        //BLOQUEA TODO EL LAYOUT AL INICIAR
        btn1.setEnabled(false);
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        btn4.setEnabled(false);
        btn5.setEnabled(false);

        // POR DEFAULT LOS BOTONES SE ENCUENTRAN EN ESTADO "NO ACTIVADOS"
        btn1.setImageResource(R.drawable.zaro_bot_llegar_origen);
        btn2.setImageResource(R.drawable.zaro_bot_cargando_origen);
        btn3.setImageResource(R.drawable.zaro_bot_llegar_destino);
        btn4.setImageResource(R.drawable.zaro_bot_descargando_destino);
        btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje);


        // On a failed trip load every button stays disabled and only the message is shown.
        if(mGetTripStatusVar) {

            // With no data in the reply, all buttons stay disabled and no message is shown.
            if(mTripServiceModel.getData() != null) {

                if(mTripServiceModel.getData().getIntStatusChofer().equals("6")) {

                    btn1.setEnabled(true);
                    btn1.setImageResource(R.drawable.zaro_bot_llegar_origen_act);

                }

                if(mTripServiceModel.getData().getIntStatusChofer().equals("1")) {

                    btn2.setEnabled(true);
                    btn2.setImageResource(R.drawable.zaro_bot_cargando_origen_act);

                }

                if(mTripServiceModel.getData().getIntStatusChofer().equals("2")) {

                    btn3.setEnabled(true);
                    btn3.setImageResource(R.drawable.zaro_bot_llegar_destino_act);

                }

                if(mTripServiceModel.getData().getIntStatusChofer().equals("3")) {

                    btn4.setEnabled(true);
                    btn4.setImageResource(R.drawable.zaro_bot_descargando_destino_act);

                }

                if(mTripServiceModel.getData().getIntStatusChofer().equals("4")) {

                    btn5.setEnabled(true);
                    btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje_act);

                }

            }

        } else {

            Toast.makeText(getActivity(), "No tienes un viaje activo.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Binds the views used by onResume and the tasks. The dynamic step list is loaded only when
     * "viaje_aceptado" is "true"; otherwise the inactive-trip text is shown.
     */
    private void initializeComponents() {

        mBtnEta = (Button) view.findViewById(R.id.btn_fechaEta);

        mImageViewRutas = (ImageView) view.findViewById(R.id.img_rutasBitacora);
        mImageViewDrivingDirections = (ImageView) view.findViewById(R.id.img_drivingDirections);
        mImageViewStops = (ImageView) view.findViewById(R.id.img_stopsBitacora);
        mImageViewGasStations = (ImageView) view.findViewById(R.id.img_gasStations);

        mRecyclerViewStopsDinamicos = (RecyclerView) view.findViewById(R.id.recyclerBotonesDinamicos);

        mTvViajeInactivo = (TextView) view.findViewById(R.id.tv_viajeInActivo);

        mLayoutBotonesAntiguos = (LinearLayout) view.findViewById(R.id.layout_botonesAntiguos);
        mLayoutBotonesDinamicos = (LinearLayout) view.findViewById(R.id.layoutRecyclerBotones);

        // The list's own size does not change with its content, so RecyclerView can skip
        // re-measuring it.
        mRecyclerViewStopsDinamicos.setHasFixedSize(true);

        if(session.getPreferencia("viaje_aceptado").equals("true")) {

            mRecyclerViewStopsDinamicos.setVisibility(View.VISIBLE);

            // Loaded in the background; its onPostExecute builds the adapter from the loaded model.
            new getDynamicButtons().execute();

        } else {

            mTvViajeInactivo.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Asks the server whether this trip uses dynamic steps, then shows that layout or hands over
     * to getTripStatus for the fixed buttons.
     */
    class getStopStatus extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = session.getPreferencia("BASE_URL") + "/api/v1/general/get.stops.status.php";

            try {

                HttpGet httpGet = new HttpGet(url);

                httpGet.setHeader("x-api-key","YOUR_API_KEY");

                HttpResponse response = null;

                HttpClient httpClient = new DefaultHttpClient();

                response = httpClient.execute(httpGet);

                HttpEntity entity = null;

                if(response != null) {
                    entity = response.getEntity();
                }

                Gson gson = new Gson();

                // Reads the whole body as a string before Gson parses it.
                String result = EntityUtils.toString(entity);

                try {

                    mGetStopStatusModel = gson.fromJson(result, GetStopsStatusModel.class);

                    if(mGetStopStatusModel != null) {

                        if(mGetStopStatusModel.getCode() == 200) {

                            return true;

                        } else {

                            return false;

                        }

                    } else {

                        return false;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();

                return false;

            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // The fragment may have been left while the setting was read.
            if(!isAdded()) {
                return;
            }

            if(result) {

                // True shows the dynamic layout, whose list is loaded by getDynamicButtons from
                // initializeComponents; false loads the driver status for the fixed layout.
                if(mGetStopStatusModel.getData().isStops_status()) {

                    mLayoutBotonesDinamicos.setVisibility(View.VISIBLE);
                    mLayoutBotonesAntiguos.setVisibility(View.GONE);

                } else {

                    // Its onPostExecute sets up the fixed buttons once mGetTripStatusVar and
                    // mTripServiceModel are loaded.
                    new getTripStatus().execute();

                }

            } else {

                Toast.makeText(getActivity(), "Ocurrió un error al obtener la información. (101)", Toast.LENGTH_SHORT).show();

            }

        }
    }


    /**
     * Posts one dynamic step, given by its index in mStopsDinamicosModel. A step with the API key
     * flag sends a JSON body holding stop_status_id and the key header; otherwise the step's
     * parameters go in the query string of a POST with no body. A reply of six characters or fewer
     * counts as success if it contains "1"; a longer reply must parse with code 200. On success
     * the step is given a date, so the click handler's next search moves past it.
     */
    class setTripStatus extends AsyncTask<Integer, Void, Boolean> {

        /** The step sent, for onPostExecute to redraw. */
        int posicion;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mProgressHUD = ProgressHUD.show(getActivity(), getResources().getString(R.string.cargando), false, false);

        }

        @Override
        protected Boolean doInBackground(Integer... positions) {

            String url;

            posicion = positions[0];

            // Cleared first, so a step that failed earlier leaves no parameters in this URL.
            params = "";
            dteFinalizarDD = dteFinalizarCO = stop_status_id = intIdViaje = intOpcion = "";

            try {

                HttpPost httpPost;
                HttpResponse response;
                HttpClient httpClient;
                HttpEntity httpEntity;
                Gson gson;
                String result;

                // The server defines per step which request style it expects.
                if(mStopsDinamicosModel.getStatus().get(positions[0]).isApikey()) {

                    url = mStopsDinamicosModel.getStatus().get(positions[0]).getPostUrl();

                    httpPost = new HttpPost(url);

                    httpPost.setHeader("x-api-key","YOUR_API_KEY");

                    JSONObject jsonObjectDinamic = new JSONObject();

                    if(mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getStop_status_id() != null) {

                        jsonObjectDinamic.put("stop_status_id", mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getStop_status_id());

                    }

                    StringEntity stringEntity = new StringEntity(jsonObjectDinamic.toString(), "UTF-8");

                    httpPost.setEntity(stringEntity);

                    response = null;

                    httpClient = new DefaultHttpClient(); // httpclient

                    response = httpClient.execute(httpPost);

                    httpEntity = response.getEntity();

                    gson = new Gson();

                    result = EntityUtils.toString(httpEntity);

                    // A short body such as "1" is a bare flag; "0" fails. Every field is cleared
                    // before the flag is checked, so nothing carries into the next request.
                    if(result.length() <= 6) {

                        params = "";

                        dteFinalizarDD = "";
                        dteFinalizarCO = "";
                        stop_status_id = "";
                        intIdViaje = "";
                        intOpcion = "";

                        if(result.contains("1")) {

                            dateCounter = 0;

                            // The click handler treats any non-null date as done, so this text
                            // marks the step complete locally without a server date.
                            mStopsDinamicosModel.getStatus().get(positions[0]).setDate("FECHA");

                            return true;

                        } else {

                            return false;

                        }

                    } else {

                        try {

                            mPutStopStatusModel = gson.fromJson(result, PutStopStatusModel.class);

                            // Longer bodies are JSON; a parse failure is caught below and returns
                            // false.
                            if (mPutStopStatusModel.getCode() == 200) {

                                dateCounter = 0;

                                params = "";

                                dteFinalizarDD = "";
                                dteFinalizarCO = "";
                                stop_status_id = "";
                                intIdViaje = "";
                                intOpcion = "";

                                mStopsDinamicosModel.getStatus().get(positions[0]).setDate("FECHA");

                                return true;

                            } else {

                                return false;

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }

                    }

                } else {

                    // The query string starts with "?" even when no parameter is added, in which
                    // case the URL ends with it.
                    url = mStopsDinamicosModel.getStatus().get(positions[0]).getPostUrl() + "?";

                    if (mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getIntOpcion() != null) {

                        intOpcion = "intOpcion=" + mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getIntOpcion();

                    }

                    if (mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getIntIdViaje() != null) {

                        intIdViaje = "intIdViaje=" + mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getIntIdViaje();

                    }

                    if (mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getStop_status_id() != null) {

                        stop_status_id = "stop_status_id=" + mStopsDinamicosModel.getStatus().get(positions[0]).getParams().getStop_status_id();

                    }

                    // Boolean flags are sent only when true, as "dteFinalizarCO=true"; false flags
                    // are left out entirely.
                    if (mStopsDinamicosModel.getStatus().get(positions[0]).getParams().isDteFinalizarCO()) {

                        dteFinalizarCO = "dteFinalizarCO=" + mStopsDinamicosModel.getStatus().get(positions[0]).getParams().isDteFinalizarCO();

                    }

                    if (mStopsDinamicosModel.getStatus().get(positions[0]).getParams().isDteFinalizarDD()) {

                        dteFinalizarDD = "dteFinalizarDD=" + mStopsDinamicosModel.getStatus().get(positions[0]).getParams().isDteFinalizarDD();

                    }

                    // ARMAMOS LA CADENA DE PARÁMETROS QUE SE ENVÍA AL WS

                    if(intOpcion != null && intOpcion.length() > 0) {

                        params += intOpcion;

                    }

                    if(intIdViaje != null && intIdViaje.length() > 0) {

                        if(params.length() == 0) {

                            params += intIdViaje;

                        } else {

                            params += "&" + intIdViaje;

                        }

                    }

                    if (stop_status_id != null && stop_status_id.length() > 0) {

                        if(params.length() == 0) {

                            params += stop_status_id;

                        } else {

                            params += "&" + stop_status_id;

                        }

                    }

                    if (dteFinalizarCO != null && dteFinalizarCO.length() > 0) {

                        if(params.length() == 0) {

                            params += dteFinalizarCO;

                        } else {

                            params += "&" + dteFinalizarCO;

                        }

                    }

                    if(dteFinalizarDD != null && dteFinalizarDD.length() > 0) {

                        if(params.length() == 0) {

                            params += dteFinalizarDD;

                        } else {

                            params += "&" + dteFinalizarDD;

                        }

                    }


                    url += params;

                    httpPost = new HttpPost(url);

                    response = null;

                    httpClient = new DefaultHttpClient(); // httpclient

                    response = httpClient.execute(httpPost);

                    httpEntity = response.getEntity();

                    gson = new Gson();

                    result = EntityUtils.toString(httpEntity);

                    if (result.length() <= 6) {

                        params = "";

                        dteFinalizarDD = "";
                        dteFinalizarCO = "";
                        stop_status_id = "";
                        intIdViaje = "";
                        intOpcion = "";

                        if (result.contains("1")) {

                            dateCounter = 0;

                            mStopsDinamicosModel.getStatus().get(positions[0]).setDate("FECHA");

                            return true;

                        } else {

                            return false;

                        }

                    } else {

                        try {

                            mPutStopStatusModel = gson.fromJson(result, PutStopStatusModel.class);

                            if (mPutStopStatusModel.getCode() == 200) {

                                dateCounter = 0;

                                params = "";

                                dteFinalizarDD = "";
                                dteFinalizarCO = "";
                                stop_status_id = "";
                                intIdViaje = "";
                                intOpcion = "";

                                mStopsDinamicosModel.getStatus().get(positions[0]).setDate("FECHA");

                                return true;

                            } else {

                                return false;

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;

            }

        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The overlay is dismissed on every outcome; a failed step shows no message and stays
            // undated, so the same button can be tapped again.
            mProgressHUD.dismiss();

            // Redrawn here on the main thread, once the step is marked as dated.
            if(result) {
                mStopsDinamicosAdapter.notifyItemChanged(posicion);
            }
        }
    }


    /**
     * Loads the trip's dynamic step list and builds the adapter whose click handler enforces step
     * order.
     */
    class getDynamicButtons extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = session.getPreferencia("BASE_URL") + "/api/v1/trips/get.trip.status.php";

            try {

                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("x-api-key","YOUR_API_KEY");

                JSONObject jsonObject = new JSONObject();

                // The trip id comes from the session preference "trip_id".
                jsonObject.put("intIdViaje", session.getPreferencia("trip_id"));

                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");

                httpPost.setEntity(stringEntity);

                HttpResponse response = null;

                HttpClient httpClient = new DefaultHttpClient();

                response = httpClient.execute(httpPost);

                HttpEntity entity = null;

                if(response != null) {
                    entity = response.getEntity();
                }

                Gson gson = new Gson();

                String result = EntityUtils.toString(entity);

                try {

                    mStopsDinamicosModel = gson.fromJson(result, StopsDinamicosModel.class);

                    if(mStopsDinamicosModel != null) {

                        if(mStopsDinamicosModel != null) {

                            if(mStopsDinamicosModel.getStatus().size() > 0) {

                                return true;
                            } else {
                                return false;
                            }

                        } else {
                            return false;
                        }

                    } else {

                        return false;

                    }

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();

                return false;

            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            if(result) {
            }

            // The fragment may have been left while the steps were loaded.
            if(!isAdded()) {
                return;
            }

            // The adapter is built whenever the model parsed, even when doInBackground returned
            // false because the list was empty.
            if(mStopsDinamicosModel != null) {

                mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                mRecyclerViewStopsDinamicos.setLayoutManager(mLayoutManager);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                mStopsDinamicosAdapter = new StopsDinamicosAdapter(mStopsDinamicosModel, new ClickListener() {

                    @Override
                    public void onPositionClicked(final int position) {

                        dateCounter = 0;

                        // BUSCAMOS EL PRIMER STATUS SIN FECHA (EL SIGUIENTE PASO PERMITIDO)
                        int valorBanderaFecha = 0;
                        // Scans in order and keeps the first undated index. For dates [d, d, null,
                        // null], dateCounter becomes 2, so a tap on 2 is accepted and a tap on 3
                        // is refused. When every step has a date it stays 0, and only a tap on the
                        // first step passes.
                        for(int i = 0; i < mStopsDinamicosModel.getStatus().size(); i++) {

                            if(mStopsDinamicosModel.getStatus().get(i).getDate() == null && valorBanderaFecha == 0 && dateCounter == 0) {

                                dateCounter = i;
                                valorBanderaFecha = 1;
                            }

                        }


                        if(position == dateCounter) {

                            // SI ES EL ÚLTIMO BOTÓN (BOTÓN DE TERMINAR VIAJE)
                            if(position == mStopsDinamicosModel.getStatus().size() - 1) {

                                Intent intent = new Intent(getActivity().getApplicationContext(), BitacoraFoto.class);

                                // RESETEAMOS EL COUNTER A 0
                                dateCounter = 0;

                                startActivity(intent);

                            } else {

                                new setTripStatus().execute(position);

                            }

                        } else {

                            // A tap on any other step is refused with a message and sends nothing.
                            dateCounter = 0;

                            Toast.makeText(getActivity().getApplicationContext(), "No puedes saltar alguno de los pasos.", Toast.LENGTH_SHORT).show();

                        }

                    }

                    // Long presses do nothing.
                    @Override
                    public void onLongClicked(int position) {
                    }

                }, getActivity().getApplicationContext());

                // Replaces any adapter set by an earlier resume.
                mRecyclerViewStopsDinamicos.setAdapter(mStopsDinamicosAdapter);

            }

        }
    }


    /**
     * Reads the driver's notifications by phone number through JSONParser and stores the stops of
     * any item that has them; then shows or hides the stops icon and runs the tour.
     */
    class getNotificaciones extends AsyncTask<Void, Void, Void> {

        /**
         * stops is not cleared first, so a failed read keeps the array from an earlier run. Any
         * error is printed and ends the loop early.
         */
        protected Void doInBackground(Void... args) {

            try {

                JSONParser jsonParser = new JSONParser();

                JSONObject json = jsonParser.getJSONFromUrl(
                        session.getPreferencia("LIGA_WS")
                                +"tru_notificacionesGet.php?strTelefono="+session.getPreferencia("telefono")
                );

                JSONArray items = null;

                try {
                    items = json.getJSONArray("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for(int i = 0; i < items.length(); i++){
                    JSONObject item = items.getJSONObject(i);

                    // Tests the item's whole JSON text, not a key, for "stops"; when several items
                    // match, the last one parsed overwrites the earlier ones.
                    if(item.toString().contains("stops")) {

                        JSONArray stopsJsonArray = item.getJSONArray("stops");

                        Gson gson = new Gson();

                        String stops_json = stopsJsonArray.toString();

                        // Gson turns the array into StopsModel objects, which are later passed to
                        // StopsActivity as a Serializable extra.
                        stops = gson.fromJson(stops_json, StopsModel[].class);

                    }

                }



            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        protected void onPreExecute() {

            super.onPreExecute();

        }

        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            // The fragment may have been left while the notifications were read.
            if(!isAdded()) {
                return;
            }

            if(session.getPreferencia("viaje_activo_preferencia").equals("ACTIVO")) {

                // A null array leaves the icon as the layout or an earlier run set it.
                if(stops != null) {

                    if (stops.length > 0) {

                        mImageViewStops.setVisibility(View.VISIBLE);

                    } else {

                        mImageViewStops.setVisibility(View.GONE);

                    }

                }

            }

            // Runs last, once onResume and the stops check above have set the icon visibilities.
            showTourAppFinalizarViaje();
        }

    }


    /**
     * Posts the fixed step in opcion as a form POST with the trip id and the current coordinates,
     * then advances the buttons according to the reply text kept in response.
     */
    class CrearRegistros extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            mProgressHUD = ProgressHUD.show(getActivity(), getResources().getString(R.string.cargando), false, false);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected String doInBackground(String... args) {
            // The returned "ok" or "err" is not read; onPostExecute decides on the response field
            // instead.
            if (task() == true) {
                return "ok";
            } else {
                return "err";
            }



        }

        public boolean task() {

            // Stays "0" (error) when the request fails or is not sent.
            response = "0";

            // Without a positive step number nothing is sent and response stays "0".
            if (opcion > 0) {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("intOpcion", String.valueOf(opcion)));
                // The trip id is trimmed before sending, as it also is for the error log.
                nameValuePairs.add(new BasicNameValuePair("intIdViaje", session.getPreferencia("trip_id").trim()));
                nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(gps.getLatitude())));
                nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(gps.getLongitude())));


                try {
                    response = CustomHttpClient.executeHttpPost(
                            session.getPreferencia("LIGA_WS")
                                    +"tru_viaje_actualiza.php", nameValuePairs);


                    Log.v("testdos", response);

                } catch (Exception e) {
                    Log.v("error", e.toString());
                    return false;
                }
            }else{
                return false;
            }

            return true;
        }

        protected void onPostExecute(String result) {

            mProgressHUD.dismiss();

            // The fragment may have been left while the step was sent.
            if(!isAdded()) {
                return;
            }

            // On "1" the pressed button is disabled and greyed out and the next one is enabled;
            // for example, success with opcion 2 turns off btn2 and enables btn3. Step 4 enables
            // btn5, the finish step.
            if(response.trim().equals("1")) {

                if(opcion == 1){

                    btn1.setEnabled(false);
                    btn1.setImageResource(R.drawable.zaro_bot_llegar_origen);

                    btn2.setEnabled(true);
                    btn2.setImageResource(R.drawable.zaro_bot_cargando_origen_act);

                }else if(opcion == 2) {

                    btn2.setEnabled(false);
                    btn2.setImageResource(R.drawable.zaro_bot_cargando_origen);
                    btn3.setEnabled(true);
                    btn3.setImageResource(R.drawable.zaro_bot_llegar_destino_act);

                }else if(opcion == 3) {

                    btn3.setEnabled(false);
                    btn3.setImageResource(R.drawable.zaro_bot_llegar_destino);
                    btn4.setEnabled(true);
                    btn4.setImageResource(R.drawable.zaro_bot_descargando_destino_act);

                }else if(opcion == 4){

                    btn4.setEnabled(false);
                    btn4.setImageResource(R.drawable.zaro_bot_descargando_destino);
                    btn5.setEnabled(true);
                    btn5.setImageResource(R.drawable.zaro_bot_finalizar_viaje_act);

                }

            }else if(response.trim().equals("2")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.viaje_no_existe), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
                // Any other reply shows an error and passes the reply with the app version, the
                // sent values, the phone number and the endpoint name to LogApp, which is then
                // executed.
                LogApp logApp = new LogApp(response + "/" + getResources().getString(R.string.version) ,"opcion="+opcion+",viaje="+session.getPreferencia("trip_id").trim()+"strTelefono="+session.getPreferencia("telefono") , "tru_viaje_actualiza.php",session.getPreferencia("LIGA_WS"));
                logApp.execute();
            }

        }

    }


    /**
     * Loads the driver's trip by id and then sets up the fixed step buttons from it.
     */
    public class getTripStatus extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }


        @Override
        protected Boolean doInBackground(Void... params) {

            String url = session.getPreferencia("BASE_URL") + "/api/v1/trips/GetDriverTrip.php?";

            url += "tripId=" + session.getPreferencia("trip_id");

            try {

                HttpGet httpGet = new HttpGet(url);

                HttpResponse response = null;

                HttpClient httpClient = new DefaultHttpClient();

                try {

                    response = httpClient.execute(httpGet);

                } catch (Exception e) {

                    Log.e("Error", e.getMessage());
                    return false;

                }

                HttpEntity entity = null;

                if(response != null) {
                    entity = response.getEntity();
                }

                Gson gson = new Gson();

                String result;

                try {

                    result = EntityUtils.toString(entity);

                    mTripServiceModel = gson.fromJson(result, TripServiceModel.class);

                    if(mTripServiceModel != null) {

                        if(mTripServiceModel.getMessage().equals("success")) {

                            return true;

                        } else {

                            return false;

                        }

                    } else {

                        return false;

                    }


                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // The fragment may have been left while the trip was loaded.
            if(!isAdded()) {
                return;
            }

            // Must be set before inicializarBotonesAntiguos, which reads mGetTripStatusVar and
            // mTripServiceModel.
            mGetTripStatusVar = result;

            inicializarBotonesAntiguos();

            // The fixed layout is shown even when the load failed, in which case all its buttons
            // stay disabled.
            mLayoutBotonesDinamicos.setVisibility(View.GONE);
            mLayoutBotonesAntiguos.setVisibility(View.VISIBLE);

        }
    }
}
