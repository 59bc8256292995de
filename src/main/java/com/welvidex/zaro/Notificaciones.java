/*
 * Shows the driver's notification inbox and its SOS alert. Each onResume queues
 * obtenerInformacion, which first queues getIdOperador to refresh the driver preferences, then
 * downloads the notifications into parallel static arrays indexed by list position and queues
 * getFCMToken and getTripStatus. Tapping a row opens a detail screen whose extras come from those
 * arrays, and onActivityResult writes the answers back into them. The SOS menu item passes through
 * a location-permission and location-settings check to a countdown dialog; when the countdown
 * ends, requestSOS posts the coordinates and can start an audio recording service. The tasks share
 * state through SessionManager preferences: for example, trip_id is written by the load and read
 * by getTripStatus.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.LanviTra.ProgressHUD;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.welvidex.adapters.CustomList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

/**
 * Fragment that owns the inbox list, the SOS menu flow and the background tasks feeding them. Its
 * inner AsyncTask classes read and write its fields directly, so they must only run while this
 * fragment instance exists. Views are bound in onCreateView, while session and locationManager are
 * created in onActivityCreated; a listener or task that runs before that point finds them null.
 */
public class Notificaciones extends Fragment {

    /**
     * Codes that route permission and activity results. 100 is the first-launch location request
     * and 200 is the SOS button request, both handled by onRequestPermissionsResult. 300 returns
     * from location settings to reopen the SOS flow, 400 is the startup location prompt, and 500
     * is the in-app update flow. onActivityResult has cases only for 1, 300 and 500, so a return
     * with 400 does nothing there.
     */
    private static final int REQUEST_CODE_INITIALIZE = 100, REQUEST_CODE_EMERGENCY_BUTTON = 200, REQUEST_CODE_ENABLE_GPS = 300, REQUEST_CODE_ENABLE_GPS_INITIALIZE = 400, REQUEST_CODE_UPDATES = 500;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    SetAppVersion setAppVersion;
    /**
     * Parallel arrays: index i in every array describes the notification shown at list position i.
     * obtenerInformacion.onPostExecute rebuilds all of them together with the same length. They
     * are static, so getArreglos can read them without an instance, and any load, from any
     * instance, replaces them for all readers.
     */
    static String[] titulos, ids, telefono, descripciones, descripcionesCompleta, fechas, leidos, confirmaciones, imageURL, viajes, tiempos, requiereRespuestas, respuestas, tipos, descargaDirecta;
    /** Each notification's stops, by list position (null when it has none). */
    private StopsModel[][] mStops;
    static int mNotifCount;
    CustomList adapter;
    /**
     * Count of rows whose leido value is "0". It is reset to 0 in obtenerInformacion.onPreExecute,
     * incremented during the fill, and decremented when an unread row is tapped.
     */
    int totalNotificaciones = 0;
    SessionManager session;
    View view;
    private ListView list;
    private AlertDialog dialog;
    private Button mBtnSkip;
    private LinearLayout mLinearSkipButton, mLinearLayoutSinConexion;
    private NotificationsModel mNotificationsModel;
    private TripServiceModel mTripServiceModel;
    private SendSOSResponseModel mSendSOSResponseModel;
    private GetFCMTokenModel mGetFCMTokenModel;
    private GetIdOperadorModel getIdOperadorModel;
    ProgressHUD mProgressHUD;
    Button btnCrash;
    /**
     * Filled from Settings.Secure.ANDROID_ID just before an FCM re-registration and sent as the
     * imei form field.
     */
    private String imei = "";
    /**
     * Form fields for postFCMToken, filled by getFCMToken.onPostExecute. They are never cleared: a
     * later registration overwrites the same keys.
     */
    private Map<String, String> params = new HashMap<>();
    Button notifCount;
    /**
     * Set only by rows with a non-empty bol during a load; the last such row wins. A load without
     * such a row leaves the previous values in place. tripType is also passed to every detail
     * screen that has a trip.
     */
    String bol, tripType, tripId;
    private AlertDialog alertDialog;
    private LocationManager locationManager;
    /**
     * Coordinates for the SOS request. They stay null until requestSOS.onPreExecute finds a last
     * known location or locationListenerGPSs receives a fix. A value stored by the listener is
     * only used by the next send.
     */
    private Double mLatitudGPS, mLongitudGPS;
    private RelativeLayout mRelativeTour;
    private MenuItem menuItem, menuItemSOS;
    /**
     * Holds the last getTripStatus result; true only when the server answered with data and
     * message "success".
     */
    boolean mGetTripStatusVar = false;

    /**
     * Only inflates the layout and binds views. Listeners are attached in onResume, and everything
     * that needs the session is set up in onActivityCreated.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.notificaciones, container, false);
        initializeComponents();
        return view;
    }

    /**
     * Asks for fine location under one of two codes. With REQUEST_CODE_INITIALIZE it only requests
     * the permission when it is missing. With any other code a granted permission leads straight
     * to the SOS dialog, or to a location-settings prompt that returns with
     * REQUEST_CODE_ENABLE_GPS; a missing permission is requested, and the answer comes back
     * through onRequestPermissionsResult with the same code. Below API 23 permissions are granted
     * at install, so neither branch does anything there.
     */
    private void verificarPermisos(int requestCode) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        if (requestCode == REQUEST_CODE_INITIALIZE) {
            // Written before asking, so onActivityCreated asks only once per install, whether the
            // user grants or denies.
            session.crearPreferencia("permisos_request", "SOLICITADOS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.w("Permisos", "PERMISOS ACEPTADOS");
                    Toast.makeText(getActivity(), "PERMISOS ACEPTADOS", Toast.LENGTH_SHORT).show();
                } else {
                    requestPermissions(permissions, requestCode);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                if (isLocationEnabled()) {
                    alertDialog = createSOSDialog();
                    alertDialog.show();
                } else {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                }

            } else {
                requestPermissions(permissions, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With the permission just granted, the same location-provider check as in
                // verificarPermisos decides between the SOS dialog and the settings prompt.
                if (!isLocationEnabled()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                } else {
                    alertDialog = createSOSDialog();
                    alertDialog.show();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(getActivity())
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setear el menu para poder ver la campana!
        setHasOptionsMenu(true);
        //inicializar la sesion
        session = new SessionManager(getActivity());
        //obtener el LocationManager para verificar el estado del GPS
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!session.getPreferencia("permisos_request").equals("SOLICITADOS")) {
            verificarPermisos(REQUEST_CODE_INITIALIZE);
        }
        //cambiar el titulo del ActionBar
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.notificaciones));

        // set colors to refresh indicator
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The tour is shown until it is dismissed once; its listener then writes "true" to
        // tour_boton_sos.
        if (session.getPreferencia("tour_boton_sos").equals("")) {
            showTourNotifications();
        }

        // "Enabled" here means the GPS or the network provider is on (see isLocationEnabled), so
        // the prompt appears only when both are off. The settings screen returns with code 400.
        if (!isLocationEnabled()) {
            new AlertDialog.Builder(getActivity()).setTitle("ADVERTENCIA")
                    .setMessage("Para poder acceder a todas las funcionalidades de la aplicación, por favor activa el GPS de tu dispitivo.")
                    .setIcon(R.drawable.advertencia)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS_INITIALIZE);
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops updates that requestSOS may have registered but that have not yet delivered a fix;
        // the listener removes itself after its first fix.
        locationManager.removeUpdates(locationListenerGPSs);
    }

    /**
     * Returns true when either the GPS or the network provider is enabled, so with only network
     * location on, every "activate GPS" prompt in this class is skipped.
     */
    private boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Shows the settings alert when location is off, then checks again and returns the provider
     * state at that second check.
     */
    private boolean checkLocation() {
        if (!isLocationEnabled()) {
            showAlert();
        }
        return isLocationEnabled();
    }

    /**
     * The settings screen opens with startActivity, so nothing is called when the user returns.
     * Cancel only closes the dialog.
     */
    private void showAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity().getApplicationContext());
        dialog.setTitle("Enable Location")
                .setMessage("Su ubicación esta desactivada.\npor favor active su ubicación usa esta app")
                .setPositiveButton("Configuración de ubicación", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getActivity());

            // An immediate in-app update starts only when one is available and that update type is
            // allowed. Its result arrives with REQUEST_CODE_UPDATES.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, getActivity(), REQUEST_CODE_UPDATES);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        //establecer listeners del fragmento
        setListeners();

        // The list is filled by onPostExecute, after onResume has finished.
        new obtenerInformacion().execute();

        setAppVersion = new SetAppVersion();
        setAppVersion.execute("");

        // The request goes through the activity, so its answer (code 1000) reaches the activity's
        // permission callback, not this fragment's onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1000);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /**Se infla la campana*/
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When policy access is missing, two dialogs are shown at once: the second
            // ("ADVERTENCIA", leading to policy-access settings) appears on top, and the
            // app-notification dialog stays behind it.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent notificationSettingsIntent = new Intent();
                notificationSettingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                notificationSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The settings screen reads the package from EXTRA_APP_PACKAGE on API 26 and
                // later. From API 21 to 25 it takes the "app_package" and "app_uid" extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationSettingsIntent.putExtra("app_package", getActivity().getPackageName());
                    notificationSettingsIntent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle("Antes de continuar...")
                        .setMessage("Busca y activa la opción 'Notificaciones' >> 'Permitir Sonido'")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(notificationSettingsIntent);
                            }
                        }).show();


                Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                new AlertDialog.Builder(getActivity())
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación, busca y activa la opción 'Zaro Móvil'")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(myIntent);
                            }
                        }).show();
            }
        }

        menuItem = menu.findItem(R.id.badge);
        menuItemSOS = menu.findItem(R.id.btnPanico);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Rebuilds the menu, which calls onCreateOptionsMenu again and repeats the
                // policy-access check above.
                getActivity().invalidateOptionsMenu();
                Toast.makeText(getActivity(), "Mensaje", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // From API 23 the runtime location permission is checked first. Below that, the
                // permission comes with the install, so only the provider state is checked, and
                // settings return with REQUEST_CODE_ENABLE_GPS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else {
                    if (isLocationEnabled()) {
                        alertDialog = createSOSDialog();
                        alertDialog.show();
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                    }
                }
                return true;
            }
        });

    }


    /**
     * Builds the SOS dialog and starts its countdown at once, at build time rather than when the
     * dialog is shown. Every caller shows the dialog immediately and stores it in alertDialog,
     * which requestSOS.onPreExecute dismisses when the countdown ends. The dialog is not
     * cancelable, so only the Cancel button, which also stops the timer, closes it before the
     * send.
     */
    private AlertDialog createSOSDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.sos_dialog, null);

        builder.setView(view);

        final TextView txtSegundos = view.findViewById(R.id.txt_sos_segundos);
        CheckBox checkBoxAudio = view.findViewById(R.id.chkAudioConOperadores);

        // The first time, the preference is created as "true" and the checkbox keeps its layout
        // default. Boolean.parseBoolean is true only for "true" (case ignored), so any other
        // stored text unchecks the box.
        if (session.existePreferencia("share_sos_audio_operators")) {
            checkBoxAudio.setChecked(Boolean.parseBoolean(session.getPreferencia("share_sos_audio_operators")));
        } else {
            session.crearPreferencia("share_sos_audio_operators", "true");
        }

        checkBoxAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle is stored at once, and requestSOS reads it as the "shared" field.
                session.crearPreferencia("share_sos_audio_operators", String.valueOf(b).trim());
            }
        });

        // Runs 11000 ms with a tick every 1000 ms. Each tick shows the whole seconds left: with
        // 7400 ms left, 7400 / 1000 = 7 and "7" is shown.
        final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                txtSegundos.setText(millisUntilFinished / 1000 + "");
            }

            @Override
            public void onFinish() {
                txtSegundos.setText("0");
                // The send starts only here. Cancelling the timer beforehand means no request is
                // made.
                new requestSOS().execute();
            }
        }.start();

        // Add action buttons
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                countDownTimer.cancel();
                Toast.makeText(getActivity(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        builder.setIcon(R.drawable.advertencia);

        return builder.create();
    }

    /**
     * Highlights mRelativeTour with a rectangle and a tooltip after a 500 ms delay. A touch
     * anywhere dismisses it, and the listener records the dismissal in tour_boton_sos so
     * onActivityCreated stops showing it.
     */
    private void showTourNotifications() {

        IShowcaseListener showcaseListener = new IShowcaseListener() {
            @Override
            public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
            }

            @Override
            public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                session.crearPreferencia("tour_boton_sos", "true");
            }
        };

        ShowcaseTooltip toolTipSubtitle = ShowcaseTooltip.build(getActivity())
                .corner(30)
                .textColor(Color.parseColor("#007686"))
                .text("La nueva funcionalidad del <b>botón de SOS</b> te permitirá notificar a los demás operadores que necesitas ayuda! Solo tienes que presionar el botón y esperar 5 seg. a que la alerta sea enviada junto a tu ubicación exacta." + "<br><br>" + "Toca cualquier parte de la pantalla para cerrar.");

        MaterialShowcaseView.Builder materialShowcaseViewBuilder = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(mRelativeTour)
                .setMaskColour(getResources().getColor(R.color.tour_app_background))
                .withRectangleShape()
                .setTooltipMargin(0)
                .setShapePadding(100)
                .setDismissOnTouch(true)
                .setToolTip(toolTipSubtitle)
                .setListener(showcaseListener)
                .setDelay(500);
        materialShowcaseViewBuilder.show();
    }

    /**
     * From silent, normal or vibrate mode it switches the ringer to normal and raises the voice
     * call, system, alarm, notification and music streams to their maximum volume. Only the
     * normal-mode case also raises the ring stream, and any other ringer value changes nothing.
     * Every exception is swallowed, including a refusal by the platform to change the ringer, so
     * the method never reports failure.
     */
    private void disableDoNotDisturbMode() {
        try {

            AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audio.setStreamVolume(AudioManager.STREAM_SYSTEM, audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audio.setStreamVolume(AudioManager.STREAM_SYSTEM, audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audio.setStreamVolume(AudioManager.STREAM_SYSTEM, audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {

        }
    }

    // Establecer Listeners de la acción del usuario.
    private void setListeners() {
        btnCrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.getInstance().crash();
            }
        });

        // implement setOnRefreshListener event on SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull to refresh queues the same pair of tasks as onResume, in the same
                        // order. obtenerInformacion stops the refresh spinner when it finishes.
                        new obtenerInformacion().execute();
                        setAppVersion = new SetAppVersion();
                        setAppVersion.execute("");
                    }
                }
        );

        // Resets qr_validate, confirmar and trompo, sets bol to "bol", and opens EscanearQR with
        // skip=true. The transaction goes on the back stack, so Back returns to the inbox. The
        // button only becomes visible when getTripStatus sees driver status "6".
        mBtnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                session.crearPreferencia("qr_validate", "");
                session.crearPreferencia("bol", "bol");
                session.crearPreferencia("confirmar", "false");
                session.crearPreferencia("trompo", "");
                Bundle trip = new Bundle();
                trip.putBoolean("skip", true);
                FragmentManager fragmentManager = getFragmentManager();
                EscanearQR appsFrag = new EscanearQR();
                appsFrag.setArguments(trip);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, appsFrag)
                        .addToBackStack(null)
                        .commit();
            }
        });

        /*************************************************************************************************/
        // Listener de cuando se hace click sobre un Item del ListView, EL CUAL MANDA A LLAMAR A UNA ACTIVIDAD PARA MOSTRAR EN DETALLE LA NOTIFICACION!
        /*************************************************************************************************/

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View view, final int position, long id) {

                                            String idNotificacion;
                                            TextView txtId = (TextView) view.findViewById(R.id.txtId);
                                            // The id comes from the row's txtId view that the
                                            // adapter filled, not from the ids array.
                                            idNotificacion = txtId.getText().toString();
                                            adapter.notifyDataSetChanged(); //Indicarle que debe notificar a los cambios de la vista

                                            // Only an unread row lowers the count.
                                            // leidos[position] is set to "1" after the launch, so
                                            // tapping the same row again does not decrement twice.
                                            if (leidos[position].equals("0")) {
                                                totalNotificaciones--;
                                            }
                                            //mostrar la notificación en detalle
                                            Intent mandarMensaje;
                                            // Type "1" rows with a trip (viaje other than "0")
                                            // open the photo log with only id, trip and position.
                                            // Every other row opens the full detail screen.
                                            if (tipos[position].equals("1") && !viajes[position].equals("0")) {
                                                mandarMensaje = new Intent(getActivity(), BitacoraNewFoto.class);
                                                mandarMensaje.putExtra("id", idNotificacion).putExtra("viaje", viajes[position])
                                                        .putExtra("posicion", String.valueOf(position));
                                            } else {
                                                mandarMensaje = new Intent(getActivity(), NotificacionesInterior.class);
                                                mandarMensaje.putExtra("id", idNotificacion)
                                                        .putExtra("titulo", titulos[position])
                                                        .putExtra("telefono", telefono[position])
                                                        .putExtra("descripcion", descripcionesCompleta[position])
                                                        .putExtra("fecha", tiempos[position])
                                                        .putExtra("leido", leidos[position])
                                                        .putExtra("confirmar", confirmaciones[position])
                                                        .putExtra("idViaje", viajes[position])
                                                        .putExtra("posicion", String.valueOf(position))
                                                        .putExtra("requiereRespuesta", requiereRespuestas[position])
                                                        .putExtra("respuesta", respuestas[position])
                                                        .putExtra("tipo", tipos[position]);

                                                // An image extra is added only when the URL is
                                                // neither null, empty, nor the literal text "null".
                                                if (imageURL[position] != null) {
                                                    if (!imageURL[position].equals("") && !imageURL[position].equals("null"))
                                                        mandarMensaje.putExtra("image", imageURL[position]);
                                                }
                                                Bundle bundle = new Bundle();
                                                // Stops are attached only for a trip notification
                                                // with at least one stop. stopsEnNotificacion tells
                                                // the detail screen to read them from the bundle.
                                                if (mStops[position] != null && mStops[position].length > 0 && !viajes[position].equals("0")) {
                                                    bundle.putSerializable("stops", mStops[position]);
                                                    mandarMensaje.putExtra("stopsEnNotificacion", true);
                                                    mandarMensaje.putExtras(bundle);
                                                }

                                                if (!viajes[position].equals("0")) {
                                                    // tripType comes from the load's last bol row, not
                                                    // from this position, so every trip row gets the
                                                    // same value.
                                                    mandarMensaje.putExtra("tripType", tripType);
                                                } else {
                                                    mandarMensaje.putExtra("tripType", "");
                                                }

                                                // descargaDirecta was only filled for rows with a
                                                // non-empty bol; other rows pass null.
                                                mandarMensaje.putExtra("descargaDirecta", descargaDirecta[position]);

                                            }

                                            // Code 1 brings the detail screen's answer back to
                                            // onActivityResult case 1.
                                            startActivityForResult(mandarMensaje, 1);
                                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                            leidos[position] = "1";

                                        }
                                    }
        );
    }

    /**
     * Binds the views that later code uses. It must run before onActivityCreated and setListeners,
     * which dereference these fields.
     */
    private void initializeComponents() {
        list = (ListView) view.findViewById(R.id.listView1);
        btnCrash = (Button) view.findViewById(R.id.btnCrash);
        mRelativeTour = (RelativeLayout) view.findViewById(R.id.relative_tourSOS);
        mBtnSkip = (Button) view.findViewById(R.id.btnSkip);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mLinearSkipButton = (LinearLayout) view.findViewById(R.id.layoutSkipButton);
    }

    /**
     * pos must be a valid index into the last loaded list. Before the first load, titulos is null.
     */
    public static String getArreglos(Integer pos) {
        // A null pos fails on unboxing; an index outside the last load's range throws
        // ArrayIndexOutOfBoundsException.
        return titulos[pos];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:   //notificacion confirmada o con respuestas escritas
                if (resultCode == getActivity().RESULT_OK) {
                    if (data.getStringExtra("opcion").equals("1")) {
                        confirmaciones[Integer.parseInt(data.getStringExtra("position"))] = "0";
                    } else if (data.getStringExtra("opcion").equals("2")) {
                        respuestas[Integer.parseInt(data.getStringExtra("position"))] = data.getStringExtra("respuesta");
                    } else if (data.getStringExtra("opcion").equals("3")) {
                        viajes[Integer.parseInt(data.getStringExtra("position"))] = "0";
                        tipos[Integer.parseInt(data.getStringExtra("position"))] = "0";
                    }
                }
                break;
            // Returning from location settings reopens the SOS dialog if a provider is now on.
            // Otherwise it prompts again, so the loop continues until location is enabled.
            case REQUEST_CODE_ENABLE_GPS:
                if (isLocationEnabled()) {
                    alertDialog = createSOSDialog();
                    alertDialog.show();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                }
                break;
            // A cancelled or failed immediate update is offered again whenever one is still
            // available, so the user is asked repeatedly until the update completes.
            case REQUEST_CODE_UPDATES:
                if (resultCode != Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getActivity());
                        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, getActivity(), REQUEST_CODE_UPDATES);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                break;
        }

    }

    /**
     * Fetches the trip stored in trip_id and updates the trip preferences and the skip button from
     * it. obtenerInformacion starts it once the notifications are loaded.
     */
    class getTripStatus extends AsyncTask<Void, Void, Boolean> {

        public getTripStatus() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // trip_id is written by obtenerInformacion when a notification carries a bol.
                // Without one, the request uses whatever the preference already holds.
                HttpGet getTripStatus = new HttpGet(session.getPreferencia("BASE_URL") + "/api/v1/trips/GetDriverTrip.php?tripId=" + session.getPreferencia("trip_id"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse;

                try {
                    httpResponse = httpClient.execute(getTripStatus);
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                    return false;
                }

                HttpEntity httpEntity = null;

                if (httpResponse != null) {
                    httpEntity = httpResponse.getEntity();
                }

                Gson gson = new Gson();
                try {
                    String json = EntityUtils.toString(httpEntity);
                    mTripServiceModel = gson.fromJson(json, TripServiceModel.class);
                    if (mTripServiceModel != null) {
                        if (mTripServiceModel.getData() != null) {
                            return mTripServiceModel.getMessage().equals("success");
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }

                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                    ex.printStackTrace();
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The trip preferences are stored even when the driver has left the inbox meanwhile;
            // the toast and the survey need it on screen (isAdded).
            mGetTripStatusVar = aBoolean;
            // The status decides the flow. "6" shows the skip button and, falling into the else
            // below, marks the trip active. "7" or "0" marks it inactive, and "7" may open the
            // survey. Every other status marks the trip active. A failed request or missing data
            // marks it inactive too.
            if (mGetTripStatusVar) {
                if (mTripServiceModel.getData() != null) {
                    if (mTripServiceModel.getData().getIntStatusChofer().equals("6")) {
                        mLinearSkipButton.setVisibility(View.VISIBLE);
                        mBtnSkip.setVisibility(View.VISIBLE);
                    }

                    if (mTripServiceModel.getData().getIntStatusChofer().equals("7") || mTripServiceModel.getData().getIntStatusChofer().equals("0")) {
                        session.crearPreferencia("viaje_activo_preferencia", "INACTIVO");
                        session.crearPreferencia("viaje_aceptado", "false");
                        // A trip confirmed on this phone and now finished ("7") asks for its
                        // survey, until the survey is sent (it sets viaje_activo "false").
                        if (mTripServiceModel.getData().getIntStatusChofer().equals("7") && session.getPreferencia("viaje_activo").equals("true") && isAdded()) {
                            startActivity(new Intent(getActivity(), EncuestaActivity.class));
                        }
                    } else {
                        session.crearPreferencia("viaje_activo_preferencia", "ACTIVO");
                        session.crearPreferencia("viaje_aceptado", "true");
                    }
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "No tienes un viaje activo.", Toast.LENGTH_SHORT).show();
                    }
                    session.crearPreferencia("viaje_activo_preferencia", "INACTIVO");
                    session.crearPreferencia("viaje_aceptado", "false");
                }
            } else {
                if (isAdded()) {
                    Toast.makeText(getActivity(), "No tienes un viaje activo.", Toast.LENGTH_SHORT).show();
                }
                session.crearPreferencia("viaje_activo_preferencia", "INACTIVO");
                session.crearPreferencia("viaje_aceptado", "false");
            }
        }
    }

    /**
     * Registers the FCM token: it posts params as a form body to SERVER_URL plus register.php. It
     * only runs when getFCMToken has just received code 400.
     */
    class postFCMToken extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String address = session.getPreferencia("SERVER_URL") + "register.php";

            URL url;
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                // An unparseable address leaves doInBackground as an IllegalArgumentException
                // instead of being logged like the other failures.
                throw new IllegalArgumentException("invalid url: " + address);
            }
            StringBuilder bodyBuilder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            // constructs the POST body using the parameters
            while (iterator.hasNext()) {
                Map.Entry<String, String> param = iterator.next();
                bodyBuilder.append(param.getKey()).append('=')
                        .append(param.getValue());
                if (iterator.hasNext()) {
                    bodyBuilder.append('&');
                }
            }
            String body = bodyBuilder.toString();
            byte[] bytes = body.getBytes();
            HttpURLConnection conn = null;

            try {

                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming needs the exact byte count, so the length is taken from
                // the same array that is then written.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                // post the request
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                // handle the response
                int status = conn.getResponseCode();

                // If response is not success
                if (status != HttpURLConnection.HTTP_OK) {

                    // A non-200 status is turned into an IOException, caught below and printed;
                    // the registration is not retried.
                    throw new IOException("Post failed with error code " + status);
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Runs after both success and failure, so the connection is always released.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Asks the server whether driver id_operador has a valid FCM token. In onPostExecute, a
     * response code of 400 triggers re-registration through postFCMToken. Any failure only leaves
     * mGetFCMTokenModel as it was.
     */
    class getFCMToken extends AsyncTask<Void, Void, Void> {

        public getFCMToken() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpPost validateFCMToken = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/fcm/ValidateFCMToken.php");

                validateFCMToken.setHeader("Content-Type", "application/json");
                validateFCMToken.setHeader("Accept", "application/json");
                validateFCMToken.setHeader("x-api-key", "YOUR_API_KEY");

                JSONObject jsObjRequest = new JSONObject();

                // id_operador was refreshed by getIdOperador, which ran before obtenerInformacion
                // queued this task.
                jsObjRequest.put("driverId", session.getPreferencia("id_operador"));

                validateFCMToken.setEntity(new StringEntity(jsObjRequest.toString(), "UTF-8"));

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(validateFCMToken);
                HttpEntity httpEntity = httpResponse.getEntity();

                Gson gson = new Gson();
                String json = EntityUtils.toString(httpEntity);
                mGetFCMTokenModel = gson.fromJson(json, GetFCMTokenModel.class);

                Log.e("Response", json);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Error ", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Cleared whatever the validation result. Re-registering needs the inbox on screen.
            session.crearPreferencia("dia_transcurrido_validacion", "false");
            if (mGetFCMTokenModel != null && isAdded()) {
                if (mGetFCMTokenModel.getCode() != null) {
                    // Only code 400 re-registers. Any other code, or a null code or model, ends
                    // the task with nothing else changed.
                    if (mGetFCMTokenModel.getCode() == 400) {
                        imei = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                        if (imei == null) {
                            imei = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                        }

                        // Name and paternal surname are joined with no separator: "A" and "B" give
                        // "AB".
                        String name = session.getPreferencia("nombre_operador") + session.getPreferencia("app_operador");
                        String tel = session.getPreferencia("telefono");

                        SharedPreferences preferences = getActivity().getSharedPreferences("com.welvidex.zaro.firebase", Context.MODE_PRIVATE);

                        // The token is read from the firebase shared-preferences file. When it is
                        // empty, the toast reports it, while the stored FCMToken and the post
                        // below still run.
                        String token = preferences.getString("com.welvidex.zaro.firebase.token", "");

                        if (!token.equals("")) {
                            params.put("regId", token);
                            params.put("imei", imei);
                            params.put("nombre", name);
                            params.put("telefono", tel);
                            params.put("email", session.getPreferencia("correo_cuenta_google"));
                        } else {
                            Toast.makeText(getActivity(), "El token no se ha registrado", Toast.LENGTH_LONG).show();
                        }

                        session.crearPreferencia("FCMToken", token);
                        new postFCMToken().execute();
                    }
                }
            }
        }
    }

    /**
     * Sends the SOS. onPreExecute closes the countdown dialog and captures coordinates on the main
     * thread, doInBackground posts them and may start audio recording, and onPostExecute reports
     * the outcome in a snackbar anchored on mBtnSkip.
     */
    class requestSOS extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // alertDialog is the dialog whose countdown triggered this task; every path that
            // creates that dialog stores it there.
            alertDialog.dismiss();

            mProgressHUD = ProgressHUD.show(getActivity(), "Enviando notificación.", false, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, coordinates are read only when both fine and coarse location are
                // granted. If either is missing, no location is read and the send uses whatever
                // values the fields already hold, null on a first send.
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationEnabled()) {
                        Criteria criteria = new Criteria();

                        // getBestProvider with enabledOnly true picks an enabled provider matching
                        // an empty Criteria.
                        String bestProvider = String.valueOf(locationManager.getBestProvider(criteria, true));

                        Location location = locationManager.getLastKnownLocation(bestProvider);

                        if (location != null) {
                            Log.e("TAG", "GPS is on");
                            mLatitudGPS = location.getLatitude();
                            mLongitudGPS = location.getLongitude();
                            Toast.makeText(getActivity(), "Latitude:" + String.valueOf(mLatitudGPS) + " Longitude:" + String.valueOf(mLongitudGPS), Toast.LENGTH_SHORT).show();
                        } else {
                            // Asks for updates every 1000 ms with no minimum distance.
                            // locationListenerGPSs writes the first fix into the fields read by
                            // the next send and removes itself.
                            locationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListenerGPSs);
                        }
                    } else {
                        //prompt user to enable location....//
                        Log.e("TAG", "GPS is off 1");
                        // Opens location settings with code 0, which onActivityResult has no case
                        // for, so returning does not resend. This send still goes out with the
                        // current field values.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                    }
                }
            } else {
                Criteria criteria = new Criteria();

                String bestProvider = String.valueOf(locationManager.getBestProvider(criteria, true));

                Location location = locationManager.getLastKnownLocation(bestProvider);

                if (location != null) {
                    Log.e("TAG", "GPS is on");
                    mLatitudGPS = location.getLatitude();
                    mLongitudGPS = location.getLongitude();
                    Toast.makeText(getActivity(), "Latitude:" + String.valueOf(mLatitudGPS) + " Longitude:" + String.valueOf(mLongitudGPS), Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("TAG", "GPS is off 2");
                    //prompt user to enable location....//
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                }

            }


        }

        @Override
        protected String doInBackground(Void... voids) {
            try {

                HttpPost alarmSOS = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/sos/Send.php");

                alarmSOS.setHeader("Content-Type", "application/json");
                alarmSOS.setHeader("accept", "application/json");
                alarmSOS.setHeader("x-api-key", "YOUR_API_KEY");

                JSONObject jsObjRequest = new JSONObject();

                jsObjRequest.put("driverId", session.getPreferencia("id_operador"));
                // mLatitudGPS and mLongitudGPS are boxed Doubles, so these calls go to the Object
                // overload of put.
                jsObjRequest.put("lat", mLatitudGPS);
                jsObjRequest.put("lon", mLongitudGPS);
                // Parsed with Boolean.parseBoolean like the checkbox, so only "true" shares the
                // audio.
                jsObjRequest.put("shared", Boolean.parseBoolean(session.getPreferencia("share_sos_audio_operators")));
                Log.d("BooleanoShared", session.getPreferencia("share_sos_audio_operators"));

                alarmSOS.setEntity(new StringEntity(jsObjRequest.toString(), "UTF-8"));

                HttpClient httpClientSOS = new DefaultHttpClient();
                HttpResponse httpResponseSOS = httpClientSOS.execute(alarmSOS);
                HttpEntity httpEntitySOS = httpResponseSOS.getEntity();

                String json = EntityUtils.toString(httpEntitySOS);

                JSONObject jsonDataSos = new JSONObject(json);

                // Recording starts only with RECORD_AUDIO granted and a response holding
                // data.log.id. The service receives that id and the base URL. When those keys are
                // missing, getJSONObject throws, the catch returns the exception message, and no
                // service starts. The service starts before the message is checked.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), SosRecorderService.class);
                    intent.putExtra("current_sos_alert_id", String.valueOf(jsonDataSos.getJSONObject("data").getJSONObject("log").getInt("id")));
                    intent.putExtra("BASE_URL", session.getPreferencia("BASE_URL"));
                    getActivity().startService(intent);
                }

                return json;
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception message is returned in place of the body; onPostExecute then fails
                // to parse it and shows the generic error.
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressHUD.dismiss();

            try {
                // A string that is not JSON, such as an exception message from doInBackground,
                // fails to parse here and the error snackbar is shown. The success check compares
                // exactly against "Success", case included.
                JSONObject jsonRespuesta = new JSONObject(s);
                if (jsonRespuesta.getString("message").equals("Success")) {
                    Snackbar.make(mBtnSkip, "Se ha enviado tu ubicación a los demás usuarios", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(mBtnSkip, "Ha ocurrido un error: " + jsonRespuesta.getString("message"), Snackbar.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Snackbar.make(mBtnSkip, "Ha ocurrido un error: sin respuesta del servidor", Snackbar.LENGTH_LONG).show();
            }

            Log.d("avoidddds", s);
        }
    }

    /**
     * Looks up the driver by the Google account email stored in correo_cuenta_google. When the
     * response carries data, it stores eight driver preferences, including id_operador and
     * telefono, which the notification request and later tasks read. Its Boolean result is not
     * read by any caller.
     */
    class getIdOperador extends AsyncTask<Void, Integer, Boolean> {


        public getIdOperador() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                String strTelefono = session.getPreferencia("telefono");
                String driverEmail = session.getPreferencia("correo_cuenta_google");
                // The email is URL-encoded as a query parameter on a POST that has no body.
                HttpPost getIdOperador = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/drivers/GetDriverId.php?email=" + URLEncoder.encode(String.valueOf(driverEmail), "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = null;

                try {
                    httpResponse = httpClient.execute(getIdOperador);
                } catch (Exception ex) {
                    Log.e("Error getIdOperador", ex.getMessage());
                }

                // If execute failed above, httpResponse is still null, so this line throws and the
                // outer catch returns false without touching the preferences.
                HttpEntity httpEntity = httpResponse.getEntity();

                Gson gson = new Gson();
                try {
                    String json = EntityUtils.toString(httpEntity);
                    getIdOperadorModel = gson.fromJson(json, GetIdOperadorModel.class);
                    if (getIdOperadorModel.getData() != null) {

                        // These writes come from the background thread. obtenerInformacion, queued
                        // after this task, reads them in its own doInBackground.
                        session.crearPreferencia("id_operador", getIdOperadorModel.getData().getIntIdChofer());
                        session.crearPreferencia("tipo_operador", getIdOperadorModel.getData().getIntSucursal());
                        session.crearPreferencia("nombre_operador", getIdOperadorModel.getData().getStrNombreChofer());
                        session.crearPreferencia("app_operador", getIdOperadorModel.getData().getStrApellidoPaterno());
                        session.crearPreferencia("apm_operador", getIdOperadorModel.getData().getStrApellidoMaterno());
                        session.crearPreferencia("correo_operador", getIdOperadorModel.getData().getStrCorreoChofer());
                        session.crearPreferencia("numero_camion", getIdOperadorModel.getData().getStrCamion());
                        // The telefono preference is replaced with the server's value, and this is
                        // the phone number the notification request sends.
                        session.crearPreferencia("telefono", getIdOperadorModel.getData().getStrTelefono());

                        return true;
                    } else {
                        return false;
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("Error getIdOperador", ex.getMessage());
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error getIdOperador", e.getMessage());
                return false;
            }
        }
    }

    /**
     * Reports the driverId together with a fixed appVersion string. The response is only parsed to
     * check that it is JSON, and nothing is returned or stored, so a failed report is only logged.
     */
    class SetAppVersion extends AsyncTask<String, String, Void> {

        public SetAppVersion() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {

            HttpPost httpPost = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/drivers/SetAppVersion.php");

            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("accept", "application/json");
            httpPost.setHeader("x-api-key", "YOUR_API_KEY");

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("driverId", session.getPreferencia("id_operador"));
                jsonObject.put("appVersion", "2.1.35");
            } catch (JSONException e) {
                Log.d("JsonAppVersion", e.getMessage());
            }

            try {
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpClient httpClient = new DefaultHttpClient();
            String sResponse = "";
            try {
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                sResponse = EntityUtils.toString(httpEntity);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // An empty sResponse means the request above threw, and parsing is skipped.
                if (!sResponse.equals("")) {
                    JSONObject jsonObject1 = new JSONObject(sResponse);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Loads the inbox. onPreExecute shows a HUD and queues getIdOperador ahead of this task.
     * doInBackground downloads and parses the notifications. onPostExecute rebuilds the static
     * arrays, stores the trip preferences, queues getFCMToken and getTripStatus, and sets a new
     * adapter.
     */
    class obtenerInformacion extends AsyncTask<String, String, Boolean> {
        /** This load's HUD: a load started by a later resume or pull shows its own. */
        private ProgressHUD hud;

        public obtenerInformacion() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each execution keeps its own HUD in this field, so two overlapping loads each
            // dismiss only their own HUD.
            hud = ProgressHUD.show(getActivity(), getResources().getString(R.string.cargando), false, false);
            totalNotificaciones = 0;

            // AsyncTask runs tasks one at a time, in the order they are executed, so getIdOperador
            // stores the refreshed id_operador and telefono preferences before doInBackground
            // builds the notifications URL from them. The Boolean it returns is not used.
            new getIdOperador().execute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // The base is LIGA_WS, unlike the BASE_URL of the other endpoints. driverId and
                // telefono come from preferences that getIdOperador just refreshed, and the phone
                // is URL-encoded.
                HttpGet getNotifications = new HttpGet(session.getPreferencia("LIGA_WS") + "tru_notificacionesGet.php?driverId=" +
                        String.valueOf(session.getPreferencia("id_operador")) + "&strTelefono=" + URLEncoder.encode(String.valueOf(session.getPreferencia("telefono")), "UTF-8"));

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = null;
                try {
                    httpResponse = httpClient.execute(getNotifications);
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                }

                HttpEntity httpEntity = null;

                if (httpResponse != null) {
                    httpEntity = httpResponse.getEntity();
                }

                Gson gson = new Gson();
                try {
                    // After a network error httpEntity is null, EntityUtils.toString throws, and
                    // the catch leads to false. A body that parses to null also gives false.
                    String json = EntityUtils.toString(httpEntity);
                    mNotificationsModel = gson.fromJson(json, NotificationsModel.class);
                    return mNotificationsModel != null;
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                    ex.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // An inbox left meanwhile (replaced, or its activity destroyed) has nothing to fill;
            // the next inbox loads again.
            if (!isAdded()) {
                return;
            }

            if (aBoolean) {

                // Every array is sized to the item count, so an empty list gives zero-length
                // arrays, an empty adapter and a count of 0. A failed load skips this block and
                // keeps the previous arrays.
                titulos = new String[mNotificationsModel.getItems().size()];
                ids = new String[mNotificationsModel.getItems().size()];
                telefono = new String[mNotificationsModel.getItems().size()];
                descripciones = new String[mNotificationsModel.getItems().size()];
                descripcionesCompleta = new String[mNotificationsModel.getItems().size()];
                fechas = new String[mNotificationsModel.getItems().size()];
                leidos = new String[mNotificationsModel.getItems().size()];
                confirmaciones = new String[mNotificationsModel.getItems().size()];
                viajes = new String[mNotificationsModel.getItems().size()];
                tiempos = new String[mNotificationsModel.getItems().size()];
                requiereRespuestas = new String[mNotificationsModel.getItems().size()];
                respuestas = new String[mNotificationsModel.getItems().size()];
                tipos = new String[mNotificationsModel.getItems().size()];
                descargaDirecta = new String[mNotificationsModel.getItems().size()];
                imageURL = new String[mNotificationsModel.getItems().size()];
                mStops = new StopsModel[mNotificationsModel.getItems().size()][];

                for (int i = 0; i < mNotificationsModel.getItems().size(); i++) {

                    if (mNotificationsModel.getItems().get(i).getStops() != null) {
                        mStops[i] = mNotificationsModel.getItems().get(i).getStops().toArray(new StopsModel[0]);
                    }

                    if (mNotificationsModel.getItems().get(i).getIntLeido().equals("0")) {
                        totalNotificaciones++;
                    }

                    titulos[i] = mNotificationsModel.getItems().get(i).getStrTitulo();
                    ids[i] = mNotificationsModel.getItems().get(i).getIntIdNotificacion();
                    telefono[i] = mNotificationsModel.getItems().get(i).getStrTelefono();
                    // The list shows at most 80 characters: a 120-character description becomes
                    // its first 80 characters plus "...", 83 in all. The detail screen gets the
                    // full text from descripcionesCompleta.
                    if (mNotificationsModel.getItems().get(i).getStrDescripcion().length() > 80) {
                        descripciones[i] = mNotificationsModel.getItems().get(i).getStrDescripcion().substring(0, 80) + "...";
                    } else {
                        descripciones[i] = mNotificationsModel.getItems().get(i).getStrDescripcion();
                    }
                    descripcionesCompleta[i] = mNotificationsModel.getItems().get(i).getStrDescripcion();
                    fechas[i] = mNotificationsModel.getItems().get(i).getDteFecha();
                    tiempos[i] = mNotificationsModel.getItems().get(i).getDteFechatiempo();
                    leidos[i] = mNotificationsModel.getItems().get(i).getIntLeido();
                    confirmaciones[i] = mNotificationsModel.getItems().get(i).getIntConfirmacion();
                    viajes[i] = mNotificationsModel.getItems().get(i).getViaje();
                    requiereRespuestas[i] = mNotificationsModel.getItems().get(i).getRequiereRespuesta();

                    if (mNotificationsModel.getItems().get(i).getImage() != null) {
                        if (!mNotificationsModel.getItems().get(i).getImage().equals("")) {
                            imageURL[i] = mNotificationsModel.getItems().get(i).getImage();
                        }
                    }

                    respuestas[i] = mNotificationsModel.getItems().get(i).getRespuesta();
                    tipos[i] = mNotificationsModel.getItems().get(i).getTipo();
                    if (mNotificationsModel.getItems().get(i).getBol() != null) {
                        if (!mNotificationsModel.getItems().get(i).getBol().equals("")) {
                            // Requires a bol of at least 22 characters and keeps everything after
                            // the first 22. A later row with a non-empty bol overwrites bol,
                            // tripType and tripId, so the last such row wins.
                            bol = mNotificationsModel.getItems().get(i).getBol().substring(22);
                            tripType = mNotificationsModel.getItems().get(i).getTripType().toString();
                            tripId = mNotificationsModel.getItems().get(i).getViaje();
                            descargaDirecta[i] = mNotificationsModel.getItems().get(i).getDescargaDirecta();

                        }
                    }

                }

                // bol keeps its value from earlier loads, so the trip preferences are written
                // again even when this load has no bol row.
                if (bol != null && !bol.equals("")) {
                    session.crearPreferencia("trip_id", tripId);

                    // The survey trip id is only replaced when it is empty or "INACTIVO", so a
                    // pending survey keeps its trip.
                    if (session.getPreferencia("trip_id_encuesta").equals("") || session.getPreferencia("trip_id_encuesta").equals("INACTIVO")) {
                        session.crearPreferencia("trip_id_encuesta", tripId);
                    }


                    session.crearPreferencia("bol", bol);
                    session.crearPreferencia("trompo", tripType);

                }

                // Queued after any task already waiting; it reads id_operador when it runs.
                new getFCMToken().execute();

                // getTripStatus updates the trip preferences and the skip button in its
                // onPostExecute. AsyncTask runs tasks one at a time, so it starts after the
                // getFCMToken task queued just above.
                new getTripStatus().execute();

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                // The adapter receives the truncated descriptions and the short fechas, not the
                // full texts or tiempos. A new adapter replaces the old one on each successful
                // load.
                adapter = new CustomList(getActivity(), titulos, ids, descripciones, fechas, leidos);
                list.setAdapter(adapter);

            } else {
                // With no data the previous list stays on screen, and only the refresh spinner is
                // stopped.
                Toast.makeText(getActivity(), getResources().getString(R.string.no_notificaciones), Toast.LENGTH_SHORT).show();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            hud.dismiss();
        }
    }

    /*************************************************************************************************/
    //EL LISTENERGPS Y SUS FUNCIONES PARA MANDAR LAS ULTIMAS COORDENADAS---
    /*************************************************************************************************/

    LocationListener locationListenerGPSs = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Runs on the main thread, where the updates were requested. It stores the first fix
            // for the next SOS send and then stops the updates (onDestroy stops them too).
            mLatitudGPS = location.getLatitude();
            mLongitudGPS = location.getLongitude();
            locationManager.removeUpdates(this);
            Log.d("LocationListenerGPS", mLatitudGPS.toString() + " " + mLongitudGPS.toString());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

    };

}
