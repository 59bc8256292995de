/*
 * Lets the user pick one of four duty states and records each choice in the local BD log. Each
 * state button stores a typed row with the current time, and all but the fourth also start the
 * LocalNotification. Each then runs CrearRegistros, whose onPostExecute saves the choice under
 * "opcionBitacora" and disables only the chosen button. onResume wires the buttons and reapplies
 * the saved choice, so the disabled button survives leaving the screen. The field opcion carries
 * the pressed state from the click handler to onPostExecute.
 */
package com.welvidex.zaro;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.LanviTra.ProgressHUD;
import com.welvidex.BD.BD;

public class BitacoraEstado extends Fragment {
    View view;
    Button manejo, camarote, descanso, noManejo, ver, cancelar, test;
    GPSTracker gps;
    double latitud = 0;
    double longitud = 0;
    ProgressHUD mProgressHUD;
    Fechas fecha = new Fechas();
    BD baseDatos;
    /**
     * Set in every state click handler before CrearRegistros starts, and read in its onPostExecute
     * to decide which button to disable and which value to save.
     */
    int opcion = 1;
    SessionManager session;
    LocalNotification local;

    String response = "";
    Fechas fechas= new Fechas();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_bitacora_estado, container, false);
        local = new LocalNotification(getActivity());

        session =new SessionManager(getActivity());
        baseDatos = new BD(getActivity());
        // Shows the value getMinutosEstadoFecha returns for state "1" between seven days ago and
        // now, each time the view is created.
        Toast.makeText(getActivity(),String.valueOf(baseDatos.getMinutosEstadoFecha("1",fechas.fechaActualMenosDias(7),fechas.fechaActual())),Toast.LENGTH_SHORT).show();
        gps = new GPSTracker(getActivity());






        // The coordinates are read only when the tracker can get a location. If it cannot, they
        // keep their zero defaults until a button is pressed.
        if (gps.canGetLocation()) {
            latitud = gps.getLatitude();
            longitud = gps.getLongitude();



        }

        return view;
    }


    /**
     * The views come from the layout inflated in onCreateView, which runs before onResume.
     * Listeners are attached again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        manejo = (Button) view.findViewById(R.id.manejo);
        manejo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the local notification for this state. The camarote and descanso handlers
                // do the same, while noManejo does not.
                local.empezar(1);

                opcion = 1;
                latitud = gps.getLatitude();
                longitud = gps.getLongitude();


                // Inserts a row of type "1" with the current time as its start and empty strings
                // for the other two text fields.
                baseDatos.insertarBitacora("1", fecha.fechaActual(), "", "",true);
                new CrearRegistros().execute();


            }
        });
        camarote = (Button) view.findViewById(R.id.camarote);
        camarote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                local.empezar(1);

                opcion = 2;
                baseDatos.insertarBitacora("2", fecha.fechaActual(), "", "",true);
                latitud = gps.getLatitude();
                longitud = gps.getLongitude();
                new CrearRegistros().execute();
            }
        });
        descanso = (Button) view.findViewById(R.id.descanso);
        descanso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                local.empezar(1);

                opcion = 3;
                baseDatos.insertarBitacora("3", fecha.fechaActual(), "", "",true);
                latitud = gps.getLatitude();
                longitud = gps.getLongitude();
                new CrearRegistros().execute();
            }
        });
        noManejo = (Button) view.findViewById(R.id.noManejo);
        noManejo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the other three states, this one records the row without starting the
                // local notification.
                opcion = 4;

                baseDatos.insertarBitacora("4", fecha.fechaActual(), "", "",true);
                latitud = gps.getLatitude();
                longitud = gps.getLongitude();
                new CrearRegistros().execute();
            }
        });

        ver = (Button) view.findViewById(R.id.ver);
        ver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), BitacoraLista.class);
                startActivity(intent);

            }
        });


        test = (Button) view.findViewById(R.id.test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), Calendario.class);
                startActivity(intent);

            }
        });


        cancelar = (Button) view.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              local.cancelar();
            }
        });




        // Restores the button state after a return to this screen. For example, a stored "2"
        // disables camarote. A stored "1" also restarts the local notification. Values outside
        // "1"–"4" change nothing.
        if( session.existePreferencia("opcionBitacora") )
        {

            if(session.getPreferencia("opcionBitacora").equals("1")) {

                manejo.setEnabled(false);
                local.empezar(1);
            } else
            if(session.getPreferencia("opcionBitacora").equals("2")) {

                camarote.setEnabled(false);
            } else
            if(session.getPreferencia("opcionBitacora").equals("3")) {

                descanso.setEnabled(false);
            } else
            if(session.getPreferencia("opcionBitacora").equals("4")) {

                noManejo.setEnabled(false);
            }

        }




    }


    class CrearRegistros extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            // The progress overlay opened here is closed only in onPostExecute.
            mProgressHUD = ProgressHUD.show(getActivity(), getResources().getString(R.string.cargando), false, false);
        }

        @Override
        protected String doInBackground(String... args) {
            if (task()) {
                return "ok";
            }

            return "err";
        }
        /**
         * Sets response to "1" and returns false, so doInBackground yields "err". onPostExecute
         * checks only response, which makes its success branch run on every execution.
         */
        public boolean task() {
            response = "1";
            return false;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressHUD.dismiss();
            Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();

            // On success the chosen state is saved first, so onResume can restore it. Then the
            // chosen button is disabled and the other three are enabled.
            if (response.trim().equals("1")) {// datos insertados

                session.crearPreferencia("opcionBitacora",String.valueOf(opcion));
                if (opcion == 1) {

                    manejo.setEnabled(false);
                    camarote.setEnabled(true);
                    descanso.setEnabled(true);
                    noManejo.setEnabled(true);

                } else
                if (opcion == 2) {

                    camarote.setEnabled(false);
                    manejo.setEnabled(true);
                    descanso.setEnabled(true);
                    noManejo.setEnabled(true);

                } else
                if (opcion == 3) {

                    descanso.setEnabled(false);
                    camarote.setEnabled(true);
                    manejo.setEnabled(true);
                    noManejo.setEnabled(true);
                } else
                if (opcion == 4) {

                    noManejo.setEnabled(false);
                    camarote.setEnabled(true);
                    descanso.setEnabled(true);
                    manejo.setEnabled(true);
                }



            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.ocurrio_error), Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        protected void onCancelled() {

        }
    }
}
