package com.welvidex.zaro;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/**
 * Envía formularios (application/x-www-form-urlencoded, UTF-8) a los scripts del servidor.
 */
public class CustomHttpClient {

    /**
     * Hace un POST con los campos dados.
     *
     * @return el cuerpo de la respuesta como texto, sea cual sea el código HTTP ("" si no trae cuerpo)
     */
    public static String executeHttpPost(String url, List<NameValuePair> postParameters) throws IOException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        HttpEntity entity = response.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }
}
