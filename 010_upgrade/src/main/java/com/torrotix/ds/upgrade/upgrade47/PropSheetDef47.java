/*
 * Models a property sheet definition for the upgrade: an id, a name, a description, an ordered
 * list of PropDef47 entries, an optional group handle, and the sheets that refer to it, tracked
 * both as UUIDs and as PropSheetHandle values. PropSheetDefVCHelper47 reads these package-private
 * fields directly to build XML. Only addPropDef raises the dirty flag; the name and description
 * setters assign without touching it.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PropSheetDef47 implements Persistent {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    private static final long serialVersionUID = 415302221908L;

    private PersistenceData persistenceData = new PersistenceData(this, true);

    UUID id = IDGenerator.createID();
    String name;
    String description;
    List<PropDef47> propDefs = new ArrayList<PropDef47>();
    Handle propSheetGroupHandle;
    String templateHandleString;
    UUID templatePropSheetDefId;
    /**
     * Two hash sets hold the referring sheets, so duplicates collapse. Their iteration order, and
     * with it the order of references in the XML, is not fixed.
     */
    Set<UUID> propSheetIds = new HashSet<UUID>();
    Set<PropSheetHandle> propSheetHandles = new HashSet<PropSheetHandle>();
    
    /**
     * @return the id
     */
    public UUID getId() {
        return id;
    }
    
    /**
     * @param name
     *      the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @param description
     *      the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @param propDef
     */
    public void addPropDef(PropDef47 propDef) {
        propDefs.add(propDef);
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
