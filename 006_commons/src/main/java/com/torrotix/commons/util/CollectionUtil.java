package com.torrotix.commons.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factories for collections.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Returns an empty ConcurrentHashMap with the default capacity and load factor, sized for
     * about {@code concurrency} threads updating it at once.
     */
    public static <K, V> ConcurrentHashMap<K, V> createMapWithConcurrency(int concurrency) {
        return new ConcurrentHashMap<K, V>(16, 0.75f, concurrency);
    }
}
