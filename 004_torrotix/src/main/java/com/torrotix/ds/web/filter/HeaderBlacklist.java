package com.torrotix.ds.web.filter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * HTTP header names that are not copied between a request and its replicated form. Names are
 * compared ignoring case, as HTTP header names are.
 */
public class HeaderBlacklist {

    private final Set<String> names = new HashSet<String>();

    public HeaderBlacklist(String... names) {
        for (String name : names) {
            this.names.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    public boolean isRejected(String name) {
        return name != null && names.contains(name.toLowerCase(Locale.ENGLISH));
    }
}
