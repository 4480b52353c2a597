/*
 * Implements the template factory on the versioned store session. Templates are addressed by the
 * path "components/<componentId>/configTemplates/<name>", and that path is paired with a version
 * in a Handle for a single restore. The component's folder path is used to restore all of its
 * templates. Creation checks the component action before building and saving.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.List;

public class VCConfigTemplateFactory extends VCFactory implements ConfigTemplateFactory {
    
    @Deprecated
    public static ConfigTemplateFactory getInstance() {
        return FactoryLookup.getConfigTemplateFactory();
    }
    
    @Deprecated public VCConfigTemplateFactory() {
    }
    
    @Override
    public ConfigTemplate getConfigTemplate(Component component, String name) {
        // Must match the path ConfigTemplate's constructor sets, or saved templates cannot be
        // found by name.
        String path = "components/" + component.getId() + "/configTemplates/" + name;
        // -1 requests the latest version
        return (ConfigTemplate) getSession().restore(new Handle(path, Integer.valueOf(-1)));
    }
    
    @Override
    public ConfigTemplate getConfigTemplate(Component component, String name, Integer version) {
        String path = "components/" + component.getId() + "/configTemplates/" + name;
        // The caller's version is passed through unchanged, so passing -1 behaves like the
        // two-argument overload.
        return (ConfigTemplate) getSession().restore(new Handle(path, version));
    }

    @Override
    public List<ConfigTemplate> getConfigTemplatesForComponent(Component component) {
        String path = "components/" + component.getId() + "/configTemplates";
        // Uses the folder path without a name, so every template stored under this component is
        // restored.
        return getSession().restoreAllInPath(ConfigTemplate.class, path);
    }

    @Override
    public ConfigTemplate createConfigTemplate(Component component, String name, String data) {
        // Checked before anything is built or saved; the constructor itself performs no permission
        // check.
        component.assertAction("Manage Configuration Templates");
        
        ConfigTemplate result =  new ConfigTemplate(component, name, data);
        
        // Saving here means a returned template is already registered with the session.
        getSession().saveOrUpdate(result);
        
        return result;
    }
}
