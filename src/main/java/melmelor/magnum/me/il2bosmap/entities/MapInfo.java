/*
 * Gson model of one map's description: name, version, dimensions, square size and a pair of
 * coordinate translation formulas kept as text. The id is not read from JSON and is built from the
 * name on first request.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class MapInfo {
    /**
     * The x and y formulas are held exactly as received; nothing here parses or evaluates them.
     */
    public class Translation {
        @Expose
        @SerializedName("xFunc")
        private String xFunc;

        public String getXFunc() { return xFunc; }

        public String getYFunc() { return yFunc; }

        @Expose
        @SerializedName("yFunc")
        private String yFunc;
    }

    public class Dimensions {
        @Expose
        @SerializedName("width")
        private int width;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        @Expose
        @SerializedName("height")
        private int height;
    }

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("translateFunctions")
    private Translation translateFunctions;

    @Expose
    @SerializedName("dimensions")
    private Dimensions dimensions;

    @Expose
    @SerializedName("squareSize")
    private int squareSize;

    private String id;

    public Dimensions getDimensions() {
        return dimensions;
    }

    /**
     * Computed on the first call and cached; a name "Kuban" yields "kuban". Locale.ENGLISH keeps
     * the result independent of the device locale, such as Turkish dotted and dotless i. A missing
     * name causes a NullPointerException here.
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
