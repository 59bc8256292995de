package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of a reply with an integer code and a data object holding one flag, read through
 * isStops_status().
 */
public class GetStopsStatusModel {

    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("data")
    @Expose
    private Data data;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        /**
         * A primitive boolean, so a data object without stops_status reads as false; a reply with
         * no data at all leaves getData() null instead.
         */
        @SerializedName("stops_status")
        @Expose
        private boolean stops_status;

        public boolean isStops_status() {
            return stops_status;
        }

        public void setStops_status(boolean stops_status) {
            this.stops_status = stops_status;
        }
    }
}
