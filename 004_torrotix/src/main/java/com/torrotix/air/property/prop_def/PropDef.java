package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The definition of one property of a property sheet definition: its name, label, type, default
 * value, whether it is required or hidden, an optional pattern that values must match, and for
 * select types the allowed values. The default value of a secure definition is kept encrypted.
 */
@Entity
@Table(name = "ps_prop_def")
public class PropDef extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    public static final int MAX_VALUE_LENGTH = 4000;

    /** Separates the values of a multi-valued property. */
    public static final String MULTI_VALUE_SEPARATOR = ",";

    public static enum PropDefType {

        TEXT,
        TEXTAREA,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
        SECURE,
        PROP_SHEET_REF,
        DATETIME,
        HTTP_SELECT,
        HTTP_MULTI_SELECT,
        ORDERED_TAG_MULTI_SELECT;

        /**
         * The types whose value is a list of choices.
         */
        public boolean isMultiValued() {
            return this == MULTI_SELECT || this == HTTP_MULTI_SELECT || this == ORDERED_TAG_MULTI_SELECT;
        }

        /**
         * The types whose values are limited to the definition's own allowed values.
         */
        public boolean hasAllowedValues() {
            return this == SELECT || this == MULTI_SELECT;
        }

        /**
         * The types whose choices are read from a URL.
         */
        public boolean isHttpBased() {
            return this == HTTP_SELECT || this == HTTP_MULTI_SELECT;
        }
    }

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    @Column(name = "name", length = 255, nullable = false)
    String name;

    @Column(name = "label", length = 255)
    String label;

    @Column(name = "description", length = 4000)
    String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "prop_type", length = 64, nullable = false)
    PropDefType type = PropDefType.TEXT;

    @Column(name = "default_value", length = MAX_VALUE_LENGTH)
    String defaultValue;

    @Column(name = "long_default_value")
    @Type(type = "text")
    String longDefaultValue;

    @Column(name = "required", nullable = false)
    @Type(type = "yes_no")
    boolean required = false;

    @Column(name = "hidden", nullable = false)
    @Type(type = "yes_no")
    boolean hidden = false;

    @Column(name = "pattern", length = 255)
    String pattern;

    @Column(name = "placeholder", length = 255)
    String placeholder;

    @OneToMany(mappedBy = "propDef", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("displayOrder")
    List<PropDefAllowedValue> allowedValues = new ArrayList<PropDefAllowedValue>();

    @Embedded
    HttpPropInfo httpPropInfo;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    PropSheetDef propSheetDef;

    protected PropDef() {
    }

    /**
     * A text definition of the sheet definition; it is added to it with
     * {@link PropSheetDef#addPropDef(PropDef)}.
     */
    public PropDef(PropSheetDef propSheetDef, String name) {
        this.propSheetDef = propSheetDef;
        this.name = name;
    }

    /**
     * A copy, with a new id, of another definition for the given sheet definition.
     */
    public PropDef(PropSheetDef propSheetDef, PropDef other) {
        this.propSheetDef = propSheetDef;
        this.name = other.name;
        this.label = other.label;
        this.description = other.description;
        this.type = other.type;
        this.defaultValue = other.defaultValue;
        this.longDefaultValue = other.longDefaultValue;
        this.required = other.required;
        this.hidden = other.hidden;
        this.pattern = other.pattern;
        this.placeholder = other.placeholder;
        for (PropDefAllowedValue allowedValue : other.allowedValues) {
            addAllowedValue(allowedValue.getValue(), allowedValue.getLabel());
        }
        this.httpPropInfo = other.httpPropInfo == null ? null : other.httpPropInfo.copy();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public void setPropSheetDef(PropSheetDef propSheetDef) {
        this.propSheetDef = propSheetDef;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        changed();
    }

    public PropDefType getType() {
        return type;
    }

    /**
     * Changing to or from the secure type encrypts or decrypts the default value.
     */
    public void setType(PropDefType type) {
        String clearDefault = getDefaultValue();
        boolean oldSecure = isSecure();
        this.type = type == null ? PropDefType.TEXT : type;
        if (this.type.isHttpBased() && httpPropInfo == null) {
            httpPropInfo = new HttpPropInfo();
        }
        setDefaultValue(clearDefault, oldSecure);
    }

    public boolean isSecure() {
        return type == PropDefType.SECURE;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        changed();
    }

    public void setRequired(Boolean required) {
        setRequired(required != null && required.booleanValue());
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        changed();
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * @param pattern a regular expression that a non-empty value must match whole, or null
     */
    public void setPattern(String pattern) {
        this.pattern = pattern == null || pattern.isEmpty() ? null : pattern;
        changed();
    }

    /**
     * @param placeholder the hint text an empty input field shows, or null
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        changed();
    }

    /**
     * @return the default value as stored: encrypted for a secure definition
     */
    public String getRawDefaultValue() {
        return longDefaultValue != null ? longDefaultValue : defaultValue;
    }

    /**
     * @return the default value in clear text
     */
    public String getDefaultValue() {
        String result = getRawDefaultValue();
        if (isSecure() && result != null) {
            try {
                result = CryptStringUtil.decrypt(result);
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot decrypt the default value of " + name, e);
            }
        }
        return result;
    }

    /**
     * @param clearValue the default in clear text; a secure one is encrypted before it is kept
     */
    public void setDefaultValue(String clearValue) {
        setDefaultValue(clearValue, isSecure());
    }

    /**
     * @param oldSecure whether the stored default is encrypted: the type before a type change
     */
    private void setDefaultValue(String clearValue, boolean oldSecure) {
        String oldRawDefault = getRawDefaultValue();
        String stored = clearValue;
        if (isSecure() && clearValue != null && !clearValue.isEmpty()) {
            try {
                stored = CryptStringUtil.encrypt(clearValue);
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot encrypt the default value of " + name, e);
            }
        }
        setRawDefaultValue(stored);
        if (propSheetDef != null && !sameClearValue(oldRawDefault, oldSecure, clearValue)) {
            PropDefDefaultValueListener.sendEvent(PropertyConfiguration.getInstance().getEventSender(),
                    propSheetDef, name, oldRawDefault, oldSecure);
        }
    }

    private static boolean sameClearValue(String oldRaw, boolean oldSecure, String clearValue) {
        String oldClear = oldRaw;
        if (oldSecure && oldRaw != null) {
            try {
                oldClear = CryptStringUtil.decrypt(oldRaw);
            }
            catch (GeneralSecurityException e) {
                oldClear = null;
            }
        }
        return (oldClear == null ? "" : oldClear).equals(clearValue == null ? "" : clearValue);
    }

    /**
     * @param stored the default as stored, already encrypted for a secure definition
     */
    public void setRawDefaultValue(String stored) {
        if (stored != null && stored.length() > MAX_VALUE_LENGTH) {
            this.longDefaultValue = stored;
            this.defaultValue = stored.substring(0, MAX_VALUE_LENGTH);
        }
        else {
            this.longDefaultValue = null;
            this.defaultValue = stored;
        }
        changed();
    }

    /**
     * @return a copy of the allowed values, in order
     */
    public List<PropDefAllowedValue> getAllowedValues() {
        return new ArrayList<PropDefAllowedValue>(allowedValues);
    }

    /**
     * @return the allowed values joined with ", ", for messages
     */
    public String getAllowedValueStrings() {
        StringBuilder result = new StringBuilder();
        for (PropDefAllowedValue allowedValue : allowedValues) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(allowedValue.getValue());
        }
        return result.toString();
    }

    public void addAllowedValue(String value, String label) {
        allowedValues.add(new PropDefAllowedValue(this, value, label, allowedValues.size()));
        changed();
    }

    public void removeAllowedValue(PropDefAllowedValue allowedValue) {
        if (allowedValues.remove(allowedValue)) {
            renumberAllowedValues();
            changed();
        }
    }

    public void removeAllAllowedValues() {
        allowedValues.clear();
        changed();
    }

    private void renumberAllowedValues() {
        int order = 0;
        for (Iterator<PropDefAllowedValue> i = allowedValues.iterator(); i.hasNext(); order++) {
            i.next().setDisplayOrder(order);
        }
    }

    /**
     * @return where an HTTP select type reads its choices from; null for other types
     */
    public HttpPropInfo getHttpPropInfo() {
        return httpPropInfo;
    }

    public void setHttpPropInfo(HttpPropInfo httpPropInfo) {
        this.httpPropInfo = httpPropInfo;
        changed();
    }

    /**
     * Whether the value (clear text) may be set for this definition: a required definition needs
     * a non-empty value; a non-empty value must match the pattern, if there is one, and for a
     * select type be one of the allowed values (each of its comma-separated parts for a
     * multi-select).
     */
    public boolean isValidValue(String value) {
        boolean result = true;
        if (value == null || value.isEmpty()) {
            result = !required;
        }
        else {
            if (pattern != null) {
                try {
                    result = Pattern.compile(pattern).matcher(value).matches();
                }
                catch (PatternSyntaxException e) {
                    result = false;
                }
            }
            if (result && type.hasAllowedValues()) {
                if (type.isMultiValued()) {
                    for (String part : value.split(MULTI_VALUE_SEPARATOR)) {
                        result = result && isAllowedValue(part.trim());
                    }
                }
                else {
                    result = isAllowedValue(value);
                }
            }
        }
        return result;
    }

    private boolean isAllowedValue(String value) {
        boolean result = false;
        for (PropDefAllowedValue allowedValue : allowedValues) {
            if (allowedValue.getValue().equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void changed() {
        if (propSheetDef != null && propSheetDef.isVersioned()) {
            propSheetDef.getPersistenceData().setDirty(true);
        }
    }

    /**
     * Used by the XML helper to give a definition read back its stored id.
     */
    public void restoreId(UUID id) {
        if (id != null) {
            this.id = id;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
