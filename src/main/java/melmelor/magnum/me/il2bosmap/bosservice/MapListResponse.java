/*
 * Gson model of a map list reply: the "values" array becomes Map entries, with result code and
 * message inherited from ServerResponse.
 */
package melmelor.magnum.me.il2bosmap.bosservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import melmelor.magnum.me.il2bosmap.entities.Map;

import java.util.ArrayList;

public class MapListResponse extends ServerResponse {
    @Expose
    @SerializedName("values")
    private ArrayList<Map> maps;

    public ArrayList<Map> getMaps() {
        return maps;
    }
}
