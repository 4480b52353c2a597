package com.torrotix.ds.cleanup;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is used for archiving old versions of a component's artifacts that are no longer used.
 * A version is kept if it is within the days to keep or the number of versions to keep of its
 * component, or of any environment it was requested in.
 * <br/>
 * The effective days to keep value is computed according to the following rule:<br/>
 * <li> If the days to keep value of the component or environment is set to 0, then it will inherit
 * the server setting.</li>
 * <li> If the effective value is -1, all versions are kept.</li><br/>
 * The same rules apply to how the number of versions to keep are computed.
 */
public class ArtifactCleanup implements Runnable {
    /*===========================================================================================*
     * Logger                                                                                    *
     *===========================================================================================*/
    private static final Logger log = Logger.getLogger(ArtifactCleanup.class);

    /*===========================================================================================*
     * Member Vars                                                                               *
     *===========================================================================================*/
    /*
     * Number of milliseconds in a day.
     */
    private static final long msInDay = 1000 * 60 * 60 * 24;

    /**
     * Passed to both the archive and delete calls, so files are deleted from the same location
     * they were archived to.
     */
    private final String archivePath;
    private final Component component;

    /*
     * 'Effective' is the number of days the component should keep its versions around for.
     * The component setting is used unless it is 0, in which case the server setting is used.
     * A value of -1 disables cleanup for the component.
     */
    private final int effectiveComponentDaysToKeep;

    /*
     * 'Effective' is the number of versions the component should keep.
     * The component setting is used unless it is 0, in which case the server setting is used.
     * A value of -1 disables cleanup for the component.
     */
    private final int effectiveComponentCountToKeep;

    /*
     * Server setting for the number of days to keep, used when a component
     * or environment setting is 0.
     */
    private final int systemDaysToKeep;

    /*
     * Server setting for the number of versions to keep, used when a component
     * or environment setting is 0.
     */
    private final int systemCountToKeep;


    /*===========================================================================================*
     * Constructors                                                                              *
     *===========================================================================================*/
    /**
     * @param component the component to cleanup. Must not be null.
     */
    public ArtifactCleanup(Component component) {
        // Uses the server's archive path; the two-argument constructor lets a caller pick another
        // location.
        this(component, SystemConfiguration.getInstance().getCleanupArchivePath());
    }

    /**
     * @param component the component to cleanup. Must not be null.
     */
    public ArtifactCleanup(Component component, String archivePath) {
        this.archivePath = archivePath;
        this.component = component;

        // The server settings must be read before the effective values below, because
        // pickCleanupSetting falls back to them when a component setting is 0.
        this.systemDaysToKeep = SystemConfiguration.getInstance().getCleanupDaysToKeep();
        this.systemCountToKeep = SystemConfiguration.getInstance().getCleanupCountToKeep();

        this.effectiveComponentDaysToKeep = this.determineActualDaysToKeep();
        this.effectiveComponentCountToKeep = this.determineActualCountToKeep();
    }

    /*===========================================================================================*
     * Operations                                                                                *
     *===========================================================================================*/
    /**
     * Runs the cleanup.
     */
    @Override
    public void run() {

            // Limits are fixed at construction, so a settings change made after this object was
            // built is not seen here.
            log.info(component.getName() + ": Running cleanup...");

            // Default to keeping all
            if (this.isComponentCleanupDisabled()) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping all versions. Component (" + this.component
                            + ") days to keep or count to keep was -1");
                }
                return;
            }

            // The candidates are chosen in their own transaction, which ends before any archiving
            // starts. Each version is then marked in a separate transaction.
            Collection<Version> archivableVersions = this.getArchivableVersions();

            log.info(component.getName() + ": Cleaning up versions " + archivableVersions + "...");

            // Each version is archived on its own, so a version that fails does not stop the rest.
            for (Version version : archivableVersions) {
                if (this.archiveVersion(version)) {
                    log.info(component.getName() + ": Cleaned up version " + version.getName());
                }
                else {
                    log.error(component.getName() + ": Failed to clean up version "
                            + version.getName());
                }
            }

            log.info(component.getName() + ": Done.");

    }

    /**
     * Returns the versions of the component that are candidates for archival and
     * meet the cleanup criteria.
     *
     * @see VersionFactory#getArchivableVersionsCandidates(Component)
     */
    public List<Version> getArchivableVersions() {

        // Checked again here because this method is public and may be called without run().
        if (this.isComponentCleanupDisabled()) {
            return Collections.<Version> emptyList();
        }

        List<Version> archivableVersions = new ArrayList<Version>();

        // The version and deployment lookups made in canArchive run inside this transaction. The
        // finally block ends it even if a lookup throws.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();

        try {
            /* First, check if there are versions to be archived */
            List<Version> candidates = this.getVersionFactory()
                    .getArchivableVersionsCandidates(this.component);
            // The query has no order; Version compares by creation time, so this puts the newest first.
            Collections.sort(candidates, Collections.reverseOrder());
            // The index counts every candidate, kept or not, and the count rule treats it as the
            // offset from the newest candidate. With a count to keep of 3, indexes 0 to 2 are kept
            // and index 3 onward may be archived.
            int versionIndex = 0;

            for (Version candidate : candidates) {
                if (this.canArchive(candidate, versionIndex++)) {
                    archivableVersions.add(candidate);
                }
            }
        }
        finally {
            txman.end();
        }

        return archivableVersions;
    }

    /**
     * This method determines if the version passed in can be archived. The following
     * criteria have to be met before a version can be archived:
     * <li> The date criteria. Is it older than the days to keep setting?
     * <li> The count criteria. Is the version index at or above the count to keep setting?
     * <li> The environment criteria. Is it outside the days and count to keep of every
     *      environment it was requested in?
     * @param version The version to check. <b>Must not be null!</b>
     * @param versionIndex The current location of the version in the list.
     *                     In other words, its offset from the most recent version.
     * @return <code>true</code> if the version can be archived, <code>false</code> if not.
     */
    private boolean canArchive(Version version, int versionIndex) {

        // This time is now minus the effective days to keep
        Calendar keepDate = Calendar.getInstance();
        // A version must be past both the date limit and the count limit to be archivable; either
        // one alone keeps it. With 30 days to keep, a version created 31 days ago is before
        // keepDate, while one created 29 days ago is kept.
        keepDate.add(Calendar.DAY_OF_YEAR, -this.effectiveComponentDaysToKeep);

        /* If the version was created after the date at which
           we would keep versions for, then we can't delete it */
        if (version.getCreatedTime() >= keepDate.getTime().getTime()) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version + ". Creation date "
                        + version.getCreatedTime() + " happened within the past "
                        + this.effectiveComponentDaysToKeep + " days.");
            }
            return false;
        }

        // If the index of the version is >= to the number of versions
        // to keep, then we remove it.
        if (versionIndex < this.effectiveComponentCountToKeep) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version + ". Version index (" + versionIndex
                        + ") was less than the number to keep ("
                        + this.effectiveComponentCountToKeep + ").");
            }
            return false;
        }

        // 1) Get all environments that have components requests for this version
        //
        // 2) For each of those environments, if the index of the version among its most
        // recently deployed versions is less than the count to keep, keep it.
        //
        // 3) If there was a component request for this version within the last
        // "environment days to keep" days, keep it.
        List<Environment> environmentsUsingVersion =
                this.getDeployRuntimeFactory().getUnghostedEnvironmentsWithCompRequestsForVersion(
                        version);
        // The version is archivable only if every environment it was requested in releases it. The
        // first environment that keeps it ends the check. With no such environments, only the
        // component limits apply.
        for (Environment environment : environmentsUsingVersion) {

            // An environment setting of 0 falls back to the server setting, not to the component's
            // setting.
            int envDaysToKeep = this.determineActualEnvironmentDaysToKeep(environment);
            int envCountToKeep = this.determineActualEnvironmentCountToKeep(environment);

            // If either sys/environment value for days to keep and count to keep is set to -1
            if (envDaysToKeep == -1 || envCountToKeep == -1) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping version " + version + ". Environment ("
                            + environment + ") days to keep or count to keep was -1");
                }
                return false;
            }

            List<Version> mostRecentVersions =
                    getDeployRuntimeFactory().getMostRecentlyDeployedVersionsForEnvironment(
                            environment, component);

            // indexOf gives -1 when the version is not among the environment's recent deployments.
            // Such a version is outside the environment's count to keep.
            int deployVersionIndex = mostRecentVersions.indexOf(version);
            if (deployVersionIndex != -1 && deployVersionIndex < envCountToKeep) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping version " + version + ". Version index ("
                            + deployVersionIndex + ") was less than the 'count to keep' ("
                            + envCountToKeep + ") in environment " + environment + ".");
                }
                return false;
            }

            // msInDay is a long, so the product is computed in long and large day counts do not
            // overflow. For example, 7 days puts the cutoff 604,800,000 ms before now.
            long preserveCutoff = new Date().getTime() - (envDaysToKeep * msInDay);
            boolean deploymentsExistSinceCutoff =
                    getDeployRuntimeFactory()
                    .componentProcessRequestsExistForVersionAndEnvironmentAfter(
                            version, environment, preserveCutoff);
            if (deploymentsExistSinceCutoff) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping version " + version
                            + ". A request for the version was made within the last "
                            + envDaysToKeep + "days in environment " + environment + ".");
                }
                return false;
            }

        }

        // If we made it this far, then we can remove it!
        return true;
    }

    /**
     * This method archives versions.
     *
     * @param version is the version to be archived.
     * @return <code>true</code> if the operation is successful, <code>false</code> if it's not.
     */
    public boolean archiveVersion(Version version) {
        // Archive, then delete, the artifacts
        VersionArtifactService artifactService =
                ServiceRegistry.getInstance().getInstance(
                        VersionArtifactService.class);
        // Files are copied to the archive first. Nothing is marked or deleted unless the copy
        // succeeds.
        boolean isArchived = artifactService.archiveVersionFiles(version.getName(),
                version.getId(), this.archivePath, this.component.getName());
        if (!isArchived) {
            return false;
        }
        // The database flag is set before the files are deleted, so the files stay in place if
        // marking fails. If the delete then fails, the version stays marked archived and false is
        // returned.
        boolean isMarkedArchived = this.markVersionAsArchived(version);
        if (isMarkedArchived) {
            try {
                artifactService.deleteFilesForVersion(version.getName(), version.getId(),
                        this.archivePath, this.component.getName());
            }
            catch (Exception e) {
                log.error("Error cleaning up files for the version " + version.getName()
                        + " of " + this.component.getName(), e);
                return false;
            }
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * This method marks the version as archived in the database.
     * @param version is the version to mark as archived.
     * @return <code>true</code> if the version was successfully marked as archived,
     *         <code>false</code> if it was not.
     */
    private boolean markVersionAsArchived(Version version) {
        // Mark the version object as archived in the DB
        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();

            try {
                // The version is reloaded by id so that the flags are set on an instance loaded in
                // this transaction and written by the commit below.
                version = this.getDeployConfigFactory().getVersionForId(version.getId());
                version.setArchived(true);
                version.setActive(false);

                log.warn("Archived version '" + version.getName() + "' of '"
                        + component.getName() + "' created on " + version.getCreatedDate());

                txman.commit();
            }
            finally {
                txman.end();
            }
            return true;
        }
        catch (RuntimeException e) {
            // Only runtime exceptions are caught. The transaction has already been ended by the
            // finally block when this runs.
            log.error(String.format(
                    "Failed to set version '%s' as archived in the database.", version.getName()),
                    e);
            return false;
        }
    }


    private int determineActualDaysToKeep() {
        return this.pickCleanupSetting(
                this.component.getCleanupDaysToKeep(), this.systemDaysToKeep);
    }

    private int determineActualCountToKeep() {
        return this.pickCleanupSetting(
                this.component.getCleanupCountToKeep(), this.systemCountToKeep);
    }

    private int determineActualEnvironmentCountToKeep(Environment environment) {
        return this.pickCleanupSetting(
                environment.getCleanupCountToKeep(), this.systemCountToKeep);
    }

    private int determineActualEnvironmentDaysToKeep(Environment environment) {
        return this.pickCleanupSetting(
                environment.getCleanupDaysToKeep(), this.systemDaysToKeep);
    }

    /**
     * A local value of 0 means inherit the server value; any other value, including -1, is used as
     * it is. For example, local 0 with server 30 gives 30, and local 10 with server 30 gives 10.
     */
    private int pickCleanupSetting(int localSetting, int serverSetting) {
        int result = localSetting;

        if (localSetting == 0) {
            result = serverSetting;
        }

        return result;
    }

    /**
     * Either limit set to -1 disables cleanup, whatever the other limit is.
     */
    private boolean isComponentCleanupDisabled() {
        return this.effectiveComponentDaysToKeep == -1
                || this.effectiveComponentCountToKeep == -1;
    }


    /*===========================================================================================*
     * Properties                                                                                *
     *===========================================================================================*/
    protected InventoryService getInventoryService() {
        return InventoryService.getInstance();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
