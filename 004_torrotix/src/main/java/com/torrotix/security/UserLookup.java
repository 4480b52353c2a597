package com.torrotix.security;

/**
 * Supplies the SecurityUser for the current context.
 */
public interface UserLookup {
    /**
     * Get the current SecurityUser.
     */
    public SecurityUser getCurrentUser();
}
