package melmelor.magnum.me.il2bosmap.entities;

import L1.a_2;
import L1.c_2;

/**
 * Carries the messaging token sent by RegistrationIntentService. It can't be changed after
 * construction.
 */
public class Token {
    @a_2
    @c_2("gcmtoken")
    private String token;

    public Token(String token) {
        this.token = token;
    }
}
