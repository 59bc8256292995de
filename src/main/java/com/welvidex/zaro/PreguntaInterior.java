/*
 * Shows one question, identified by the "id" Intent extra, loads it from the web service in the
 * background and lets the user answer it. onCreate binds the views and starts MyAsyncTaskInfo,
 * which fills titulo, fecha, respuesta and leido off the main thread and shows them in
 * onPostExecute. If the question is unread, that step also starts MyAsyncTaskLeida to mark it read
 * and reveals the comment box. The answer button runs MyAsyncTaskRespuesta, which posts the text
 * to the same update endpoint and closes the screen when the server replies "1".
 */
package com.welvidex.zaro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.LanviTra.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreguntaInterior extends  AppCompatActivity{

    /**
     * Shared by MyAsyncTaskLeida and MyAsyncTaskRespuesta, which both overwrite it with the
     * server's reply.
     */
    String response="";
    TextView lblTitulo;
    TextView lblFecha;
    TextView lblDescripcion;
    TextView lblRespuesta;
    MyAsyncTaskInfo dataInfo;

    Button btnContestar;
    Button btnConfirmar;

    EditText txtComentario;

    GPSTracker gps;

    SessionManager session;
    ProgressHUD mProgressHUD;

    String idRegistro = "";
    String titulo = "";
    String fecha = "";
    String descripcion = "";
    String leido = "";
    String idViaje ="";
    String requiereRespuesta = "";
    String respuesta="";
    /**
     * Set to 1 when the Intent carries a "tipo" extra, whatever its value; onBackPressed then
     * reopens MainActivity.
     */
    int tipo =0;

    LinearLayout layoutComentario;
    LinearLayout layoutRespuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow enabled here is handled by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.pregunta_interior);

        session = new SessionManager(this);
        final Intent localIntent = getIntent();
        if (localIntent != null) {
            // Trimmed so that stray whitespace does not reach the query string or the POST bodies
            // that carry this id.
            idRegistro = localIntent.getStringExtra("id").trim();
            if(localIntent.hasExtra("tipo")){
                tipo=1;
            }
        }

        layoutComentario = (LinearLayout)findViewById(R.id.layoutComentario);
        layoutRespuesta = (LinearLayout)findViewById(R.id.layoutRespuesta);

        txtComentario = (EditText)findViewById(R.id.txtComentario);

        btnContestar = (Button)findViewById(R.id.btnContestar);
        btnContestar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MyAsyncTaskRespuesta(PreguntaInterior.this).execute("");
            }
        });

        lblTitulo= (TextView) findViewById(R.id.lblTitulo);
        lblFecha= (TextView) findViewById(R.id.lblFecha);

        lblDescripcion= (TextView) findViewById(R.id.lblDescripcion);
        lblRespuesta= (TextView) findViewById(R.id.lblRespuesta);

        dataInfo = new MyAsyncTaskInfo(PreguntaInterior.this);
        dataInfo.execute("");
    }

    @Override
    public void onBackPressed(){
        this.finish();
        // finish only schedules the close, so MainActivity can still be started after it. This
        // happens only for screens opened with the "tipo" extra.
        if(tipo==1){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, is treated as back.
        onBackPressed();
        return true;
    }

    public class MyAsyncTaskInfo extends AsyncTask<String, Void, String> {

        JSONObject jObject;

        public MyAsyncTaskInfo(Activity activity) {

        }

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(PreguntaInterior.this, getResources().getString(R.string.cargando), false, false);
        }

        @Override
        protected String doInBackground(String... arg0) {

            JSONParser jParser = new JSONParser();
            try{
                // The LIGA_WS preference, the script name and the id are joined with no separator,
                // so the stored base must end with its own path separator.
                jObject = jParser.getJSONFromUrl(session.getPreferencia("LIGA_WS") + "tru_pregunta_json.php?id="+idRegistro);
                Log.v("test",jObject.toString());

                JSONArray jsonArray = jObject.getJSONArray("items");
                // Each item overwrites the same fields, so with several items only the last is
                // shown; with none, the fields keep their previous values, which start as empty
                // strings.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    titulo = c.getString("strPregunta");
                    // Always blank, since nothing from the item is read into it.
                    descripcion = "";
                    fecha = c.getString("fecha");
                    leido = c.getString("leido");
                    respuesta = c.getString("strRespuesta");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the views can be updated here from the fields that
            // doInBackground filled.
            mProgressHUD.dismiss();

            lblTitulo.setText(titulo);
            lblFecha.setText(fecha);
            lblDescripcion.setText(descripcion);
            lblRespuesta.setText(respuesta);

            // Unread question: mark it as read and let the user answer it
            if(leido.equals("0")) {
                // Started without waiting for a result; its reply is only stored in response.
                new MyAsyncTaskLeida(PreguntaInterior.this).execute("");
                layoutComentario.setVisibility(View.VISIBLE);
            }else{
                layoutComentario.setVisibility(View.GONE);
                layoutRespuesta.setVisibility(View.VISIBLE);
            }
        }
    }

    public class MyAsyncTaskLeida extends AsyncTask<String, Void, String> {
        public MyAsyncTaskLeida(Activity activity) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg0) {


            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("id",idRegistro));
            try
            {
                // Posts only the id, so the endpoint receives no respuesta parameter.
                response=  CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS")+"tru_preguntasUpdate.php", nameValuePairs);
                Log.v("value", response);
            }
            catch(Exception e)
            {
                Log.v("error", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            response=response.trim();
        }
    }

    public class MyAsyncTaskRespuesta extends AsyncTask<String, Void, String> {
        public MyAsyncTaskRespuesta(Activity activity) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg0) {

            // Cleared first, so an answer request that throws is no success left by the read marker.
            response = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("id",idRegistro));
            // Read from the EditText on the background thread; the text is sent as typed, even if
            // it is empty.
            nameValuePairs.add(new BasicNameValuePair("respuesta",txtComentario.getText().toString()));
            try
            {
                response=  CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS")+"tru_preguntasUpdate.php", nameValuePairs);
                Log.v("test", response);
            }
            catch(Exception e)
            {
                Log.v("error", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            response=response.trim();

            // Only an exact "1" after trimming counts as success. Any other reply, or the empty
            // value left by a failed request, keeps the screen open with no message.
            if(response.equals("1")){
                onBackPressed();
            }
        }
    }
}
