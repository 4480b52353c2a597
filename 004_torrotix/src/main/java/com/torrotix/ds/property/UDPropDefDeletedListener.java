/*
 * Handles prop-def deleted events through the parent listener while UserLookup holds the admin
 * user, and restores the previous user afterward.
 */
package com.torrotix.ds.property;

import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

public class UDPropDefDeletedListener extends PropDefDeletedListener {

    @Override
    public void handleEvent(Event event) {
        // The current user is saved before the switch, because setting the admin user overwrites
        // it in UserLookup.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser()); // handle the event as the admin user, then restore the current user
        try {
            super.handleEvent(event);
        }
        finally{
            UserLookup.setUser(currentUser);
        }
    }

}
