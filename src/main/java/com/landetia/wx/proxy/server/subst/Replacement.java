package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;

/**
 * 
 * An element in a lookup table used in {@link SubstitutionInterceptor}.
 * 
 */
public abstract class Replacement {

    /**
     * Must match the name between the @ signs in PARAM_PAT, which limits it to letters, digits,
     * underscore and dot.
     */
    private final String key;
    
    public Replacement(String key) {
        this.key = key;
    }
    
    /**
     * Get the lookup key for the replacement.
     * @return lookup key
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Perform lookup in user information.
     * @param user current user (may be anonymous)
     * @return replacement value, may be null
     */
    public abstract String lookup(SessionUserData user);
}
