/*
 * Looks up the property sheet for a handle with the system user set in place of the current user;
 * the saved user is put back in finally, even when getPropSheetForHandle throws.
 */
package com.torrotix.ds.property;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryImpl;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

public class UDPropSheetFactoryImpl extends PropSheetFactoryImpl {
    public PropSheet getPropSheetForHandleNoSecurity(Handle handle) {
        PropSheet result = null;

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            result = getPropSheetForHandle(handle);
        }
        finally {
            UserLookup.setUser(user);
        }

        return result;
    }
}
