/*
 * Tests each interceptor directly on a ProxyHandlerContext built from a Spring mock request, with
 * no HTTP and no Spring context. apply with State.BEFORE acts on the request side and with
 * State.AFTER on the response side. The Result tells whether the chain goes on (CONTINUE) or the
 * interceptor has answered itself (STOP). The cache tests store a response on AFTER and expect a
 * later BEFORE to STOP with the stored body.
 */
package com.landetia.wx.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiAuthenticationException;
import com.landetia.wx.proxy.server.ProxyInterceptor.Result;
import com.landetia.wx.proxy.server.ProxyInterceptor.State;
import com.landetia.wx.proxy.server.subst.Replacement;
import com.landetia.wx.proxy.server.subst.ReplacementOrganizationId;
import com.landetia.wx.proxy.server.subst.ReplacementViewContextCode;
import com.landetia.wx.proxy.server.subst.SubstitutionInterceptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The rules of the interceptors, each through the real class.
 */
public class InterceptorRulesTest
{
    /**
     * The mock request is shaped as the /key servlet would see it: servlet path /key plus the
     * given path info. nameValues must come in name, value pairs, because an odd count runs past
     * the end of the array.
     */
    private static ProxyHandlerContext context(String pathInfo, String... nameValues) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/key" + pathInfo);
        request.setServletPath("/key");
        request.setPathInfo(pathInfo);
        ProxyHandlerContext ctx = new ProxyHandlerContext(null, request);
        for (int i = 0; i < nameValues.length; i += 2) {
            ctx.addQueryParameter(nameValues[i], nameValues[i + 1]);
        }
        return ctx;
    }

    /** Stores a response for the first request and tells whether the second is served from it. */
    private static boolean servedFromCache(QueryCachingInterceptor cache, String body, ProxyHandlerContext first,
                                           ProxyHandlerContext second) throws Exception {
        // The first BEFORE must miss, and the AFTER then stores the body set on it. The response
        // must not keep the x-proxy-query-cache-key header afterwards. On a hit the second context
        // must carry the stored body, and on a miss its body must stay null.
        assertEquals(Result.CONTINUE, cache.apply(first, State.BEFORE));
        first.setResponseBody(body, "UTF-8");
        cache.apply(first, State.AFTER);
        assertNull(first.responseHeaderValue("x-proxy-query-cache-key"));
        boolean hit = cache.apply(second, State.BEFORE) == Result.STOP;
        assertEquals(hit ? body : null, second.getResponseBody() == null ? null : new String(second.getResponseBody(), "UTF-8"));
        return hit;
    }

    @Test
    public void cacheKeysFollowTheCaseAndOrderFlags() throws Exception {
        // With both flags false, "ID" versus "id" and a different parameter order still hit. A
        // different value or a different path misses. 60000L is the entry lifetime.
        QueryCachingInterceptor loose = new QueryCachingInterceptor(false, false, 60000L, 10, 100);
        assertTrue(servedFromCache(loose, "r", context("/a", "ID", "1", "b", "2"), context("/a", "b", "2", "id", "1")));
        assertTrue(!servedFromCache(loose, "r", context("/b", "id", "1"), context("/b", "id", "2")));
        assertTrue(!servedFromCache(loose, "r", context("/c", "id", "1"), context("/d", "id", "1")));

        // With both flags true, a difference in case or in order misses, and only an identical
        // request hits.
        QueryCachingInterceptor strict = new QueryCachingInterceptor(true, true, 60000L, 10, 100);
        assertTrue(!servedFromCache(strict, "r", context("/a", "ID", "1"), context("/a", "id", "1")));
        assertTrue(!servedFromCache(strict, "r", context("/a", "a", "1", "b", "2"), context("/a", "b", "2", "a", "1")));
        assertTrue(servedFromCache(strict, "r", context("/e", "a", "1", "b", "2"), context("/e", "a", "1", "b", "2")));
    }

    @Test
    public void cacheKeepsOnlySmallFreshSuccessfulGets() throws Exception {
        // The size limit of 4 lets the four-byte body be stored but not the five-byte one, so the
        // limit is inclusive.
        QueryCachingInterceptor cache = new QueryCachingInterceptor(false, false, 60000L, 10, 4);
        assertTrue(servedFromCache(cache, "four", context("/s"), context("/s")));
        assertTrue(!servedFromCache(cache, "five!", context("/t"), context("/t")));

        // A 404 response is not stored.
        ProxyHandlerContext failed = context("/u");
        failed.setResponseStatusCode(404);
        assertTrue(!servedFromCache(cache, "no", failed, context("/u")));

        // A 1 ms lifetime has passed after the 20 ms sleep. The next BEFORE misses without
        // expire() ever being called, so expiry is also checked on lookup.
        QueryCachingInterceptor shortLived = new QueryCachingInterceptor(false, false, 1L, 10, 100);
        ProxyHandlerContext first = context("/v");
        shortLived.apply(first, State.BEFORE);
        first.setResponseBody("old", "UTF-8");
        shortLived.apply(first, State.AFTER);
        Thread.sleep(20);
        assertEquals(Result.CONTINUE, shortLived.apply(context("/v"), State.BEFORE));
    }

    /** A cache whose entries end at a time the test sets. */
    private static final class SetEndCache extends QueryCachingInterceptor {
        /**
         * This is the end time the next store gives its entry.
         */
        private long end;

        SetEndCache() {
            super(false, false, 60000L, 10, 100);
        }

        /**
         * Every entry stored through this cache ends at the value of end at the moment it is
         * stored.
         */
        @Override
        protected long buildEndTimestamp(ProxyHandlerContext ctx) {
            return end;
        }

        /** Stores a response, ending at end, for a request that missed. */
        void store(ProxyHandlerContext missed, long end) throws Exception {
            // end is set before the AFTER call so that buildEndTimestamp returns it for this
            // entry.
            this.end = end;
            missed.setResponseBody("r", "UTF-8");
            apply(missed, State.AFTER);
        }

        /**
         * The lookup must miss. The returned context is stored later, which lets a test interleave
         * several misses before their stores.
         */
        ProxyHandlerContext miss(String pathInfo) throws Exception {
            ProxyHandlerContext ctx = context(pathInfo);
            assertEquals(Result.CONTINUE, apply(ctx, State.BEFORE));
            return ctx;
        }
    }

    @Test
    public void expiringAnOldEntryLeavesTheLiveOne() throws Exception {
        // past is one second ago, so expire() drops it. future is a minute ahead, so it survives.
        long past = System.currentTimeMillis() - 1000;
        long future = System.currentTimeMillis() + 60000;

        // two misses for one path both store; the older entry expires first
        SetEndCache cache = new SetEndCache();
        ProxyHandlerContext first = cache.miss("/a");
        ProxyHandlerContext second = cache.miss("/a");
        cache.store(first, past);
        cache.store(second, future);
        cache.expire();
        // STOP shows that the entry ending in the future survived the expiry of the other entry
        // for the same path.
        assertEquals(Result.STOP, cache.apply(context("/a"), State.BEFORE));

        // two paths end at the same time; removing the expired one of them keeps the other in line
        cache = new SetEndCache();
        cache.store(cache.miss("/b"), past);
        cache.store(cache.miss("/a"), past);
        cache.store(cache.miss("/a"), future);
        cache.expire();
        // /b and the first /a both end at past. Both must go while the later /a stays and still
        // answers.
        assertEquals(Result.STOP, cache.apply(context("/a"), State.BEFORE));
    }

    @Test
    public void dynamicBackEndAnswers400ForAPathWithoutAName() throws Exception {
        // StandardEnvironment defines no proxy.*.url properties. A 400 rather than the 500 of an
        // unknown name shows that the missing name is caught before any lookup.
        DynamicBackEndInterceptor dynamic = new DynamicBackEndInterceptor(new StandardEnvironment(),
                DynamicBackEndInterceptor.DEFAULT_PREFIX, DynamicBackEndInterceptor.DEFAULT_SUFFIX);
        // Path info "/" and "// /" both have no back-end name.
        for (String pathInfo : new String[] { "/", "// /" }) {
            ProxyHandlerContext ctx = context(pathInfo);
            assertEquals(Result.STOP, dynamic.apply(ctx, State.BEFORE));
            assertEquals(400, ctx.getResponseStatusCode());
            assertTrue(new String(ctx.getResponseBody(), "UTF-8").startsWith("DynBEI Incomplete request path"));
        }
    }

    @Test
    public void setQueryParamReplacesEveryValueOfTheName() throws Exception {
        ProxyHandlerContext ctx = context("/p", "a", "1", "A", "2", "a", "3", "b", "4");
        // With false, every spelling of "a" is matched, and all three values become one value "x".
        new SetQueryParamInterceptor("a", "x", false).apply(ctx, State.BEFORE);
        assertEquals(Arrays.asList("x"), ctx.queryParameterValues("a", false));

        ctx = context("/p", "a", "1", "A", "2", "a", "3");
        // With true only the exact "a" entries are replaced, so "A" keeps its 2 and the new x
        // comes after it.
        new SetQueryParamInterceptor("a", "x", true).apply(ctx, State.BEFORE);
        assertEquals(Arrays.asList("2", "x"), ctx.queryParameterValues("a", false));
    }

    @Test
    public void substitutionUsesTheGivenMapAndLeavesUnknownKeys() throws Exception {
        Map<String, Replacement> custom = new HashMap<>();
        custom.put(ReplacementOrganizationId.KEY, new ReplacementOrganizationId());
        custom.put(ReplacementViewContextCode.KEY, new ReplacementViewContextCode());
        // The lambda implements SessionUserDataService. The map has no entry for username, so
        // @username@ is left as it is, and so is the unknown @nope@.
        SubstitutionInterceptor subst = new SubstitutionInterceptor(
                () -> new SessionUserData("bob", "s1", "ORG", "VC"), custom);
        ProxyHandlerContext ctx = context("/p", "o", "@organization.id@", "v", "x-@viewcontext.code@", "v", "@username@");
        ctx.setRequestURI(new URI("http://back.end/@organization.id@/@nope@"));
        assertEquals(Result.CONTINUE, subst.apply(ctx, State.BEFORE));
        // The token in the URI path is replaced, and so is a token inside a longer value, such as
        // x-@viewcontext.code@ becoming x-VC.
        assertEquals("http://back.end/ORG/@nope@", ctx.getRequestURI().toString());
        assertEquals(Arrays.asList("ORG"), ctx.queryParameterValues("o", true));
        assertEquals(Arrays.asList("x-VC", "@username@"), ctx.queryParameterValues("v", true));
    }

    @Test
    public void substitutionGivesEmptyValuesWhenAuthenticationFails() throws Exception {
        // A failing lookup does not stop the request. With the default map, each known token is
        // replaced by an empty string: [@username@] becomes [], @sessionId@ becomes empty, and
        // @organization.code@x becomes x.
        SubstitutionInterceptor subst = new SubstitutionInterceptor(() -> {
            throw new VaiAuthenticationException("signed out");
        }, null);
        ProxyHandlerContext ctx = context("/p", "u", "[@username@]", "s", "@sessionId@");
        ctx.setRequestURI(new URI("http://back.end/@organization.code@x"));
        assertEquals(Result.CONTINUE, subst.apply(ctx, State.BEFORE));
        assertEquals("http://back.end/x", ctx.getRequestURI().toString());
        assertEquals("[]", ctx.queryParameterValue("u", true));
        assertEquals("", ctx.queryParameterValue("s", true));
    }

    @Test
    public void stripHeadersMatchesNamesWhateverTheirCase() throws Exception {
        ProxyHandlerContext ctx = context("/p");
        ctx.addRequestHeader("X-Secret", "1");
        ctx.addRequestHeader("X-Kept", "2");
        ctx.addResponseHeader("Set-Cookie", "c=1");
        // The configured names match headers whatever their case, on the request side on BEFORE
        // and on the response side on AFTER.
        new StripHeadersInterceptor(State.BEFORE, Arrays.asList("x-SECRET")).apply(ctx, State.BEFORE);
        new StripHeadersInterceptor(State.AFTER, Arrays.asList("SET-COOKIE")).apply(ctx, State.AFTER);
        // The name that is left comes back in lower case, so the context keeps header names
        // lowercased.
        assertEquals(Arrays.asList("x-kept"), new ArrayList<>(ctx.requestHeaderNames()));
        assertTrue(ctx.responseHeaderNames().isEmpty());
    }
}
