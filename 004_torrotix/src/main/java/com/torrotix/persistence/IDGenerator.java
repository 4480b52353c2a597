package com.torrotix.persistence;

import java.util.UUID;

/**
 * Creates the ids of persistent objects. One generator is installed for the whole process with
 * setInstance; createID asks it for the next id.
 */
public abstract class IDGenerator {

    private static volatile IDGenerator instance;

    /**
     * @return the installed generator, or null if none was installed
     */
    public static IDGenerator getInstance() {
        return instance;
    }

    public static void setInstance(IDGenerator generator) {
        instance = generator;
    }

    /**
     * @return a new id from the installed generator; a random UUID while none is installed
     */
    public static UUID createID() {
        final IDGenerator generator = instance;
        if (generator == null) {
            return UUID.randomUUID();
        }
        return generator.nextID();
    }

    /**
     * @return a new id
     */
    protected abstract UUID nextID();

    /**
     * Makes a version 4 (random) UUID of the first 16 bytes given.
     */
    protected static UUID toRandomUUID(byte[] bytes) {
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);

        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (bytes[i] & 0xff);
        }
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (bytes[i] & 0xff);
        }
        return new UUID(msb, lsb);
    }
}
