package com.torrotix.ds.cleanup;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Archives the versions of one component that no retention setting, inventory, recent deploy or
 * snapshot still needs.
 */
public class Cleanup
    implements Runnable {
    private static final Logger log = Logger.getLogger(Cleanup.class);

    private final int systemDaysToKeep;
    private final int systemCountToKeep;
    private final Component component;

    /**
     * System-wide thresholds are read once per instance here; canArchive lets the component
     * override them.
     */
    public Cleanup(Component component) {
        systemDaysToKeep = SystemConfiguration.getInstance().getCleanupDaysToKeep();
        systemCountToKeep = SystemConfiguration.getInstance().getCleanupCountToKeep();
        this.component = component;
    }

    /**
     * Versions are chosen first, in one read transaction, and each is then archived in its own
     * transaction.
     */
    public void run() {
        List<Version> archivableVersions = getArchivableVersions();
        log.info(component.getName() + ": Cleaning up versions " + archivableVersions + "...");

        for (Version version : archivableVersions) {
            // mark it as archived, so it can't be used to deploy
            archiveVersion(version);
            log.info(component.getName() + ": Cleaned up version " + version.getName());
        }
        log.info(component.getName() + ": Done.");
    }
 
    /**
     * @return list of Version to archive, empty if there are none
     */
    public List<Version> getArchivableVersions() {
        List<Version> result = new ArrayList<Version>();
        // the global cleanupCount values says how many versions to keep no matter what (specified by creation date)
        int versionCount = 0; // this is used to compare with the cleanupCount

        // The whole scan runs in one transaction shared by canArchive's lookups; it ends even if a
        // lookup throws.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        try {
            // versionCount counts every entry of getVersionList(), archived ones included, so a
            // version's index is its position in that list.
            for (Version version : component.getVersionList()) {
                if ((!version.isArchived()) && canArchive(version, versionCount)) {
                    result.add(version);
                }
                // increment the count after looking at the version
                versionCount++;
            }
        }
        finally {
            txMan.end();
        }
        return result;
    }

    /**
     * Compares the version to each of the environments it is mapped to
     * to determine if it's okay to archive.
     * @param version the Version being considered
     * @param versionIndex the index of the version in the component ordered creation date descending (0 = newest).
     * @return boolean true if we can archive it
     */
    private boolean canArchive(Version version, int versionIndex) {
        // Starts true, and every rule below can only turn it false, so any single rule that keeps
        // the version wins. For the thresholds, -1 means keep forever and 0 means that setting
        // sets no limit.
        boolean result = true;
        int daysToKeep = systemDaysToKeep; // use the system defaults as where to start
        int countToKeepByCreation = systemCountToKeep;
        List<Environment> environmentsWithDeployCountsToKeep = new ArrayList<Environment>();

        // load the component's version age thresholds - if either value is not equal to 0, use it
        if (component.getCleanupDaysToKeep() != 0
                || component.getCleanupCountToKeep() != 0) {
            // Both values come from the component once either is non-zero. A component with days
            // 10 and count 0 therefore drops the system count rule entirely.
            daysToKeep = component.getCleanupDaysToKeep();
            countToKeepByCreation = component.getCleanupCountToKeep();
        }

        List<Environment> environmentsUsingVersion =
            DeployRuntimeFactory.getInstance()
                .getUnghostedEnvironmentsWithCompRequestsForVersion(version);
 
        if (log.isTraceEnabled()) {
            log.trace("Keeping " + daysToKeep + " days and "
                            + countToKeepByCreation  + " count");
        }
        	
        // Environments can only lengthen retention. A non-zero env day count raises daysToKeep to
        // the larger value, and -1 makes it permanent. An env count of -1 keeps the version at
        // once; a positive one is checked after the other rules.
        for (Environment environment : environmentsUsingVersion) {
            // if any environment calls for this version to be kept active, don't archive it
            int envDaysToKeep = environment.getCleanupDaysToKeep();
            if (envDaysToKeep != 0 && daysToKeep != -1) {
                if (envDaysToKeep == -1) {
                    daysToKeep = -1;
                }
                else {
                    daysToKeep = Math.max(daysToKeep, envDaysToKeep);
                }
            }

            int envCountToKeep = environment.getCleanupCountToKeep();
            if (envCountToKeep != -1) {
                if (envCountToKeep >  0) {
                    environmentsWithDeployCountsToKeep.add(environment);
                }
            }
            else {
                if (log.isTraceEnabled()) {
                	log.trace("Env count to keep was -1: " + environment.getName());
                }
                result = false;
                // Later environments' day values are not merged, but result is already false so
                // they no longer matter.
                break;
            }
        }

        if (countToKeepByCreation != -1 && daysToKeep != -1) { //-1 means "never delete"
            if (countToKeepByCreation == 0 && daysToKeep == 0) {
                // both settings are 0, nothing is archived
                if (log.isTraceEnabled()) {
                    log.trace("Both countToKeepByCreation and daysToKeep were -1");
                }
                result = false;
            }
            else {
                if (daysToKeep > 0) {
                    // determine the oldest version we want to keep
                    Calendar keepDate = Calendar.getInstance();
                    // With daysToKeep 30, keepDate is now minus 30 days, and a version created at
                    // or after that instant is kept.
                    keepDate.add(Calendar.DAY_OF_YEAR, -daysToKeep);
                    if (version.getCreatedTime() >= keepDate.getTime().getTime()) {
                        if (log.isTraceEnabled()) {
                            log.trace("Version " + version.getName() + " from "
                                            + version.getCreatedTime() + " was less than "
                                            + daysToKeep + " days old.");
                        }
                        result = false;
                    }
                }
                // With countToKeepByCreation 5, the versions at indices 0 to 4 are kept whatever
                // their age.
                if (countToKeepByCreation > 0
                            && versionIndex < countToKeepByCreation) {
                    if (log.isTraceEnabled()) {
                        log.trace("Version index ("
                                + versionIndex
                                + ") was less than the "
                                + "number to keep ("
                                + countToKeepByCreation + ").");
                    }
                    result = false;
                }
            }
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace("Either countToKeepByCreation or daysToKeep was -1");
            }
            result = false;
        }

        // if this version has inventory, don't archive
        if (result) {
            // Each remaining check runs only while result is still true, so its lookup is skipped
            // once a rule has already kept the version.
            List<ResourceInventoryEntry> inventoryForVersion =
                InventoryService.getInstance().getResourceEntriesForVersion(version.getId().toString());
            if (inventoryForVersion.size() > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("Version " + version.getName()
                            + " cannot be deleted because it has active inventory.");
                }
                result = false;
            }
        }

        // check for "count to keep in env" deployments to keep last X deploys. If we're still good to archive,
        // see if we're included in x deploys for each env that was running it.
        if (result) {
            for (Environment environment : environmentsWithDeployCountsToKeep) {
                int deployCountToKeep = environment.getCleanupCountToKeep();

                List<Version> mostRecentVersions =
                    DeployRuntimeFactory.getInstance().
                        getMostRecentlyDeployedVersionsForEnvironment(environment, component);
                // A version within the first deployCountToKeep entries of any one environment's
                // recently deployed list is kept.
                int deployVersionIndex = mostRecentVersions.indexOf(version);
                if (deployVersionIndex >= 0 && deployVersionIndex < deployCountToKeep) {
                    if (log.isTraceEnabled()) {
                        log.trace("Version " + version.getName() + " was #"
                                + deployVersionIndex + " in the last "
                                + deployCountToKeep + " deployed versions "
                                + "for environment " + environment.getName() + ".");
                    }

                    result = false;
                    break;
                }
            }
        }

        if (result) {
            // A version referenced by any snapshot is kept.
            SnapshotVersionMapping snapRef =
                DeployConfigFactory.getInstance().getVersionUsedByAnySnapshot(version);
            if (snapRef != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Version " + version.getName() + " is in use by snapshot "
                                + snapRef.getSnapshot().getName() + ".");
                }
                result = false;
            }
        }

        return result;
    }

    /**
     * Remove all files for a specific version and mark it archived.
     * @param version the Version to archive
     */
    public void archiveVersion(Version version) {

        VersionArtifactService artifactService = 
            ServiceRegistry.getInstance().getInstance(VersionArtifactService.class);
        // File deletion errors are logged and swallowed, so the version is still marked archived
        // even when its files could not be removed.
        try {
            String archivePathString = SystemConfiguration.getInstance().getCleanupArchivePath();
            artifactService.deleteFilesForVersion(version.getName(), version.getId(),
                    archivePathString, component.getName());
        }
        catch (Exception e) {
            log.error("Error cleaning up files for the version "
                    + version.getName() +  " of " + component.getName(), e);
        }
        
        // The passed Version was loaded in getArchivableVersions' transaction, which has ended.
        // The flags are set on the instance reloaded here and saved by the commit.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();

        try {
            // re-get it in this transaction
            version = DeployConfigFactory.getInstance().getVersionForId(version.getId());
            version.setArchived(true);
            version.setActive(false);
            // log a warning
            log.warn("Archived version '" + version.getName() + "' of '" + component.getName()
                    + "' created on " + version.getCreatedDate());
            txMan.commit();
        }
        finally {
            txMan.end();
        }
    }
}
