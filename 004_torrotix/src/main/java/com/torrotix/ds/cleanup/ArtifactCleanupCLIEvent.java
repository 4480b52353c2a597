package com.torrotix.ds.cleanup;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class archives a set of versions of a component.
 */
public class ArtifactCleanupCLIEvent implements Runnable {

    /*===========================================================================================*
     * Logger                                                                                    *
     *===========================================================================================*/
    private static final Logger log = Logger.getLogger(ArtifactCleanupCLIEvent.class);

    /*===========================================================================================*
     * Member Vars                                                                               *
     *===========================================================================================*/
    private final DeployConfigFactory deployConfigFactory;
    private Set<Version> versionSet;
    private ArtifactCleanup cleanupObj;
    private final SecurityUser userToRunAs;
    /**
     * Holds the ids of versions not archived, whether they were already archived, rejected by
     * validation or failed. It fills as run() proceeds.
     */
    private Set<String> failedArchives;

    /*===========================================================================================*
     * Constructors                                                                              *
     *===========================================================================================*/

    /**
     * @param component is the component to cleanup. Must not be null.
     * @param versionSet is the set of versions to be archived.
     * @param path is the location to save these versions to.
     */
    public ArtifactCleanupCLIEvent(
            Component component,
            Set<Version> versionSet,
            String path,
            SecurityUser userToRunAs) {
        this.versionSet = versionSet;
        // A null path falls back to the server's archive path.
        if (path != null) {
            this.cleanupObj = new ArtifactCleanup(component, path);
        }
        else {
            this.cleanupObj = new ArtifactCleanup(component);
        }
        this.deployConfigFactory = FactoryLookup.getDeployConfigFactory();
        this.failedArchives = new HashSet<String>();

        this.userToRunAs = userToRunAs;
    }


    public ArtifactCleanupCLIEvent(
            Component component,
            Set<Version> versionSet,
            SecurityUser userToRunAs) {
        this(component, versionSet, null, userToRunAs);
    }


    /*===========================================================================================*
     * Operations                                                                                *
     *===========================================================================================*/
    /**
     * Runs the cleanup.
     */
    @Override
    public void run() {
        // Each version gets its own transaction, so a failure on one version does not affect the
        // others.
        for (Version version : versionSet) {
            if (!this.archiveVersion(version)) {
                this.failedArchives.add(version.getId().toString());
            }
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getFailedArchivals() {
        return failedArchives;
    }

    /**
     * This method archives versions.
     *
     * @param version is the version to be archived.
     * @return <code>true</code> if the operation is successful, <code>false</code> if it's not.
     */
    private boolean archiveVersion(Version version) {
        boolean isArchived = false;
        try {
            TxManager txman = UDTxManagerLookup.get();
            // The archive call below opens its own begin/end transaction in markVersionAsArchived
            // while this one is open.
            txman.forceBegin();

            try {
                // The current user is saved so that it can be restored once the work has run as
                // userToRunAs.
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(this.userToRunAs);
                // Unlike the scheduled cleanup, no day or count limits apply here. A version that
                // is already archived is reported as failed, because isArchived stays false.
                if (!version.isArchived() && this.validateVersion(version)) {
                    if (log.isTraceEnabled()) {
                        log.trace(version.getName() + " is valid for archive.");
                    }
                    isArchived = this.cleanupObj.archiveVersion(version);
                }
                UserLookup.setUser(currentUser);

                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        catch (RuntimeException e) {
            log.error("Failed to archive a set of versions", e);
            // A runtime exception counts as a failure for this version only.
            return false;
        }
        return isArchived;
     }

    /**
     * This method determines whether the version can be archived. A version with active
     * inventory or one used by a snapshot cannot be archived.
     * @param version to check.
     * @return <code>true</code> if the version can be archived, <code>false</code> if not.
     */
    private boolean validateVersion(Version version) {

        // If this version has active inventory, don't mark it.
        List<ResourceInventoryEntry> inventoryForVersion =
                this.getInventoryService().getResourceEntriesForVersion(
                        version.getId().toString());

        // Any inventory entry for the version, on any resource, blocks archiving.
        if (inventoryForVersion.size() > 0) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version + ". It has active inventory.");
            }
            return false;
        }
        SnapshotVersionMapping snapRef =
                this.deployConfigFactory.getVersionUsedByAnySnapshot(version);
        // One snapshot referencing the version is enough to keep it.
        if (snapRef != null) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version + ". Version is in use by snapshot "
                        + snapRef.getSnapshot().getName() + ".");
            }
            return false;
        }
        return true;
    }

    /*===========================================================================================*
     * Properties                                                                                *
     *===========================================================================================*/
    protected InventoryService getInventoryService() {
        return InventoryService.getInstance();
    }
}
