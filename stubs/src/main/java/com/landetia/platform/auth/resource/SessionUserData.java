package com.landetia.platform.auth.resource;

/**
 * Stand-in for the sign-in platform's class of the same name: the signed-in user's values that
 * the substitution interceptor reads.
 */
public class SessionUserData
{
    private final String username;
    private final String sessionId;
    private final String organizationCode;
    private final String viewContextCode;

    public SessionUserData(String username, String sessionId, String organizationCode, String viewContextCode) {
        this.username = username;
        this.sessionId = sessionId;
        this.organizationCode = organizationCode;
        this.viewContextCode = viewContextCode;
    }

    public String getUsername() {
        return username;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getViewContextCode() {
        return viewContextCode;
    }
}
