package com.torrotix.commons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that list their keys in sorted order, so that {@link #store} writes a file whose
 * lines are sorted by key and stays stable from one save to the next.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public SortedProperties() {
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(sortedKeys());
    }

    /**
     * A sorted snapshot: later changes to the properties do not show in it, and it cannot be
     * changed through.
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        List<Map.Entry<Object, Object>> entries;
        synchronized (this) {
            entries = new ArrayList<Map.Entry<Object, Object>>(super.entrySet());
        }
        Collections.sort(entries, new Comparator<Map.Entry<Object, Object>>() {
            @Override
            public int compare(Map.Entry<Object, Object> a, Map.Entry<Object, Object> b) {
                return String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
            }
        });
        return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(entries));
    }

    private List<Object> sortedKeys() {
        List<Object> keys = new ArrayList<Object>(super.keySet());
        Collections.sort(keys, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        });
        return keys;
    }
}
