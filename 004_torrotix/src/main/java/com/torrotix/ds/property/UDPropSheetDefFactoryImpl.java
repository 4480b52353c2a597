/*
 * Looks up the property sheet definition for a handle with the current user temporarily replaced
 * by the system user, and restores the caller's user afterwards.
 */
package com.torrotix.ds.property;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryImpl;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

public class UDPropSheetDefFactoryImpl extends PropSheetDefFactoryImpl {
    public PropSheetDef getPropSheetDefForHandleNoSecurity(Handle handle) {
        PropSheetDef result = null;

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            result = getPropSheetDefForHandle(handle);
        }
        finally {
            // This runs in finally, so the caller's user comes back even when the lookup throws.
            UserLookup.setUser(user);
        }

        return result;
    }
}
