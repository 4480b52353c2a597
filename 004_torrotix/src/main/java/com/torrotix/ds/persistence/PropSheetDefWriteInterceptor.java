/*
 * Guards writes of unversioned property sheet definitions. The definition is looked up again by
 * id, flushing the Hibernate session once if it is not found the first time. The copy that lookup
 * returns is then checked inside its own transaction. Unauthenticated users are rejected, and
 * non-admins need "Manage Properties" on a component using it as a resource role sheet and "Edit
 * Basic Settings" on a resource template built from it.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.property.interceptors.WriteInterceptor;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.security.persistence.hibernate.HibernateTransactionUtil;

public class PropSheetDefWriteInterceptor implements WriteInterceptor<PropSheetDef> {

    @Override
    public void interceptWrite(PropSheetDef propSheetDef) {

        if (propSheetDef.isVersioned()) {
            return;
        }

        PropSheetDefFactory propSheetDefFactory = PropSheetDefFactoryRegistry.getFactory();
        // Only the id of the argument is used; the checks below run on what the factory returns,
        // not on the passed object.
        PropSheetDef psd = propSheetDefFactory.getPropSheetDefForId(propSheetDef.getId());

        // Not found yet: flush pending changes and look it up again
        if (psd == null) {
            // Pending session writes may be needed before a definition created in this session is
            // visible to the factory query.
            HibernateTransactionUtil.getSession().flush();
            psd = propSheetDefFactory.getPropSheetDefForId(propSheetDef.getId());
        }

        runDbPropSheetDefChecks(psd);
    }

    private void runDbPropSheetDefChecks(PropSheetDef propSheetDef) {
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        // begin is paired with end in the finally block, so the transaction is closed even when a
        // check throws.
        txman.begin();

        try {
            if (UserLookup.isNobody(UserLookup.getUser())) {
                throw new SecurityException("User is not properly authenticated, has no permissions");
            }

            // Admins skip the permission checks
            if (!UserLookup.isAdmin(UserLookup.getUser())) {
                assertCanModifyComponentResourceRolePropSheetDef(propSheetDef);
                assertCanModifyResourceTemplatePropSheetDef(propSheetDef);
            }
        }
        finally {
            txman.end();
        }
    }

    private void assertCanModifyComponentResourceRolePropSheetDef(PropSheetDef propSheetDef) {
        if (!UserLookup.isAdmin(UserLookup.getUser())) {
            Component component = FactoryLookup.getComponentFactory().getComponentUsingResourceRolePropSheetDef(propSheetDef);

            if(component != null) {
                // Only non-admins reach this, and only when some component uses the definition.
                component.assertAction("Manage Properties");
            }
        }
    }

    private void assertCanModifyResourceTemplatePropSheetDef(PropSheetDef propSheetDef) {
        ResourceTemplate resourceTemplate = FactoryLookup.getResourceTemplateFactory().getResourceTemplateFromPropSheetDef(propSheetDef);

        if(resourceTemplate != null) {
            resourceTemplate.assertAction("Edit Basic Settings");
        }
    }

}
