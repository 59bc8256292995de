/*
 * Lets the driver view and set the estimated arrival date and time of the current trip. On
 * creation the getEta task downloads the stored value, fills the date and time fields, and turns
 * off saving when the server reports the value was already updated. The date picker writes
 * fechaCompromiso as yyyy-MM-dd and clears the time field. The clock icon opens the time picker
 * only once a date is shown, and on today's date it rejects a past time. Saving asks for
 * confirmation, then the postEta task sends fechaCompromiso and horaCompromiso joined as
 * yyyy-MM-ddTHH:mm:ss with the trip and driver ids. Both tasks share mProgressHUD and the two date
 * strings.
 */
package com.welvidex.zaro;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.LanviTra.ProgressHUD;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EtaActivity extends AppCompatActivity {

    /**
     * Zero prefix added to an hour or minute below 10 when building horaCompromiso.
     */
    private static final String CERO = "0";
    /**
     * Separator between hour, minute and seconds in horaCompromiso, giving HH:mm:ss.
     */
    private static final String DOS_PUNTOS = ":";

    //Calendario para obtener fecha & hora
    public final Calendar c = Calendar.getInstance();

    //Variables para obtener la hora
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    /**
     * hora and minuto are read once, when the activity instance is created. The time picker opens
     * on them each time, so later opens still start at that creation-time hour and minute.
     */
    final int minuto = c.get(Calendar.MINUTE);

    // Variables para obtener la fecha
    int currentDay = c.get(Calendar.DAY_OF_MONTH);
    /**
     * currentMonth is zero-based like Calendar.MONTH; showDatePickerDialog adds one. None of these
     * three fields changes after a date is picked.
     */
    int currentMonth = c.get(Calendar.MONTH);
    int currentYear = c.get(Calendar.YEAR);

    /**
     * Assigned in each task's onPreExecute and dismissed in its onPostExecute.
     */
    ProgressHUD mProgressHUD;

    /**
     * fechaCompromiso holds yyyy-MM-dd and horaCompromiso holds HH:mm:ss. Either picker or a
     * successful getEta sets them, and postEta joins them with a "T".
     */
    String fechaCompromiso, horaCompromiso;

    EditText mEdtFecha, mEdtHora;
    /**
     * Two-digit day and month from the last date picked; they start as "00".
     */
    String dia = "00", mes = "00";

    SessionManager session;

    /**
     * Parsed from the POST response; onPostExecute reads its message when the save fails.
     */
    SaveEtaModel mSaveEtaModel;

    /**
     * Parsed from the GET response; onPostExecute takes the ETA string and the updated flag from
     * its data.
     */
    GetEtaModel mGetEtaModel;

    private ImageView mImgFecha, mImgHora;

    private Button mBtnSaveDate;

    TextView mTvNoUpdateMessage;

    /**
     * Read from the session in getEta.onPreExecute, then placed in the GET query string in
     * doInBackground.
     */
    String mDriverId, mTripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eta);
        session = new SessionManager(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before setListeners, which attaches listeners to the views found here.
        initializeComponents();
        setListeners();

        // The download runs in the background; the fields are filled in onPostExecute, on the
        // main thread.
        new getEta().execute();

    }

    private void initializeComponents() {
        mEdtFecha = findViewById(R.id.edt_fechaEta);
        mEdtHora = findViewById(R.id.edt_horaEta);
        mImgFecha  = findViewById(R.id.imgCalendario);
        mImgHora = findViewById(R.id.img_relojEta);
        mBtnSaveDate = findViewById(R.id.btnGuardarEta);
        mTvNoUpdateMessage = findViewById(R.id.tv_messageNoUpdate);
    }

    private void setListeners() {
        mImgHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A date must be shown first, because the time picker's listener parses
                // fechaCompromiso to decide whether past times are rejected.
                if(!(mEdtFecha.getText().toString()).equals(""))
                    obtenerHora();
                else
                    Toast.makeText(EtaActivity.this, "Primero debes ingresar la fecha.", Toast.LENGTH_SHORT).show();
            }
        });

        mImgFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // Tapping the time text does nothing; a time is picked only through the clock icon.
        mEdtHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mBtnSaveDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must hold text. The dialog warns that the date can be changed only
                // once; "Guardar" starts postEta and "Cancelar" only closes the dialog.
                if(!(mEdtFecha.getText().toString()).equals("") && !(mEdtHora.getText().toString()).equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(EtaActivity.this);

                    builder.setTitle("Advertencia")
                            .setMessage("Estás seguro de que la fecha que has proporcionado es correcta? Ten en cuenta que solo podrás modificarla una vez.")
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // postEta reads fechaCompromiso and horaCompromiso when it runs,
                                // so it sends whatever the pickers or getEta last stored.
                                new postEta().execute();
                            }
                            })
                        .setIcon(R.drawable.advertencia);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();


                }else{
                    Toast.makeText(EtaActivity.this, "Verifica que no haya campos vacíos", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            // finish() follows onBackPressed() so the activity also closes when back handling does
            // not close it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    // Método para obtener la hora
    private void obtenerHora(){

        // The listener stores the 24-hour value for the server and shows a 12-hour value in the
        // field. Example: 13:30 shows "01:30 pm" and stores "13:30:00"; 0:05 shows "12:05 am" and
        // stores "00:05:00". The last argument, false, opens the dialog in 12-hour mode.
        TimePickerDialog recogerHora = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                //Formateo la hora obtenida: antepone el 0 si son menores de 10
                String horaFormateada =  (hourOfDay < 10)? CERO + hourOfDay : String.valueOf(hourOfDay);
                //Formateo el minuto obtenido: antepone el 0 si son menores de 10
                String minutoFormateado = (minute < 10)? CERO + minute:String.valueOf(minute);

                Calendar mCalendar = Calendar.getInstance();
                Calendar mCalendarFecha = Calendar.getInstance();
                // Reads the year, month and day from the fixed positions of yyyy-MM-dd: characters
                // 0–4, 5–7 and 8–10. One is subtracted from the month because Calendar months are
                // zero-based.
                mCalendarFecha.set(Integer.valueOf(fechaCompromiso.substring(0,4)), Integer.valueOf(fechaCompromiso.substring(5,7)) -1, Integer.valueOf(fechaCompromiso.substring(8,10)));
                // Year and day of the year, so the two ints match only on the same date.
                int fechaActual = mCalendar.get(Calendar.YEAR) * 1000 + mCalendar.get(Calendar.DAY_OF_YEAR);
                // This local int hides the field fechaCompromiso for the rest of the listener.
                // DAY_OF_YEAR is at most 366, so year*1000+day never overlaps: day 45 of a year
                // gives year*1000+45.
                int fechaCompromiso = mCalendarFecha.get(Calendar.YEAR) * 1000 + mCalendarFecha.get(Calendar.DAY_OF_YEAR);
                //Obtengo el AM o PM
                String AM_PM = "pm";

                // On today's date, a time earlier than now is rejected. For any other date, every
                // time is accepted.
                if(fechaActual == fechaCompromiso){
                    // Only the hour and minute of calendarInicial are replaced. The rest is
                    // today's date and current time, so an earlier minute of today compares below
                    // calendarActual and is rejected.
                    Calendar calendarInicial = Calendar.getInstance();
                    Calendar calendarActual = Calendar.getInstance();
                    calendarInicial.set(Calendar.HOUR_OF_DAY,hourOfDay);
                    calendarInicial.set(Calendar.MINUTE,minute);

                    if(calendarInicial.getTimeInMillis() >= calendarActual.getTimeInMillis()){
                        if (hourOfDay < 12) {
                            AM_PM = "am";
                        }
                        //Mostramos la hora en formato de 12 horas con AM o PM
                        int horaMostrar = hourOfDay%12;
                        // hourOfDay%12 turns both 0 and 12 into 0, which is shown as 12. So 0
                        // becomes "12 am" and 12 becomes "12 pm".
                        horaMostrar = (horaMostrar == 0)?12:horaMostrar;
                        mEdtHora.setText(String.format("%02d:%02d %s", horaMostrar, minute, AM_PM));
                        // Set only for an accepted time. A rejected time leaves both the field and
                        // the last horaCompromiso unchanged.
                        horaCompromiso = horaFormateada + DOS_PUNTOS + minutoFormateado + DOS_PUNTOS + "00";

                    }else{
                        Toast.makeText(getApplicationContext(), "No puedes agregar un horario que ya pasó.", Toast.LENGTH_LONG).show();
                    }

                }else{
                    Calendar calendarInicial = Calendar.getInstance();
                    calendarInicial.set(Calendar.HOUR_OF_DAY,hourOfDay);
                    calendarInicial.set(Calendar.MINUTE,minute);

                    if (hourOfDay < 12) {
                        AM_PM = "am";
                    }
                    //Mostramos la hora en formato de 12 horas con AM o PM
                    int horaMostrar = hourOfDay%12;
                    // Same 12-hour conversion as on today's date, but any time of another date is
                    // accepted.
                    horaMostrar = (horaMostrar == 0)?12:horaMostrar;
                    mEdtHora.setText(String.format("%02d:%02d %s", horaMostrar, minute, AM_PM));
                    horaCompromiso = horaFormateada + DOS_PUNTOS + minutoFormateado + DOS_PUNTOS + "00";

                }

            }
        }, hora, minuto, false);

        recogerHora.show();

    }

    private void showDatePickerDialog() {

        String diaActual;
        String mesCorrecto;

        // currentMonth is zero-based, so values below 9 become months 1–9 and need a leading zero.
        // Example: 8 becomes "09" and 9 becomes "10".
        if(currentMonth < 9){
            mesCorrecto = "0" + (currentMonth+1);
        }else{
            mesCorrecto = String.valueOf(currentMonth+1);
        }

        String anioCorrecto = String.valueOf(currentYear);

        if(currentDay < 10){
            diaActual = "0" + currentDay;
        }else{
            diaActual = String.valueOf(currentDay);
        }

        // The creation date, formatted as dd/MM/yyyy, is handed to DatePickerFragment.newInstance
        // together with the listener below.
        String mDateSelected = diaActual + "/" + mesCorrecto + "/" + anioCorrecto;

        DatePickerFragment newFragment = DatePickerFragment.newInstance(mDateSelected, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {


                String diaFormateado = String.valueOf(dayOfMonth);
                String mesformateado = "0";

                // Month is zero-based here too: month 2 becomes "03" and month 11 becomes "12". A
                // one-digit day such as 7 becomes "07".
                if(month < 9){
                    mesformateado = "0" + (month+1);
                    mes = mesformateado;
                }else{
                    mesformateado = String.valueOf(month + 1);
                    mes = mesformateado;
                }

                if(diaFormateado.length() == 1){
                    diaFormateado = "0" + dayOfMonth;
                    dia = diaFormateado;
                }else{
                    diaFormateado = String.valueOf(dayOfMonth);
                    dia = diaFormateado;
                }

                // Muestro la fecha con el formato deseado
                String fecha = year + "-" + mes + "-" + dia;
                mEdtFecha.setText(fecha);
                // fechaCompromiso always takes the yyyy-MM-dd form, which the fixed positions
                // parsed in the time picker depend on.
                fechaCompromiso = fecha;
                // The time is cleared because the past-time check depended on the old date. The
                // save check then requires the time to be picked again.
                mEdtHora.setText("");
            }
        });

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Sends the chosen ETA to the server in the background and reports the outcome in a toast.
     */
    class postEta extends AsyncTask<Void, Void, Boolean> {

       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           mProgressHUD = ProgressHUD.show(EtaActivity.this,getResources().getString(R.string.cargando), false, false);
       }

       @Override
       protected Boolean doInBackground(Void... args) {

           try{
               Gson gson = new Gson();
               JSONObject parametros = new JSONObject();
               // Joined as yyyy-MM-ddTHH:mm:ss, for example a stored time "13:30:00" after the
               // date and a "T".
               parametros.put("date", fechaCompromiso + "T" + horaCompromiso );
               parametros.put("tripId",session.getPreferencia("trip_id") );
               parametros.put("driverId", session.getPreferencia("id_operador"));

               // The endpoint is built from the BASE_URL stored in the session.
               HttpPost post = new HttpPost( session.getPreferencia("BASE_URL") + "/api/v1/trips/driver/eta.php");

               try {
                   // The JSON body is encoded as UTF-8. Each step below logs its own failure and
                   // returns false, so onPostExecute always receives a value.
                   post.setEntity(new StringEntity(parametros.toString(), "UTF-8"));
               } catch (Exception exception) {
                   Log.e("Error", exception.getMessage());
                   return false;
               }

               post.setHeader("x-api-key", "YOUR_API_KEY");
               post.setHeader("Content-Type", "application/json");
               HttpClient httpClient = new DefaultHttpClient();
               HttpResponse httpResponse;

               try{
                   httpResponse = httpClient.execute(post);
               } catch (Exception ex) {
                   Log.e("Error", ex.getMessage());
                   return false;
               }

               HttpEntity entity = httpResponse.getEntity();
               String result;

               try {
                   result = EntityUtils.toString(entity);
               } catch (Exception ex) {
                   Log.e("Error", ex.getMessage());
                   return false;
               }
               try {
                   mSaveEtaModel = gson.fromJson(result, SaveEtaModel.class);
               } catch (Exception ex) {
                   Log.e("Error", ex.getMessage());
                   return false;
               }
               Log.w("Resultado", result);

               if(mSaveEtaModel != null){
                   // Success means only that a parsed response has code 200. Gson returns null for
                   // an empty body, which gives false.
                   return (mSaveEtaModel.getCode() == 200);
               }else{
                   return false;
               }
           }catch(Exception ex){
               // Catches what the inner blocks do not, such as JSONException from put, and falls
               // through to return false.
               ex.printStackTrace();

           }
           return false;
       }

       @Override
           protected void onPostExecute(Boolean success) {
               super.onPostExecute(success);

               if(success){
                   Toast.makeText(EtaActivity.this, "La información fue almacenada exitosamente", Toast.LENGTH_SHORT).show();

               }else{
                   // On failure, the server's message is shown when a response was parsed and it
                   // has one; otherwise a generic error is shown.
                   if(mSaveEtaModel != null) {
                       if (mSaveEtaModel.getMessage() != null) {
                           Toast.makeText(EtaActivity.this, mSaveEtaModel.getMessage(), Toast.LENGTH_SHORT).show();
                       }else{
                           Toast.makeText(EtaActivity.this, "ERROR. Verifica que la información proporcionada sea correcta", Toast.LENGTH_SHORT).show();
                       }
                   }else{
                       Toast.makeText(EtaActivity.this, "ERROR. Verifica que la información proporcionada sea correcta", Toast.LENGTH_SHORT).show();
                   }

               }

               // The progress overlay is dismissed after the toast, whatever the outcome.
               mProgressHUD.dismiss();

     }
    }

    /**
     * Downloads the trip's stored ETA and fills the form, or turns off saving once the allowed
     * update was used.
     */
    class getEta extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHUD = ProgressHUD.show(EtaActivity.this,getResources().getString(R.string.cargando),false,false);
            // The ids are read here on the main thread, before doInBackground builds the URL from
            // them.
            mDriverId = session.getPreferencia("id_operador");
            mTripId = session.getPreferencia("trip_id");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try{
                // driverId and tripId are appended to the query string as they are.
                HttpGet get = new HttpGet(session.getPreferencia("BASE_URL") +"/api/v1/trips/driver/get.eta.php?driverId=" + mDriverId+ "&tripId=" + mTripId );
                get.setHeader("x-api-key", "YOUR_API_KEY");

                HttpClient objHttpClient = new DefaultHttpClient();

                HttpResponse objHttpResponse;

                try {
                    objHttpResponse = objHttpClient.execute(get);
                } catch (Exception e1) {
                    Log.e("Error", e1.getMessage());
                    return false;
                }

                HttpEntity resEntityGet = null;

                // resEntityGet stays null when there is no response. EntityUtils.toString then
                // throws IllegalArgumentException, which the catch below turns into false.
                if(objHttpResponse != null)
                    resEntityGet = objHttpResponse.getEntity();

                Gson gson = new Gson();

                try {
                    String result = EntityUtils.toString(resEntityGet);
                    mGetEtaModel = gson.fromJson(result, GetEtaModel.class);
                    if(mGetEtaModel != null) {
                        // Success requires the message to be exactly "Success". A null message
                        // throws inside the try and also ends in false.
                        return (mGetEtaModel.getMessage().equals("Success"));
                    }

                } catch (Exception e1) {
                    Log.e("Error", e1.getMessage());
                    e1.printStackTrace();
                } return false;

            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The overlay is dismissed before the fields are filled.
            mProgressHUD.dismiss();
            if(success) {
                // The ETA string is cut by position: characters 0–10 give yyyy-MM-dd and 11–19
                // give HH:mm:ss, skipping the separator at index 10. The time field therefore
                // shows a 24-hour value, unlike the 12-hour text the picker writes.
                mEdtFecha.setText(mGetEtaModel.getData().getEta().substring(0,10));
                mEdtHora.setText(mGetEtaModel.getData().getEta().substring(11,19));

                // Set so the clock picker can be used, or the loaded value saved, without picking
                // the date or time again.
                fechaCompromiso = mEdtFecha.getText().toString();
                horaCompromiso = mEdtHora.getText().toString();

                // Any updated value other than "0" greys out and disables the save button and
                // shows the no-update message.
                if(!mGetEtaModel.getData().getUpdated().equals("0")){
                    Snackbar.make(mBtnSaveDate, "Ya has alcanzado el límite de actualizaciones al horario de entrega.", Snackbar.LENGTH_LONG).show();
                    mBtnSaveDate.setBackgroundColor(Color.GRAY);
                    mBtnSaveDate.setEnabled(false);
                    mTvNoUpdateMessage.setVisibility(View.VISIBLE);
                }

            }
        }
    }


}
