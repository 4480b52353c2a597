/*
 * Holds a named block of text data attached to one component, persisted by the versioned store
 * under the path "components/<componentId>/configTemplates/<name>". New templates are built from a
 * component, which fixes the path. Restored ones are built from just an id, and the XML helper
 * then fills the package-private fields. The owning component is reloaded lazily from its id when
 * first needed. Marking a template dirty runs the component's "Manage Configuration Templates"
 * action check. Equality and hashing depend on the id alone.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

public class ConfigTemplate implements Persistent { 
    
    private static final long serialVersionUID = -9158496608386412787L;

    private PersistenceData persistenceData = new PersistenceData(this, true);
     
    /**
     * Each new instance gets a freshly generated id, which the id-only constructor then overwrites
     * with the stored one.
     */
    private UUID id = IDGenerator.createID();
    /**
     * Package-private so the XML helper in this package can assign it directly while restoring,
     * without going through setters.
     */
    String name;
    UUID componentId;
    /**
     * Transient, so it is not serialized; getComponent rebuilds it from componentId on demand.
     */
    private transient Component component;
    String data;

    ////////////////////////////////////////
    // Persistent creation
    
    /**
     * For the persistence framework to use.
     */
    private ConfigTemplate() {
        // nothing to do
    }

    /**
     * For the persistence framework to use.
     */
    protected ConfigTemplate(UUID id) {
        this.id = id;
        
        // Passing false skips the permission check, which only runs for true; componentId is still
        // unset here, so that check could not find a component yet.
        setDirty(false);
    }
    
    protected ConfigTemplate(Component component, String name, String data) {
        this.component = component;
        this.componentId = component.getId();
        Validate.validateConfigTemplateName(name);
        this.name = name;
        this.data = data;
        
        // The path must match the one VCConfigTemplateFactory builds for lookups, or the template
        // cannot be restored by component and name.
        persistenceData.setPath("components/" + componentId
                + "/configTemplates/" + name);
    }
    
    public UUID getId() {
        return id;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    
    ////////////////////////////////////////
    // Persistent fields
    
    public String getName() {
        return name;
    }

    public UUID getComponentId() {
        return componentId;
    }
    
    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
        // Assigning data clears any deleted flag, so updating a template flagged for deletion
        // keeps it.
        persistenceData.setDeleted(false);
        
        setDirty(true);
    }
    
    public Component getComponent() {
        // Loads the component once and caches it; with no componentId it returns whatever is
        // already held, null for a bare restored instance.
        if (componentId != null && component == null) {
            component = getComponentFactory().getComponentForId(componentId);
        }
        
        return component;
    }
    
    ////////////////////////////////////////
    // Persistence framework methods
    
    public void setDirty(boolean dirty) {
        persistenceData.setDirty(dirty);
        if (dirty) {
            assertConfigTemplatePermission();
        }
    }
    
    private void assertConfigTemplatePermission() {
        Component component = getComponent();
        component.assertAction("Manage Configuration Templates");
    }

    ////////////////////////////////////////
    // Utility methods
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ConfigTemplate) {
            ConfigTemplate other = (ConfigTemplate) obj;
            // Two separately restored instances with the same id compare equal even if their data
            // differs.
            result = other.getId().equals(getId());
        }
        
        return result;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // The result is 31 * (31 + class hash) + id hash, so the class hash is mixed in as well as
        // the id.
        hash = hash * 31 + ConfigTemplate.class.hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces text like "ConfigTemplate#" followed by the id.
        return this.getClass().getSimpleName() + "#" + getId();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

}
