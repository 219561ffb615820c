/*
 * Tests ProxyUtils.parseKeyValueText, the query parameter handling of ProxyHandlerContext and the
 * bounds KeepAliveStrategy puts on a back end's Keep-Alive timeout. Contexts are built on a Spring
 * mock request and need no server.
 */
package com.landetia.wx.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landetia.wx.proxy.utils.ProxyUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The key/value parsing, the context's query parameters and the keep-alive rule.
 */
public class ProxyRulesTest
{
    @Test
    public void parseKeyValueTextCollectsValuesAndKeepsFurtherEquals() {
        Map<String, Set<String>> target = new HashMap<>();
        // Method and method merge under the lowercased key method, with both values in one set.
        // The space after the comma is trimmed. Only the first '=' splits an entry, so q gets a=b.
        ProxyUtils.parseKeyValueText("Method=PUT, method=DELETE,q=a=b", false, true, target, true);
        assertEquals(new HashSet<>(Arrays.asList("PUT", "DELETE")), target.get("method"));
        assertEquals(new HashSet<>(Arrays.asList("a=b")), target.get("q"));
        assertEquals(2, target.size());
    }

    @Test
    public void parseKeyValueTextRejectsEmptyInputMissingSeparatorAndEmptyKey() {
        // Each input must throw IllegalArgumentException: the empty text, an entry with no '=',
        // and an entry whose key is empty once the space is trimmed.
        for (String bad : new String[] { "", "a=1,method", "a=1, =2" }) {
            try {
                ProxyUtils.parseKeyValueText(bad, false, false, new HashMap<String, Set<String>>(), false);
                fail("accepted \"" + bad + "\"");
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void queryParametersMatchAndRemoveAcrossSpellings() throws Exception {
        ProxyHandlerContext ctx = new ProxyHandlerContext(null, new MockHttpServletRequest("GET", "/x"));
        ctx.addQueryParameter("Id", "1");
        ctx.addQueryParameter("ID", "2");
        ctx.addQueryParameter("other", "3");
        // With false, both Id and ID match "id", and their values come back in insertion order.
        // queryParameterValue gives the first one. An exact-case lookup that matches nothing gives
        // null, not an empty list.
        assertEquals(Arrays.asList("1", "2"), ctx.queryParameterValues("id", false));
        assertEquals("1", ctx.queryParameterValue("iD", false));
        assertNull(ctx.queryParameterValues("id", true));

        // An exact-case remove of "id" finds nothing and returns false. The case-insensitive
        // remove takes both spellings.
        assertFalse(ctx.removeQueryParameter("id", true));
        assertTrue(ctx.removeQueryParameter("id", false));
        assertNull(ctx.queryParameterValues("ID", true));
        assertEquals(Arrays.asList("other"), ctx.queryParameterNames());
    }

    @Test
    public void requestUriCarriesEncodedParametersAndFollowsChanges() throws Exception {
        ProxyHandlerContext ctx = new ProxyHandlerContext(null, new MockHttpServletRequest("GET", "/x"));
        ctx.setRequestURI(new URI("http://back.end/p?z=0"));
        ctx.addQueryParameter("a b", "c&d");
        ctx.addQueryParameter("e", "1");
        // Added parameters follow the URI's own query and are form-encoded: the space becomes '+'
        // and '&' becomes %26.
        assertEquals("http://back.end/p?z=0&a+b=c%26d&e=1", ctx.getRequestURIWithQueryParameters().toString());
        // The new value replaces e in place, so the parameter order is unchanged.
        ctx.setQueryParameter("e", "2", true);
        assertEquals("http://back.end/p?z=0&a+b=c%26d&e=2", ctx.getRequestURIWithQueryParameters().toString());
    }

    @Test
    public void keepAliveTimeoutIsUsedOnlyWithinItsBounds() {
        // 5000 is the default in milliseconds. A header timeout is in seconds, so timeout=10 gives
        // 10000. Timeouts of 60 and 0, a value that is not a number and a missing header all fall
        // back to the default.
        KeepAliveStrategy strategy = new KeepAliveStrategy(5000L);
        assertEquals(5000L, strategy.getKeepAliveDuration(keepAlive(null), null));
        assertEquals(10000L, strategy.getKeepAliveDuration(keepAlive("timeout=10, max=100"), null));
        assertEquals(5000L, strategy.getKeepAliveDuration(keepAlive("timeout=60"), null));
        assertEquals(5000L, strategy.getKeepAliveDuration(keepAlive("timeout=0"), null));
        assertEquals(5000L, strategy.getKeepAliveDuration(keepAlive("timeout=soon"), null));
    }

    /**
     * The response is a bare 200 that carries a Keep-Alive header only when a value is given.
     */
    private static BasicHttpResponse keepAlive(String value) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        if (value != null) {
            response.addHeader("Keep-Alive", value);
        }
        return response;
    }
}
