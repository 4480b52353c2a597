package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.persistence.versioned.VCPathHelper;

import java.util.UUID;

import org.apache.log4j.Logger;

public class SnapshotPathHelper {
    private static final Logger log = Logger.getLogger(SnapshotPathHelper.class);

    /**
     * Builds the snapshot path of a component template's environment property sheet
     * definition for a component in an environment.
     */
    public String getPathForSnapshotComponentTemplateEnvPropSheetDef(UUID compId, UUID compTempId, UUID envId) {
         // The result has the form "<envId>-<component env prop sheet def path>-<compTempId>".
         return getPathForSnaphshotComponentEnvironmentPropSheetDef(compId, envId) + "-" + compTempId.toString();

    }

    /**
     * Builds the snapshot path of a component's environment property sheet
     * definition in an environment.
     */
    public String getPathForSnaphshotComponentEnvironmentPropSheetDef(UUID compId, UUID envId) {
          // Prefixing the environment id keeps paths for the same component distinct across
          // environments.
          return envId.toString() + "-" + VCPathHelper.getInstance().getPathForComponentEnvironmentPropSheetDef(compId);
    }


}
