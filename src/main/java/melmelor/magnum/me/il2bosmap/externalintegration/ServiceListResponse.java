/*
 * Adds a Gson-exposed list of Service entries to ServerResponse, which can be read only through
 * its getter.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

import java.util.List;

public class ServiceListResponse extends ServerResponse {

    @Expose
    private List<Service> services;

    public List<Service> getServices() {
        // Null when no services field was parsed.
        return services;
    }

}
