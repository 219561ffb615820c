/*
 * Removes a fixed set of headers from the request when called in the BEFORE state, or from the
 * response when called in AFTER. Names are lowercased once when the object is built and then
 * handed one by one to the context's removal methods on each call.
 */
package com.landetia.wx.proxy.server;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * Interceptor to remove HTTP headers from the original request and/or the
 * response.
 *
 */
public class StripHeadersInterceptor extends AbstractInterceptor {

    private final Set<String> stripNames;

    /**
     * Create a new instance.
     *
     * @param callOnState {@link State#BEFORE} or {@link State#AFTER}
     * @param stripNames headers to strip
     */
    public StripHeadersInterceptor(State callOnState, Collection<String> stripNames) {
        super(callOnState);
        // stripNames and each name in it must not be null. Lowercasing with Locale.ROOT does not
        // depend on the default locale, and names differing only in case collapse into one entry,
        // e.g. "X-Foo" and "x-foo" become "x-foo".
        Set<String> s = new HashSet<>();
        for (String name : stripNames) {
            s.add(name.toLowerCase(Locale.ROOT));
        }
        this.stripNames = Collections.unmodifiableSet(s);
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        Result result = Result.CONTINUE;

        // An empty set or any state other than BEFORE or AFTER leaves the request and response
        // untouched, and the result is CONTINUE in every case.
        if (!this.stripNames.isEmpty()) {
            if (State.BEFORE.equals(state)) {
                stripRequestHeaders(ctx);
            } else if (State.AFTER.equals(state)) {
                stripResponseHeaders(ctx);
            }
        }
        return result;
    }

    private void stripRequestHeaders(ProxyHandlerContext ctx) {
        for (String name : this.stripNames) {
            ctx.removeRequestHeader(name);
        }
    }

    private void stripResponseHeaders(ProxyHandlerContext ctx) {
        for (String name : this.stripNames) {
            ctx.removeResponseHeader(name);
        }
    }
}
