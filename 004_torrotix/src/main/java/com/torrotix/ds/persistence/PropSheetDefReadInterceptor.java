/*
 * Guards reads of unversioned property sheet definitions. When a definition is used by a
 * component's resource role or by a resource template, that owner's read assertion runs, and any
 * exception it throws stops the read.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.ReadInterceptor;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;

public class PropSheetDefReadInterceptor implements ReadInterceptor<PropSheetDef> {

    @Override
    public void interceptRead(PropSheetDef propSheetDef) {
        // Versioned definitions skip every check.
        if (propSheetDef.isVersioned()) {
            return;
        }

        assertCanReadComponentResourceRolePropSheetDef(propSheetDef);
        assertCanReadResourceTemplatePropSheetDef(propSheetDef);
    }

    private void assertCanReadComponentResourceRolePropSheetDef(PropSheetDef propSheetDef) {
        // A null result means no component uses this definition, so there is nothing to assert.
        Component component = FactoryLookup.getComponentFactory().getComponentUsingResourceRolePropSheetDef(propSheetDef);

        if(component != null) {
            component.assertRead();
        }
    }

    private void assertCanReadResourceTemplatePropSheetDef(PropSheetDef propSheetDef) {
        ResourceTemplate resourceTemplate = FactoryLookup.getResourceTemplateFactory().getResourceTemplateFromPropSheetDef(propSheetDef);

        if(resourceTemplate != null) {
            resourceTemplate.assertRead();
        }
    }
}
