/*
 * Holds a list of notification records, each an Items object made of plain fields with getters and
 * setters and no logic of its own. Both classes implement Serializable, so a whole list or a
 * single record can be written with Java serialization, for example to pass it between Android
 * components. That works only if StopsModel and the List implementation held are serializable too.
 * Nothing is validated or converted: whatever is set is returned unchanged, and fields never set
 * stay null.
 */
package com.welvidex.zaro;

import java.io.Serializable;
import java.util.List;

public class NotificationsModel implements Serializable {
    /**
     * Null until setItems is called. The list reference is stored as given, not copied, so later
     * changes a caller makes through that list show up here too.
     */
    private List<Items> items;

    public List<Items> getItems() {
        return items;
    }

    public void setItems(List<Items> items) {
        this.items = items;
    }

    /**
     * Static nested, so it can be created and serialized without an outer NotificationsModel
     * instance.
     */
    public static class Items implements Serializable {
        /**
         * Fields whose names suggest numbers or dates are still Strings, so callers must compare
         * or parse them themselves, and no numeric range is enforced.
         */
        private String intIdNotificacion;
        private String strTelefono;
        private String strTitulo;
        private String strDescripcion;
        /**
         * Both date fields hold raw strings with no parsing, so their format is whatever the
         * producer supplied.
         */
        private String dteFecha;
        private String dteFechatiempo;
        private String intLeido;
        private String dteFechaLeida;
        private String image;
        private String viaje;
        private String intConfirmacion;
        private String requiereRespuesta;
        private String respuesta;
        private String tipo;
        /**
         * The only nested collection here. It stays null when no stops were set, so check it
         * before iterating.
         */
        private List<StopsModel> stops;
        private String bol;
        /**
         * Boxed Integer rather than int, so an absent value stays null instead of becoming 0;
         * unboxing it while null throws NullPointerException.
         */
        private Integer tripType;
        private String descargaDirecta;


        public String getIntIdNotificacion() {
            return intIdNotificacion;
        }

        public void setIntIdNotificacion(String intIdNotificacion) {
            this.intIdNotificacion = intIdNotificacion;
        }

        public String getStrTelefono() {
            return strTelefono;
        }

        public void setStrTelefono(String strTelefono) {
            this.strTelefono = strTelefono;
        }

        public String getStrTitulo() {
            return strTitulo;
        }

        public void setStrTitulo(String strTitulo) {
            this.strTitulo = strTitulo;
        }

        public String getStrDescripcion() {
            return strDescripcion;
        }

        public void setStrDescripcion(String strDescripcion) {
            this.strDescripcion = strDescripcion;
        }

        public String getDteFecha() {
            return dteFecha;
        }

        public void setDteFecha(String dteFecha) {
            this.dteFecha = dteFecha;
        }

        public String getDteFechatiempo() {
            return dteFechatiempo;
        }

        public void setDteFechatiempo(String dteFechatiempo) {
            this.dteFechatiempo = dteFechatiempo;
        }

        public String getIntLeido() {
            return intLeido;
        }

        public void setIntLeido(String intLeido) {
            this.intLeido = intLeido;
        }

        public String getDteFechaLeida() {
            return dteFechaLeida;
        }

        public void setDteFechaLeida(String dteFechaLeida) {
            this.dteFechaLeida = dteFechaLeida;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getViaje() {
            return viaje;
        }

        public void setViaje(String viaje) {
            this.viaje = viaje;
        }

        public String getIntConfirmacion() {
            return intConfirmacion;
        }

        public void setIntConfirmacion(String intConfirmacion) {
            this.intConfirmacion = intConfirmacion;
        }

        public String getRequiereRespuesta() {
            return requiereRespuesta;
        }

        public void setRequiereRespuesta(String requiereRespuesta) {
            this.requiereRespuesta = requiereRespuesta;
        }

        public String getRespuesta() {
            return respuesta;
        }

        public void setRespuesta(String respuesta) {
            this.respuesta = respuesta;
        }

        public String getTipo() {
            return tipo;
        }

        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        public List<StopsModel> getStops() {
            return stops;
        }

        public void setStops(List<StopsModel> stops) {
            this.stops = stops;
        }

        public String getBol() {
            return bol;
        }

        public void setBol(String bol) {
            this.bol = bol;
        }

        public Integer getTripType() {
            return tripType;
        }

        public void setTripType(Integer tripType) {
            this.tripType = tripType;
        }

        public String getDescargaDirecta() {
            return descargaDirecta;
        }

        public void setDescargaDirecta(String descargaDirecta) {
            this.descargaDirecta = descargaDirecta;
        }
    }
}
