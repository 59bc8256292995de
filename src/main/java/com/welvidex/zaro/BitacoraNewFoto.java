/*
 * Takes one camera photo for a trip, shrinks it, and uploads it as a multipart POST together with
 * the trip and notification ids. The photo path is fixed once in onCreate, is passed to the camera
 * as its output target, and is copied into nombreImagen once a result comes back; nombreImagen
 * being non-empty is what unlocks saving and blocks a second capture. Saving builds a
 * BackgroundUploader, whose constructor shrinks the file in place through saveBitmapToFile before
 * the task runs. The upload stores the last line the server replies in respuesta, and a reply of
 * "1" ends the screen.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class BitacoraNewFoto extends AppCompatActivity {
    /**
     * Request code sent with the capture intent and checked again in onActivityResult; the
     * permission request also uses 1.
     */
    private static int TAKE_PICTURE = 1;
    RelativeLayout layoutFoto;
    SessionManager session;
    ConnectionDetector cd;
    String response = "";
    String idViaje = "";
    String intIdNotificacion = "";
    String posicion = "";
    Button tomarFoto;
    ImageView btnClose;
    SimpleDateFormat sdf;
    /**
     * Path of the captured photo, or empty while none is held; the click handlers and permission
     * callback test its length to decide between capture, upload and a warning.
     */
    private String nombreImagen = "";
    private String name = "";
    private String currentDateandTime = "";
    private String upLoadServerUri = "";
    /**
     * Last line read from the upload reply; it starts at "0" and is only overwritten when a reply
     * line arrives, so a failed request leaves the earlier value in place.
     */
    private String respuesta = "0";
    ImageView btn_guardar;
    final String uploadFilePath = "/mnt/sdcard/";

    public BitacoraNewFoto() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.bitacora_foto);
        session = new SessionManager(BitacoraNewFoto.this);
        // Upload endpoint: the base address stored in the session under LIGA_WS, followed by the
        // script name.
        upLoadServerUri = session.getPreferencia("LIGA_WS") + "tru_viaje_actualiza_foto.php";

        Intent intent = getIntent();
        // Each extra is null when the caller did not set it.
        if (intent != null) {
            idViaje = intent.getStringExtra("viaje");
            intIdNotificacion = intent.getStringExtra("id");
            posicion = intent.getStringExtra("posicion");

        }

        Log.v("idViaje=",String.valueOf(idViaje));
        layoutFoto = (RelativeLayout) findViewById(R.id.layoutFoto);
        // The scanner and file-manager row belongs to the crossing screen.
        findViewById(R.id.layoutApps).setVisibility(View.GONE);

        // The timestamp is taken once per screen, so every capture on this screen writes the same
        // path, for example <external storage>/20240131_142530_IMG.jpg.
        sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        currentDateandTime = sdf.format(new Date());

        name = Environment.getExternalStorageDirectory() + "/" + currentDateandTime + "_IMG.jpg";

        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the preview and clearing nombreImagen lets the camera be opened again;
                // the next shot overwrites the same file at name.
                btnClose.setVisibility(View.GONE);
                layoutFoto.setVisibility(View.GONE);
                nombreImagen = "";

            }
        });
        tomarFoto = (Button) findViewById(R.id.btn_abrir_camara);
        tomarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The camera opens only when permission is already held; otherwise the request
                // goes out and onRequestPermissionsResult opens the camera itself on a grant.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED){
                    Log.v("Permission","granted");
                    if (nombreImagen.length() == 0) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A file URI tells the camera app to write the full-size image straight to
                        // name instead of returning only a thumbnail.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(name)));
                        startActivityForResult(intent, TAKE_PICTURE);

                    } else {
                        Toast.makeText(BitacoraNewFoto.this, getResources().getString(R.string.otra_foto), Toast.LENGTH_SHORT).show();
                    }
                }else{
                   // Request code 1 does not separate this request from others;
                   // onRequestPermissionsResult does not check it.
                   ActivityCompat.requestPermissions(BitacoraNewFoto.this,new String[]{Manifest.permission.CAMERA},1);


                }



            }
        });

        btn_guardar = (ImageView) findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty value always has more than three characters here, since it is only
                // ever set to name, a full path.
                if (nombreImagen.length() == 0) {
                    Toast.makeText(BitacoraNewFoto.this, getResources().getString(R.string.tomar_foto), Toast.LENGTH_SHORT).show();
                } else if (nombreImagen.length() > 3) {
                    File file = new File(nombreImagen);
                    // The constructor shrinks and rewrites the file on this thread before execute
                    // hands the upload to the background.
                    new BackgroundUploader(upLoadServerUri,file).execute();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, because only CAMERA is requested.
        if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){


            Toast.makeText(this, "Permisos otorgados", Toast.LENGTH_LONG).show();

            if (nombreImagen.length() == 0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(name)));
                startActivityForResult(intent, TAKE_PICTURE);

            } else {
                Toast.makeText(this, getResources().getString(R.string.otra_foto), Toast.LENGTH_SHORT).show();
            }

        }
        else{

            // A denial shows a dialog whose only button asks again, so the screen keeps asking
            // until it is granted or left by back.
            new AlertDialog.Builder(this).setTitle("ADVERTENCIA")
                    .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                    .setIcon(R.drawable.fail)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(BitacoraNewFoto.this,new String[]{Manifest.permission.CAMERA},1);

                        }
                    })
                    .show();


        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-up arrow enabled in onCreate, acts as back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_OK and RESULT_CANCELED are both handled; any other code leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            ImageView image2;
            if (requestCode == TAKE_PICTURE) {
                if (data != null) {

                    // When the result intent carries a "data" extra only that small bitmap is
                    // shown, yet nombreImagen still points at name, so the upload reads whatever
                    // the camera wrote there.
                    if (data.hasExtra("data")) {
                        image2 = (ImageView) findViewById(R.id.imgView);
                        image2.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
                        nombreImagen = name;
                        btnClose.setVisibility(View.VISIBLE);
                        layoutFoto.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no result intent the picture is assumed to be at name; it is decoded
                    // from that file and shown cropped to fill the view.
                    btnClose.setVisibility(View.VISIBLE);
                    layoutFoto.setVisibility(View.VISIBLE);
                    ImageView imgFoto = (ImageView) findViewById(R.id.imgView);
                    imgFoto.setVisibility(View.VISIBLE);
                    imgFoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgFoto.setImageBitmap(BitmapFactory.decodeFile(name));
                    nombreImagen = name;

                    // registers the new photo with the media scanner
                    MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
                        private MediaScannerConnection msc = null;

                        {
                            // The instance initializer connects at once; scanFile runs in the
                            // connected callback and the connection is closed when that scan
                            // completes.
                            msc = new MediaScannerConnection(getApplicationContext(), this);
                            msc.connect();
                        }

                        @Override
                        public void onMediaScannerConnected() {
                            msc.scanFile(name, null);
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            msc.disconnect();
                        }
                    };
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // nombreImagen is left as it was, so a photo taken earlier still counts for saving.
            btnClose.setVisibility(View.GONE);

            ImageView image = (ImageView) findViewById(R.id.imgView);
            image.setVisibility(View.GONE);
        }
    }



    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it finishes this one and starts
        // MainActivity with a fade.
        finish();
        Intent iMain = new Intent(BitacoraNewFoto.this, MainActivity.class);
        startActivity(iMain);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * Shrinks the photo and overwrites the same file with the smaller JPEG, returning that file,
     * or null if any step throws.
     */
    public File saveBitmapToFile(File file){
        try {

            // BitmapFactory options to downsize the image
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the image size, with no pixels; the inSampleSize set
            // with it does not feed the scale worked out below.
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;
            // factor of downsizing the image

            FileInputStream inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE=75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubles the scale while halving it again would keep both sides at least 75 pixels.
            // For a 3000x4000 photo: 1, 2, 4, 8, 16, 32, then 3000/32/2 = 46 stops it, so scale is
            // 32 and the decode is about 93x125.
            while(o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                    o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second decode loads pixels, keeping one pixel in every scale along each side.
            o2.inSampleSize = scale;
            inputStream = new FileInputStream(file);

            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
            inputStream.close();

            // here i override the original image file
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);

            // Quality 100 keeps the most detail that the smaller size allows; the shrink comes
            // from the sampling.
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();

            return file;
        } catch (Exception e) {
            // A null return reaches BackgroundUploader as its file, and the upload then fails
            // inside doInBackground's catch.
            return null;
        }
    }

    /**
     * Shows a horizontal progress dialog, streams the form fields and the photo, and hands the
     * reply to onPostExecute on the UI thread.
     */
    class BackgroundUploader extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
        private String url;
        private File file;
        DataOutputStream dos = null;
        private ProgressDialog progressDialog;

        public BackgroundUploader(String url, File file) {
            this.url = url;
            // The file is shrunk here, on the thread that builds the task, so the size read in
            // onPreExecute and doInBackground is the shrunk one.
            this.file=saveBitmapToFile(file);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BitacoraNewFoto.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.subiendo_archivo));
            progressDialog.setCancelable(false);
            // The maximum is the file size in bytes, matching the cumulative byte count sent
            // through publishProgress. A null file (the resize failed) fails the upload below.
            progressDialog.setMax(this.file != null ? (int) this.file.length() : 0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // This static setter applies to every HttpURLConnection in the process, not only this
            // one.
            java.net.HttpURLConnection.setFollowRedirects(false);

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            int totalRead=0;
            String fileName=file != null ? file.getName() : "";
            Log.v("nombre",fileName);
            java.net.HttpURLConnection urlConnection = null;
            try {
                urlConnection = (java.net.HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                String newLine = "\r\n";
                String closingBoundary = newLine + "--*****--" + newLine;
                String contentType = "multipart/form-data;boundary=" + "*****";
                urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                urlConnection.setRequestProperty("Content-Type", contentType);

                urlConnection.setDoOutput(true);

                // Headers of the file part; the Content-length line and the blank line that ends
                // the headers are added below, once the length is known.
                String strAdjuntoViaje = twoHyphens + boundary +
                        lineEnd + "Content-Disposition: form-data; name=\"strAdjuntoViaje\"; filename=\""
                        + fileName + "\"" + lineEnd
                        + "Content-Type: application/octet-stream"
                        + lineEnd + "Content-Transfer-Encoding: binary" + lineEnd;

                // Plain text field parts; each ends with a CRLF so the next boundary starts on its
                // own line.
                String viaje = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"intIdViaje\"" + lineEnd + lineEnd + idViaje + lineEnd;

                String idNotificacion = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"intIdNotificacion\"" + lineEnd + lineEnd + intIdNotificacion + lineEnd;
                // The body length is summed from its pieces: closing boundary, file bytes,
                // file-part headers, and both text parts. writeBytes sends one byte per char, so
                // String.length() matches the bytes written.
                long length = 0;
                length = closingBoundary.length();
                length += file.length();
                String len = "Content-length: " + length + lineEnd;
                // The Content-length line inside the part counts only the closing boundary and
                // file, since it is worked out before the part headers are added.
                strAdjuntoViaje = strAdjuntoViaje + len + lineEnd;
                length += strAdjuntoViaje.length();
                length += viaje.length();
                length += idNotificacion.length();

                urlConnection.setRequestProperty("Content-length", "" + length);
                // Fixed-length mode makes the connection reject a body whose size differs from
                // length, so every write below must add up to exactly that sum.
                urlConnection.setFixedLengthStreamingMode((int) length);

                urlConnection.connect();

                // Write order: trip id, notification id, file headers, file bytes, closing
                // boundary; the summed length depends on exactly these pieces.
                dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(viaje);
                dos.writeBytes(idNotificacion);
                dos.writeBytes(strAdjuntoViaje);
                dos.flush();

                // create a buffer of maximum size
                byte[] img = new byte[1024];

                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(this.file))) {
                    int read = 0;

                    // Reads up to 1024 bytes at a time and reports the running total, which the
                    // dialog compares with its maximum, the file size.
                    while ((read = bis.read(img)) != -1) {
                        dos.write(img, 0, read);
                        dos.flush();
                        totalRead+=read;
                        // report the total bytes read so far
                        publishProgress(totalRead);
                    }
                }
                // The closing boundary completes the body; without it the fixed length is not
                // reached.
                dos.writeBytes(closingBoundary);
                dos.flush();

                dos.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;

                StringBuilder response = new StringBuilder();

                // Only the last line is kept in respuesta; a reply of several lines is judged by
                // its final line.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                    respuesta = inputLine;
                }


            } catch (Exception e) {
                e.printStackTrace();

            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void o) {
            progressDialog.dismiss();

            Log.v("zaroFoto", respuesta);

            // A trimmed reply of exactly "1" counts as success; anything else, including the "0"
            // left by a failed request, goes to the error branch.
            if (respuesta.trim().equals("1")) {
                Toast.makeText(BitacoraNewFoto.this, getResources().getString(R.string.viaje_finalizado_exito), Toast.LENGTH_LONG).show();
                // With no list position the screen goes back to MainActivity; otherwise it returns
                // the position and option "3" to the caller.
                if (posicion.equals("")){
                    onBackPressed();
                }else{
                    Intent data = new Intent();
                    data.putExtra("position",posicion);
                    data.putExtra("opcion","3");
                    setResult(RESULT_OK, data);
                    finish();
                }


            } else {
                Toast.makeText(BitacoraNewFoto.this, getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
                // The failed reply is sent off for logging with the trip id, notification id and
                // the phone stored in the session.
                new LogApp(respuesta, "viaje=" + idViaje
                        + "intIdNotificacion=" + intIdNotificacion + ",strTelefono="
                        + session.getPreferencia("telefono"), "tru_viaje_actualiza_foto.php", session.getPreferencia("LIGA_WS")).execute();
            }

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancels the task and closes the dialog; the dialog is not cancelable, so back does
            // not trigger this.
            this.cancel(true);
            dialog.dismiss();
        }
    }
}
