/*
 * Holds one property value of a sheet: an id, a name, a value with an overflow copy, a
 * description, a secure flag and a back-reference to the owning PropSheet47.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

public class PropValue47 {

    UUID id = IDGenerator.createID();
    String name;
    String value;
    String longValue;
    String description;
    Boolean secure = false;
    PropSheet47 propSheet;

	/**
	 * @param name
	 */
	public PropValue47(String name) {
	    this.name = name;
	}
	
    /**
     * @param value
     *      the value to set
     */
    public void setValue(String value) {
        // Uses the same 4000-character split as PropDef47.setDefaultValue: a 5000-character value
        // keeps 4000 characters in value and all 5000 in longValue. Null leaves both fields
        // unchanged.
        if (value != null) {
            if (value.length() > 4000) {
                this.longValue = value;
                this.value = value.substring(0, 4000);
            }
            else {
                this.longValue = null;
                this.value = value;
            }
        }
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

	/**
	 * @param secure
	 *            the secure to set
	 */
	public void setSecure(Boolean secure) {
	    this.secure = secure;
	}
}
