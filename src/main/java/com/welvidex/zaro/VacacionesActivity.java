/*
 * Lets the driver in the session request vacation, rest days or a leave. `getVacationsType` loads
 * the request types in the background. It fills the spinner behind a placeholder at index 0 and
 * fills `mHashMapValores` with id to description. Picking a start date enables the end-date
 * picker, which opens on the start date, or for the "descanso" type is given dates 5 and 14 days
 * after it. Both dates are kept as yyyy-MM-dd text in `mFechaInicial` and `mFechaFinal`, and on
 * send `setVacations` posts them with the comment and the type id found by description. A guided
 * tour of the controls is shown on the first visit only.
 */
package com.welvidex.zaro;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.LanviTra.ProgressHUD;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

public class VacacionesActivity extends AppCompatActivity {
    private Spinner mSpinnerVacaciones;
    private TextInputEditText mEdtInitialDate,mEdtEndDate,mEdtComentario;
    private ImageView mImgInitialDate,mImgEndDate;
    private Button mBtnEnviarPermisos,mBtnSolicitudesRealizadas;
    private ProgressHUD mProgressHUD;
    /**
     * Filled by `getVacationsType` on its worker thread and read in its `onPostExecute`, where it
     * builds both the spinner list and `mHashMapValores`.
     */
    private GetVacationsModel[] mGetVacationsModel;
    /**
     * Parsed reply of the last save request; only its code is checked, and 200 counts as success.
     */
    private SetVacationsModel mSetVacationsModel;
    /**
     * Both hold a four-digit year, two-digit month and two-digit day joined by dashes; the end
     * pickers slice `mFechaInicial` at fixed offsets, so this exact layout is required.
     */
    private String mFechaInicial,mFechaFinal;

    SessionManager session;

    private String mDriverId,url;

    /*  Variables para DatePicker   */
    public final Calendar c = Calendar.getInstance();
    /**
     * Read once from `c` when the activity object is created, so the start picker keeps offering
     * that construction-time day even if the screen stays alive across midnight.
     */
    int currentMonth = c.get(Calendar.MONTH);
    int currentDay = c.get(Calendar.DAY_OF_MONTH);
    int currentYear = c.get(Calendar.YEAR);

    int mCurrentDayEndDate,mCurrentMontEndDate,mCurrentYearEndDate;
    private static final String CERO = "0";

    /**
     * COnstruccion de fecha
     */
    public final Calendar endDateCalendar = Calendar.getInstance();
    public final Calendar initialDateCalendar = Calendar.getInstance();
    /**
     * Scratch fields shared by all three date callbacks; each callback rewrites both before
     * building its date text, so no value carries over between picks.
     */
    String dia = "00";
    String mes = "00";
    /*  Fin variables Datepicker    */

    private HashMap<Integer,String> mHashMapValores = new HashMap<>();

    /**
     * Copied from the comment field on the UI thread in `onPreExecute`, so the background request
     * only reads this string and never the view.
     */
    private String mComentario = "";

    private LinearLayout mLayoutDateIni, mLayoutDateFin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `initializeComponents` looks up views, and `session` must
        // exist before it reads the driver id.
        setContentView(R.layout.activity_vacaciones);

        // Iniciamos SessionManager
        session = new SessionManager(getApplicationContext());

        // Inicializamos los componentes visuales
        initializeComponents();

        // Seteamos los listeners
        setListeners();

        // The up arrow enabled here is handled in `onOptionsItemSelected`, which routes it to
        // `onBackPressed`.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The types are fetched in the background on every resume, so the spinner list and
        // mHashMapValores are rebuilt each time the screen comes back.
        new getVacationsType().execute();

        // Called on every resume, but the tour only runs while the `tour_vacaciones` preference is
        // still empty.
        showTourVacaciones();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up behaves like the back button; every other item goes to the superclass unchanged.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeComponents(){
        mSpinnerVacaciones = findViewById(R.id.spinnerVacaciones);
        mEdtInitialDate = findViewById(R.id.edt_initialDate);
        mImgInitialDate = findViewById(R.id.img_initialDateBtn);
        mEdtEndDate = findViewById(R.id.edt_endDate);
        mImgEndDate = findViewById(R.id.img_endDateBtn);
        mBtnEnviarPermisos = findViewById(R.id.btnEnviarPermisos);
        mEdtComentario = findViewById(R.id.edtComentario);
        mLayoutDateFin = findViewById(R.id.layout_fechafinal);
        mLayoutDateIni = findViewById(R.id.layoutFechaInicio);

        // The end-date button starts disabled because both end pickers parse `mFechaInicial` by
        // position, which needs a start date chosen first; the start callback enables it.
        mImgEndDate.setEnabled(false);

        mBtnSolicitudesRealizadas = findViewById(R.id.btnWebViewSolicitudesRealizadas);

        mDriverId = session.getPreferencia("id_operador");
    }

    private void setListeners(){
        mImgInitialDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialogFechaInicial();
            }
        });

        mImgEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored end date is dropped before either picker opens, so only a confirmed
                // pick sets it again.
                mFechaFinal = "";
                // Trimmed and lower-cased before comparing, so "Descanso" or " descanso " also
                // open the rest-day picker. With no types loaded there is no selected item, and
                // the regular end picker opens.
                String type = String.valueOf(mSpinnerVacaciones.getSelectedItem()).trim().toLowerCase();
                Log.i("Tipo de descanso",type);

                /**
                 * valida si es descanso
                 * 1. Si lo es, agrega el intervalo
                 * 2. Si no, agrega fecha regular
                 */
                if(type.equals("descanso")){
                    showDatePickerDialogFechaFinalConDescanso();
                }else{
                    showDatePickerDialogFechaFinal();
                }
            }
        });

        mBtnEnviarPermisos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This text must match the placeholder that getVacationsType puts at index 0. With
                // no types loaded there is no selected item, which counts as no type chosen.
                if(mSpinnerVacaciones.getSelectedItem() != null && !mSpinnerVacaciones.getSelectedItem().toString().equals("(Selecciona una opción)") ){
                    // Checks the visible fields rather than the stored strings; every date
                    // callback sets field and string together, and a type change clears both.
                    if(mEdtInitialDate.getText().length() > 0 && mEdtEndDate.getText().length() > 0){
                        // Stays 0 if no map entry has the selected description, and 0 is then sent
                        // as the type id.
                        int key = 0;

                        // A linear scan by value; if two types share a description, the entry seen
                        // last in the map's iteration order wins.
                        for(Map.Entry<Integer,String> datos : mHashMapValores.entrySet()){
                            if(datos.getValue().equals(mSpinnerVacaciones.getSelectedItem().toString())) {
                                key = datos.getKey();
                            }
                        }

                        // Runs the save in the background with the found id as `params[0]`.
                        new setVacations().execute(key);
                    }else{
                        Snackbar.make(v, "Verifica que los campos de fecha inicial y fecha final no estén vacíos.", Snackbar.LENGTH_SHORT).show();
                    }
                }else{
                    Snackbar.make(v, "Por favor indica si lo que deseas solicitar son Vacaciones, Descanso o un Permiso.", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        mSpinnerVacaciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any type change wipes both dates and disables the end picker, because rest-day
                // and regular end dates are chosen by different pickers and rules.
                mFechaInicial = "";
                mFechaFinal = "";

                mEdtInitialDate.setText("");
                mEdtEndDate.setText("");

                mImgEndDate.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mBtnSolicitudesRealizadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the history of requests already sent; this screen stays on the back stack.
                Intent intent = new Intent(VacacionesActivity.this, SolicitudesRealizadasActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showTourVacaciones(){
        // The preference is written before the sequence starts, so the tour counts as seen even if
        // the user leaves partway through it.
        if(session.getPreferencia("tour_vacaciones").equals("")){
            session.crearPreferencia("tour_vacaciones","VISTO");

            // Shared by all six items: each waits 500 ms before it appears, with black dismiss
            // text.
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(500L);
            config.setDismissTextColor(Color.BLACK);

            ShowcaseTooltip ToolTip = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor("#007686"))
                    .text("Ahora podrás solicitar vacaciones o días libres desde tu app! \n Selecciona aquí el tipo de vacaciones que desees solicitar.");

            ShowcaseTooltip ToolTipDateInicial = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor("#007686"))
                    .text("Después, selecciona la fecha de inicio...");

            ShowcaseTooltip ToolTipDateFin = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor("#007686"))
                    .text("Y la fecha de finalización de tus días libres.");

            ShowcaseTooltip ToolTipComentario = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor("#007686"))
                    .text("Opcionalmente puedes agregar algún comentario para que la persona a cargo pueda leerlo y dar un mejor seguimiento a ello.");

            ShowcaseTooltip ToolTipBtnEnviar = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor("#007686"))
                    .text("Una vez que hayas llenado este formulario, presiona el botón de enviar y LISTO! Tu solicitud será verificada y se te contactará para darte una respuesta a tu petición.");

            ShowcaseTooltip ToolTipBtnSolicitudes = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor("#007686"))
                    .text("Aquí puedes revisar el histórico de solicitudes que has realizado.");

            // Items play in the order added: type spinner, start date, end date, comment, send
            // button, history button; each closes on a touch.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
            sequence.setConfig(config);
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(mSpinnerVacaciones)
                    .setToolTip(ToolTip)
                    .withRectangleShape()
                    .setTooltipMargin(15)
                    .setShapePadding(30)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                    .build()
            );
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(mLayoutDateIni)
                    .setToolTip(ToolTipDateInicial)
                    .withRectangleShape()
                    .setTooltipMargin(15)
                    .setShapePadding(30)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                    .build()
            );
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(mLayoutDateFin)
                    .setToolTip(ToolTipDateFin)
                    .withRectangleShape()
                    .setTooltipMargin(15)
                    .setShapePadding(30)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                    .build()
            );
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(mEdtComentario)
                    .setToolTip(ToolTipComentario)
                    .withRectangleShape()
                    .setTooltipMargin(15)
                    .setShapePadding(30)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                    .build()
            );
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(mBtnEnviarPermisos)
                    .setToolTip(ToolTipBtnEnviar)
                    .withRectangleShape()
                    .setTooltipMargin(15)
                    .setShapePadding(30)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                    .build()
            );
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(mBtnSolicitudesRealizadas)
                    .setToolTip(ToolTipBtnSolicitudes)
                    .withRectangleShape()
                    .setTooltipMargin(15)
                    .setShapePadding(30)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.tour_app_background))
                    .build()
            );
            sequence.start();
        }
    }

    /**
     * Función para abrir el datePicker y mostrar el calendario
     * Cuando seleccionas una fecha desaparece  el datePicker y mostramos la fecha en el TextView
     */
    private void showDatePickerDialogFechaInicial() {
        // Builds the dd/MM/yyyy text the picker opens on; `currentMonth` is zero-based, so below 9
        // means months 1 to 9 need a leading zero, e.g. `currentMonth` 2 and `currentDay` 7 give
        // "07/03/" plus the year.
        String format;

        if(currentMonth < 9){
            format = "0"+(currentMonth+1);
        }else{
            format = String.valueOf(currentMonth + 1);
        }

        if (currentDay < 10) {
            String dayPlusZero = "0" + currentDay;
            format = dayPlusZero + "/" + format + "/" + currentYear;
        } else
            format = currentDay + "/" + format + "/" + currentYear;
        DatePickerFragment newFragment = DatePickerFragment.newInstance(format, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The callback converts the pick to the yyyy-MM-dd form the end pickers slice by
                // offset, e.g. `monthOfYear` 0 and `dayOfMonth` 5 give `mes` "01" and `dia` "05".
                String dayNumber = String.valueOf(dayOfMonth);

                if(monthOfYear<9){
                    mes = "0"+(monthOfYear + 1);
                }else{
                    mes = String.valueOf(monthOfYear + 1);
                }

                if (dayNumber.length() == 1) {
                    dia = "0"+dayOfMonth;
                } else {
                    dia = String.valueOf(dayOfMonth);
                }

                final String selectedDate = year + "-"+mes+"-" + dia;
                // A new start date clears any end date already chosen, then enables the end button
                // so an end date is picked against this start.
                mEdtEndDate.setText("");
                mFechaFinal = "";

                mEdtInitialDate.setText(selectedDate);
                mFechaInicial = selectedDate;
                mImgEndDate.setEnabled(true);

            }
        });

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void showDatePickerDialogFechaFinal() {
        int mCurrentDayEndDate,mCurrentMontEndDate,mCurrentYearEndDate;

        // Reads day, month and year from `mFechaInicial` at fixed positions: characters 8-9, 5-6
        // and 0-3.
        mCurrentDayEndDate = Integer.parseInt(mFechaInicial.substring(8,10));
        mCurrentMontEndDate = Integer.parseInt(mFechaInicial.substring(5,7));
        mCurrentYearEndDate = Integer.parseInt(mFechaInicial.substring(0,4));

        String format;
        // The month parsed here is already 1-based, so the padding test is below 10, unlike the
        // zero-based test in the start picker.
        if(mCurrentMontEndDate < 10)
            format = "0"+mCurrentMontEndDate;
        else
            format = String.valueOf(mCurrentMontEndDate);

        if (mCurrentDayEndDate < 10) {
            String dayPlusZero = "0" + mCurrentDayEndDate;
            format = dayPlusZero + "/" + format + "/" + mCurrentYearEndDate;
        } else
            format = mCurrentDayEndDate + "/" + format + "/" + mCurrentYearEndDate;

        // Opens on the start date; the callback pads month and day the same way as the start
        // callback.
        DatePickerFragment newFragment = DatePickerFragment.newInstance(format, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String month = String.valueOf(monthOfYear);
                String dayNumber = String.valueOf(dayOfMonth);

                // Zero-based `monthOfYear` 0 to 8 becomes "01" to "09", and 9 to 11 becomes "10"
                // to "12".
                if(monthOfYear<9){
                    if(month.length()==1){
                        mes = "0"+(monthOfYear+1);
                    }else {
                        mes = String.valueOf(monthOfYear+1);
                    }
                }else{
                    mes = String.valueOf(monthOfYear+1);
                }

                if (dayNumber.length() ==  1) {
                    dia = "0"+dayOfMonth;
                } else {
                    dia = String.valueOf(dayOfMonth);
                }

                final String selectedDate = year + "-"+mes+"-"+dia;
                mEdtEndDate.setText(selectedDate);
                mFechaFinal = selectedDate;
                // Left enabled so the end date can be picked again without choosing a new start.
                mImgEndDate.setEnabled(true);

            }
        });

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void showDatePickerDialogFechaFinalConDescanso() {
        int mCurrentDayEndDate,mCurrentMontEndDate,mCurrentYearEndDate;
        // Same positional parse of the start date as the regular end picker; only reached after a
        // start date enabled the button.
        mCurrentDayEndDate = Integer.parseInt(mFechaInicial.substring(8,10));
        mCurrentMontEndDate = Integer.parseInt(mFechaInicial.substring(5,7));
        mCurrentYearEndDate = Integer.parseInt(mFechaInicial.substring(0,4));

        String format,initialDate;

        if(mCurrentMontEndDate < 10)
            format = "0"+mCurrentMontEndDate;
        else
            format = String.valueOf(mCurrentMontEndDate);

        // Calendar months are zero-based, hence the minus one; adding to `DAY_OF_YEAR` rolls over
        // month and year ends, e.g. a start on the 28th of a 31-day month becomes the 2nd of the
        // next month.
        initialDateCalendar.set(mCurrentYearEndDate, mCurrentMontEndDate - 1, mCurrentDayEndDate);
        initialDateCalendar.add(Calendar.DAY_OF_YEAR, 5);

        int day = initialDateCalendar.get(Calendar.DAY_OF_MONTH);
        int monthOfYear = initialDateCalendar.get(Calendar.MONTH);
        int year = initialDateCalendar.get(Calendar.YEAR);

        if(day < 10){
            String dayPlusZero = "0" + day;
            initialDate = dayPlusZero + "/" + monthOfYear + "/" + year;
        }else{
            initialDate = day + "/" +monthOfYear + "/" + year;
        }

        // The second date is 14 days after the start, built the same way on the separate
        // `endDateCalendar` field, so the two results do not overwrite each other.
        endDateCalendar.set(mCurrentYearEndDate, mCurrentMontEndDate - 1, mCurrentDayEndDate);
        endDateCalendar.add(Calendar.DAY_OF_YEAR, 14);

        int cDay = endDateCalendar.get(Calendar.DAY_OF_MONTH);
        int cMonthOfYear = endDateCalendar.get(Calendar.MONTH);
        int cYear = endDateCalendar.get(Calendar.YEAR);

        if (cDay < 10) {
            String dayPlusZero = "0" + cDay;
            format = dayPlusZero + "/" + cMonthOfYear + "/" + cYear;
        } else
            format = cDay + "/" + cMonthOfYear + "/" + cYear;

        // Gives `DatePickerFragmentEndDate` the 14-day date as its format text, a true flag and
        // the 5-day date as `initialDate`; the callback then formats the pick like the regular end
        // picker.
        DatePickerFragmentEndDate newFragment = DatePickerFragmentEndDate.newInstance(format, true,initialDate,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String month = String.valueOf(monthOfYear);
                String dayNumber = String.valueOf(dayOfMonth);

                if(monthOfYear<9){
                    if(month.length()==1){
                        mes = "0"+(monthOfYear+1);
                    }else {
                        mes = String.valueOf(monthOfYear+1);
                    }
                }else{
                    mes = String.valueOf(monthOfYear+1);
                }

                if (dayNumber.length() ==  1) {
                    dia = "0"+dayOfMonth;
                } else {
                    dia = String.valueOf(dayOfMonth);
                }

                final String selectedDate = year + "-"+mes+"-"+dia;
                mEdtEndDate.setText(selectedDate);
                mFechaFinal = selectedDate;
                mImgEndDate.setEnabled(true);

            }
        });

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Posts one request; `params[0]` is the type id found in `mHashMapValores`, and the result
     * reports whether the server answered with code 200.
     */
    class setVacations extends AsyncTask<Integer,Void,Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress HUD opens before the request and is dismissed in `onPostExecute` on
            // both success and failure.
            mProgressHUD = ProgressHUD.show(VacacionesActivity.this, getResources().getString(R.string.cargando), false,false);
            mComentario = mEdtComentario.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try{
                // The endpoint is built from the `BASE_URL` preference; the driver id in the body
                // is read from the session again at send time.
                HttpPost httpPost = new HttpPost(session.getPreferencia("BASE_URL") + "/api/v1/request_rh/save.request.php");
                httpPost.setHeader("x-api-key","YOUR_API_KEY");

                JSONObject jsonObject = new JSONObject() ;
                jsonObject.put("driverId",session.getPreferencia("id_operador"));
                // The type id goes out as a string under the key `requesTypeId`, next to both
                // dates and the comment.
                jsonObject.put("requesTypeId",String.valueOf(params[0]));
                jsonObject.put("initialDate",mFechaInicial);
                jsonObject.put("endDate",mFechaFinal);
                jsonObject.put("comment",mComentario);

                try {
                    httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("Error ", e.getMessage());
                }

                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = null;
                try {
                    // When execute throws, `response` stays null and the `getEntity` call below
                    // throws; the outer catch takes that and the task returns false.
                    response = httpclient.execute(httpPost);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Error", e.getMessage());
                }

                HttpEntity entity = response.getEntity();

                try {
                    String jsonResponse = EntityUtils.toString(entity);  // 'jsonResponse' Contains your JSON result!!!
                    Gson gson = new Gson();
                    // Success needs a non-null parsed reply with code 200; any other code, a parse
                    // error or a null reply all return false.
                    mSetVacationsModel = gson.fromJson(jsonResponse, SetVacationsModel.class);

                    if(mSetVacationsModel != null){
                        if(mSetVacationsModel.getCode() == 200 ){
                            return true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Error ",e.getMessage());
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mProgressHUD.dismiss();

            // On success the screen closes through `onBackPressed`; on failure it stays open with
            // the form still filled in.
            if(result){
                Toast.makeText(VacacionesActivity.this, "Tu solicitud fue enviada correctamente." , Toast.LENGTH_SHORT).show();
                onBackPressed();
            }else{
                Toast.makeText(VacacionesActivity.this, "Ha ocurrido un error al procesar tu petición." , Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the request types; the result is true only when the server returns a non-empty array.
     */
    class getVacationsType  extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpGet httpGet;
            try {

                // Same base URL preference and API-key header as the save request.
                httpGet = new HttpGet(session.getPreferencia("BASE_URL") + "/api/v1/request_rh/get.types.php");
                httpGet.setHeader("x-api-key", "YOUR_API_KEY");

                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = null;
                try {
                    response = httpclient.execute(httpGet);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    // A network failure returns false at once, so `onPostExecute` leaves the
                    // spinner and map as they were.
                    return false;
                }

                HttpEntity entity = null;
                if (response != null) {
                    entity = response.getEntity();
                }

                Gson gson = new Gson();
                String jsonResponse = EntityUtils.toString(entity);  // 'jsonResponse' Contains your JSON result!!!
                // The reply must be a JSON array of types; null or empty counts as failure, and a
                // parse error lands in the catch below.
                mGetVacationsModel = gson.fromJson(jsonResponse, GetVacationsModel[].class);

                if (mGetVacationsModel != null) {
                    if (mGetVacationsModel.length > 0) {
                        return true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                final ArrayList<String> arrayList = new ArrayList<>();
                for (GetVacationsModel getVacationsModel : mGetVacationsModel) {
                    arrayList.add(getVacationsModel.getDescription());
                }

                // The placeholder goes in at index 0 after the loop, so server order follows it;
                // the send button compares against exactly this text.
                arrayList.add(0, "(Selecciona una opción)");
                mSpinnerVacaciones.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrayList));
                //Spinner tipo vacaciones
                for (GetVacationsModel getVacationsModel : mGetVacationsModel){
                    mHashMapValores.put(getVacationsModel.getId(),getVacationsModel.getDescription());
                }

            }
        }
    }
}
