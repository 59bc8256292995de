/*
 * Shows a web report for the driver stored in the session inside a WebView, or a no-connection
 * layout when the device is offline. onCreate creates the SessionManager, reads the driver id
 * through initializeComponents and wires the refresh button. Each onResume hands isOnlineNet and
 * showWebView to WebScreenActivity.pingEnSegundoPlano. showWebView then checks the active network,
 * the ping flag, the driver id and the stored trip id, in that order, before loading the page. The
 * refresh button recreates the activity instead of reloading the page.
 */
package com.welvidex.zaro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class EntregasATiempoActivity extends AppCompatActivity {

    WebView mWebViewEntregasATiempo;
    LinearLayout mLayoutSinConexion;
    private ImageButton mBtnRefresh;
    /**
     * Read once in initializeComponents, so a later change to the id_operador preference is only
     * seen after the activity is recreated, for example by the refresh button.
     */
    private String mDriverId;
    private String url;

    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entregas_atiempo);

        sessionManager = new SessionManager(getApplicationContext());

        // Must run after sessionManager is created on the line above, because initializeComponents
        // reads the driver id through it.
        initializeComponents();

        setListeners();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button behaves like the back button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks only whether the system reports a connected active network and sends nothing, so
     * whether the host can be reached is left to the ping in isOnlineNet.
     */
    private boolean isNetDisponible() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();
        return (actNetInfo != null && actNetInfo.isConnected());
    }

    public Boolean isOnlineNet() {
        Process p = null;
        try {
            // This blocks the calling thread (onResume's background task) until the ping process
            // exits. Exit code 0 means a reply came back; any exception counts as offline.
            p = java.lang.Runtime.getRuntime().exec("ping -c 1 " + getString(R.string.ping_host));
            int val = p.waitFor();
            return (val == 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // destroy() also closes the process's streams.
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Starting a new instance and finishing this one makes onCreate read the driver id again and
     * onResume repeat all checks.
     */
    private void setListeners() {
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntregasATiempoActivity.this, EntregasATiempoActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The online flag is the ping result. A null or empty driver id gives the same toast in both
     * branches. The toast branches leave the views' visibility unchanged, while both offline
     * branches show the no-connection layout and hide the WebView.
     */
    private void showWebView(boolean online) {

        if (isNetDisponible()) {
            if (online) {
                if (mDriverId != null) {
                    if (!mDriverId.equals("")) {
                        //Verificación de si viajeEnProgreso
                        if (!sessionManager.getPreferencia("trip_id").equals("")){
                            // The driver id is appended as is inside the already encoded params
                            // value of the query string.
                            url = getString(R.string.reports_host) + "/u/0/reporting/19i0wOCmYYEGAsmqzUi1jxZSZgIuhkRuA/page/H6RVB?s=pv1vZ4X6rcY&params=%7B%22df4%22:%22include%25EE%2580%25801%25EE%2580%2580IN%25EE%2580%2580" + mDriverId + "%22%7D";
                            mLayoutSinConexion.setVisibility(View.GONE);
                            mWebViewEntregasATiempo.setVisibility(View.VISIBLE);
                            // Settings and the client are applied again on every call before
                            // loadUrl, so each resume reconfigures the same WebView.
                            mWebViewEntregasATiempo.getSettings().setDomStorageEnabled(true);
                            mWebViewEntregasATiempo.getSettings().setJavaScriptEnabled(true);
                            mWebViewEntregasATiempo.setWebViewClient(new WebViewClient() {

                                @Override
                                public void onReceivedError(WebView view, int errorCode,
                                                            String description, String failingUrl) {
                                    Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                                }

                                @TargetApi(android.os.Build.VERSION_CODES.M)
                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest req,
                                                            WebResourceError rerr) {
                                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                                }
                            });

                            mWebViewEntregasATiempo.loadUrl(url);
                        }else{
                            Toast.makeText(this, "No se ha detectado un viaje.", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(this, "No se ha podido obtener el ID del operador.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "No se ha podido obtener el ID del operador.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A network is present but the ping failed, which counts as offline.
                mLayoutSinConexion.setVisibility(View.VISIBLE);
                mWebViewEntregasATiempo.setVisibility(View.GONE);
            }
        } else {
            mLayoutSinConexion.setVisibility(View.VISIBLE);
            mWebViewEntregasATiempo.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the connectivity and trip checks repeat each time this screen
        // returns to the foreground. The ping runs in the background.
        WebScreenActivity.pingEnSegundoPlano(this::isOnlineNet, this::showWebView);
    }

    private void initializeComponents() {
        mWebViewEntregasATiempo = (WebView) findViewById(R.id.webViewEntregasATiempo);
        mBtnRefresh = (ImageButton) findViewById(R.id.btnRefreshLayout);
        mLayoutSinConexion = (LinearLayout) findViewById(R.id.linearLayoutSinConexion);
        mDriverId = sessionManager.getPreferencia("id_operador");
    }

}
