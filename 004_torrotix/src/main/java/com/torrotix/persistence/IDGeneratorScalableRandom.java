package com.torrotix.persistence;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Random (version 4) UUIDs, each thread drawing from its own SecureRandom so that threads
 * creating ids do not wait on one shared generator.
 */
public class IDGeneratorScalableRandom extends IDGenerator {

    private final ThreadLocal<SecureRandom> random = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {
            return new SecureRandom();
        }
    };

    @Override
    protected UUID nextID() {
        byte[] bytes = new byte[16];
        random.get().nextBytes(bytes);
        return toRandomUUID(bytes);
    }
}
