/*
 * Gson model of a squad list reply: the "values" array becomes Squad entries, returned through the
 * List interface.
 */
package melmelor.magnum.me.il2bosmap.bosservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import melmelor.magnum.me.il2bosmap.entities.Squad;

import java.util.ArrayList;
import java.util.List;

public class SquadListResponse extends ServerResponse {
    @Expose
    @SerializedName("values")
    private ArrayList<Squad> squads;

    public List<Squad> getSquads() {
        return squads;
    }
}
