package melmelor.magnum.me.il2bosmap.externalintegration;

import L1.a_2;

import java.util.List;

/**
 * Request naming a service, a command within it and the command's string arguments.
 */
public class CommandRequest {
    @a_2
    public String service;
    @a_2
    public String command;
    @a_2
    public List<String> args;
}
