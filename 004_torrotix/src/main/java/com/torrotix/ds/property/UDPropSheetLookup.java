/*
 * Finds every property sheet produced from a given definition. For versioned definitions,
 * VCPathHelper resolves the path to a component, component template, application template or
 * environment template, and path patterns then choose which kind of sheet to collect from the
 * objects built on it. Unversioned definitions go through the resource role tied to the definition
 * and collect each resource's role sheet. Every helper builds a fresh HashSet that is merged into
 * the result, so a sheet reached twice is kept once under its equality. The factories and the path
 * helper are fetched once per instance, when it is constructed.
 */
package com.torrotix.ds.property;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Multi-faceted implementation for {@link PropSheetLookup} for {@link PropSheetDef}.
 * <p>
 * The best tool to work with the vcpath is {@link VCPathHelper}.
 *
 */
public class UDPropSheetLookup implements PropSheetLookup {
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    private final ApplicationFactory applicationFactory = FactoryLookup.getApplicationFactory();
    private final EnvironmentFactory environmentFactory = FactoryLookup.getEnvironmentFactory();
    private final VCPathHelper vcPathHelper = VCPathHelper.getInstance();

    /**
     * Given a {@link PropSheetDef} return the set of {@link PropSheet}s that
     * were created by this {@link PropSheetDef}.
     * <p>
     * Versioned definitions are resolved through their path (component,
     * component template, application template or environment template);
     * other definitions are resolved through the resources with the matching
     * resource role.
     * </p>
     * @param propSheetDef The property sheet definition.
     * @return The set of property sheets that
     * the property sheet definition created.
     */
    @Override
    public Set<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef ) {
        // Always a non-null set, which stays empty when nothing matches.
        Set<PropSheet> result = new HashSet<PropSheet>();
        if (propSheetDef.isVersioned()){
            // Only the persisted path is used to classify a versioned definition.
            String path = propSheetDef.getPersistenceData().getPath();
            // The patterns used are available as well in the VCPathHelper class.
            Component component = vcPathHelper.getComponentForPath(path);
            ComponentTemplate componentTemplate = vcPathHelper.getComponentTemplateForPath(path);
            ApplicationTemplate appTemplate = vcPathHelper.getApplicationTemplateForPath(path);
            EnvironmentTemplate envTemplate = vcPathHelper.getEnvironmentTemplateForPath(path);
            // The four owner checks are separate ifs rather than an else chain, so a path that
            // resolves to several owners adds sheets from each of them.
            if (component != null) {
                Matcher compEnvPropSheetDefMatcher = VCPathHelper.COMPONENT_ENV_PROP_SHEET_DEF_PATTERN.matcher(path);
                Matcher compVerPropSheetDefMatcher = VCPathHelper.COMPONENT_VERSION_PROP_SHEET_DEF_PATTERN.matcher(path);
                // The environment pattern is tried first and the version pattern only when it
                // fails; a component path matching neither adds nothing.
                if (compEnvPropSheetDefMatcher.matches()) {
                    result.addAll(getEnvPropSheetsForComponent(component));
                }
                else if (compVerPropSheetDefMatcher.matches()) {
                    result.addAll(getVerPropSheetsForComponent(component));
                }
            }
            if (componentTemplate != null) {
                Matcher compTemplateEnvPropSheetDefMatcher = VCPathHelper.COMPONENT_TEMPLATE_ENV_PROP_SHEET_DEF_PATTERN.matcher(path);
                Matcher compTemplatePropSheetDefMatcher = VCPathHelper.COMPONENT_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
                Matcher compTemplateResPropSheetDefMatcher = VCPathHelper.COMPONENT_TEMPLATE_RES_PROP_SHEET_DEF_PATTERN.matcher(path);
                // At most one of the three component template patterns contributes, and they are
                // tested in this order: environment, component, resource.
                if (compTemplateEnvPropSheetDefMatcher.matches()) {
                    result.addAll(getEnvPropSheetsForComponentTemplate(componentTemplate));
                }
                else if (compTemplatePropSheetDefMatcher.matches()) {
                    result.addAll(getComponentPropSheetsForComponentTemplate(componentTemplate));
                }
                else if (compTemplateResPropSheetDefMatcher.matches()) {
                    result.addAll(getResPropSheetsForComponentTemplate(componentTemplate));
                }
            }
            if (appTemplate != null) {
                Matcher appTemplatePropSheetDefMatcher = VCPathHelper.APPLICATION_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
                // A path that resolves to an application template but does not match this pattern
                // contributes nothing.
                if (appTemplatePropSheetDefMatcher.matches()) {
                    result.addAll(getAppPropSheetsForAppTemplate(appTemplate));
                }
            }
            if (envTemplate != null) {
                Matcher envTemplatePropSheetDefMatcher = VCPathHelper.ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
                if (envTemplatePropSheetDefMatcher.matches()) {
                    result.addAll(getEnvPropSheetsForEnvTemplate(envTemplate));
                }
            }
        } else {
            // Non-versioned definitions are resolved as resource role definitions.
            addAllPropertySheetsForResWithRoleForPropSheetDef(propSheetDef, result);
        }
        return result;
    }

    private void addAllPropertySheetsForResWithRoleForPropSheetDef(PropSheetDef propSheetDef, Set<PropSheet> result) {
        // A definition with no matching role adds nothing, and resources whose role sheet is null
        // are skipped, so this path adds no null to the set.
        ResourceRole resourceRole = resourceFactory.getResourceRoleForPropSheetDef(propSheetDef);
        if (resourceRole != null){
            List<Resource> resourceList = resourceFactory.getResourcesWithRole(resourceRole);
            for (Resource resource : resourceList){
                PropSheet resourceRoleSheet = resource.getPropertiesForRole();
                if (resourceRoleSheet != null){
                    result.add(resourceRoleSheet);
                }
            }
        }
    }
    
    /**
     * For AT Property Sheet Def
     */
    private Set<PropSheet> getAppPropSheetsForAppTemplate(ApplicationTemplate appTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        // Only applications on the latest version of the template are included, and each
        // contributes its template sheet.
        List<Application> applicationsUsingTemplate = applicationFactory.getApplicationsForLatestTemplate(appTemplate);
        for (Application application : applicationsUsingTemplate) {
            result.add(application.getTemplatePropSheet());
        }
        
        return result;
    }
    
    /**
     * For ET Property Sheet Def
     */
    private Set<PropSheet> getEnvPropSheetsForEnvTemplate(EnvironmentTemplate envTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        // Only environments on the latest version of the template are included, and each
        // contributes its template sheet.
        List<Environment> environmentsUsingTemplate = environmentFactory.getEnvironmentsForLatestTemplate(envTemplate);
        for (Environment env : environmentsUsingTemplate) {
            result.add(env.getTemplatePropSheet());
        }
        
        return result;
    }
    
    /**
     * For RT Property Sheet Def
     */
    private Set<PropSheet> getResPropSheetsForComponentTemplate(ComponentTemplate componentTemplate) { 
        Set<PropSheet> result = new HashSet<PropSheet>();
        // Components on the latest template version are gathered here and then filtered one by one
        // in addResPropSheetsForComponent.
        List<Component> componentsUsingTemplate = componentFactory.getComponentsForLatestTemplate(componentTemplate);
        for (Component component : componentsUsingTemplate) {
            addResPropSheetsForComponent(result, component);
        }
        
        return result;
    }
    
    private void addResPropSheetsForComponent(Set<PropSheet> result, Component component) {
        Integer version = component.getComponentTemplateVersion();
        // Only components whose template version is null or -1 contribute; any other value skips
        // the component. Their resource definition goes through the same role lookup as
        // unversioned definitions.
        if (version == null || version.intValue() == -1) {
            addAllPropertySheetsForResWithRoleForPropSheetDef(component.getResourcePropSheetDef(), result);
        }
    }

    /**
     * For component template environment Property Sheet Def
     */
    private Set<PropSheet> getEnvPropSheetsForComponentTemplate(ComponentTemplate componentTemplate) { 
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Component> componentsUsingTemplate = componentFactory.getComponentsForLatestTemplate(componentTemplate);
        for (Component component : componentsUsingTemplate) {
            // Reuses the per-component environment lookup, so the sheets from every component on
            // the template are merged into one set.
            result.addAll(getEnvPropSheetsForComponent(component));
        }
        
        return result;
    }
    
    /**
     * For C Property Sheet Def
     */
    private Set<PropSheet> getComponentPropSheetsForComponentTemplate(ComponentTemplate componentTemplate) { 
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Component> componentsUsingTemplate = componentFactory.getComponentsForLatestTemplate(componentTemplate);
        for (Component component : componentsUsingTemplate) {
            // Adds one template sheet for each component on the latest template version.
            result.add(component.getTemplatePropSheet());
        }
        
        return result;
    }

    /**
     * For CE Property Sheet Def
     */
    private Set<PropSheet> getEnvPropSheetsForComponent(Component component) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        // Walks every application that uses the component and every environment of each one,
        // taking that environment's sheet for this component. An environment reached through two
        // applications is kept once if its sheets compare equal.
        List<Application> applications = applicationFactory.getAllApplicationsForComponent(component);
        for (Application application : applications) {
            for (Environment environment : application.getEnvironmentList()) {
                result.add(environment.getPropertiesForComponent(component));
            }
        }
        return result;
    }

    /**
     * Version property sheets; when deployed version integrity is enforced,
     * only versions without component process requests are included.
     */
    private Set<PropSheet> getVerPropSheetsForComponent(Component component) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        
        for (Version version : component.getVersionList()) {
            // Example: with versions v1 and v2, where v1 has a process request, enforcement yields
            // only v2's sheet; without enforcement both sheets are added.
            if (SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity()) {
                List<ComponentProcessRequest> requestsForVersion =
                    getDeployRuntimeFactory().getComponentProcessRequestsForVersion(version);
                
                if (requestsForVersion.isEmpty()) {
                    result.add(version.getComponentPropSheet());
                }
            }
            else {
                result.add(version.getComponentPropSheet());
            }
        }
        
        return result;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // Fetched on each call instead of being held in a field like the other factories; it is
        // only reached when integrity is enforced.
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
