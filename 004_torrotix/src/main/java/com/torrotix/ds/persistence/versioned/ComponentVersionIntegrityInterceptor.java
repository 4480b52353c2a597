/*
 * Rejects edits to a component version's property sheet once that version is locked, but only
 * while the system setting for deployed-version integrity is on. As a dirty interceptor it matches
 * the object's persistence path against the component-version pattern and takes the version UUID
 * from the second capture group. It looks up the version only to name it and its component in the
 * error. Sheets named "backlinks" pass without a lock check, and objects with no persistence data
 * or no path are never checked.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.UUID;
import java.util.regex.Matcher;

public class ComponentVersionIntegrityInterceptor implements DirtyInterceptor {

    private final DeployConfigFactory deployConfigFactory =
        FactoryLookup.getDeployConfigFactory();
    private final DeployRuntimeFactory deployRuntimeFactory =
        FactoryLookup.getDeployRuntimeFactory();
    
    public ComponentVersionIntegrityInterceptor() {
        super();
    }

    @Override
    public void interceptDirty(Persistent persistent) {
        PersistenceData data = persistent.getPersistenceData();
        if (data != null) {
            String path = data.getPath();
            
            if (path != null) {
                Matcher pathMatcher = 
                    VCPathHelper.COMPONENT_VERSION_PROPERTY_SHEET.matcher(path);
                // The path is matched first, so the system setting is read only for
                // component-version paths.
                if (pathMatcher.matches() && 
                        SystemConfiguration.getInstance()
                            .isEnforceDeployedVersionIntegrity()) {
                    // Any object at a component-version path is assumed to be a PropSheet;
                    // anything else would raise a ClassCastException here.
                    PropSheet ps = (PropSheet)persistent;
                    String psName = ps.getName();
                    if (psName != null && psName.equals("backlinks")) {
                        // backlinks updates are always allowed.
                        return;
                    }
                    // Group 2 must hold UUID text; UUID.fromString throws IllegalArgumentException
                    // otherwise.
                    String versionId = pathMatcher.group(2);
                    Version version = deployConfigFactory.getVersionForId(
                            UUID.fromString(versionId));
                    // The lock flag is read from the sheet itself, not from the looked-up Version.
                    if (ps.isLockedVersion()) {
                        throw new TranslatableException("Version %s (%s) "
                                + "has already been used in a deployment "
                                + "and cannot be modified.", 
                            version.getName(), version.getComponent().getName());
                    }
                }
            }
        }
    }
}
