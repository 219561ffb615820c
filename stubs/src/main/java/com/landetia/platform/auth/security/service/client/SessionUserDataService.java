package com.landetia.platform.auth.security.service.client;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiAuthenticationException;

/**
 * Stand-in for the sign-in platform's interface of the same name: looks up the current user's
 * session values.
 */
public interface SessionUserDataService
{
    SessionUserData getSessionUserData() throws VaiAuthenticationException;
}
