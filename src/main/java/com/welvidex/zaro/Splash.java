package com.welvidex.zaro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

import cloudpush.CloudPush;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Launcher. Stores the server settings and the Google account email, starts the always-on service,
 * refreshes the driver's profile, checks for a new version, then opens Registrate until the driver
 * has registered, else MainActivity. Also receives the scanned PDF that CruceFoto asked for.
 */
public class Splash extends BaseUpdates {

    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);

        // A PDF the scanner app hands back (opened from CruceFoto, which set fotoDeDonde "3") is
        // copied to a file that goes on to CruceFoto as its pdfPath.
        Uri pdf = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (pdf != null && session.getPreferencia("fotoDeDonde").equals("3")) {
            session.crearPreferencia("fotoDeDonde", "");
            File copia = new File(getCacheDir(), pdf.getLastPathSegment());
            try (InputStream in = getContentResolver().openInputStream(pdf); OutputStream out = new FileOutputStream(copia)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                startActivity(new Intent(this, CruceFoto.class).putExtra("pdfPath", copia.getPath()));
            } catch (Exception ex) {
                Log.e("Error pdf", String.valueOf(ex.getMessage()));
            }
            finish();
            return;
        }

        // Settings already stored (e.g. pointed elsewhere) are kept.
        guardarSiFalta("BASE_URL", R.string.base_url);
        guardarSiFalta("LIGA_WS", R.string.liga_ws);
        guardarSiFalta("SERVER_URL", R.string.server_url);

        Account[] cuentas = AccountManager.get(this).getAccountsByType("com.google");
        if (cuentas.length > 0) {
            session.crearPreferencia("correo_cuenta_google", cuentas[0].name);
        }

        // The channels the always-on service's notification and AlarmReceiver's reminder post on.
        NotificationManagerCompat canales = NotificationManagerCompat.from(this);
        canales.createNotificationChannel(new NotificationChannelCompat.Builder("ZARO_DEMON", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build());
        canales.createNotificationChannel(new NotificationChannelCompat.Builder("ZARO_RECORDATORIO", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Recordatorios").build());
        startService(new Intent(this, MainNotificationService.class));
        CloudPush.start(this);

        new getIdOperador().execute();
    }

    private void guardarSiFalta(String llave, int recurso) {
        if (!session.existePreferencia(llave)) {
            session.crearPreferencia(llave, getString(recurso));
        }
    }

    private void abrirSiguiente() {
        Class<?> siguiente = session.getPreferencia("registrado").equals("si") ? MainActivity.class : Registrate.class;
        startActivity(new Intent(this, siguiente));
        finish();
    }

    /**
     * Stores the driver's profile looked up by the Google account email, as
     * Notificaciones.getIdOperador does; then runs the version check.
     */
    class getIdOperador extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpPost post = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/drivers/GetDriverId.php?email="
                        + URLEncoder.encode(session.getPreferencia("correo_cuenta_google"), "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(post);
                GetIdOperadorModel model = new Gson().fromJson(EntityUtils.toString(response.getEntity()), GetIdOperadorModel.class);

                // Without data (unknown email) the stored profile stays as it is.
                if (model != null && model.getData() != null) {
                    GetIdOperadorModel.Data data = model.getData();
                    session.crearPreferencia("id_operador", data.getIntIdChofer());
                    session.crearPreferencia("tipo_operador", data.getIntSucursal());
                    session.crearPreferencia("nombre_operador", data.getStrNombreChofer());
                    session.crearPreferencia("app_operador", data.getStrApellidoPaterno());
                    session.crearPreferencia("apm_operador", data.getStrApellidoMaterno());
                    session.crearPreferencia("correo_operador", data.getStrCorreoChofer());
                    session.crearPreferencia("numero_camion", data.getStrCamion());
                    session.crearPreferencia("telefono", data.getStrTelefono());
                }
            } catch (Exception ex) {
                Log.e("Error getIdOperador", String.valueOf(ex.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            new revisarVersion().execute();
        }
    }

    /** A newer version than this one (R.string.version) keeps the update dialog, else go on. */
    class revisarVersion extends getAppUpdates {

        @Override
        protected void onPostExecute(GetAppUpdatesModel result) {
            super.onPostExecute(result);
            if (result != null && esMasNueva(result.getData().getVersion(), getString(R.string.version))) {
                createDialog(Splash.this);
            } else {
                abrirSiguiente();
            }
        }
    }

    /** Compares dotted version numbers ("1.10" is newer than "1.9"). */
    static boolean esMasNueva(String servidor, String actual) {
        if (servidor == null) {
            return false;
        }
        String[] a = servidor.split("\\."), b = actual.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
