/*
 * Gson mapping with a single string nested under data; getData() returns null when the reply has
 * no data key.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetOpenpayDataModel {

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
         * The JSON key is matched exactly, case and underscores included; a differently spelled
         * key leaves the field null.
         */
        @SerializedName("openpay_clabe_interbancaria")
        @Expose
        private String openpay_clabe_interbancaria;

        public String getOpenpay_clabe_interbancaria() {
            return openpay_clabe_interbancaria;
        }

        public void setOpenpay_clabe_interbancaria(String openpay_clabe_interbancaria) {
            this.openpay_clabe_interbancaria = openpay_clabe_interbancaria;
        }
    }
}
