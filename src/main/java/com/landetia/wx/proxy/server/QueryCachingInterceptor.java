/*
 * Caches successful GET responses in memory, keyed by a SHA-256 hash of the servlet path, path
 * info and query parameters. In the BEFORE state a fresh entry is copied into the context and the
 * chain stops. On a miss, the key is stored in an internal response header so the AFTER state can
 * reuse it. In the AFTER state a 200 response no larger than the size limit is stored, with
 * eviction when the cache is full, and the internal header is then removed. The map and the expiry
 * queue are shared by all requests and are only changed while holding this instance's lock.
 */
package com.landetia.wx.proxy.server;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;

public class QueryCachingInterceptor extends AbstractInterceptor
{
    /**
     * Number of soonest-expiring entries forced out when handleAfter finds the cache full.
     */
    private static final int EXPIRE_CHUNK_SIZE = 10;
    /**
     * Carries the computed key from handleBefore to handleAfter. It is removed in handleAfter and
     * skipped when response headers are copied into an entry.
     */
    private static final String KEY_HEADER_NAME = "x-proxy-query-cache-key";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final boolean caseSensitive;
    private final boolean orderSensitive;
    private final long maxTTLMillis;
    private final int maxEntries;
    private final int maxEntrySizeBytes;

    /**
     * Always holds the same entries as expirationList. Every add and remove touches both, under
     * the lock on this.
     */
    protected final Map<String, Entry> cache;
    /**
     * Ordered by Entry.compareTo, so the head is the entry with the earliest end timestamp.
     */
    protected final PriorityQueue<Entry> expirationList;

    public QueryCachingInterceptor(final boolean caseSensitive, final boolean orderSensitive,
                                   final long maxTTLMillis, final int maxEntries, final int maxEntrySizeBytes) {

        super(State.BEFORE, State.AFTER);

        this.caseSensitive = caseSensitive;
        this.orderSensitive = orderSensitive;
        this.maxTTLMillis = maxTTLMillis;
        this.maxEntries = maxEntries;
        this.maxEntrySizeBytes = maxEntrySizeBytes;

        // Both use maxEntries as their initial capacity, so a maxEntries below 1 makes the
        // PriorityQueue constructor throw IllegalArgumentException.
        this.expirationList = new PriorityQueue<Entry>(maxEntries);
        this.cache = new HashMap<String, Entry>(maxEntries);
    }

    @Override
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException {
        if (state == State.BEFORE) {
            return handleBefore(ctx);
        } else if (state == State.AFTER) {
            return handleAfter(ctx);
        } else {
            return Result.CONTINUE;
        }
    }

    protected Result handleBefore(final ProxyHandlerContext ctx) {
        Result result = Result.CONTINUE;
        // Only GET requests are looked up; every other method passes straight through.
        if (ctx.isGet()) {
            String key = buildKeyFromRequest(ctx);
            if (key != null) {
                long now = System.currentTimeMillis();
                Entry ent;
                synchronized (this) {
                    ent = cache.get(key);
                    // An expired entry is dropped from both structures. The test is strictly
                    // greater, so an entry is still served in the millisecond of its end
                    // timestamp.
                    if (ent != null && now > ent.getEndTimestamp()) {
                        cache.remove(key);
                        expirationList.remove(ent);
                        ent = null;
                    }
                }
                // Runs outside the lock; the entry's contents are copied by getContents, so the
                // body cannot be changed through the cache.
                if (fillResponse(ctx, ent)) {
                    result = Result.STOP;
                } else {
                    // On a miss the key is stashed for handleAfter; on a hit it is not, because
                    // STOP skips the backend call.
                    ctx.addResponseHeader(KEY_HEADER_NAME, key);
                }
            }
        }
        return result;
    }

    protected Result handleAfter(final ProxyHandlerContext ctx) throws ServletException, IOException {
        Result result = Result.CONTINUE;
        // Only 200 responses with a body of at most maxEntrySizeBytes are stored. With a limit of
        // 1024, a 1024-byte body is cached and a 1025-byte body is not.
        if (ctx.isGet() && ctx.getResponseStatusCode() == HttpServletResponse.SC_OK
                && ctx.getResponseBody() != null && ctx.getResponseBody().length <= maxEntrySizeBytes) {

            // Usually returns the key stashed by handleBefore; the hash is only recomputed if that
            // header is absent.
            String key = buildKeyFromRequest(ctx);
            if (key != null) {
                // The entry, including its copied body and headers, is built before taking the
                // lock to keep the locked section short.
                Entry ent = getNewEntry(ctx, key);

                synchronized (this) {
                    // With maxEntries 100 and 100 entries, expire(10) removes the 10
                    // soonest-expiring entries plus any already stale ones, so the map drops to 90
                    // or fewer before the put.
                    if (cache.size() >= maxEntries) {
                        expire(EXPIRE_CHUNK_SIZE);
                    }
                    // Two misses for one key both store; the older entry leaves the queue too.
                    Entry old = cache.put(key, ent);
                    if (old != null) {
                        expirationList.remove(old);
                    }
                    expirationList.add(ent);
                }
            }
        }
        // Runs whether or not the response was stored, so the internal key header never reaches
        // the client.
        ctx.removeResponseHeader(KEY_HEADER_NAME);
        return result;
    }

    protected Entry getNewEntry(final ProxyHandlerContext ctx, final String key) {
        // The end timestamp is taken when the response is stored, not when the request arrived.
        return new Entry(key, buildEndTimestamp(ctx), ctx.getResponseBody(), buildResponseHeaderMap(ctx));
    }

    protected String buildKeyFromRequest(final ProxyHandlerContext ctx) {
        // A key already placed in the response header by handleBefore wins over computing a new
        // one.
        String key = ctx.responseHeaderValue(KEY_HEADER_NAME);
        if (key == null) {
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                String val = ctx.getRequest().getServletPath();
                if (val != null) {
                    md.update(val.getBytes(UTF8));
                }
                val = ctx.getRequest().getPathInfo();
                if (val != null) {
                    md.update(val.getBytes(UTF8));
                }

                // Names are lowercased when matching is case-insensitive and sorted when
                // order-insensitive, so ?b=1&a=2 and ?a=2&b=1 then hash the same. Values are
                // hashed in their stored order.
                List<String> names = new ArrayList<String>(ctx.queryParameterNames());
                if (!caseSensitive) {
                    for (int i = 0; i < names.size(); i++) {
                        names.set(i, names.get(i).toLowerCase(Locale.ROOT));
                    }
                }
                if (!orderSensitive) {
                    Collections.sort(names);
                }

                // The separator is '?' before the first name/value pair and '&' after it.
                byte sep = '?';
                for (String name : names) {
                    byte[] nameBytes = name.getBytes(UTF8);
                    for (Iterator<String> it = ctx.queryParameterValues(name, caseSensitive).iterator(); it.hasNext(); ) {
                        md.update(sep);
                        val = it.next();
                        md.update(sep);
                        md.update(nameBytes);
                        md.update((byte) '=');
                        md.update(val.getBytes(UTF8));
                        sep = '&';
                    }
                }
                // The 32-byte digest becomes a 64-character lowercase hex string.
                key = new String(Hex.encodeHex(md.digest()));
            } catch (NoSuchAlgorithmException e) {
                // A null key makes both handleBefore and handleAfter skip caching for this
                // request.
                return null;
            }
        }
        return key;
    }

    /**
     * Builds the timestamp after which a cached entry for the given ctx expires.
     *
     * @return the current time in ms plus the maximum time to live.
     */
    protected long buildEndTimestamp(final ProxyHandlerContext ctx) {
        // Every entry gets the same TTL; ctx is not consulted here.
        return System.currentTimeMillis() + maxTTLMillis;
    }

    /**
     * Expire up to minCount entries, plus also expire any additonal entries with an endMillis time value less than
     * the current time in ms.
     *
     * @param minCount a positive integer to expire and otherwise 0 to simply expire older items.
     * @return the number of removed entries.
     */
    public synchronized int expire(int minCount) {
        // Takes entries from the head of the queue, soonest-expiring first, and stops at the first
        // one that is still fresh once minCount entries are gone.
        long now = System.currentTimeMillis();
        int removeCnt = 0;
        while (!expirationList.isEmpty()) {
            Entry ent = expirationList.peek();
            // While minCount is positive, head entries are removed even if they are still fresh.
            // Example: end times 100, 200 and 300, now 250 and minCount 1 removes 100 by count,
            // then 200 as stale, stops at 300 and returns 2.
            if (minCount > 0) {
                expirationList.poll();
                cache.remove(ent.getKey());
                minCount--;
                removeCnt++;
            } else if (now > ent.getEndTimestamp()) {
                expirationList.poll();
                cache.remove(ent.getKey());
                removeCnt++;
            } else {
                break;
            }
        }
        return removeCnt;
    }

    /**
     * Expire only entries whose end timestamp has already passed.
     *
     * @return the number of removed entries.
     */
    public int expire() {
        return expire(0);
    }

    protected Map<String, List<String>> buildResponseHeaderMap(final ProxyHandlerContext ctx) {
        Collection<String> headerNames = ctx.responseHeaderNames();
        // Each value list is copied into a new ArrayList, so later changes to the context's header
        // lists do not alter the cached entry.
        Map<String, List<String>> result = new HashMap<String, List<String>>(headerNames.size());
        for (String name : headerNames) {
            if (KEY_HEADER_NAME.equals(name)) {
                continue;
            }
            result.put(name, new ArrayList<String>(ctx.responseHeaderValues(name)));
        }
        return result;
    }

    /**
     * Sets the response body and content header values given the value of the contents and headers
     * of the given entry.
     *
     * @param ctx the context to update or no action if the given ent is null.
     * @param ent the cached entry to query its values or null to do nothing.
     * @return true if values were set on the ctx.
     */
    protected boolean fillResponse(final ProxyHandlerContext ctx, final Entry ent) {
        if (ent == null) {
            return false;
        } else {
            // The status is forced to 200 because only 200 responses are ever stored.
            ctx.setResponseStatusCode(HttpServletResponse.SC_OK);
            ctx.setResponseBody(ent.getContents());

            for (String name : ent.getHeaders().keySet()) {
                // Cached values replace any values the context already has under the same name;
                // headers not in the entry are left as they are.
                ctx.removeResponseHeader(name);
                for (String val : ent.getHeaders().get(name)) {
                    ctx.addResponseHeader(name, val);
                }
            }

        }
        return true;
    }

    /**
     * Immutable cache record. Its natural order is by end timestamp, which drives the priority
     * queue.
     */
    protected static final class Entry implements Serializable, Comparable<Entry>
    {
        private static final long serialVersionUID = -7289030069272228603L;

        private final String key;
        private final long endTimestamp;
        private final byte[] contents;
        private final Map<String, List<String>> headers;

        private Entry(final String key, final long endTimestamp,
                      final byte[] contents, final Map<String, List<String>> headers) {
            this.key = key;
            this.endTimestamp = endTimestamp;
            if (contents != null) {
                // The body is copied in, and getContents copies it out again, so no caller shares
                // the stored array.
                this.contents = new byte[contents.length];
                System.arraycopy(contents, 0, this.contents, 0, contents.length);
            } else {
                this.contents = null;
            }
            this.headers = headers;
        }

        public String getKey() {
            return key;
        }

        public long getEndTimestamp() {
            return endTimestamp;
        }

        public byte[] getContents() {
            if (contents != null) {
                byte[] result = new byte[contents.length];
                System.arraycopy(contents, 0, result, 0, contents.length);
                return result;
            } else {
                return null;
            }
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public int compareTo(final Entry other) {
            long tself = getEndTimestamp();
            long tother = other.getEndTimestamp();
            // The identity check comes first so an entry always compares equal to itself.
            if (this == other) {
                return 0;
            } else if (tself > tother) {
                return 1;
            } else if (tself < tother) {
                return -1;
            } else {
                return 0;
            }
        }

        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof Entry)) return false;

            Entry entry = (Entry) o;
            // Equality needs the key too, so expirationList.remove(ent) does not remove another
            // entry with the same end time.
            return compareTo(entry) == 0 && key.equals(entry.key);
        }

        public int hashCode() {
            // Hashes only the end timestamp. Equal entries must have the same end timestamp, so
            // they get the same hash.
            return (int) (endTimestamp ^ (endTimestamp >>> 32));
        }
    }
}
