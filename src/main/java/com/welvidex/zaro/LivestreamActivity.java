package com.welvidex.zaro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * <b>Clase que muestra el streaming de zaro</b>
 *
 * @see com.welvidex.zaro
 *
 */
public class LivestreamActivity extends AppCompatActivity {
    /**
     * The activity shows a live stream page in a WebView. That page may use the camera and
     * microphone, so both runtime permissions must be granted before it loads.
     */
    private WebView mWebViewStreaming;
    private LinearLayout mLinearLayoutSinConexion;
    private ImageButton mBtnRefresh;
    private SessionManager session;
    String url;

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_livestream);

        session = new SessionManager(getApplicationContext());

        initializeComponents();
        setListeners();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // From API 23 on, camera and microphone are runtime permissions. The page is shown only
        // when both are already granted. Otherwise a request with code 100 is started and
        // onRequestPermissionsResult continues the flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            int RECORD_AUDIO = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int CAMERA = checkSelfPermission(Manifest.permission.CAMERA);

            if ((CAMERA == PackageManager.PERMISSION_GRANTED) && (RECORD_AUDIO == PackageManager.PERMISSION_GRANTED)) {
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                pingAndShowWebView();
            } else {
                requestPermissions();
            }
        } else {
            pingAndShowWebView();
        }
    }

    /**
     * Opciones si se presiona el boton regresar
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Releases the WebView before navigating back. onDestroy also calls destroy() on it.
            mWebViewStreaming.destroy();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Comprueba si existe red
     */
    private boolean isNetDisponible() {

        // Reports only whether an active network is connected, not whether the internet can be
        // reached. isOnlineNet checks that.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();

        return actNetInfo != null && actNetInfo.isConnected();

    }

    /**
     * Comprueba si existe conexion a internet
     */
    public Boolean isOnlineNet() {

        Process p = null;
        try {
            // Sends one ping to the ping_host setting and blocks the calling thread (the background
            // task of pingAndShowWebView) until the process exits. Exit code 0 means a reply came
            // back. Any exception, including an interrupt, gives false.
            p = java.lang.Runtime.getRuntime().exec("ping -c 1 " + getString(R.string.ping_host));
            int val = p.waitFor();
            return val == 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // destroy() also closes the process's streams.
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    /**
     * Runs isOnlineNet in the background, then showWebView with its answer on the UI thread.
     */
    private void pingAndShowWebView() {
        WebScreenActivity.pingEnSegundoPlano(this::isOnlineNet, this::showWebView);
    }

    /**
     * Establece todos los Listeners de la aplicacion
     */
    private void setListeners() {
        // Listener del boton de recargar cuando no existe red
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh restarts the activity instead of calling showWebView, so onCreate
                // repeats the permission and connectivity checks.
                Intent in = new Intent(LivestreamActivity.this, LivestreamActivity.class);
                startActivity(in);
                finish();
            }
        });

    }

    /**
     * Método para inicializar en esté caso los componentes relacionados con la UI.
     * Aquí se relacionan los componentes con la interfaz.
     */
    private void initializeComponents() {
        mBtnRefresh = (ImageButton) findViewById(R.id.btnRefreshLayout);
        mWebViewStreaming = (WebView) findViewById(R.id.mWebViewLivestream);
        mLinearLayoutSinConexion = (LinearLayout) findViewById(R.id.linearLayoutSinConexion);
    }

    /* Muestra el streaming */
    @SuppressLint("ObsoleteSdkInt")
    private void showWebView(boolean online) {

        // The stream loads only when the permissions are granted, a network is active and the ping
        // (online) succeeded. A failed network check shows the no-connection layout. Missing
        // permissions trigger another request.
        if (requestPermissions()) {
            if (isNetDisponible()) {
                if (online) {
                    mLinearLayoutSinConexion.setVisibility(View.GONE);
                    mWebViewStreaming.setVisibility(View.VISIBLE);

                    String id_operador = session.getPreferencia("id_operador");

                    // The URL is BASE_URL, then "/views/channels.php?driverId=", the operator id
                    // and a trailing "/". For example, id "7" ends in "driverId=7/".
                    url = session.getPreferencia("BASE_URL") +"/views/channels.php?driverId=" + id_operador + "/";

                    Log.e("URL", url);

                    WebSettings webSettings = mWebViewStreaming.getSettings();
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Lets the page start media playback without a tap from the user.
                        webSettings.setMediaPlaybackRequiresUserGesture(false);
                    }
                    webSettings.setDomStorageEnabled(true);

                    mWebViewStreaming.getSettings().setJavaScriptEnabled(true);

                    mWebViewStreaming.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onPermissionRequest(final PermissionRequest request) {
                            Log.d("Zaro movil", "onPermissionRequest");
                            // The page's request is answered on the UI thread, always granting
                            // both video and audio capture.
                            runOnUiThread(new Runnable() {
                                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                @Override
                                public void run() {
                                    String[] RESOURCES = new String[] {
                                            PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE
                                    };
                                    request.grant(RESOURCES);
                                }
                            });
                        }
                    });

                    mWebViewStreaming.loadUrl(url);

                } else {
                    mLinearLayoutSinConexion.setVisibility(View.VISIBLE);
                    mWebViewStreaming.setVisibility(View.GONE);
                }
            } else {
                mLinearLayoutSinConexion.setVisibility(View.VISIBLE);
                mWebViewStreaming.setVisibility(View.GONE);
            }
        } else {
            requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 matches the request made in requestPermissions(). Results 0 and 1 follow that
        // PERMISSIONS order: RECORD_AUDIO, then CAMERA. A denial asks again, unless the user denied
        // for good: the system then answers at once, and asking again would never end.
        if(requestCode == 100){
            if(grantResults.length >0 && grantResults[0]==PackageManager.PERMISSION_GRANTED &&
                    grantResults[1]==PackageManager.PERMISSION_GRANTED){
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                pingAndShowWebView();
            }else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                    || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions();
            }
        }

    }

    /**
     * Returns true when both permissions are held, or when below API 23. Otherwise it starts the
     * system request and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean requestPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            int RECORD_AUDIO = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int CAMERA = checkSelfPermission(Manifest.permission.CAMERA);

            if((CAMERA == PackageManager.PERMISSION_GRANTED) && (RECORD_AUDIO == PackageManager.PERMISSION_GRANTED)){
                Log.w("Permisos", "PERMISOS ACEPTADOS");
                return true;
            }else {
                requestPermissions(PERMISSIONS,100);
                return false;
            }
        }else {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebViewStreaming.destroy();
    }
}
