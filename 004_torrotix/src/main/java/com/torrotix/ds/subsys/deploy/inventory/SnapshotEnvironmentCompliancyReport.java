/*
 * Computes compliancy of one environment against a snapshot. For each component with versions in
 * the snapshot it looks up the environment's mapped resources and registers each version mapping's
 * version as desired on every such resource. A resource is marked correct when its current
 * inventory has an entry with that version id, else missing. Status plays no part: every entry is
 * registered with a null status and only version ids are compared.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Based off of a single Environment, generate and report the compliancy
 * state of a snapshot desired state.
 *
 * This is different from a EnvironmentCompliancyReport in that it takes
 * the desired versions from the snapshot's Version Mappings.
 *
 */
public class SnapshotEnvironmentCompliancyReport extends CompliancyReport {

    private static final Logger log =
        Logger.getLogger(SnapshotEnvironmentCompliancyReport.class);

    private Environment environment;
    private Snapshot snapshot;
    /**
     * Looked up at construction, so the factory lookup must be available before instances are
     * created.
     */
    private final EnvironmentFactory environmentFactory;

    public SnapshotEnvironmentCompliancyReport(Environment environment,
            Snapshot snapshot) {
        this.environment = environment;
        this.snapshot = snapshot;
        this.environmentFactory = FactoryLookup.getEnvironmentFactory();
    }

    @Override
    public void run() {
        long start = new Date().getTime();

        // The current inventory is loaded once per run and keyed by Resource.
        Map<Resource, List<ResourceInventoryEntry>> currentInventoryMap =
            environmentFactory.getCurrentResourceInventoryMap(environment);

        List<Component> componentsWithVersions = this.snapshot.getComponentsWithVersions();
        // Resources are fetched for all snapshot components in one call, then read per component.
        Map<Component, List<Resource>> resourcesForComponents = environment
                .getMappedResourcesForComponents(componentsWithVersions);
        for (Component component : componentsWithVersions) {
            // The list is read by component key, so it depends on the map from
            // getMappedResourcesForComponents using the same Component objects as keys.
            List<Resource> resourceList = resourcesForComponents.get(component);
            for (Resource resource : resourceList) {
                String resourceId = resource.getId().toString();

                // Each mapping of the component is a desired version; for example, two mappings
                // for one component on three resources register six desired entries.
                for (VersionMapping mapping : this.snapshot.getVersionMappingsForComponent(component)) {
                    // the desired version
                    Version version = mapping.getComponentVersion();
                    String versionId = version.getId().toString();
                    // A null status marks snapshot entries as version-only.
                    registerDesiredEntry(resourceId, versionId, null);

                    // determine if the current inventory for the resource is compliant
                    boolean hasVersion = false;
                    List<ResourceInventoryEntry> resourceEntries = currentInventoryMap.get(resource);
                    if (resourceEntries != null) {
                        for (ResourceInventoryEntry resourceEntry : resourceEntries) {
                            // Only version id equality counts. Neither status nor the deleted flag
                            // is checked, so any entry with the version makes the resource
                            // correct.
                            if (resourceEntry.getVersionId().equals(versionId)) {
                                hasVersion = true;
                                break;
                            }
                        }
                    }
                    if (!hasVersion) {
                        registerMissingEntry(resourceId, versionId, null);
                    }
                    else {
                        registerCorrectEntry(resourceId, versionId, null);
                    }
                }
            }
        }

        // Timing covers loading the inventory map plus all loops.
        long end = new Date().getTime();
        log.debug("Took " + (end - start) + " ms to calculate compliancy for "
                + snapshot + " on " + environment);
    }
}
