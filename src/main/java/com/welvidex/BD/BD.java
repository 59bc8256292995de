/*
 * Keeps a log of typed time entries in a local SQLite database, one table whose rows have an
 * autoincrement id, a type, start and end date strings and a duration. insertarBitacora can first
 * close the latest row, giving it an end of now and a duration, before adding a new one. The other
 * methods read rows back as BitacoraModelo, either the latest, all newest first, or one month's
 * worth, or sum the time per type for today or a given window, clipping rows that cross the
 * window's edges. Dates are compared through SQLite Datetime(), so stored and passed strings must
 * be in a form it parses.
 */
package com.welvidex.BD;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvidex.zaro.Fechas;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BD  extends SQLiteOpenHelper {
	
    private static int version = 1;
    private static String name = "baseDatos";
    private static SQLiteDatabase.CursorFactory cursorFactory = null;
    /**
     * Table name used by the CREATE statement and by every query below.
     */
    protected static String TableBitacora = "bitacora";

    
    public BD(Context context) {
    super(context, name, cursorFactory, version);
    
    }

    
    
    /**
     * Because intId is autoincrement, ids grow with each insert, so ordering by intId desc yields
     * the most recently inserted row first.
     */
    private String SQLCreateBitacora = "CREATE TABLE " + TableBitacora + 
								       " (intId integer primary key autoincrement, intTipo INT, dteFechaInicio DATETIME, "
								       +
										" dteFechaFin DATETIME, intDuracion INT" + 
								       		") ";
    

    @Override
    public void onCreate(SQLiteDatabase db) {
    // Called only when the database file does not yet exist, so schema changes here do not reach
    // installed databases.
    db.execSQL(SQLCreateBitacora);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int version_vieja, int version_nueva) {
    

    }
    
    
    /**
     * Returns the new row id narrowed to int, or -1 when the insert fails; with an empty table or
     * cerrarAnterior false, it only inserts.
     */
    public int  insertarBitacora(String tipo, String fechaInicio, String fechaFin, String duracion, boolean cerrarAnterior) {
    	
    	   SQLiteDatabase db = this.getWritableDatabase();
    	   
    	   // On an empty table there is no previous row to close.
    	   if(cerrarAnterior && select_ultima_fecha().getId() != null){
    		   //Actualiza la última entrada en la tabla
    		   //traigo los últimos datos
    		   BitacoraModelo bitacoraModelo = new BitacoraModelo();
    		   // The latest row is the entry still being timed, so it is the one that gets closed.
    		   bitacoraModelo=select_ultima_fecha();
    		   
    		   //Calculo la duración
    		   Fechas fechas = new Fechas();
    		   String fechaFinNew=fechas.fechaActual();
    		   // Duration runs from that row's stored start to the present moment, as diferencia
    		   // computes it for unit "M".
    		   String duracionNew=String.valueOf(fechas.diferencia(fechas.stringToDate(bitacoraModelo.getFechaInicio()), new Date(), "M"));
    		   
    		   // The close must happen before the insert, or the latest row would be the new entry
    		   // itself.
    		   ActualizaBitacora(bitacoraModelo.getId(),fechaFinNew,duracionNew);
         }
    	   
    	   int insertado=0;
    	   if (db != null){
    	  
        	// Creating content values
    		    ContentValues values = new ContentValues();
    		    values.put("intTipo", tipo);
    		    values.put("dteFechaInicio",fechaInicio);
    		    values.put("dteFechaFin",fechaFin);
    		    values.put("intDuracion",duracion);
    		    
    		    insertado=(int) db.insert(TableBitacora, null, values);
        
    	   }
    	   // Closes the helper's connection; later calls reopen it through getWritableDatabase or
    	   // getReadableDatabase.
    	   db.close(); 
		return insertado;
    }

    
    public void  ActualizaBitacora(String bitacoraId,String fechaFin, String duracion) {
 	   SQLiteDatabase db = this.getWritableDatabase();

 	 // Creating content values
 		    ContentValues values = new ContentValues();
 		    values.put("dteFechaFin",fechaFin);
 		    values.put("intDuracion",duracion);
 		    
 		   // Matches the row by id as a bound argument; an id that matches no row leaves the table
 		   // unchanged.
 		   db.update(TableBitacora,values, "intId  = ?", new String[]{String.valueOf(bitacoraId)});
     
 	   
        
    }
    
    
    public boolean  borrarBitacora(String bitacoraId) {
 	   SQLiteDatabase db = this.getWritableDatabase();
 		 
 	   Log.v("zaro","DELETE FROM " + TableBitacora + " WHERE intId=" + bitacoraId);
 		db.execSQL("DELETE FROM " + TableBitacora + " WHERE intId=?", new Object[]{bitacoraId});
 		
 		db.close(); 
 		// Returns true whether or not any row matched the id.
 		return true;
     
 	   
        
    }
    
    
    
    public void EliminarTablas(){
     }
    
    
    public BitacoraModelo select_ultima_fecha(){
   	 BitacoraModelo bitacoraModelo;
  			 
  		   // LIMIT 0,1 means offset 0 and count 1, so at most the single newest row comes back.
  		   String selectQuery = "SELECT  * FROM " + TableBitacora+ " order by intId Desc Limit 0,1 ";
  		   SQLiteDatabase db = this.getReadableDatabase();
  		   Cursor cursor = db.rawQuery(selectQuery, null);
  		   // On an empty table the model keeps its unset fields, which insertarBitacora detects
  		   // through getId().
  		   bitacoraModelo= new BitacoraModelo();
  		   // only the most recent row is read
  		   if(cursor.getCount()>0) {
  			   
  			   	cursor.moveToFirst();
  				// Only id, start and type are read; end and duration stay unset on this model.
  				bitacoraModelo.setId(cursor.getString(cursor.getColumnIndex("intId")));
  				bitacoraModelo.setFechaInicio(cursor.getString(cursor.getColumnIndex("dteFechaInicio")));
  				bitacoraModelo.setTipo(cursor.getString(cursor.getColumnIndex("intTipo")));
  			}
  			
  			return  bitacoraModelo;
       }
    

    
    
    public List<BitacoraModelo> getAllBitacoras() {
	   List<BitacoraModelo> datoslista = new ArrayList<BitacoraModelo>();
			 BitacoraModelo bitacoraModelo;
			 
		   // Newest first; an empty table gives an empty list.
		   String selectQuery = "SELECT  * FROM " + TableBitacora+ " order by intId desc ";
		   SQLiteDatabase db = this.getReadableDatabase();
		   Cursor cursor = db.rawQuery(selectQuery, null);
	
		   // looping through all rows and adding to list
		   if(cursor.getCount()>0) {
			   if (cursor.moveToFirst()){
				 do {
					
					bitacoraModelo= new BitacoraModelo();
					bitacoraModelo.setId(cursor.getString(cursor.getColumnIndex("intId")));
					bitacoraModelo.setDuracion(cursor.getString(cursor.getColumnIndex("intDuracion")));
					bitacoraModelo.setFechaInicio(cursor.getString(cursor.getColumnIndex("dteFechaInicio")));
					bitacoraModelo.setFechaFin(cursor.getString(cursor.getColumnIndex("dteFechaFin")));
					bitacoraModelo.setTipo(cursor.getString(cursor.getColumnIndex("intTipo")));
					datoslista.add(bitacoraModelo);
					   
					   } while (cursor.moveToNext());
				 
				 }
			 
			}
			
			return datoslista;
		}
    
    public List<BitacoraModelo> getAllBitacorasFiltrado(String anio, String mes) {
 	   List<BitacoraModelo> datoslista = new ArrayList<BitacoraModelo>();
 			 BitacoraModelo bitacoraModelo;
 			 
 			 // Pads one-digit months so the bound string takes the form anio-07-01 00:00:00 for
 			 // month 7.
 			 if(mes.length()==1)mes="0"+mes;

 		   // Datetime(?, '+1 month') moves the same string to day 01 of the following month, so
 		   // December rolls into January of the next year.
 		   String selectQuery = "SELECT  * FROM " + TableBitacora+ " where  dteFechaInicio>=Datetime(?) and dteFechaInicio<Datetime(?, '+1 month') ";
 		   SQLiteDatabase db = this.getReadableDatabase();
 		   // From day 01 at 00:00:00 of that month up to, not including, day 01 of the next month.
 		   Cursor cursor = db.rawQuery(selectQuery, new String[]{anio+"-"+mes+"-01 00:00:00", anio+"-"+mes+"-01 00:00:00"});
 	
 		   // looping through all rows and adding to list
 		   if(cursor.getCount()>0) {
 			   if (cursor.moveToFirst()){
 				 do {
 					
 					bitacoraModelo= new BitacoraModelo();
 					bitacoraModelo.setId(cursor.getString(cursor.getColumnIndex("intId")));
 					bitacoraModelo.setDuracion(cursor.getString(cursor.getColumnIndex("intDuracion")));
 					bitacoraModelo.setFechaInicio(cursor.getString(cursor.getColumnIndex("dteFechaInicio")));
 					bitacoraModelo.setFechaFin(cursor.getString(cursor.getColumnIndex("dteFechaFin")));
 					bitacoraModelo.setTipo(cursor.getString(cursor.getColumnIndex("intTipo")));
 					datoslista.add(bitacoraModelo);
 					   
 					   } while (cursor.moveToNext());
 				 
 				 }
 			 
 			}
 			
 			return datoslista;
 		}
     
    
    public long getMinutosEstado(String tipo){
   	 Fechas fecha = new Fechas();
   	 
  	         // Start of today plus one second, used both as the SQL bound and as the clipping
  	         // start.
  	         String fechaInicio = fecha.fechaActualCorta()+" 00:00:01";
  	         // A row whose dteFechaFin is NULL fails this comparison and adds nothing.
  	         String selectQuery = "SELECT  * FROM " + TableBitacora+ " where intTipo=? and dteFechaFin>=Datetime(?) ";
  	         Date dateInicio = fecha.stringToDate(fechaInicio);
  	        long minutos=0;
  	         SQLiteDatabase db = this.getReadableDatabase();
  	         Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tipo), fechaInicio});
  	       
  	         if(cursor.getCount()>0) {
  				 if (cursor.moveToFirst()){
  					 do {
  						 
  						 // Example: a row from 23:30 yesterday to 00:45 today started before
  						 // dateInicio, so it adds only the span from 00:00:01 to 00:45, not its
  						 // stored duration.
  						 Date dateFinRegistro=fecha.stringToDate(cursor.getString(cursor.getColumnIndex("dteFechaFin")));
  						 
  						 // entries that started today count in full, earlier ones only from midnight
  						 if(dateInicio.compareTo(fecha.stringToDate(cursor.getString(cursor.getColumnIndex("dteFechaInicio"))))<0)minutos+=Integer.valueOf(cursor.getString(cursor.getColumnIndex("intDuracion")));
  						   else
  						 minutos+=fecha.diferencia(dateInicio, dateFinRegistro,"M");
  						 
  						 } while (cursor.moveToNext());
  					}
  			}
  	       
  	    	  	         return minutos;
    	
   	         
    }
    
    
    
    public long getMinutosEstadoFecha(String tipo,String fechaInicio,String fechaFin){
      	 Fechas fecha = new Fechas();
      	 
     	         // Selects rows of the given type that overlap the window, ending at or after
     	         // fechaInicio and starting before fechaFin.
     	         String selectQuery = "SELECT  * FROM " + TableBitacora+ " where intTipo=? and dteFechaFin>=Datetime(?) and dteFechaInicio<Datetime(?) ";
     	         Log.v("zaro",selectQuery);
     	         
     	         
     	         Date dateInicio = fecha.stringToDate(fechaInicio);
     	         Date dateFin = fecha.stringToDate(fechaFin);
     	        long minutos=0;
     	         SQLiteDatabase db = this.getReadableDatabase();
     	         Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tipo), String.valueOf(fechaInicio), String.valueOf(fechaFin)});
     	       
     	         if(cursor.getCount()>0) {
     				 if (cursor.moveToFirst()){
     					 do {
     						 
     						 // Example for a 08:00 to 12:00 window: a row from 07:00 to 09:00 adds
     						 // 08:00 to 09:00, a row from 10:00 to 13:00 adds 10:00 to 12:00, and
     						 // a row from 09:00 to 10:00 adds its stored intDuracion.
     						 Date dateFinRegistro=fecha.stringToDate(cursor.getString(cursor.getColumnIndex("dteFechaFin")));
     						 Date dateInicioRegistro=fecha.stringToDate(cursor.getString(cursor.getColumnIndex("dteFechaInicio")));
     						 // Rows ending after fechaFin add only the span from their start, or from
     						 // fechaInicio if later, to fechaFin. Other rows starting after
     						 // fechaInicio add their stored intDuracion. Rows starting at or before it
     						 // add only the span from fechaInicio to their end.
     						 if(dateFinRegistro.compareTo(dateFin)>0)minutos+=fecha.diferencia(dateInicio.compareTo(dateInicioRegistro)<0 ? dateInicioRegistro : dateInicio, dateFin,"M");
     						   else
     						 if(dateInicio.compareTo(dateInicioRegistro)<0)minutos+=Integer.valueOf(cursor.getString(cursor.getColumnIndex("intDuracion")));
     						   else
     						 minutos+=fecha.diferencia(dateInicio, dateFinRegistro,"M");
     						 
     						// Logs the running total after this row, not the row's own share.
     						Log.v("zaro minutos individual", String.valueOf(minutos));
     						 } while (cursor.moveToNext());
     					}
     			}
     	       
     	    	Log.v("zaro minutos", String.valueOf(minutos));
     	         return minutos;
       	
      	         
       }
    

}
