/*
 * Writes a user's last-login date by id directly to the UserFactory, which it fetches from
 * SecurityConfiguration on each call and runs on the caller's thread.
 */
package com.torrotix.security;

import com.torrotix.security.persistence.UserFactory;

public class SynchronousLastLoginUpdater 
implements LastLoginUpdater {

    @Override
    public void updateUserLastLoginDate(String userId,
    		Long lastLoginDate) {
        UserFactory userFactory = 
            SecurityConfiguration.getUserFactory();
        userFactory.updateUserLastLoginDate(userId, lastLoginDate);
    }

}
