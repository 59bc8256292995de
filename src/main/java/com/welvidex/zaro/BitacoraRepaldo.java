/*
 * Fragment with four buttons, each recording a log-book entry with the current GPS position and an
 * option number from 1 to 4. A click stores the option and coordinates in fields that the
 * CrearRegistros task then reads on its background thread to post the entry. A reply of "1" saves
 * the option in the session and disables only that button, and onCreateView reads the same
 * preference to restore that state later.
 */
package com.welvidex.zaro;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.LanviTra.ProgressHUD;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BitacoraRepaldo extends Fragment{

  	View view;
	ProgressHUD mProgressHUD;
	SessionManager session;
	
	double latitud = 0.0;
	double longitud = 0.0;
	
	/**
	 * Option sent with the next request and, on success, stored under opcionBitacora; each button
	 * click sets it before starting the task.
	 */
	int opcion = 1;
	
	ImageView btn1,btn2,btn3,btn4;
	
	String response = "";
	
	GPSTracker gps;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_bitacora, container, false);

		session = new SessionManager(getActivity());

		gps = new GPSTracker(getActivity());
		// The first position is read only if location is available; the clicks later read the
		// tracker without this check.
		if (gps.canGetLocation()){
			  latitud = gps.getLatitude(); 
			  longitud = gps.getLongitude();
	    }
		
		btn1 = (ImageView) view.findViewById(R.id.btn1);
		
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Option and coordinates must be set before execute, since task() reads these
				// fields from the background thread.
				opcion = 1;
				
				latitud = gps.getLatitude(); 
				longitud = gps.getLongitude();
				new CrearRegistros().execute();
				
				
			}
		});
		
		
		btn2 = (ImageView) view.findViewById(R.id.btn2);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				opcion = 2;
				
				latitud = gps.getLatitude(); 
				longitud = gps.getLongitude();
				new CrearRegistros().execute();
				
			}
		});
		
		btn3 = (ImageView) view.findViewById(R.id.btn3);
		btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				opcion = 3;
				
				latitud = gps.getLatitude(); 
				longitud = gps.getLongitude();
				new CrearRegistros().execute();
				
			}
		});
		
		btn4 = (ImageView) view.findViewById(R.id.btn4);
		btn4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				opcion = 4;
				
				latitud = gps.getLatitude(); 
				longitud = gps.getLongitude();
				new CrearRegistros().execute();
				
			}
		});
		

		// Restores the disabled button from the last option the server accepted; an unknown value
		// leaves all four enabled.
		if (session.existePreferencia("opcionBitacora")){

			if (session.getPreferencia("opcionBitacora").equals("1")){
				btn1.setEnabled(false);
			}else if (session.getPreferencia("opcionBitacora").equals("2")){
				btn2.setEnabled(false);
			}else if (session.getPreferencia("opcionBitacora").equals("3")){
				btn3.setEnabled(false);
			}else if (session.getPreferencia("opcionBitacora").equals("4")){
				btn4.setEnabled(false);
			}						
		}
		
		return view;
	}
	
	

    class CrearRegistros extends AsyncTask<String, String, String> {

    	public CrearRegistros() {
		}
		
    	@Override
        protected void onPreExecute() {
    		
        	mProgressHUD = ProgressHUD.show(getActivity(), getResources().getString(
					R.string.cargando), false, false);
			
        }
		
		@Override
		protected String doInBackground(String... arg0) {
			
		    	// The result string is not used afterwards; onPostExecute judges the outcome by
		    	// response.
		    	if (task()){
		    		return "ok";
		    	}else{
		    		return "err";
		    	}
			
			
		}
		
		/**
		 * Posts phone, latitude, longitude and option as form fields, and returns false only when
		 * the call throws.
		 */
		public boolean task(){
			
		    ArrayList<NameValuePair> nameValuePairs;
		    
		    nameValuePairs = new ArrayList<NameValuePair>();
		    
		    nameValuePairs.add(new BasicNameValuePair("strTelefono",session.getPreferencia("telefono")));
		    nameValuePairs.add(new BasicNameValuePair("strLatitud",String.valueOf(latitud)));
		    nameValuePairs.add(new BasicNameValuePair("strLongitud",String.valueOf(longitud)));
		    nameValuePairs.add(new BasicNameValuePair("strOpcion",String.valueOf(opcion)));

		    // Cleared first, so a failed request is not judged by the previous reply.
		    response = "0";

		    try {				
    			response = CustomHttpClient.executeHttpPost(session.getPreferencia("LIGA_WS") + "tru_bitacora_inserta.php", nameValuePairs);

    			Log.v("test", response);			
    			
    			// Getting a reply counts as done even when it is not "1".
    			return true;
		    	
		    	} catch (Exception e) {
		    		Log.v("error", e.toString());
		    		return false;
		    	}
		}

        
          @Override
          protected void onPostExecute(String result) {

        	  mProgressHUD.dismiss();

        	  // The raw server reply is shown before it is checked, while the fragment is still
        	  // attached.
        	  if (isAdded()) Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();

        	  // Success means the reply, trimmed, is exactly "1"; the preset "0" is what a failed
        	  // request leaves.
        	  if (response.trim().equals("1")){

				  // Saved so that onCreateView disables the same button the next time the fragment
				  // is built.
				  session.crearPreferencia("opcionBitacora",String.valueOf(opcion));

        		// The chosen button is disabled and the other three enabled, so the same option
        		// cannot be sent twice in a row.
        		if (opcion==1){
        			btn1.setEnabled(false);

        			btn2.setEnabled(true);
            		btn3.setEnabled(true);
            		btn4.setEnabled(true);
        		}else if (opcion==2){
        			btn2.setEnabled(false);

        			btn1.setEnabled(true);
            		btn3.setEnabled(true);
            		btn4.setEnabled(true);
        		}else if (opcion==3){
        			btn3.setEnabled(false);

        			btn2.setEnabled(true);
            		btn1.setEnabled(true);
            		btn4.setEnabled(true);
        		}else if (opcion==4){
        			btn4.setEnabled(false);

        			btn2.setEnabled(true);
            		btn3.setEnabled(true);
            		btn1.setEnabled(true);
        		}
        	  }else if (isAdded()) {
        		  Toast.makeText(getActivity(), getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();
        	  }

        }

        @Override
		protected void onCancelled() {

		}

	}

    
   
}
