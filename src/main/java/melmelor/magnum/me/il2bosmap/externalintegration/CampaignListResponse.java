package melmelor.magnum.me.il2bosmap.externalintegration;

import L1.a_2;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

import java.util.List;

/**
 * Response carrying the campaign list; getCampaigns returns null when no list was set.
 */
public class CampaignListResponse extends ServerResponse {

    @a_2
    private List<Campaign> campaigns;

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

}
