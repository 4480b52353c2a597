/*
 * Stores and retrieves component templates in version control under componentTemplates/<uuid>, and
 * lazily creates the prop sheets and definitions attached to each template. Lookups by id build
 * that path and delegate to the inherited restore methods. Name lookups either scan all templates
 * or use a template retriever over a wildcard path. Each prop-sheet getter builds a handle from a
 * sub-path of the template and the template's commit. When nothing exists at that handle, it
 * creates a versioned sheet or definition, re-points components that follow the latest template
 * version (component template version -1), and marks the template dirty.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateRetriever;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class VCComponentTemplateFactory extends VCFactory implements ComponentTemplateFactory {
    /**
     * Template paths are this prefix plus the template UUID, with an optional sub-path, for
     * example componentTemplates/<id>/propSheet.
     */
    private static final String COMPONENT_TEMPLATES_DIRECTORY = "componentTemplates/";
    // matches a UUID-named entry directly under the component templates directory
    private static final String COMPONENT_TEMPLATES_WILDCARD_PATH = "componentTemplates/________-____-____-____-____________";
    
    private static Logger log = Logger.getLogger(VCComponentTemplateFactory.class);
    
    /**
     * Returns whatever ComponentTemplateFactory FactoryLookup supplies rather than constructing
     * one.
     */
    @Deprecated
    public static ComponentTemplateFactory getInstance() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    /**
     * Used to find the components built from a template, so that newly created sheets and
     * definitions can be linked to them.
     */
    private final ComponentFactory componentFactory;
    private final TemplateRetriever<ComponentTemplate> templateRetriever;
    
    /**
     * Both collaborators are fetched once at construction, so FactoryLookup must already be able
     * to supply a component factory at that point.
     */
    public VCComponentTemplateFactory() {
        super();
        
        componentFactory = FactoryLookup.getComponentFactory();
        templateRetriever = new VCTemplateRetriever<ComponentTemplate>(VCUtil.getInstance());
    }
    
    @Override
    public ComponentTemplate createComponentTemplate(String name, SecurityResource resource) {
        // The new template is saved through the current session before it is returned, and the
        // caller gets that same object.
        ComponentTemplate result = new ComponentTemplate(resource, name);
        getSession().saveOrUpdate(result);
        
        return result;
    }
    
    @Override
    public ComponentTemplate getComponentTemplateForId(UUID id) {
        // The UUID's canonical 36-character form gives the template's own entry under the
        // directory, matching the wildcard pattern.
        String path = COMPONENT_TEMPLATES_DIRECTORY + id.toString();
        return restore(ComponentTemplate.class, path);
    }
    
    @Override
    public ComponentTemplate getComponentTemplateForId(UUID id, Integer version) {
        String path = COMPONENT_TEMPLATES_DIRECTORY + id.toString();
        return restore(ComponentTemplate.class, path, version);
    }
    
    @Override
    public ComponentTemplate getComponentTemplateForIdAndCommit(UUID id, Long commit) {
        String path = COMPONENT_TEMPLATES_DIRECTORY + id.toString();
        return restoreForCommit(ComponentTemplate.class, path, commit);
    }
    
    @Override
    public List<ComponentTemplate> getAllComponentTemplates() {
        List<ComponentTemplate> result = new ArrayList<ComponentTemplate>();
        // Restores everything under the directory into a fresh list, then sorts it by
        // ComponentTemplate's natural ordering.
        result.addAll(restoreAllInPath(ComponentTemplate.class, "componentTemplates"));
        Collections.sort(result);
        
        return result;
    }
    
    @Override
    public List<ComponentTemplate> getAllActiveComponentTemplates() {
        List<ComponentTemplate> result = new ArrayList<ComponentTemplate>();
        
        // Filters the sorted list, so active templates keep the same order.
        for (ComponentTemplate componentTemplate : getAllComponentTemplates()) {
            if (componentTemplate.isActive()) {
                result.add(componentTemplate);
            }
        }
        
        return result;
    }
    
    @Override
    public ComponentTemplate restoreComponentTemplateForName(String name) {
        ComponentTemplate result = null;
        
        // A linear, case-sensitive scan over the sorted templates. When names repeat, the first in
        // sort order wins, and null is returned when nothing matches.
        for (ComponentTemplate template : getAllComponentTemplates()) {
            if (template.getName().equals(name)) {
                result = template;
                break;
            }
        }
        
        return result;
    }

    @Override
    public ComponentTemplate getComponentTemplateForName(String name) {
        // Unlike restoreComponentTemplateForName, this asks the template retriever for the latest
        // template with that name among the UUID-named entries.
        return templateRetriever.getLatestTemplateForName(COMPONENT_TEMPLATES_WILDCARD_PATH, name);
    }
    
    @Override
    public ComponentTemplate getComponentTemplateForName(String name, Integer version) {
        return templateRetriever.getTemplateByNameAndVersion(COMPONENT_TEMPLATES_WILDCARD_PATH, name, version);
    }

    @Override
    public PropSheet getPropSheetForTemplate(ComponentTemplate template) {
        // The handle pairs the sub-path with the commit the template was loaded from, so the
        // lookup is tied to that template commit.
        long templateCommit = template.getPersistenceData().getCommit();
        
        String path = getPropSheetPath(template);
        Handle handle = new Handle(path, Long.valueOf(templateCommit));
        
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        
        PropSheet result = factory.getPropSheetForHandle(handle);
        // When no sheet exists at that commit, a new versioned prop sheet is created at the
        // template's propSheet path.
        if (result == null) {
            result = factory.createVersionedPropSheet(path, null, null);
            
            List<Component> components = componentFactory.getAllComponentsForTemplate(template);
            for (Component component : components) {
                Integer componentTemplateVersion = component.getComponentTemplateVersion();
                
                // We only want to update components that are currently pointing at the
                // latest version of a component template.
                if (componentTemplateVersion == -1) {
                    PropSheet propSheet = component.getCustomPropSheet();
                    propSheet.setTemplate(result);
                }
            }
            // The template is marked dirty only when something was created; an existing sheet
            // leaves it untouched.
            template.getPersistenceData().setDirty(true);
        }
        
        return result;
    }
    

    @Override
    public PropSheetDef getPropSheetDefForTemplate(ComponentTemplate template) {
        long templateCommit = template.getPersistenceData().getCommit();
        
        String path = getPropSheetDefPath(template);
        Handle handle = new Handle(path, Long.valueOf(templateCommit));
        
        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();
        
        PropSheetDef result = factory.getPropSheetDefForHandle(handle);
        
        // Same flow as getPropSheetForTemplate, but here each following component's template prop
        // sheet is pointed at the newly created definition.
        if (result == null) {
            // create here 
            result = factory.createVersionedPropSheetDef(path, null, null);
            
            List<Component> components = componentFactory.getAllComponentsForTemplate(template);
            for (Component component : components) {
                Integer componentTemplateVersion = component.getComponentTemplateVersion();
                
                // We only want to update components that are currently pointing at the
                // latest version of a component template.
                if (componentTemplateVersion == -1) {
                    PropSheet propSheet = component.getTemplatePropSheet();
                    propSheet.setPropSheetDef(result);
                }
            }
            template.getPersistenceData().setDirty(true);
        }
        
        return result;
    }

    @Override
    public PropSheet getSourcePropertiesForTemplate(ComponentTemplate template) {
        long templateCommit = template.getPersistenceData().getCommit();
        
        String path = getSourcePropSheetPath(template);
        Handle handle = new Handle(path, templateCommit);
        
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        
        PropSheet result = factory.getPropSheetForHandle(handle);
        // A source prop sheet is created only when the template has a source config plugin. It is
        // built on the plugin's component definition, and no components are re-pointed. Without a
        // plugin, null is returned.
        if (result == null) {
            SourceConfigPlugin sourceConfigPlugin = template.getSourceConfigPlugin();
            if (sourceConfigPlugin != null) {
                PropSheetDef propSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
                result = factory.createVersionedPropSheet(path, null, propSheetDef, null);
                template.getPersistenceData().setDirty(true);
            }
        }
        
        return result;
    }
    
    @Override
    public PropSheetDef getEnvPropSheetDefForTemplate(ComponentTemplate template) {
        String path = getEnvPropSheetDefPath(template);
        // The anonymous retriever reads from whichever component safelyRetrievePropSheetDef last
        // passed to setComponent. Each of the two getters uses it to choose which of that
        // component's definitions to link.
        ComponentPropSheetDefRetriever retriever = new ComponentPropSheetDefRetriever() {
            @Override
            public PropSheetDef call() throws Exception {
                return getComponent().getEnvironmentPropSheetDef();
            }
        };
        
        return safelyRetrievePropSheetDef(template, path, retriever);
    }
    
    @Override
    public PropSheetDef getResourcePropSheetDefForTemplate(ComponentTemplate template) {
        String path = getResPropSheetDefPath(template);
        ComponentPropSheetDefRetriever retriever = new ComponentPropSheetDefRetriever() {
            @Override
            public PropSheetDef call() throws Exception {
                return getComponent().getResourcePropSheetDef();
            }
        };
        
        return safelyRetrievePropSheetDef(template, path, retriever);
    }
    
    private PropSheetDef safelyRetrievePropSheetDef(ComponentTemplate template,
            String path, ComponentPropSheetDefRetriever retriever) {
        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();
        PersistenceData templatePersistData = template.getPersistenceData();
        // The commit fixes the handle to the template as loaded, just as the other prop-sheet
        // getters do.
        long templateCommit = templatePersistData.getCommit();

        Handle handle = new Handle(path, templateCommit);
        PropSheetDef result = factory.getPropSheetDefForHandle(handle);

        // only create it when looking at the newest version of the template
        if (result == null && templatePersistData.getRelativeVersion() == templatePersistData.getVersionCount()) {            
            result = factory.createVersionedPropSheetDef(path, null, null);
            
            List<Component> components = componentFactory.getAllComponentsForTemplate(template);
            for (Component component : components) {
                Integer componentTemplateVersion = component.getComponentTemplateVersion();
                
                // We only want to update components that are currently pointing at the
                // latest version of a component template.
                if (componentTemplateVersion == -1) {
                    // One retriever instance is reused for every component, so setComponent must
                    // come before each call.
                    retriever.setComponent(component);
                    
                    PropSheetDef componentPropSheetDef = null;
                    // A failure for one component, including a null definition, is caught and
                    // logged, and the loop moves on to the next component.
                    try {
                        componentPropSheetDef = retriever.call();
                        componentPropSheetDef.setTemplate(result);
                    }
                    catch (Exception e) {
                        log.error("Could not update resource prop sheet def for component", e);
                    }
                }
            }
            // Marked dirty only on the creation path, after components have been linked.
            template.getPersistenceData().setDirty(true);
        }
        
        return result;
    }
    
    /**
     * The sub-paths below keep each kind of sheet or definition at a fixed location under the
     * template's own directory.
     */
    private String getPropSheetPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/propSheet";
    }
    
    private String getPropSheetDefPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/propSheetDef";
    }
    
    private String getSourcePropSheetPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/sourceConfig";
    }
    
    /**
     * Public through the factory interface, so callers outside this class can address the
     * environment definition path directly.
     */
    @Override
    public String getEnvPropSheetDefPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/envPropSheetDef";
    }
    
    @Override
    public String getResPropSheetDefPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/resPropSheetDef";
    }
    
    /**
     * Exposes the inherited commit history for a single template.
     */
    public List<Commit> getCommits(ComponentTemplate componentTemplate) {
        return super.getCommits(componentTemplate);
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Delegates to a retriever keyed by the label "Component Template", which selects this
        // resource type.
        return new VCMappedSecurityResourceRetriever("Component Template").retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        // Uses the same label as the mapped query, passing through the team, role and name filter
        // unchanged.
        return new VCUnmappedSecurityResourceRetriever("Component Template").retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
