package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotPathHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Resolves PropSheetDefs and their component template PropSheetDefs at the configuration versions
 * recorded in the snapshot.
 */
public class SnapshotPropSheetDefAndTemplateResolver extends PropSheetDefAndTemplateResolverImpl {
    private ReadableSnapshot snapshot;
    private SnapshotPathHelper helper = new SnapshotPathHelper();
    
    public SnapshotPropSheetDefAndTemplateResolver(ReadableSnapshot snapshot) {
        this.snapshot = snapshot;
    }
    
    @Override
    public void resolve(Map<Handle, PropSheet> propSheets) {
        final UUID appId = snapshot.getApplicationId();
        // Components without a template are absent from this map. For them no template link is
        // gathered.
        final Map<UUID, UUID> compToComponentTemplate = getComponentFactory()
                .getComponentIdToComponentTemplateIdForApplication(appId);

        // Holds VC path/handles object to PropSheet associations
        // this gets passed to the factory to restore VC versions for this snapshot
        final Map<Handle, PropSheet> psdHandlesToResolve = new IdentityHashMap<Handle, PropSheet>();
        // holds UUID to PropSheet associations so that the factory can look up those rows
        // by UUID.
        final Map<UUID, PropSheet> psdIdsToResolve = new HashMap<UUID, PropSheet>();
        
        final Map<Handle, Handle> compToTemplateHandles = new HashMap<Handle, Handle>();

        gatherPSDsToResolve(propSheets, compToComponentTemplate,
                psdHandlesToResolve, psdIdsToResolve, compToTemplateHandles);

        // A set, so a handle that is both a component and a template handle is restored once.
        // handle2PSD then serves both lookups.
        Collection<Handle> propSheetDefHandles = new HashSet<Handle>(psdHandlesToResolve.keySet());
        // and add the template handles
        propSheetDefHandles.addAll(compToTemplateHandles.values());

        final Map<UUID, PropSheetDef> uuid2propSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefsForIds(new ArrayList<UUID>(psdIdsToResolve.keySet()));
        
        // get the PSDs for objects that are in VC from the factory.
        // handle2PSD maps from Runtime Handle to its actual PropSheetDef.
        final Map<Handle, PropSheetDef> handle2PSD = 
            PropSheetDefFactoryRegistry.getFactory().restoreWithHandlesIntoMap(propSheetDefHandles);
        
        // the following 2 loops are to link up what has been resolved from the place it was
        // found and the place it is needed.
        // For objects that are in VC - this maps from Handle to PSD
        for (Map.Entry<Handle, PropSheet> psEntry : psdHandlesToResolve.entrySet()) {
            PropSheet ps = psEntry.getValue();
            Handle psdHandle = psEntry.getKey();
            PropSheetDef resolved = handle2PSD.get(psdHandle);
            
            // A handle the factory did not restore leaves the sheet unresolved instead of failing.
            if (resolved != null) {
                ps.setResolvedPropSheetDef(resolved);
            }
        }
        
        // for objects that are NOT in VC - this maps from UUID to PSD.
        for (Map.Entry<UUID, PropSheet> psEntry : psdIdsToResolve.entrySet()) {
            PropSheet ps = psEntry.getValue();
            UUID psdId = psEntry.getKey();
            PropSheetDef psd = uuid2propSheetDef.get(psdId);
            
            if (psd != null && !ps.isPropSheetDefResolved()) {
                ps.setResolvedPropSheetDef(psd);
            }
        }
        
        // Runs after the restore because both ends must be restored objects. The keys are the
        // rewritten component handles gathered in gatherPSDsToResolve.
        for (Map.Entry<Handle, Handle> ent : compToTemplateHandles.entrySet()) {
            Handle compPSDHandle = ent.getKey();
            Handle compTempPSDHandle = ent.getValue();

            PropSheetDef resolvedCompPSD = handle2PSD.get(compPSDHandle);
            PropSheetDef resolvedCompTempPSD = handle2PSD.get(compTempPSDHandle);
            // only link the template when both PSD versions were restored by the factory
            if (resolvedCompPSD != null && resolvedCompTempPSD != null) {
                resolvedCompPSD.setResolvedTemplate(resolvedCompTempPSD);
            }
        }

        // Runs last, after the PropSheetDefs and template links above are attached.
        batchResolvePropSheetsTemplates(propSheets);
        
    }
    
    /**
     * Collects the PropSheetDef handles and ids of the unresolved PropSheets.
     * <p>
     * For VC PropSheets the PropSheetDef versions are looked up in the snapshot;
     * the component template PropSheetDefs they are built on are derived and
     * looked up as well.
     */
    private void gatherPSDsToResolve(Map<Handle, PropSheet> propSheets,
            final Map<UUID, UUID> compToComponentTemplate, final Map<Handle, PropSheet> psdHandlesToResolve,
            final Map<UUID, PropSheet> psdIdsToResolve, final Map<Handle, Handle> componentPSDHandleToTemplatePSDHandle) {
        for (PropSheet ps : propSheets.values()) {
            // Already resolved sheets are skipped, so nothing queued for them is overwritten.
            if (ps.isPropSheetDefResolved() == false) {
                Handle psHandle = new Handle(ps);
                String psPath = psHandle.getPath();
                Handle psdHandle = ps.getPropSheetDefHandle();
                UUID id = ps.getPropSheetDefId();
                
                if (psdHandle != null) {
                    // Check for VC PropSheetDefs
                    
                    String psdPath = psdHandle.getPath();
                    // A null pair means the sheet path is not a component-environment path, so the
                    // non-VC branch below applies.
                    VCPathHelper.ComponentEnvironmentIDPair idPair = VCPathHelper.getInstance().getComponentEnvironmentIdPair(psPath);

                    if (idPair != null) {
                        // PropSheet is VC.
                        final UUID envId = idPair.getEnvironmentId();
                        final UUID compId = idPair.getComponentId();
                        final UUID compTemplateId = compToComponentTemplate.get(compId);
                        
                        // lookup the PropSheetDef on the Component(for its environment)
                        final String vcPSDPath = VCPathHelper.getInstance().getPathForComponentEnvironmentPropSheetDef(compId);
                        // The version is looked up under the snapshot path, but the handle is
                        // built on the VC path. The factory therefore restores the VC object at
                        // the version the snapshot recorded.
                        final String snapPSDPath = helper.getPathForSnaphshotComponentEnvironmentPropSheetDef(compId, envId);
                        final Integer psdVer = snapshot.getConfigurationVersionForPath(snapPSDPath);
                        if (psdVer != null) {
                            psdHandle = new Handle(vcPSDPath, psdVer);
                        }
                        else {
                            // no version recorded in the snapshot
                            psdHandle = new Handle(vcPSDPath, Integer.valueOf(-1));
                        }
                        
                        if (compTemplateId != null) {
                            // also look up the PropSheetDef on the component template
                            final String vcPath = VCPathHelper.getInstance().getPathForComponentTemplateEnvironmentPropSheetDef(compTemplateId);
                            final String snapPath = helper.getPathForSnapshotComponentTemplateEnvPropSheetDef(compId, compTemplateId, envId);
                            
                            Integer tempPSDVer = snapshot.getConfigurationVersionForPath(snapPath);
                            
                            Handle tempPSDHandle = null;
                            if (tempPSDVer != null) {
                                tempPSDHandle = new Handle(vcPath, tempPSDVer);
                            }
                            else {
                                // no version recorded in the snapshot
                                tempPSDHandle = new Handle(vcPath, Integer.valueOf(-1));
                            }
                            
                            // Keyed by the same rewritten handle that goes into
                            // psdHandlesToResolve, so the linking loop in resolve finds it in
                            // handle2PSD.
                            componentPSDHandleToTemplatePSDHandle.put(psdHandle, tempPSDHandle);
                        }
                    }
                    else {
                        // PropSheet is not VC.
                        // Pick up the version if one exists.
                        Integer ver = snapshot.getConfigurationVersionForPath(psdPath);
                        // Without a recorded version, the sheet's own handle is used unchanged.
                        if (ver != null) {
                            psdHandle = new Handle(psdPath, ver);
                        }
                    }
                    // Keyed by handle identity, so sheets that yield equal handles are each kept
                    // and get the resolved PropSheetDef.
                    psdHandlesToResolve.put(psdHandle, ps);
                }
                
                // A sheet can be queued both by handle and by id. The id loop in resolve runs
                // second and skips a sheet the handle loop resolved, so the handle's result wins.
                if (id != null) {
                    psdIdsToResolve.put(id, ps);
                }
            }
        }
    }


    @Override
    protected Collection<Handle> getTemplateHandles(Collection<PropSheet> propSheets) {
        Set<Handle> templatePropSheetHandles = new HashSet<Handle>();
        
        for (PropSheet propSheet : propSheets) {
            Handle templateHandle = propSheet.getTemplateHandle();
            if (templateHandle != null) {
                String path = templateHandle.getPath();
                Integer snapConfVer = snapshot.getConfigurationVersionForPath(path);
                // A missing version or -1 keeps the template's own handle. The set merges
                // templates shared by several sheets.
                if (snapConfVer != null && snapConfVer.intValue() != -1) {
                    templateHandle = new Handle(path, snapConfVer);
                }
                
                templatePropSheetHandles.add(templateHandle);
            }
        }
        
        return templatePropSheetHandles;
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
