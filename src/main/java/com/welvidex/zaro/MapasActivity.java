/*
 * Shows the route map of the current trip in a WebView. Each onResume pings the configured host
 * off the UI thread and hands the result to showWebView. The map page for the stored trip_id loads
 * only when a network is active and the ping succeeded. Otherwise the no-connection layout is
 * shown, and its refresh button restarts the activity, which repeats the whole check.
 */
package com.welvidex.zaro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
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

public class MapasActivity extends AppCompatActivity {

    private LinearLayout mLayoutSinConexion;
    private ImageButton mBtnRefresh;
    private WebView mWebViewMapas;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapas);

        session = new SessionManager(getApplicationContext());

        initializeComponents();
        setListeners();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The map reloads on every resume, including a return from another screen. The ping runs
        // in the background.
        WebScreenActivity.pingEnSegundoPlano(this::isOnlineNet, this::showWebView);
    }

    /**
     * True only when an active network exists and reports itself connected. It says nothing about
     * reaching the host; isOnlineNet checks that.
     */
    private boolean isNetDisponible() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo actNetInfo = cm.getActiveNetworkInfo();

        return actNetInfo != null && actNetInfo.isConnected();

    }

    public Boolean isOnlineNet() {

        Process p = null;
        try {
            // Blocks the calling thread (onResume's background task) until one ping finishes.
            // Exit code 0 means a reply came back. Any exception gives false.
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

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like the back button and returns to the previous screen.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeComponents() {
        mBtnRefresh = (ImageButton) findViewById(R.id.btnRefreshLayout);
        mLayoutSinConexion = (LinearLayout) findViewById(R.id.linearLayoutSinConexion);
        mWebViewMapas = (WebView) findViewById(R.id.webViewMapas);
    }

    private void setListeners() {
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a fresh copy and finishing this one runs onCreate and onResume again,
                // so the check and the load start over.
                Intent in = new Intent(MapasActivity.this, MapasActivity.class);
                startActivity(in);
                finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView(boolean online) {

        // The id is read before the checks but used only on the online path. For example, tripId
        // "42" gives BASE_URL + "/views/trc_route_map.php?tripId=42".
        String tripId = session.getPreferencia("trip_id");

        if (isNetDisponible()) {
            if (online) {
                mWebViewMapas.setVisibility(View.VISIBLE);
                mLayoutSinConexion.setVisibility(View.GONE);

                // JavaScript and DOM storage are turned on before the load so the page can use
                // them.
                mWebViewMapas.getSettings().setDomStorageEnabled(true);
                mWebViewMapas.getSettings().setJavaScriptEnabled(true);

                String url = session.getPreferencia("BASE_URL") +"/views/trc_route_map.php?tripId=" + tripId;

                // Each load error shows its description as a short toast, and the WebView stays
                // visible. The newer callback passes its code, description and URL to the older
                // one, so both callbacks show the same toast.
                mWebViewMapas.setWebViewClient(new WebViewClient() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                    }
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        // Redirect to deprecated method, so you can use it in all SDK versions
                        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                    }
                });

                mWebViewMapas.loadUrl(url);
            } else {
                // A failed ping and a missing network both end in the same no-connection view.
                mLayoutSinConexion.setVisibility(View.VISIBLE);
                mWebViewMapas.setVisibility(View.GONE);
            }
        } else {
            mLayoutSinConexion.setVisibility(View.VISIBLE);
            mWebViewMapas.setVisibility(View.GONE);
        }
    }
}
