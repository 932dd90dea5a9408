package melmelor.magnum.me.il2bosmap.entities;

import L1.a_2;
import L1.c_2;

/**
 * Not Parcelable, unlike Squad.
 */
public class User {
    @a_2
    @c_2("id")
    private int id;

    @a_2
    @c_2("name")
    private String name;

    @a_2
    @c_2("is_owner")
    private int isOwner;

    @a_2
    @c_2("is_invited")
    private int isInvited;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * True only for 1. Any other value, including 0, means false.
     */
    public boolean isOwner() {
        return isOwner == 1;
    }

    public boolean isInvited() {
        return isInvited == 1;
    }

    @Override
    public String toString() {
        return name;
    }
}
