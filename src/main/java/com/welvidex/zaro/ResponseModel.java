/*
 * Gson mapping of a reply with a data flag and a list of message strings.
 */
package com.welvidex.zaro;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseModel {

    /**
     * Primitive, so a reply without data reads as false; messages, by contrast, stays null rather
     * than empty when absent.
     */
    @SerializedName("data")
    @Expose
    private boolean data;
    @SerializedName("messages")
    @Expose
    private List<String> messages;

    public boolean isData() {
        return data;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
