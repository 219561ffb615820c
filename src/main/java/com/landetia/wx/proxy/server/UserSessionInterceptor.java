/*
 * Blocks a request before it is proxied when the context reports no logged-in user: it sets status
 * 401 with a status text and returns STOP. Otherwise it returns CONTINUE and changes nothing.
 */
package com.landetia.wx.proxy.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Interceptor to stop request processing and return 401 UNAUTHORIZED if the user
 * is not logged in
 *
 */
public class UserSessionInterceptor extends AbstractInterceptor {

    public UserSessionInterceptor() {
        // Registered only for the BEFORE state, so the check runs before forwarding.
        super(ProxyInterceptor.State.BEFORE);
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        Result result = Result.CONTINUE;

        if (!ctx.isLoggedIn()) {
            ctx.setResponseStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
            ctx.setResponseStatusText("Not Logged In");
            result = Result.STOP;
        }
        return result;
    }
}
