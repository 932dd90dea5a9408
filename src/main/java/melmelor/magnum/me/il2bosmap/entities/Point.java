/*
 * Holds a pair of whole map-pixel coordinates. Gson reads and writes it under the keys x and y,
 * and Android can pass it through a Parcel.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a route in map pixels.
 */
public class Point implements Parcelable {
    @Expose
    @SerializedName("x")
    private int x;

    @Expose
    @SerializedName("y")
    private int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(x);
        parcel.writeInt(y);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        public Point createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt gets x and the second
            // gets y, in the order writeToParcel wrote them.
            return new Point(in.readInt(), in.readInt());
        }

        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
