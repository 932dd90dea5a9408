/*
 * Request body for the token update call; Gson writes the token under the JSON name "gcmtoken".
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Token {
    @Expose
    @SerializedName("gcmtoken")
    private String token;

    public Token(String token) {
        this.token = token;
    }
}
