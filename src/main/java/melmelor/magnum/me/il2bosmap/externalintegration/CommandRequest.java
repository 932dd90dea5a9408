/*
 * Holds a service name, a command and its string arguments, each exposed to Gson.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CommandRequest {
    @Expose
    public String service;
    @Expose
    public String command;
    @Expose
    public List<String> args;
}
