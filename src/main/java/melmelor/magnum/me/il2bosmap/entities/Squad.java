/*
 * One squad as the server returns it, also passed between screens as Parcelable. Ownership and
 * invite state arrive as 0/1 integers and are exposed as booleans, while count is returned
 * unchanged.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class Squad implements Parcelable {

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
    @SerializedName("is_invite")
    private int isInvite;

    @Expose
    @SerializedName("count")
    private int count;

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Only exactly 1 counts as true; 0 or any other value gives false.
     */
    public boolean isOwner() {
        return isOwner == 1;
    }

    public boolean isInvite() {
        return isInvite == 1;
    }

    /**
     * Changes only this local copy, stored back in int form so that parcelling keeps the new
     * value.
     */
    public void setOwnership(boolean owns) {
        isOwner = owns ? 1 : 0;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor: id, name, isOwner, isInvite, count.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(isOwner);
        parcel.writeInt(isInvite);
        parcel.writeInt(count);
    }

    public static final Creator<Squad> CREATOR = new Creator<Squad>() {
        @Override
        public Squad createFromParcel(Parcel in) {
            return new Squad(in);
        }

        @Override
        public Squad[] newArray(int size) {
            return new Squad[size];
        }
    };

    protected Squad(Parcel in) {
        id = in.readInt();
        name = in.readString();
        isOwner = in.readInt();
        isInvite = in.readInt();
        count = in.readInt();
    }


}
