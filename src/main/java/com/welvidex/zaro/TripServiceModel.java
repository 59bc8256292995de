/*
 * Gson model of a reply holding a text message and a data object that carries intStatusChofer.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripServiceModel {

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

    /**
     * Null when the reply has no "data" key, so getData() needs a check before the status is read.
     */
    public static class Data {

        /**
         * Declared as a String, so any numeric comparison needs the caller to parse it first.
         */
        @SerializedName("intStatusChofer")
        @Expose
        private String intStatusChofer;

        public String getIntStatusChofer() {
            return intStatusChofer;
        }

        public void setIntStatusChofer(String intStatusChofer) {
            this.intStatusChofer = intStatusChofer;
        }
    }
}
