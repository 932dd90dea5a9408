package melmelor.magnum.me.il2bosmap.entities;

import L1.a_2;
import L1.c_2;

/**
 * id holds the "key" value and stays a string.
 */
public class Map {
    @a_2
    @c_2("key")
    private String id;

    @a_2
    @c_2("version")
    private int version;

    @a_2
    @c_2("name")
    private String name;

    @a_2
    @c_2("size")
    private int size;

    @a_2
    @c_2("thumbnail")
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
