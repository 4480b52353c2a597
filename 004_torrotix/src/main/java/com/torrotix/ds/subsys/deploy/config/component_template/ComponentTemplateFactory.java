package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactoryInterface;
import com.torrotix.security.SecurityResource;

import java.util.List;
import java.util.UUID;

/**
 * Factory for component templates. ComponentTemplate relies on the name lookup returning null when
 * no template has the name, because setName uses it to keep names unique. The prop sheet and def
 * getters of ComponentTemplate delegate here on every call, so any caching happens here.
 * setAsLatest uses the env and resource def paths to find or create those defs at version -1 when
 * the template lookups return null.
 */
public interface ComponentTemplateFactory extends VCFactoryInterface {
    public static ComponentTemplateFactory getInstance() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    /**
     * Creates a new ComponentTemplate with the given name and resource.
     * @param name The name for the new ComponentTemplate.
     * @param resource The security resource for the new ComponentTemplate.
     * @return The new ComponentTemplate.
     */
    public ComponentTemplate createComponentTemplate(String name, SecurityResource resource);

    /**
     * Retrieves the component version template with given ID.
     * @param componentTemplateId The ID of the ComponentTemplate.
     * @return The ComponentTemplate with the given ID.
     */
    public ComponentTemplate getComponentTemplateForId(UUID componentTemplateId);
    
    /**
     * Retrieves a version of the component template with the given ID.
     * @param componentTemplateId The ID of the ComponentTemplate.
     * @param version The version of the component template.
     * @return The given version of the ComponentTemplate with the given ID.
     */
    public ComponentTemplate getComponentTemplateForId(UUID componentTemplateId, Integer version);

    /**
     * Retrieves the component version template with given ID for the version that was active at
     * the given commit ID.
     * @param componentTemplateId The ID of the ComponentTemplate.
     * @param atCommitId The ID of the commit.
     * @return The ComponentTemplate with the given ID and commit.
     */
    public ComponentTemplate getComponentTemplateForIdAndCommit(UUID componentTemplateId,
            Long atCommitId);

    /**
     * Gets all the component version templates in the system.
     * @return A list of all the ComponentTemplates.
     */
    public List<ComponentTemplate> getAllComponentTemplates();

    /**
     * Gets all the active component templates in the system.
     * @return A list of all the active ComponentTemplates.
     */
    public List<ComponentTemplate> getAllActiveComponentTemplates();

    /**
     * Restores the ComponentTemplate with the given name.
     * @param name The name of the component template.
     * @return The restored component template with the given name.
     */
    public ComponentTemplate restoreComponentTemplateForName(String name);

    /**
     * Retrieves the latest version of the component template with the given name.
     * @return The latest version of the component template with the given name or null if there is
     *     no component template with that name.
     */
    public ComponentTemplate getComponentTemplateForName(String name);

    /**
     * Retrieves a version of the component template with the given name.
     * @param name The name of the component template.
     * @param version The version of the component template.
     * @return The version of the component template with the given name or null if there is no 
     *     component template with that name or version.
     */
    public ComponentTemplate getComponentTemplateForName(String name, Integer version);

    /**
     * Retrieves the component prop sheet of the component version template with given template.
     * @param template The ComponentTemplate.
     * @return The prop sheet of the component version template with given template.
     */
    public PropSheet getPropSheetForTemplate(ComponentTemplate template);

    /**
     * Retrieves the component prop sheet def of the component version template with given template.
     * @param template The ComponentTemplate.
     * @return The prop sheet def of the component version template with given template.
     */
    public PropSheetDef getPropSheetDefForTemplate(ComponentTemplate template);  

    /**
     * Retrieves the source config plugin property sheet for the given component version template.
     * @param template The ComponentTemplate containing the PropSheet to be retrieved.
     * @return The property sheet for source config plugin properties in the given component version
     *     template.
     */
    public PropSheet getSourcePropertiesForTemplate(ComponentTemplate template);

    /**
     * Retrieves the environment prop sheet def of the component version template for the given
     * template.
     * @param template The component version template.
     * @return The environment prop sheet def of the component version template for the given
     *     template.
     */
    public PropSheetDef getEnvPropSheetDefForTemplate(ComponentTemplate template);

    /**
     * Retrieves the resource prop sheet def of the component version template for the given
     * template.
     * @param template The component version template.
     * @return The resource prop sheet def of the component version template for the given template.
     */
    public PropSheetDef getResourcePropSheetDefForTemplate(ComponentTemplate template);

    /**
     * Retrieves the environment prop sheet def path of the component version template for the given
     * template.
     * @param template The component version template.
     * @return The environment prop sheet def path of the component version template for the given
     *     template.
     */
    public String getEnvPropSheetDefPath(ComponentTemplate template);

    /**
     * Retrieves the resource prop sheet def path of the component version template for the given
     * template.
     * @param template The component version template.
     * @return The resource prop sheet def path of the component version template for the given
     *     template.
     */
    public String getResPropSheetDefPath(ComponentTemplate template);
}
