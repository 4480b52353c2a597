/*
 * Cache map for expiring entries that holds at most maxSize entries. After each insertion it drops
 * the eldest entry if the map is over the cap or that entry has expired.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedLinkedHashMap<K,V extends ExpiringCacheEntry>
    extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LimitedLinkedHashMap(int cap, float lf, boolean accessOrder, int maxSize) {
        super(cap, lf, accessOrder);
        this.maxSize = maxSize;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // A single put adds at most one entry, so checking for exactly maxSize + 1 is enough. With
        // access order, the eldest entry is the least recently read one. Only that one entry can
        // be dropped per insertion.
        if (size() == maxSize + 1
                || eldest.getValue().getValue() == null) {
            return true;
        }
        else {
            return false;
        }
    }
}
