/*
 * Models a property sheet group for the upgrade: a generated id plus two sets of handles, one for
 * member sheets and one for member sheet definitions. Each add method inserts into its set and
 * raises the dirty flag on the attached PersistenceData. PropSheetGroupVCHelper47 reads the
 * package-private sets directly to write XML.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PropSheetGroup47  implements Persistent {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    private static final long serialVersionUID = -6676786342302221908L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private PersistenceData persistenceData = new PersistenceData(this, true);

    UUID id = IDGenerator.createID();
    /**
     * These are hash sets, so adding a handle already present by Handle's equals leaves the set
     * unchanged but still marks the group dirty. Output order follows hash iteration, not
     * insertion order.
     */
    Set<Handle> propSheetHandles = new HashSet<Handle>();
    Set<Handle> propSheetDefHandles = new HashSet<Handle>();
    
    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    public UUID getId() {
        return this.id;
    }
    
    /**
     * @param propSheetHandle
     *            prop sheet handle
     */
    public void addPropSheet(Handle propSheetHandle) {
        this.propSheetHandles.add(propSheetHandle);
        persistenceData.setDirty(true);
    }

    /**
     * @param propSheetDefHandle
     *            prop sheet def handle
     */
    public void addPropSheetDef(Handle propSheetDefHandle) {
        this.propSheetDefHandles.add(propSheetDefHandle);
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
