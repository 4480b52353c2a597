/*
 * Models one property sheet for the upgrade: a generated id, a name, a list of PropValue47
 * entries, a group handle, and references to its definition and its template, each kept either as
 * a UUID or as a handle string. Every setter marks the attached PersistenceData dirty.
 * PropSheetVCHelper47 fills the package-private fields directly when it reads XML and clears the
 * flag afterwards, and it writes each non-null reference field back out as an attribute.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PropSheet47 implements Persistent {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    private static final long serialVersionUID = -6676786342302221908L;
    public static final String PROP_SHEET_SEPARATOR = "/";

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private PersistenceData persistenceData = new PersistenceData(this, true);

    UUID id = IDGenerator.createID();
    String name;
    List<PropValue47> propValues = new ArrayList<PropValue47>();
    Handle propSheetGroupHandle;
    /**
     * The definition reference can be held in two forms, a handle string and a UUID, and toXML
     * writes whichever of them are non-null.
     */
    String propSheetDefHandleString;
    UUID propSheetDefId;
    String templateHandleString;
    UUID templatePropSheetId;
    
    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    /**
     * @return the id
     */
    public UUID getId() {
        return id;
    }
    
    /**
     * @param id
     *      the id to set
     */
    public void setId(UUID id) {
        this.id = id;
        persistenceData.setDirty(true);
    }

    /**
     * @param name
     *      the name to set
     */
    public void setName(String name) {
        this.name = name;
        persistenceData.setDirty(true);
    }

    public void addPropValue(PropValue47 propValue) {
        propValues.add(propValue);
        persistenceData.setDirty(true);
    }
    
    /**
     * 
     * @param propSheetDefId
     */
    public void setPropSheetDefId(UUID propSheetDefId) {
    	// Clearing the handle string leaves the UUID as the only form of the definition reference
    	// after this call. By contrast, setPropSheetDef leaves any earlier propSheetDefId in
    	// place.
    	this.propSheetDefHandleString = null;
        this.propSheetDefId = propSheetDefId;
        persistenceData.setDirty(true);
    }
    
    /**
     * 
     * @param propSheetDefHandle
     */
    public void setPropSheetDef(Handle propSheetDefHandle) {
        // Stores the handle's string form rather than the Handle itself, and a null handle throws
        // NullPointerException here.
        this.propSheetDefHandleString = propSheetDefHandle.toString();
        persistenceData.setDirty(true);
    }

    /**
     * 
     * @param propSheetGroupHandle
     */
    public void setPropSheetGroup(Handle propSheetGroupHandle) {
        this.propSheetGroupHandle = propSheetGroupHandle;
        persistenceData.setDirty(true);
    }
    
    /**
     * 
     *
     * @param templatePropSheetId
     */
    public void setTemplateId(UUID templatePropSheetId) {
    	// Follows the same rule as setPropSheetDefId: the UUID replaces any template handle
    	// string, while setTemplateHandle does not clear templatePropSheetId.
    	this.templateHandleString = null;
        this.templatePropSheetId = templatePropSheetId;
        persistenceData.setDirty(true);
    }

    /**
     * 
     * @param templatePropSheetHandle
     */
    public void setTemplateHandle(Handle templatePropSheetHandle) {
        this.templateHandleString = templatePropSheetHandle.toString();
        persistenceData.setDirty(true);
    }

    /**
     * 
     * @see com.torrotix.air.vc.Persistent#getPersistenceData()
     * @return
     */
    public PersistenceData getPersistenceData() {
        return this.persistenceData;
    }
}
