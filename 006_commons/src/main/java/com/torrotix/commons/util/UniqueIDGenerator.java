package com.torrotix.commons.util;

import java.util.UUID;

/**
 * Makes identifiers that are unique across machines and restarts.
 */
public class UniqueIDGenerator {

    private UniqueIDGenerator() {
    }

    /**
     * A random (type 4) UUID in its 36-character text form; it holds only hex digits and dashes,
     * so it can be used in names and URLs as it is.
     */
    public static String getNextID() {
        return UUID.randomUUID().toString();
    }
}
