/*
 * Lists the current driver's delivery documents that are still pending approval or were rejected,
 * and adds an SOS button to the menu. Each onResume starts the getRejectedTrips task, which posts
 * the driver id to the server, parses the JSON array reply and then either fills the RecyclerView
 * through fillRecycler or shows a "no data" snackbar. Tapping a row that is rejected, or that has
 * no attachment, opens RejectedTripPictureActivity for that trip. The SOS button needs location
 * permission and an enabled location provider before createSOSDialog starts a six-second countdown
 * that ends in the requestSOS task. The permission and location-settings callbacks come back into
 * those same checks.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LanviTra.ProgressHUD;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class RejectedFilesActivity extends SendSOSNotificationActivity {

    /**
     * Backing list shared by reference with rejectedTripsAdapter and read by the row click
     * listener, so click positions index into this list.
     */
    private List<GetRejectedTripsModel> mListRejected= new ArrayList<>();
    private RejectedTripsAdapter rejectedTripsAdapter;
    /**
     * Written by doInBackground on the worker thread and read by fillRecycler on the main thread,
     * which only runs after onPostExecute reports success.
     */
    private GetRejectedTripsModel[] mGetRejectedTripsModel;
    private RecyclerView mRecyclerRejectedFiles;
    private SessionManager session;
    private ProgressHUD mProgressHUD;
    private MenuItem menuItemSOS;
    /**
     * Tags the location permission request so onRequestPermissionsResult can recognise its answer.
     */
    private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
    /**
     * Holds the SOS dialog most recently created, so the countdown's onFinish can dismiss it; each
     * path assigns it before calling show.
     */
    AlertDialog alertDialogo;
    /**
     * Tags the trip to the system location settings screen so onActivityResult can check the
     * providers again.
     */
    private static final int REQUEST_CODE_ENABLE_GPS=300;
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected_files);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // isLocationEnabled reads this manager, so it must be set before the menu can be used.
        locationManager=(LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

    }


    /**
     * Runs on every onResume, so the list is fetched again each time the activity comes back to
     * the front; the session it creates is read later by the task and by fillRecycler.
     */
    private void initializeComponents()
    {
        mRecyclerRejectedFiles=findViewById(R.id.recyclerViewRejectedFiles);
        session=new SessionManager(RejectedFilesActivity.this);

        new getRejectedTrips().execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeComponents();
        Log.e("Error", "Aqui paso");
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this screen, and MainActivity is then started explicitly;
        // the up arrow also comes through here.
        Intent mIntent=new Intent(RejectedFilesActivity.this,MainActivity.class);
        startActivity(mIntent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home case has no return of its own, so after onBackPressed control falls through to
        // super's result.
        switch (item.getItemId()) {
            case R.id.btn_tourApp_info_POD:
                showTourRejectedFiles();
                return true;
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bitacora_foto,menu);
        menuItemSOS=menu.findItem(R.id.btnPanicoActivity);

        menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // From Android M the runtime location permission has to be checked first; older
                // versions grant it at install time, so they go straight to the location check.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                else {
                    if (isLocationEnabled()) {
                        alertDialogo = createSOSDialog();
                        alertDialogo.show();
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                    }
                }

                // Returning false leaves the click unconsumed, so it is also passed to
                // onOptionsItemSelected, where this id matches no case.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Either the GPS provider or the network provider is enough to allow SOS.
     */
    private boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
    /**
     * The argument is used as the request code for requestPermissions; the inner version check
     * means the method does nothing below Android M.
     */
    private void verificarPermisos(int requestCodeEmergencyButton) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            String[] permission = {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };


            // With the permission granted it goes on to the location check; without it, the
            // request's answer arrives in onRequestPermissionsResult.
            if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");

                if (isLocationEnabled()) {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                } else {
                    new android.app.AlertDialog.Builder(RejectedFilesActivity.this)
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();

                }
            } else {
                requestPermissions(permission, requestCodeEmergencyButton);
            }
        }
    }

    /**
     * Builds the dialog but does not show it, and the countdown starts here rather than when the
     * dialog is shown, so callers show it straight away. Ticks come every 1000 ms over 6000 ms and
     * show whole seconds by integer division: 4300 ms left shows "4".
     */
    public AlertDialog createSOSDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        final View sosAlertView=this.getLayoutInflater().inflate(R.layout.sos_dialog,null);
        builder.setView(sosAlertView);
        final TextView txtSegundos=sosAlertView.findViewById(R.id.txt_sos_segundos);

        final CountDownTimer countDownTimer= new CountDownTimer(6000, 1000) {
            public void onTick(long millisUntilFinished) {
                txtSegundos.setText(""+millisUntilFinished / 1000);
            }

            public void onFinish() {
                txtSegundos.setText("0");
                // The SOS task runs in the background; the dialog closes without waiting for it.
                new requestSOS().execute();
                // This dismisses the field, which still holds this dialog because every caller
                // assigns it before the first tick can reach onFinish.
                alertDialogo.dismiss();
            }
        };
        countDownTimer.start();
        // Cancelling stops the timer, so onFinish and its SOS request never run;
        // setCancelable(false) stops the back key or an outside tap from closing the dialog while
        // the countdown goes on.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                countDownTimer.cancel();
                Toast.makeText(getApplicationContext(), "Envío de alerta cancelado",Toast.LENGTH_SHORT).show();
            }
        }).setCancelable(false);
        builder.setIcon(R.drawable.advertencia);
        return builder.create();

    }

    /**
     * The resultCode is ignored; after the settings screen closes, the decision comes only from
     * checking the providers again, and if they are still off the warning leads back to settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE_GPS) {
            if (isLocationEnabled()) {
                alertDialogo = createSOSDialog();
                alertDialogo.show();
            } else {

                new android.app.AlertDialog.Builder(RejectedFilesActivity.this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                            }
                        }).show();
            }
            //verifica si se activo el gps
        }
    }
    /**
     * Only the first result is checked because only one permission is requested; an empty
     * grantResults array matches neither branch, so nothing is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_EMERGENCY_BUTTON) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isLocationEnabled()) {
                    new android.app.AlertDialog.Builder(RejectedFilesActivity.this)
                            .setTitle("ADVERTENCIA")
                            .setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
                            .setIcon(R.drawable.advertencia)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_ENABLE_GPS);
                                }
                            }).show();
                } else {
                    alertDialogo = createSOSDialog();
                    alertDialogo.show();
                }
                //verifica si se activo el gps
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new android.app.AlertDialog.Builder(RejectedFilesActivity.this)
                        .setTitle("ADVERTENCIA")
                        .setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
                        .setIcon(R.drawable.advertencia)
                        .setIcon(R.drawable.advertencia)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A denial shows a warning whose button runs the whole permission
                                // check again.
                                verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
                            }
                        }).show();
            }
        }
    }

    /**
     * Highlights the list with a tooltip and then stores a value under the "archivos_rechazados"
     * preference, so the automatic check in fillRecycler skips the tour next time. The value is
     * saved as soon as the tour starts, not when it ends.
     */
    private void showTourRejectedFiles(){
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        config.setDismissTextColor(Color.BLACK);

        ShowcaseTooltip tooltipRejectedFiles= ShowcaseTooltip.build(RejectedFilesActivity.this)
                .corner(30)
                .position(ShowcaseTooltip.Position.BOTTOM)
                .align(ShowcaseTooltip.ALIGN.END)
                .distanceWithView(50)
                .textColor(Color.parseColor("#007686"))
                .text("Aquí podrás ver los documentos de entrega que hayas subido y que estén pendientes de aprobación o fueron rechazados.");

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(RejectedFilesActivity.this);
        sequence.setConfig(config);

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(RejectedFilesActivity.this)
                        .setTarget(mRecyclerRejectedFiles)
                        .setToolTip(tooltipRejectedFiles)
                        .withRectangleShape()
                        .setTooltipMargin(30)
                        .setShapePadding(50)
                        .setDismissOnTouch(true)
                        .setMaskColour(getResources().getColor(R.color.tour_app_background))
                        .build()
        );

        sequence.start();
        session.crearPreferencia("archivos_rechazados", "ARCHIVOS_RECHAZADOS_TOUR");

    }
    /**
     * Connects the fetched array to the list, the adapter, a divider and a touch listener, and
     * shows the tour on first use.
     */
    private void fillRecycler()
    {
        mRecyclerRejectedFiles.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager=new LinearLayoutManager(this);
        mRecyclerRejectedFiles.setLayoutManager(mLayoutManager);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Appends the fetched items to the shared list.
        mListRejected.addAll(Arrays.asList(mGetRejectedTripsModel));

        // On a later resume the old adapter wraps the same list object, so clear empties what was
        // just appended, and the next line adds it again; the list then holds each fetched item
        // once.
        if (rejectedTripsAdapter != null) {

            rejectedTripsAdapter.clear();
            mListRejected.addAll(Arrays.asList(mGetRejectedTripsModel));
            rejectedTripsAdapter =new RejectedTripsAdapter(mListRejected);
            mRecyclerRejectedFiles.setAdapter(rejectedTripsAdapter);
        }else {
            rejectedTripsAdapter =new RejectedTripsAdapter(mListRejected);
            mRecyclerRejectedFiles.setAdapter(rejectedTripsAdapter);
        }

        DividerItemDecoration dividerItemDecoration =new DividerItemDecoration(mRecyclerRejectedFiles.getContext(),mLayoutManager.getOrientation());
        // One divider, however often the list is refilled on resume.
        if (mRecyclerRejectedFiles.getItemDecorationCount() == 0)
            mRecyclerRejectedFiles.addItemDecoration(dividerItemDecoration);

        // A second adapter instance, built without a list, serves only as a touch listener and
        // turns taps on rows into position callbacks.
        RejectedTripsAdapter  mAdpRecycler= new RejectedTripsAdapter (getApplicationContext(), mRecyclerRejectedFiles, new RejectedTripsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only rows with status "2", or rows whose attachment string is empty, open the
                // picture screen; other rows ignore taps.
                if(mListRejected.get(position).getStatus().equals("2") ||
                        mListRejected.get(position).getStrAdjuntoEntrega().equals("")){
                    Intent mIntent=new Intent(getApplicationContext(), RejectedTripPictureActivity.class);
                    mIntent.putExtra("tripId",mListRejected.get(position).getTrip_id());
                    startActivity(mIntent);
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        });
        mRecyclerRejectedFiles.addOnItemTouchListener(mAdpRecycler);

        // An empty preference means the tour has never been started, so it runs automatically
        // once.
        if(session.getPreferencia("archivos_rechazados").equals(""))
            showTourRejectedFiles();

    }

    /**
     * Fetches the driver's trip documents off the main thread; the Boolean result tells
     * onPostExecute whether there are rows to show.
     */
    class getRejectedTrips extends AsyncTask<Void,Void,Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress HUD is shown on the main thread before the request and cannot be
            // cancelled by the user; onPostExecute dismisses it whatever the outcome.
            mProgressHUD = ProgressHUD.show(RejectedFilesActivity.this,getResources().getString(R.string.cargando), false,false);


        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try
            {

                String mUsuario=session.getPreferencia("id_operador");

                // The endpoint is built from the BASE_URL stored in the session, and the body is a
                // JSON object carrying the stored driver id as "DriverId".
                HttpPost hp=new HttpPost(session.getPreferencia("BASE_URL")+"/api/v1/trips/GetTripsWithoutValidation.php");
                hp.setHeader("Content-Type", "application/json");
                JSONObject mParametros=new JSONObject();
                mParametros.put("DriverId",mUsuario);

                HttpClient defaultHttpClient = new DefaultHttpClient();
                try {

                    StringEntity stringEntity = new StringEntity(mParametros.toString(), HTTP.UTF_8);
                    hp.setEntity(stringEntity);
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
                HttpEntity resEntity = null;
                HttpResponse httpResponse = null;
                try {

                    httpResponse = defaultHttpClient.execute(hp);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                // If execute failed, httpResponse stays null and resEntity stays null, so
                // converting it to a string throws and the catch below returns false.
                if (httpResponse != null) {
                    resEntity = httpResponse.getEntity();
                }

                String stringResEntity = null;

                Gson gson=new Gson();
                try
                {
                    stringResEntity = EntityUtils.toString(resEntity);

                    // Gson reads the body as a JSON array of GetRejectedTripsModel.
                    mGetRejectedTripsModel=gson.fromJson(stringResEntity,GetRejectedTripsModel[].class);

                    if(mGetRejectedTripsModel!=null)
                    {
                        // An empty array makes the index-0 access throw, which the catch turns
                        // into false, so an empty list ends in the snackbar rather than an empty
                        // view.
                        Log.e("Res",mGetRejectedTripsModel[0].getStatus());
                        return true;
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();

            }
            // Reached when Gson returns null, which it does for an empty body, or after an
            // exception in the outer block.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressHUD.dismiss();
            // A successful fetch fills the list; any failure or empty reply shows the "no data"
            // snackbar anchored to the list.
            if(aBoolean)
                fillRecycler();
            else
                Snackbar.make(mRecyclerRejectedFiles,"No hay datos para mostrar", Snackbar.LENGTH_LONG).show();
        }
    }
}
