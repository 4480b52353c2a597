/*
 * Enforces read permission whenever an object is restored. Secured objects assert read on
 * themselves. Property sheets and definitions are resolved to their owning secured object, which
 * is looked up as the system user and then checked by rules that depend on its type. The path
 * helper can be injected through the package-private constructor; otherwise the shared instance is
 * used.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.ReadInterceptor;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.security.SecurityUser;

public class SecurityReadInterceptor implements ReadInterceptor {
    
    private VCPathHelper pathHelper;
    
    public SecurityReadInterceptor() {
        this(null);
    }
    
    /**
     * A null helper, as passed by the public constructor, falls back to the shared VCPathHelper
     * instance.
     */
    SecurityReadInterceptor(VCPathHelper pathHelper) {
        this.pathHelper = pathHelper;
        if (pathHelper == null) {
            this.pathHelper = VCPathHelper.getInstance();
        }
    }
    
    public void interceptRead(Persistent persistent) {
        // enforce the securable restoring the object
        if (persistent instanceof UDSecured) {
            UDSecured secured = (UDSecured) persistent;
            secured.assertRead();
        }
        // enforce the securable have read privilege when restoring the property sheets and definitions
        if (persistent instanceof PropSheet || persistent instanceof PropSheetDef) {
            UDSecured secured = getUDSecuredAsAdmin(persistent);
            if (secured != null) {
                // Executable entities let users with execute permission read their sheets; read is
                // asserted only when execute is missing.
                if (secured instanceof SecuredExecutableAbstractEntity) { 
                    SecuredExecutableAbstractEntity executableEntity = (SecuredExecutableAbstractEntity)secured;
                    if (!executableEntity.hasExecute()) {
                        executableEntity.assertRead();
                    }
                } else if (secured instanceof ComponentTemplate) {
                    ComponentTemplate componentTemplate = (ComponentTemplate)secured;
                    // A component template's sheets stay readable without read permission while
                    // the template is used by at least one component; read is asserted only when
                    // the user lacks read and no component uses it.
                    if (!componentTemplate.hasRead() && componentTemplate.getAllComponentsForTemplate().isEmpty()) {
                        componentTemplate.assertRead();
                    }
                }
                else {
                    secured.assertRead();
                }
            }
        }
    }

    /**
     * Resolves the owner as the system user and restores the caller's user in finally, even if the
     * lookup throws; a null result means the sheet has no owner and no check is made.
     */
    private UDSecured getUDSecuredAsAdmin(Persistent persistent) {
        UDSecured secured = null;
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            secured = pathHelper.getSecuredFromPersistentPath(persistent);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return secured;
    }
}
