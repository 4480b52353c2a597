/*
 * Gives access to the system-wide property sheet and property sheet group. Both lookups go through
 * the shared registries, using the fixed id and path declared as constants here.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;

import java.util.UUID;

/**
 * Factory for getting access to the system property table
 */
public class SystemPropertyFactory
    extends VCFactory {
    /**
     * Id under which the system property sheet group is looked up in getSystemPropSheetGroup.
     */
    public static final UUID SYSTEM_ID = UUID
        .fromString("00000000-0000-0000-0000-000000000000");
    public static final String SYSTEM_PROPERTY_PATH = "system/properties";

    /**
     * Get the system property factory
     *
     * @return factory because this is a Singleton
     * @deprecated use FactoryLookup instead
     */
    @Deprecated
    public static SystemPropertyFactory getInstance() {
        // Returns whatever instance FactoryLookup holds, so callers of this method and of
        // FactoryLookup get the same object.
        return FactoryLookup.getSystemPropertyFactory();
    }

    public PropSheetGroup getSystemPropSheetGroup() {
        return PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForId(SYSTEM_ID);
    }

    public PropSheet getSystemPropSheet() {
        // Builds a handle from the fixed system path, with -1 as its second argument, and asks the
        // registered factory for the sheet at that handle.
        Handle handle = new Handle(SYSTEM_PROPERTY_PATH, Integer.valueOf(-1));
        return PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
    }
}
