/*
 * Sends the integrator a services command with no service and no arguments, and passes the parsed
 * ServiceListResponse to the dialog's onServicesLoaded.
 */
package tasks;

import app.external.ExternalServiceDialog;
import melmelor.magnum.me.il2bosmap.externalintegration.ServiceListResponse;

/** Asks the integrator for its services. */
public class ServerConnectTask extends CancellableTask<ServiceListResponse> {
    public ServerConnectTask(ExternalServiceDialog dialog, String ip, int port) {
        super(dialog, ip, port, ServiceListResponse.class, null, "services");
    }

    @Override
    protected void onResult(ServiceListResponse response) {
        dialog.onServicesLoaded(response);
    }
}
