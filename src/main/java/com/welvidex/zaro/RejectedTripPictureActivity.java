/*
 * Lets the user attach delivery evidence for a trip and send it to the server. The evidence is one
 * camera photo, up to four gallery photos, or one PDF, and it is posted with the trip id and
 * current GPS coordinates to tru_viaje_actualiza.php under the LIGA_WS session preference. Each
 * picker button starts an activity for result. onActivityResult, or PickiTonCompleteListener for
 * PDFs, fills the state the finalize step reads: sourceFile, the files slot array with numFotos,
 * fileUpdated and tipoPOD. confirmarDatos chooses what to send from tipoPOD, zipping gallery slots
 * first so zip() can repoint sourceFile, and BackgroundUploader then streams a multipart POST and
 * reacts to the one-line reply. The options menu also offers an SOS countdown, gated by location
 * permission and enabled providers.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.app.ProgressDialog;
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
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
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
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

/**
 * Implementing PickiTCallbacks lets the PickiT instance created in onCreate report a resolved PDF
 * path back here through PickiTonCompleteListener; the SOS flow relies on the requestSOS task type
 * reachable from this class.
 */
public class RejectedTripPictureActivity extends SendSOSNotificationActivity implements PickiTCallbacks {

    //PARAMETROS
    private String uploadServerUri;
    /**
     * Preference store shared by every step: it supplies the LIGA_WS base, remembers the trip id
     * and tour flags, and records the "imagen_cargada" state.
     */
    private SessionManager session;
    /**
     * Camera request code matched in onActivityResult; it has the same value 0 as TAKE_PICTURE, so
     * the two could never both be case labels in one switch.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 0; //Código de respuesta, igual para todas las peticiones Intent para la cámara
    private static final int TAKE_PICTURE = 0;
    /**
     * Request code for the gallery image picker; its result fills the next free of the four slots.
     */
    private static final int SELECT_FILE = 1;
    /**
     * Request code for the PDF chooser; its result is handed to PickiT, which answers
     * asynchronously.
     */
    private static final int SELECT_FILE_PDF = 2;
    /**
     * Request code for the location-permission request behind the SOS item;
     * onRequestPermissionsResult treats every other code as the storage/camera request (100).
     */
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
    /**
     * Request code for the system location settings screen; returning from it re-checks the
     * providers and may open the SOS countdown.
     */
    private static final int REQUEST_CODE_ENABLE_GPS = 300;
    private LocationManager locationManager;
    /**
     * The single file given to BackgroundUploader. createImageFile, the camera result, the PDF
     * callback and zip() each reassign it, so whichever ran last decides what is uploaded.
     */
    private File sourceFile = null;
    /**
     * Gallery slot files one to four, each the compressed JPEG written by compressImage, mirrored
     * in files[0..3].
     */
    private File sourceFilePrimero = null;
    private File sourceFileSegundo = null;
    private File sourceFileTercero = null;
    private File sourceFileCuarto = null;
    /**
     * Resolved PDF from PickiT; the callback also copies it into sourceFile.
     */
    private File sourceFilePDF = null;
    /** True when sourceFilePDF is PickiT's copy; false when it is the driver's own document. */
    private boolean pdfEsCopia = false;
    /**
     * Gallery slots indexed 0 to 3 in step with mPrimeraFoto..mCuartaFoto; a null entry is an
     * empty slot and is skipped when zipping.
     */
    private File files[] = new File[4];
    /**
     * Absolute path of the camera temp file, or only the file name of a chosen PDF; removal of the
     * camera photo deletes the file at this path.
     */
    private String nombreImagen = "";
    /**
     * Last line read from the server reply, written on the upload thread and read in
     * onPostExecute; the initial "0" matches none of the known replies, so a failed request falls
     * into the error branch.
     */
    private String respuesta = "0";
    private String nombreImagenPrimera = "";
    private String nombreImagenSegunda = "";
    private String nombreImagenTercera = "";
    private String nombreImagenCuarta = "";
    /**
     * Timestamp text in yyyyMMdd_HHmmss form, set in onCreate and refreshed whenever an item is
     * removed.
     */
    private String currentDateandTime = "";
    private SimpleDateFormat sdf;
    /**
     * The SOS dialog currently shown; the countdown's onFinish dismisses this field, so every
     * caller of createSOSDialog stores the result here before the timer can end.
     */
    AlertDialog alertDialogo;
    /**
     * Supplies the latitude and longitude sent with the upload; created in initializeViews.
     */
    private GPSTracker gps;
    /**
     * Started with 240 after a successful upload.
     */
    private LocalNotification local;
    /**
     * Set once any evidence is attached and cleared when the camera photo or PDF is removed;
     * confirmarDatos refuses to continue while it is false.
     */
    private Boolean fileUpdated = false;
    /**
     * Chooses the branch in confirmarDatos ("FOTO", "GALERIA" or "PDF") and, after a successful
     * upload, whether sourceFile is deleted; "GALERIA" is set when the gallery button is tapped,
     * before any image returns.
     */
    private String tipoPOD = "";
    private Fechas fechas = new Fechas();
    /**
     * Passed to every BackgroundUploader; nothing in this class assigns it after the initial 0.
     */
    private int tipo = 0;
    /**
     * Count of filled gallery slots, raised per picked image and lowered per removal; when it
     * drops to 0 the camera and PDF buttons reappear.
     */
    private Integer numFotos = 0;
    /**
     * MediaStore row created before launching the camera; the camera writes into it through
     * EXTRA_OUTPUT and the result handler reads the bitmap back from it.
     */
    private Uri photoURI;
    /**
     * Slot-occupied flags checked in order by the gallery result, so a new image always lands in
     * the lowest free slot.
     */
    private boolean mPrimeraFoto;
    private boolean mSegundaFoto;
    private boolean mTerceraFoto;
    private boolean mCuartaFoto;
    /**
     * Resolves a content URI from the PDF chooser into a file path and calls back into this
     * activity.
     */
    private PickiT pickiT; //PDF
    /**
     * Points at FotosZip.zip after zip() runs; sourceFile is set to the same file.
     */
    private File sendFile = null;
    /**
     * SOS menu entry, looked up in onCreateOptionsMenu so its click listener can be attached.
     */
    private MenuItem menuItemSOS;
    /**
     * Trip id from the "tripId" intent extra, null when the extra is missing; sent as intIdViaje,
     * and the value "0" skips the upload.
     */
    private String mTripId;

    //Views
    private ImageView mBtnFinalizarViaje;
    /**
     * Preview images: the principal one shows the camera photo, 1 to 4 show the gallery slots.
     */
    private ImageView mImagePreviewPrincipal;
    private ImageView mImagePreview1;
    private ImageView mImagePreview2;
    private ImageView mImagePreview3;
    private ImageView mImagePreview4;
    /**
     * Close buttons; setListeners maps them to mostrarAlerta positions 1 to 4, 5 for the principal
     * photo and 6 for the PDF.
     */
    private ImageView mImageCerrar;
    private ImageView mImageCerrar2;
    private ImageView mImageCerrar3;
    private ImageView mImageCerrar4;
    private ImageView mImageCerrarPrincipal;
    private ImageView mImageCerrarPDF;
    private ImageView mImageViewLogoPDF;
    /**
     * Containers shown or hidden together with each preview.
     */
    private RelativeLayout mRelativeLayoutPrincipal;
    private RelativeLayout mRelativeLayoutPreview1;
    private RelativeLayout mRelativeLayoutPreview2;
    private RelativeLayout mRelativeLayoutPreview3;
    private RelativeLayout mRelativeLayout4;
    private RelativeLayout mRelativePDF;
    /**
     * Source buttons; each result hides the other sources so only one kind of evidence is
     * collected at a time.
     */
    private Button mBtnAbrirCamara;
    private Button mBtnAbrirGaleria;
    private Button mBtnSeleccionarPDF;
    /**
     * Collects exception text from the upload task, appended through runOnUiThread because the
     * errors arise off the UI thread.
     */
    private TextView error;

    /**
     * The order matters: views must be found before setListeners attaches handlers, and session
     * must exist before the endpoint and trip id are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected_trip_picture);
        // Created before any other step because the endpoint, tour flag and trip id all read
        // preferences from it.
        session = new SessionManager(getApplicationContext());
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The activity is both the context and the callback receiver for PDF path resolution.
        pickiT = new PickiT(RejectedTripPictureActivity.this, RejectedTripPictureActivity.this);
        mPrimeraFoto = false;
        mSegundaFoto = false;
        mTerceraFoto = false;
        mCuartaFoto = false;

        // Must run before setListeners; every listener is attached to a view found here, and the
        // GPS tracker used by the upload is created here too.
        initializeViews();

        // Asks at start for storage and camera permissions on API 23 and above, using request code
        // 100.
        verificarPermisos();

        // Needed by isLocationEnabled, which the SOS menu path can reach as soon as the menu
        // exists.
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

        setListeners();

        // The base preference is concatenated directly, so it must end with a separator; a base of
        // "base/" gives "base/tru_viaje_actualiza.php".
        uploadServerUri = session.getPreferencia("LIGA_WS") + "tru_viaje_actualiza.php";

        // Reads the trip id only after session exists, since it may also write a preference.
        parseExtras();

        // sdf is first used by mostrarAlerta, which can only run after the user acts, so setting
        // it late in onCreate is enough.
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        currentDateandTime = sdf.format(new Date());

        // The tour runs only while "subir_archivo_rechazado" is empty; showTourAppFinalizarViaje
        // writes that key, so it appears once per installation's preferences.
        if (session.getPreferencia("subir_archivo_rechazado").equals("")) {
            showTourAppFinalizarViaje();
        }
    }

    /**
     * Inflates the menu and wires the SOS item; the click decides between the runtime-permission
     * path and a direct location check by API level.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bitacora_foto, menu);
        // The listener is attached here rather than in onOptionsItemSelected, which handles only
        // the home button.
        menuItemSOS = menu.findItem(R.id.btnPanicoActivity);
        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // From API 23 location permission is granted at runtime, so the permission check
                // comes first; below that it is granted at install and only the providers are
                // checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else {
                    // With a provider enabled the countdown starts immediately; otherwise the
                    // settings screen opens and its result is handled under
                    // REQUEST_CODE_ENABLE_GPS.
                    if (isLocationEnabled()) {
                        alertDialogo = createSOSDialog();
                        alertDialogo.show();
                    } else {
                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(settingsIntent, REQUEST_CODE_ENABLE_GPS);
                    }
                }
                // Returning false leaves the click unconsumed, so onOptionsItemSelected also runs
                // and, since the id is not home, passes it to the superclass.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True when either the GPS or the network provider is on; one is enough for the SOS flow to go
     * on.
     */
    private boolean isLocationEnabled() {
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Se encarga de verificar que se tengan los permisos necesarios
     */
    private void verificarPermisos(int requestCode) {
        // Only acts on API 23 and above, which is also the only case in which onMenuItemClick
        // calls it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            String[] locationPermissions = new String[]{permission};


            // With the permission already held, the decision moves to whether a location provider
            // is switched on.
            if (this.getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");

                // Same choice as the pre-23 path: countdown if a provider is on, otherwise a
                // warning that leads to the settings screen.
                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    // Uses the framework dialog builder; its button opens location settings with
                    // REQUEST_CODE_ENABLE_GPS so the result is re-checked.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(settingsIntent, REQUEST_CODE_ENABLE_GPS);
                                }
                            })
                            .show();
                }
            } else {
                // The answer arrives in onRequestPermissionsResult with the given code, 200 from
                // the SOS item.
                requestPermissions(locationPermissions, requestCode);
            }
        }
    }

    /**
     * Builds the SOS dialog and starts a six-second countdown at once; if the user does not
     * cancel, onFinish launches the SOS task and closes the dialog through the alertDialogo field.
     */
    public AlertDialog createSOSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View dv = getLayoutInflater().inflate(R.layout.sos_dialog, null);
        builder.setView(dv);
        final TextView txtSegundos = (TextView) dv.findViewById(R.id.txt_sos_segundos);
        // 6000 ms total with a tick each 1000 ms, so the label counts down through whole seconds.
        final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division drops the fraction: 5999 ms left shows as "5", 999 ms as "0".
                txtSegundos.setText("" + (l / 1000));
            }

            @Override
            public void onFinish() {
                // The last tick may come before zero is reached, so the label is forced to "0"
                // here.
                txtSegundos.setText("0");

                requestSOS requestSOS = new requestSOS();
                // The SOS task runs in the background; the dialog closes without waiting for it.
                requestSOS.execute();
                // Dismisses through the field, not a local, so the dialog built here must already
                // be stored in alertDialogo.
                alertDialogo.dismiss();
            }
        };
        // The timer starts while the dialog is still being built, so the count runs from creation
        // rather than from show().
        countDownTimer.start();

        // Cancelling stops the timer before onFinish, so no alert is sent; the button also closes
        // the dialog.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                countDownTimer.cancel();
                Toast.makeText(getApplicationContext(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);

        // The dialog cannot be dismissed with back or an outside tap, so the only ways out are
        // this button or the timer finishing.
        builder.setIcon(R.drawable.advertencia);
        return builder.create();
    }

    /**
     * Treats the action bar up arrow as a back press; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the id of the up arrow enabled in onCreate.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs a four-step guided tour over the camera, gallery, PDF and finalize buttons, in the
     * order the items are added.
     */
    private void showTourAppFinalizarViaje() {
        // Sets a separate tour flag; the flag that gates this tour in onCreate is written at the
        // end.
        session.crearPreferencia("tour_finalizar_viaje", "true");

        // 500 ms between items; each item closes on any touch.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view
        config.setDismissTextColor(Color.BLACK);

        ShowcaseTooltip showcaseTooltipAbrirCamara = ShowcaseTooltip.build(this)
                .corner(30)
                .textColor(Color.parseColor("#007686"))
                .text("Este botón abrirá la cámara de tu dispositivo, permite tomar una fotografía al documento de entrega (POD). " +
                        "\nEs de suma importancia que el documento sea legible. <br><br> Toca cualquier lugar de la pantalla para poder continuar.");

        ShowcaseTooltip showcaseTooltipFinalizarViaje = ShowcaseTooltip.build(this)
                .corner(30)
                .textColor(Color.parseColor("#007686"))
                .text("Una vez que hayas tomado la fotografía, presiona este botón para finalizar tu viaje.");

        ShowcaseTooltip showcaseTooltipAbrirGaleria = ShowcaseTooltip.build(this)
                .corner(30)
                .textColor(Color.parseColor("#007686"))
                .text("Presiona este botón para abrir la galería de tu teléfono y seleccionar una fotografía del POD previamente tomada " +
                        "con tu cámara. (Max. 4 fotos)");

        ShowcaseTooltip showcaseTooltipSeleccionarPDF = ShowcaseTooltip.build(this)
                .corner(30)
                .textColor(Color.parseColor("#007686"))
                .text("Si ya tienes un PDF como documento de entrega, presiona este botón para buscarlo y usarlo como comprobante.");

        // The sequence shows its items one after another in insertion order.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);

        // Every item uses the same rectangle shape, 30 px tooltip margin, 50 px padding and mask
        // colour; only target and tooltip differ.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(mBtnAbrirCamara)
                .setToolTip(showcaseTooltipAbrirCamara)
                .withRectangleShape()
                .setTooltipMargin(30)
                .setShapePadding(50)
                .setDismissOnTouch(true)
                .setMaskColour(
                        getResources().getColor(R.color.tour_app_background)
                )
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(mBtnAbrirGaleria)
                .setToolTip(showcaseTooltipAbrirGaleria)
                .withRectangleShape()
                .setTooltipMargin(30)
                .setShapePadding(50)
                .setDismissOnTouch(true)
                .setMaskColour(
                        getResources().getColor(R.color.tour_app_background)
                )
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(mBtnSeleccionarPDF)
                .setToolTip(showcaseTooltipSeleccionarPDF)
                .withRectangleShape()
                .setTooltipMargin(30)
                .setShapePadding(50)
                .setDismissOnTouch(true)
                .setMaskColour(
                        getResources().getColor(R.color.tour_app_background)
                )
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(mBtnFinalizarViaje)
                .setToolTip(showcaseTooltipFinalizarViaje)
                .withRectangleShape()
                .setTooltipMargin(30)
                .setShapePadding(50)
                .setDismissOnTouch(true)
                .setMaskColour(
                        getResources().getColor(R.color.tour_app_background)
                )
                .build());

        // start() queues the views; the preference below is written right away, not when the user
        // finishes the tour.
        sequence.start();
        // Marks the tour as shown, so onCreate skips it on later visits.
        session.crearPreferencia("subir_archivo_rechazado", "SUBIR_ARCHIVO_RECHAZADO");
    }

    /**
     * Muestra cuadro para confirmar la finalización del viaje y sube el archivo
     */
    private void confirmarDatos() {
        // Nothing uploads until Aceptar; Cancelar leaves every attached file and all state
        // unchanged.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Confirmar")
                .setMessage("Deseas confirmar la finalización de tu viaje?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // fileUpdated stays true after the last gallery slot is removed, so the
                        // gallery branch below repeats the emptiness check through numFotos.
                        if (!fileUpdated) {
                            Toast.makeText(RejectedTripPictureActivity.this, getResources().getString(R.string.tomar_foto), Toast.LENGTH_SHORT).show();
                        } else {
                            if (fileUpdated) {
                                // A tipoPOD outside the three cases matches no branch and the
                                // dialog closes without action.
                                switch (tipoPOD) {
                                    // A camera photo is uploaded as it is; sourceFile is null only
                                    // if the photo was removed.
                                    case "FOTO":
                                        if (sourceFile != null) {
                                            BackgroundUploader backgroundUploader = new BackgroundUploader(uploadServerUri, sourceFile, tipo, mTripId);
                                            backgroundUploader.execute();
                                        } else {
                                            Toast.makeText(RejectedTripPictureActivity.this, "Debes elegir una foto o documento para finalizar el viaje", Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                    // The PDF branch sends sourceFile, which
                                    // PickiTonCompleteListener set to the resolved PDF.
                                    case "PDF":
                                        if (sourceFile != null) {
                                            BackgroundUploader backgroundUploader = new BackgroundUploader(uploadServerUri, sourceFile, tipo, mTripId);
                                            backgroundUploader.execute();
                                        } else {
                                            Toast.makeText(RejectedTripPictureActivity.this, "Debes elegir una foto o documento para finalizar el viaje", Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                    // Gallery photos are zipped into one file first so a single
                                    // multipart part can carry up to four images.
                                    case "GALERIA":
                                        try {
                                            // numFotos counts filled slots; 0 means every picked
                                            // image was removed again.
                                            if (numFotos > 0) {
                                                int cantidadArchivos = 0;

                                                //Contamos la cantidad de archivos
                                                for (int i = 0; i < files.length; i++) {
                                                    // Counts non-null slots; with slots [null, B, C,
                                                    // null] the count is 2.
                                                    if (files[i] != null) {
                                                        cantidadArchivos++;
                                                    }
                                                }

                                                if (cantidadArchivos > 0) {
                                                    // Packs the non-null slots to the front, so [null,
                                                    // B, C, null] becomes [B, C].
                                                    File filesToZip[] = new File[cantidadArchivos];
                                                    int j = 0;
                                                    //Agregamos los elementos que sí son necesarios
                                                    for (int i = 0; i < files.length; i++) {
                                                        if (files[i] != null) {
                                                            filesToZip[j] = files[i];
                                                            j++;
                                                        }
                                                    }

                                                    // paths keeps the original four indexes with nulls
                                                    // left in; zip() skips the null entries.
                                                    if (filesToZip[0] != null) {
                                                        //Ruta de las imágenes
                                                        String[] paths = new String[files.length];
                                                        for (int i = 0; i < files.length; i++) {
                                                            if (files[i] != null) {
                                                                paths[i] = files[i].getPath();
                                                            }
                                                        }

                                                        //Comprimimos las imágenes
                                                        zip(paths, getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotosZip.zip");

                                                        //Subimos las imágenes
                                                        BackgroundUploader backgroundUploader = new BackgroundUploader(uploadServerUri, sourceFile, tipo, mTripId);
                                                        // zip() must finish before this line: it reassigns
                                                        // sourceFile to FotosZip.zip, and the uploader takes
                                                        // sourceFile at construction.
                                                        backgroundUploader.execute();

                                                    }
                                                } else if (sourceFile != null) {
                                                    // Reached only when numFotos is positive but every
                                                    // slot is empty; whatever sourceFile then holds is
                                                    // uploaded.
                                                    BackgroundUploader backgroundUploader = new BackgroundUploader(uploadServerUri, sourceFile, tipo, mTripId);
                                                    backgroundUploader.execute();
                                                }
                                            } else {
                                                // numFotos is 0, so no gallery image is left to
                                                // send.
                                                Toast.makeText(RejectedTripPictureActivity.this, "Debes seleccionar una foto o documento para poder finalizar el viaje", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            // Any exception while counting, zipping or starting
                                            // the upload lands here and shows the same message as
                                            // an empty selection.
                                            Toast.makeText(RejectedTripPictureActivity.this, "Debes seleccionar una foto o documento para poder finalizar el viaje", Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        }
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(R.drawable.advertencia)
                .show();
    }

    /**
     * Comprime las imágenes que se seleccionaron de la galería
     */
    public void zip(String[] _files, String zipFileName) {
        // Writes each non-null path as one entry named by the text after its last "/", e.g.
        // "/dir/Pictures/1700.jpg" becomes "1700.jpg"; two inputs with the same name make
        // putNextEntry throw, which the catch only logs.
        try {
            // Read buffer of 3000 bytes, used for both the BufferedInputStream and each read call.
            int BUFFER = 3000;
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            // FileOutputStream truncates, so each call replaces any earlier FotosZip.zip.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            // Order of entries follows the input array, slot 1 first.
            for (int i = 0; i < _files.length; i++) {
                if (_files[i] != null) {
                    Log.v("Compress", "Adding: " + _files[i]);
                    FileInputStream fi = new FileInputStream(_files[i]);
                    origin = new BufferedInputStream(fi, BUFFER);
                    // Only the file name is kept, so the archive has no folder structure.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // Copies the file in chunks of up to 3000 bytes until read returns -1 at end
                    // of file.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    // Closes each input before moving on; the zip stream itself stays open until
                    // all entries are written.
                    origin.close();
                }
            }

            // Hard-coded to the same path the caller passed, so sendFile and sourceFile point at
            // the archive; if an exception hits earlier, sourceFile keeps its previous value.
            sendFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/FotosZip.zip");
            sourceFile = sendFile;
            // Closing writes the zip's central directory; the archive is only complete after this
            // line, which is still before the caller starts the upload.
            out.close();
        } catch (Exception e) {
            // Failures are logged only; the caller cannot tell and goes on to upload whatever
            // sourceFile holds.
            e.printStackTrace();
            Log.e("Error: ", e.getMessage());
        }

    }

    /**
     * Muestra una alerta antes de borrar una fotografía o PDF cargado(a)
     */
    private void mostrarAlerta(final int position) {
        // Asks for confirmation and, on Aceptar, undoes one attachment by position: 1 to 4 gallery
        // slots, 5 the camera photo, 6 the PDF.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Advertencia")
                .setIcon(R.drawable.advertencia)
                .setMessage("Estás seguro de que deseas eliminar la fotografía?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Each case clears both the file and its UI state so the slot can be
                        // filled again.
                        switch (position) {
                            // Gallery slot 1: deletes the compressed copy from disk, frees the
                            // slot flag and files entry, and lowers numFotos.
                            case 1: //FOTO
                                mBtnFinalizarViaje.setVisibility(View.VISIBLE);
                                // Rebuilt from the stored path, so removal deletes the file that
                                // compressImage wrote.
                                sourceFilePrimero = new File(nombreImagenPrimera);
                                sourceFilePrimero.delete(); //Borramos la imagen
                                sourceFilePrimero = null;

                                mImageCerrar.setVisibility(View.GONE);
                                mRelativeLayoutPreview1.setVisibility(View.GONE);
                                // A new timestamp is taken on each removal.
                                currentDateandTime = sdf.format(new Date()); //Actualiza la fecha para que se pueda subir una nueva fotografía
                                nombreImagenPrimera = "";
                                mBtnAbrirGaleria.setVisibility(View.VISIBLE);
                                files[0] = null;
                                mPrimeraFoto = false;
                                // With one photo left, e.g. numFotos 1, this reaches 0 and the
                                // check below brings back the camera and PDF buttons.
                                numFotos--;
                                // equals(0) compares the boxed Integer with an Integer 0, so the
                                // value is compared rather than the object reference.
                                if (numFotos.equals(0)) {
                                    mBtnAbrirCamara.setVisibility(View.VISIBLE);
                                    mBtnSeleccionarPDF.setVisibility(View.VISIBLE);
                                }
                                // Cleared on any removal, even while other slots still hold
                                // images.
                                session.crearPreferencia("imagen_cargada", "");

                                break;

                            // Slots 2 to 4 repeat slot 1 with their own views, path, files index
                            // and flag.
                            case 2: //FOTO
                                mBtnFinalizarViaje.setVisibility(View.VISIBLE);

                                sourceFileSegundo = new File(nombreImagenSegunda);
                                sourceFileSegundo.delete(); //Borramos la imagen
                                sourceFileSegundo = null;

                                mImageCerrar2.setVisibility(View.GONE);
                                mRelativeLayoutPreview2.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date()); //Actualiza la fecha para que se pueda subir una nueva fotografía
                                nombreImagenSegunda = "";
                                files[1] = null;
                                mSegundaFoto = false;
                                mBtnAbrirGaleria.setVisibility(View.VISIBLE);
                                numFotos--;
                                if (numFotos.equals(0)) {
                                    mBtnAbrirCamara.setVisibility(View.VISIBLE);
                                    mBtnSeleccionarPDF.setVisibility(View.VISIBLE);
                                }
                                session.crearPreferencia("imagen_cargada", "");
                                break;

                            case 3: //FOTO
                                mBtnFinalizarViaje.setVisibility(View.VISIBLE);

                                sourceFileTercero = new File(nombreImagenTercera);
                                sourceFileTercero.delete(); //Borramos la imagen
                                sourceFileTercero = null;

                                mImageCerrar3.setVisibility(View.GONE);
                                mRelativeLayoutPreview3.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date()); //Actualiza la fecha para que se pueda subir una nueva fotografía
                                nombreImagenTercera = "";
                                files[2] = null;
                                mTerceraFoto = false;
                                mBtnAbrirGaleria.setVisibility(View.VISIBLE);
                                numFotos--;
                                if (numFotos.equals(0)) {
                                    mBtnAbrirCamara.setVisibility(View.VISIBLE);
                                    mBtnSeleccionarPDF.setVisibility(View.VISIBLE);
                                }
                                session.crearPreferencia("imagen_cargada", "");
                                break;

                            case 4: //FOTO
                                mBtnFinalizarViaje.setVisibility(View.VISIBLE);

                                sourceFileCuarto = new File(nombreImagenCuarta);
                                sourceFileCuarto.delete(); //Borramos la imagen
                                sourceFileCuarto = null;

                                mImageCerrar4.setVisibility(View.GONE);
                                mRelativeLayout4.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date()); //Actualiza la fecha para que se pueda subir una nueva fotografía
                                nombreImagenCuarta = "";
                                files[3] = null;
                                mCuartaFoto = false;
                                mBtnAbrirGaleria.setVisibility(View.VISIBLE);
                                numFotos--;
                                if (numFotos.equals(0)) {
                                    mBtnAbrirCamara.setVisibility(View.VISIBLE);
                                    mBtnSeleccionarPDF.setVisibility(View.VISIBLE);
                                }
                                session.crearPreferencia("imagen_cargada", "");
                                break;

                            // Camera photo: deletes the file at nombreImagen, clears fileUpdated
                            // and shows all three source buttons again.
                            case 5: //FOTO PRINCIPAL
                                mBtnFinalizarViaje.setVisibility(View.VISIBLE);
                                // nombreImagen was set by createImageFile to the temp file's
                                // absolute path.
                                sourceFile = new File(nombreImagen);
                                sourceFile.delete(); //Borramos la imagen
                                sourceFile = null;
                                mImageCerrarPrincipal.setVisibility(View.GONE);
                                mRelativeLayoutPrincipal.setVisibility(View.GONE);
                                currentDateandTime = sdf.format(new Date()); //Actualiza la fecha para que se pueda subir una nueva fotografía
                                nombreImagen = "";
                                // Clearing this makes confirmarDatos refuse until new evidence is
                                // attached.
                                fileUpdated = false;
                                mBtnAbrirGaleria.setVisibility(View.VISIBLE);
                                mBtnSeleccionarPDF.setVisibility(View.VISIBLE);
                                mBtnAbrirCamara.setVisibility(View.VISIBLE);
                                session.crearPreferencia("imagen_cargada", "");
                                break;

                            // PDF: only references are dropped; no file is deleted here, whether
                            // it is the user's document or PickiT's copy.
                            case 6: //PDF
                                mRelativePDF.setVisibility(View.GONE);
                                // Both fields are nulled because the callback had aliased
                                // sourceFile to sourceFilePDF.
                                sourceFile = null;
                                sourceFilePDF = null;
                                mBtnAbrirGaleria.setVisibility(View.VISIBLE);
                                mBtnAbrirCamara.setVisibility(View.VISIBLE);
                                mBtnSeleccionarPDF.setVisibility(View.VISIBLE);
                                fileUpdated = false;
                                // Resets the loaded-state preference written when the PDF was
                                // chosen.
                                session.crearPreferencia("imagen_cargada", "");
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * Looks up every view used by the listeners and result handlers, then creates the GPS tracker
     * and notification helper.
     */
    private void initializeViews() {
        mBtnFinalizarViaje = findViewById(R.id.btn_guardar_rejected);
        mBtnSeleccionarPDF = (Button) findViewById(R.id.btnSeleccionarPDF_rejected);
        mBtnAbrirGaleria = (Button) findViewById(R.id.btnAbrirGaleriaRejected);
        mBtnAbrirCamara = (Button) findViewById(R.id.btn_abrir_camaraRejected);
        mImageViewLogoPDF = (ImageView) findViewById(R.id.imgViewLogoPDF_rejected);
        mImageCerrarPDF = (ImageView) findViewById(R.id.btnCloseLogoPDF_rejected);
        // This lookup is replaced by the btnClose_rejected lookup further down, which is the view
        // the slot-1 listener is attached to.
        mImageCerrar = (ImageView) findViewById(R.id.btnClose);
        mImagePreviewPrincipal = (ImageView) findViewById(R.id.imgViewPrincipal_rejected);
        mImageCerrarPrincipal = (ImageView) findViewById(R.id.btnClosePrincipal_rejected);
        mImagePreview1 = (ImageView) findViewById(R.id.imgView_rejected);
        mImagePreview2 = (ImageView) findViewById(R.id.imgView2_rejected);
        mImagePreview3 = (ImageView) findViewById(R.id.imgView3_rejected);
        mImagePreview4 = (ImageView) findViewById(R.id.imgView4_rejected);
        // The later assignment wins, so the slot-1 close button is btnClose_rejected.
        mImageCerrar = (ImageView) findViewById(R.id.btnClose_rejected);
        mImageCerrar2 = (ImageView) findViewById(R.id.btnClose2_rejected);
        mImageCerrar3 = (ImageView) findViewById(R.id.btnClose3_rejected);
        mImageCerrar4 = (ImageView) findViewById(R.id.btnClose4_rejected);
        mRelativeLayoutPrincipal = (RelativeLayout) findViewById(R.id.layoutFotoPrincipal_rejected);
        mRelativeLayoutPreview1 = (RelativeLayout) findViewById(R.id.layoutFoto_rejected);
        mRelativeLayoutPreview2 = (RelativeLayout) findViewById(R.id.layoutFotoSegunda_rejected);
        mRelativeLayoutPreview3 = (RelativeLayout) findViewById(R.id.layoutFotoTercera_rejected);
        mRelativeLayout4 = (RelativeLayout) findViewById(R.id.layoutFotoCuarta_rejected);
        mRelativePDF = (RelativeLayout) findViewById(R.id.layoutPDFLogo_rejected);
        error = (TextView) findViewById(R.id.error_rejected);

        // Created here, so coordinates are available by the time the upload reads them in the
        // background.
        gps = new GPSTracker(this);
        local = new LocalNotification(this);
    }

    /**
     * Takes the trip id from the "tripId" extra and stores it in preferences; without the extra
     * mTripId stays null.
     */
    private void parseExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("tripId") != null) {
                mTripId = getIntent().getStringExtra("tripId");

                // Writes the preference only when the stored id differs, so reopening for the same
                // trip leaves it untouched.
                if (!mTripId.equals(session.getPreferencia("trip_id_finalizar_viaje"))) {
                    session.crearPreferencia("trip_id_finalizar_viaje", mTripId);
                }
            }
        }
    }

    /**
     * Connects the source buttons to their pickers, the finalize button to confirmarDatos, and
     * each close button to its mostrarAlerta position.
     */
    private void setListeners() {
        mBtnAbrirCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakePictureIntent();
            }
        });

        mBtnFinalizarViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmarDatos();
            }
        });

        mBtnAbrirGaleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                // Set on tap, before the picker returns, so a cancelled pick still leaves tipoPOD
                // as "GALERIA".
                tipoPOD = "GALERIA";

                startActivityForResult(Intent.createChooser(intent, "Seleccione una imagen"), SELECT_FILE);
            }
        });

        // The PDF button leaves tipoPOD alone; it is only set once PickiT reports a resolved path.
        mBtnSeleccionarPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("application/pdf");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream.
                startActivityForResult(Intent.createChooser(intent, "Seleccione un archivo pdf"), SELECT_FILE_PDF);
            }
        });

        // Positions 1 to 6 passed below select the matching case in mostrarAlerta.
        mImageCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAlerta(1);
            }
        });

        mImageCerrar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAlerta(2);
            }
        });

        mImageCerrar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAlerta(3);
            }
        });

        mImageCerrar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAlerta(4);
            }
        });

        mImageCerrarPrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAlerta(5);
            }
        });

        // Position 6 drops the chosen PDF.
        mImageCerrarPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAlerta(6);
            }
        });
    }

    /**
     * Launches the camera only if some app can handle the capture intent and the temp file could
     * be created; the camera writes to a new MediaStore row, not to the temp file.
     */
    private void dispatchTakePictureIntent() {

        // ACTION_IMAGE_CAPTURE; with EXTRA_OUTPUT set below, the full image goes to that URI and
        // the returned intent may be null.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Asegurarse de que hay una cámara para manejar la intención de capturar fotos
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Crear el Archivo en donde se debe almacenar la fotografía
            File photoFile = null;

            // createImageFile also sets sourceFile and nombreImagen; an IOException is swallowed
            // and leaves photoFile null, so no camera starts.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }

            // Continua aquí solo si el archivo fue creado con éxito
            if (photoFile != null) {

                // Minimal metadata for the MediaStore row the camera will fill.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "MyPicture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());
                // The inserted row's URI is kept in photoURI; onActivityResult reloads the bitmap
                // from it and copies it into sourceFile.
                photoURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Tells the camera app where to write the full-resolution image.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures folder and records it as the
     * current camera target.
     */
    private File createImageFile() throws IOException {
        // Cree un nombre de archivo de imagen
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific directory, so files here need no shared-storage permission and are removed
        // with the app.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile appends a generated suffix to the prefix, e.g. "JPEG_yyyyMMdd_HHmmss_"
        // plus digits plus ".jpg", so quick successive shots get distinct names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Guarda el archivo y su ruta
        sourceFile = image;
        // Kept so position 5 in mostrarAlerta can delete this file later.
        nombreImagen = sourceFile.getAbsolutePath();

        return image;
    }

    /**
     * Se encarga de verificar que se tengan los permisos necesarios
     */
    private void verificarPermisos() {
        // Runtime permissions exist only from API 23; earlier versions have them granted at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Order matters: onRequestPermissionsResult reads grantResults[0] as READ, [1] as
            // CAMERA, [2] as WRITE and [3] as MANAGE_DOCUMENTS.
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_DOCUMENTS
            };

            // Only three of the four requested permissions are checked; MANAGE_DOCUMENTS alone
            // never triggers a request.
            final int READ = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            final int CAMERA = checkSelfPermission(Manifest.permission.CAMERA);
            final int WRITE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // All three granted means no dialog; if any one is missing, all four are asked for
            // again.
            if ((CAMERA == PackageManager.PERMISSION_GRANTED && READ == PackageManager.PERMISSION_GRANTED)
                    && WRITE == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");
            } else {
                // Request code 100 is handled by the else branch of onRequestPermissionsResult.
                requestPermissions(permissions, 100);
            }
        }
    }

    /**
     * Splits on request code: 200 continues the SOS flow, any other code is treated as the
     * four-permission request from verificarPermisos().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The SOS request asks for a single permission, so only grantResults[0] is examined.
        if (requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {
            // length > 0 guards the case of an interrupted request, which returns an empty array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isLocationEnabled()) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(settingsIntent, REQUEST_CODE_ENABLE_GPS);
                                }
                            })
                            .show();
                } else {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The dialog's button asks again through verificarPermisos(200), so the user can
                // loop until it is granted.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        })
                        .show();
            }
        } else {
            // The success toast needs all four results granted, in the order of the array built in
            // verificarPermisos().
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permisos otorgados", Toast.LENGTH_LONG).show();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denied READ (index 0) shows a warning whose button requests all permissions
                // again.
                new AlertDialog.Builder(this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                verificarPermisos();
                            }
                        })
                        .show();
            }
            // A denied CAMERA (index 1) is checked separately, so with both denied two warnings
            // appear.
            if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                verificarPermisos();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Handles the GPS settings return, the camera photo, gallery picks and the PDF chooser;
     * anything other than RESULT_OK, e.g. a cancelled picker, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The bitmap local is shared by the branches below.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap;
            switch (requestCode) {
                // Returning from location settings: if a provider is now on the countdown starts,
                // otherwise the warning repeats and reopens settings.
                case REQUEST_CODE_ENABLE_GPS:
                    if (isLocationEnabled()) {
                        alertDialogo = createSOSDialog();
                        alertDialogo.show();
                    } else {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                        builder.setTitle("ADVERTENCIA")
                                .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                                .setIcon(R.drawable.advertencia)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(settingsIntent, REQUEST_CODE_ENABLE_GPS);
                                    }
                                })
                                .show();
                    }
                    break;

                // All three branches read the full image from photoURI, show it, hide the other
                // sources and write it as a quality-100 JPEG into the temp file.
                case REQUEST_CODE_TAKE_PHOTO: //CASO PARA LAS FOTOS DE LA CÁMARA
                    // With EXTRA_OUTPUT many camera apps return no intent at all, which takes the
                    // last branch.
                    if (data != null) {
                        // Only this branch also compresses: it rescales the saved JPEG through
                        // compressImage, deletes the uncompressed file and points sourceFile at
                        // the smaller copy.
                        if (data.hasExtra("data")) //Si es una foto
                        {
                            try {
                                // getBitmap decodes the whole image at full resolution from the
                                // MediaStore row the camera filled.
                                bitmap = android.provider.MediaStore.Images.Media.getBitmap(RejectedTripPictureActivity.this.getContentResolver(), photoURI);
                                mImagePreviewPrincipal.setImageBitmap(bitmap);
                                mImagePreviewPrincipal.setVisibility(View.VISIBLE);
                                mRelativeLayoutPrincipal.setVisibility(View.VISIBLE);
                                mImageCerrarPrincipal.setVisibility(View.VISIBLE);
                                mBtnAbrirGaleria.setVisibility(View.GONE);
                                mBtnAbrirCamara.setVisibility(View.GONE);
                                mBtnSeleccionarPDF.setVisibility(View.GONE);

                                //Almacenamos la imagen tomada en una variable para enviarla posteriormente al servicio web
                                FileOutputStream out = new FileOutputStream(sourceFile);
                                // Overwrites the empty temp file created before launch; quality
                                // 100 keeps it close to the captured image.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();

                                // compressImage returns the path of a new JPEG, so the new File
                                // must be built before the original is deleted.
                                File fileAux = new File(compressImage(sourceFile.getPath()));
                                // Deletes the full-size copy; the upload will send the compressed
                                // one.
                                sourceFile.delete();
                                sourceFile = fileAux;

                                // The three flags below let confirmarDatos take the "FOTO" branch
                                // and send sourceFile.
                                fileUpdated = true;
                                // The "imagen_cargada" preference records that evidence is loaded;
                                // removal handlers reset it to empty.
                                session.crearPreferencia("imagen_cargada", "Cargada");
                                tipoPOD = "FOTO";
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else { //Si está en segundo plano se comporta igual que una fotografía tomada desde la aplicación
                            // Same as the branch above but without compression, so sourceFile
                            // stays the quality-100 JPEG.
                            try {
                                bitmap = android.provider.MediaStore.Images.Media.getBitmap(RejectedTripPictureActivity.this.getContentResolver(), photoURI);
                                mImagePreviewPrincipal.setImageBitmap(bitmap);
                                mImagePreviewPrincipal.setVisibility(View.VISIBLE);
                                mRelativeLayoutPrincipal.setVisibility(View.VISIBLE);
                                mImageCerrarPrincipal.setVisibility(View.VISIBLE);
                                mBtnAbrirGaleria.setVisibility(View.GONE);
                                mBtnAbrirCamara.setVisibility(View.GONE);
                                mBtnSeleccionarPDF.setVisibility(View.GONE);

                                //Almacenamos la imagen tomada en una variable para enviarla posteriormente al servicio web
                                FileOutputStream out = new FileOutputStream(sourceFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                                fileUpdated = true;
                                session.crearPreferencia("imagen_cargada", "Cargada");
                                tipoPOD = "FOTO";
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else //Cámara
                    {
                        // Branch for a null intent: the image is read only from photoURI and saved
                        // uncompressed, like the branch above.
                        try {
                            bitmap =
                                    android.provider.MediaStore.Images.Media.getBitmap(
                                            RejectedTripPictureActivity.this.getContentResolver(),
                                            photoURI);
                            mImagePreviewPrincipal.setImageBitmap(bitmap);
                            mImagePreviewPrincipal.setVisibility(View.VISIBLE);
                            mRelativeLayoutPrincipal.setVisibility(View.VISIBLE);
                            mImageCerrarPrincipal.setVisibility(View.VISIBLE);
                            mBtnAbrirGaleria.setVisibility(View.GONE);
                            mBtnAbrirCamara.setVisibility(View.GONE);
                            mBtnSeleccionarPDF.setVisibility(View.GONE);

                            //Almacenamos la imagen tomada en una variable para enviarla posteriormente al servicio web
                            FileOutputStream out = new FileOutputStream(sourceFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                            fileUpdated = true;
                            session.crearPreferencia("imagen_cargada", "Cargada");
                            tipoPOD = "FOTO";
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Fills the first free slot: decodes the picked image, saves a copy to MediaStore,
                // looks up that copy's file path, compresses it into the app folder and shows it
                // with Picasso.
                case SELECT_FILE: //CASO PARA LAS FOTOS DE LA GALERÍA --------
                    // A null intent means nothing was chosen; state stays as it was, except
                    // tipoPOD, already set when the button was tapped.
                    if (data != null) {
                        InputStream is = null;
                        Uri uri = data.getData();
                        // Only checked for null; the image itself is read through the content
                        // resolver, not from this path.
                        String path = uri.getPath();
                        // Hidden as soon as a gallery image arrives, so gallery photos are never
                        // mixed with a camera photo or a PDF.
                        mBtnSeleccionarPDF.setVisibility(View.GONE);
                        mBtnAbrirCamara.setVisibility(View.GONE);
                        if (path != null) {
                            try {
                                is = RejectedTripPictureActivity.this.getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // Decodes the whole picked image into memory before it is re-saved.
                            bitmap = BitmapFactory.decodeStream(is);
                            // insertImage adds a new entry to the device gallery; the returned
                            // content URI is what the path lookup below queries.
                            Uri tempUri = getImageUri(getApplicationContext(), bitmap);

                            // Slots are tried in order, so after removing slot 2 of three filled
                            // ones the next pick fills slot 2 again.
                            if (mPrimeraFoto == false) {
                                mImagePreview1.setVisibility(View.VISIBLE);
                                mRelativeLayoutPreview1.setVisibility(View.VISIBLE);
                                mImageCerrar.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;
                                // Turns the inserted MediaStore URI into a file path through the
                                // DATA column, for compressImage.
                                String tempImg = getRealPathFromURI(tempUri);
                                // The slot keeps the compressed JPEG from the app folder, not the
                                // MediaStore copy.
                                sourceFilePrimero = new File(compressImage(tempImg));
                                // Picasso loads the preview asynchronously, showing a clock
                                // placeholder and an error image on failure.
                                Picasso.get().load(sourceFilePrimero)
                                        .placeholder(R.drawable.reloj)
                                        .error(R.drawable.errorupload)
                                        .into(mImagePreview1);
                                nombreImagenPrimera = sourceFilePrimero.getAbsolutePath();

                                // files[0] is what confirmarDatos zips; the index matches the slot
                                // number minus one.
                                files[0] = sourceFilePrimero;
                                // numFotos rises with each filled slot and falls in mostrarAlerta,
                                // keeping it equal to the number of non-null files entries.
                                numFotos++;

                                session.crearPreferencia("imagen_cargada", "Cargada");
                            } else if (mSegundaFoto == false) {
                                // Slots 2 to 4 repeat slot 1 with their own views, field, path and
                                // files index.
                                mImagePreview2.setVisibility(View.VISIBLE);
                                mRelativeLayoutPreview2.setVisibility(View.VISIBLE);
                                mImageCerrar2.setVisibility(View.VISIBLE);
                                // Earlier flags are set again; they are already true whenever this
                                // branch is reached.
                                mPrimeraFoto = true;
                                mSegundaFoto = true;
                                String tempImg = getRealPathFromURI(tempUri);
                                sourceFileSegundo = new File(compressImage(tempImg));
                                Picasso.get().load(sourceFileSegundo)
                                        .placeholder(R.drawable.reloj)
                                        .error(R.drawable.errorupload)
                                        .into(mImagePreview2);
                                nombreImagenSegunda = sourceFileSegundo.getAbsolutePath();

                                files[1] = sourceFileSegundo;
                                numFotos++;

                                session.crearPreferencia("imagen_cargada", "Cargada");
                            } else if (mTerceraFoto == false) {
                                mImagePreview3.setVisibility(View.VISIBLE);
                                mImagePreview3.setVisibility(View.VISIBLE);
                                mRelativeLayoutPreview3.setVisibility(View.VISIBLE);
                                mImageCerrar3.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;
                                mSegundaFoto = true;
                                mTerceraFoto = true;
                                String tempImg = getRealPathFromURI(tempUri);
                                sourceFileTercero = new File(compressImage(tempImg));
                                Picasso.get().load(sourceFileTercero)
                                        .placeholder(R.drawable.reloj)
                                        .error(R.drawable.errorupload)
                                        .into(mImagePreview3);
                                nombreImagenTercera = sourceFileTercero.getAbsolutePath();

                                files[2] = sourceFileTercero;
                                numFotos++;

                                session.crearPreferencia("imagen_cargada", "Cargada");
                            } else if (mCuartaFoto == false) {
                                // Fourth slot: the gallery button is hidden below, so no fifth
                                // pick can start until a slot is freed.
                                mImagePreview4.setVisibility(View.VISIBLE);
                                mImagePreview4.setVisibility(View.VISIBLE);
                                mRelativeLayout4.setVisibility(View.VISIBLE);
                                mImageCerrar4.setVisibility(View.VISIBLE);
                                mPrimeraFoto = true;
                                mSegundaFoto = true;
                                mTerceraFoto = true;
                                mCuartaFoto = true;
                                String tempImg = getRealPathFromURI(tempUri);
                                sourceFileCuarto = new File(compressImage(tempImg));
                                Picasso.get().load(sourceFileCuarto)
                                        .placeholder(R.drawable.reloj)
                                        .error(R.drawable.errorupload)
                                        .into(mImagePreview4);
                                nombreImagenCuarta = sourceFileCuarto.getAbsolutePath();

                                files[3] = sourceFileCuarto;
                                numFotos++;

                                // Hidden only once all four slots are full; removing any photo
                                // shows it again.
                                mBtnAbrirGaleria.setVisibility(View.GONE);
                                session.crearPreferencia("imagen_cargada", "Cargada");
                            }
                            // Set whenever a gallery result with a path arrives, even if no slot
                            // was free.
                            fileUpdated = true;
                        }
                    }
                    break;

                // The path lookup is left to PickiT, whose callback sets sourceFile, tipoPOD and
                // fileUpdated; nothing here changes them.
                case SELECT_FILE_PDF: //CASO PARA LOS ARCHIVOS PDF QUÉ ESCOGIÓ DE SU GALERÍA -----------
                    if (data != null) {
                        Uri uri = data.getData();

                        // Paths from content URIs are usually non-null; only a null path skips
                        // handing the URI to PickiT.
                        if (uri.getPath() != null) {
                            try {
                                RejectedTripPictureActivity.this.getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            try {
                                // Written before PickiT reports back, so it reads "Cargada" even
                                // if resolution later fails.
                                session.crearPreferencia("imagen_cargada", "Cargada");
                                // PickiT may resolve the path directly or copy the file, and
                                // reports through PickiTonCompleteListener either way.
                                pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
                            } catch (Exception ex) {
                                ex.getMessage();
                                Log.e("Error: ", ex.getMessage());
                            }

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads the file path of a MediaStore image from its DATA column; returns null when the query
     * yields no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        // Only the DATA column is requested, which keeps the cursor small.
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        // A content URI for a single image gives at most one row, so the first row is enough.
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.getString(column_index);
        }
        cursor.close();
        return result;
    }

    /**
     * Saves the bitmap as a new image in the device gallery and returns the content URI that
     * insertImage reports.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage compresses the bitmap itself and adds a new gallery entry titled "Title"; it
        // returns the new row's URI as a string.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        // The string from insertImage is parsed into a Uri for getRealPathFromURI.
        return Uri.parse(path);
    }

    ///INICIA EL CODIGO REFERENTE AL PDF

    /**
     * Muestra el PDF seleccionado y guarda el archivo para enviarlo posteriormente
     *
     * @param path Ruta del archivo obtenida por PickiT
     */
    @Override
    public void PickiTonCompleteListener(String path, boolean wasSuccessful, boolean urlwasUsed, boolean tempFile, String Error) {
        // A document PickiT could not resolve is not taken; the driver is told and can pick again.
        if (!wasSuccessful) {
            Toast.makeText(this, getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // path is PickiT's resolved path; when PickiT had to copy the document it points at that
        // copy.
        sourceFilePDF = new File(path);
        // Recorded so onPostExecute deletes PickiT's copy after a successful upload but keeps the
        // user's own document.
        pdfEsCopia = tempFile;
        mImageViewLogoPDF.setVisibility(View.VISIBLE);
        mRelativePDF.setVisibility(View.VISIBLE);
        mBtnAbrirCamara.setVisibility(View.GONE);
        mBtnAbrirGaleria.setVisibility(View.GONE);
        mBtnSeleccionarPDF.setVisibility(View.GONE);
        // Only the name is stored here, unlike the camera path, which keeps the absolute path.
        nombreImagen = sourceFilePDF.getName();
        mImageCerrarPDF.setVisibility(View.VISIBLE);
        // Aliased so the "PDF" branch of confirmarDatos uploads this file.
        sourceFile = sourceFilePDF;

        // These two flags let confirmarDatos go on with the PDF branch.
        fileUpdated = true;
        tipoPOD = "PDF";
    }

    /**
     * No UI reacts to the start of PickiT's work.
     */
    @Override
    public void PickiTonStartListener() {
    }

    /**
     * Progress of PickiT's copy is not shown.
     */
    @Override
    public void PickiTonProgressUpdate(int progress) {
    }

    // FIN DEL CODIGO PDF

    // INICIA COMPRESION DE IMAGENES

    public String compressImage(String imageUri) {
        // Accepts a plain path or a content URI string; for a plain path the resolver finds no
        // content provider, the query returns null, and the private overload returns the path
        // unchanged.
        String filePath = getRealPathFromURI(imageUri);
        Bitmap scaledBitmap = null;

        // Reused for both decodes: first to read the size, then to load pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();

        //true para que no cargue el mapa de bits a la memoria, solo obtenga la información de la imagen
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
        // outHeight.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        // Start from the real size and shrink it below so neither side exceeds the limits.
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        //ME ASEGURO QUE NO SEA MAS ALTA NI MAS ANCHA DE LO QUE NECESITO

        float maxHeight = 1632.0f;
        // Limits of 1428 wide by 1632 high give maxRatio 0.875.
        float maxWidth = 1428.0f;
        // Width divided by height; a portrait 3000x4000 image gives 0.75.
        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        // Images inside both limits keep their size. 3000x4000: 0.75 < 0.875, so height is the
        // binding side; scale = 1632/4000 = 0.408 and width becomes 1224, giving 1224x1632. A
        // 4000x3000 image takes the width branch and becomes 1428x1071.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A narrower ratio than the limit box means height hits its limit first, so height is
            // fixed at 1632 and width follows.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                // A wider ratio means width hits its limit first, so width is fixed at 1428 and
                // height follows.
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                // Same ratio as the box: both sides are set to the limits.
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // ESTABLECE EL TAMAÑO DE LA NUEVA IMAGEN

        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        // AHORA CARGA LA IMAGEN

        options.inJustDecodeBounds = false;

        // inJustDecodeBounds was cleared just above, so the next decode loads pixels at
        // 1/inSampleSize per side; 3000x4000 with sample size 2 gives 1500x2000.
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];

        try {
            //VUELVE A CARGAR EL MAPA DE BITS
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            // Blank ARGB_8888 canvas at the target size, e.g. 1224x1632, into which the decoded
            // image is drawn.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the real decode outWidth and outHeight hold the sampled size, so 1224/1500 and
        // 1632/2000 both give 0.816.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        // Scaling about the centre keeps the drawing centred in the target bitmap.
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        // Draws the decoded bitmap centred on the blank target: for 1500x2000 into 1224x1632 it is
        // placed at (-138, -184) and the centre-based scale shrinks it to fill the target.
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG smooths the image while it is scaled down.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //CHECA LA ROTACION DE LA IMAGEN
        ExifInterface exif;
        try {
            // EXIF is read from the original file, since the scaled copy in memory has no
            // metadata.
            exif = new ExifInterface(filePath);

            // A missing tag gives 0, which matches none of the rotation cases and leaves the image
            // as it is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            // The identity matrix stays unchanged for orientations other than 90, 180 and 270,
            // such as flips.
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // Applies the rotation; with 90 or 270 a 1224x1632 bitmap becomes 1632x1224.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream out = null;
        // Each call writes a new file, so the source image is never overwritten.
        String filename = getFilename();
        try {
            out = new FileOutputStream(filename);
            // JPEG quality 80 on top of the downscale gives the smaller file that is uploaded.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The caller builds a File from this path and uses it as the compressed image.
        return filename;

    }

    /**
     * Builds a new file path in the app's external Pictures folder, creating the folder if needed,
     * named by the current time in milliseconds.
     */
    public String getFilename() {
        File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // The folder may not exist on first use; mkdirs creates it with any missing parents.
        if (!file.exists()) {
            file.mkdirs();
        }
        // Timestamp naming keeps successive compressions apart, e.g.
        // ".../Pictures/1700000000000.jpg".
        return file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";

    }

    /**
     * Used by compressImage: a content URI string gives the DATA column of its row, and any string
     * that no provider answers gives back the URI's own path.
     */
    private String getRealPathFromURI(String contentUri) {
        Uri uri = Uri.parse(contentUri);
        // All columns are requested; only DATA is read below.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // No cursor means the resolver had no provider for the URI, as for a plain file path, so
        // its path part is used.
        if (cursor == null) {
            return uri.getPath();
        } else {
            // Only the first row is read.
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return cursor.getString(index);
        }
    }

    /**
     * Picks the power-free sample factor for the real decode: the smaller of the two side ratios,
     * raised until the decoded pixel count is at most twice the requested count.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // Images already within the requested size keep a factor of 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller ratio is kept so both sides stay at least roughly as large as requested.
            // 3000x4000 to 1224x1632: round(2.45) = 2 on both sides, so 2.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // Float avoids int overflow for large images; 3000x4000 gives 12,000,000.
        final float  totalPixels= width* height;
        // Twice the requested pixels: 1224 x 1632 x 2 = 3,995,136.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // 12,000,000 / 4 = 3,000,000 is under the cap, so 2 stays; the loop raises the factor only
        // while the sampled image would still be too large.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        // The decoder may round this down to a power of two.
        return inSampleSize;
    }

    /**
     * Sube el archivo al servidor, maneja barra de progreso
     */
    class BackgroundUploader extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {

        /**
         * Shows bytes sent out of the file length.
         */
        private ProgressDialog progressDialog;
        private File file;
        /**
         * The target URL and the trip id are fixed when the task is built, so later changes to the
         * activity's fields do not affect a running upload.
         */
        private String url, tripId;
        DataOutputStream dos = null;

        /**
         * The file is taken at construction, so confirmarDatos builds the task only after zip()
         * has repointed sourceFile.
         */
        public BackgroundUploader(String url, File file, int tipo, String tripId) {
            this.url = url;
            this.tripId = tripId;
            // Both branches store the same file, so tipo does not change what is uploaded.
            if (tipo == 1)
                this.file = file;
            else
                this.file = file;
        }

        /**
         * Runs on the UI thread before the background work; the dialog cannot be dismissed by the
         * user while the upload runs.
         */
        @Override
        protected void onPreExecute() {

            try {
                progressDialog = new ProgressDialog(RejectedTripPictureActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getResources().getString(R.string.subiendo_archivo));
                progressDialog.setCancelable(false);
                // The max is set in bytes to match publishProgress, which reports bytes sent; the
                // cast to int caps it for files over about 2 GB.
                progressDialog.setMax((int) file.length());
                progressDialog.show();

            } catch (final Exception e) {
                e.printStackTrace();
                // Errors are appended to the error view so several failures stay visible together.
                RejectedTripPictureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText(error.getText() + "\n \n ONPREEXECUTE:" + e.toString());
                    }
                });
            }
        }

        /**
         * Sends one multipart POST: five text fields (trip id, latitude, longitude, intOpcion 5,
         * reject 1), then the file under strAdjuntoViaje, then the closing boundary; the last
         * reply line ends up in respuesta.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // A static setting, so it turns off redirect following for every HttpURLConnection in
            // the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);

            // A trip id of "0" skips the request, leaving respuesta as it was, so onPostExecute
            // shows the error message.
            if (!tripId.equals("0")) {

                final String lineEnd = "\r\n";
                final String twoHyphens = "--";
                // Multipart boundary; each part begins with "--*****" and the body ends with
                // "--*****--".
                final String boundary = "*****";
                // Chunk size for reading the file; each chunk produces one progress update.
                final int READ_PER_TIME_BYTES = 1040;

                HttpURLConnection connection = null;

                try {

                    String filename = file.getName();
                    Log.v("nombre", filename);

                    // The URL is the one built in onCreate from the LIGA_WS preference.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    // With this boundary BODY_END is "\r\n--*****--\r\n", 13 characters.
                    final String BODY_END = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;

                    // Content-Type carries the boundary the server uses to split the parts.
                    connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    connection.setDoOutput(true);
                    // The file part header; it is finished below, once the part's Content-length
                    // is known.
                    String imageinfo = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"strAdjuntoViaje\"; filename=\"" + filename + "\"" + lineEnd + "Content-Type: application/octet-stream" + lineEnd + "Content-Transfer-Encoding: binary" + lineEnd;
                    // Each text part is a boundary line, a Content-Disposition line, a blank line,
                    // the value and a CRLF.
                    String strViaje = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"intIdViaje\"" + lineEnd + lineEnd + tripId + lineEnd;
                    String strLatitud = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"latitud\"" + lineEnd + lineEnd + gps.getLatitude() + lineEnd;
                    String strLongitud = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"longitud\"" + lineEnd + lineEnd + gps.getLongitude() + lineEnd;
                    // Fixed values sent as intOpcion 5 and reject 1.
                    String strOpcion = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"intOpcion\"" + lineEnd + lineEnd + "5" + lineEnd;
                    String strReject = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"reject\"" + lineEnd + lineEnd + "1" + lineEnd;


                    // Length counted in characters; writeBytes emits one byte per char, so this
                    // equals the bytes written. A 100,000-byte file gives 100,013.
                    long size = BODY_END.length() + file.length();
                    // The blank line ending the part headers is added here, so the file bytes
                    // start right after it.
                    imageinfo = imageinfo + "Content-length: " + size + lineEnd + lineEnd;
                    // The text parts come first and the file part header last, so the raw file
                    // bytes follow it directly.
                    final String headers = strViaje + strLatitud + strLongitud + strOpcion + strReject + imageinfo;
                    // Total length is headers plus file plus BODY_END, exactly what is written
                    // below.
                    size += headers.length();
                    connection.setRequestProperty("Content-length", "" + size);
                    // Fixed-length streaming sends without buffering the whole body; the bytes
                    // written must match size exactly or the request fails.
                    connection.setFixedLengthStreamingMode((int) size);
                    connection.connect();

                    // Opening the output stream sends the request line and headers; the body is
                    // written below.
                    DataOutputStream requestStream = new DataOutputStream(connection.getOutputStream());
                    // writeBytes writes the low byte of each char, matching the character count
                    // used for size.
                    requestStream.writeBytes(headers);
                    requestStream.flush();
                    byte[] bytes = new byte[READ_PER_TIME_BYTES];

                    // The file is read straight from disk in 1040-byte chunks, so memory use does
                    // not grow with file size.
                    BufferedInputStream bufferInput = new BufferedInputStream(new FileInputStream(file));

                    int read;
                    int upload = 0;
                    // Each chunk is flushed at once so the progress bar follows the bytes sent.
                    while ((read = bufferInput.read(bytes)) != -1) {
                        requestStream.write(bytes, 0, read);
                        requestStream.flush();

                        upload += read;
                        // upload is the running byte total, e.g. 1040, 2080 and so on, ending at
                        // the file length.
                        publishProgress(upload);
                    }

                    // Closes the multipart body after the file bytes.
                    requestStream.writeBytes(BODY_END);
                    requestStream.flush();
                    requestStream.close();
                    String responseStr;
                    // Reading the input stream waits for the server's reply; an HTTP error status
                    // raises an IOException and is caught below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();

                    // All lines are read, but respuesta keeps only the last one.
                    while ((responseStr = reader.readLine()) != null) {
                        result.append(responseStr);
                        // Written from the background thread; onPostExecute reads it on the UI
                        // thread after this method returns.
                        respuesta = responseStr;
                        Log.v("zaroFoto", responseStr);
                        Log.v("zaroFotoviaje", tripId);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions include connection, size mismatch and HTTP errors; respuesta is
                    // left unchanged, so the error branch in onPostExecute follows.
                    RejectedTripPictureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error.setText(error.getText() + "\n \n UPLOAD:" + e.toString());
                        }
                    });
                } finally {
                    // The connection is closed whether the upload succeeded or failed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // Void task; the result is passed through the respuesta field instead.
            return null;
        }

        /**
         * Runs on the UI thread with the byte counts from publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the cumulative byte count, compared with the file-length max.
            progressDialog.setProgress(values[0]);
        }

        /**
         * Reads the reply: "1" ends the trip, "2" and "3" show specific messages, anything else,
         * including "0" after a failed request, is logged to the server.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed before any message so the result toast is not covered.
            progressDialog.dismiss();
            Log.v("zaroFoto", respuesta);

            // trim() tolerates spaces or line breaks around the reply.
            if (respuesta.trim().equals("1")) {
                Toast.makeText(RejectedTripPictureActivity.this, getResources().getString(R.string.viaje_finalizado_exito), Toast.LENGTH_LONG).show();
                // Records which trip ended and the current date from Fechas.
                session.crearPreferencia("intIdViajeFinalizado", tripId);
                session.crearPreferencia("fechaFinalizoViaje", new Fechas().fechaActual());
                // Starts the local notification helper with 240.
                local.empezar(240);

                // On success the uploaded file is deleted. That file is the zip, the camera JPEG,
                // or PickiT's copy of a PDF; the driver's own PDF document is kept.
                if (!tipoPOD.equals("PDF") || pdfEsCopia)
                    sourceFile.delete();

                // The activity closes only on success; on every other reply the attachments stay
                // so the user can try again.
                onBackPressed();

            } else if (respuesta.trim().equals("2")) {
                // Reply "2" shows the trip-not-found message; "3" shows the not-on-time message.
                Toast.makeText(RejectedTripPictureActivity.this, getResources().getString(R.string.viaje_no_existe), Toast.LENGTH_SHORT).show();
            } else if (respuesta.trim().equals("3")) {
                Toast.makeText(RejectedTripPictureActivity.this, getResources().getString(R.string.viaje_finaliza_no_a_tiempo), Toast.LENGTH_SHORT).show();
            } else {
                // Any other reply falls here, including the initial "0" left by a failed or
                // skipped request.
                Toast.makeText(RejectedTripPictureActivity.this, getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
                // Sends the reply with the app version, the trip id and the phone preference,
                // naming the endpoint and base URL.
                LogApp LOG = new LogApp(respuesta + "/" + getResources().getString(R.string.version), "viaje=" + tripId.trim() + "strTelefono=" + session.getPreferencia("telefono"),
                        "tru_viaje_actualiza.php", session.getPreferencia("LIGA_WS"));
                LOG.execute();
            }
        }

        /**
         * Stops the task when a dialog using this listener is cancelled.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) interrupts doInBackground; onPostExecute then does not run.
            cancel(true);
            dialog.dismiss();
        }
    }
}
