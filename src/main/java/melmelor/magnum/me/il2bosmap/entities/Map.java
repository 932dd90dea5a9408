/*
 * Gson model of one entry in the map list, with read-only getters for its id, version, name, size
 * and thumbnail.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Map {
    /**
     * The id is read from the JSON "key", whereas MapInfo derives its id from the name.
     */
    @Expose
    @SerializedName("key")
    private String id;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("size")
    private int size;

    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getThumbnail() { return thumbnail; }

    public int getVersion() { return version; }
}
