/*
 * Forwards to the static UserLookup to set the current user and to fetch the system user, so
 * callers use an instance.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

public class UserLookupWrapper {

    public void setUser(SecurityUser user) {
        UserLookup.setUser(user);
    }

    public SecurityUser getSystemUser() {
        return UserLookup.getSystemUser();
    }

}
