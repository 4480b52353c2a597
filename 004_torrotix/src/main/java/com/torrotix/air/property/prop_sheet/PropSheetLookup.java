package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Set;

/**
 * Finds the property sheets made from a definition, which only the application knows.
 */
public interface PropSheetLookup {

    public Set<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef);
}
