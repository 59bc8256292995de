/*
 * Gson model of a trip's dynamic steps: a JSON object whose "status" array holds, per step, a
 * description, an optional date, a postUrl, an apikey flag and a Params object.
 * StopsDinamicosAdapter reads only description and date to draw each step. Keys absent from the
 * JSON leave the fields at their Java defaults, null for references and false for the booleans.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StopsDinamicosModel {

    @SerializedName("status")
    @Expose
    private List<Status> status;

    public List<Status> getStatus() {
        return status;
    }

    public void setStatus(List<Status> status) {
        this.status = status;
    }

    /**
     * Static nested class, so Gson can create it without an outer instance.
     */
    public static class Status {

        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("date")
        @Expose
        private String date;
        /**
         * Primitive boolean: a missing "apikey" reads as false, never null, unlike the Integer
         * fields of Params.
         */
        @SerializedName("apikey")
        @Expose
        private boolean apikey;
        @SerializedName("postUrl")
        @Expose
        private String postUrl;
        @SerializedName("params")
        @Expose
        private Params params;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public boolean isApikey() {
            return apikey;
        }

        public void setApikey(boolean apikey) {
            this.apikey = apikey;
        }

        public String getPostUrl() {
            return postUrl;
        }

        public void setPostUrl(String postUrl) {
            this.postUrl = postUrl;
        }

        public Params getParams() {
            return params;
        }

        public void setParams(Params params) {
            this.params = params;
        }

        public static class Params {

            /**
             * Integer boxes: an absent key stays null, so code unboxing these values needs a null
             * check first.
             */
            @SerializedName("intOpcion")
            @Expose
            private Integer intOpcion;
            @SerializedName("intIdViaje")
            @Expose
            private Integer intIdViaje;
            @SerializedName("stop_status_id")
            @Expose
            private Integer stop_status_id;
            /**
             * Unlike the Integer ids above, these two flags are primitive booleans and default to
             * false when absent.
             */
            @SerializedName("dteFinalizarCO")
            @Expose
            private boolean dteFinalizarCO;
            @SerializedName("dteFinalizarDD")
            @Expose
            private boolean dteFinalizarDD;

            public Integer getIntOpcion() {
                return intOpcion;
            }

            public void setIntOpcion(Integer intOpcion) {
                this.intOpcion = intOpcion;
            }

            public Integer getIntIdViaje() {
                return intIdViaje;
            }

            public void setIntIdViaje(Integer intIdViaje) {
                this.intIdViaje = intIdViaje;
            }

            public Integer getStop_status_id() {
                return stop_status_id;
            }

            public void setStop_status_id(Integer stop_status_id) {
                this.stop_status_id = stop_status_id;
            }

            public boolean isDteFinalizarCO() {
                return dteFinalizarCO;
            }

            public void setDteFinalizarCO(boolean dteFinalizarCO) {
                this.dteFinalizarCO = dteFinalizarCO;
            }

            public boolean isDteFinalizarDD() {
                return dteFinalizarDD;
            }

            public void setDteFinalizarDD(boolean dteFinalizarDD) {
                this.dteFinalizarDD = dteFinalizarDD;
            }
        }
    }
}
