package com.torrotix.air.property.web.param;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.AbstractParam;

import java.util.UUID;

/**
 * A REST parameter naming a property sheet definition: the id of a database definition, or the
 * handle string of a versioned one ("&amp;" standing for "/").
 */
public class PropSheetDefParam extends AbstractParam<PropSheetDef> {

    public PropSheetDefParam(PropSheetDef propSheetDef) {
        super(propSheetDef);
    }

    public PropSheetDefParam(String param) {
        super(param);
    }

    @Override
    protected PropSheetDef parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);
        PropSheetDef result = id != null
                ? PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(id)
                : PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(new Handle(param));
        if (result == null) {
            throwNotFoundException("Property sheet definition not found: " + param);
        }
        return result;
    }
}
