/*
 * Scans the QR codes of a trip in order and posts them to the server for validation. The order is
 * document, then tractor, then the trailer unless the trompo preference is "2". Camera access is
 * requested in onCreateView or granted already, and onResume then creates and starts the
 * ZXingScannerView through onRequestPermissionsResult. handleResult drops a 22-character prefix
 * and opens showDialog with a step number. The dialog's OK advances the step, using mLabelAccion's
 * text as the current state, and after the last step runs postValidateQR. That task sends the
 * codes as JSON, updates the session preferences and shows the start-trip button on success. When
 * arguments are present, the fragment shows the finished state and never starts the scanner.
 */
package com.welvidex.zaro;

import static android.Manifest.permission.CAMERA;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.zxing.Result;

import java.lang.ref.WeakReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EscanearQR extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Request code matched in onRequestPermissionsResult for both the first request and the repeat
     * from the rationale dialog.
     */
    private static final int REQUEST_CAMERA = 1;
    private ZXingScannerView mScannerView;
    private ProgressBar mProgressbar;
    private LinearLayout lnProgressBar;
    private TextView mLabelAccion;
    private Button mButton, mButtonIniciarViaje;
    private ImageView imgResultado, imgResultadoNegativo;

    private View view;

    /**
     * mDocumento, mTractor and mCaja hold the scanned codes. An empty string means the step has
     * not been confirmed yet, and showDialog fills them in order.
     */
    private String mDocumento = "";
    private String mTractor = "";
    private String mCaja = "";
    /**
     * Read from the trip_id preference when the last code is confirmed, and parsed as an int in
     * doInBackground.
     */
    private String mTripId = "";

    private SessionManager session;

    private LinearLayout lnMensaje;

    /**
     * A non-null bundle selects skip mode: no permission request here and no scanner start in
     * onResume.
     */
    private Bundle bundle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_escanear_qr, container, false);

        mLabelAccion = view.findViewById(R.id.tv_accion);
        lnProgressBar = view.findViewById(R.id.ln_progressbar);
        mProgressbar = view.findViewById(R.id.progressBar);
        mButton = view.findViewById(R.id.btn_continuar);
        lnMensaje = view.findViewById(R.id.ln_mensaje);
        imgResultado = view.findViewById(R.id.img_resultado);

        session = new SessionManager(getActivity().getApplicationContext());

        imgResultadoNegativo = view.findViewById(R.id.imgResultado_incorrecto);

        mButtonIniciarViaje = view.findViewById(R.id.btn_iniciarViaje);

        bundle = getArguments();

        if (bundle != null) {

            bundle.getBoolean("skip");

            // With arguments present, the success state is shown right away instead of the
            // scanner.
            qrCodeSkip();
        }

        // Asked once per screen; a grant starts the scanner in onRequestPermissionsResult.
        if (bundle == null && !checkPermission()) {
            requestPermission();
        }


        // A fresh instance starts with empty fields and no arguments, so scanning restarts and the
        // document is taken again from the bol preference if it is set.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = new EscanearQR();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        });

        mButtonIniciarViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing bol, qr_validate and confirmar before opening Bitacora leaves no scan
                // state for the next trip.
                session.crearPreferencia("bol", "");
                session.crearPreferencia("qr_validate", "");
                session.crearPreferencia("confirmar", "");
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = new Bitacora();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        });

        return view;
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getActivity(), CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        // Asked through the fragment, so the answer comes back to its onRequestPermissionsResult.
        requestPermissions(new String[]{CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty grantResults array (request interrupted) leaves everything unchanged.
                // The scanner view is created here on first grant, put in frame_camara, and reused
                // afterwards.
                if (grantResults.length > 0) {

                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;


                    if (cameraAccepted) {
                        if (mScannerView == null) {
                            mScannerView = new ZXingScannerView(getActivity());
                            ((ViewGroup) view.findViewById(R.id.frame_camara)).addView(mScannerView);
                        }

                        mScannerView.setResultHandler(this);
                        mScannerView.startCamera();
                    } else {
                        Toast.makeText(getActivity(), "Permiso denegado, no se puede " +
                                "acceder y la cámara", Toast.LENGTH_LONG).show();

                        // The rationale is shown only when the system says the user can still be
                        // asked. Its OK button repeats the request, which comes back to this
                        // method.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(CAMERA)) {
                                showMessageOKCancel("Necesitas permitir el acceso a ambos permisos.",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{CAMERA},
                                                            REQUEST_CAMERA);
                                                }
                                            }
                                        });
                                return;
                            }
                        }
                    }
                }

                break;
        }
    }


    /**
     * Hides the action label and shows the success image and start-trip button, the same views a
     * successful validation shows.
     */
    private void qrCodeSkip() {
        mLabelAccion.setVisibility(View.GONE);
        imgResultado.setVisibility(View.VISIBLE);
        mButtonIniciarViaje.setVisibility(View.VISIBLE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // With the camera granted, the first resume starts the scanner (not in the skip state).
        if (bundle == null && mScannerView == null && checkPermission()) {
            onRequestPermissionsResult(REQUEST_CAMERA, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Обработка результата
        String result = rawResult.getText();

        // The code follows a 22-character prefix; a text without it is invalid.
        if (result.length() <= 22)

            Toast.makeText(getActivity(), "Resultado de QR inválido o vacio", Toast.LENGTH_LONG).show();
        else {

            // The bol preference stands for the document until one is confirmed on this screen.
            if (mDocumento.equals(""))
                mDocumento = session.getPreferencia("bol");


            // An empty document means none is known yet, so this scan is taken as the
            // document. The three checks are separate ifs, so one scan can match more than one
            // step.
            if (mDocumento.equals("")) {
                // The first 22 characters of the scanned text are dropped before the value is
                // used.
                result = result.substring(22);
                showDialog(1, result);

            }

            // The label reads "en Tractor" only after the document is confirmed. The raw text is
            // used here, so the 22-character prefix is dropped on this line.
            if (mLabelAccion.getText().toString().equals("en Tractor") && !mDocumento.equals("")) {
                String truck = result.substring(22);
                showDialog(2, truck);
            }

            // "en Caja" is set only in the path for trips whose trompo is not "2", once the
            // tractor alert is accepted.
            if (mLabelAccion.getText().toString().equals("en Caja") && !mTractor.equals("")) {
                String caja = result.substring(22);

                showDialog(3, caja);
            }
        }


    }


    /**
     * Positions 1, 2 and 3 mean document, tractor and trailer, and nothing changes until OK is
     * pressed. Trips with trompo "2" finish after the tractor, while other trips need all three
     * codes.
     */
    private void showDialog(final int position, final String result) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Escaner QR finalizado")
                .setMessage("El código QR se escaneó correctamente")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (session.getPreferencia("trompo").equals("2")) {

                                    switch (position) {
                                        case 1:

                                            mLabelAccion.setText("en Tractor");
                                            mDocumento = result;

                                            break;
                                        case 2:

                                            // Camera stopped and the scanner hidden because
                                            // scanning ends here and the request starts.
                                            mScannerView.stopCamera();

                                            mTractor = result;

                                            mButton.setVisibility(View.VISIBLE);
                                            mScannerView.setVisibility(View.GONE);
                                            mScannerView.setEnabled(true);
                                            // qr_validate is "true" while the request runs, and
                                            // onPostExecute clears it on both outcomes.
                                            session.crearPreferencia("qr_validate", "true");
                                            mTripId = session.getPreferencia("trip_id");

                                            if (session.getPreferencia("trompo").equals("2") && mTractor != null) {
                                                // The argument is the number of progress steps
                                                // doInBackground publishes.
                                                new postValidateQR().execute(2);
                                            } else {
                                                mButton.setVisibility(View.GONE);

                                                Toast.makeText(getActivity(), "Se necesita escanear todos los códigos QR", Toast.LENGTH_LONG).show();
                                            }

                                            break;
                                    }
                        } else {
                            switch (position) {
                                case 1:
                                    mLabelAccion.setText("en Tractor");
                                    mDocumento = result;
                                    break;
                                case 2:
                                    // The camera stays off while the alert is open. Its OK button
                                    // moves the label to the trailer step, stores the tractor and
                                    // restarts the camera.
                                    mScannerView.stopCamera();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Alerta")
                                            .setMessage("Codigo QR del tractor escaneado. Asegurate de tener al alcance el QR de la caja")
                                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mLabelAccion.setText("en Caja");
                                                    mTractor = result;
                                                    mScannerView.startCamera();
                                                }
                                            })
                                            .setIcon(R.drawable.advertencia)
                                            .show();
                                    break;
                                case 3:
                                    mCaja = result;
                                    mButton.setVisibility(View.VISIBLE);
                                    mScannerView.setVisibility(View.GONE);
                                    mScannerView.setEnabled(true);
                                    session.crearPreferencia("qr_validate", "true");
                                    mTripId = session.getPreferencia("trip_id");

                                    // The request is sent only when all three codes are non-empty.
                                    // Otherwise the continue button is hidden and a toast asks for
                                    // the missing codes.
                                    if (!mDocumento.equals("") && !mTractor.equals("") && !mCaja.equals("")) {
                                        new postValidateQR().execute(2);
                                    } else {
                                        mButton.setVisibility(View.GONE);
                                        Toast.makeText(getActivity(), "Se necesita escanear todos los códigos QR", Toast.LENGTH_LONG).show();
                                    }

                                    break;
                            }
                        }

                        // Runs after every confirmation so the scanner delivers the next result to
                        // handleResult.
                        mScannerView.resumeCameraPreview(EscanearQR.this);

                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.ic_check_circle_green_48dp)
                .show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("Aceptar", okListener)
                .setNegativeButton("Cancelar", null)
                .create()
                .show();
    }









    /**
     * Inner class, so it reads the fragment's fields and session directly. param[0] is the number
     * of progress steps.
     */
    class postValidateQR extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * Captured when the task is created, so onPostExecute can tell whether the activity is
         * gone or finishing before touching views.
         */
        private WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        @Override
        protected void onPreExecute() {
            lnProgressBar.setVisibility(View.VISIBLE);
        }

        protected void onProgressUpdate(Integer... param) {
            super.onProgressUpdate(param);

            //Establecemos el progreso de la ProgressBar
            mProgressbar.setProgress(param[0]);
        }

        protected Boolean doInBackground(Integer... param) {
            try {
                int iterations = param[0];

                for (int i = 0; i < iterations; i++) {
                    //Publicamos el progreso
                    publishProgress(i*100/iterations);
                }

                // An empty or non-numeric trip id throws here and lands in the catch, so the task
                // returns false without any request.
                int trip_id = Integer.parseInt(mTripId);
                String trip_type = session.getPreferencia("trompo");

                //JSON
                JSONObject json = new JSONObject();
                json.put("bol", mDocumento);
                json.put("truck", mTractor);


                // trompo "0" sends the scanned trailer and "2" sends "0". Any other value sends no
                // trailer key at all.
                if (session.getPreferencia("trompo").equals("0")) {
                    json.put("trailer", mCaja);


                } else if (session.getPreferencia("trompo").equals("2")) {
                    json.put("trailer", "0");

                }

                json.put("tripId", trip_id);
                json.put("tripType", trip_type);


                Gson gson = new Gson();

                TripModel tripModel = new TripModel();
                tripModel.setBol(mDocumento);
                tripModel.setTruck(mTractor);
                if (session.getPreferencia("trompo").equals("0")) {
                    tripModel.setTrailer(mCaja);
                } else if (session.getPreferencia("trompo").equals("2")) {
                    tripModel.setTrailer("0");
                }
                tripModel.setTripId(trip_id);
                tripModel.setTripType(trip_type);

                gson.toJson(tripModel);


                // The body is the JSONObject built above, encoded as UTF-8.
                StringEntity se = new StringEntity(json.toString(), "UTF8");

                // The base address comes from the BASE_URL preference, so the endpoint follows
                // whatever the session stores.
                HttpPost post = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/qr/Validate.php");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(post);
                String responseJSON = EntityUtils.toString(response.getEntity());

                // Fails into the catch block when the response is not valid JSON
                new JSONObject(responseJSON);

                Log.e("Resultado ", responseJSON);

                // The result is the response model's data flag. Any exception, whether network,
                // status or parsing, returns false instead.
                ResponseModel responseModel = gson.fromJson(responseJSON, ResponseModel.class);

                return responseModel.isData();

            } catch (Exception e) {

                return false;
            }
        }

        /**
         * The session preferences are updated even when the activity is gone, but view changes
         * happen only while it is alive and not finishing.
         */
        protected void onPostExecute(Boolean result) {

            Activity activity = weakActivity.get();

            if (result) {
                session.crearPreferencia("qr_validate", "");

                // bol is set to "bol" and trompo cleared on success. See handleResult for how a
                // stored bol affects the next scan.
                session.crearPreferencia("bol", "bol");
                session.crearPreferencia("confirmar", "false");
                session.crearPreferencia("trompo", "");

            } else {
                session.crearPreferencia("qr_validate", "");
            }

            if (activity != null && !activity.isFinishing()) {

                if (result) {
                    mProgressbar.setProgress(0);
                    lnProgressBar.setVisibility(View.GONE);

                    mLabelAccion.setVisibility(View.GONE);
                    imgResultado.setVisibility(View.VISIBLE);
                    mButtonIniciarViaje.setVisibility(View.VISIBLE);
                    // confirmar becomes "true" only when the success state was actually shown, and
                    // stays "false" otherwise.
                    session.crearPreferencia("confirmar", "true");

                    mScannerView.stopCamera();

                } else {
                    // On failure the negative image and the continue button are shown, so the user
                    // can restart scanning through a new instance.
                    imgResultadoNegativo.setVisibility(View.VISIBLE);
                    mButton.setVisibility(View.VISIBLE);
                    mLabelAccion.setVisibility(View.INVISIBLE);
                    lnProgressBar.setVisibility(View.INVISIBLE);

                    Snackbar sn = Snackbar.make(view, "No fue posible validar los códigos QR. Intenta nuevamente", Snackbar.LENGTH_LONG);

                    sn.show();

                    EscanearQR escanearQR = new EscanearQR();
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    fragmentManager.beginTransaction().remove(escanearQR).commit();
                    mScannerView.stopCamera();
                }

            }

        }

    }


}
