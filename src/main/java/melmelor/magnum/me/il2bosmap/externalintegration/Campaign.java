package melmelor.magnum.me.il2bosmap.externalintegration;

import L1.a_2;

/**
 * Plain holder for one campaign entry, pairing its name with its id.
 */
public class Campaign {
    @a_2
    public String name;
    @a_2
    public String id;
}
