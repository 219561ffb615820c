/*
 * Supplies the session user's session ID for the "sessionId" placeholder, or an empty string when
 * either the user or the ID is null.
 */
package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;

/**
 * Substitute session ID from session.
 */
public final class ReplacementSessionId extends Replacement {

    public static final String KEY = "sessionId";

    public ReplacementSessionId() {
        super(KEY);
    }
    @Override
    public String lookup(SessionUserData user) {
        String res = "";
        if (user != null && user.getSessionId() != null)
            res = user.getSessionId();
        return res;
    }

}
