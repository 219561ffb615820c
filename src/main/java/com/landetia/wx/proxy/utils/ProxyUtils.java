package com.landetia.wx.proxy.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Common proxy services.
 *
 */
public final class ProxyUtils {
    
    private ProxyUtils() {
    }

    /**
     * Parse string expressed in the name=value form, where key pairs are separated
     * by a comma. A name may be repeated to give it multiple values.
     *
     * For example, value "method=PUT,method=DELETE" results in key
     * {@code method} with following values: {@code PUT, DELETE}.
     *
     * @param inputKeyPairs string of name value pairs
     * @param isKeyCaseSensitive true if key is case sensitive, false if not
     * @param isValueCaseSensitive true if value is case sensitive, false if not
     * @param target map that receives the parsed key/values pairs
     * @param isClearFirst true if the target map is cleared first, false if not
     */
    public static void parseKeyValueText(final String inputKeyPairs, final boolean isKeyCaseSensitive, final boolean isValueCaseSensitive, final Map<String, Set<String>> target, final boolean isClearFirst) {
        if (inputKeyPairs == null || inputKeyPairs.isEmpty()) {
            throw new IllegalArgumentException("missing input key pairs");
        }
        if (target == null) {
            throw new IllegalArgumentException("missing target map");
        }
        if (isClearFirst) {
            target.clear();
        }
        // Commas cannot appear inside values because they always split pairs. A trailing comma is
        // dropped by split, but an empty segment such as "a=1,,b=2" is rejected.
        String[] pairs = inputKeyPairs.split(",");
        for (String pairItem : pairs) {
            parseAndAddPairItem(isKeyCaseSensitive, isValueCaseSensitive, target, pairItem);
        }
    }

    private static void parseAndAddPairItem(final boolean isKeyCaseSensitive, final boolean isValueCaseSensitive, final Map<String, Set<String>> target, final String pairItem) {
        // The limit of 2 keeps any further '=' in the value, so "q=a=b" yields key q and value
        // "a=b".
        String[] pair = pairItem.split("=", 2);
        // A segment without '=' such as "method" is rejected. "method=" is accepted with an empty
        // value.
        if (pair.length<2) {
            throw new IllegalArgumentException("invalid separator in key/value pair: \""+pairItem+"\"");
        }
        String key = pair[0].trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("invalid key in key/value pair: \""+pairItem+"\"");
        }
        if (!isKeyCaseSensitive) {
            // The root locale keeps lower-casing independent of the default locale.
            key = key.toLowerCase(Locale.ROOT);
        }
        String value = pair[1].trim();
        if (!isValueCaseSensitive) {
            value = value.toLowerCase(Locale.ROOT);
        }

        // Values are held in a set, so a repeated pair such as "m=PUT,m=PUT" keeps one entry and
        // order is not kept. An existing set in the target map is added to and must be modifiable.
        Set<String> values = target.get(key);
        if (values == null) {
            values = new HashSet<>();
            target.put(key, values);
        }

        values.add(value);
    }
}
