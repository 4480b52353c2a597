package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates versioned property sheets and reads property sheets back.
 */
public interface PropSheetFactory {

    /**
     * Creates a versioned sheet and saves it in the current session. With a group, the sheet is
     * added to it, and with no path it is stored below the group's path under its id.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, String name);

    /**
     * Creates a versioned sheet, as {@link #createVersionedPropSheet(String, PropSheetGroup, String)},
     * that follows the definition (named after it) and holds the given values.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheetDef def,
            Map<String, String> values);

    /**
     * Creates a versioned sheet, as {@link #createVersionedPropSheet(String, PropSheetGroup, String)},
     * that takes on the template sheet's values and follows its definition (named after the
     * template) and holds the given values.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheet template,
            Map<String, String> values);

    /**
     * @return the version the handle names, null if there is none
     */
    public PropSheet getPropSheetForHandle(Handle handle);

    /**
     * @return the versions the handles name, by handle; handles naming nothing are left out
     */
    public Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles);

    /**
     * @return the versions the handles name; handles naming nothing are left out
     */
    public List<PropSheet> getPropSheetsForHandles(Collection<Handle> handles);

    /**
     * @return the latest versions of the sheets at the paths, deleted ones left out if asked
     */
    public List<PropSheet> getPropSheetsForPaths(List<String> paths, boolean ignoreDeleted);

    /**
     * @return the database sheet with the id, null if there is none
     */
    public PropSheet getPropSheetForId(UUID id);
}
