/*
 * Route handed to the map screen: a map name plus lists of waypoints, targets to destroy and
 * targets to defend. It is filled by Gson or by the constructor. Because it is Parcelable, it can
 * travel in intents and bundles. writeToParcel and the Parcel constructor must handle the four
 * fields in the same order: map, points, destroy, defend.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Route implements Parcelable {

    @Expose
    @SerializedName("map")
    private String map;

    @Expose
    @SerializedName("points")
    private List<Point> points;

    @Expose
    @SerializedName("destroy")
    private List<Point> targetsDestroy;

    @Expose
    @SerializedName("defend")
    private List<Point> targetsDefend;

    /**
     * The given lists are stored as they are, so later changes by the caller show through the
     * getters.
     */
    public Route(String map, List<Point> points, List<Point> targetsDestroy, List<Point> targetsDefend) {
        this.map = map;
        this.points = points;
        this.targetsDestroy = targetsDestroy;
        this.targetsDefend = targetsDefend;
    }

    public String getMap() {
        return map;
    }


    public List<Point> getPoints() {
        return points;
    }

    public List<Point> getTargetsDefend() {
        return targetsDefend;
    }

    public List<Point> getTargetsDestroy() {
        return targetsDestroy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(map);
        // writeList writes each element with writeValue, so Point must be a type Parcel can write,
        // such as Parcelable or Serializable.
        parcel.writeList(points);
        parcel.writeList(targetsDestroy);
        parcel.writeList(targetsDefend);
    }

    /**
     * The platform looks up this static CREATOR field to rebuild Route objects from a Parcel.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        public Route[] newArray(int size) {
            return new Route[size];
        }
    };


    /**
     * The lists are created first because readList appends into an existing list. Point's class
     * loader lets elements be recreated. A list written as null comes back empty, not null.
     */
    protected Route(Parcel in) {
        points = new ArrayList<>();
        targetsDestroy = new ArrayList<>();
        targetsDefend = new ArrayList<>();

        ClassLoader cl = Point.class.getClassLoader();
        map = in.readString();
        in.readList(points, cl);
        in.readList(targetsDestroy, cl);
        in.readList(targetsDefend, cl);
    }

}
