package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Iterator;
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
 * A set of named property values. A sheet is either kept in the database (created with the
 * constructor and saved with the object that owns it) or versioned (created by
 * {@link PropSheetFactory#createVersionedPropSheet} at a path and saved in the versioned
 * configuration).
 * <p>
 * A sheet may follow a definition, whose property definitions give the defaults of the values it
 * does not set, and a template sheet, whose values it takes on where it has none of its own. A
 * versioned sheet names both by handle: the latest version, or when fixed ("locked"), the one
 * version it was fixed at.
 * <p>
 * Secure values are kept encrypted; {@link #getSafePropValue(String)} and
 * {@link PropValue#getSafeValue()} give what may be shown.
 */
@Entity
@Table(name = "ps_prop_sheet")
public class PropSheet extends AbstractEntity<UUID> implements Persistent {

    private static final long serialVersionUID = 1L;

    /** Separates the path of a sheet's owner from the sheet's name. */
    public static final String PROP_SHEET_SEPARATOR = "/";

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

    @OneToMany(mappedBy = "propSheet", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("name")
    List<PropValue> propValues = new ArrayList<PropValue>();

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    PropSheetDef propSheetDef;

    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_id")
    PropSheet template;

    /** The definition of a versioned sheet. */
    @Transient
    Handle propSheetDefHandle;

    /** The id of a database definition that a versioned sheet follows. */
    @Transient
    UUID propSheetDefId;

    /** The template of a versioned sheet. */
    @Transient
    Handle templateHandle;

    /** The group of a versioned sheet. */
    @Transient
    Handle propSheetGroupHandle;

    @Transient
    transient PropSheetDef resolvedPropSheetDef;

    @Transient
    transient boolean propSheetDefResolved;

    @Transient
    transient PropSheet resolvedTemplate;

    public PropSheet() {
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
     * @return whether the sheet is kept in the versioned configuration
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

    //----------------------------------------------------------------------------------------------
    // values
    //----------------------------------------------------------------------------------------------

    /**
     * @return the values set on this sheet itself
     */
    public List<PropValue> getDirectPropValueList() {
        return new ArrayList<PropValue>(propValues);
    }

    /**
     * @return the template's values (recursively) with this sheet's own ones, which replace the
     * template's of the same name
     */
    public List<PropValue> getPropValueList() {
        return new ArrayList<PropValue>(getPropValueMap().values());
    }

    private Map<String, PropValue> getPropValueMap() {
        Map<String, PropValue> result = new LinkedHashMap<String, PropValue>();
        PropSheet currentTemplate = getTemplate();
        if (currentTemplate != null && currentTemplate != this) {
            result.putAll(currentTemplate.getPropValueMap());
        }
        for (PropValue propValue : propValues) {
            result.put(propValue.getName(), propValue);
        }
        return result;
    }

    /**
     * @return the names of the values of {@link #getPropValueList()}
     */
    public List<String> getPropValueNames() {
        return new ArrayList<String>(getPropValueMap().keySet());
    }

    private PropValue getDirectPropValueObject(String name) {
        PropValue result = null;
        for (PropValue propValue : propValues) {
            if (propValue.getName().equals(name)) {
                result = propValue;
                break;
            }
        }
        return result;
    }

    /**
     * @return the value object of that name, the sheet's own before the template's; null if none
     */
    public PropValue getPropValueObject(String name) {
        PropValue result = getDirectPropValueObject(name);
        if (result == null) {
            PropSheet currentTemplate = getTemplate();
            if (currentTemplate != null && currentTemplate != this) {
                result = currentTemplate.getPropValueObject(name);
            }
        }
        return result;
    }

    /**
     * @return the value in clear text: the sheet's own, else the template's, else the default of
     * the definition's property of that name; null if there is none
     */
    public String getPropValue(String name) {
        String result = null;
        PropValue propValue = getPropValueObject(name);
        if (propValue != null) {
            result = propValue.getValue();
        }
        else {
            PropDef propDef = getPropDef(name);
            if (propDef != null) {
                result = propDef.getDefaultValue();
            }
        }
        return result;
    }

    /**
     * @return as {@link #getPropValue(String)}, but a secure value is masked
     */
    public String getSafePropValue(String name) {
        String result = null;
        PropValue propValue = getPropValueObject(name);
        if (propValue != null) {
            result = propValue.getSafeValue();
        }
        else {
            PropDef propDef = getPropDef(name);
            if (propDef != null) {
                String defaultValue = propDef.getRawDefaultValue();
                result = propDef.isSecure() && defaultValue != null && !defaultValue.isEmpty()
                        ? PropValue.SECURE_MASK : defaultValue;
            }
        }
        return result;
    }

    private PropDef getPropDef(String name) {
        PropSheetDef def = getPropSheetDef();
        return def == null ? null : def.getPropDef(name);
    }

    /**
     * @return every value in clear text by name: the defaults of the definition's properties,
     * replaced by the values of {@link #getPropValueList()}
     */
    public Map<String, String> getPropMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        PropSheetDef def = getPropSheetDef();
        if (def != null) {
            for (PropDef propDef : def.getPropDefList()) {
                result.put(propDef.getName(), propDef.getDefaultValue());
            }
        }
        for (PropValue propValue : getPropValueMap().values()) {
            result.put(propValue.getName(), propValue.getValue());
        }
        return result;
    }

    /**
     * @return as {@link #getPropMap()}, with the templates' definitions' defaults too, each level
     * of templates flattened into one map
     */
    public Map<String, String> getFlatDereferencedPropMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        PropSheet currentTemplate = getTemplate();
        if (currentTemplate != null && currentTemplate != this) {
            result.putAll(currentTemplate.getFlatDereferencedPropMap());
        }
        PropSheetDef def = getPropSheetDef();
        if (def != null) {
            for (PropDef propDef : def.getPropDefList()) {
                if (!result.containsKey(propDef.getName())) {
                    result.put(propDef.getName(), propDef.getDefaultValue());
                }
            }
        }
        for (PropValue propValue : propValues) {
            result.put(propValue.getName(), propValue.getValue());
        }
        return result;
    }

    /**
     * Adds the value, replacing the sheet's own value of the same name.
     */
    public void addPropValue(PropValue propValue) {
        PropValue existing = getDirectPropValueObject(propValue.getName());
        if (existing != null && existing != propValue) {
            propValues.remove(existing);
        }
        if (existing != propValue) {
            propValues.add(propValue);
        }
        propValue.setPropSheet(this);
        changed();
    }

    public void removePropValue(PropValue propValue) {
        if (propValues.remove(propValue)) {
            changed();
        }
    }

    /**
     * Removes the sheet's own value of that name, if any.
     */
    public void removePropValue(String name) {
        PropValue existing = getDirectPropValueObject(name);
        if (existing != null) {
            removePropValue(existing);
        }
    }

    /**
     * Sets a value in clear text. A value the sheet has of that name keeps its secure flag; a new
     * value is secure when the definition's property of that name is secure. A null value removes
     * the sheet's own value.
     *
     * @return the sheet's own value object, null when the value was removed
     */
    public PropValue setPropValue(String name, String value) {
        PropValue result = null;
        if (value == null) {
            removePropValue(name);
        }
        else {
            result = getDirectPropValueObject(name);
            if (result != null) {
                result.setValue(value);
                changed();
            }
            else {
                PropDef propDef = getPropDef(name);
                boolean secure = propDef != null && propDef.isSecure();
                result = createValue(name, value, secure);
                addPropValue(result);
            }
        }
        return result;
    }

    /**
     * Sets the value of the definition's property, secure if the property is.
     */
    public void setPropValue(PropDef propDef, String value) {
        PropValue existing = getDirectPropValueObject(propDef.getName());
        if (existing != null) {
            existing.setSecure(propDef.isSecure());
            existing.setValue(value);
            changed();
        }
        else {
            addPropValue(createValue(propDef.getName(), value, propDef.isSecure()));
        }
    }

    /**
     * Sets a value in clear text that is kept encrypted.
     *
     * @return the sheet's own value object
     */
    public PropValue setSecurePropValue(String name, String value) {
        PropValue result = getDirectPropValueObject(name);
        if (result != null) {
            result.setSecure(true);
            result.setValue(value);
            changed();
        }
        else {
            result = createValue(name, value, true);
            addPropValue(result);
        }
        return result;
    }

    private static PropValue createValue(String name, String value, boolean secure) {
        PropValue result = new PropValue(name, null);
        result.setSecure(secure);
        result.setValue(value);
        return result;
    }

    /**
     * Sets each value of the map as {@link #setPropValue(String, String)} does.
     */
    public void setPropValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setPropValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Makes this sheet's own values copies of the other sheet's own values.
     */
    public void setPropValues(PropSheet other) {
        propValues.clear();
        for (PropValue propValue : other.getDirectPropValueList()) {
            addPropValue(new PropValue(propValue));
        }
        changed();
    }

    /**
     * Adds copies of the other sheet's own values, replacing own values of the same names.
     */
    public void addOrOverwritePropValues(PropSheet other) {
        for (PropValue propValue : other.getDirectPropValueList()) {
            addPropValue(new PropValue(propValue));
        }
    }

    /**
     * Removes all of the sheet's own values.
     */
    public void clear() {
        if (!propValues.isEmpty()) {
            propValues.clear();
            changed();
        }
    }

    /**
     * Brings the values in line with the definition: values of properties it no longer defines
     * are removed, and the secure flag of each value follows its property's.
     */
    public void updateFromPropSheetDef(PropSheetDef def) {
        boolean changed = false;
        for (Iterator<PropValue> i = propValues.iterator(); i.hasNext();) {
            PropValue propValue = i.next();
            PropDef propDef = def.getPropDef(propValue.getName());
            if (propDef == null) {
                i.remove();
                changed = true;
            }
            else if (propDef.isSecure() != propValue.isSecure()) {
                propValue.setSecure(propDef.isSecure());
                changed = true;
            }
        }
        if (changed) {
            changed();
        }
    }

    //----------------------------------------------------------------------------------------------
    // definition
    //----------------------------------------------------------------------------------------------

    /**
     * @return the definition, null if there is none or it cannot be found
     */
    public PropSheetDef getPropSheetDef() {
        PropSheetDef result = propSheetDef;
        if (result == null && (propSheetDefHandle != null || propSheetDefId != null)) {
            if (!propSheetDefResolved) {
                if (propSheetDefHandle != null) {
                    resolvedPropSheetDef = PropSheetDefFactoryRegistry.getFactory()
                            .getPropSheetDefForHandle(propSheetDefHandle);
                }
                else {
                    resolvedPropSheetDef = PropSheetDefFactoryRegistry.getFactory()
                            .getPropSheetDefForId(propSheetDefId);
                }
                propSheetDefResolved = true;
            }
            result = resolvedPropSheetDef;
        }
        return result;
    }

    public Handle getPropSheetDefHandle() {
        return propSheetDefHandle;
    }

    public UUID getPropSheetDefId() {
        return propSheetDefId;
    }

    /**
     * @return whether the definition is at hand without reading it
     */
    public boolean isPropSheetDefResolved() {
        return propSheetDef != null || propSheetDefResolved
                || (propSheetDefHandle == null && propSheetDefId == null);
    }

    /**
     * Sets the definition already read for the handle or id, so it is not read again.
     */
    public void setResolvedPropSheetDef(PropSheetDef def) {
        this.resolvedPropSheetDef = def;
        this.propSheetDefResolved = true;
    }

    /**
     * Follows the definition's latest version.
     */
    public void setPropSheetDef(PropSheetDef def) {
        setPropSheetDef(def, false);
    }

    /**
     * @param lockVersion for a versioned definition: follow the version it has now instead of its
     * latest; the sheet is then locked
     */
    public void setPropSheetDef(PropSheetDef def, boolean lockVersion) {
        this.propSheetDef = null;
        this.propSheetDefHandle = null;
        this.propSheetDefId = null;
        this.resolvedPropSheetDef = null;
        this.propSheetDefResolved = false;
        if (def != null) {
            if (def.isVersioned()) {
                PersistenceData data = def.getPersistenceData();
                this.propSheetDefHandle = lockVersion
                        ? new Handle(data.getPath(), Integer.valueOf(data.getRelativeVersion()))
                        : new Handle(data.getPath(), Integer.valueOf(-1));
                setResolvedPropSheetDef(def);
            }
            else if (versioned) {
                this.propSheetDefId = def.getId();
                setResolvedPropSheetDef(def);
            }
            else {
                this.propSheetDef = def;
            }
        }
        changed();
    }

    /**
     * @return whether the sheet follows one fixed version of its definition
     */
    public boolean isLockedVersion() {
        return propSheetDefHandle != null && propSheetDefHandle.getVersion() != null
                && propSheetDefHandle.getVersion().intValue() > 0;
    }

    //----------------------------------------------------------------------------------------------
    // template
    //----------------------------------------------------------------------------------------------

    /**
     * @return the template sheet, null if there is none or it cannot be found
     */
    public PropSheet getTemplate() {
        PropSheet result = template;
        if (result == null && templateHandle != null) {
            if (resolvedTemplate == null) {
                resolvedTemplate = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(templateHandle);
            }
            result = resolvedTemplate;
        }
        return result;
    }

    public Handle getTemplateHandle() {
        return templateHandle;
    }

    /**
     * Follows the template's latest version.
     */
    public void setTemplate(PropSheet template) {
        setTemplate(template, false);
    }

    /**
     * @param fixVersion for a versioned template: follow the version it has now
     */
    public void setTemplate(PropSheet template, boolean fixVersion) {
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
    public void setResolvedTemplatePropSheet(PropSheet template) {
        this.resolvedTemplate = template;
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
