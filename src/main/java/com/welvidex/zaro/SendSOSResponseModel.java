/*
 * Gson mapping of the Send.php reply that EnviarSOS reads: message triggers the success toast only
 * when it equals Success, and data.log.id becomes the current_sos_alert_id extra handed to
 * SosRecorderService.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendSOSResponseModel {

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

        @SerializedName("log")
        @Expose
        private Log log;

        public Log getLog() {
            return log;
        }

        public void setLog(Log log) {
            this.log = log;
        }

        /**
         * This nested Log is not android.util.Log; EnviarSOS reaches it only through getLog(), so
         * the two names never meet there.
         */
        public static class Log {

            @SerializedName("id")
            @Expose
            private Integer id;

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }
        }
    }
}
