/*
 * Gson model of a user list reply: the "values" array becomes User entries, with result code and
 * message inherited.
 */
package melmelor.magnum.me.il2bosmap.bosservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import melmelor.magnum.me.il2bosmap.entities.User;

import java.util.ArrayList;

public class UserListResponse extends ServerResponse {
    @Expose
    @SerializedName("values")
    private ArrayList<User> users;

    public ArrayList<User> getUsers() {
        return users;
    }
}
