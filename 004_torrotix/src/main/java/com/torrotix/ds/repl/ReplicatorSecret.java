/*
 * Holds a process-wide replication secret that can be set only once, after trimming. check is
 * false while no secret is set or for a null candidate.
 */
package com.torrotix.ds.repl;

import com.torrotix.commons.util.crypto.SecureEquals;

public final class ReplicatorSecret {

    private static String secret;

    public static synchronized void set(String sec) {
        sec = sec.trim();
        // A second set call fails even with an identical value.
        if (secret != null) {
            throw new IllegalStateException("cannot change secret");
        }
        secret = sec;
    }

    public static synchronized boolean check(String sec) {
        return secret != null && sec != null && SecureEquals.secureEquals(secret, sec);
    }

    private ReplicatorSecret() {
    }

}
