package melmelor.magnum.me.il2bosmap.bosservice;

import L1.a_2;
import L1.c_2;

import melmelor.magnum.me.il2bosmap.entities.Map;

import java.util.ArrayList;

/**
 * Response whose list holds the maps; isSuccess and getResponse come from ServerResponse.
 */
public class MapListResponse extends ServerResponse {
    @a_2
    @c_2("values")
    private ArrayList<Map> maps;

    /**
     * Returns the held list itself, not a copy, so caller changes show up here.
     */
    public ArrayList getMaps() {
        return maps;
    }
}
