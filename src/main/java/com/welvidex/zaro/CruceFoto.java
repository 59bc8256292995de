/*
 * Lets the user attach either a camera photo or a PDF to the active crossing, whose id is kept in
 * the session as idCruce, and uploads it as a multipart POST to the LIGA_WS base plus a fixed
 * script. nombreImagen holds the path of the chosen file, and an empty value means nothing is
 * chosen. tipo records whether that file came from the camera (1) or as a PDF (2); it is set in
 * onActivityResult and handed to BackgroundUploader when the save button is pressed. Photos are
 * scaled down and rewritten in place before sending. The server's reply line decides between
 * resetting the trip preferences and closing, showing a message, or sending a LogApp report.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CruceFoto extends AppCompatActivity{

    /**
     * Serves as the request code both for the camera permission request and for the camera
     * activity result, so onActivityResult and the permission path share it; TAKE_PDF is only
     * matched in onActivityResult.
     */
    private static int TAKE_PICTURE = 1;
    private static int TAKE_PDF = 2;
    ImageView btnClose;
    TextView error;
    ImageView btn_instalar;
    ImageView btn_abrir_app;
    ImageView btn_guardar;
    String response = "";
    SessionManager session;

    RelativeLayout layoutFoto;
    LinearLayout layoutApps;

    /**
     * Path of the chosen photo or PDF. The camera button refuses a new photo while this is
     * non-empty, the save button requires it, and btnClose resets it to empty.
     */
    private String nombreImagen = "";

    ConnectionDetector cd;
    private String name = "";
    SimpleDateFormat sdf;
    /**
     * Set once in onCreate, so every photo taken during one instance of this activity reuses the
     * same file name and overwrites the previous capture.
     */
    private String currentDateandTime = "";
    private String upLoadServerUri = "";

    /**
     * External storage root with a trailing slash; joined with currentDateandTime and "_IMG.jpg"
     * it gives the same path as name.
     */
    final String uploadFilePath = Environment.getExternalStorageDirectory() + "/";
    /**
     * Holds the last line of the server reply; "0" means no reply line was read.
     */
    private String respuesta = "0";

    /**
     * 1 after a camera result and 2 after a PDF result; it stays 0 when the PDF arrives through
     * the pdfPath extra, and every value other than 1 uploads the file unscaled.
     */
    int tipo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bitacora_foto);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        session = new SessionManager(this);

        // The script name is appended with no separator, so the stored LIGA_WS value must already
        // end with one.
        upLoadServerUri = session.getPreferencia("LIGA_WS")+"tru_viaje_cruce_actualiza.php";

        layoutFoto = (RelativeLayout)findViewById(R.id.layoutFoto);
        layoutApps = (LinearLayout)findViewById(R.id.layoutApps);

        // The timestamp pattern yields names such as <storage>/yyyyMMdd_HHmmss_IMG.jpg, with the
        // digits of the moment onCreate ran.
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        currentDateandTime = sdf.format(new Date());
        name = Environment.getExternalStorageDirectory()+"/"+currentDateandTime+"_IMG.jpg";

        error = (TextView)findViewById(R.id.error);

        btnClose = (ImageView)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing nombreImagen lets the camera open again and makes the save button ask
                // for a new photo instead of uploading the old one.
                btnClose.setVisibility(View.GONE);
                layoutFoto.setVisibility(View.GONE);
                nombreImagen = "";
            }
        });

        findViewById(R.id.btn_abrir_camara).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the permission is missing it is requested with TAKE_PICTURE, and
                // onRequestPermissionsResult opens the camera once it is granted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    abrirCamara();
                }
                else
                {
                    ActivityCompat.requestPermissions(CruceFoto.this, new String[]{Manifest.permission.CAMERA}, TAKE_PICTURE);
                }
            }
        });

        btn_instalar = (ImageView)findViewById(R.id.btn_instalar); //BOTÓN PARA INSTALAR APPS
        btn_instalar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openGooglePlay(); //LLAMAMOS AL MÉTODO QUE TE ABRIRÁ GOOLGE PLAY CON LA APP A INSTALAR
            }
        });

        btn_abrir_app = (ImageView)findViewById(R.id.btn_abrir_app); //BOTÓN PARA ABRIR CamScanner
        btn_abrir_app.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PackageManager pm=getPackageManager();
                // The external scanner app is looked up by a fixed package id; when it is present
                // it is launched, otherwise the store page for that same id is opened.
                boolean estaInstalada = isPackageInstalled("com.intsig.camscanner",pm);

                if(estaInstalada)   //VERIFICAMOS SI LA APP CamScanner ESTÁ INSTALADA
                {
                    //ABRIMOS LA APLICACIÓN CamScanner
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.intsig.camscanner");
                    if (LaunchIntent!= null) { //null pointer check in case package name was not found
                        // Records fotoDeDonde as "3" in the session before leaving for the
                        // external app, so the source of the photo is known on return.
                        session.crearPreferencia("fotoDeDonde", "3");
                        Log.v("zaro", "open");
                        // NEW_TASK starts the external app in its own task rather than on top of
                        // this activity.
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(LaunchIntent);
                    }
                }
                else   //NO ESTÁ INSTALADA...
                {
                    Toast.makeText(CruceFoto.this , getResources().getString(R.string.instalar_app_cam) , Toast.LENGTH_SHORT).show(); //AVISAR DE QUE PARA TOMAR LA FOTO NECESITA LA APP

                    //LLEVAR A GOOGLE PLAY PARA INSTALAR LA APLICACIÓN...
                    try {
                        // The market scheme is tried first; when no store app can handle it,
                        // ActivityNotFoundException falls back to the web address of the same
                        // listing.
                        startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.intsig.camscanner" ) ) );
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.intsig.camscanner" ) ) );
                    }
                }
            }
        });

        btn_guardar = (ImageView)findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shows the raw idCruce value as a toast before any check is made.
                Toast.makeText(CruceFoto.this , session.getPreferencia("idCruce") , Toast.LENGTH_SHORT).show();
                //SI NO HAY UN VIAJE ACTIVO SALIR PUES NO HAY NADA QUE HACER.
                if(session.getPreferencia("idCruce").equals("0"))
                {
                    Toast.makeText(CruceFoto.this , getResources().getString(R.string.no_viaje_activo) , Toast.LENGTH_SHORT).show();
                }
                else
                {
                    //SI LA FOTO ESTÁ VACÍA...
                    if(nombreImagen.length() == 0)
                    {
                        Toast.makeText(CruceFoto.this , getResources().getString(R.string.tomar_foto) , Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //SI EL TAMAÑO DEL NOMBRE DE LA IMAGEN ES MAYOR A TRES QUIERE DECIR QUE SE TOMÓ UNA FOTO
                        //Y SE DEBE GUARDAR...
                        if(nombreImagen.length() > 3)
                        {
                            File file = new File(nombreImagen);
                            // The value of tipo at click time decides whether the constructor
                            // scales the file before it is sent.
                            new BackgroundUploader(upLoadServerUri , file , tipo).execute();
                        }
                    }
                }
            }
        });

        //VALIDAMOS SI EN EL INTENT EXISTE UNA RUTA DE PDF CON EL NOMBRE pdfPath
        //SI ES ASI SETEAMOS LA IMAGEN DEL PDF...
        Intent intent = getIntent();
        // A caller can preselect a PDF through the pdfPath extra; the preview then shows the PDF
        // icon and tipo remains 0.
        if (intent.hasExtra("pdfPath"))
        {
            nombreImagen = intent.getStringExtra("pdfPath");
            Log.v("PDF", nombreImagen);

            ImageView imgView = (ImageView)findViewById(R.id.imgView);
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.pdf_icon));
            btnClose.setVisibility(View.VISIBLE);
            layoutFoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is enough because the camera permission is the
        // only one requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            abrirCamara();
        }
    }

    /** Asks the camera for a photo written to name; one photo at a time, as in BitacoraNewFoto. */
    private void abrirCamara()
    {
        if (nombreImagen.length() == 0)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full-size picture to name, which
            // onActivityResult later reads back.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(name)));
            startActivityForResult(intent, TAKE_PICTURE);
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.otra_foto), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, the Up arrow included, leaves through onBackPressed and gets its fade
        // transition.
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            //LA FOTO YA FUE TOMADA...
            if (requestCode == TAKE_PICTURE)
            {
                tipo = 1;

                // A non-null intent carrying a "data" extra holds only a small bitmap, which is
                // shown directly; when data is null the picture is read back from the file written
                // to name.
                if (data != null)
                {
                    if (data.hasExtra("data"))
                    {
                        ImageView imageView = (ImageView)findViewById(R.id.imgView);
                        imageView.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
                        nombreImagen = uploadFilePath+""+currentDateandTime+"_IMG.jpg";
                        btnClose.setVisibility(View.VISIBLE);
                        layoutFoto.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    btnClose.setVisibility(View.VISIBLE);
                    layoutFoto.setVisibility(View.VISIBLE);

                    ImageView imgView = (ImageView)findViewById(R.id.imgView);
                    imgView.setVisibility(View.VISIBLE);
                    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Decodes the saved file at full resolution just for the preview.
                    Bitmap bitmap = BitmapFactory.decodeFile(name);
                    imgView.setImageBitmap(bitmap);
                    nombreImagen = uploadFilePath+""+currentDateandTime+"_IMG.jpg";
                    // The anonymous client connects from its instance initializer, scans name once
                    // connected so the photo is indexed by the media store, and disconnects when
                    // the scan finishes.
                    new MediaScannerConnection.MediaScannerConnectionClient()
                    {
                        private MediaScannerConnection msc = null;
                        {
                            msc = new MediaScannerConnection(getApplicationContext(), this);
                            msc.connect();
                        }

                        public void onMediaScannerConnected()
                        {
                            msc.scanFile(name, null);
                        }

                        public void onScanCompleted(String path, Uri uri)
                        {
                            msc.disconnect();
                        }
                    };
                }

            }
            else if (requestCode == TAKE_PDF)
            {
                tipo = 2;

                if (data != null)
                {
                    Uri datosPDF = data.getData();

                    // Strips "/mimetype/" from the URI path before checking the extension, and the
                    // result is what later gets uploaded.
                    nombreImagen = datosPDF.getPath().replace("/mimetype/", "");

                    String extPath = getFileExt(nombreImagen);

                    //VALIDAR QUE EL ARCHIVO SEA UN PDF...
                    if(extPath.toUpperCase().equals("PDF"))
                    {
                        Log.v("nombreSINREal", nombreImagen);
                        ImageView imgView = (ImageView)findViewById(R.id.imgView);
                        imgView.setImageDrawable(getResources().getDrawable(R.drawable.pdf_icon));
                        btnClose.setVisibility(View.VISIBLE);
                        layoutFoto.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        nombreImagen = "";
                        Toast.makeText(this , getResources().getString(R.string.solo_pdf) , Toast.LENGTH_LONG).show();
                    }

                }

            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // On cancel the close button and preview image are hidden, but nombreImagen is kept as
            // it was.
            btnClose.setVisibility(View.GONE);
            ImageView imgView = (ImageView)findViewById(R.id.imgView);
            imgView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The fade transition is applied right after finish so that it is used when the activity
        // closes.
        finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    /**
     * Runs the upload off the UI thread: onPreExecute shows a horizontal progress dialog sized to
     * the file, doInBackground streams the multipart body and stores the reply in respuesta, and
     * onPostExecute acts on that reply on the UI thread.
     */
    class BackgroundUploader extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener
    {

        private ProgressDialog progressDialog;

        private String url;
        private File file;
        DataOutputStream dos = null;

        public BackgroundUploader(String url , File file , int tipo)
        {
            this.url = url;

            // For photos the file is scaled and rewritten in place before upload; saveBitmapToFile
            // returns null when any step of that fails.
            if(tipo == 1)
            {
                this.file = saveBitmapToFile(file); //LLAMAMOS AL MÉTODO QUE ESCALARÁ LAS IMÁGENES
            }
            else
            {
                this.file = file; //PDF
            }
        }

        @Override
        protected void onPreExecute()
        {
            try {
                progressDialog = new ProgressDialog(CruceFoto.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getResources().getString(R.string.subiendo_archivo));
                progressDialog.setCancelable(false);
                // The maximum is the file length in bytes, matching the byte counts published by
                // doInBackground; the cast limits it to int range.
                progressDialog.setMax((int) file.length());
                progressDialog.show();
            }
            catch (final Exception e)
            {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText(error.getText()+"\n \n "+"ONPREEXECUTE:"+e.toString());
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A reply from an earlier upload must not stand for this one.
            respuesta = "0";

            // This static setting applies to every HttpURLConnection in the process, not just this
            // one.
            HttpURLConnection.setFollowRedirects(false);

            // idCruce is checked again here, so nothing is sent when it reads "0" by the time the
            // task runs.
            if (!session.getPreferencia("idCruce").equals("0"))
            {
                HttpURLConnection conn = null;
                try
                {
                    String attachmentName = "strAdjuntoViaje";
                    String attachmentFileName = file.getName();
                    Log.v("nombre", attachmentFileName);
                    String crlf = "\r\n";
                    String twoHyphens = "--";
                    // Every part starts with "--*****" and the body ends with closingMultipart,
                    // "\r\n--*****--\r\n".
                    String boundary = "*****";
                    URL url = new URL(this.url);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    final String closingMultipart = crlf + twoHyphens + boundary + twoHyphens + crlf;
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setDoOutput(true);

                    String attachmentDataPrefix = twoHyphens + boundary + crlf +
                            "Content-Disposition: form-data; name=\"" + attachmentName +
                            "\"; filename=\"" + attachmentFileName + "\"" + crlf +
                            "Content-Type: application/octet-stream" + crlf +
                            "Content-Transfer-Encoding: binary" + crlf;

                    // Parts are written in this order: intIdViaje with the crossing id, intOpcion
                    // with 5, then the file part, whose header also carries its own Content-length
                    // line.
                    String strViaje = "--*****" + crlf +
                            "Content-Disposition: form-data; name=\"intIdViaje\"" + crlf +
                            crlf +
                            session.getPreferencia("idCruce") + crlf;

                    String strOpcion = twoHyphens + boundary + crlf + "Content-Disposition: form-data; name=\"intOpcion\"" + crlf + crlf + "5" + crlf;

                    // Counts the file bytes plus the closing boundary, 13 characters, so that a
                    // 50,000-byte file gives 50,013.
                    long fileDataLength = file.length() + closingMultipart.length();

                    String extraDataSegment = "Content-length: " + fileDataLength + crlf;

                    attachmentDataPrefix += extraDataSegment + crlf;

                    final String finalStr = strViaje + strOpcion + attachmentDataPrefix;

                    // The total must equal the bytes actually written, because fixed-length
                    // streaming makes the connection fail on any mismatch; for example, a
                    // 300-character header and a 50,000-byte file give 300 + 50,013 = 50,313.
                    long totalLength = finalStr.length() + fileDataLength;
                    conn.setRequestProperty("Content-length", "" + totalLength);
                    conn.setFixedLengthStreamingMode((int) totalLength);
                    conn.connect();

                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(finalStr);
                    dos.flush();

                    // The running total is published after each 1024-byte chunk, so a 2,500-byte
                    // file reports 1024, 2048, then 2500.
                    int bytesSent = 0;
                    int bytesRead = -1;
                    byte[] buffer = new byte[1024];
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                        while ((bytesRead = bis.read(buffer)) != -1) {
                            dos.write(buffer, 0, bytesRead);
                            dos.flush();
                            bytesSent += bytesRead;
                            publishProgress(bytesSent);
                        }
                    }

                    dos.writeBytes(closingMultipart);
                    dos.flush();
                    dos.close();

                    String line = "";

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();

                    // respuesta keeps only the last line read, so the status code has to be the
                    // final line of the reply.
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line);
                        respuesta = line;
                    }

                }
                catch (final Exception e)
                {
                    // Errors are appended to the error TextView, and respuesta stays "0" unless a
                    // reply line was read.
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error.setText(error.getText()+"\n \n "+"UPLOAD:"+e.toString());
                        }
                    });
                }
                finally
                {
                    // The connection is released whether or not the upload or the reply read
                    // threw.
                    if (conn != null)
                        conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Runs on the UI thread with the byte count published by doInBackground.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            progressDialog.dismiss();
            Log.v("zaroFoto", respuesta);

            // Status "1" ends the trip: the four stage flags and idCruce are reset to "0", which
            // also makes later save presses report that no trip is active.
            if(respuesta.trim().equals("1"))
            {
                Toast.makeText(CruceFoto.this, getResources().getString(R.string.viaje_finalizado_exito), Toast.LENGTH_LONG).show();

                session.crearPreferencia("llegar_origen" , "0");
                session.crearPreferencia("cargando_origen"  ,"0");
                session.crearPreferencia("llegar_destino"  , "0");
                session.crearPreferencia("descargando_destino"  , "0");
                session.crearPreferencia("idCruce" , "0");

                onBackPressed();
            }
            else if(respuesta.trim().equals("2"))
            {
                Toast.makeText(CruceFoto.this, getResources().getString(R.string.viaje_no_existe), Toast.LENGTH_SHORT).show();

            }
            else if(respuesta.trim().equals("3"))
            {
                Toast.makeText(CruceFoto.this, getResources().getString(R.string.viaje_finaliza_no_a_tiempo), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Any other reply, including "0" after a failure, is reported through LogApp
                // together with the app version, the crossing id and the phone number.
                Toast.makeText(CruceFoto.this, getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();

                LogApp log = new LogApp(respuesta+"/"+getResources().getString(R.string.version),
                        "viajecruce="+session.getPreferencia("idCruce").trim()+"strTelefono="+session.getPreferencia("telefono"),
                        "tru_viaje_cruce_actualiza.php",
                        session.getPreferencia("LIGA_WS"));
                log.execute();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) lets doInBackground be interrupted before the dialog is closed.
            cancel(true);
            dialog.dismiss();
        }
    }

    /**
     * The extension is taken after the last dot: "a/b.pdf" gives "pdf", and both a name with no
     * dot and one whose only dot is its first character give "".
     */
    public static String getFileExt(String pathVal)
    {
        String extVal = "";

        int period = pathVal.lastIndexOf('.');
        if (period > 0)
        {
            extVal = pathVal.substring(period + 1);
        }

        return extVal;
    }

    /**
     * Looks up the file path stored in the media DATA column for a content URI, returning null
     * when the query has no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String r = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            r = cursor.getString(column_index);
        }

        cursor.close();
        return r;
    }

    /**
     * Lookup by package id; NameNotFoundException means the app is absent, so false is returned.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager)
    {
        try
        {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)  //NameNotFoundException GENERA UNA EXCEPCIÓN SI EL PAQUETE NO SE ENCONTRÓ
        {
            return false;
        }
    }

    /**
     * Position 0 of the spinner is the prompt and only shows a toast; positions 1 and 2 map to
     * fixed package ids, and any other position opens the store with an empty id.
     */
    private void openGooglePlay()
    {
        Spinner spinner = (Spinner) findViewById(R.id.spinner); //OBTENEMOS EL SPINNER
        String appName = ""; //ID DE LA APP A INSTALAR

        if(spinner.getSelectedItemPosition() == 0)  //VERIFICAR SI NO SE HA SELECCIONADO UNA OPCIÓN...
        {
            Toast.makeText(CruceFoto.this , getResources().getString(R.string.appsAinstalar) , Toast.LENGTH_SHORT).show(); //AVISAR
        }
        else     //UNA OPCIÓN ESTÁ SELECCIONADA...
        {
            if(spinner.getSelectedItemPosition() == 1)
            {
                appName = "pl.solidexplorer"; //ASIGNAR EL ID DE LA APP
            }
            else if(spinner.getSelectedItemPosition()  == 2)
            {
                appName = "com.smartwho.SmartFileManager"; //ASIGNAR EL ID DE LA APP
            }

            try  //LLEVAR A GOOGLE PLAY PARA INSTALAR LA APLICACIÓN...
            {
                startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName ) ) );
            }
            catch (ActivityNotFoundException anfe)
            {
                startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName ) ) );
            }

        }
    }

    /**
     * True when at least one of the three fixed packages is installed.
     */
    public boolean appInstaladas()
    {
        PackageManager pm=getPackageManager();
        boolean    appinstalled1 = isPackageInstalled("pl.solidexplorer",pm);
        boolean appinstalled2 = isPackageInstalled("com.smartwho.SmartFileManager",pm);
        boolean appinstalled3 = isPackageInstalled("com.estrongs.android.pop",pm);

        if(appinstalled1 || appinstalled2 || appinstalled3)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * First reads only the bounds, then doubles scale while both halved sides stay at least 75.
     * For a 4000x3000 photo this stops at 32, because 4000/32/2 = 62 falls below 75, so the
     * decoded image is about 125x93 and replaces the original as a quality-100 JPEG.
     */
    public File saveBitmapToFile(File file)
    {
        try
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;

            FileInputStream inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream , null , o);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE=75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            inputStream = new FileInputStream(file);

            Bitmap selectedBitmap = null;
            selectedBitmap = BitmapFactory.decodeStream(inputStream , null , o2);
            inputStream.close();

            // here i override the original image file
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);

            selectedBitmap.compress(Bitmap.CompressFormat.JPEG , 100 , outputStream);
            outputStream.close();

            return file;
        }
        catch(final Exception e)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error.setText(error.getText()+"\n \n "+"saveBITMAP:"+e.toString());
                }
            });

            // On any failure the error text is appended on the UI thread and null is returned in
            // place of the file.
            return null;
        }
    }
}
