/*
 * Shows the gas stations along the current trip's route in a WebView, loaded from the session's
 * BASE_URL and trip_id. On each resume a ping runs through isOnlineNet, and its result is passed
 * to showWebView. showWebView also checks that the device has a connected network, and shows the
 * offline layout when either check fails. The refresh button starts a new instance of this screen
 * and finishes the current one, which repeats the checks.
 */
package com.welvidex.zaro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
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

/**
 * The web page or the offline layout is shown, never both, depending on the two connectivity
 * checks.
 */
public class GasStationsActivity extends AppCompatActivity {

    SessionManager session;

    WebView mWebViewGasStations;
    LinearLayout mLayoutSinConexion;
    private ImageButton mBtnRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_stations);

        session = new SessionManager(getApplicationContext());

        initializeComponents();

        setListeners();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeComponents() {
        mWebViewGasStations = findViewById(R.id.webViewGasStations);
        mBtnRefresh = findViewById(R.id.btnRefreshLayout);
        mLayoutSinConexion = findViewById(R.id.linearLayoutSinConexion);
    }

    /**
     * Validamos si hay internet o no
     * @return true - si hay internet
     *         y false - caso contrario
     */
    private boolean isNetDisponible() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = cm.getActiveNetworkInfo();

        // Only reports whether a network is connected, not whether it reaches the internet; the
        // ping in isOnlineNet covers that.
        return (actNetInfo != null && actNetInfo.isConnected());
    }

    /**
     * Returns true only when the ping exits with 0. Any exception, including an interrupted wait,
     * gives false.
     */
    public Boolean isOnlineNet() {

        Process p = null;
        try {
            // waitFor() blocks the calling thread (onResume's background task) until ping exits.
            // Exit code 0 means a reply was received.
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

    private void setListeners(){
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting through a new instance runs onCreate and onResume again, so both
                // checks and the page load run once more.
                Intent intent = new Intent(GasStationsActivity.this, GasStationsActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checks and the page load repeat on every resume; the ping runs in the background.
        WebScreenActivity.pingEnSegundoPlano(this::isOnlineNet, this::showWebView);
    }

    private void showWebView(boolean online) {

        // Both the local network check and the ping result must pass before the page is loaded.
        if(isNetDisponible()) {
            if (online) {
                mLayoutSinConexion.setVisibility(View.GONE);
                mWebViewGasStations.setVisibility(View.VISIBLE);

                String tripId = session.getPreferencia("trip_id");

                // DOM storage and JavaScript are enabled before loadUrl, and are set again on
                // every resume.
                mWebViewGasStations.getSettings().setDomStorageEnabled(true);
                mWebViewGasStations.getSettings().setJavaScriptEnabled(true);
                String url = session.getPreferencia("BASE_URL") + "/views/trc_route_gas_stations.php?tripId=" +tripId;

                // A new client replaces the previous one on each resume; its only job is to report
                // load errors.
                mWebViewGasStations.setWebViewClient(new WebViewClient(){

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // The error description is shown as a toast, and the WebView stays
                        // visible.
                        Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();

                    }

                    // Runs only on API 23 and later, where WebResourceError provides the code and
                    // description passed on.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        // Redirect to deprecated method, so you can use it in all SDK versions
                        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                    }

                });

                // The page loads again on every resume that passes both checks.
                mWebViewGasStations.loadUrl(url);
            } else {
                mWebViewGasStations.setVisibility(View.GONE);
                mLayoutSinConexion.setVisibility(View.VISIBLE);
            }
        }else {
            mWebViewGasStations.setVisibility(View.GONE);
            mLayoutSinConexion.setVisibility(View.VISIBLE);
        }

    }
}
