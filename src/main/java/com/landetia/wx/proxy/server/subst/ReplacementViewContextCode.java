/*
 * Supplies the session user's view context code for the "viewcontext.code" placeholder, or an
 * empty string when either the user or the code is null.
 */
package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;

/**
 * Substitute view context code from session.
 */
public final class ReplacementViewContextCode extends Replacement {

    public static final String KEY = "viewcontext.code";

    public ReplacementViewContextCode() {
        super(KEY);
    }
    @Override
    public String lookup(SessionUserData user) {
        String res = "";
        if (user != null && user.getViewContextCode() != null)
            res = user.getViewContextCode();
        return res;
    }

}
