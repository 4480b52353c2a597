/*
 * Holds one property definition for the version-47 upgrade: a generated id, name, description,
 * type, label, default value and required/hidden flags. Each field is set through a plain setter
 * and read directly by PropDefVCHelper47 when it writes XML. Only setDefaultValue does more than
 * assign.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

public final class PropDef47 {

    public static enum PropDefType {

        TEXT,
        TEXTAREA,
        CHECKBOX ,
        SELECT,
        MULTI_SELECT,
        SECURE,
        PROP_SHEET_REF;
        
        /**
         * MULTI_SELECT is the only multi-valued type, and SELECT and MULTI_SELECT are the only
         * types that carry allowed values.
         */
        public boolean isMultiValued() {
            return MULTI_SELECT.equals(this);
        }
        
        public boolean hasAllowedValues() {
            return MULTI_SELECT.equals(this) || SELECT.equals(this);
        }
    }
	
	protected UUID id = IDGenerator.createID();
	protected String name = null;
	protected String description = null;
	protected PropDefType type = PropDefType.TEXT;
	protected String label = null;
	protected String defaultValue = null;
	/**
	 * Non-null only while the default value is longer than 4000 characters.
	 */
	String longDefaultValue;
	protected Boolean required = false;
	protected Boolean hidden = false;
	
	public void setName(String name) {
        this.name = name;
    }
	
	public void setDescription(String description) {
        this.description = description;
    }
	
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * A 4500-character value leaves its first 4000 characters in defaultValue and all 4500 in
     * longDefaultValue. A value of exactly 4000 takes the else branch and clears longDefaultValue,
     * and null changes neither field.
     */
    public void setDefaultValue(String defaultValue) {
        if (defaultValue != null) {
            if (defaultValue.length() > 4000) {
                this.longDefaultValue = defaultValue;
                this.defaultValue = defaultValue.substring(0, 4000);
            }
            else {
                this.longDefaultValue = null;
                this.defaultValue = defaultValue;
            }
        }
    }
    
    public void setRequired(boolean required) {
        this.required = required;
    }
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public void setType(PropDefType type) {
        this.type = type;
    }
}
