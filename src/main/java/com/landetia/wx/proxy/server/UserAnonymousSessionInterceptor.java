package com.landetia.wx.proxy.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Interceptor to stop request processing and return 401 UNAUTHORIZED if the user
 * does not have an existing session
 *
 */
public class UserAnonymousSessionInterceptor extends AbstractInterceptor {

    public UserAnonymousSessionInterceptor() {
        super(ProxyInterceptor.State.BEFORE);
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        Result result = Result.CONTINUE;

        // Passing false only checks for an existing session and never creates one.
        if (ctx.getSession(false) == null) {
            ctx.setResponseStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
            ctx.setResponseStatusText("No session associated with user");
            // STOP ends processing here, and the 401 status and text set above become the
            // response.
            result = Result.STOP;
        }
        return result;
    }

}
