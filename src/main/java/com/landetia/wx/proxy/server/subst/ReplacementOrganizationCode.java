/*
 * Supplies the session user's organization code for the "organization.code" placeholder, or an
 * empty string when either the user or the code is null.
 */
package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;

/**
 * Substitute organization code from session.
 */
public final class ReplacementOrganizationCode extends Replacement {

    public static final String KEY = "organization.code";

    public ReplacementOrganizationCode() {
        super(KEY);
    }
    @Override
    public String lookup(SessionUserData user) {
        String res = "";
        if (user != null && user.getOrganizationCode() != null)
            res = user.getOrganizationCode();
        return res;
    }

}
