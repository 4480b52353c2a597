package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Resolve property sheet definitions and property sheet templates
 */
public class PropSheetDefAndTemplateResolverImpl
    implements PropertyContext.PropSheetDefAndTemplateResolver {
    private static Logger log = Logger.getLogger(PropSheetDefAndTemplateResolverImpl.class);

    /**
     * resolve template propsheets and propertyDefs
     */
    @Override
    public void resolve(Map<Handle, PropSheet> propSheets) {
        // Definitions of the given sheets are resolved before any template is loaded.
        batchResolvePropSheetDefsForPropSheets(propSheets.values());
        this.batchResolvePropSheetsTemplates(propSheets);
    }
    

    /**
     * A set, so a template shared by several sheets is loaded only once; sheets without a template
     * add nothing.
     */
    protected Collection<Handle> getTemplateHandles(Collection<PropSheet> propSheets) {
        Set<Handle> templatePropSheetHandles = new HashSet<Handle>();
        for (PropSheet propSheet : propSheets) {
            Handle templateHandle = propSheet.getTemplateHandle();
            if (templateHandle != null) {
                templatePropSheetHandles.add(templateHandle);
            }
        }
        
        return templatePropSheetHandles;
    }
    
    /**
     * get the template propsheets, resolve their property def property sheet defs
     * then repeat to get the templates of the templates ...
     * each level is loaded in one batch
     * @param handle2propSheet
     */
    /* package */ void batchResolvePropSheetsTemplates(Map<Handle, PropSheet> handle2propSheet) {
        // keep resolving template PropSheets level by level until no more template Handles remain
        Map<Handle, PropSheet> currentHandle2propSheet = handle2propSheet;
        Collection<Handle> templateHandles = this.getTemplateHandles(currentHandle2propSheet.values());
        // Each pass loads one level of templates in one batch and stops when a level names no
        // further template.
        while (!templateHandles.isEmpty()) {
            // Definitions for the current level are resolved before its templates are loaded. On
            // the first pass the given sheets are passed again, but sheets already resolved add
            // nothing to the batch.
            this.batchResolvePropSheetDefsForPropSheets(currentHandle2propSheet.values());
            Map<Handle, PropSheet> handle2templatePropSheets
                = PropSheetFactoryRegistry.getFactory()
                    .restoreWithHandlesIntoMap(templateHandles);
        
            // we need this mapping to set resolved template PropSheet ...
            for (PropSheet ps : currentHandle2propSheet.values()) {
                Handle h = ps.getTemplateHandle();
                if (h != null) {
                    // Sheets that share a template handle all get the same loaded instance.
                    PropSheet templatePropSheet = handle2templatePropSheets.get(h);
                    // may be null if no template was found for the handle
                    ps.setResolvedTemplatePropSheet(templatePropSheet);
                }
            }
            
            // move on to the next level of templates
            currentHandle2propSheet = handle2templatePropSheets;
            templateHandles = this.getTemplateHandles(currentHandle2propSheet.values());
        }
        // the last level of loaded templates still needs its definitions resolved
        if (currentHandle2propSheet != handle2propSheet) {
            this.batchResolvePropSheetDefsForPropSheets(currentHandle2propSheet.values());
        }
    }
    
    /**
     * Do a batch set of gets to resolve PropSheetDefs for PropSheets
     * we will have PropSheets that reference both PropSheetDef Handles and PropSheetDefIds
     * Assume all ids are fetched before all handles
     * @param propSheets
     */
    private void batchResolvePropSheetDefsForPropSheets(Collection<PropSheet> propSheets) {
        log.debug("Resolving PropSheetDefs for propSheets");
        // Ids go into a set so duplicates are fetched once; handles go into a list and may repeat.
        Set<UUID> propSheetDefIds = new HashSet<UUID>();
        Collection<Handle> propSheetDefHandles = new ArrayList<Handle>();
        
        // gather needed definition ids and handles to resolve
        for (PropSheet propSheet : propSheets) {
            // if we haven't yet resolved the property sheet def
            if (!propSheet.isPropSheetDefResolved()) {
                Handle psdHandle = propSheet.getPropSheetDefHandle();
                if (psdHandle != null) {
                    propSheetDefHandles.add(psdHandle);
                }
                // not every prop sheet has a definition id
                if (propSheet.getPropSheetDefId() != null) {
                    propSheetDefIds.add(propSheet.getPropSheetDefId());
                }
            }
        }
        
        // load all the needed handles / definitions
        Map<Handle, PropSheetDef> handle2propSheetDef = null;
        if (log.isDebugEnabled()) {
            log.debug("PropSheetDef to resolve by id: " + propSheetDefIds.size());
        }
        // Both lookups run even when there is nothing to fetch.
        Map<UUID, PropSheetDef> uuid2propSheetDef =
                    PropSheetDefFactoryRegistry.getFactory()
                        .getPropSheetDefsForIds(new ArrayList<UUID>(propSheetDefIds));
        if (log.isDebugEnabled()) {
            log.debug("PropSheetDefHandles to resolve: " + propSheetDefHandles.size());
        }
        handle2propSheetDef =
                PropSheetDefFactoryRegistry.getFactory()
                    .restoreWithHandlesIntoMap(propSheetDefHandles);
        
        // a definition found by handle replaces one found by id
        for (PropSheet p : propSheets) {
            UUID id = p.getPropSheetDefId() ;
            if (id != null) {
                PropSheetDef propSheetDef = uuid2propSheetDef.get(id);
                if (propSheetDef != null) {
                    p.setResolvedPropSheetDef(propSheetDef);
                }
            }
            Handle propSheetDefHandle = p.getPropSheetDefHandle();
            if (propSheetDefHandle != null) {
                PropSheetDef psd = handle2propSheetDef.get(propSheetDefHandle);
                if (psd != null) {
                    p.setResolvedPropSheetDef(psd);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("No PropSheetDef for handle: " + propSheetDefHandle);
                    }
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("done resolving handles");
        }
    }

}
