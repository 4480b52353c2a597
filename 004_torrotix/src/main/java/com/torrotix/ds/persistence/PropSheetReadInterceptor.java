/*
 * Guards reads of unversioned property sheets. Reading a property context sheet always fails here,
 * and reading the system configuration sheet requires the "Settings Tab" action through the shared
 * security helper. The context check runs first, so a context sheet is refused before the settings
 * check is reached.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.ReadInterceptor;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.security.AirSecurityException;

import java.util.UUID;

public class PropSheetReadInterceptor implements ReadInterceptor<PropSheet> {

    /**
     * The helper is fetched once, when the interceptor is constructed.
     */
    private SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
    private static final String SYSTEM_CONFIG_PROP_SHEET_ID = "00000000-0000-0000-0000-000000000001";

    /**
     * Determines if the user with the current AuthenticationToken can read the PropSheet
     * @param propSheet - The PropSheet in question
     * @throws AirSecurityException - If the user cannot read the PropSheet
     */
    @Override
    public void interceptRead(PropSheet propSheet) {
        if (propSheet.isVersioned()) {
            return;
        }

        throwExceptionIfPropertyContextPropSheet(propSheet);
        assertIfCanViewSystemConfigSheet(propSheet);
    }

    private void assertIfCanViewSystemConfigSheet(PropSheet propSheet) {
        // Ids are compared as strings, so the UUID's toString form must equal the constant
        // exactly.
        if (propSheet.getId().toString().equals(SYSTEM_CONFIG_PROP_SHEET_ID)) {
            helper.assertAction("Settings Tab");
        }
    }

    private void throwExceptionIfPropertyContextPropSheet(PropSheet propSheet) {
        UUID propSheetId = propSheet.getId();
        // No user or role test is made, so every reader is refused a context sheet.
        boolean isContextPropSheet = getPropertyContextFactory().isPropertyContextPropertySheet(propSheetId);
        if (isContextPropSheet) {
            throw new AirSecurityException("User does not have read permission to a Property Context property sheet: "
                    + propSheet.getName());
         }
    }

    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }

}
