/*
 * Adds a Gson-exposed campaign list to ServerResponse, which can be read only through its getter.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

import java.util.List;

public class CampaignListResponse extends ServerResponse {

    @Expose
    private List<Campaign> campaigns;

    public List<Campaign> getCampaigns() {
        // Null when no campaigns field was parsed.
        return campaigns;
    }

}
