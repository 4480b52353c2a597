package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract class that serves as a base for various object caches in the runtime section of the DS
 * data access layer.
 * <P>
 * K - type of the key
 * <P>
 * RT - type of the runtime common interface (interface implemented by both runtime model and object
 * referenced by the key)
 * <P>
 * T - type of the runtime object that will be converted into runtime model representation
 */
public abstract class RuntimeCache<K, RT, T extends RT> {
    /**
     * Internal cache.
     */
    private final Map<K, RT> cache;
    /**
     * Fixed capacity of the cache. Exceeding the capacity with a new entry results in eviction of
     * the least recently used entry
     */
    private final int capacity;
    /**
     * Current number of entries in the cache
     */
    private volatile int size;
    
    /*
     * The following fields track fundamental statistics of the Cache operation.
     */
    private volatile long hitCount;
    private volatile long missCount;
    private volatile long evictCount;
    private volatile long addCount;
    private volatile long rejectCount;

    /**
     * Capacity must be positive.
     */
    RuntimeCache(int capacity) {
        Check.positive(capacity);
        this.capacity = capacity;
        // The access-order flag (true) puts the least recently used entry first, and get counts as
        // an access. This makes removeEldestEntry evict by LRU, not by insertion order.
        this.cache = new LinkedHashMap<K, RT>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, RT> eldest) {
                // This runs after each put. With capacity 10, the eleventh distinct key evicts the
                // least recently used entry, so size stays at 10.
                final boolean evict = size() > capacity;
                if (evict) {
                    RuntimeCache.this.evictCount++;
                    RuntimeCache.this.onEvict(eldest.getValue());
                }
                return evict;
            }
        };
    }

    /**
     * Checks the cache for the entry identified by the given key.
     * 
     * @param key
     *            runtime object identifier
     * @return associated runtime object or null if cache miss occurs
     */
    public synchronized RT getCachedByKey(K key) {
        if (key == null) {
            return null;
        }
        RT robject = cache.get(key);
        // A stored value is never null, so null here always means a miss. This method never adds
        // entries; only getCached does.
        if (robject == null) {
            missCount++;
            onMiss(key);
            return robject;
        }
        hitCount++;
        onHit(robject);
        return robject;
    }

    public synchronized RT getCached(T object) {
        if (object == null) {
            return null;
        }
        K key = getKey(object);
        RT robject = cache.get(key);
        if (robject == null) {
            missCount++;
            onMiss(key);
            // On a miss the representation is built every time. A rejected one is still returned
            // but not stored, so the next call with the same key misses again.
            robject = createRT(object);
            if (acceptRT(robject)) {
                cache.put(key, robject);
                // Read after put, so any eviction is already reflected. Kept volatile so getSize
                // can read it without the lock.
                this.size = cache.size();
                addCount++;
                onAdd(robject);
            } else {
                rejectCount++;
                onReject(robject);
            }
        }
        else {
            hitCount++;
            onHit(robject);
        }
        return robject;
    }
    
    public int getSize() {
        return this.size;
    }

    public int getCapacity() {
        return this.capacity;
    }
    
    /**
     * Counters change only inside the synchronized methods and the eviction callback they trigger.
     * These getters read without the lock.
     */
    public long getHitCount() {
        return this.hitCount;
    }
    
    public long getMissCount() {
        return this.missCount;
    }
    
    public long getEvictCount() {
        return this.evictCount;
    }
    
    public long getAddCount() {
        return this.addCount;
    }
    
    public long getRejectCount() {
        return this.rejectCount;
    }
    
    /**
     * Factory method for the representation {@code RT} of the given database object.
     * 
     * @param T
     *            object
     * @return RT object
     */
    abstract protected RT createRT(T object);

    /**
     * Given a representation {@code RT}, extracts its key.
     * 
     * @param RT
     *            object
     * @return key of RT object
     */
    abstract protected K getKey(RT robject);

    /**
     * Defines acceptance criteria for the runtime object.
     * 
     * @param RT
     *            object
     * @return true if object passes acceptance criteria, false otherwise
     */
    protected boolean acceptRT(RT robject) {
        // By default every representation is cached.
        return true;
    }

    /*
     * Cache policy/statistics hooks
     */
    protected void onAdd(RT robject) {
    }

    protected void onReject(RT robject) {
    }

    protected void onEvict(RT robject) {
    }

    protected void onHit(RT robject) {
    }

    protected void onMiss(K key) {
    }
}
