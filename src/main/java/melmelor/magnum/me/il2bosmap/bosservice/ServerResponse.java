/*
 * Gson base model for server replies, holding the "result" code and "message" text; subclasses add
 * a "values" payload.
 */
package melmelor.magnum.me.il2bosmap.bosservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @Expose
    @SerializedName("result")
    private int resultCode;

    @Expose
    @SerializedName("message")
    private String response;

    public String getResponse() {
        return response;
    }

    /**
     * Success means a result code of exactly 0; a reply without a "result" field also leaves the
     * int at 0.
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }
}
