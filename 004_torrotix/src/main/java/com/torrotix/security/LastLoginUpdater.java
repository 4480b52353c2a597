/*
 * Records a user's most recent login time, given the user's identifier.
 */
package com.torrotix.security;

public interface LastLoginUpdater {

    void updateUserLastLoginDate(String userId, Long newLastLoginDate);
    
}
