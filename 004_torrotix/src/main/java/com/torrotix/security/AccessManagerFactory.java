/*
 * Holds one process-wide AccessManager in a static field; getAccessManager returns null until
 * setAccessManager has been called.
 */
package com.torrotix.security;

public class AccessManagerFactory {
    private static AccessManager instance;
        
    public static AccessManager getAccessManager() {
        return instance;
    }

    public static void setAccessManager(AccessManager singleton) {
        instance = singleton;
    }
}
