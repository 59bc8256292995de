package com.welvidex.zaro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base de las pantallas web del menú: muestra BASE_URL + "/views/" + page() + "?driverId=" +
 * id_operador en un WebView, o el panel sin conexión con su botón de recargar.
 */
public abstract class WebScreenActivity extends AppCompatActivity {

    /** Página de /views/ que muestra la pantalla, p. ej. "trc_stays.php". */
    protected abstract String page();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_directory);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.btnRefreshLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPagina(WebScreenActivity.this, getWindow().getDecorView(), page());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mostrarPagina(this, getWindow().getDecorView(), page());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Carga la página del operador en el WebView de root, o muestra el panel sin conexión si no hay
     * red o no responde el ping (que corre en segundo plano). También la usan los fragments
     * (WebScreenFragment).
     */
    static void mostrarPagina(final Context context, View root, final String page) {
        final WebView webView = (WebView) root.findViewById(R.id.contactsDirectoryWebView);
        final View sinConexion = root.findViewById(R.id.linearLayoutSinConexion);

        pingEnSegundoPlano(() -> isOnline(context), online -> {
            if (!online) {
                webView.setVisibility(View.GONE);
                sinConexion.setVisibility(View.VISIBLE);
                return;
            }
            sinConexion.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            SessionManager session = new SessionManager(context);
            String url = session.getPreferencia("BASE_URL") + "/views/" + page
                    + "?driverId=" + session.getPreferencia("id_operador");

            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(context.getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                }
            });
            webView.loadUrl(url);
        });
    }

    /** El ping de una pantalla, que corre en segundo plano. */
    interface Ping {
        boolean responde();
    }

    /** Lo que una pantalla hace con la respuesta del ping, en el hilo principal. */
    interface Respuesta {
        void mostrar(boolean online);
    }

    /** Corre el ping en segundo plano y entrega su respuesta en el hilo principal. */
    static void pingEnSegundoPlano(final Ping ping, final Respuesta respuesta) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ping.responde();
            }

            @Override
            protected void onPostExecute(Boolean online) {
                respuesta.mostrar(online);
            }
        }.execute();
    }

    /** Red activa y un ping (exit code 0) al host de la cadena ping_host. */
    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = cm.getActiveNetworkInfo();
        if (actNetInfo == null || !actNetInfo.isConnected()) {
            return false;
        }
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ping -c 1 " + context.getString(R.string.ping_host));
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // destroy() también cierra los flujos del proceso.
            if (p != null) {
                p.destroy();
            }
        }
    }
}
