package com.landetia.platform.auth.resource;

/**
 * Stand-in for the sign-in platform's class of the same name: thrown when there is no
 * authenticated user to look up.
 */
public class VaiAuthenticationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public VaiAuthenticationException(String message) {
        super(message);
    }
}
