package melmelor.magnum.me.il2bosmap.externalintegration;

import L1.a_2;

/**
 * One service entry, pairing its key with its name.
 */
public class Service {
    @a_2
    public String key;
    @a_2
    public String name;
}
