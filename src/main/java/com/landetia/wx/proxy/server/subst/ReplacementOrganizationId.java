/*
 * Maps the "organization.id" key to the user's organization code, the same value
 * ReplacementOrganizationCode returns, or to an empty string when the user or code is null.
 */
package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;

/**
 * Substitute organization code from session.
 */
@Deprecated
public final class ReplacementOrganizationId extends Replacement {

    public static final String KEY = "organization.id";

    public ReplacementOrganizationId() {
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
