/*
 * Hosts the navigation drawer and switches screens from its menu. onCreate builds the toolbar, the
 * drawer toggle and a header greeting from the stored "nombre", then selects the notifications
 * entry. Each menu choice either swaps a fragment into content_frame and retitles the toolbar, or
 * starts a separate activity. Some entries depend on stored preferences. onResume reopens
 * notifications when the "bitacora" preference contains "true", then clears that preference.
 */
package com.welvidex.zaro;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;

import io.fabric.sdk.android.Fabric;

/**
 * <b>Clase principal de la aplicación</b>
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

	private NavigationView mNavigationView;

	private DrawerLayout mDrawer;

	private Toolbar mToolbar;
	private SessionManager session;
	private ConnectionDetector cd;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);

		cd = new ConnectionDetector(getApplicationContext());
		session = new SessionManager(this);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The toggle ties the drawer to the toolbar's home icon. syncState makes the icon match
		// the drawer's current open or closed state.
		ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.setDrawerListener(mToggle);
		mToggle.syncState();

		mNavigationView = (NavigationView) findViewById(R.id.nav_view);
		mNavigationView.setNavigationItemSelectedListener(this);
		// Acts as if the notifications item were chosen, so the first screen shown is the
		// notifications fragment.
		mNavigationView.getMenu().performIdentifierAction(R.id.nav_notificaciones, 0);
		View mViewHeader = mNavigationView.getHeaderView(0);
		TextView mTVBienvenido = (TextView) mViewHeader.findViewById(R.id.tv_bienvenido);
		mTVBienvenido.setText("Bienvenido: " + session.getPreferencia("nombre"));



		// Starts crash reporting through Fabric with the Crashlytics kit.
		Fabric.with(this, new Crashlytics());
	}

	@Override
	public void onBackPressed(){
		// Back first closes an open drawer. Only when the drawer is closed does it leave the
		// activity.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(drawer.isDrawerOpen(GravityCompat.START)){
			drawer.closeDrawer(GravityCompat.START);
		}else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		String bitacora = session.getPreferencia("bitacora");

		// Any value containing "true" counts, not only an exact match. The flag is a one-shot
		// signal: once notifications are shown it is reset to empty, so later resumes keep the
		// current screen.
		if (bitacora.contains("true")) {
			if (!(mNavigationView == null)) {
				mNavigationView.getMenu().performIdentifierAction(R.id.nav_notificaciones, 0);
				session.crearPreferencia("bitacora", "");
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// temp and fragmentTransaction record whether a fragment case ran. Cases that start an
		// activity leave fragmentTransaction false, so no fragment transaction follows for them.
		Fragment temp = null;
		
		boolean fragmentTransaction = false;
		FragmentManager manager = getFragmentManager();
		Bundle args = new Bundle();
		Context context = getApplicationContext();
		switch (item.getItemId()){
			case R.id.nav_notificaciones:
				temp = new Notificaciones();
				fragmentTransaction = true;
				mToolbar.setTitle("Notificaciones");

				break;
			case R.id.nav_bitacora:
				temp = new BitacoraEstado();
				fragmentTransaction = true;
				mToolbar.setTitle("Bitácora");
				break;
			case R.id.nav_estancias:
				Intent iDetStay = new Intent(getApplicationContext(), StaysActivity.class);
				startActivity(iDetStay);
				break;
			case R.id.nav_cruces:
				temp = new Cruces();
				fragmentTransaction = true;
				mToolbar.setTitle("Cruces");
				break;
			case R.id.nav_viajes:
				temp = new Bitacora();
				fragmentTransaction = true;
				mToolbar.setTitle("Viajes");
				break;
			case R.id.nav_salir:
				// Ends the whole process at once instead of finishing the activity.
				System.exit(0);
				break;
			case R.id.nav_gastos:
				temp = new Gastos();
				fragmentTransaction = true;
				mToolbar.setTitle("Gastos");
				break;
			case R.id.nav_qr:
				String confirmar = session.getPreferencia("confirmar");
				// The QR scanner opens only when "confirmar" equals "true" exactly. Otherwise the
				// tap only closes the drawer.
				if (confirmar.equals("true")) {
					temp = new EscanearQR();
					fragmentTransaction = true;
					mToolbar.setTitle("Escanear QR");
				}
				break;
			case R.id.nav_preguntas:
				temp = new PreguntasClientes();
				fragmentTransaction = true;
				mToolbar.setTitle("Preguntas");

				break;
			case R.id.nav_nomina:
				temp = new Nomina();
				fragmentTransaction = true;
				mToolbar.setTitle("Nomina");
				break;
			case R.id.nav_nomina2:
				Intent iPayRoll2 = new Intent(getApplicationContext(), Nomina2Activity.class);
				startActivity(iPayRoll2);
				break;
			case R.id.nav_nomina_desglose:
				temp = new NominaDesglose();
				fragmentTransaction = true;
				mToolbar.setTitle("Nomina Desglose");
				break;
			case R.id.nav_viajesRechazados:
				Intent iRejectedFiles = new Intent(getApplicationContext(), RejectedFilesActivity.class);
				startActivity(iRejectedFiles);
				break;
			case R.id.nav_EditProfile:
				Intent iEdit = new Intent(getApplicationContext(), ActualizarInformacionActivity.class);
				startActivity(iEdit);
				break;
			case R.id.nav_ChangeSeal:
				Intent iSeal = new Intent(getApplicationContext(), ChangeSealActivity.class);
				startActivity(iSeal);
				Toast.makeText(getApplicationContext(),"AAAAAAAAAAAAaa",Toast.LENGTH_SHORT).show();
				break;
			case R.id.nav_vacationRequest:
				Intent iVacaciones = new Intent(getApplicationContext(), VacacionesActivity.class);
				startActivity(iVacaciones);
				break;
			case R.id.nav_TrailerIssues:
				Intent iTrailerIssues = new Intent(getApplicationContext(), TrailerIssuesActivity.class);
				startActivity(iTrailerIssues);
				break;
			case R.id.nav_UnitIssues:
				Intent iUnitIssues = new Intent(getApplicationContext(), UnitIssuesActivity.class);
				startActivity(iUnitIssues);
				break;
			case R.id.nav_UnitDriverReports:
				Intent iUnitDriverReports = new Intent(getApplicationContext(), UnitDriverReportsActivity.class);
				startActivity(iUnitDriverReports);
				break;
			case R.id.nav_ContactsDirectory:
				Intent iContactsDirectory = new Intent(getApplicationContext(), ContactsDirectoryActivity.class);
				startActivity(iContactsDirectory);
				break;
			case R.id.nav_Diesel:
				String tipo_operador = session.getPreferencia("tipo_operador");
				// Operator type "2" opens the diesel screen. Any other value shows a
				// not-yet-available toast instead.
				if(tipo_operador.equals("2")){
					Intent iDiesel = new Intent(getApplicationContext(), DieselActivity.class);
					startActivity(iDiesel);
				} else {
					Toast.makeText(context, "Próximamente para operadores mexicanos", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.nav_stopsAvailable:
				Intent iStopsAvailable = new Intent(getApplicationContext(), StopsAvailableActivity.class);
				startActivity(iStopsAvailable);
				break;
			case R.id.nav_cashAdvance:
				String tipo_operador2 = session.getPreferencia("tipo_operador");
				// Same operator type rule as the diesel entry: only "2" opens the screen.
				if(tipo_operador2.equals("2")){
					Intent iCashAdvance = new Intent(getApplicationContext(), CashAdvanceDetailsActivity.class);
					startActivity(iCashAdvance);
				} else {
					Toast.makeText(context, "Próximamente para operadores mexicanos", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.nav_teamStreaming:
				Intent iTeamStreaming = new Intent(getApplicationContext(), LivestreamActivity.class);
				startActivity(iTeamStreaming);
				break;
			case R.id.nav_dot:
				Intent iDOT = new Intent(getApplicationContext(), DOTActivity.class);
				startActivity(iDOT);
				break;
			case R.id.nav_entregasATiempo:
				Intent iEntregasATiempo = new Intent(getApplicationContext(), EntregasATiempoActivity.class);
				startActivity(iEntregasATiempo);
				break;
		}
		
		// Only the fragment cases reach this branch, and the replace puts temp into content_frame.
		if(fragmentTransaction){
			manager.beginTransaction().remove(temp).commit();
			manager.beginTransaction().replace(R.id.content_frame, temp).commit();
		}
		mDrawer.closeDrawer(GravityCompat.START);
		// Returning true marks the tapped item as selected in the drawer. This holds for activity
		// entries and a refused QR tap as well.
		return true;
	}

}
