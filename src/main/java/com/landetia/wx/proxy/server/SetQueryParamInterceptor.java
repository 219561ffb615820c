/*
 * Forces fixed query parameter values onto each request in the BEFORE state. The name/value pairs
 * are copied once into parallel arrays at construction and applied in that order with
 * setQueryParameter. Any existing values under each name are replaced, matching the name
 * case-sensitively or not as configured.
 */
package com.landetia.wx.proxy.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

public class SetQueryParamInterceptor extends AbstractInterceptor
{
    private final boolean caseSensitive;
    private final String[] names;
    private final String[] values;
    private final int cnt;

    /**
     * @param queryParameters 1 or more name, value string pairs.
     * @param caseSensitive   whether or not the name is case-sensitive.
     */
    public SetQueryParamInterceptor(final Map<String, String> queryParameters, final boolean caseSensitive) {
        super(State.BEFORE);
        if (queryParameters == null || queryParameters.isEmpty()) {
            throw new IllegalArgumentException("must specify 1 or more query parameters to set.");
        }
        this.caseSensitive = caseSensitive;
        this.cnt = queryParameters.size();
        this.names = new String[cnt];
        this.values = new String[cnt];

        int i = -1;
        // Pairs are copied in the map's iteration order; a null value is only rejected later, when
        // apply calls addQueryParameter.
        for (Map.Entry<String, String> ent : queryParameters.entrySet()) {
            ++i;
            names[i] = ent.getKey();
            values[i] = ent.getValue();
        }
    }

    public SetQueryParamInterceptor(final String paramName, final String paramValue, final boolean caseSensitive) {
        this(toMap(paramName, paramValue), caseSensitive);
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        // This check only runs when assertions are enabled; otherwise the pairs are applied in any
        // state.
        assert state == State.BEFORE;

        Result result = Result.CONTINUE;
        for (int i = 0; i < cnt; i++) {
            ctx.setQueryParameter(names[i], values[i], caseSensitive);
        }
        return result;
    }

    /**
     * Builds a one-pair map so the single-pair constructor can reuse the main constructor's checks
     * and copying.
     */
    private static Map<String, String> toMap(final String k, final String v) {
        Map<String, String> m = new HashMap<String, String>(1);
        m.put(k, v);
        return m;
    }
}
