package melmelor.magnum.me.il2bosmap.bosservice;

import L1.a_2;
import L1.c_2;

import melmelor.magnum.me.il2bosmap.entities.Squad;

import java.util.ArrayList;
import java.util.List;

/**
 * Response whose list holds squads; status comes from ServerResponse.
 */
public class SquadListResponse extends ServerResponse {
    @a_2
    @c_2("values")
    private ArrayList<Squad> squads;

    /**
     * Returns the held list itself, so caller changes are visible through this response.
     */
    public List getSquads() {
        return squads;
    }
}
