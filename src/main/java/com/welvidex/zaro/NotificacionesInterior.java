/*
 * Shows one notification handed over in Intent extras, reports it as read to the server, and lets
 * the driver either answer it or confirm the trip it belongs to. An answer can carry one camera
 * photo or up to four gallery photos. onCreate binds the views, copies the extras into fields and
 * asks for permissions. Each onResume then shows a progress HUD, attaches the listeners, fills in
 * the text and starts the read-mark and trip-status requests. Every attached photo is scaled and
 * re-encoded by compressImage into the app's pictures folder, and several gallery photos are
 * zipped into one archive that becomes sourceFile, the single file the reply upload sends. The
 * AsyncTask subclasses share the response field, and on success their onPostExecute closes the
 * screen, some of them with "position" and "opcion" result extras.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.LanviTra.ProgressHUD;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

public class NotificacionesInterior extends AppCompatActivity {
    TextView mTxtDescargaDirecta;
    /**
     * Close buttons for the four gallery slots and the camera photo; each one opens mostrarAlerta
     * with position 1 to 4 for its slot and 5 for the camera photo.
     */
    ImageView imgClosePrimera, imgCloseSegunda, imgCloseTercera, imgCloseCuarta, imgClosePrincipal;
    ImageView mFotoEnNotificacionPrimera, mFotoEnNotificacionSegunda, mFotoEnNotificacionTercera, mFotoEnNotificacionCuarta;
    EditText txtComentario;
    /**
     * Notification id from the "id" extra. Every notification request sends it as "notificacion",
     * and the JSON reply parses it with Integer.parseInt, so there it must be numeric.
     */
    String idRegistro = "";
    /**
     * Every request task shares this field and overwrites it. The reply and confirmation tasks
     * clear it first, so a request of theirs that throws leaves "" (a failure), not an earlier
     * task's answer.
     */
    String response = "";
    String titulo = "";
    String fecha = "";
    String descripcion = "";
    /**
     * Request codes that onActivityResult uses to tell a camera capture (0) from a gallery pick
     * (1).
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int SELECT_FILE=1;
    /**
     * Copied from the "leido" extra; the value "0" makes every onResume start the read-mark
     * request (MyAsyncTask).
     */
    String leido = "";
    TextView lblTitulo;
    TextView lblDescripcion;
    TextView lblFecha;
    TextView lblRespuesta;
    String confirmar ="";
    String idViaje ="";
    String posicion ="";
    /**
     * Chooses the confirmation request: "0" and "2" use MyAsyncTaskConfirmacion, "4" uses
     * MyAsyncTaskConfirmacionCruce, and any other value only sets the session flags. The read-mark
     * request also sends it to the server.
     */
    String tipoNotificacion ="";
    String descargaDirecta ="";
    /**
     * A non-empty value enables the stops, maps and directions buttons and the confirm button; any
     * value other than "2" also shows the "Caja" label in setTitle.
     */
    String tripType = "";

    Button btnConfirmar;
    Button btnContestar;
    Button btnMaps;
    Button btnDirections;
    Button btnStops;
    ImageView mImageDescription;
    Uri photoURI;
    ProgressHUD mProgressHUD;
    /**
     * Stops array read from the "stops" extra; btnStops forwards it to StopsActivity only when it
     * is non-null.
     */
    private StopsModel[] mStops;
    MultiResponsesModel mMultiResponsesModel;
    private TripServiceModel mTripServiceModel;
    ImageView mFotoPrincipal;
    RelativeLayout mRelativeLayoutFotoPrincipal;
    String mTelefono;
    RelativeLayout mLayoutPrimeraFoto, mLayoutSegundaFoto, mLayoutTerceraFoto,mLayoutCuartaFoto;

    /**
     * Handles to the last read-mark and confirmation tasks; each start replaces the handle.
     */
    MyAsyncTask data;
    MyAsyncTaskConfirmacion dataConfirmacion;

    String mImg_url = "";
    String mComentarioRespuesta = "";
    String currentDateandTime  ="";

    String respuesta="";
    String requiereRespuesta="";

    /**
     * Created in onCreate and reused by mostrarAlerta to restamp currentDateandTime after each
     * deletion, so it must exist before any dialog can open.
     */
    SimpleDateFormat sdf;

    Fechas fechas = new Fechas();
    /**
     * Result of the last trip-status request, set in getTripStatus.onPostExecute.
     */
    boolean mGetTripStatusVar = false;

    SessionManager session;
    GPSTracker gps;
    /**
     * Set to true after a photo is attached and back to false when the camera photo is deleted.
     */
    Boolean fileUpdated = false;
    /**
     * The file that MyAsyncTaskRespuesta uploads. createImageFile points it at the camera's
     * temporary file, onActivityResult replaces that with the compressed copy, and zip replaces it
     * with the archive. Deleting the camera photo sets it to null.
     */
    File sourceFile = null;
    /**
     * Records the last photo source: "GALERIA" when the picker opens, "FOTO" after a camera
     * capture.
     */
    String tipoPOD = "";
    File sourceFilePrimero = null;
    File sourceFileSegundo = null;
    File sourceFileTercero = null;
    File sourceFileCuarto = null;
    LocalNotification local;
    ImageButton btnTakePicture;
    ImageButton btnSelectPictures;
    /**
     * Occupancy flags for the four gallery slots. onActivityResult fills the first slot whose flag
     * is false, and mostrarAlerta clears a flag when its photo is deleted.
     */
    private boolean mPrimeraFoto = false,
            mSegundaFoto = false, mTerceraFoto = false, mCuartaFoto = false;
    /**
     * nombreImagen holds the absolute path that createImageFile produced. The four slot names hold
     * getName() of each slot's compressed copy.
     */
    private String nombreImagen = "", nombreImagenPrimera = "",
            nombreImagenSegunda = "", nombreImagenTercera = "",
            nombreImagenCuarta = "";
    /**
     * Archive file that zip points at once every entry has been written.
     */
    File sendFile = null;

    /**
     * Gallery photos by slot, index 0 to 3. A null entry means the slot is empty, and only the
     * non-null entries go into the zip.
     */
    File[] files = new File[4];
    /**
     * Number of attached photos. Each successful attach adds one and each confirmed deletion
     * subtracts one. Any value above 0 makes the reply a multipart upload of sourceFile rather
     * than plain form fields.
     */
    Integer numFotos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificacion_interior);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        session = new SessionManager(this);
        gps = new GPSTracker(this);
        // Views are bound first because parseExtras immediately changes the visibility of
        // btnStops, btnMaps and btnDirections.
        initializeComponents();
        parseExtras();
        verificarPermisos();
        // Timestamp format such as 20240101_120000, built from year, month, day, hour, minute and
        // second, with no separators other than the underscore.
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        currentDateandTime = sdf.format(new Date());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new HUD appears on every resume. The getTripStatus task started below captures this
        // instance and dismisses it when the request ends.
        mProgressHUD = ProgressHUD.show(this, getResources().getString(R.string.cargando),false,false);
        // The tour runs after parseExtras has set button visibility, because each tour step is
        // added only when its target button is visible.
        showTourAppFinalizarViaje();
        setListeners();
        setTitle();
        // leido, requiereRespuesta and respuesta are compared with equals, so these extras must be
        // present in the launching Intent.
        if(leido.equals("0")) {
            data = new MyAsyncTask(this);
            data.execute("");
        }
        // Decides whether the comment box or the existing answer is shown, based on the
        // requiereRespuesta and respuesta extras.
        requireResponse();
        // tripStatus() starts the status request; the progress HUD shown above stays up for the
        // whole round trip and getTripStatus dismisses it after it.
        tripStatus();
    }

    private void parseExtras(){
        // Each field takes the extra with the matching key. A missing extra leaves the field null,
        // not "", and later equals calls on it would throw.
        Intent intent = getIntent();
        if(intent != null){
            idRegistro    =  intent.getStringExtra("id");
            titulo        =  intent.getStringExtra("titulo");
            fecha         =  intent.getStringExtra("fecha");
            descripcion   =  intent.getStringExtra("descripcion");
            leido         =  intent.getStringExtra("leido");
            mTelefono     =  intent.getStringExtra("telefono");
            confirmar     =  intent.getStringExtra("confirmar");
            idViaje       =  intent.getStringExtra("idViaje");
            posicion      =  intent.getStringExtra("posicion");
            respuesta	  =  intent.getStringExtra("respuesta");
            requiereRespuesta	  =  intent.getStringExtra("requiereRespuesta");
            tipoNotificacion = intent.getStringExtra("tipo");
            descargaDirecta = intent.getStringExtra("descargaDirecta");
            tripType = intent.getStringExtra("tripType");
            // The image from the "image" extra is shown only while the notification has no answer,
            // so the "respuesta" extra must be non-null whenever "image" is present.
            if (intent.hasExtra("image") && intent.getStringExtra("respuesta").equals("")) {
                mImg_url = intent.getStringExtra("image");

                if (!mImg_url.equals("")) {
                    mImageDescription = findViewById(R.id.mNotificationsImage);
                    mImageDescription.setVisibility(View.VISIBLE);
                    // Picasso shows the cargando drawable until the remote image is loaded into
                    // the view.
                    Picasso.get().load(mImg_url).placeholder(R.drawable.cargando).into(mImageDescription);
                }
            }

            if (tripType != null && !tripType.equals("")) {
                // The presence of the "stopsEnNotificacion" key decides whether the stops button
                // shows, while the array itself is read from the "stops" key. btnStops later sends
                // the same pair of keys to StopsActivity.
                if(intent.getExtras().containsKey("stopsEnNotificacion")) {
                    mStops = (StopsModel[]) intent.getExtras().getSerializable("stops");
                    btnStops.setVisibility(View.VISIBLE);
                } else {
                    btnStops.setVisibility(View.GONE);
                }
            }
            if (tripType != null && !tripType.equals("")) {
                // The session value "viaje_activo_preferencia" decides the map and directions
                // buttons. "ACTIVO" shows the map, and directions are added only when
                // "tipo_operador" is "2". "INACTIVO" hides both. Any other value leaves the
                // visibility set in the layout.
                if (session.getPreferencia("viaje_activo_preferencia").equals("ACTIVO")) {
                    btnMaps.setVisibility(View.VISIBLE);
                    if (session.getPreferencia("tipo_operador").equals("2")) {
                        btnDirections.setVisibility(View.VISIBLE);
                    } else {
                        btnDirections.setVisibility(View.GONE);
                    }
                } else if (session.getPreferencia("viaje_activo_preferencia").equals("INACTIVO")) {
                    btnMaps.setVisibility(View.GONE);
                    btnDirections.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds every view this screen reads or toggles. It must run before parseExtras and
     * setListeners, which dereference these fields.
     */
    private void initializeComponents(){
        btnConfirmar = findViewById(R.id.btnConfirmar);
        lblFecha = findViewById(R.id.lblFecha);
        lblDescripcion = findViewById(R.id.lblDescripcion);
        lblRespuesta = findViewById(R.id.lblRespuesta);
        lblTitulo    = findViewById(R.id.lblTitulo);
        txtComentario = findViewById(R.id.txtComentario);
        btnContestar  = findViewById(R.id.btnContestar);
        btnStops = findViewById(R.id.btnStops);
        btnDirections = findViewById(R.id.btnDirections);
        btnMaps = findViewById(R.id.btnMaps);
        btnTakePicture = findViewById(R.id.btnTomarFotoNotificaciones);
        btnSelectPictures = findViewById(R.id.btnSelectImagesNotifications);

        imgClosePrimera = findViewById(R.id.btnClosePrimeraNotificacion);
        imgCloseSegunda = findViewById(R.id.btnCloseSegundaNotificacion);
        imgCloseTercera = findViewById(R.id.btnCloseTerceraNotificacion);
        imgCloseCuarta = findViewById(R.id.btnCloseCuartaNotificacion);
        imgClosePrincipal = findViewById(R.id.btnClosePrincipalNotificacion);

        mFotoEnNotificacionPrimera = findViewById(R.id.img_fotoPrimeraEnNotificacion);
        mFotoEnNotificacionSegunda = findViewById(R.id.img_fotoSegundaEnNotificacion);
        mFotoEnNotificacionTercera = findViewById(R.id.img_fotoTerceraEnNotificacion);
        mFotoEnNotificacionCuarta = findViewById(R.id.img_fotoCuartaEnNotificacion);
        mFotoPrincipal = findViewById(R.id.imgViewPrincipalNotificacion);
        mLayoutPrimeraFoto = findViewById(R.id.layoutFotoPrimeraNotificacion);
        mLayoutSegundaFoto = findViewById(R.id.layoutFotoSegundaNotificacion);
        mLayoutTerceraFoto = findViewById(R.id.layoutFotoTerceraNotificacion);
        mLayoutCuartaFoto = findViewById(R.id.layoutFotoCuartaNotificacion);
        mRelativeLayoutFotoPrincipal = findViewById(R.id.layoutFotoPrincipalNotificacion);
    }

    /**
     * Runs on every onResume. Each setOnClickListener call replaces the previous listener, so
     * attaching them again does not stack handlers.
     */
    private void setListeners(){
        btnContestar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The comment is copied into a field at click time because the reply tasks read it
                // on a background thread.
                mComentarioRespuesta = txtComentario.getText().toString();

                // mTelefono must be non-null. "0" sends the answer as JSON through
                // AsyncTaskMultiRespuesta without checking for an empty comment or photos. Any
                // other value requires a comment and uses the form-based MyAsyncTaskRespuesta.
                if (mTelefono.equals("0")) {
                    new AsyncTaskMultiRespuesta().execute();
                } else {
                    try {
                        if (!mComentarioRespuesta.equals("")) {
                            // With photos attached, the non-null gallery slots are counted first.
                            // For example, files = [a, null, c, null] gives contador 2.
                            if (numFotos > 0) {
                                Integer contador = 0;
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i] != null) {
                                        contador++;
                                    }
                                }

                                // Non-null slots are copied in order into a dense array, so [a,
                                // null, c, null] becomes [a, c]. If no gallery slot is filled
                                // while numFotos is above 0, the photo came from the camera, and
                                // sourceFile is sent as it is.
                                if (contador > 0) {
                                    File[] filledFiles = new File[contador];
                                    contador = 0;
                                    for (int i = 0; i < files.length; i++) {
                                        if (files[i] != null) {
                                            filledFiles[contador] = files[i];
                                            contador++;
                                        }
                                    }

                                    // The compaction puts a non-null file at index 0 whenever
                                    // contador is above 0, so this check passes in that case.
                                    if (filledFiles[0] != null) {
                                        String[] source = new String[contador];
                                        for (int i = 0; i < contador; i++) {
                                            source[i] = filledFiles[i].getPath();
                                        }
                                        // zip runs synchronously on the main thread before the
                                        // task starts, so sourceFile already points at
                                        // FotosZip.zip when the upload reads it.
                                        zip(source, getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotosZip.zip");

                                        new MyAsyncTaskRespuesta(NotificacionesInterior.this).execute("");
                                    }
                                } else {
                                    if (sourceFile != null) {
                                        new MyAsyncTaskRespuesta(NotificacionesInterior.this).execute("");
                                    }
                                }
                            } else {
                                // With no photos the task posts only the notification id and the
                                // comment as form fields.
                                new MyAsyncTaskRespuesta(NotificacionesInterior.this).execute("");
                            }
                        } else {
                            Toast.makeText(NotificacionesInterior.this, "Por favor anexa un comentario en el campo indicado.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // A new LocalNotification is created on every resume, replacing the previous instance.
        local = new LocalNotification(this);

        btnStops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the stops with the flag StopsActivity expects. The three navigation
                // buttons stay disabled until onRestart enables them again when the user comes
                // back, which prevents launching a second screen by tapping twice.
                if(mStops != null){
                    Intent intent = new Intent(NotificacionesInterior.this,StopsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("stops", mStops);
                    intent.putExtra("stopsEnNotificacion",true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    btnStops.setEnabled(false);
                    btnDirections.setEnabled(false);
                    btnMaps.setEnabled(false);
                }
            }
        });

        btnMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MapasActivity with no extras and disables the three navigation buttons
                // until onRestart.
                Intent intent = new Intent(getApplicationContext(), MapasActivity.class);
                startActivity(intent);
                btnStops.setEnabled(false);
                btnDirections.setEnabled(false);
                btnMaps.setEnabled(false);
            }
        });

        btnDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DrivingDirectionsActivity with no extras and disables the three navigation
                // buttons until onRestart.
                Intent intent = new Intent(NotificacionesInterior.this, DrivingDirectionsActivity.class);
                startActivity(intent);
                btnStops.setEnabled(false);
                btnDirections.setEnabled(false);
                btnMaps.setEnabled(false);
            }
        });

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "trip_id_encuesta" is overwritten only when it is empty or "INACTIVO", so an id
                // already stored there is kept.
                if (session.getPreferencia("trip_id_encuesta").equals("") || session.getPreferencia("trip_id_encuesta").equals("INACTIVO")) {
                    session.crearPreferencia("trip_id_encuesta", idViaje);
                }
                // The trip flags are written before the server answers, so they stay set even if
                // confirmation fails.
                session.crearPreferencia("viaje_activo", "true");
                session.crearPreferencia("viaje_aceptado", "true");

                // tipoNotificacion must be non-null here. Types "0" and "2" confirm a regular
                // trip; type "4" stores the trip id as "idCruce" first because
                // MyAsyncTaskConfirmacionCruce reads it back from the session.
                if (tipoNotificacion.equals("2") || tipoNotificacion.equals("0")) {
                    dataConfirmacion = new MyAsyncTaskConfirmacion(NotificacionesInterior.this);
                    dataConfirmacion.execute("");
                } else if (tipoNotificacion.equals("4")) { // VIAJES DE CRUCE
                    session.crearPreferencia("idCruce", idViaje);
                    new MyAsyncTaskConfirmacionCruce(NotificacionesInterior.this).execute("");

                }
            }
        });

        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the target file and launches the camera; the result arrives in
                // onActivityResult with REQUEST_CODE_TAKE_PHOTO.
                dispatchTakePictureIntent();
            }
        });

        btnSelectPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                tipoPOD = "GALERIA";
                startActivityForResult(Intent.createChooser(intent,"Seleccione una imagen"), SELECT_FILE);
            }
        });

        imgClosePrimera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each close button passes its slot number to the shared confirmation dialog.
                mostrarAlerta(1);
            }
        });

        imgCloseSegunda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarAlerta(2);
            }
        });

        imgCloseTercera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarAlerta(3);
            }
        });

        imgCloseCuarta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarAlerta(4);
            }
        });

        imgClosePrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 5 selects the camera photo rather than a gallery slot.
                mostrarAlerta(5);
            }
        });
    }

    private void setTitle(){
        // The "Caja: ..." label appears for any non-empty trip type except "2", showing the
        // descargaDirecta extra.
        if (tripType != null && !tripType.equals("") && !tripType.equals("2")) {
            mTxtDescargaDirecta = findViewById(R.id.txtDescargaDirecta);
            mTxtDescargaDirecta.setVisibility(View.VISIBLE);
            mTxtDescargaDirecta.setText("Caja: " + descargaDirecta);
        }
        lblTitulo.setText(titulo);
        lblFecha.setText(fecha);
        lblDescripcion.setText(descripcion);

        // Linkify turns web URLs inside the description into clickable links, and the next line
        // colours them with the accent colour.
        Linkify.addLinks(lblDescripcion, Linkify.WEB_URLS);

        lblDescripcion.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent));
    }

    /**
     * Asks for confirmation before deleting a photo. Only "Aceptar" changes state; "Cancelar" has
     * an empty handler, so the dialog just closes.
     */
    private void mostrarAlerta(final int position) {
        new AlertDialog.Builder(NotificacionesInterior.this)
                .setTitle("Advertencia")
                .setIcon(R.drawable.advertencia)
                .setMessage("Estás seguro de que deseas eliminar la fotografía?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each gallery case deletes its file, hides its preview and close button,
                        // empties files[i] and clears the slot flag so the next pick can reuse the
                        // slot, then decrements numFotos. The camera button comes back only when
                        // the count reaches 0. For example, with two gallery photos, deleting one
                        // leaves numFotos at 1 and the camera still hidden.
                        switch (position) {
                            case 1: // PRIMERA FOTO
                                sourceFilePrimero = new File(nombreImagenPrimera);
                                sourceFilePrimero.delete();
                                sourceFilePrimero = null;
                                imgClosePrimera.setVisibility(View.GONE);
                                mLayoutPrimeraFoto.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date());
                                nombreImagenPrimera = "";
                                btnSelectPictures.setVisibility(View.VISIBLE);
                                files[0] = null;
                                mPrimeraFoto = false;
                                numFotos = numFotos - 1;
                                if (numFotos.equals(0)) {
                                    btnTakePicture.setVisibility(View.VISIBLE);
                                }
                                // "imagen_cargada" is cleared on any deletion, even when other
                                // photos are still attached.
                                session.crearPreferencia("imagen_cargada", "");
                                break;
                            case 2: // SEGUNDA FOTO
                                sourceFileSegundo = new File(nombreImagenSegunda);
                                sourceFileSegundo.delete();
                                sourceFileSegundo = null;
                                imgCloseSegunda.setVisibility(View.GONE);
                                mLayoutSegundaFoto.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date());
                                nombreImagenSegunda = "";
                                files[1] = null;
                                mSegundaFoto = false;
                                btnSelectPictures.setVisibility(View.VISIBLE);
                                numFotos = numFotos - 1;
                                if (numFotos.equals(0)) {
                                    btnTakePicture.setVisibility(View.VISIBLE);
                                }
                                session.crearPreferencia("imagen_cargada", "");
                                break;
                            case 3: // TERCERA FOTO
                                sourceFileTercero = new File(nombreImagenTercera);
                                sourceFileTercero.delete();
                                sourceFileTercero = null;
                                imgCloseTercera.setVisibility(View.GONE);
                                mLayoutTerceraFoto.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date());
                                nombreImagenTercera = "";
                                files[2] = null;
                                mTerceraFoto = false;
                                btnSelectPictures.setVisibility(View.VISIBLE);
                                numFotos = numFotos - 1;
                                if (numFotos.equals(0)) {
                                    btnTakePicture.setVisibility(View.VISIBLE);
                                }
                                session.crearPreferencia("imagen_cargada", "");
                                break;
                            case 4: // CUARTA FOTO
                                sourceFileCuarto = new File(nombreImagenCuarta);
                                sourceFileCuarto.delete();
                                sourceFileCuarto = null;
                                imgCloseCuarta.setVisibility(View.GONE);
                                mLayoutCuartaFoto.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date());
                                nombreImagenCuarta = "";
                                files[3] = null;
                                mCuartaFoto = false;
                                btnSelectPictures.setVisibility(View.VISIBLE);
                                numFotos = numFotos - 1;
                                if (numFotos.equals(0)) {
                                    btnTakePicture.setVisibility(View.VISIBLE);
                                }
                                session.crearPreferencia("imagen_cargada", "");
                                break;
                            // The camera case nulls sourceFile and shows both buttons again. It
                            // does not touch the files array, because a camera capture never fills
                            // a gallery slot.
                            case 5: // FOTO PRINCIPAL
                                sourceFile = new File(nombreImagen);
                                sourceFile.delete();
                                sourceFile = null;
                                imgClosePrincipal.setVisibility(View.GONE);
                                mRelativeLayoutFotoPrincipal.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date());
                                fileUpdated = false;
                                numFotos = numFotos - 1;
                                btnSelectPictures.setVisibility(View.VISIBLE);
                                btnTakePicture.setVisibility(View.VISIBLE);
                                session.crearPreferencia("imagen_cargada", "");
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Writes every non-null path in _files into one ZIP archive at zipFileName. Each entry is
     * named after the text following the last '/', so "/x/Pictures/123.jpg" becomes entry
     * "123.jpg", and two inputs with the same file name would produce duplicate entry names.
     */
    public void zip(String[] _files, String zipFileName) {
        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(new File(zipFileName));
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            // Copy buffer; each file is read in chunks of up to 3000 bytes, and each chunk is
            // written straight into the current entry.
            byte data[] = new byte[3000];

            for (int i = 0; i < _files.length; i++) {
                if (_files[i] != null) {
                    Log.v("Compress", "Adding: " + _files[i]);
                    FileInputStream fi = new FileInputStream(_files[i]);
                    origin = new BufferedInputStream(fi, 3000);

                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 3000)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            // Both fields are set to the fixed FotosZip.zip path rather than to zipFileName; the
            // only caller in setListeners passes that same path. If an exception is thrown
            // earlier, control skips to the catch and sourceFile keeps its old value.
            sendFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotosZip.zip");
            sourceFile = sendFile;

            // Closing the stream finishes the last entry and writes the ZIP directory, without
            // which the archive cannot be read.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error: ", e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of the PERMISSIONS array in verificarPermisos: read
        // storage, camera, write storage, manage documents. All four granted only shows a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(NotificacionesInterior.this, "Permisos otorgados", Toast.LENGTH_LONG).show();
        } else {
            // A denied read permission shows a dialog whose button asks for the permissions again.
            // A denied camera permission shows a second dialog below, so both dialogs can appear
            // together.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(NotificacionesInterior.this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                verificarPermisos();
                            }
                        }).show();
            }
            if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(NotificacionesInterior.this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                verificarPermisos();
                            }
                        }).show();
            }
        }
    }

    private void dispatchTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds only when some app can handle the capture intent; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also sets sourceFile and nombreImagen as a side effect. If it
                // throws IOException, photoFile stays null and the camera is not launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.TITLE, "MyPicture");
                contentValues.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());

                // The camera writes into a new MediaStore entry rather than into photoFile.
                // onActivityResult later copies that image into sourceFile, and the photoURI field
                // keeps the entry's address for that step.
                photoURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder. createTempFile inserts a unique
     * string between the prefix "JPEG_<timestamp>_" and the suffix, so two captures in the same
     * second still get different names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        sourceFile = image;

        nombreImagen = sourceFile.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled capture or pick, leaves every field
        // and view unchanged.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_PHOTO:
                    try {
                        // Reads the full-size capture back from the MediaStore entry the camera
                        // wrote into.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);
                        mFotoPrincipal.setImageBitmap(bitmap);
                        mFotoPrincipal.setVisibility(View.VISIBLE);
                        mRelativeLayoutFotoPrincipal.setVisibility(View.VISIBLE);
                        imgClosePrimera.setVisibility(View.VISIBLE);
                        btnSelectPictures.setVisibility(View.GONE);
                        btnTakePicture.setVisibility(View.GONE);
                        imgClosePrincipal.setVisibility(View.VISIBLE);

                        // The bitmap is first saved at JPEG quality 100 into the temporary file so
                        // that compressImage can work from a file path. The temporary file is then
                        // deleted and the compressed copy takes its place as sourceFile.
                        FileOutputStream fos = new FileOutputStream(sourceFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();

                        File fileCompressed = new File(compressImage(sourceFile.getPath()));
                        sourceFile.delete();
                        sourceFile = fileCompressed;
                        fileUpdated = true;
                        // The camera photo counts as one attachment; files[] is left alone, so the
                        // reply sends sourceFile directly instead of zipping.
                        numFotos = numFotos + 1;
                        session.crearPreferencia("imagen_cargada", "Cargada");
                        tipoPOD = "FOTO";
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case SELECT_FILE:
                    if (data != null) {
                        Uri uri = data.getData();
                        String imagePath = uri.getPath();
                        // Once a gallery photo is picked, the camera button stays hidden until
                        // numFotos returns to 0.
                        btnTakePicture.setVisibility(View.GONE);

                        if (imagePath != null) {
                            InputStream imageStream = null;
                            try {
                                // A missing stream is logged, and decodeStream then receives null.
                                imageStream = getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Transform the input stream into a bitmap object
                            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);

                            // The first free slot wins, and the flags of all earlier slots are set
                            // true as well. For example, with slot 1 free and slots 2 and 3
                            // filled, a new pick goes to slot 1.
                            if (!mPrimeraFoto) {
                                mFotoEnNotificacionPrimera.setVisibility(View.VISIBLE);
                                mLayoutPrimeraFoto.setVisibility(View.VISIBLE);
                                imgClosePrimera.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;

                                // The MediaStore data path of the picked image is compressed into
                                // a new file in the pictures folder. Picasso previews that copy
                                // and shows the reloj drawable while loading and errorupload on
                                // failure.
                                String path = getRealPathFromURI(uri);
                                sourceFilePrimero = new File(compressImage(path));
                                Picasso.get().load(sourceFilePrimero).placeholder(R.drawable.reloj).error(R.drawable.errorupload).into(mFotoEnNotificacionPrimera);
                                nombreImagenPrimera = sourceFilePrimero.getName();

                                files[0] = sourceFilePrimero;
                                numFotos = numFotos + 1;
                                session.crearPreferencia("imagen_cargada", "Cargada");

                            } else if (!mSegundaFoto) {
                                mFotoEnNotificacionSegunda.setVisibility(View.VISIBLE);
                                mLayoutSegundaFoto.setVisibility(View.VISIBLE);
                                imgCloseSegunda.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;
                                mSegundaFoto = true;

                                String path = getRealPathFromURI(uri);
                                sourceFileSegundo = new File(compressImage(path));
                                Picasso.get().load(sourceFileSegundo).placeholder(R.drawable.reloj).error(R.drawable.errorupload).into(mFotoEnNotificacionSegunda);
                                nombreImagenSegunda = sourceFileSegundo.getName();

                                files[1] = sourceFileSegundo;
                                numFotos = numFotos + 1;
                                session.crearPreferencia("imagen_cargada", "Cargada");

                            } else if (!mTerceraFoto) {
                                mFotoEnNotificacionTercera.setVisibility(View.VISIBLE);
                                mLayoutTerceraFoto.setVisibility(View.VISIBLE);
                                imgCloseTercera.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;
                                mSegundaFoto = true;
                                mTerceraFoto = true;

                                String path = getRealPathFromURI(uri);
                                sourceFileTercero = new File(compressImage(path));
                                Picasso.get().load(sourceFileTercero).placeholder(R.drawable.reloj).error(R.drawable.errorupload).into(mFotoEnNotificacionTercera);
                                nombreImagenTercera = sourceFileTercero.getName();

                                files[2] = sourceFileTercero;
                                numFotos = numFotos + 1;
                                session.crearPreferencia("imagen_cargada", "Cargada");

                            } else if (!mCuartaFoto) {
                                mFotoEnNotificacionCuarta.setVisibility(View.VISIBLE);
                                mLayoutCuartaFoto.setVisibility(View.VISIBLE);
                                imgCloseCuarta.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;
                                mSegundaFoto = true;
                                mTerceraFoto = true;
                                mCuartaFoto = true;

                                String path = getRealPathFromURI(uri);
                                sourceFileCuarto = new File(compressImage(path));
                                Picasso.get().load(sourceFileCuarto).placeholder(R.drawable.reloj).error(R.drawable.errorupload).into(mFotoEnNotificacionCuarta);
                                nombreImagenCuarta = sourceFileCuarto.getName();

                                files[3] = sourceFileCuarto;
                                numFotos = numFotos + 1;
                                // The picker button is hidden once the fourth slot is filled, so a
                                // fifth pick cannot be started.
                                btnSelectPictures.setVisibility(View.GONE);
                                session.crearPreferencia("imagen_cargada", "Cargada");
                            }
                            // Set whenever a gallery result has a path, even if no slot branch
                            // ran.
                            fileUpdated = true;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG into an in-memory stream, stores the bitmap in the shared image
     * collection through MediaStore.insertImage with the title "Title", and returns the parsed URI
     * string that call gives back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * String overload used by compressImage. It parses the text as a URI and queries it; when the
     * query returns no cursor it falls back to the URI's path component, otherwise it returns the
     * first row's DATA column.
     */
    private String getRealPathFromURI(String contentUri) {
        Uri uri = Uri.parse(contentUri);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * Makes a smaller JPEG copy of an image and returns the new file's path. It reads only the
     * bounds, fits the size inside 1428x1632 while keeping the aspect ratio, decodes a subsampled
     * bitmap, scales it onto a canvas of exactly that size, applies the EXIF rotation and writes
     * the result at quality 80.
     */
    public String compressImage(String imageUri) {
        String filePath = getRealPathFromURI(imageUri);
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; those raw sizes
        // drive every later calculation.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

//      max Height and width values of the compressed image is taken as 1632x1428

        float maxHeight = 1632.0f;
        float maxWidth = 1428.0f;
        // imgRatio is computed with integer division before conversion to float. A 3000x4000
        // portrait gives 0, so it is below maxRatio (0.875), and the height is fitted to 1632
        // while the width becomes 0.408 * 3000 = 1224.
        float imgRatio = actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

//      width and height values are set maintaining the aspect ratio of the image

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // The smaller ratio fits the height, the larger one fits the width, and an exact match
            // sets both sides to the maximums. Images already inside both limits keep their
            // original size.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

//      setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];

        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            // Empty ARGB_8888 bitmap of exactly the target size, which the decoded image is drawn
            // into.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the full decode, options.outWidth and outHeight hold the subsampled size. With
        // inSampleSize 2 the 3000x4000 example decodes at 1500x2000, so ratioX = 1224 / 1500 =
        // 0.816.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling around the canvas centre, together with the bitmap drawn centred on that point,
        // makes the decoded image exactly fill the target bitmap.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG turns on bilinear filtering while the bitmap is scaled.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

//      check the rotation of the image and display it properly

        ExifInterface exif;
        try{
            exif = new ExifInterface(filePath);

            // Only the 90, 180 and 270 degree EXIF orientations add a rotation. Any other value,
            // including a missing tag, leaves the matrix as the identity, so the copy below keeps
            // the same pixels.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // createBitmap applies the rotation matrix; for 90 and 270 degrees width and height
            // swap, so 1224x1632 becomes 1632x1224.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream out = null;
        String filename = getFilename();
        try {
            out  = new FileOutputStream(filename);
            // Quality 80 JPEG written to the new name from getFilename; the original file is left
            // in place.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Builds "<app pictures dir>/<current milliseconds>.jpg" and creates the folder first if it
     * does not exist yet.
     */
    public String getFilename() {
        File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Picks the power-free integer subsample factor. It is the rounded smaller of the height and
     * width ratios, then raised until the subsampled pixel count is at most twice the requested
     * pixel count. For a 3000x4000 source and 1224x1632 target, both ratios round 2.45 to 2. Then
     * 12,000,000 / 4 = 3,000,000 is within the cap of 3,995,136, so the result is 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

//            calculate ratios of height and width to requested height and width

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

//          choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or
//          equal to the requested height and width.

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

//      this offers some additional logic in case the image has a strange aspect ratio.
//          For example, a panorama may have a much larger width than height. In these cases the total pixels might still end up
//          being too large to fit into the memory. So we find the ratio of the desired final amount of pixels versus the calculated amount
//          of pixels with the current inSampleSize. Then check if the current memory of the image exceeds 2x this amount we increase the
//          inSampleSize by 1 and re-try.

        final float totalPixels = width * height;

//      anything more than 2x the requested pixels we will sample down further.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Pixel counts are compared as floats. A panorama whose rounded ratio is still too small
        // keeps raising inSampleSize by 1 until the quotient fits.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Uri overload used for gallery picks. It asks the content resolver only for the DATA column
     * and returns it from the first row, or null when the query has no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    private void verificarPermisos(){
        // Runtime checks only exist from API 23; on older versions nothing is requested here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_DOCUMENTS};

            int hasReadPermission           = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasCameraPermission         = checkSelfPermission(Manifest.permission.CAMERA);
            int hasWritePermission          = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Read, camera and write are checked, but the request below also includes
            // MANAGE_DOCUMENTS under request code 100. The answer arrives in
            // onRequestPermissionsResult, which does not check the code.
            if((hasCameraPermission == PackageManager.PERMISSION_GRANTED) && (hasReadPermission == PackageManager.PERMISSION_GRANTED) && (hasWritePermission == PackageManager.PERMISSION_GRANTED)){
                Log.w("Permisos","PERMISOS ACEPTADOS");
            }else{
                requestPermissions(PERMISSIONS,100);
            }
        }
    }

    private void requireResponse(){
        // When an answer is required, an empty respuesta shows the comment box and reply button,
        // and a non-empty one shows the stored answer in read-only form.
        if (requiereRespuesta.equals("1")) {
            if (respuesta.length() == 0) {
                LinearLayout layoutComentario = findViewById(R.id.layoutComentario);
                layoutComentario.setVisibility(View.VISIBLE);

                btnContestar.setVisibility(View.VISIBLE);
            } else {
                LinearLayout layoutRespuesta = findViewById(R.id.layoutRespuesta);
                layoutRespuesta.setVisibility(View.VISIBLE);
                lblRespuesta.setText(respuesta);
            }
        }
    }

    /**
     * Starts the status request; getTripStatus reads mTripServiceModel once it returns.
     */
    private void tripStatus(){
        new getTripStatus().execute();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-enables the three navigation buttons that their click handlers disabled when another
        // screen was launched, once this activity returns to the foreground.
        btnStops.setEnabled(true);
        btnDirections.setEnabled(true);
        btnMaps.setEnabled(true);
    }

    /**
     * Fetches the session's current trip ("trip_id") from the BASE_URL server, parses the JSON
     * into mTripServiceModel with Gson and returns true only when the model and its data are
     * present and message is "success".
     */
    public class getTripStatus extends AsyncTask<Void, Void, Boolean> {
        /** The HUD onResume showed before starting this request; a later resume shows another. */
        private final ProgressHUD hud = mProgressHUD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The trip id comes from the session value "trip_id", not from the idViaje extra.
                HttpGet get = new HttpGet(session.getPreferencia("BASE_URL") +"/api/v1/trips/GetDriverTrip.php?tripId=" + session.getPreferencia("trip_id"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse resp = null;

                try {
                    resp = httpClient.execute(get);

                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                    // A failed request returns false straight away; onPostExecute still runs and
                    // dismisses the HUD.
                    return false;
                }

                HttpEntity entity = null;
                if(resp != null) {
                    entity = resp.getEntity();
                }
                Gson gson = new Gson();

                try {
                    // Any parse or read failure, including a missing entity, is caught below and
                    // returns false.
                    String jsonString = EntityUtils.toString(entity);

                    mTripServiceModel = gson.fromJson(jsonString, TripServiceModel.class);

                    if ((mTripServiceModel != null)) {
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
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The confirm button appears only after a successful fetch, for a notification with a
            // trip type, and when the driver status in the response data is "0".
            mGetTripStatusVar = aBoolean;
            if(mGetTripStatusVar) {
                if (tripType != null && !tripType.equals("") && mTripServiceModel.getData().getIntStatusChofer().equals("0")) {
                    btnConfirmar.setVisibility(View.VISIBLE);
                }
            }
            hud.dismiss();
        }
    }

    /**
     * Sends the answer as JSON (driverId, notificationId, message) to SetResponse.php for
     * notifications whose telefono extra is "0". It shows its own HUD while the request runs.
     */
    public class AsyncTaskMultiRespuesta extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This replaces the mProgressHUD reference. The HUD from onResume is still dismissed
            // through the copy that getTripStatus captured.
            mProgressHUD = ProgressHUD.show(NotificacionesInterior.this, getResources().getString(R.string.cargando),false,false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first so that any failure below leaves null, which onPostExecute treats as
            // "stay on the screen".
            mMultiResponsesModel = null;
            try {
                HttpPost post = new HttpPost(session.getPreferencia("BASE_URL")+"/api/v1/notification-response/SetResponse.php");
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                // Both ids must be numeric. A NumberFormatException skips the request and lands in
                // the outer catch.
                Integer driverId = Integer.parseInt(session.getPreferencia("id_operador"));
                Integer notificationId = Integer.parseInt(idRegistro);

                JSONObject json = new JSONObject();
                json.put("driverId", driverId);
                json.put("notificationId", notificationId);
                json.put("message", mComentarioRespuesta);

                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(entity);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse resp = null;

                try {
                    // If execute throws IOException, resp stays null, the getEntity call below
                    // throws, and the outer catch ends the attempt.
                    resp = httpClient.execute(post);
                } catch (IOException e) {
                    Log.e("Error", e.getMessage());
                }

                HttpEntity resEntity = resp.getEntity();

                Gson gson = new Gson();
                try {
                    String text = EntityUtils.toString(resEntity);
                    mMultiResponsesModel = gson.fromJson(text, MultiResponsesModel.class);
                    // Gson leaves unknown fields out and fills only the ones MultiResponsesModel
                    // declares; the message is logged for diagnosis.
                    Log.i("MultiResponses res:", mMultiResponsesModel.getMessage());

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressHUD.dismiss();
            // The server's code field decides the outcome. Only 200 closes the screen, and any
            // other code shows the server's message when it has one. A failed request or a body
            // that does not parse leaves the model null and the screen open.
            if(mMultiResponsesModel != null && mMultiResponsesModel.getCode() == 200){
                // Closes the screen through onBackPressed without calling setResult.
                onBackPressed();
            } else {
                if (mMultiResponsesModel != null && mMultiResponsesModel.getMessage() != null) {
                    Toast.makeText(NotificacionesInterior.this, mMultiResponsesModel.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts the answer to tru_notificacionUpdate.php under LIGA_WS. With photos it sends a
     * multipart upload of sourceFile; without photos it sends plain form fields. The Activity
     * argument is not stored.
     */
    public class MyAsyncTaskRespuesta extends AsyncTask<String,Void,String> {
        public MyAsyncTaskRespuesta(Activity context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            response = "";
            // numFotos decides the format. Above 0 it streams sourceFile, which the click handler
            // has already set to either the camera photo or the zip.
            if (numFotos > 0) {
                try {
                    // setFollowRedirects is a static setting, so it applies to every
                    // HttpURLConnection in the process, not only this one.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con = null;

                    try {
                        String imag = sourceFile.getName();
                        Log.v("nombre", imag);

                        con = (HttpURLConnection) new URL(session.getPreferencia("LIGA_WS") + "/tru_notificacionUpdate.php").openConnection();

                        con.setRequestMethod("POST");

                        String attachmentName = "image";
                        String attachmentFileName = imag;
                        String crlf = "\r\n";
                        String twoHyphens = "--";
                        String boundary = "*****";
                        // Closing delimiter "\r\n--*****--\r\n", 13 characters, written after the
                        // file bytes.
                        String lasboundary = crlf + twoHyphens + boundary + twoHyphens + crlf;

                        con.setRequestProperty("ENCTYPE", "multipart/form-data");
                        con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        con.setDoOutput(true);

                        // Text fields first, then the header of the file part; the file bytes follow it
                        StringBuilder requestBody = new StringBuilder();
                        requestBody.append("--" + boundary + crlf);
                        requestBody.append("Content-Disposition: form-data; name=\"notificacion\""+crlf+crlf);
                        requestBody.append(idRegistro+crlf);

                        requestBody.append("--" + boundary + crlf);
                        requestBody.append("Content-Disposition: form-data; name=\"respuesta\""+crlf+crlf);
                        requestBody.append(mComentarioRespuesta+crlf);

                        requestBody.append(twoHyphens).append(boundary).append(crlf);
                        requestBody.append("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
                        requestBody.append("Content-Type: application/octet-stream" + crlf);
                        requestBody.append("Content-Transfer-Encoding: binary" + crlf);

                        // The length sent equals the closing delimiter plus the file plus the text
                        // preamble. For a 50,000-byte file the "Content-length: 50013" line goes
                        // into the preamble, and the total is the preamble length plus 50,013.
                        long lenght = lasboundary.length();
                        lenght = sourceFile.length() + lenght;
                        String lenghtfile = "Content-length: " + lenght + crlf;

                        String lenghtdos = requestBody + lenghtfile + crlf;
                        lenght = lenghtdos.length() + lenght;

                        con.setRequestProperty("Content-length", "" + lenght);
                        // Fixed-length streaming requires exactly this many bytes to be written.
                        // writeBytes emits one byte per char, so each String length matches the
                        // bytes it sends. The int cast limits the body to 2 GB.
                        con.setFixedLengthStreamingMode((int) lenght);
                        con.connect();
                        //writing bytes to data outputstream
                        DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
                        outputStream.writeBytes(lenghtdos);

                        outputStream.flush();

                        // The file is copied in 1040-byte chunks and flushed after each one.
                        int n = 1040;
                        byte[] buffer = new byte[n];

                        int m = 0;
                        BufferedInputStream is = new BufferedInputStream(new FileInputStream(sourceFile));
                        while ((m = is.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, m);
                            outputStream.flush();
                        }

                        outputStream.writeBytes(lasboundary);
                        outputStream.flush();
                        outputStream.close();

                        // Only the last line of the reply is kept in response; onPostExecute
                        // compares it with "1".
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            response = line;
                            Log.v("zaroFoto", response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } finally {
                        if (con != null) {
                            // The connection is closed whether the upload succeeded or failed.
                            con.disconnect();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                }
            } else {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("notificacion", idRegistro));
                nameValuePairs.add(new BasicNameValuePair("respuesta", mComentarioRespuesta));

                try {
                    // Form path through CustomHttpClient; an exception is logged and response
                    // stays "".
                    response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") +"tru_notificacionUpdate.php", nameValuePairs);
                    Log.v("test", response);

                } catch(Exception e) {
                    Log.v("error", e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A trimmed "1" means success. The task then returns position, opcion "2" and the
            // typed answer to the caller and finishes. Any other value, including "" after a
            // failure, shows a toast and keeps the screen open.
            response = response.trim();
            if (response.equals("1")) {
                Intent intent = new Intent();
                intent.putExtra("position",posicion);
                intent.putExtra("opcion","2");
                intent.putExtra("respuesta", txtComentario.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(NotificacionesInterior.this, "Por favor responde el mensaje", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Read-mark request: posts the notification id, the current GPS latitude and longitude and the
     * notification type to tru_notificacionUpdate.php. It does not clear response first, so a
     * failed post leaves the previous value in place.
     */
    public class MyAsyncTask extends AsyncTask<String,Void,String>{

        public MyAsyncTask(Activity context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("notificacion", idRegistro));
            // Coordinates are sent as Java's decimal string form of the doubles GPSTracker
            // returns.
            nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(gps.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(gps.getLongitude())));
            nameValuePairs.add(new BasicNameValuePair("tipoNotificacion", tipoNotificacion));

            try {
                response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") +"tru_notificacionUpdate.php", nameValuePairs);
                Log.v("test", response);

            } catch(Exception e) {
                Log.v("error", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            response = response.trim();
            response.equals("1");
        }
    }

    /**
     * Confirms a regular trip by posting intOpcion "6", the trimmed trip id and the GPS position
     * to tru_viaje_actualiza.php. idViaje must be non-null because it is trimmed.
     */
    public class MyAsyncTaskConfirmacion extends AsyncTask<String,Void,String>{

        public MyAsyncTaskConfirmacion(Activity context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            response = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("intOpcion","6"));
            nameValuePairs.add(new BasicNameValuePair("intIdViaje",idViaje.trim()));
            nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(gps.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(gps.getLongitude())));

            try {
                response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") +"tru_viaje_actualiza.php", nameValuePairs);
                Log.v("test", response);

            } catch(Exception e) {
                Log.v("error", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            response = response.trim();
            // Success stores the confirmar flag, returns position and opcion "1" to the caller and
            // finishes. Any other reply, including a failed request, shows the trip-deleted toast
            // and keeps the screen open.
            if (response.equals("1")) {
                // A confirmed trip opens the drawer's QR validation (MainActivity, nav_qr).
                session.crearPreferencia("confirmar", "true");
                Intent intent = new Intent();
                intent.putExtra("position",posicion);
                intent.putExtra("opcion","1");
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(),"Error: El viaje ha sido borrado del sistema.",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirms a crossing trip with the same form fields as MyAsyncTaskConfirmacion, but it posts
     * to tru_viaje_cruce_actualiza.php and takes the id from the session value "idCruce", which
     * the click handler stores just before starting the task.
     */
    public class MyAsyncTaskConfirmacionCruce extends AsyncTask<String,Void,String>{

        public MyAsyncTaskConfirmacionCruce(Activity context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            response = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("intOpcion","6"));
            nameValuePairs.add(new BasicNameValuePair("intIdViaje",session.getPreferencia("idCruce").trim()));
            nameValuePairs.add(new BasicNameValuePair("latitud", String.valueOf(gps.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitud", String.valueOf(gps.getLongitude())));

            try {
                response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") +"tru_viaje_cruce_actualiza.php", nameValuePairs);
                Log.v("test", response);

            } catch(Exception e) {
                Log.v("error", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            response = response.trim();
            // A "1" reply closes the screen through onBackPressed without a result; any other
            // reply leaves the screen as it is, with no message.
            if (response.trim().equals("1")) {
                onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button, and the item is still passed on to
        // super afterwards.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTourAppFinalizarViaje() {
        // The sequence is built only while the stops or the directions step is still unseen.
        // Because the maps check sits inside this block, the maps step alone never triggers a
        // tour.
        if (session.getPreferencia("tour_bitacora_stops").equals("") || session.getPreferencia("tour_bitacora_stops_driving_directions").equals("")) {
            ShowcaseConfig config = new ShowcaseConfig();
            // Each step appears 500 ms after the previous one, with black dismiss text.
            config.setDelay(500);
            config.setDismissTextColor(Color.BLACK);
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
            sequence.setConfig(config);

            // A step is added only when its button is visible, and it is marked "VISTO" as soon as
            // it is queued, not when the user dismisses it. A hidden button therefore keeps its
            // step pending for a later visit.
            if (session.getPreferencia("tour_bitacora_stops_driving_directions").equals("") && btnDirections.getVisibility() == View.VISIBLE) {
                ShowcaseTooltip stopsAlertTooltip = ShowcaseTooltip.build(this)
                        .corner(30)
                        .textColor(Color.parseColor("#007686"))
                        .text("Hemos agregado una nueva funcionalidad que te permitirá ver las rutas y direcciones que debes seguir durante el transcurso de tu viaje.");

                sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(btnDirections)
                                .setToolTip(stopsAlertTooltip)
                                .withRectangleShape()
                                .setTooltipMargin(30)
                                .setShapePadding(50)
                                .setDismissOnTouch(true)
                                .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                .build()
                );
                session.crearPreferencia("tour_bitacora_stops_driving_directions", "VISTO");
            }

            // The stops step is queued only when btnStops is visible, which parseExtras allows
            // only when the "stopsEnNotificacion" extra is present.
            if (session.getPreferencia("tour_bitacora_stops").equals("") && btnStops.getVisibility() == View.VISIBLE) {
                ShowcaseTooltip stopsAlertTooltip = ShowcaseTooltip.build(this)
                        .corner(30)
                        .textColor(Color.parseColor("#007686"))
                        .text("Otra funcionalidad nueva es la que te permitirá al presionar este botón ver los stops que hay disponibles durante el viaje en curso. Presiona ahora para que puedas verlo!");

                sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(btnStops)
                                .setToolTip(stopsAlertTooltip)
                                .withRectangleShape()
                                .setTooltipMargin(30)
                                .setShapePadding(50)
                                .setDismissOnTouch(true)
                                .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                .build()
                );
                session.crearPreferencia("tour_bitacora_stops", "VISTO");
            }

            // The maps step follows the same pattern under the key "tour_bitacora_maps" and
            // targets btnMaps.
            if (session.getPreferencia("tour_bitacora_maps").equals("") && btnMaps.getVisibility() == View.VISIBLE) {
                ShowcaseTooltip stopsAlertTooltip = ShowcaseTooltip.build(this)
                        .corner(30)
                        .textColor(Color.parseColor("#007686"))
                        .text("También te mostraremos un mapa con el recorrido que debes realizar durante tu viaje (incluyendo los stops).");

                sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(btnMaps)
                                .setToolTip(stopsAlertTooltip)
                                .withRectangleShape()
                                .setTooltipMargin(30)
                                .setShapePadding(50)
                                .setDismissOnTouch(true)
                                .setMaskColour(getResources().getColor(R.color.tour_app_background))
                                .build()
                );
                session.crearPreferencia("tour_bitacora_maps", "VISTO");
            }
            // Starts whatever steps were queued, in the order they were added: directions, stops,
            // maps.
            sequence.start();
        }
    }
}
