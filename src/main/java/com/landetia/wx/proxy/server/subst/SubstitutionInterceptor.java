/*
 * Rewrites a request before it is forwarded by replacing @name@ placeholders in the request URI
 * and in every query parameter value with values for the current session user. apply fetches the
 * user once, then substitutes in the URI, and substitutes in the parameters only if that
 * succeeded. Names resolve through a key-to-Replacement map. By default this covers sessionId,
 * organization.code and username, and unknown names stay as written.
 */
package com.landetia.wx.proxy.server.subst;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiAuthenticationException;
import com.landetia.platform.auth.security.service.client.SessionUserDataService;
import com.landetia.wx.proxy.server.AbstractInterceptor;
import com.landetia.wx.proxy.server.ProxyHandlerContext;
import com.landetia.wx.proxy.server.ProxyInterceptor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Interceptor that replaces variables in the Uri and request
 * parameters with values from the session and logged in user information
 * (for example username or session id).
 *
 * <p>Example: <code>@username@</code> will be replaced with value from
 * <code>SessionUserData.getUsername</code>).
 *
 *
 */
public class SubstitutionInterceptor extends AbstractInterceptor {
    protected static final Logger logger = Logger.getLogger(SubstitutionInterceptor.class.getName());
    protected static final Pattern PARAM_PAT = Pattern.compile("@([a-zA-Z_0-9.]+)@");

    /**
     * Default replacement list, variables available to use.
     */
    public static final Map<String, Replacement> DEFAULT_REPLACEMENTS;
    static {
        Map<String,Replacement> m = new HashMap<>();
        rep(m, new ReplacementSessionId());
        rep(m, new ReplacementOrganizationCode());
        rep(m, new ReplacementUsername());
        DEFAULT_REPLACEMENTS = Collections.unmodifiableMap(m);
    }

    private final SessionUserDataService sessionUserDataService;
    private final Map<String, Replacement> replacements;

    @Autowired
    public SubstitutionInterceptor(SessionUserDataService sessionUserDataService, Map<String,Replacement> replacements) {
        super(ProxyInterceptor.State.BEFORE);
        this.sessionUserDataService = sessionUserDataService;
        // A null map selects the defaults. A supplied map replaces them entirely rather than
        // adding to them.
        this.replacements = (replacements == null) ?
            DEFAULT_REPLACEMENTS : replacements;
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        assert state == State.BEFORE;
        SessionUserData user;
        // On an authentication failure the lookup goes on with a null user, for which each
        // Replacement shown returns an empty string.
        try {
            user = sessionUserDataService.getSessionUserData();
        } catch (VaiAuthenticationException e) {
            logger.log(Level.WARNING, "Unable to look up SessionUserData, authentication error");
            user = null;
        }
        Result result = replacementsToUri(ctx, user);
        if (result == Result.STOP) return result;

        result = replacementsToParameters(ctx, user);
        return result;
    }

    private Result replacementsToUri(ProxyHandlerContext ctx, SessionUserData user) {
        StringBuffer sb = new StringBuffer();
        Matcher mat = PARAM_PAT.matcher(ctx.getRequestURI().toString());
        int cnt = 0;
        // Unknown names put the whole match back, so "@foo@" stays literal. Found values are
        // quoted so that $ or \ in them is inserted as text. Example: "/u/@username@/x" with
        // username "bob" becomes "/u/bob/x".
        while (mat.find()) {
            Replacement rep = this.replacements.get(mat.group(1));
            mat.appendReplacement(sb, rep == null ? mat.group() : Matcher.quoteReplacement(rep.lookup(user)));
            cnt++;
        }
        // Without any match the URI is not rebuilt. cnt also counts unknown names, so a URI
        // holding only those is still reparsed.
        if (cnt > 0) {
            try {
                mat.appendTail(sb);
                ctx.setRequestURI(new URI(sb.toString()));
            } catch (URISyntaxException e) {
                logger.log(Level.WARNING, "Failed substitution on requestURI: "+sb, e);
                // A value that makes the URI unparsable, such as one containing a space, stops the
                // request.
                return Result.STOP;
            }
        }
        return Result.CONTINUE;
    }

    private Result replacementsToParameters(ProxyHandlerContext ctx, SessionUserData user) {
        // do substitution on all parameter values, keeping the order of the values
        StringBuffer sb = new StringBuffer();
        int cnt=0;
        // The second argument of true matches the name case-sensitively, so each spelling keeps its
        // own values; substitution applies to values only, never to parameter names.
        for (String queryParamName : ctx.queryParameterNames()) {
            Collection<String> paramValues = ctx.queryParameterValues(queryParamName, true);
            boolean first=true;
            for (String paramValue : paramValues) {
                Matcher mat = PARAM_PAT.matcher(paramValue);
                // Buffer and counter are reset for each value, so text from one value never
                // carries into the next.
                sb.setLength(0);
                cnt=0;
                while (mat.find()) {
                    Replacement rep = this.replacements.get(mat.group(1));
                    mat.appendReplacement(sb, rep == null ? mat.group() : Matcher.quoteReplacement(rep.lookup(user)));
                    cnt++;
                }
                String value;
                if (cnt > 0) {
                    mat.appendTail(sb);
                    value = sb.toString();
                } else {
                    value = paramValue;
                }

                // The first value goes through setQueryParameter and each later one through
                // addQueryParameter, so ["@username@","x"] is rewritten as ["bob","x"] in the same
                // order.
                if (first) {
                    ctx.setQueryParameter(queryParamName, value, true);
                    first = false;
                } else {
                    ctx.addQueryParameter(queryParamName, value);
                }
            }
        }
        return Result.CONTINUE;
    }

    /**
     * Keys each Replacement by its own getKey, so a later one with the same key overwrites the
     * earlier.
     */
    private static void rep(Map<String,Replacement> dest, Replacement rep) {
        dest.put(rep.getKey(), rep);
    }
}
