/*
 * Holds a campaign's name and id as public string fields exposed to Gson.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

public class Campaign {
    @Expose
    public String name;
    @Expose
    public String id;
}
