package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A versioned set of property sheets and sheet definitions that belong to one owner, such as a
 * component's version or a resource; they are kept by handle (their latest versions) and read
 * when asked for. Sheets and definitions in a group are told apart by name.
 */
public class PropSheetGroup implements Persistent {

    private static final long serialVersionUID = 1L;

    private final PersistenceData persistenceData = new PersistenceData(this, true);

    UUID id = IDGenerator.createID();
    Set<Handle> propSheetHandles = new LinkedHashSet<Handle>();
    Set<Handle> propSheetDefHandles = new LinkedHashSet<Handle>();

    public PropSheetGroup() {
    }

    public UUID getId() {
        return id;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public void addPropSheet(PropSheet propSheet) {
        if (propSheetHandles.add(latest(propSheet.getPersistenceData()))) {
            persistenceData.setDirty(true);
        }
    }

    public void addPropSheetDef(PropSheetDef propSheetDef) {
        if (propSheetDefHandles.add(latest(propSheetDef.getPersistenceData()))) {
            persistenceData.setDirty(true);
        }
    }

    private static Handle latest(PersistenceData data) {
        if (data.getPath() == null) {
            throw new IllegalArgumentException("Only versioned objects can be added to a group");
        }
        return new Handle(data.getPath(), Integer.valueOf(-1));
    }

    /**
     * @return the group's sheets that exist, in the order they were added
     */
    public Set<PropSheet> getPropSheetSet() {
        Set<PropSheet> result = new LinkedHashSet<PropSheet>();
        for (Handle handle : propSheetHandles) {
            PropSheet propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
            if (propSheet != null && !propSheet.getPersistenceData().isDeleted()) {
                result.add(propSheet);
            }
        }
        return result;
    }

    /**
     * @return the group's definitions that exist, in the order they were added
     */
    public Set<PropSheetDef> getPropSheetDefSet() {
        Set<PropSheetDef> result = new LinkedHashSet<PropSheetDef>();
        for (Handle handle : propSheetDefHandles) {
            PropSheetDef def = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
            if (def != null && !def.getPersistenceData().isDeleted()) {
                result.add(def);
            }
        }
        return result;
    }

    /**
     * @return the group's sheet of that name, null if none
     */
    public PropSheet getPropSheet(String name) {
        PropSheet result = null;
        for (PropSheet propSheet : getPropSheetSet()) {
            if (name.equals(propSheet.getName())) {
                result = propSheet;
                break;
            }
        }
        return result;
    }

    /**
     * @return the group's sheet that follows the definition, null if none
     */
    public PropSheet getPropSheet(PropSheetDef def) {
        PropSheet result = null;
        for (PropSheet propSheet : getPropSheetSet()) {
            if (follows(propSheet, def)) {
                result = propSheet;
                break;
            }
        }
        return result;
    }

    private static boolean follows(PropSheet propSheet, PropSheetDef def) {
        boolean result;
        if (def.isVersioned()) {
            Handle handle = propSheet.getPropSheetDefHandle();
            result = handle != null && handle.getPath().equals(def.getPersistenceData().getPath());
        }
        else {
            result = def.getId().equals(propSheet.getPropSheetDefId());
        }
        return result;
    }

    /**
     * @return the group's definition of that name, null if none
     */
    public PropSheetDef getPropSheetDef(String name) {
        PropSheetDef result = null;
        for (PropSheetDef def : getPropSheetDefSet()) {
            if (name.equals(def.getName())) {
                result = def;
                break;
            }
        }
        return result;
    }

    /**
     * Deletes the group's sheet of that name and takes it out of the group.
     */
    public void removePropSheet(String name) {
        PropSheet propSheet = getPropSheet(name);
        if (propSheet != null) {
            String path = propSheet.getPersistenceData().getPath();
            for (Iterator<Handle> i = propSheetHandles.iterator(); i.hasNext();) {
                if (i.next().getPath().equals(path)) {
                    i.remove();
                }
            }
            propSheet.getPersistenceData().setDeleted(true);
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String toString() {
        return persistenceData.getPath();
    }
}
