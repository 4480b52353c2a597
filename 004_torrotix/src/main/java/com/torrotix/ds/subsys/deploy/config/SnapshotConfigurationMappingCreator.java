/*
 * Records which version of each versioned configuration path one snapshot pins, by adding,
 * updating or removing SnapshotConfigurationMapping entries on that snapshot, where a version of
 * -1 stands for "no mapping". lockLatestPersistents fills unpinned paths with the latest relative
 * versions from the snapshot factory and fans component environment property paths out to
 * per-environment component and template prop sheet def paths for every active environment.
 * setConfigurationFromSnapshot copies another snapshot's versions. All writes go through
 * setConfigurationVersion, which asserts "Manage Snapshots" and rejects locked snapshots; with its
 * flag set it also derives template prop sheet def versions from the commit of the pinned property
 * sheet.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Session;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SnapshotConfigurationMappingCreator {

    /**
     * Builds snapshot-side paths, while VCPathHelper builds the matching source paths that the
     * factory maps are keyed by.
     */
    private SnapshotPathHelper pathHelper;
    private static final Logger log = Logger.getLogger(SnapshotConfigurationMappingCreator.class);
    /**
     * Every current-version lookup and every mapping change in this class targets this snapshot.
     */
    private Snapshot snapshot;

    public SnapshotConfigurationMappingCreator(Snapshot snapshot) {
        this.pathHelper = new SnapshotPathHelper();
        this.snapshot = snapshot;
    }

    /**
     * Pins the latest version of each lockable path the snapshot does not pin yet, so existing
     * pins survive and a second call only fills gaps. Every write passes false, so no commit-based
     * template versions are derived here; environment and template paths get versions straight
     * from the factory maps.
     */
    public void lockLatestPersistents() {
        Application application = snapshot.getApplication();
        List<Environment> activeEnvironmentList = application.getActiveEnvironmentList();


        // Component id to template id, consulted only when the factory's template version map has
        // no entry for a component.
        Map<UUID, UUID> compToCompTemp = getComponentFactory().getComponentIdToComponentTemplateIdForApplication(application.getId());

        Map<UUID, SnapshotFactory.TemplatePSDVCPathVersion> comp2compTemplateEnvPropSheetRelativeVersionMap =
                getComponentTemplatePSDVersionsForApplication(application);

        // Source path to latest relative version; its key set drives the loop and it also supplies
        // versions for derived paths.
        Map<String, Integer> lockables = getAllLatestVersionLockables();
        for (String path : lockables.keySet()) {

            Integer relativeVersion = lockables.get(path);
            Integer currentVersion = snapshot.getConfigurationVersionForPath(path);
            // A current version of -1 means the path is unpinned, so only then is the latest
            // version written.
            if (currentVersion == -1) {
                setConfigurationVersion(path, relativeVersion, false);
            }
            // Paths that name no component get no per-environment mappings.
            UUID compId = VCPathHelper.getInstance().getComponentIdForPath(path);
            if (compId != null) {
                SnapshotFactory.TemplatePSDVCPathVersion pathToVersion = comp2compTemplateEnvPropSheetRelativeVersionMap.get(compId);
                // Only component environment property paths fan out, once per active environment.
                if (VCPathHelper.getInstance().isComponentEnvironmentPropertiesPath(path)) {
                    for (Environment env : activeEnvironmentList) {
                        String envpath = pathHelper.getPathForSnaphshotComponentEnvironmentPropSheetDef(compId, env.getId());
                        Integer envCurrentVersion = snapshot.getConfigurationVersionForPath(envpath);
                        // Each environment's snapshot path takes the same latest version, looked
                        // up under the component's single source environment prop sheet def path.
                        if (envCurrentVersion == null || envCurrentVersion == -1) {
                            setConfigurationVersion(envpath, lockables.get(VCPathHelper.getInstance()
                                    .getPathForComponentEnvironmentPropSheetDef(compId)), false);
                        }
                        // The factory's template id and version win; the fallback below recomputes
                        // them from the component-to-template map and the lockables.
                        if (pathToVersion != null) {
                            String compTempEnvPath = pathHelper.getPathForSnapshotComponentTemplateEnvPropSheetDef(compId,
                                    pathToVersion.getTemplateId(), env.getId());

                            Integer currentCompTempVersion = snapshot.getConfigurationVersionForPath(compTempEnvPath);
                            if (currentCompTempVersion == -1) {
                                setConfigurationVersion(compTempEnvPath, pathToVersion.getVersion(), false);
                            }
                        } else {
                            // A component without a template gets no template mapping for this
                            // environment.
                            UUID compTempUUID = compToCompTemp.get(compId);
                            if (compTempUUID != null) {
                                String pathForCompTempEnvPSd = VCPathHelper.getInstance().
                                        getPathForComponentTemplateEnvironmentPropSheetDef(compTempUUID);
                                String snapPath = pathHelper.getPathForSnapshotComponentTemplateEnvPropSheetDef(
                                        compId, compTempUUID, env.getId());
                                Integer currentCompTempEnVersion = snapshot.getConfigurationVersionForPath(snapPath);
                                if (currentCompTempEnVersion == -1) {
                                    setConfigurationVersion(snapPath, lockables.get(pathForCompTempEnvPSd), false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes this snapshot pin the same version as source for every lockable path; paths outside
     * the lockables are left untouched.
     */
    public void setConfigurationFromSnapshot(Snapshot source) {
        source.getApplication().assertAction("Manage Snapshots");
        // Copying is refused across applications, after the permission check on the source's
        // application.
        if (!source.getApplication().equals(snapshot.getApplication())) {
            throw new TranslatableException("Cannot copy configuration from a snapshot which does not belong to the same application.");
        }
        Map<String, Integer> allLockablePersistents = getAllLatestVersionLockables();
        for (String path : allLockablePersistents.keySet()) {
            Integer version = source.getConfigurationVersionForPath(path);
            // Both branches pass the source's version on, so a -1 from the source removes this
            // snapshot's mapping for that path.
            if (version != -1) {
                setConfigurationVersion(path, version, false);
            } else {
                setConfigurationVersion(path, -1, false);
            }
        }
    }

    /**
     * Applies one of four cases: no mapping and -1 does nothing; no mapping and a version adds
     * one; a mapping and -1 removes it; a mapping and a version updates it. When
     * lockCompPropSheetDefs is true, the derived environment and template mappings are then added,
     * updated or removed to match.
     */
    public void setConfigurationVersion(String path, Integer version, boolean lockCompPropSheetDefs) {
        Application application = snapshot.getApplication();
        boolean configLocked = snapshot.isConfigLocked();

        application.assertAction("Manage Snapshots");
        if (configLocked) {
            throw new RuntimeException("Cannot change configuration on a locked snapshot.");
        }
        // Paths written with '&' separators are normalised, e.g. "a&b" becomes "a/b", so lookups
        // and new handles use the slash form.
        String slashPath = path.replace("&", "/");
        SnapshotConfigurationMapping existingMapping = snapshot.getMapping(slashPath);
        // The pair is null for paths that do not name a component and environment, which makes the
        // lock and unlock helpers do nothing.
        VCPathHelper.ComponentEnvironmentIDPair compEnvIdPair =
                VCPathHelper.getInstance().getComponentEnvironmentIdPair(slashPath);
        if (existingMapping == null) {
            if (version != -1) {
                existingMapping = new SnapshotConfigurationMapping(snapshot, new Handle(slashPath, version));
                snapshot.addMapping(existingMapping);
                if (lockCompPropSheetDefs) {
                    lockCompPropSheetDefs(existingMapping, compEnvIdPair);
                }
            }
        } else if (version == -1) {
            snapshot.removeMapping(existingMapping);
            if (lockCompPropSheetDefs) {
                unlockCompPropSheetDefs(existingMapping, compEnvIdPair);
            }
        } else {
            existingMapping.setPersistentVersion(version);
            if (lockCompPropSheetDefs) {
                lockCompPropSheetDefs(existingMapping, compEnvIdPair);
            }
        }
    }

    /**
     * Component id to template id plus template prop sheet def version, as supplied by the
     * snapshot factory.
     */
    private Map<UUID, SnapshotFactory.TemplatePSDVCPathVersion> getComponentTemplatePSDVersionsForApplication(Application app) {
        return FactoryLookup.getSnapshotFactory().getComponentTemplatePropSheetDefVersionsForApplication(app);
    }

    private Map<String, Integer> getAllLatestVersionLockables() {
        return FactoryLookup.getSnapshotFactory().getAllLatestVersionLockables(snapshot);
    }

    /**
     * Drops the derived snapshot mappings for the component's environment prop sheet def and, if
     * the component has a template, the template one.
     */
    private void unlockCompPropSheetDefs(SnapshotConfigurationMapping existingMapping,
                                         VCPathHelper.ComponentEnvironmentIDPair compEnvIdPair) {
        if (compEnvIdPair != null) {
            UUID envId = compEnvIdPair.getEnvironmentId();
            UUID compId = compEnvIdPair.getComponentId();
            UUID compTempId = getComponentTemplateIdForComponentId(compId);

            removeEnvPropSheetDefMapping(compId, envId, compTempId, existingMapping);
        }
    }

    /**
     * Re-derives the dependent prop sheet def mappings from the newly pinned environment property
     * sheet mapping.
     */
    private void lockCompPropSheetDefs(SnapshotConfigurationMapping existingMapping,
                                       VCPathHelper.ComponentEnvironmentIDPair compEnvIdPair) {
        if (compEnvIdPair != null) {
            UUID envId = compEnvIdPair.getEnvironmentId();
            UUID compId = compEnvIdPair.getComponentId();
            UUID compTempId = getComponentTemplateIdForComponentId(compId);

            updateEnvPropSheetDefMapping(compId, envId, compTempId, existingMapping);
        }
    }

    private UUID getComponentTemplateIdForComponentId(UUID compId) {
        return getComponentFactory().getComponentTemplateIdForComponentId(compId);
    }

    /**
     * Both derived mappings are removed by path; the template one only when a template id exists.
     */
    private void removeEnvPropSheetDefMapping(UUID compId, UUID envId, UUID compTempId,
                                              SnapshotConfigurationMapping envPSMapping) {

        String snapCompEnvPSPath = pathHelper.getPathForSnaphshotComponentEnvironmentPropSheetDef(compId, envId);
        snapshot.removeMapping(snapCompEnvPSPath);
        if (compTempId != null) {
            String snapCompTempEnvPSDPath = pathHelper.getPathForSnapshotComponentTemplateEnvPropSheetDef(compId,
                    compTempId, envId);
            snapshot.removeMapping(snapCompTempEnvPSDPath);
        }

    }

    /**
     * The component environment prop sheet def is always re-pinned; the template one only when the
     * component has a template.
     */
    private void updateEnvPropSheetDefMapping(UUID compId, UUID envId, UUID compTempId,
                                              SnapshotConfigurationMapping envPSMapping) {

        String snapCompEnvPSPath = pathHelper.getPathForSnaphshotComponentEnvironmentPropSheetDef(compId, envId);
        String compEnvPSPath = VCPathHelper.getInstance().
                getPathForComponentEnvironmentPropSheetDef(compId);

        updateOrCreateMappingBasedOnEnvironmentPropertySheetMapping(envPSMapping, snapCompEnvPSPath, compEnvPSPath);
        if (compTempId != null) {
            updateCompTempEnvPSDBasedOnComp(compId, compTempId, envId, envPSMapping);
        }

    }

    /**
     * Chooses which commit to read the template prop sheet def at. A component on the latest
     * template (null or -1) reads it at the property sheet's commit; a component pinned to a
     * template version reads it at the earlier of the template's commit and the property sheet's
     * commit, e.g. template commit 40 and sheet commit 55 read at 40.
     */
    private void updateCompTempEnvPSDBasedOnComp(UUID compId, UUID compTempId, UUID envId,
                                                 SnapshotConfigurationMapping envPSMapping) {
        String templatePSDPath = VCPathHelper.getInstance().
                getPathForComponentTemplateEnvironmentPropSheetDef(compTempId);
        String snapTemplatePSDPath = pathHelper.getPathForSnapshotComponentTemplateEnvPropSheetDef(compId,
                compTempId, envId);
        Component comp = getComponentFactory().getComponentForId(compId);
        Integer version = comp.getComponentTemplateVersion();
        if (version == null || version == -1) {
            // the comp is using the latest version so same version as environment property sheet override.
            updateOrCreateMappingBasedOnEnvironmentPropertySheetMapping(envPSMapping, snapTemplatePSDPath, templatePSDPath);
        } else {
            Session session = VCUtil.getInstance().getSession();
            ComponentTemplate template = comp.getComponentTemplate();
            long templateCommit = template.getPersistenceData().getCommit();

            long otherCommit = getCommitForSnapshotConfigurationMapping(envPSMapping);
            PropSheetDef psd = (PropSheetDef) session.getPersistentWithMetadataAtCommit(
                    Math.min(templateCommit, otherCommit), templatePSDPath);
            // Creates or updates the template mapping with the relative version found at that
            // commit.
            SnapshotConfigurationMapping mapping = snapshot.getMapping(snapTemplatePSDPath);
            int relVer = psd.getPersistenceData().getRelativeVersion();
            if (mapping != null) {
                mapping.setPersistentVersion(relVer);
            } else {
                Handle handle = new Handle(snapTemplatePSDPath, relVer);
                mapping = new SnapshotConfigurationMapping(snapshot, handle);
                snapshot.addMapping(mapping);

            }
        }
    }

    /**
     * Creates or updates the mapping at snapshotPath, its version read from path at the commit of
     * envPSMapping's property sheet.
     */
    private void updateOrCreateMappingBasedOnEnvironmentPropertySheetMapping(SnapshotConfigurationMapping envPSMapping,
                                                                             String snapshotPath, String path) {
        SnapshotConfigurationMapping mapping = snapshot.getMapping(snapshotPath);
        int version = getVersionForEnvPropSheet(path, envPSMapping);
        if (mapping != null) {
            mapping.setPersistentVersion(version);
        } else {
            Handle handle = new Handle(snapshotPath, version);
            mapping = new SnapshotConfigurationMapping(snapshot, handle);
            snapshot.addMapping(mapping);
        }
    }

    /**
     * Reads the prop sheet def as it stood at that commit and returns its relative version,
     * keeping definition and property sheet consistent in time.
     */
    private int getVersionForEnvPropSheet(String compEnvPSPath, SnapshotConfigurationMapping envPSMapping) {
        Session session = VCUtil.getInstance().getSession();
        long commitId = getCommitForSnapshotConfigurationMapping(envPSMapping);
        PropSheetDef psd = (PropSheetDef) session.getPersistentWithMetadataAtCommit(commitId, compEnvPSPath);
        return psd.getPersistenceData().getRelativeVersion();
    }

    /**
     * Restores the persistent behind the mapping's handle, which is cast to PropSheet, and returns
     * the commit it was saved in.
     */
    private long getCommitForSnapshotConfigurationMapping(SnapshotConfigurationMapping envPSMapping) {
        Session session = VCUtil.getInstance().getSession();
        Handle handle = envPSMapping.getHandle();
        PropSheet ps = (PropSheet) session.restore(handle);
        return ps.getPersistenceData().getCommit();
    }

    /**
     * Protected and non-static, so a subclass can replace the factory that every component lookup
     * in this class goes through.
     */
    protected ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
