/*
 * Refuses every write to the system configuration property sheet and to any property context
 * sheet, with no per-user permission test; versioned sheets pass unchecked.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.WriteInterceptor;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.security.AirSecurityException;

public class PropSheetWriteInterceptor implements WriteInterceptor<PropSheet> {

    private static final String SYSTEM_CONFIG_PROP_SHEET_ID = "00000000-0000-0000-0000-000000000001";

    @Override
    public void interceptWrite(PropSheet propSheet) {
        if (propSheet.isVersioned()) {
            return;
        }

        throwExceptionIfCantModifyDBPropSheet(propSheet);
    }

    /**
     * Being public, this can also be called directly, and then versioned sheets are not skipped.
     */
    public void throwExceptionIfCantModifyDBPropSheet(PropSheet propSheet) {
        if (propSheet.getId().toString().equals(SYSTEM_CONFIG_PROP_SHEET_ID)) {
              throw new AirSecurityException("User lacks permission to modify the System Config PropSheet");
          }

        // Context sheets are found by id through the property context factory on each call.
        boolean isContextPropSheet = getPropertyContextFactory().isPropertyContextPropertySheet(propSheet.getId());
        if (isContextPropSheet) {
            throw new AirSecurityException("User lacks permission to modify the Property Context PropSheet");
         }
    }

    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
}
