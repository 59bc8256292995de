/*
 * Lets an operator register the card or bank account that payouts go to, and offers an SOS alert
 * from the menu. The stored operator type chooses between a CLABE field ("1") and a card field
 * ("2"). A Mobile Vision text recognizer reads card digits from the camera preview into the card
 * field. The save button copies the entry into mClabe, and setCardEFS posts it to the backend on a
 * background thread, keeping it in preferences when the server accepts it. The SOS path checks
 * location permission, then that GPS or network location is on, then shows a six-second countdown
 * dialog that sends the alert unless it is cancelled.
 */
package com.welvidex.zaro;

import android.Manifest;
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
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

public class AgregarCuentasActivity extends SendSOSNotificationActivity {

    private SessionManager session;
    private MenuItem menuItemSOS;
    /**
     * Request codes for this screen. The first tags the location permission request from the SOS
     * button and is matched in onRequestPermissionsResult. The second tags the trip to the system
     * location settings and is matched in onActivityResult.
     */
    private final static int REQUEST_CODE_EMERGENCY_BUTTON = 200, REQUEST_CODE_ENABLE_GPS = 300;
    //Campos de la UI
    private LinearLayout mLinearEFS, mLinearOpenPay, mLinearLayoutCargandoAgregarCuentas;
    private TextInputEditText mTextInputEFSCard, mEditTextClabe, mEditTextAlias, mEditTextNombre;
    private Button mBtnAgregarCuenta;
    private ImageView mImgCard, mImageViewInfoCashAdvance;

    /**
     * mClabe is the entry the save button accepted. setCardEFS reads it on its worker thread, so
     * it must be set before the task is executed.
     */
    private String mTipoOperador, mClabe, mAlias, mNombre, mClabeInterbancariaResultado;

    private SetCardResponseModel mSetCardResponseModel;
    private LoginCashAdvanceResponseModel loginCashAdvanceResponseModel;
    private SetCustomerOpenpayModel mSetCustomerOpenpayModel;
    private SetCardResponseModel mSetCashAdvanceOpenpayDataModel;
    private ResponseAccountErrorModel responseAccountErrorModel;
    private GetOpenpayDataModel mGetOpenpayDataModel;
    private LocationManager locationManager;
    /**
     * Holds the SOS countdown dialog currently shown. The timer's onFinish dismisses whatever this
     * field holds, so every caller assigns the new dialog here before showing it.
     */
    AlertDialog alertDialogo;
    /**
     * While true, text read by the scanner is copied into the card field.
     */
    private Boolean useTextScanner = true;
    private ResponseAccountsModel responseAccountsModel;

    private Button mBtnCapturarTarjeta, mBtnCapturarDeNuevo;
    //Cámara para escanear la tarjeta
    SurfaceView mCameraView;
    CameraSource mCameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_cuentas);
        initializeViews();
        getExtras();
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

        if (session.getPreferencia("tipo_operador").equals("1"))//Si es mexicano
        {
            mEditTextClabe.setVisibility(View.VISIBLE);
            mTextInputEFSCard.setVisibility(View.GONE);
        } else if (session.getPreferencia("tipo_operador").equals("2")) {
            mTextInputEFSCard.setVisibility(View.VISIBLE);
            mEditTextClabe.setVisibility(View.GONE);
            //OPERADOR NORTEAMERICANO
        }

        // Starting the scanner before setListeners means mCameraSource already holds its final
        // value (built or null) when the capture button can be pressed.
        startTextScanner();
        setListeners();

        // The tour runs only while its preference is still empty. showTourAppAgregarTarjeta writes
        // "true" to it, so the tour appears once per install of the preferences.
        if (session.getPreferencia("tour_agregar_tarjeta").equals("")) {
            showTourAppAgregarTarjeta();
        }
    }

    /**
     * Request code passed with the runtime camera permission request made when the preview surface
     * appears.
     */
    final int RequestCameraPermissionID = 1001;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bitacora_foto, menu);
        menuItemSOS = menu.findItem(R.id.btnPanicoActivity);
        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //Permisos para versiones de Android Marshmallow o superiores
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                } else if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                }

                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True when either the GPS or the network provider is enabled. Either one is enough to open
     * the SOS countdown.
     */
    private boolean isLocationEnabled(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Has three outcomes. With permission granted and location on, it shows the SOS countdown.
     * With permission granted and location off, it shows a warning whose button opens the location
     * settings; the return is handled in onActivityResult. Without permission, it requests it
     * under idRequest, and the answer arrives in onRequestPermissionsResult. Below Marshmallow it
     * does nothing.
     */
    private void verificarPermisos(final int idRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permisos[] = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");

                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    final android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                    dialogo.setTitle("ADVERTENCIA").
                            setMessage("Para poder continuar debes activar el GPS de tu dispositivo.").
                            setIcon(R.drawable.advertencia).
                            setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                }
            } else {
                requestPermissions(permisos, idRequest);
            }
        }
    }

    /**
     * Builds the countdown dialog and starts its six-second timer at once, ticking every second.
     * When the timer finishes, the alert is sent. Cancelar stops the timer, so nothing is sent.
     * The dialog is not cancelable, so back or an outside tap cannot hide it while the timer keeps
     * running.
     */
    public AlertDialog createSOSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.getLayoutInflater();
        View vista = inflater.inflate(R.layout.sos_dialog, null);
        builder.setView(vista);
        final TextView txtSegundos = (TextView) vista.findViewById(R.id.txt_sos_segundos);
        final CountDownTimer temporizador = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 4,300 ms left shows "4". onFinish then writes "0"
                // itself.
                txtSegundos.setText(millisUntilFinished / 1000 + "");
            }

            @Override
            public void onFinish() {
                txtSegundos.setText("0");
                // requestSOS runs in the background and reports its own outcome, so the dialog is
                // dismissed at once.
                new requestSOS().execute();
                alertDialogo.dismiss();

            }
        };
        // The timer starts when the dialog is built, not when it is shown. Callers show it right
        // after building it, so the two line up.
        temporizador.start();
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                temporizador.cancel();
                Toast.makeText(getApplicationContext(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        builder.setIcon(R.drawable.advertencia);

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ENABLE_GPS) {
            if (isLocationEnabled()) {
                alertDialogo = createSOSDialog();
                alertDialogo.show();
            } else {
                final android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                dialogo.setTitle("ADVERTENCIA").
                        setMessage("Para poder continuar debes activar el GPS de tu dispositivo.").
                        setIcon(R.drawable.advertencia).
                        setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            //Si el permiso fue concedido
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isLocationEnabled()) {
                    final android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                    dialogo.setTitle("ADVERTENCIA").
                            setMessage("Para poder continuar debes activar el GPS de tu dispositivo.").
                            setIcon(R.drawable.advertencia).
                            setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                } else {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                final android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                dialogo.setTitle("ADVERTENCIA").
                        setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación").
                        setIcon(R.drawable.advertencia).
                        setIcon(R.drawable.advertencia).
                        setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        }).show();

            }
        }
    }

    /**
     * If the recognizer is not operational (its detector dependencies are not loaded), no camera
     * source is built and mCameraSource stays null. The capture button and onDestroy both check
     * for that. Otherwise the back camera feeds the recognizer at a requested 1280x1024 preview
     * and about two frames per second, with autofocus on. The preview starts and stops with the
     * SurfaceView's surface.
     */
    private void startTextScanner() {
        //Creating the TextRecognizer
        TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        if (!textRecognizer.isOperational()) {
            Log.w("TAG", "Detector dependencies not loaded yet");
        } else {
            //Initializing the cam source
            mCameraSource = new CameraSource.Builder(getApplicationContext(), textRecognizer)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1280, 1024)
                    .setAutoFocusEnabled(true)
                    .setRequestedFps(2.0f)
                    .build();

            //Setting the holder of the mCameraView
            mCameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    //Verifying that the user granted the camera permission
                    try {
                        // Without the camera permission, it only asks for it and returns. The
                        // preview then starts on a later surfaceCreated, once the permission is
                        // held.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(AgregarCuentasActivity.this, new String[] {Manifest.permission.CAMERA}, RequestCameraPermissionID);
                            return;
                        }
                        // start can throw IOException when the camera cannot be opened. That is
                        // only logged, and the screen stays usable for typing the number by hand.
                        mCameraSource.start(mCameraView.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mCameraSource.stop();
                }
            });

            //Setting the processor for the Scanner
            textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {

                @Override
                public void release() {

                }

                @Override
                public void receiveDetections(Detector.Detections<TextBlock> detections) {
                    // receiveDetections runs on the detector's thread for each processed frame.
                    // The detected blocks are captured in a final variable so the posted Runnable
                    // can read them.
                    final SparseArray<TextBlock> items = detections.getDetectedItems();
                    if (items.size() != 0 && useTextScanner) {
                        // Posting to the card field runs the update on the UI thread, which is
                        // required for setText.
                        mTextInputEFSCard.post(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder stringBuilder = new StringBuilder();
                                //iterating the detected text blocks
                                for (int i = 0; i < items.size(); ++i) {
                                    TextBlock item = items.valueAt(i);
                                    stringBuilder.append(item.getValue());
                                    stringBuilder.append("\n");
                                }
                                // All blocks are joined and every non-digit is removed. For
                                // example, "CARD 1234 5678\n9012 3456" becomes "1234567890123456".
                                String cardNumber = stringBuilder.toString().replaceAll("[^0-9]","");
                                // Only results with more than nine digits replace the field, so a
                                // frame that catches just a short fragment such as "04" leaves the
                                // previous value in place.
                                if (cardNumber.length() > 9) {
                                    mTextInputEFSCard.setText(cardNumber);
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The TipoOperador extra chooses the section. "B1" shows the EFS section and "Mexicano" shows
     * the Openpay one. A missing extra or any other value keeps the layout defaults.
     */
    private void getExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("TipoOperador")) {
                mTipoOperador = getIntent().getStringExtra("TipoOperador");
                Log.w("Mensaje tipo operador", mTipoOperador);
                if (mTipoOperador.equals("B1")) {
                    mLinearEFS.setVisibility(View.VISIBLE);
                    mLinearOpenPay.setVisibility(View.GONE);
                } else if (mTipoOperador.equals("Mexicano")) {
                    mLinearEFS.setVisibility(View.GONE);
                    mLinearOpenPay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mBtnAgregarCuenta.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBtnAgregarCuenta.setEnabled(true);
    }

    /**
     * The preference is written before the sequence starts, so the tour counts as shown even if it
     * is closed midway. The one-step sequence highlights the card field and is dismissed by touch.
     */
    private void showTourAppAgregarTarjeta() {
        session.crearPreferencia("tour_agregar_tarjeta", "true");

        ShowcaseConfig configTour = new ShowcaseConfig();
        configTour.setDelay(500); // half second between each showcase view
        configTour.setDismissTextColor(Color.BLACK);

        int roundedTourTooltip = 30;
        ShowcaseTooltip showcaseTooltip = ShowcaseTooltip.build(this)
                .corner(roundedTourTooltip)
                .textColor(Color.parseColor("#007686"))
                .text("<b>PASO 2:</b> Ingresa o valida los 19 dígitos de tu tarjeta del EFS. Al terminar, presiona el botón de guardar.");
        MaterialShowcaseSequence seqTour = new MaterialShowcaseSequence(this);
        seqTour.setConfig(configTour);
        seqTour.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(mTextInputEFSCard)
                .setToolTip(showcaseTooltip)
                .withRectangleShape()
                .setTooltipMargin(30)
                .setShapePadding(50)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.tour_app_background))
                .build());
        seqTour.start();
    }

    /**
     * Creates the session and looks up the views. Everything else in onCreate depends on these
     * fields, so this must run first.
     */
    private void initializeViews() {
        session = new SessionManager(AgregarCuentasActivity.this);
        mEditTextClabe = findViewById(R.id.editTextClabe);
        mTextInputEFSCard = findViewById(R.id.textInputClabeEFS);
        mBtnAgregarCuenta = findViewById(R.id.btn_guardarCuenta);
        mLinearEFS =  findViewById(R.id.linearLayoutGuardarEFS);
        mLinearOpenPay =  findViewById(R.id.linearLayoutGuardarOpenpay);
        mLinearLayoutCargandoAgregarCuentas =  findViewById(R.id.linearLayoutLoadingDetailsAgregarCuentas);
        mImageViewInfoCashAdvance = (ImageView) findViewById(R.id.imgV_infoCashAdvance);

        mCameraView = (SurfaceView) findViewById(R.id.scanCardNumber);
        mBtnCapturarTarjeta = (Button) findViewById(R.id.btnCapturarTarjeta);
        mBtnCapturarDeNuevo = (Button) findViewById(R.id.btnCapturarDeNuevo);
    }

    private void setListeners() {
        mBtnCapturarDeNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capturar de nuevo finishes this instance and starts it again with the same
                // intent. The new instance rebuilds the recognizer and camera, and the preview is
                // visible again.
                finish();
                startActivity(getIntent());
            }
        });

        mBtnCapturarTarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an operational text recognizer startTextScanner built no camera source.
                if (mCameraSource == null) {
                    return;
                }
                // The shutter callback hides the preview and the capture button and shows Capturar
                // de nuevo. Hiding the SurfaceView destroys its surface, which triggers
                // surfaceDestroyed and stops the camera source. Detection therefore stops, and the
                // card field keeps the last number read.
                mCameraSource.takePicture(new CameraSource.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        mCameraView.setVisibility(View.GONE);
                        mBtnCapturarTarjeta.setVisibility(View.GONE);
                        mBtnCapturarDeNuevo.setVisibility(View.VISIBLE);
                    }
                }, new CameraSource.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes) {
                    }
                });
            }
        });

        mImageViewInfoCashAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the EFS card info fragment in its container. Adding the transaction to the
                // back stack makes back remove the fragment before it leaves the activity.
                FragmentShowEFSCard fragmentShowEFSCard = new FragmentShowEFSCard();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.linearFragmentShowWFSCard, fragmentShowEFSCard);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        mBtnAgregarCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For operator "1", a non-empty CLABE is copied into mClabe. For operator "2", the
                // card must be non-empty and exactly 16 or 19 characters before setCardEFS runs;
                // otherwise a toast explains why.
                if (session.getPreferencia("tipo_operador").equals("1"))//Si es mexicano
                {
                    if (!mEditTextClabe.getText().toString().equals("")) {
                        mClabe = mEditTextClabe.getText().toString();
                    }

                } else if (session.getPreferencia("tipo_operador").equals("2")) {
                    if (!mTextInputEFSCard.getText().toString().equals("")){
                        // The length is the character count of the field's text. For example, an
                        // 18-digit entry is rejected with the 19-digit message, while a 16-digit
                        // one is accepted.
                        if (mTextInputEFSCard.length() == 16 || mTextInputEFSCard.length() == 19) {
                            mClabe = mTextInputEFSCard.getText().toString();
                            // mClabe is assigned on the line above, before the task starts,
                            // because doInBackground reads it.
                            new setCardEFS().execute();
                        } else {
                            Toast.makeText(AgregarCuentasActivity.this, "Debes ingresar los 19 números de tu tarjeta del efs.", Toast.LENGTH_SHORT).show();

                        }
                    }else {
                        Toast.makeText(AgregarCuentasActivity.this, "El campo para la tarjeta no debe estar vacío.", Toast.LENGTH_SHORT).show();

                    }
                    //OPERADOR NORTEAMERICANO

                }
            }
        });



        // Pre-fills the card field for operator "2" with the card saved by a previous successful
        // setCardEFS. This runs once, during onCreate.
        if (!session.getPreferencia("tarjeta_EFS_cash_advance").equals("") &&
                session.getPreferencia("tipo_operador").equals("2")) {//Es norteamericano
            mTextInputEFSCard.setText(session.getPreferencia("tarjeta_EFS_cash_advance"));
        }
        if (session.getPreferencia("tipo_operador").equals("1")) {
            // Fills the CLABE only when the model, its data and the CLABE are all non-null, so
            // missing Openpay data leaves the field empty.
            if (mGetOpenpayDataModel != null && mGetOpenpayDataModel.getData() != null &&
                    mGetOpenpayDataModel.getData().getOpenpay_clabe_interbancaria() != null) {
                mEditTextClabe.setText(mGetOpenpayDataModel.getData().getOpenpay_clabe_interbancaria());

            }
        }
    }

    /**
     * Registers the EFS card with the backend. onPreExecute and onPostExecute run on the UI thread
     * and show and hide the loading layout around the request. doInBackground posts {"driverId",
     * "card"} as JSON and reports true only when the parsed response has data with code 1001.
     */
    class setCardEFS extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(AgregarCuentasActivity.this, "Cargando...", Toast.LENGTH_SHORT).show();
            mLinearLayoutCargandoAgregarCuentas.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject jsonParam = new JSONObject();//Creación del objeto JSON
                Gson gson = new Gson();
                String result = null;
                HttpResponse response = null;
                HttpPost httpPost = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/drivers/CashAdvanceEFS.php");
                HttpClient httpClient = new DefaultHttpClient();
                // The driver id is stored as text and parsed here. A non-numeric value throws, and
                // the outer catch makes the task return false.
                jsonParam.put("driverId", Integer.valueOf(session.getPreferencia("id_operador")));
                jsonParam.put("card", mClabe);
                try {
                    // The JSON is encoded as UTF-8. If building the entity fails, the POST goes
                    // out without a body.
                    StringEntity se = new StringEntity(jsonParam.toString(), HTTP.UTF_8);
                    httpPost.setEntity(se);//Setea la cadena JSON como Entidad en POST
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Error ", e.getMessage());
                }
                //Fin DATOS POST
                httpPost.setHeader("Content-Type", "application/json"); //setHeader
                try {
                    response = httpClient.execute(httpPost);//Ejecuta el USO del POST
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Error", e.getMessage());
                }
                // A failed execute leaves response null. The exception raised here then reaches
                // the outer catch, and the task returns false.
                HttpEntity entity = response.getEntity();

                try {
                    result = EntityUtils.toString(entity);//Respuesta del servidor
                    mSetCardResponseModel = gson.fromJson(result, SetCardResponseModel.class);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Error ", e.getMessage());
                }
                // 1001 is the only code treated as success. If parsing failed,
                // mSetCardResponseModel is null, and the exception also ends in the outer catch
                // with false.
                if (mSetCardResponseModel.getData() != null) {
                    if (mSetCardResponseModel.getData().getCode() == 1001) {
                        // The accepted card is saved so setListeners can pre-fill it the next time
                        // this screen opens.
                        session.crearPreferencia("tarjeta_EFS_cash_advance", mClabe);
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
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);
            mLinearLayoutCargandoAgregarCuentas.setVisibility(View.GONE);
            // On success it toasts and closes the screen; on failure it stays open so the card can
            // be corrected and sent again.
            if (resultado) {
                Toast.makeText(AgregarCuentasActivity.this, "Datos actualizados", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(AgregarCuentasActivity.this, "Ha ocurrido un error", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and the text recognizer of this instance.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }
}
