/*
 * Gson model of one trip with string fields bol, truck, trailer and tripType and a numeric tripId,
 * each bound to the JSON key of the same name.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripModel {

    @SerializedName("bol")
    @Expose
    private String bol;
    @SerializedName("truck")
    @Expose
    private String truck;
    @SerializedName("trailer")
    @Expose
    private String trailer;
    /**
     * Integer rather than int, so a trip without "tripId" gives null; unboxing it without a check
     * throws NullPointerException.
     */
    @SerializedName("tripId")
    @Expose
    private Integer tripId;
    @SerializedName("tripType")
    @Expose
    private String tripType;

    public String getBol() {
        return bol;
    }

    public void setBol(String bol) {
        this.bol = bol;
    }

    public String getTruck() {
        return truck;
    }

    public void setTruck(String truck) {
        this.truck = truck;
    }

    public String getTrailer() {
        return trailer;
    }

    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    public Integer getTripId() {
        return tripId;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }
}
