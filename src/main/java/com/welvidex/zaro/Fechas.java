package com.welvidex.zaro;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers that format the device's current time as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd".
 * SimpleDateFormat keeps state, so one instance should be used from one thread at a time.
 */
public class Fechas {

    @SuppressLint("SimpleDateFormat")
   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat formatCorto = new SimpleDateFormat("yyyy-MM-dd");

    public Fechas(){}

    /**
     * Me regresa la fecha en formato yyyy-MM-dd HH:mm:ss
     * @return fecha actual del sistema
     */
    public String fechaActual(){
        Date date = new Date();

        return format.format(date);

    }

    /**
     * Calendar.add handles month and year boundaries. A negative dias moves forward in time.
     */
    public String fechaActualMenosDias(int dias){

        Date date = new Date();

        Calendar calendar=Calendar.getInstance();
        calendar.add(Calendar.DATE, -dias);

        date = calendar.getTime();

        return format.format(date);

    }

    /**
     * Me regresa la fecha en formato yyyy-MM-dd
     * @return fecha actual del sistema
     */
    public String fechaActualCorta(){
        Date date = new Date();
        return formatCorto.format(date);
    }

    /**
     * Me regresa la fecha en tipo Date
     * @return fecha actual del sistema de tipo Date
     */
    public Date dateFechaActual(){
        return new Date();
    }

    /**
     * Me regresa la hora actual menos las horas enviadas por parametro
     * @param horas el numero de horas que quieres restar
     * @return la hora actual del sistema menos las horas restadas
     */
    public String fechaMenosHoras(int horas){


        // 3,600,000 ms per hour, as a long so horas * un_hour does not overflow.
        long un_hour = 60 * 60 * 1000;
        // The string round trip drops milliseconds from the current time.
        Date fechaActual = stringToDate(fechaActual());

        Date out = new Date(fechaActual.getTime() - horas * un_hour);
        return format.format(out);

    }

    /**
     * Me convierte una fecha String en Date
     * @param fecha Deberá ser un String de formato yyyy-MM-dd HH:mm:ss
     * @return fecha en tipo Date
     */
    public Date stringToDate(String fecha){

        // If parsing fails, the current time is returned rather than null.
        Date date = new Date();
        try {
            date =  format.parse(fecha);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public Calendar stringToCalendar(String fecha){
        // As in stringToDate, a parse failure leaves the calendar at the current time.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(fecha));
        } catch (ParseException e) {
            e.printStackTrace();
        }
       return calendar;
    }

    /**
     *
     * @param date1 Fecha inicial
     * @param date2 Fecha final
     * @param tipo D=dias, H=horas, M=minutos, S=segundos
     * @return la diferencia total entre ambas fechas en la unidad indicada
     */
    public long diferencia(Date date1, Date date2, String tipo) {

        //milliseconds
        long different = date2.getTime() - date1.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;

        long elapsedHours = different / hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;


        if(tipo.equals("D")) {
            return elapsedDays;
        }else if(tipo.equals("H")) {
            return elapsedHours;
        }else if(tipo.equals("M")) {
            return elapsedMinutes;
        }else {
            return elapsedSeconds;
        }
    }

}
