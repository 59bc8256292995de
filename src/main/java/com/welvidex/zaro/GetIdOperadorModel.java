/*
 * Holds the reply that identifies a driver: an outer object wrapping one Data object whose fields
 * are all kept as strings, ids included. Both classes are Serializable, so the whole object can be
 * written into a Bundle or an Intent extra.
 */
package com.welvidex.zaro;

import java.io.Serializable;

public class GetIdOperadorModel implements Serializable {
    /**
     * Null until setData is called. It is serialized along with the outer object, which is why
     * Data must also be Serializable.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Static nested, so it carries no hidden reference to an outer instance and can be built and
     * serialized on its own.
     */
    public static class Data implements Serializable {
        /**
         * Kept as a string; any numeric use needs parsing first.
         */
        private String intIdChofer;

        public String getIntIdChofer() {
            return intIdChofer;
        }

        public void setIntIdChofer(String intIdChofer) {
            this.intIdChofer = intIdChofer;
        }

        /**
         * Plain value fields, each with one getter and one setter. None of them is checked or
         * converted.
         */
        private String strTelefono;
        private String strNombreChofer;
        private String strApellidoPaterno;
        private String strApellidoMaterno;
        private String strCorreoChofer;
        private String intSucursal;
        private String intIdCamion;
        private String strCamion;

        public String getStrTelefono() {
            return strTelefono;
        }

        public void setStrTelefono(String strTelefono) {
            this.strTelefono = strTelefono;
        }

        public String getStrNombreChofer() {
            return strNombreChofer;
        }

        public void setStrNombreChofer(String strNombreChofer) {
            this.strNombreChofer = strNombreChofer;
        }

        public String getStrApellidoPaterno() {
            return strApellidoPaterno;
        }

        public void setStrApellidoPaterno(String strApellidoPaterno) {
            this.strApellidoPaterno = strApellidoPaterno;
        }

        public String getStrApellidoMaterno() {
            return strApellidoMaterno;
        }

        public void setStrApellidoMaterno(String strApellidoMaterno) {
            this.strApellidoMaterno = strApellidoMaterno;
        }

        public String getStrCorreoChofer() {
            return strCorreoChofer;
        }

        public void setStrCorreoChofer(String strCorreoChofer) {
            this.strCorreoChofer = strCorreoChofer;
        }

        public String getIntSucursal() {
            return intSucursal;
        }

        public void setIntSucursal(String intSucursal) {
            this.intSucursal = intSucursal;
        }

        public String getIntIdCamion() {
            return intIdCamion;
        }

        public void setIntIdCamion(String intIdCamion) {
            this.intIdCamion = intIdCamion;
        }

        public String getStrCamion() {
            return strCamion;
        }

        public void setStrCamion(String strCamion) {
            this.strCamion = strCamion;
        }
    }
}
