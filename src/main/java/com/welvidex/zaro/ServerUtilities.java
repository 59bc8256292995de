package com.welvidex.zaro;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registro del token de notificaciones push del teléfono en el servidor.
 */
public class ServerUtilities {

    /**
     * Envía el token con los datos del operador a serverUrl + "register.php", los mismos campos que
     * Notificaciones.postFCMToken. Se llama fuera del hilo principal.
     *
     * @param serverUrl la preferencia SERVER_URL, con "/" al final
     */
    public static void register(Context context, String regId, String imei, String nombre,
                                String telefono, String email, String serverUrl) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("regId", regId));
        params.add(new BasicNameValuePair("imei", imei));
        params.add(new BasicNameValuePair("nombre", nombre));
        params.add(new BasicNameValuePair("telefono", telefono));
        params.add(new BasicNameValuePair("email", email));

        String respuesta = CustomHttpClient.executeHttpPost(serverUrl + "register.php", params);
        Log.v("register", respuesta);
    }
}
