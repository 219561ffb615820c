package com.landetia.platform.auth.security.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Stand-in for the sign-in platform's markup scanner: jsoup removes the markup that the safelist
 * does not allow.
 */
public class SecurityScanner
{
    private static final SecurityScanner INSTANCE = new SecurityScanner();

    public static SecurityScanner get() {
        return INSTANCE;
    }

    public String scan(String value, boolean allowHtml) {
        return Jsoup.clean(value, "", allowHtml ? Safelist.basic() : Safelist.none(),
                new Document.OutputSettings().prettyPrint(false));
    }
}
