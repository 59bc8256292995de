/*
 * Gson mapping of a reply with a top-level message and a data object carrying eta and updated; a
 * key missing from the JSON leaves its field null.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetEtaModel {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private Data data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        /**
         * Both eta and updated stay as the server's strings; nothing here parses them as times, so
         * any format has to be handled where they are read.
         */
        @SerializedName("eta")
        @Expose
        private String eta;
        @SerializedName("updated")
        @Expose
        private String updated;

        public String getEta() {
            return eta;
        }

        public void setEta(String eta) {
            this.eta = eta;
        }

        public String getUpdated() {
            return updated;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }
    }
}
