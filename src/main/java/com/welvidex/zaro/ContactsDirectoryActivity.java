package com.welvidex.zaro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the contacts directory page in a WebView, or an offline layout when no connection is
 * found.
 */
public class ContactsDirectoryActivity extends AppCompatActivity {

    WebView contactsDirectoryWV;
    SessionManager session;
    LinearLayout mLayoutSinConexion;
    ImageButton mBtnRefreshLayout;

// Inicialización de la clase, seteo de sesión, declaración de componentes y configuración de listeners
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_directory);

        session = new SessionManager(getBaseContext());
        initializeComponents();
        setListeners();
    }
// Declaración de componentes
    private void initializeComponents() {
        contactsDirectoryWV = (WebView) findViewById(R.id.contactsDirectoryWebView);
        mLayoutSinConexion = (LinearLayout)findViewById(R.id.linearLayoutSinConexion);
        mBtnRefreshLayout = (ImageButton)findViewById(R.id.btnRefreshLayout);

    }
// Configuración de los listeners
    private void setListeners() {
        // Retrying recreates the activity instead of reloading in place, because showWebView never
        // makes the WebView visible again once it is hidden.
        mBtnRefreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsDirectoryActivity.this, ContactsDirectoryActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs every time the activity returns to the foreground, so the connectivity checks and
        // the page load repeat each time. The ping runs in the background.
        WebScreenActivity.pingEnSegundoPlano(this::isOnlineNet, this::showWebView);
    }

// Loads the contacts directory page into the webview, or shows the offline layout
    private void showWebView(boolean online)
    {
        String contactsUrl;

        if (isNetDisponible()) {

            if (online) {

                String apiKey = "YOUR_API_KEY";

                String endPointUrl = "/views/trc_contact_directory.php?apiKey=".
                        concat(apiKey.trim());

                // BASE_URL must not end in "/", since the endpoint path already starts with one.
                contactsUrl = session.getPreferencia("BASE_URL").concat(endPointUrl);

                // 1. Activate the features of the WebView.
                contactsDirectoryWV.getSettings().setDomStorageEnabled(true);
                contactsDirectoryWV.getSettings().setJavaScriptEnabled(true);

                contactsDirectoryWV.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                        // Handle the error

                        Toast.makeText(getApplicationContext(),
                                description, Toast.LENGTH_SHORT).show();
                    }

                    // From API 23 this overload is the one called; forwarding it keeps a single
                    // toast path for every SDK level.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        // Redirect to deprecated method, so you can use it in all SDK versions
                        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                    }
                });

                contactsDirectoryWV.loadUrl(contactsUrl);
            }
            else {
                contactsDirectoryWV.setVisibility(View.GONE);
                mLayoutSinConexion.setVisibility(View.VISIBLE);
            }
        }
        else {
            contactsDirectoryWV.setVisibility(View.GONE);
            mLayoutSinConexion.setVisibility(View.VISIBLE);
        }
    }

// Asks if the device has an active network connection
    private boolean isNetDisponible() {

        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = cm.getActiveNetworkInfo();

        // A connected interface does not prove Internet access; isOnlineNet checks that
        // separately.
        return (actNetInfo != null && actNetInfo.isConnected());
    }
// Ping test to determine if the device has Internet connectivity
    public Boolean isOnlineNet() {

        Process p = null;
        try {
            // Exit code 0 means at least one echo reply came back. waitFor blocks the calling
            // thread (onResume's background task) until ping ends, and any exception counts as
            // offline.
            p = Runtime.getRuntime().exec("ping -c 1 " + getString(R.string.ping_host));
            int val = p.waitFor();
            return (val == 0);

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
}
