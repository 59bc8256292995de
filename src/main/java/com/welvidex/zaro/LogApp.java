/*
 * Sends one log record to the server off the UI thread. execute() runs task(), which posts
 * respuesta, parametros and archivo as form fields to url + "tru_log.php" through
 * CustomHttpClient. The outcome is reduced to "ok" or "err", which onPostExecute ignores. The
 * reply text stays in response.
 */
package com.welvidex.zaro;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogApp extends AsyncTask<String, String, String>{
    String respuesta;
    String parametros;
    String archivo;
    String url;
    String response="";

    public LogApp(String respuesta, String parametros, String archivo, String url) {
        this.respuesta = respuesta;
        this.parametros = parametros;
        this.archivo = archivo;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... strings) {
        // The varargs passed to execute() are not read; the data comes only from the constructor.
        if(task())
        {
            return "ok";
        }
        else
        {
            return "err";
        }
    }

    @Override
    protected void onPostExecute(String s) {

    }

    @Override
    protected void onCancelled() {

    }
    public  boolean task()
    {   ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // String.valueOf turns a null respuesta or archivo into the text "null", while parametros
        // is added as it is.
        nameValuePairs.add(new BasicNameValuePair("respuesta",String.valueOf(this.respuesta)));
        nameValuePairs.add(new BasicNameValuePair("parametros", this.parametros));
        nameValuePairs.add(new BasicNameValuePair("archivo",String.valueOf(this.archivo)));
        try {
            // url is used as a plain prefix, so nothing is inserted between it and the file name.
            response = CustomHttpClient.executeHttpPost(url+"tru_log.php", nameValuePairs);
            return true;
        } catch (Exception e1) {
            Log.v("error",e1.toString());
            return false;
        }
    }
}
