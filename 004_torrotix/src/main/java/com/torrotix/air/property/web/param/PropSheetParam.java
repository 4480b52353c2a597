package com.torrotix.air.property.web.param;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.AbstractParam;

import java.util.UUID;

/**
 * A REST parameter naming a property sheet: the id of a database sheet, or the handle string of
 * a versioned one ("&amp;" standing for "/").
 */
public class PropSheetParam extends AbstractParam<PropSheet> {

    public PropSheetParam(PropSheet propSheet) {
        super(propSheet);
    }

    public PropSheetParam(String param) {
        super(param);
    }

    @Override
    protected PropSheet parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);
        PropSheet result = id != null
                ? PropSheetFactoryRegistry.getFactory().getPropSheetForId(id)
                : PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(new Handle(param));
        if (result == null) {
            throwNotFoundException("Property sheet not found: " + param);
        }
        return result;
    }
}
