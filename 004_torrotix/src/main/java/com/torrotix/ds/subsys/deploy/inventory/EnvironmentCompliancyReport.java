/*
 * Computes compliancy for every component that has desired inventory in one environment. For each
 * resource mapped to such a component it registers each desired version and status. It marks the
 * resource correct when its current inventory has a matching, non-deleted entry, else missing. The
 * three bulk lookups are made before the loops and keyed by UUID. A system property can skip the
 * whole run; otherwise the run flushes the current Hibernate session and switches it to
 * commit-only flushing while it reads, restoring the previous mode afterwards.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * Based off of a single Environment, generate and report the compliancy
 * state of all desired versions.
 *
 * If you are reporting for a snapshot desired state (desired versions are
 * based off of a snapshot of versions) then use a SnapshotEnvironmentCompliancyReport
 * instead.
 *
 */
public class EnvironmentCompliancyReport extends CompliancyReport {

    private static final Logger log =
        Logger.getLogger(EnvironmentCompliancyReport.class);

    private Environment environment;

    /**
     * Read with Boolean.getBoolean, so only the system property value "true", in any case,
     * disables the report.
     */
    public static final String DISABLE_COMPLIANCY_PROPERTY = "com.torrotix.ds.web.rest.config.EnvironmentResource.disableCompliancy";

    public EnvironmentCompliancyReport(Environment environment) {
        this.environment = environment;
    }

    /**
     * Does nothing when the DISABLE_COMPLIANCY_PROPERTY system property is set.
     */
    @Override
    public void run() {
        // When disabled the report returns before touching the session and registers nothing.
        if (Boolean.getBoolean(DISABLE_COMPLIANCY_PROPERTY)) {
            return;
        }

        Session sess = UDTxManagerLookup.get().getSession();
        // Pending changes are flushed first so the queries below see them; with FlushMode.COMMIT
        // Hibernate then stops auto-flushing before each query during the loops.
        sess.flush();
        FlushMode curMode = sess.getFlushMode();
        sess.setFlushMode(FlushMode.COMMIT);
        // The finally block restores the caller's flush mode even if a query or lookup throws.
        try {
            long start = new Date().getTime();

            // We don't calculate compliancy for components that don't have
            // desired versions for this report.

            Map<UUID, List<ResourceInventoryEntry>> currentInventoryMap =
                this.getEnvironmentFactory().getCurrentResourceInventoryMapById(environment);

            Map<UUID, List<DesiredInventoryEntry>> desiredVersionMap = environment
                    .getDesiredInventoryMapById();

            List<EnvironmentFactory.ComponentResourceMapping> envCompResources =
                    this.getEnvironmentFactory().getEnvironmentComponentResourceMappings(environment);

            // Components without desired entries never appear as keys, so they get no entries. The
            // inner scan over all mappings makes the cost components times mappings.
            for (UUID componentId : desiredVersionMap.keySet()) {
                for (EnvironmentFactory.ComponentResourceMapping resourceMapping : envCompResources) {
                    UUID resourceComponentId = resourceMapping.getComponentId();
                    if (!resourceComponentId.equals(componentId)) {
                        continue;
                    }

                    UUID resourceUUID = resourceMapping.getResourceId();
                    String resourceId = resourceUUID.toString();

                    // Each desired entry of the component is checked on this resource, so one
                    // component with two desired versions yields two desired entries per mapped
                    // resource.
                    for (DesiredInventoryEntry entry : desiredVersionMap.get(componentId)) {
                        String versionId = entry.getVersionId();
                        String status = entry.getStatus();
                        registerDesiredEntry(resourceId, versionId, status);

                        // determine if the current inventory for the resource is compliant
                        boolean hasVersion = false;
                        // A resource absent from the current map counts as missing.
                        List<ResourceInventoryEntry> resourceEntries = currentInventoryMap.get(resourceUUID);
                        if (resourceEntries != null) {
                            for (ResourceInventoryEntry resourceEntry : resourceEntries) {
                                // Deleted inventory entries do not count, so a resource whose only
                                // matching entry is deleted is registered as missing.
                                if (resourceEntry.getVersionId().equals(versionId)
                                        && resourceEntry.getStatus().equals(status)
                                        && !resourceEntry.isDeleted()) {
                                    hasVersion = true;
                                    break;
                                }
                            }
                        }
                        if (!hasVersion) {
                            registerMissingEntry(resourceId, versionId, status);
                        } else {
                            registerCorrectEntry(resourceId, versionId, status);
                        }
                    }
                }
            }

            long end = new Date().getTime();
            log.debug("Took " + (end - start) + " ms to calculate compliancy for " + this.environment);
        }
        finally {
            sess.setFlushMode(curMode);
        }

    }

    /**
     * Looked up on every call rather than stored; run() calls it twice.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
}
