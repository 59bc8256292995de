/*
 * Maps one JSON object onto typed fields for Gson. Each field's @SerializedName gives the JSON key
 * it reads from and writes to, and @Expose marks the field for inclusion when Gson is built to
 * honour that annotation. Numbers are boxed, so keys missing from the JSON stay null rather than
 * becoming 0. It implements Serializable so a parsed instance can also go through Java
 * serialization.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ParkingDieselModel implements Serializable{

    /**
     * Here and on every field below the key equals the field name. Renaming a field keeps the same
     * JSON key only while its annotation stays unchanged.
     */
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * Gson reads this key as a whole number, unlike the Double fields below.
     */
    @SerializedName("fuelTank")
    @Expose
    private Integer fuelTank;
    /**
     * Kept as the raw string from the JSON, with no date parsing.
     */
    @SerializedName("lastUpdated")
    @Expose
    private String lastUpdated;
    @SerializedName("dieselPerformance")
    @Expose
    private Double dieselPerformance;
    @SerializedName("totalMiles")
    @Expose
    private Double totalMiles;
    @SerializedName("fuelConsumedParked")
    @Expose
    private Double fuelConsumedParked;
    @SerializedName("hoursOff")
    @Expose
    private Double hoursOff;
    @SerializedName("hoursParked")
    @Expose
    private Double hoursParked;
    @SerializedName("totalFuelConsumed")
    @Expose
    private Double totalFuelConsumed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getFuelTank() {
        return fuelTank;
    }

    public void setFuelTank(Integer fuelTank) {
        this.fuelTank = fuelTank;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Double getDieselPerformance() {
        return dieselPerformance;
    }

    public void setDieselPerformance(Double dieselPerformance) {
        this.dieselPerformance = dieselPerformance;
    }

    public Double getTotalMiles() {
        return totalMiles;
    }

    public void setTotalMiles(Double totalMiles) {
        this.totalMiles = totalMiles;
    }

    public Double getFuelConsumedParked() {
        return fuelConsumedParked;
    }

    public void setFuelConsumedParked(Double fuelConsumedParked) {
        this.fuelConsumedParked = fuelConsumedParked;
    }

    public Double getHoursOff() {
        return hoursOff;
    }

    public void setHoursOff(Double hoursOff) {
        this.hoursOff = hoursOff;
    }

    public Double getHoursParked() {
        return hoursParked;
    }

    public void setHoursParked(Double hoursParked) {
        this.hoursParked = hoursParked;
    }

    public Double getTotalFuelConsumed() {
        return totalFuelConsumed;
    }

    public void setTotalFuelConsumed(Double totalFuelConsumed) {
        this.totalFuelConsumed = totalFuelConsumed;
    }
}
