/*
 * Keeps one static SecretKeyStore; init replaces it and get returns it, null before init.
 */
package com.torrotix.ds;

import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;

public class UDSecretKeyStoreLookup {

    private static SecretKeyStore store;

    public static synchronized void init(SecretKeyStore keyStore) {
        store = keyStore;
    }

    public static synchronized SecretKeyStore get() {
        return store;
    }
}
