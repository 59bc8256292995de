package com.welvidex.zaro;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Lee un objeto JSON con un GET (la consulta ya viene en la URL).
 */
public class JSONParser {

    /**
     * @throws JSONException si el cuerpo no es un objeto JSON; una falla de red deja el cuerpo
     *                       vacío y termina también aquí
     */
    public JSONObject getJSONFromUrl(String url) throws JSONException {
        String json = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(url));
            if (response.getEntity() != null) {
                json = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (IOException e) {
            Log.e("JSONParser", "Error al leer " + url + ": " + e.toString());
        }
        return new JSONObject(json);
    }
}
