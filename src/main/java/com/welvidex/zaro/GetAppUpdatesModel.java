/*
 * Gson mapping whose one value, data.version, Splash's revisarVersion compares with
 * R.string.version to choose between the update dialog and the next screen.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of GetVersion.php: data.version is the version the store has.
 */
public class GetAppUpdatesModel {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        /**
         * Kept as text; esMasNueva splits it on dots and parses each piece as an int.
         */
        @SerializedName("version")
        @Expose
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
