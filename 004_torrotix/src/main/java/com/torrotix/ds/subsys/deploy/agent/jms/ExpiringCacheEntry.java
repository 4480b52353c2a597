/*
 * Wraps a non-null value with an absolute deadline set at construction. Reads return null once the
 * current time has passed that deadline.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import java.util.Objects;

public class ExpiringCacheEntry<T> {
    private final long timeout;
    private final T value;

    public ExpiringCacheEntry(T object, long ttl) {
        Objects.requireNonNull(object);
        this.timeout = System.currentTimeMillis() + ttl;
        this.value = object;
    }

    public T getValue() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict, so the value is still returned during the deadline millisecond
        // itself.
        if (timeout < currentTime) {
            return null;
        }
        return value;
    }

    public long getTimeout() {
        return timeout;
    }
}
