/*
 * Declares the lookup and creation operations for config templates, fetched per component by name,
 * optionally at a given version, or all at once. A static accessor returns the implementation
 * registered in FactoryLookup.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.List;

public interface ConfigTemplateFactory {

    /**
     * Callers go through this accessor rather than constructing an implementation directly.
     */
    public static ConfigTemplateFactory getInstance() {
        return FactoryLookup.getConfigTemplateFactory();
    }
    
    ConfigTemplate getConfigTemplate(Component component, String name);
        
    ConfigTemplate getConfigTemplate(Component component, String name, Integer version);

    List<ConfigTemplate> getConfigTemplatesForComponent(Component component);

    ConfigTemplate createConfigTemplate(Component component, String name, String fileData);
}
