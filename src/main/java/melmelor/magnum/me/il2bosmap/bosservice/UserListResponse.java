package melmelor.magnum.me.il2bosmap.bosservice;

import L1.a_2;
import L1.c_2;

import melmelor.magnum.me.il2bosmap.entities.User;

import java.util.ArrayList;

/**
 * Response whose list holds users; status comes from ServerResponse.
 */
public class UserListResponse extends ServerResponse {
    @a_2
    @c_2("values")
    private ArrayList<User> users;

    /**
     * Returns the held list itself, not a copy.
     */
    public ArrayList getUsers() {
        return users;
    }
}
