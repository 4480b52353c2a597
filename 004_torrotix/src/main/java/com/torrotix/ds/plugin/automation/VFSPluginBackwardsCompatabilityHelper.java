package com.torrotix.ds.plugin.automation;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * The old VFS steps (Upload Artifacts, Download Artifacts, etc.) use
 * "repository ID" and "version name" properties instead of
 * "component ID" and "version ID".
 * 
 * The helper class takes the properties for one of the old VFS steps and
 * converts them into properties suitable for use with the new VFS plugin.
 * It also deletes the properties that the new plugin doesn't need.
 */
public class VFSPluginBackwardsCompatabilityHelper {

    /**
     * Repository ID to component ID cache. It is built once on first use, shared by all callers,
     * and guarded by the synchronized getter.
     */
    private static Map<String, UUID> repositoryToComponentMap = null;

    /**
     * Convert properties for old VFS step types to something compatible with
     * the new VFS plugin.
     */
    public static void adjustPropertiesForOldVFSSteps(Command command,
        Map<String, String> properties, ActivityPropertyHelper propertyHelper) {

        // Sync Artifacts needs no version lookup. Its old properties are swapped for server URL
        // and resource ID placeholders, which are resolved later.
        if (command.getName().equals("Sync Artifacts")) {
            properties.put("serverUrl", "${p:server.url}");
            properties.put("resId", "${p:resource.id}");
            properties.remove("repositoryUrl");
            properties.remove("repositoryId");
            properties.remove("compId");
        }
        else {
            // Upload Artifacts, Download Artifacts, and Verify Local Artifacts:
            // resolve the old properties before they are removed.
            Version version = null;
            // The old values are resolved here because the raw properties are removed just below.
            String repositoryId = propertyHelper.getResolvedProperty(
                properties.get("repositoryId"));
            String label = propertyHelper.getResolvedProperty(
                properties.get("label"));

            properties.remove("repositoryUrl");
            properties.remove("repositoryId");
            properties.remove("label");

            if (command.getName().equals("Upload Artifacts")) {
                version = VFSPluginBackwardsCompatabilityHelper.getVersionForRepositoryIdAndVersionName(
                    repositoryId, label, getComponentFactory());
                properties.remove("changeUser");
                properties.remove("changeComment");
                properties.remove("update");
            }
            else if (command.getName().equals("Download Artifacts")) {
                // Download Artifacts finds its version through compId rather than the repository
                // map. When compId is empty, version stays null and the step fails with the
                // exception below.
                String componentIdString = propertyHelper.getResolvedProperty(
                    properties.get("compId"));
                // compId is an optional parameter for Download Artifacts steps.
                if (!StringUtils.isEmpty(componentIdString)) {
                    UUID componentId = UUID.fromString(componentIdString);
                    Component component = getComponentFactory().getComponentForId(componentId);
                    version = component.getVersion(label);
                }
                if (version == null) {
                    throw new TranslatableException("Could not find a version for component ID %s and version name %s.",
                        new Object[] {componentIdString, label});
                }
            }
            else if (command.getName().equals("Verify Local Artifacts")) {
                version = VFSPluginBackwardsCompatabilityHelper.getVersionForRepositoryIdAndVersionName(
                    repositoryId, label, getComponentFactory());
            }

            properties.put("versionId", version.getId().toString());
            properties.put("serverUrl", "${p:server.url}");
        }
    }

    /**
     * @param repositoryId the string found in the "repositoryId" property
     *      of old VFS step types
     * @param versionName the string found in the "label" property
     *      of old VFS step types
     * @return a version that matches the given input values
     * @throws TranslatableException if no version is found
     */
    public static Version getVersionForRepositoryIdAndVersionName(
        String repositoryId, String versionName, ComponentFactory componentFactory) {

        Version result = null;
        // The lookup runs as the system user. The finally block puts the caller's user back before
        // any exception below is thrown.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // An unknown repository ID yields a null component ID, which leaves result null and
            // leads to the exception below.
            final UUID componentId = getRepositoryToComponentMap(componentFactory).get(repositoryId);
            if (componentId != null) {
                final Component component = componentFactory.getComponentForId(componentId);
                result = componentFactory.getVersionForComponentAndName(
                    component, versionName);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        if (result == null) {
            throw new TranslatableException("Could not find a version using repository ID %s and version name %s. "
                + "This step is using an old version of the Torrotix VFS plugin, and must be replaced with the "
                + "latest version of that plugin.",
                new Object[] {repositoryId, versionName});
        }
        return result;
    }

    /**
     * @return the component factory to use for database access
     */
    private static ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    /**
     * Lazy-loading of a mapping from repository IDs to component IDs.
     */
    private synchronized static Map<String, UUID> getRepositoryToComponentMap(final ComponentFactory componentFactory) {
        // Only components that have a prop sheet group, a "code_station" sheet and a non-null
        // "repository" value are mapped. If two components share a repository ID, the one iterated
        // later overwrites the earlier entry.
        if (repositoryToComponentMap == null) {
            repositoryToComponentMap = new HashMap<>();
            for (final Component component : componentFactory.getAllComponents(true)) {
                final PropSheetGroup propSheetGroup = component.getPropSheetGroup();
                if (propSheetGroup != null) {
                    final PropSheet propSheet = propSheetGroup.getPropSheet("code_station");
                    if (propSheet != null) {
                        final String componentRepositoryId = propSheet.getPropValue("repository");
                        if (componentRepositoryId != null) {
                            repositoryToComponentMap.put(componentRepositoryId, component.getId());
                        }
                    }
                }
            }
        }
        return repositoryToComponentMap;
    }
}
