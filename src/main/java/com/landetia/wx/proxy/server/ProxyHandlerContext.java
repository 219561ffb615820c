package com.landetia.wx.proxy.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;

/**
 * Represents the request/response state for a single processing session between
 * a client application requesting service of a proxy and that proxy's
 * brokering with an external resource. There is 1
 * ProxyHandlerContext instance per request.
 */
public class ProxyHandlerContext
{
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final ProxyHandler handler;
    private final boolean isPost;
    private final boolean isGet;
    private final HttpServletRequest request;

    /**
     * Maps each lower-cased parameter name to every distinct spelling added, so case-insensitive
     * lookups can collect values stored under "Foo" and "FOO" alike; must stay in step with
     * queryParameters.
     */
    private final Map<String, List<String>> queryParamNameLCMap = new HashMap<String, List<String>>();
    /**
     * Insertion-ordered so the rebuilt URI lists parameters in the order they were first added.
     */
    private final Map<String, List<String>> queryParameters = new LinkedHashMap<String, List<String>>();
    /**
     * Keys are always lower-cased by the add/remove/get methods, so header names here never keep
     * their original case.
     */
    private final Map<String, List<String>> requestHeaders = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<String>> responseHeaders = new LinkedHashMap<String, List<String>>();

    private URI requestURI;
    /**
     * Cached result of getRequestURIWithQueryParameters; every query parameter mutation resets it
     * to null so the next call rebuilds it.
     */
    private URI requestURIWithQueryParameters;
    private byte[] requestBody;
    private byte[] responseBody;
    private int responseStatusCode = HttpServletResponse.SC_OK;
    private String responseStatusText = "OK";

    public ProxyHandlerContext(final ProxyHandler handler, final HttpServletRequest request) {
        this.isPost = "POST".equalsIgnoreCase(request.getMethod());
        this.isGet = "GET".equalsIgnoreCase(request.getMethod());

        this.handler = handler;
        this.request = request;
    }

    public ProxyHandler getHandler() {
        return handler;
    }

    public boolean isPost() {
        return isPost;
    }

    public boolean isGet() {
        return isGet;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean createIfNone) {
        return getRequest().getSession(createIfNone);
    }

    public boolean isLoggedIn() {
        return SecurityUtils.getSubject().isAuthenticated();
    }

    // QUERY PARAM METHODS

    public Collection<String> queryParameterNames() {
        // Returns a copy so callers can add or remove parameters while iterating the names, as the
        // security interceptor does.
        return new LinkedList<String>(queryParameters.keySet());
    }

    /**
     * @param name          the query parameter name
     * @param caseSensitive whether or not the name is matched case-sensitively
     * @return the first value of the query parameter, or null if none.
     */
    public String queryParameterValue(String name, boolean caseSensitive) {
        Collection<String> vals = queryParameterValues(name, caseSensitive);
        String result = null;
        if (vals != null && !vals.isEmpty()) {
            result = vals.iterator().next();
        }
        return result;
    }

    /**
     * @param name          the query parameter name
     * @param caseSensitive whether or not the name is matched case-sensitively
     * @return the values of the query parameter, or null if none.
     */
    public Collection<String> queryParameterValues(String name, boolean caseSensitive) {
        Collection<String> result = null;
        if (name == null) {
            result = null;
        } else if (caseSensitive) {
            // Returns the live internal list, so a caller that mutates it changes the stored
            // parameter without clearing the cached URI.
            result = queryParameters.get(name);
        } else {
            name = name.toLowerCase(Locale.ROOT);
            List<String> names = queryParamNameLCMap.get(name);
            int nNames = names == null ? 0 : names.size();
            if (nNames == 0) {
                result = null;
            } else if (nNames == 1) {
                // A single spelling hands back the stored list itself; only several spellings
                // produce a fresh merged list.
                name = names.get(0);
                result = queryParameters.get(name);
            } else {
                // Several spellings are merged in the order they were first seen, e.g. "a"=1 and
                // "A"=2 give [1, 2].
                List<String> list = new LinkedList<String>();
                List<String> chk;
                for (String key : names) {
                    chk = queryParameters.get(key);
                    if (chk != null) {
                        list.addAll(chk);
                    }
                }
                if (!list.isEmpty()) {
                    result = list;
                }
            }
        }
        return result;
    }

    /**
     * Adds a new value to the query parameter of the given name of a previous value
     * assigned exist, or if none, then sets the value.
     *
     * @param name  the non-null query parameter name
     * @param value the non-null query parameter value.
     */
    public void addQueryParameter(String name, String value) {
        if (name == null) throw new IllegalArgumentException("name cannot be null");
        if (value == null) throw new IllegalArgumentException("value cannot be null");
        // Clear the cached URI before mutating so a later build includes this value.
        requestURIWithQueryParameters = null;

        List<String> vals = queryParameters.get(name);
        if (vals == null) {
            vals = new LinkedList<String>();
            queryParameters.put(name, vals);
        }
        vals.add(value);
        String lcname = name.toLowerCase(Locale.ROOT);
        List<String> names = queryParamNameLCMap.get(lcname);
        if (names == null) {
            names = new LinkedList<String>();
            names.add(name);
            queryParamNameLCMap.put(lcname, names);
        } else {
            // Record each spelling only once so merged lookups do not repeat values.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
    }

    /**
     * Removes the query parameter with the given name.
     *
     * @return true if there were previous query parameter values that were removed.
     */
    public boolean removeQueryParameter(String name, boolean caseSensitive) {
        boolean result = false;
        if (name == null) {
            result = false;
        } else if (caseSensitive) {
            if (queryParameters.remove(name) != null) {
                result = true;
            }
            String lcname = name.toLowerCase(Locale.ROOT);
            List<String> names = queryParamNameLCMap.get(lcname);
            if (names != null) {
                names.remove(name);
                if (names.isEmpty()) {
                    queryParamNameLCMap.remove(lcname);
                }
            }
        } else {
            String lcname = name.toLowerCase(Locale.ROOT);
            List<String> names = queryParamNameLCMap.get(lcname);
            if (names != null) {
                // Case-insensitive removal drops every spelling sharing the lower-cased name, e.g.
                // "id" also removes "ID" and "Id".
                queryParamNameLCMap.remove(lcname);
                for (String key : names) {
                    if (queryParameters.remove(key) != null) {
                        result = true;
                    }
                }
            }
        }
        requestURIWithQueryParameters = null;
        return result;
    }

    /**
     * Sets the value of the given query parameter, replacing any previous values.
     * <p/>
     * A wrapper around {@link #removeQueryParameter(String, boolean)}
     * followed by {@link #addQueryParameter(String, String)}.
     *
     * @param name          cannot be null
     * @param caseSensitive whether or not the name is case-sensitive.
     * @param value         cannot be null.
     * @see {@link #addQueryParameter(String, String)}
     */
    public void setQueryParameter(String name, String value, boolean caseSensitive) {
        // With caseSensitive false this clears all spellings, then re-adds only under the given
        // spelling.
        removeQueryParameter(name, caseSensitive);
        addQueryParameter(name, value);
    }

    // REQUEST HEADER METHODS

    public Collection<String> requestHeaderNames() {
        // Returns the live key set with lower-cased names; removing through it removes the header.
        return requestHeaders.keySet();
    }

    /**
     * @param name the header name. Request header name matching is case-insensitive
     */
    public String requestHeaderValue(String name) {
        // Throws NullPointerException on a null name, unlike the query parameter lookups.
        name = name.toLowerCase(Locale.ROOT);
        List<String> vals = requestHeaders.get(name);
        return vals == null || vals.isEmpty() ? null : vals.get(0);
    }

    /**
     * @param name the header name. Request header name matching is case-insensitive
     */
    public Collection<String> requestHeaderValues(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return requestHeaders.get(name);
    }

    public void addRequestHeader(String name, String value) {
        name = name.toLowerCase(Locale.ROOT);
        List<String> vals = requestHeaders.get(name);
        if (vals == null) {
            // A new list is put below; an existing list is simply appended to and re-put.
            vals = new LinkedList<String>();
        }
        vals.add(value);
        requestHeaders.put(name, vals);
    }

    /**
     * Removes the given request header and any values by that name.
     *
     * @param name the name of the header to remove, matching case-insensitively
     * @return true if the header existed prior to being removed.
     */
    public boolean removeRequestHeader(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return requestHeaders.remove(name) != null;
    }

    /**
     * Removes the given request header and any values by the same name (case-insensitively)
     * and then sets the given header name & value.
     *
     * @param name  the name of the header to set, matching case-insensitively
     * @param value the non-null value to set for the header, possibly replacing any previous values.
     */
    public void setRequestHeader(String name, String value) {
        removeRequestHeader(name);
        addRequestHeader(name, value);
    }

    // RESPONSE HEADER METHODS

    public Collection<String> responseHeaderNames() {
        return responseHeaders.keySet();
    }

    /**
     * @param name the header name. Response header name matching is case-insensitive
     */
    public String responseHeaderValue(String name) {
        name = name.toLowerCase(Locale.ROOT);
        List<String> vals = responseHeaders.get(name);
        return vals == null || vals.isEmpty() ? null : vals.get(0);
    }

    /**
     * @param name the header name. Response header name matching is case-insensitive
     */
    public Collection<String> responseHeaderValues(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return responseHeaders.get(name);
    }

    public void addResponseHeader(String name, String value) {
        name = name.toLowerCase(Locale.ROOT);
        List<String> vals = responseHeaders.get(name);
        if (vals == null) {
            vals = new LinkedList<String>();
        }
        vals.add(value);
        responseHeaders.put(name, vals);
    }

    /**
     * Removes the given response header and any values by that name.
     *
     * @param name the name of the header to remove, matching case-insensitively
     * @return true if the header existed prior to being removed.
     */
    public boolean removeResponseHeader(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return responseHeaders.remove(name) != null;
    }

    /**
     * Removes the given response header and any values by the same name (case-insensitively)
     * and then sets the given header name & value.
     *
     * @param name  the name of the header to set, matching case-insensitively
     * @param value the non-null value to set for the header, possibly replacing any previous values.
     */
    public void setResponseHeader(String name, String value) {
        removeResponseHeader(name);
        addResponseHeader(name, value);
    }

    // REQUEST/RESPONSE BODY METHODS

    public byte[] getRequestBody() {
        // Returns a copy so callers cannot change the stored body without going through
        // setRequestBody.
        if (requestBody != null) {
            byte[] result = new byte[requestBody.length];
            System.arraycopy(requestBody, 0, result, 0, requestBody.length);
            return result;
        } else {
            return null;
        }
    }

    public InputStream getRequestBodyInputStream() {
        byte[] b = getRequestBody();
        if (b == null) {
            // A missing body reads as an empty stream rather than null.
            b = EMPTY_BYTES;
        }
        return new ByteArrayInputStream(b);
    }

    public byte[] getResponseBody() {
        if (responseBody != null) {
            byte[] result = new byte[responseBody.length];
            System.arraycopy(responseBody, 0, result, 0, responseBody.length);
            return result;
        } else {
            return null;
        }
    }

    public InputStream getResponseBodyInputStream() {
        byte[] b = getResponseBody();
        if (b == null) {
            b = EMPTY_BYTES;
        }
        return new ByteArrayInputStream(b);
    }

    public void writeResponseBody(OutputStream out) throws IOException {
        byte[] b = getResponseBody();
        if (b == null) {
            // A null body writes zero bytes but still flushes the stream.
            b = EMPTY_BYTES;
        }
        out.write(b);
        out.flush();
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResponseStatusText() {
        return responseStatusText;
    }

    /**
     * @return the URL to call, excluding query parameters.
     */
    public URI getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(URI requestURI) {
        this.requestURI = requestURI;
    }

    /**
     * @return the URL to call, including query parameters.
     * @throws IOException
     */
    public URI getRequestURIWithQueryParameters() throws IOException {
        // Reused until a query parameter changes; setRequestURI does not clear it, so changing the
        // base URI afterwards keeps the stale value.
        if (requestURIWithQueryParameters != null) {
            return requestURIWithQueryParameters;
        }
        StringBuilder sb = new StringBuilder(512);
        // Throws NullPointerException if no request URI has been set.
        String uri = getRequestURI().toString();
        sb.append(uri);
        char sep = '?';

        // A base URI that already has a query gets the new parameters appended with '&', e.g.
        // "/x?a=1" plus b=2 gives "/x?a=1&b=2".
        if (uri.indexOf('?') > -1) {
            sep = '&';
        }
        for (String name : queryParameterNames()) {
            String encName = URLEncoder.encode(name, "UTF-8");
            // Case-sensitive lookup with the exact stored name, so each spelling contributes only
            // its own values.
            for (String val : queryParameterValues(name, true)) {
                // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
                String encVal = URLEncoder.encode(val, "UTF-8");
                sb.append(sep).append(encName).append('=').append(encVal);
                sep = '&';
            }
        }
        try {
            requestURIWithQueryParameters = new URI(sb.toString());
        } catch (URISyntaxException e) {
            // A malformed result surfaces as IOException so callers handle it with other I/O
            // failures.
            throw new IOException(e);
        }

        return requestURIWithQueryParameters;
    }

    public void setRequestBody(byte[] requestBody) {
        if (requestBody != null) {
            this.requestBody = new byte[requestBody.length];
            System.arraycopy(requestBody, 0, this.requestBody, 0, requestBody.length);
        } else {
            this.requestBody = null;
        }
    }

    /**
     * @param bodyString a string representation of the request body, encoded using the given charset.
     * @param charset    the charset used to encode the given bodyString.
     */
    public void setRequestBody(String bodyString, String charset) {
        try {
            // A null string clears the body instead of encoding anything.
            setRequestBody(bodyString == null ? null : bodyString.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is treated as a programming error and rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public void setResponseBody(byte[] responseBody) {
        if (responseBody != null) {
            this.responseBody = new byte[responseBody.length];
            System.arraycopy(responseBody, 0, this.responseBody, 0, responseBody.length);
        } else {
            this.responseBody = null;
        }
    }

    /**
     * @param bodyString a string representation of the response body, encoded using the given charset.
     * @param charset    the charset used to encode the given bodyString.
     */
    public void setResponseBody(String bodyString, String charset) {
        try {
            setResponseBody(bodyString == null ? null : bodyString.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setResponseStatusCode(int responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public void setResponseStatusText(String responseStatusText) {
        this.responseStatusText = responseStatusText;
    }

    public String getClientAddress() {
        if (getRequest() == null || getRequest().getRemoteAddr() == null) {
            // Returns an empty string rather than null when no remote address is known.
            return "";
        } else {
            return (getRequest().getRemoteAddr() + ':' + getRequest().getRemotePort());
        }
    }
}
