/*
 * One squad member from the user list: id, name, and owner and invited flags sent as integers,
 * where only 1 means true. toString supplies the name for display.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("is_owner")
    private int isOwner;

    @Expose
    @SerializedName("is_invited")
    private int isInvited;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOwner() {
        return isOwner == 1;
    }

    public boolean isInvited() {
        return isInvited == 1;
    }

    @Override
    public String toString() {
        return name;
    }
}
