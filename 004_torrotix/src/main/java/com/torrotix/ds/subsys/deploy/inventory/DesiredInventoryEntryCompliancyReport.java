/*
 * Checks one desired inventory entry against the current inventory of its environment. It resolves
 * the entry's environment and version, then finds every resource mapped to the version's component
 * and registers the desired version on each. Each resource is marked correct or missing depending
 * on whether its current inventory holds an entry with the same version id and status. Entries
 * whose component is the environment's application register nothing.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Based off of a single DesiredInventoryEntry, generate and report the compliancy
 * state.
 *
 */
public class DesiredInventoryEntryCompliancyReport extends CompliancyReport {

    private static final Logger log =
        Logger.getLogger(DesiredInventoryEntryCompliancyReport.class);

    private DesiredInventoryEntry entry;
    /**
     * Fetched at construction, so FactoryLookup must be ready before an instance is created.
     */
    private final DeployConfigFactory deployConfigFactory;

    public DesiredInventoryEntryCompliancyReport(DesiredInventoryEntry entry) {
        this.entry = entry;
        this.deployConfigFactory = FactoryLookup.getDeployConfigFactory();
    }

    @Override
    public void run() {
        long start = new Date().getTime();

        Environment entryEnvironment = FactoryLookup.getEnvironmentFactory().getEnvironmentForId(
                entry.getEnvironmentUuid());

        String versionId = entry.getVersionId();
        String status = entry.getStatus();

        // Entries where the component is the Application itself are skipped.
        if (!entry.getComponentUuid().equals(entryEnvironment.getApplication().getId())) {
            // The entry's version id must be a valid UUID string; UUID.fromString throws
            // IllegalArgumentException otherwise.
            Version version = deployConfigFactory.getVersionForId(UUID.fromString(versionId));
            Component component = version.getComponent();

            // Current inventory is keyed by Resource, so the lookups below rely on the Resource
            // objects from getResourcesForComponents matching these keys under equals and
            // hashCode.
            Map<Resource, List<ResourceInventoryEntry>> currentInventoryMap = entryEnvironment
                    .getCurrentResourceInventoryMapForVersion(version);

            Collection<Resource> resources =
                entryEnvironment.getResourcesForComponents(Collections.singletonList(component));

            for (Resource resource : resources) {
                String resourceId = resource.getId().toString();
                // Each resource is registered as desired before its compliance is decided, so it
                // gets one desired entry plus exactly one of missing or correct.
                registerDesiredEntry(resourceId, versionId, status);

                // determine if the current inventory for the resource is compliant
                boolean hasVersion = false;
                List<ResourceInventoryEntry> resourceEntries = currentInventoryMap.get(resource);
                if (resourceEntries != null) {
                    for (ResourceInventoryEntry resourceEntry : resourceEntries) {
                        // Both version id and status must match. For example, desired version V
                        // with status Active is missing on a resource whose only entry is V with
                        // another status. Deleted flags are not checked here, unlike in the
                        // environment report.
                        if (resourceEntry.getVersionId().equals(versionId)
                                && resourceEntry.getStatus().equals(status)) {
                            hasVersion = true;
                            break;
                        }
                    }
                }
                // A resource with no inventory list at all counts as missing.
                if (!hasVersion) {
                    registerMissingEntry(resourceId, versionId, status);
                } else {
                    registerCorrectEntry(resourceId, versionId, status);
                }
            }
        }

        long end = new Date().getTime();
        log.debug("Took " + (end - start) + " ms to calculate compliancy for " + this.entry);
    }
}
