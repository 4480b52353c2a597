/*
 * Reads the replication headers of a request. Every getter first requires X-Repl-Secret to pass
 * ReplicatorSecret.check and otherwise returns null or false. User and ID-seed values are trimmed,
 * and blank ones count as absent.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.repl.ReplicatorSecret;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public final class ReplHeaderUtil {
    public static boolean isSecretValid(HttpServletRequest req) {
        String val = req.getHeader("X-Repl-Secret");
        return ReplicatorSecret.check(val);
    }
    
    public static String getUser(HttpServletRequest req) {
        if (!isSecretValid(req)) {
            return null;
        }
        
        String val = req.getHeader("X-Repl-User");
        
        if (val == null) {
            return null;
        }

        val = val.trim();
        
        if (val.length() == 0) {
            return null;
        }
        
        return val;
    }
    
    public static UUID getIdSeed(HttpServletRequest req) {
        if (!isSecretValid(req)) {
            return null;
        }
        
        String val = req.getHeader("X-Repl-ID-Seed");
        
        if (val == null) {
            return null;
        }

        val = val.trim();
        
        if (val.length() == 0) {
            return null;
        }
        else {
            try {
                return UUID.fromString(val);
            }
            catch (IllegalArgumentException e) {
                // A malformed seed throws instead of returning null, so callers can tell a bad
                // header from a missing one.
                throw new RuntimeException("Invalid ID seed: " + val);
            }
        }
    }

    public static boolean isFromReplicator(HttpServletRequest req) {
        if (!isSecretValid(req)) {
            return false;
        }
        
        String val = req.getHeader("X-Repl-Replicated");
        // parseBoolean is true only for "true" in any letter case. A missing header or any other
        // text gives false.
        return Boolean.parseBoolean(val);
    }

    /**
     * Holds only static helpers, and the constructor throws so no instance can be made, even by
     * reflection.
     */
    private ReplHeaderUtil() {
        throw new UnsupportedOperationException();
    }
}
