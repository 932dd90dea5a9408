/*
 * Pairs a service key with a name, both exposed to Gson.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

public class Service {
    @Expose
    public String key;
    @Expose
    public String name;
}
