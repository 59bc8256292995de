/*
 * Lets the driver attach a closing document to the active trip, either a camera photo or a chosen
 * PDF, and sends it as a multipart POST to finish the trip. Each picked file is first copied into
 * the app cache and held in archivo. The save button checks the trip_id preference and archivo,
 * then runs BackgroundUploader. On a "1" reply, the upload task marks the trip inactive in the
 * session, schedules a reminder and deletes the cached copy.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.LanviTra.ProgressHUD;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Finishes the active trip (pref trip_id): attaches its closing document, a camera photo or a PDF,
 * and uploads it to tru_viaje_actualiza.php with intOpcion 5.
 */
public class BitacoraFoto extends AppCompatActivity {

    /**
     * TAKE_PICTURE serves both as the permission request code and as the camera result code.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int TAKE_PDF = 2;

    private SessionManager session;
    private GPSTracker gps;
    private View layoutFoto, btnClose;
    private ImageView imgView;
    /** Photo taken by the camera app, written to this MediaStore entry. */
    private Uri fotoUri;
    /** The document to upload; null while nothing is attached. */
    private File archivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bitacora_foto);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new SessionManager(this);
        gps = new GPSTracker(this);
        layoutFoto = findViewById(R.id.layoutFoto);
        btnClose = findViewById(R.id.btnClose);
        imgView = (ImageView) findViewById(R.id.imgView);
        // The file-manager install choice belongs to the crossing screen.
        findViewById(R.id.spinner).setVisibility(View.GONE);
        findViewById(R.id.btn_instalar).setVisibility(View.GONE);

        findViewById(R.id.btn_abrir_camara).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path needs both permissions; if either one is missing, both are
                // requested and onRequestPermissionsResult takes over.
                String[] permisos = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (ContextCompat.checkSelfPermission(BitacoraFoto.this, permisos[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(BitacoraFoto.this, permisos[1]) == PackageManager.PERMISSION_GRANTED) {
                    abrirCamara();
                } else {
                    ActivityCompat.requestPermissions(BitacoraFoto.this, permisos, TAKE_PICTURE);
                }
            }
        });

        findViewById(R.id.btn_abrir_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that can hand back an openable PDF is offered, and its answer arrives in
                // onActivityResult under TAKE_PDF.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/pdf");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "Seleccione un archivo pdf"), TAKE_PDF);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the reference makes the save button ask for a photo again until a new
                // file is attached.
                archivo = null;
                btnClose.setVisibility(View.GONE);
                layoutFoto.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btn_guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trip_id that is empty or "0" means no active trip. This is checked before the
                // attachment, so with no trip the user sees that message even if a file is
                // attached.
                String tripId = session.getPreferencia("trip_id").trim();
                if (tripId.isEmpty() || tripId.equals("0")) {
                    Toast.makeText(BitacoraFoto.this, getString(R.string.no_viaje_activo), Toast.LENGTH_SHORT).show();
                } else if (archivo == null) {
                    Toast.makeText(BitacoraFoto.this, getString(R.string.tomar_foto), Toast.LENGTH_SHORT).show();
                } else {
                    // Each press starts a new task with the trip id captured at that moment.
                    new BackgroundUploader(tripId).execute();
                }
            }
        });
    }

    private void abrirCamara() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "viaje_" + session.getPreferencia("trip_id").trim());
        // The camera app writes the full-size photo into this new MediaStore entry. fotoUri must
        // survive until onActivityResult reads it back.
        fotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which comes from an interrupted request, counts as a refusal.
        // Otherwise every permission must be granted.
        boolean otorgados = grantResults.length > 0;
        for (int resultado : grantResults) {
            otorgados &= resultado == PackageManager.PERMISSION_GRANTED;
        }
        if (otorgados) {
            abrirCamara();
        } else {
            Toast.makeText(this, "Para tomar la foto debes otorgar los permisos de cámara y almacenamiento", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leaves any earlier attachment in place.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            if (requestCode == TAKE_PICTURE) {
                // The photo is copied to a plain cache file so the uploader can read a File; this
                // replaces any earlier attachment.
                archivo = copiarACache(fotoUri, ".jpg");
                imgView.setImageBitmap(BitmapFactory.decodeFile(archivo.getAbsolutePath()));
            } else if (requestCode == TAKE_PDF && data != null) {
                archivo = copiarACache(data.getData(), ".pdf");
                imgView.setImageResource(R.drawable.pdf_icon);
            } else {
                return;
            }
            // The preview and its close button appear only after a successful copy; an IOException
            // skips them.
            btnClose.setVisibility(View.VISIBLE);
            layoutFoto.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            Log.e("BitacoraFoto", String.valueOf(e.getMessage()));
            Toast.makeText(this, getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
        }
    }

    private File copiarACache(Uri uri, String extension) throws IOException {
        // The name is the current time to the second plus "_viaje" and the extension, so two
        // copies within the same second share one file.
        File destino = new File(getCacheDir(), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_viaje" + extension);
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(destino);
        copiar(in, out);
        in.close();
        out.close();
        return destino;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed here, which lets the
     * uploader keep writing its closing boundary after the file bytes.
     */
    private static void copiar(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = in.read(buffer)) != -1) {
            out.write(buffer, 0, leidos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the Up arrow included, closes the screen.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /** Multipart POST of intIdViaje, latitud, longitud, intOpcion 5 and the file strAdjuntoViaje. */
    class BackgroundUploader extends AsyncTask<Void, Void, String> {

        /**
         * Each part starts with "--" plus this value and the body ends with "--" plus this value
         * plus "--". It must match the boundary declared in the Content-Type header.
         */
        private static final String BOUNDARY = "*****";
        private final String tripId;
        private ProgressHUD mProgressHUD;

        BackgroundUploader(String tripId) {
            this.tripId = tripId;
        }

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(BitacoraFoto.this, getString(R.string.subiendo_archivo), false, false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            try {
                // The script name is appended directly, so LIGA_WS must already end with "/".
                conn = (HttpURLConnection) new URL(session.getPreferencia("LIGA_WS") + "tru_viaje_actualiza.php").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                campo(dos, "intIdViaje", tripId);
                // The position is read from GPSTracker at upload time, not when the photo was
                // taken.
                campo(dos, "latitud", String.valueOf(gps.getLatitude()));
                campo(dos, "longitud", String.valueOf(gps.getLongitude()));
                campo(dos, "intOpcion", "5");
                // The file part is declared as octet-stream for both photos and PDFs; the file
                // name keeps the .jpg or .pdf extension.
                dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"strAdjuntoViaje\"; filename=\""
                        + archivo.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                InputStream in = new FileInputStream(archivo);
                copiar(in, dos);
                in.close();
                dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
                dos.close();

                // Response lines are joined without separators and trimmed, so a reply of "1\n"
                // compares equal to "1".
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder respuesta = new StringBuilder();
                String linea;
                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }
                return respuesta.toString().trim();
            } catch (Exception e) {
                Log.e("BitacoraFoto", String.valueOf(e.getMessage()));
                // Any exception is reported as "0", which onPostExecute handles like any unknown
                // reply: an error toast plus a LogApp report.
                return "0";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void campo(DataOutputStream dos, String nombre, String valor) throws IOException {
            // A text part: boundary line, Content-Disposition header, a blank line, the value,
            // then CRLF.
            dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + nombre + "\"\r\n\r\n" + valor + "\r\n");
        }

        @Override
        protected void onPostExecute(String respuesta) {
            mProgressHUD.dismiss();

            // The server's reply codes are "1" finished, "2" no such trip and "3" finished too
            // late; anything else is treated as an error.
            if (respuesta.equals("1")) {
                Toast.makeText(BitacoraFoto.this, getString(R.string.viaje_finalizado_exito), Toast.LENGTH_LONG).show();
                // The trip is over: AlarmReceiver's invoicing reminder follows it from now on.
                session.crearPreferencia("viaje_activo_preferencia", "INACTIVO");
                session.crearPreferencia("viaje_aceptado", "false");
                session.crearPreferencia("intIdViajeFinalizado", tripId);
                session.crearPreferencia("fechaFinalizoViaje", new Fechas().fechaActual());
                new LocalNotification(BitacoraFoto.this).empezar(240);
                // The cached copy is deleted only on success, so after a failure the same
                // attachment can be sent again.
                archivo.delete();
                onBackPressed();
            } else if (respuesta.equals("2")) {
                Toast.makeText(BitacoraFoto.this, getString(R.string.viaje_no_existe), Toast.LENGTH_SHORT).show();
            } else if (respuesta.equals("3")) {
                Toast.makeText(BitacoraFoto.this, getString(R.string.viaje_finaliza_no_a_tiempo), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BitacoraFoto.this, getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
                // Sends the raw reply with the app version, the trip and the phone preference to
                // the server's log script for diagnosis.
                new LogApp(respuesta + "/" + getString(R.string.version), "viaje=" + tripId + "strTelefono=" + session.getPreferencia("telefono"),
                        "tru_viaje_actualiza.php", session.getPreferencia("LIGA_WS")).execute();
            }
        }
    }
}
