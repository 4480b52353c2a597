package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * The definitions of the properties that a property sheet holds. A definition is either kept in
 * the database (created with a constructor and saved with the object that owns it) or versioned
 * (created by {@link PropSheetDefFactory#createVersionedPropSheetDef} at a path and saved in the
 * versioned configuration). It may have a template definition whose property definitions it
 * takes on, its own ones of the same name taking precedence; a versioned definition names its
 * template by handle, either the template's latest version or, when fixed, one version.
 */
@Entity
@Table(name = "ps_prop_sheet_def")
public class PropSheetDef extends AbstractEntity<UUID> implements Persistent {

    private static final long serialVersionUID = 1L;

    @Transient
    private final PersistenceData persistenceData = new PersistenceData(this, true);

    @Transient
    boolean versioned = false;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    @Column(name = "name", length = 255)
    String name;

    @Column(name = "description", length = 4000)
    String description;

    @OneToMany(mappedBy = "propSheetDef", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("name")
    List<PropDef> propDefs = new ArrayList<PropDef>();

    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_def_id")
    PropSheetDef template;

    /** The template of a versioned definition. */
    @Transient
    Handle templateHandle;

    /** The group of a versioned definition. */
    @Transient
    Handle propSheetGroupHandle;

    @Transient
    transient PropSheetDef resolvedTemplate;

    public PropSheetDef() {
    }

    public PropSheetDef(String name) {
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    /**
     * @return whether the definition is kept in the versioned configuration
     */
    public boolean isVersioned() {
        return versioned;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        changed();
    }

    //----------------------------------------------------------------------------------------------
    // property definitions
    //----------------------------------------------------------------------------------------------

    /**
     * @return this definition's own property definitions
     */
    public List<PropDef> getDirectPropDefList() {
        return new ArrayList<PropDef>(propDefs);
    }

    /**
     * @return the template's property definitions (recursively) with this definition's own ones,
     * which replace the template's of the same name
     */
    public List<PropDef> getPropDefList() {
        Map<String, PropDef> result = new LinkedHashMap<String, PropDef>();
        PropSheetDef currentTemplate = getTemplate();
        if (currentTemplate != null && currentTemplate != this) {
            for (PropDef propDef : currentTemplate.getPropDefList()) {
                result.put(propDef.getName(), propDef);
            }
        }
        for (PropDef propDef : propDefs) {
            result.put(propDef.getName(), propDef);
        }
        return new ArrayList<PropDef>(result.values());
    }

    /**
     * @return the property definition of that name, this definition's own before the template's;
     * null if there is none
     */
    public PropDef getPropDef(String name) {
        PropDef result = getDirectPropDef(name);
        if (result == null) {
            PropSheetDef currentTemplate = getTemplate();
            if (currentTemplate != null && currentTemplate != this) {
                result = currentTemplate.getPropDef(name);
            }
        }
        return result;
    }

    private PropDef getDirectPropDef(String name) {
        PropDef result = null;
        for (PropDef propDef : propDefs) {
            if (propDef.getName().equals(name)) {
                result = propDef;
                break;
            }
        }
        return result;
    }

    /**
     * Adds the property definition, replacing an own one of the same name.
     */
    public void addPropDef(PropDef propDef) {
        PropDef existing = getDirectPropDef(propDef.getName());
        if (existing != null && existing != propDef) {
            propDefs.remove(existing);
        }
        if (existing != propDef) {
            propDefs.add(propDef);
        }
        propDef.setPropSheetDef(this);
        changed();
    }

    /**
     * Creates a property definition of the type and adds it.
     */
    public PropDef createPropDef(PropDef.PropDefType type, String name) {
        PropDef result = new PropDef(this, name);
        result.setType(type);
        addPropDef(result);
        return result;
    }

    /**
     * Removes an own property definition; the values of that name are then taken from the sheets
     * made from this definition (see {@link PropDefDeletedListener}).
     */
    public void removePropDef(PropDef propDef) {
        if (propDefs.remove(propDef)) {
            changed();
            PropDefDeletedListener.sendEvent(PropertyConfiguration.getInstance().getEventSender(),
                    this, propDef.getName());
        }
    }

    //----------------------------------------------------------------------------------------------
    // template
    //----------------------------------------------------------------------------------------------

    /**
     * @return the template definition, null if there is none or it cannot be found
     */
    public PropSheetDef getTemplate() {
        PropSheetDef result = template;
        if (result == null && templateHandle != null) {
            if (resolvedTemplate == null) {
                resolvedTemplate = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(templateHandle);
            }
            result = resolvedTemplate;
        }
        return result;
    }

    public Handle getTemplateHandle() {
        return templateHandle;
    }

    /**
     * Uses the template's latest version.
     */
    public void setTemplate(PropSheetDef template) {
        setTemplate(template, false);
    }

    /**
     * @param fixVersion for a versioned template: use the version it has now instead of its latest
     */
    public void setTemplate(PropSheetDef template, boolean fixVersion) {
        this.template = null;
        this.templateHandle = null;
        this.resolvedTemplate = null;
        if (template != null) {
            if (template.isVersioned()) {
                PersistenceData data = template.getPersistenceData();
                this.templateHandle = fixVersion
                        ? new Handle(data.getPath(), Integer.valueOf(data.getRelativeVersion()))
                        : new Handle(data.getPath(), Integer.valueOf(-1));
                this.resolvedTemplate = template;
            }
            else {
                this.template = template;
            }
        }
        changed();
    }

    /**
     * Sets the template already read for the template handle, so it is not read again.
     */
    public void setResolvedTemplate(PropSheetDef resolvedTemplate) {
        this.resolvedTemplate = resolvedTemplate;
    }

    void changed() {
        if (versioned) {
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String toString() {
        return versioned ? persistenceData.getPath() : String.valueOf(id);
    }
}
