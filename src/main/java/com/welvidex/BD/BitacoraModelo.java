/*
 * Carries one duty-log record between BD's queries and the screens, with plain getters and setters
 * that do no checks or conversion.
 */
package com.welvidex.BD;

/**
 * One row of the bitacora table; every column is kept as text, as the cursor returns it.
 */
public class BitacoraModelo {

    private String id;
    /**
     * Calendario parses this as an integer and uses it as an index into its ESTADOS names, so it
     * has to hold a digit from 0 to 4.
     */
    private String tipo;
    private String fechaInicio;
    private String fechaFin;
    /**
     * MyAdapterBD shows this exactly as stored, after the label "Minutos: ".
     */
    private String duracion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getDuracion() {
        return duracion;
    }

    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }
}
