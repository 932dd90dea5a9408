package melmelor.magnum.me.il2bosmap.entities;

import L1.a_2;
import L1.c_2;

import java.util.Locale;

public class MapInfo {
    /**
     * Both functions are kept as raw strings and are never evaluated here.
     */
    public class Translation {
        @a_2
        @c_2("xFunc")
        private String xFunc;

        public String getXFunc() { return xFunc; }

        public String getYFunc() { return yFunc; }

        @a_2
        @c_2("yFunc")
        private String yFunc;
    }

    /**
     * Inner class, so creating one needs an enclosing MapInfo.
     */
    public class Dimensions {
        @a_2
        @c_2("width")
        private int width;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        @a_2
        @c_2("height")
        private int height;
    }

    @a_2
    @c_2("name")
    private String name;

    @a_2
    @c_2("version")
    private int version;

    @a_2
    @c_2("translateFunctions")
    private Translation translateFunctions;

    @a_2
    @c_2("dimensions")
    private Dimensions dimensions;

    @a_2
    @c_2("squareSize")
    private int squareSize;

    /**
     * Not filled from input; derived from name on first use.
     */
    private String id;

    public Dimensions getDimensions() {
        return dimensions;
    }

    /**
     * Lowercased with Locale.ENGLISH, so the result doesn't depend on the device locale:
     * "Stalingrad" gives "stalingrad". A null name throws NullPointerException. The result is
     * cached.
     */
    public String getId() {
        if (id == null) {
            id = name.toLowerCase(Locale.ENGLISH);
        }
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSquareSize() {
        return squareSize;
    }

    public Translation getTranslateFunctions() {
        return translateFunctions;
    }

    public int getVersion() {
        return version;
    }
}
