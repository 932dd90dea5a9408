package melmelor.magnum.me.il2bosmap.bosservice;

import L1.a_2;
import L1.c_2;

/**
 * Common base for responses; the list responses extend it with their own list field.
 */
public class ServerResponse {
    @a_2
    @c_2("result")
    private int resultCode;

    @a_2
    @c_2("message")
    private String response;

    public String getResponse() {
        return response;
    }

    /**
     * Only a result code of exactly 0 counts as success; every other code is a failure.
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }
}
