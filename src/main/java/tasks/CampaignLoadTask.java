/*
 * Sends the service a next_mission command with the campaign's id as its only argument. On success
 * it passes the parsed MissionResponse to the dialog's onMissionLoaded, and failures show the base
 * class's status-line message.
 */
package tasks;

import app.external.ExternalServiceDialog;
import melmelor.magnum.me.il2bosmap.externalintegration.Campaign;
import melmelor.magnum.me.il2bosmap.externalintegration.MissionResponse;
import melmelor.magnum.me.il2bosmap.externalintegration.Service;

/** Asks a service for a campaign's next mission. */
public class CampaignLoadTask extends CancellableTask<MissionResponse> {
    public CampaignLoadTask(ExternalServiceDialog dialog, String ip, int port, Service service, Campaign campaign) {
        super(dialog, ip, port, MissionResponse.class, service.key, "next_mission", campaign.id);
    }

    @Override
    protected void onResult(MissionResponse response) {
        dialog.onMissionLoaded(response);
    }
}
