/*
 * Shows the driving directions page for the current trip in a WebView, or a no-connection panel
 * when the device is offline. Each resume starts a background check with isOnlineNet as the probe
 * and showWebView as the callback that receives its result. showWebView then also asks the system
 * for an active network, so both checks must pass before the page loads. The page address is built
 * from the session's BASE_URL and trip_id values, and the refresh button restarts the screen so
 * the same check runs again.
 */
package com.welvidex.zaro;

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

public class DrivingDirectionsActivity extends AppCompatActivity {
    private WebView mWebViewDrivingDirections;
    private LinearLayout mLinearLayoutSinConexion;
    private ImageButton mBtnRefresh;
    /**
     * Session preferences; BASE_URL and trip_id are read from here each time the page is built.
     */
    private SessionManager session;
    /**
     * Last page address built by showWebView; it stays null until a load is attempted with a
     * non-empty trip_id.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving_directions);
        session = new SessionManager(getApplicationContext());

        initializeComponents();
        setListeners();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is rebuilt on every resume, so connectivity is checked again (the ping in the
        // background) and the page reloads each time the screen returns.
        WebScreenActivity.pingEnSegundoPlano(this::isOnlineNet, this::showWebView);
    }


    @Override
    public boolean onOptionsItemSelected (@NonNull MenuItem item) {
        // The up arrow acts like back, and the call still falls through to super afterwards.
        switch (item.getItemId()) {
            case android.R.id.home: onBackPressed(); break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports only whether the system sees an active, connected network and returns false when
     * there is none; it does not prove a host can be reached, which isOnlineNet checks separately.
     */
    private boolean isNetDisponible() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();

        return (actNetInfo != null && actNetInfo.isConnected());
    }

    /**
     * Runs a single ping and treats exit code 0 as online. Any exception, including an interrupted
     * wait, counts as offline. The calling thread (onResume's background task) blocks until ping
     * exits.
     */
    public Boolean isOnlineNet() {

        Process p = null;
        try {
            // The host comes from the ping_host string resource, and -c 1 sends a single packet,
            // so the wait ends after one reply or failure.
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

    private void initializeComponents() {
        mBtnRefresh = findViewById(R.id.btnRefreshLayout);
        mWebViewDrivingDirections = findViewById(R.id.webViewDrivingDirections);
        mLinearLayoutSinConexion = findViewById(R.id.linearLayoutSinConexion);
    }

    private void setListeners() {
        // Starting a fresh copy of this screen and finishing the current one runs onCreate and
        // onResume again, so the connectivity check and page load start over.
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrivingDirectionsActivity.this, DrivingDirectionsActivity.class);
                startActivity(intent);
                DrivingDirectionsActivity.this.finish();
            }
        });
    }

    /**
     * Loads the page only when both the system network check and the ping result pass, and either
     * failure shows the no-connection panel instead. When the device is online but trip_id is
     * empty, neither view's visibility is changed, so the screen keeps whatever the layout or an
     * earlier call left.
     */
    private void showWebView(boolean online) {
        if (isNetDisponible()) {
            if (online) {
                if (!session.getPreferencia("trip_id").equals("")) {
                    mLinearLayoutSinConexion.setVisibility(View.GONE);
                    mWebViewDrivingDirections.setVisibility(View.VISIBLE);
                    String tripId = session.getPreferencia("trip_id");
                    // For a trip_id of 42 the address is BASE_URL followed by
                    // /views/trc_route_driving_directions.php?tripId=42/.
                    url = session.getPreferencia("BASE_URL")+"/views/trc_route_driving_directions.php?tripId="+tripId+"/";
                    // The settings and client are applied before loadUrl so that the first load
                    // already uses them.
                    mWebViewDrivingDirections.getSettings().setDomStorageEnabled(true);
                    mWebViewDrivingDirections.getSettings().setJavaScriptEnabled(true);
                    mWebViewDrivingDirections.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // A load error shows the WebView's description as a short toast, and
                            // the WebView stays visible.
                            Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                        }

                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                            // Redirect to deprecated method, so you can use it in all SDK versions
                            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                        }
                    });
                    mWebViewDrivingDirections.loadUrl(url);
                }
            } else {
                mLinearLayoutSinConexion.setVisibility(View.VISIBLE);
                mWebViewDrivingDirections.setVisibility(View.GONE);
            }
        } else {
            mLinearLayoutSinConexion.setVisibility(View.VISIBLE);
            mWebViewDrivingDirections.setVisibility(View.GONE);
        }
    }
}
