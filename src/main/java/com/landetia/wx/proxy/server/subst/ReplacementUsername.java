/*
 * Supplies the session user's username for the "username" placeholder, or an empty string when
 * either the user or the name is null.
 */
package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;

/**
 * Substitute username from session.
 */
public final class ReplacementUsername extends Replacement {

    public static final String KEY = "username";

    public ReplacementUsername() {
        super(KEY);
    }
    @Override
    public String lookup(SessionUserData user) {
        String res = "";
        if (user != null && user.getUsername() != null)
            res = user.getUsername();
        return res;
    }

}
