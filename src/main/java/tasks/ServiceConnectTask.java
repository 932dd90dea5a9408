package tasks;

import app.external.ExternalServiceDialog;
import melmelor.magnum.me.il2bosmap.externalintegration.CampaignListResponse;
import melmelor.magnum.me.il2bosmap.externalintegration.Service;

/** Asks a service of the integrator for its campaigns; on failure the list is cleared. */
public class ServiceConnectTask extends CancellableTask<CampaignListResponse> {
    public ServiceConnectTask(ExternalServiceDialog dialog, Service service, String ip, int port) {
        super(dialog, ip, port, CampaignListResponse.class, service.key, "campaigns");
    }

    @Override
    protected void onResult(CampaignListResponse response) {
        dialog.onCampaignsLoaded(response);
    }

    @Override
    protected void onError(String error) {
        dialog.onCampaignsLoaded(null);
    }
}
