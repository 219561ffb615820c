package com.landetia.platform.auth.security.service.client;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiAuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Stand-in for the sign-in platform's session user service: the user is the current Shiro
 * subject, and its organization and view context codes come from session-users.properties.
 */
public class ShiroSessionUserDataService implements SessionUserDataService
{
    private final Properties users = new Properties();

    public ShiroSessionUserDataService() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/session-users.properties")) {
            users.load(in);
        }
    }

    @Override
    public SessionUserData getSessionUserData() throws VaiAuthenticationException {
        Subject subject = SecurityUtils.getSubject();
        if (!subject.isAuthenticated()) {
            throw new VaiAuthenticationException("not authenticated");
        }
        String username = String.valueOf(subject.getPrincipal());
        return new SessionUserData(username, String.valueOf(subject.getSession().getId()),
                users.getProperty(username + ".organization.code"),
                users.getProperty(username + ".viewcontext.code"));
    }
}
