package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of one record with trip_id, status and strAdjuntoEntrega, all held as strings and
 * null when absent.
 */
public class GetRejectedTripsModel {

    /**
     * As a String, trip_id accepts a JSON number or text alike, since Gson reads a number into a
     * String field as its text.
     */
    @SerializedName("trip_id")
    @Expose
    private String trip_id;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("strAdjuntoEntrega")
    @Expose
    private String strAdjuntoEntrega;

    public String getTrip_id() {
        return trip_id;
    }

    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStrAdjuntoEntrega() {
        return strAdjuntoEntrega;
    }

    public void setStrAdjuntoEntrega(String strAdjuntoEntrega) {
        this.strAdjuntoEntrega = strAdjuntoEntrega;
    }
}
