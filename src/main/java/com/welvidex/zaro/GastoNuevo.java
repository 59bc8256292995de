/*
 * Records a new entry for the current trip, with a type, a name and an amount, and can attach one
 * image from the camera or the gallery. nombreImagen is state shared by the handlers: while it is
 * empty no image is attached, and the camera and gallery buttons refuse to add a second one. When
 * the save button is pressed, the form is validated. An attached image is shrunk in place by
 * saveToFile and sent with the fields as a multipart post by BackgroundUploader; without an image,
 * MyAsyncTaskGasto posts the fields alone. Both tasks act on the same reply codes. The SOS menu
 * item checks the location permission and whether location is on, then opens a countdown dialog
 * that starts requestSOS when the countdown ends.
 */
package com.welvidex.zaro;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GastoNuevo extends SendSOSNotificationActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the codes
	 * 200 and 300 below do the same for the SOS permission request and the location settings
	 * screen.
	 */
	private static final int TAKE_PICTURE = 1;
	private static final int SELECT_FILE = 2;
	private Bitmap mImageBitmap;
	private File sourceFile;
	/**
	 * name is the path the camera writes to. It stays fixed for the life of the screen because
	 * currentDateandTime is computed once in onCreate. response holds the reply of the form-only
	 * post and starts empty.
	 */
	private String response = "",nombreGasto="", name = "";
	private String upLoadServerUri = "";
	/**
	 * Last line read from the multipart upload's reply. It starts at "0" and keeps its previous
	 * value when a request fails before any line is read.
	 */
	private String respuesta = "0";
	private ImageView btn_guardar,btn_emergencia,btnClose;
	private ConnectionDetector cd;
	private Button mBtnAbrirGaleriaGastos;
	private SessionManager session;
	private Spinner spinner1;
	private String [] tipoGastos;
	private EditText txt_gasto_nombre, txt_monto;
	private LinearLayout layoutOtroGasto;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 13;
	private LocationManager locationManager;
	private ImageView btnDenunciar;
	AlertDialog alertDialogo;
	private MenuItem menuItemSOS;
	private static final int REQUEST_CODE_EMERGENCY_BUTTON = 200;
	private static final int REQUEST_CODE_ENABLE_GPS = 300;

	private ImageView tomarFoto;



	/**
	 * Same prefix as name, so a camera photo's nombreImagen ends up equal to name.
	 */
	private final String uploadFilePath = Environment.getExternalStorageDirectory() + "/";
	/**
	 * Path of the attached image; the empty string means nothing is attached.
	 */
	private String nombreImagen = "";
	private String currentDateandTime = "";

	private SimpleDateFormat sdf;
	private ImageView imageViewFoto;
	private RelativeLayout layoutFoto;
	private LinearLayout lnGasto;

	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gastos_nuevo);
		
		session = new SessionManager(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Both upload tasks post to this URL, built from the LIGA_WS session preference.
		upLoadServerUri= session.getPreferencia("LIGA_WS") + "tru_gastos_insert.php";


		layoutOtroGasto = (LinearLayout)findViewById(R.id.layout_otro);
		lnGasto = (LinearLayout)findViewById(R.id.ln_gasto);
		spinner1 = (Spinner)findViewById(R.id.spinner1);

		// Read storage, camera and write storage permissions are requested as soon as the screen
		// opens, so the camera button usually finds them granted.
		requestStoragePermissions();
		locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);




		imageViewFoto = (ImageView)findViewById(R.id.imgView);

		imageViewFoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ActivityImagen.class);
				intent.putExtra("Imagen", nombreImagen);
				startActivity(intent);
			}
		});
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Spinner position 6 is the free-form type, and only it shows the field for a
				// typed name.
				if(i == 6){
					layoutOtroGasto.setVisibility(View.VISIBLE);

				}
				else{
					layoutOtroGasto.setVisibility(View.GONE);

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		tipoGastos = getResources().getStringArray(R.array.tipo_gastos);


		layoutFoto = (RelativeLayout)findViewById(R.id.layoutFoto);

		sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// The timestamp has the form yyyyMMdd_HHmmss and is taken once, so every photo taken on
		// this screen goes to the same <timestamp>_IMG.jpg file.
		currentDateandTime = sdf.format(new Date());
		name = Environment.getExternalStorageDirectory() + "/" 
				+ currentDateandTime + "_IMG.jpg";

		txt_monto = (EditText)findViewById(R.id.txt_monto);
		txt_gasto_nombre = (EditText)findViewById(R.id.txt_gasto_nombre);
		btnClose = (ImageView)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClose.setVisibility(View.GONE);
				layoutFoto.setVisibility(View.GONE);
				// Deleting the file at name and clearing nombreImagen makes both image buttons
				// work again; the next photo reuses the same path.
				sourceFile = new File(name);
				sourceFile.delete();
				nombreImagen = "";
			}
		});

		tomarFoto = (ImageView)findViewById(R.id.btn_foto);

		tomarFoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nombreImagen.length()==0){
					requestMedia();
				}else{
					Toast.makeText(GastoNuevo.this, getResources().getString(R.string.otra_foto), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mBtnAbrirGaleriaGastos = (Button)findViewById(R.id.btnAbrirGaleriaGastos);
		mBtnAbrirGaleriaGastos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nombreImagen.length()==0){
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					// The chosen image comes back to onActivityResult under SELECT_FILE.
					startActivityForResult(Intent.createChooser(intent, "Seleccione una imagen"), SELECT_FILE);
				}else{
					Toast.makeText(GastoNuevo.this, getResources().getString(R.string.otra_foto), Toast.LENGTH_SHORT).show();
				}
			}
		});

		

		btn_guardar = (ImageView)findViewById(R.id.btn_guardar);
		
		btn_guardar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: position 0 is rejected, positions 1 to 4 need an image,
				// position 6 needs a typed name, and every type needs an amount. Position 5 is the
				// only preset type accepted without an image.
				if(String.valueOf(spinner1.getSelectedItemPosition()).matches("0")){
					Toast.makeText(GastoNuevo.this, getResources().getString(R.string.selecciona_tipo_gasto), Toast.LENGTH_SHORT).show();
				}
				else if(spinner1.getSelectedItemPosition() > 0 &&
						spinner1.getSelectedItemPosition() < 5 &&
						nombreImagen.length()==0){
					Toast.makeText(GastoNuevo.this, getResources().getString(R.string.agregar_ticket), Toast.LENGTH_SHORT).show();
				}
				else if(String.valueOf(spinner1.getSelectedItemPosition()).matches("6") &&
						txt_gasto_nombre.getText().toString().matches("")){

					Toast.makeText(GastoNuevo.this, getResources().getString(R.string.escribe_nombre_gasto), Toast.LENGTH_SHORT).show();
				}
				else if(txt_monto.getText().toString().matches("")){

					Toast.makeText(GastoNuevo.this, getResources().getString(R.string.escribe_monto), Toast.LENGTH_SHORT).show();
				}
				else{
					// Preset types take their label from tipo_gastos at the same index. The server
					// gets position + 1 as tipo, so position 2 sends "3".
					if(spinner1.getSelectedItemPosition()<6){
						nombreGasto = tipoGastos[spinner1.getSelectedItemPosition()];
					}else{
						nombreGasto = txt_gasto_nombre.getText().toString();
					}

					// Any path longer than three characters counts as an attached image.
					// saveToFile rewrites that file at a smaller size before it is sent.
					if(nombreImagen.length()>3){
						File file = new File(nombreImagen);

						File img1 = saveToFile(file);
						// A photo that cannot be read or decoded is not sent.
						if (img1 == null) {
							Toast.makeText(GastoNuevo.this, getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
							return;
						}
						new BackgroundUploader(upLoadServerUri, img1).execute();
					}
					else{
						// With no image attached, only the form fields are posted.
						new MyAsyncTaskGasto(GastoNuevo.this).execute("");
					}
				}
			}
		});


 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.sos_menu,menu);

		menuItemSOS = menu.findItem(R.id.btnPanicoFragments);

		menuItemSOS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// LLAMADA A LA FUNCION (Verificar permisos)

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){ // Si la version del dispositivo es marsmallow o superior
					// From Android 6 on, the location permission is granted at run time, so it
					// goes through verificarPermisos; on older versions it is granted at install
					// and only the location setting is checked.
					verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
				}
				else{ // Si la version del dispositivo es anterior a marsmallow

					if(isLocationEnabled()){ // Verifica que el GPS siga activo
						// VERSION DEL DISPOSITIVO ANTERIOR A MARSHMALLOW (23) CON LOS PERMISOS ACEPTADOS

						alertDialogo = createSOSDialog(); // Abre un cuadro de dialogo y comienza la cuenta regresiva para enviar la alerta
						alertDialogo.show();

					}
					else{
						// Abre la ventana del gps para activarla
						Intent enableGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(enableGPS,REQUEST_CODE_ENABLE_GPS);
					}

				}

				// Returning false lets the normal menu handling see the click as well.
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {

		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Either GPS or network location counts as location being on.
	 */
	private boolean isLocationEnabled(){

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * From Android 6 on: if fine location is granted, opens the SOS dialog when location is on, or
	 * else a warning that leads to the settings screen. If it is not granted, requests it under
	 * requestCode, so the answer comes back to onRequestPermissionsResult. On older versions it
	 * does nothing.
	 */
	private void verificarPermisos(int requestCode){
		// Si la version del dispositivo es 23 o mayor requerimos activar los permisos
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

			// String[] contendra el listado de permisos que se requieren, pueden ser uno o mas
			String[] permisos = {Manifest.permission.ACCESS_FINE_LOCATION};

			int estadoPermiso =  getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

			// Si la variable estadoPermiso es igual a 0, quiere decir que tiene los permisos
			if(estadoPermiso == PackageManager.PERMISSION_GRANTED){

				Log.w("Permisos","PERMISOS ACEPTADOS");

				// VERIFICAR SI EL GPS YA SE ENCUENTRA ACTIVO
				if(isLocationEnabled()){

					// El gps se encuentra activo ===============================

					alertDialogo = createSOSDialog(); // Abre un cuadro de dialogo y comienza la cuenta regresiva para enviar la alerta
					alertDialogo.show();

				}
				else{
					// Si el gps se encuentra desactivado, abre un cuadro de dialogo avisando

					new AlertDialog.Builder(this)
							.setTitle("ADVERTENCIA")
							.setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
							.setIcon(R.drawable.advertencia)
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent enableGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// The settings screen returns to onActivityResult as
									// REQUEST_CODE_ENABLE_GPS, which checks location again.
									startActivityForResult(enableGPS,REQUEST_CODE_ENABLE_GPS);

								}
							})
							.show();
				}

				// ==========================================================

			}
			else{

				// Si no tiene permisos, los solicita
				requestPermissions(permisos,requestCode);
			}
		}

	}

	/**
	 * The countdown starts when the dialog is built, not when it is shown, so each caller shows
	 * the dialog right after creating it. The 6000 ms timer ticks once a second.
	 */
	public AlertDialog createSOSDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GastoNuevo.this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.sos_dialog, null);
		alertDialogBuilder.setView(dialogView);

		final TextView txtSegundos = (TextView)dialogView.findViewById(R.id.txt_sos_segundos);

		// crear la cuenta regresiva antes de enviar la alerta
		final CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {

			public void onTick(long millisUntilFinished) {
				// Integer division of the remaining milliseconds: 4300 ms shows "4".
				txtSegundos.setText("" + millisUntilFinished / 1000);
			}
			public void onFinish() {
				txtSegundos.setText("0");
				// The SOS request runs in the background and toasts its result; the dialog closes
				// right away. Callers assign the returned dialog to alertDialogo before the timer
				// can end.
				new requestSOS().execute();
				alertDialogo.dismiss();
			}

		};

		countDownTimer.start();

		// setCancelable(false) below keeps the back key from closing the dialog, so Cancelar is
		// the only way to stop the countdown before the alert goes out.
		alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				countDownTimer.cancel();
				Toast.makeText(getApplicationContext(), "Envío de alerta cancelado", Toast.LENGTH_SHORT).show();
			}
		}).setCancelable(false);

		alertDialogBuilder.setIcon(R.drawable.advertencia);

		return alertDialogBuilder.create();

	}



	private void requestMedia()
	{



		// Without write storage permission it asks again and returns without opening the camera;
		// the user has to tap the button again once it is granted.
		if(ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

			requestStoragePermissions();

		}
		else{

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// If no app can handle image capture, nothing happens and no message is shown.
			if (cameraIntent.resolveActivity(getPackageManager()) != null) {

				// The camera writes the full image to name, and onActivityResult reads it back
				// from there when no data intent comes back.
				Uri uri = Uri.fromFile(new File(name));
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100000);

				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
				startActivityForResult(cameraIntent, TAKE_PICTURE);
			}

		}


	}

	/**
	 * If any of the three permissions is missing, all three are requested together under code 100;
	 * before Android 6 it does nothing.
	 */
	private void requestStoragePermissions(){

		// VERIFICA LA VERSION DEL SO
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

			// permisos manifest
			String[] permisos = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};

			int resultado1 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);


			int resultado2 = checkSelfPermission(Manifest.permission.CAMERA);

			int resultado3 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if(resultado2 == PackageManager.PERMISSION_GRANTED && resultado1 == PackageManager.PERMISSION_GRANTED && resultado3 == PackageManager.PERMISSION_GRANTED){

				// Todos los permisos han sido aceptados
				Log.w("Permisos","PERMISOS ACEPTADOS");
			}
			else{

				// Requerir los permisos si no lo a hecho ya, AQUI SE EJECUTA LA VENTANA PARA SOLICITAR LOS PERMISOS
				// 100 es el codigo de respuesta de los permisos
				requestPermissions(permisos,100);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 200 comes from the SOS permission check. Every other code, including 100, is
		// handled as the storage and camera request.
		if(requestCode == REQUEST_CODE_EMERGENCY_BUTTON){

			// An empty result array matches neither branch, so nothing happens.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){ // PERMISO ACEPTADOS

				if(isLocationEnabled()){ // Verifica que el GPS siga activo

					alertDialogo = createSOSDialog(); // Abre un cuadro de dialogo y comienza la cuenta regresiva para enviar la alerta
					alertDialogo.show();

				}
				else{
					new AlertDialog.Builder(this)
							.setTitle("ADVERTENCIA")
							.setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
							.setIcon(R.drawable.advertencia)
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent enableGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(enableGPS,REQUEST_CODE_ENABLE_GPS);

								}
							})
							.show();
				}

			}
			else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){ // PERMISOS NO ACEPTADOS

				new AlertDialog.Builder(this)
						.setTitle("ADVERTENCIA")
						.setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
						.setIcon(R.drawable.advertencia)
						.setIcon(R.drawable.advertencia)
						.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Aceptar runs the check again, which asks for the permission once
								// more if it is still denied.
								verificarPermisos(REQUEST_CODE_EMERGENCY_BUTTON);
							}
						})

						.show();
			}
		}
		else{
			// AQUI ENTRA EN LA FUNCION CUANDO SE APRETA CUALQUIER BOTON EN LA VENTANA DE ACEPTAR O RECHAZAR PERMISOS
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED){
				Toast.makeText(this,"Permisos otorgados",Toast.LENGTH_LONG).show();
			}
			else{

				// Indexes 0 and 1 are checked on their own, so denying both read storage and
				// camera shows two warnings. Denying only write storage shows none.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){ // Permiso rechazado

					new AlertDialog.Builder(this)
							.setTitle("ADVERTENCIA")
							.setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
							.setIcon(R.drawable.advertencia)
							.setIcon(R.drawable.advertencia)
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									requestStoragePermissions();
								}
							})
							.show();

				}

				if(grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_DENIED){ // Permiso rechazado

					new AlertDialog.Builder(this)
							.setTitle("ADVERTENCIA")
							.setMessage("Para poder continuar debes otorgar los permisos correspondientes a la aplicación")
							.setIcon(R.drawable.advertencia)
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									requestStoragePermissions();
								}
							})
							.show();

				}


			}
		}
	}

	/**
	 * Returns true when the package manager knows the package, and false when the lookup throws
	 * NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The location settings screen always reports RESULT_CANCELED, so its request is handled
		// whatever the result.
		if (resultCode == RESULT_OK || requestCode == REQUEST_CODE_ENABLE_GPS) {

			switch (requestCode){
				case TAKE_PICTURE:
					//Si es una peticion de tomar foto
					if(data != null){
						if(data.hasExtra("data")){
							imageViewFoto.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
							imageViewFoto.setVisibility(View.VISIBLE);
							layoutFoto.setVisibility(View.VISIBLE);
							nombreImagen = uploadFilePath + ""+ currentDateandTime + "_IMG.jpg";
							btnClose.setVisibility(View.VISIBLE);
							Log.i("info tomar foto", "if(data.hasExtra('data'))");
						}else{
							imageViewFoto.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
							imageViewFoto.setVisibility(View.VISIBLE);
							layoutFoto.setVisibility(View.VISIBLE);
							nombreImagen = uploadFilePath + ""+ currentDateandTime + "_IMG.jpg";
							btnClose.setVisibility(View.VISIBLE);
							Log.i("info tomar foto", "else{data.hasExtra('data')}");

						}
					}else{
						btnClose.setVisibility(View.VISIBLE);
						layoutFoto.setVisibility(View.VISIBLE);
						imageViewFoto.setVisibility(View.VISIBLE);
						imageViewFoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageViewFoto.setImageBitmap(BitmapFactory.decodeFile(name));
						nombreImagen = uploadFilePath + ""+ currentDateandTime + "_IMG.jpg";

						Log.i("info tomar foto", "else{data != null}");
					}
					break;
				case SELECT_FILE:
					if (data != null) {
						Uri selectedImageUri = data.getData();
						// The picked image is decoded here only to check it and to copy it; a
						// failed open leaves the stream null.
						if (selectedImageUri.getPath() != null) {
							InputStream imageStream = null;
							try {
								imageStream = getContentResolver().openInputStream(
										selectedImageUri);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							Bitmap bmp = BitmapFactory.decodeStream(imageStream);
							// An image that cannot be opened or decoded is not attached.
							if (bmp == null) {
								Toast.makeText(GastoNuevo.this, getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
								break;
							}
							// insertImage saves a copy of the bitmap to the media store. Its DATA
							// path becomes nombreImagen, so the upload reads that copy and not the
							// picked original.
							Uri tempUri = getImageUri(getApplicationContext(), bmp);
							imageViewFoto.setImageBitmap(bmp);
							imageViewFoto.setVisibility(View.VISIBLE);
							layoutFoto.setVisibility(View.VISIBLE);
							btnClose.setVisibility(View.VISIBLE);

							nombreImagen = getRealPathFromURI(tempUri);
						}
					}
					break;
				case REQUEST_CODE_ENABLE_GPS:

					// Location is checked again after the settings screen. If it is still off, the
					// same warning is shown, and it can lead back to the settings screen any
					// number of times.
					if(isLocationEnabled()){ // Verifica que el GPS siga activo

						alertDialogo = createSOSDialog(); // Abre un cuadro de dialogo y comienza la cuenta regresiva para enviar la alerta
						alertDialogo.show();

					}else{
						new AlertDialog.Builder(this)
								.setTitle("ADVERTENCIA")
								.setMessage("Para poder continuar debes activar el GPS de tu dispositivo.")
								.setIcon(R.drawable.advertencia)
								.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent enableGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivityForResult(enableGPS,REQUEST_CODE_ENABLE_GPS);

									}
								})
								.show();
					}

					break;
				default:
					break;
			}
		}
		else if (resultCode == RESULT_CANCELED){
			// A cancelled camera or gallery request hides the close button and the preview, but
			// nombreImagen keeps its value.
			btnClose.setVisibility(View.GONE);
			imageViewFoto.setVisibility(View.GONE);
			Log.e("Error tomar foto", "resultCode == RESULT_OK");
		}
	}  

	/**
	 * Reads the DATA column of the first row for the URI; returns null when the query gives no
	 * rows.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if(cursor.moveToFirst()){
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	/**
	 * insertImage returns the new entry's content URI as a string, and this method parses it into
	 * a Uri.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}


	@Override
	public void onBackPressed() {

		// Deletes the file at name whenever an image is attached, then closes the screen with a
		// fade. Both upload tasks call this after a "1" reply, so the sent file is removed once
		// the server accepts it.
		if(name != null && !nombreImagen.equals("")){
			sourceFile = new File(name);
			sourceFile.delete();
			nombreImagen = "";
		}else{
			if(sourceFile !=null && !nombreImagen.equals("")){
				sourceFile.delete();
				nombreImagen = "";
			}
		}

		finish();
		this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
	}

	/**
	 * Decodes in two passes. The first reads only the dimensions, and the second decodes at the
	 * sample size worked out below. The result is written as JPEG back over the same file, and
	 * that same File is returned. Any exception, including compress on a bitmap that failed to
	 * decode, returns null.
	 */
	public File saveToFile(File data) {

		try {

			// DECODE BITMAP WITH INSAMPLESIZE SET
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 6;
			FileInputStream in = new FileInputStream(data);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = null;

			// CALCULATE NEW IMAGE DIMENSIONS
			int scale = 1;
			// Doubles scale while both halved sides stay at least 75. For 3000x2000, the loop goes
			// 2, 4, 8, then 16, where 3000/16/2 = 93 but 2000/16/2 = 62, so the loop stops. The
			// image decodes to about 187x125. If either side is under 150, scale stays 1.
			while ((options.outWidth / scale / 2 >= 75) &&
					(options.outHeight / scale / 2 >= 75)) {
				scale *= 2;
			}

			// DECODE BITMAP AGAIN WITH NEW IMAGE DIMENSIONS
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(data);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			// The original image is replaced on disk by the smaller quality-100 JPEG.
			data.createNewFile();
			FileOutputStream fos = new FileOutputStream(data);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			return data;
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Sube el archivo del gasto al servidor en una peticion multipart
	 */
	class BackgroundUploader extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
		/**
		 * Target URL and the already shrunk image; the dialog shows upload progress in bytes.
		 */
		private String url;
		private File file;
		private ProgressDialog progressDialog;

		DataOutputStream dos = null;

		public BackgroundUploader(final String url, final File file) {
			this.url = url;
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(GastoNuevo.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(R.string.subiendo_archivo));
			progressDialog.setCancelable(false);
			// The maximum is the file length in bytes, the same unit as the running byte count
			// that doInBackground publishes.
			progressDialog.setMax((int)file.length());
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// setFollowRedirects is static, so it applies to every HttpURLConnection in the
			// process, not just this one.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection connection = null;

			String attachmentName = "strAdjuntoViaje";
			String crlf = "\r\n";
			String twoHyphens = "--";
			// The boundary has to match the Content-Type header set below and the closing line
			// written after the file.
			String boundary =  "*****";
			String aux = "";
			String Tag="zaroFoto";  
			int bytesRead;
			byte[] buffer;
			int maxBufferSize=1024;

			// The session values and the form's current contents are read when the upload starts;
			// tipo is the spinner position + 1.
			String idViaje = session.getPreferencia("trip_id");
			String idTipoGasto = String.valueOf(spinner1.getSelectedItemPosition()+1);
			String monto = txt_monto.getText().toString();
			String telefono = session.getPreferencia("telefono");
			String driverId = session.getPreferencia("id_operador");

			String nombre = file.getName();
			Log.v("nombre", nombre);

			//idviaje
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\"viaje\"" + crlf + crlf + idViaje + crlf;

			//tipo de gasto
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\"tipo\"" + crlf + crlf + idTipoGasto + crlf;

			//nombre del gasto
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\"nombre\"" + crlf + crlf + nombreGasto + crlf;

			//monto del gasto
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\"monto\"" + crlf + crlf + monto + crlf;

			//telefono del usuario
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\"numero\"" + crlf + crlf + telefono + crlf;
			
			//id del operador
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\"driverId\"" + crlf + crlf + driverId + crlf;

			//archivo adjunto
			aux += twoHyphens + boundary + crlf +
					"Content-Disposition: form-data; name=\""+ attachmentName + "\"; filename=\"" + nombre + "\"" + crlf +
					"Content-Type: application/octet-stream" + crlf + //ANDROID
					"Content-Transfer-Encoding: binary" + crlf;

			// archivo mas el cierre del multipart
			long size = file.length() + crlf.length() + twoHyphens.length() + boundary.length() + twoHyphens.length() + crlf.length();


			// size is the file length plus 13 bytes for the closing "\r\n--*****--\r\n". A
			// 40000-byte file gives 40013, and that number goes into this part's Content-length
			// line.
			aux += "Content-length: " + size + crlf;
			aux += crlf;

            // writeBytes writes one byte per char, so aux.length() equals the header bytes.
            // Fixed-length streaming requires exactly this total to be written.
            long longitud = aux.length() + size;

			size = longitud;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("ENCTYPE", "multipart/form-data");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-length", "" + size);
				// With a fixed length set, the body is streamed as it is written instead of being
				// buffered whole first.
				connection.setFixedLengthStreamingMode((int)longitud);
				connection.connect();
				dos = new DataOutputStream(connection.getOutputStream());
				dos.writeBytes(aux);
				dos.flush();

				buffer = new byte[maxBufferSize];
				size = 0;
				BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
				while ((bytesRead = fis.read(buffer)) != -1)
				{
					dos.write(buffer, 0, bytesRead);
					dos.flush();
					size += bytesRead;
					// Publishes the running total of bytes sent, which moves the bar toward
					// file.length().
					publishProgress((int)size);
				}
				// The closing delimiter is the 13 bytes counted into size above.
				dos.writeBytes(crlf + twoHyphens + boundary + twoHyphens + crlf );
				dos.flush();


				dos.close();
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String s;
				// Only the last line of the reply is kept in respuesta; sb collects every line.
				while ((s = stdInput.readLine()) != null) {
					sb.append(s);
					respuesta = s;
					Log.v(Tag, s);
				} 
			} catch (Exception ex) {
				// On failure the error is only logged, and respuesta keeps its previous value.
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
            String Tag="zaroFoto";

			Log.v(Tag, respuesta);
			respuesta = respuesta.trim();
			// "1" shows gasto_agregado and leaves through onBackPressed; "2" reports that there is
			// no active trip; "0" shows ocurrio_error. Any other reply shows nothing and the form
			// stays open.
			if(respuesta.trim().equals("1")){

				Toast.makeText(GastoNuevo.this, getResources().getString(R.string.gasto_agregado), Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
			else if(respuesta.trim().equals("2")) {
					Toast.makeText(GastoNuevo.this,"No es posible procesar tu solicitud debido a que no tienes un viaje activo", Toast.LENGTH_SHORT).show();
			}
			else if(respuesta.trim().equals("0")){
				Toast.makeText(GastoNuevo.this, R.string.ocurrio_error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancels the task, interrupting it if it is running, and closes the dialog.
			cancel(true);
			dialog.dismiss();
		}

	}
	
	/**
	 * Posts the same fields as the multipart upload except driverId and the file, through
	 * CustomHttpClient.executeHttpPost to the same URL. The activity passed to the constructor is
	 * not kept.
	 */
	public class MyAsyncTaskGasto extends AsyncTask<String, Void, String> { 

		public MyAsyncTaskGasto(Activity activity) { 
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute(); 
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("viaje", session.getPreferencia("trip_id")));
			nameValuePairs.add(new BasicNameValuePair("tipo", String.valueOf(spinner1.getSelectedItemPosition()+1)));
			nameValuePairs.add(new BasicNameValuePair("nombre", nombreGasto));

			nameValuePairs.add(new BasicNameValuePair("monto", txt_monto.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("numero", session.getPreferencia("telefono")));
            
			
			try {
				// On an exception the error is logged and response keeps its previous value, which
				// starts as the empty string.
				response = CustomHttpClient.executeHttpPost(upLoadServerUri, nameValuePairs);
			}catch (Exception e) {
				Log.v("error", e.toString());
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			// The reply codes mean the same as in BackgroundUploader: "1" closes the screen, "2"
			// means there is no active trip, "0" is an error, and anything else shows nothing.
			response = response.trim();
			if(response.trim().equals("1")){

				Toast.makeText(GastoNuevo.this, getResources().getString(R.string.gasto_agregado), Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
			else if(response.trim().equals("2")) {
				Toast.makeText(GastoNuevo.this,"No es posible procesar tu solicitud debido a que no tienes un viaje activo", Toast.LENGTH_SHORT).show();
			}
			else if(response.trim().equals("0")){
				Toast.makeText(GastoNuevo.this, R.string.ocurrio_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
