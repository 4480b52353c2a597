package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates versioned property sheet definitions and reads definitions back.
 */
public interface PropSheetDefFactory {

    /**
     * Creates a versioned definition and saves it in the current session. With a group, the
     * definition is added to it, and with no path it is stored below the group's path under its
     * id.
     */
    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name);

    /**
     * @return the version the handle names, null if there is none
     */
    public PropSheetDef getPropSheetDefForHandle(Handle handle);

    /**
     * @return the versions the handles name, by handle; handles naming nothing are left out
     */
    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles);

    /**
     * @return the database definition with the id, null if there is none
     */
    public PropSheetDef getPropSheetDefForId(UUID id);

    /**
     * @return the database definitions with the ids, by id; ids naming nothing are left out
     */
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids);

    /**
     * @return the latest versions of the definitions at the paths, deleted ones left out if asked
     */
    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean ignoreDeleted);

    /**
     * Adds to the target copies of the source's property definitions (its template's included),
     * replacing the target's own ones of the same names.
     */
    public void copyPropDefsFromAndToPropSheetDef(PropSheetDef source, PropSheetDef target);
}
