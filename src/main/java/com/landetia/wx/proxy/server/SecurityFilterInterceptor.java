/*
 * Rewrites every query parameter value through the platform SecurityScanner before the request
 * reaches the backend. Values are replaced in place. If an IllegalArgumentException is raised
 * while scanning or setting values, the request is logged and the chain is stopped.
 */
package com.landetia.wx.proxy.server;

import com.landetia.platform.auth.security.util.SecurityScanner;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class SecurityFilterInterceptor extends AbstractInterceptor
{
    protected final static Logger logger = Logger.getLogger(SecurityFilterInterceptor.class.getName());

    private final SecurityScanner securityScanner;

    public SecurityFilterInterceptor() {
        super(State.BEFORE);
        this.securityScanner = SecurityScanner.get();
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        Result result = Result.CONTINUE;
        try {
            // queryParameterNames returns a copy, so replacing parameters inside the loop does not
            // disturb this iteration.
            for (String queryParamName : ctx.queryParameterNames()) {
                // setQueryParameter removes this list from the map and creates a new one. The
                // inner loop keeps reading the old list while scanned values go into the new list.
                Collection<String> paramValues = ctx.queryParameterValues(queryParamName, true);
                boolean first = true;
                for (String paramValue : paramValues) {

                    String scanned = securityScanner.scan(paramValue, false);

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest(queryParamName + "\n   param:   " + paramValue +
                                "\n   scanned: " + scanned);
                    }

                    // The first scanned value replaces all old values, and each later one is
                    // appended, so the count and order of values are kept.
                    if (first) {
                        ctx.setQueryParameter(queryParamName, scanned, true);
                        first = false;
                    } else {
                        ctx.addQueryParameter(queryParamName, scanned);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING,
                    "Failed encoding the following URL. Request rejected:\n" + ctx.getRequestURI(), e);
            result = Result.STOP;
        }
        return result;
    }
}
