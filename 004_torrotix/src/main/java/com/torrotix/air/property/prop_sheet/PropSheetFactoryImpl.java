/*
 * Creates versioned sheets and reads sheets back through two sessions taken from the configuration
 * singleton on each call. Creation takes the sheet's path as given or builds it under the group,
 * saves the sheet, then adds it to the group. The definition and template overloads first create a
 * bare sheet the same way, then set its definition or template and finally its values. Handle and
 * path reads drop any result that is not a sheet, and reads by id go through Hibernate.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps versioned sheets in the versioned configuration of {@link PropertyConfiguration}'s
 * repository, through the current thread's session, and reads database sheets through its
 * Hibernate session.
 */
public class PropSheetFactoryImpl implements PropSheetFactory {

    @Override
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, String name) {
        PropSheet result = new PropSheet();
        // The flag is set first because later setters on a versioned sheet mark it dirty, and
        // setPropSheetDef stores a database definition by id only when the sheet is versioned.
        result.versioned = true;
        result.name = name;
        result.getPersistenceData().setPath(getPath(path, group, result.getId()));
        if (group != null) {
            // Version -1 makes the handle follow the group's latest version, as setTemplate does
            // for an unfixed template.
            result.propSheetGroupHandle = new Handle(group.getPersistenceData().getPath(), Integer.valueOf(-1));
        }
        getSession().saveOrUpdate(result);
        if (group != null) {
            group.addPropSheet(result);
        }
        return result;
    }

    @Override
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheetDef def,
            Map<String, String> values) {
        PropSheet result = createVersionedPropSheet(path, group, def.getName());
        // The definition is set before the values so that each new value takes its secure flag
        // from the definition's property of that name.
        result.setPropSheetDef(def);
        if (values != null) {
            result.setPropValues(values);
        }
        return result;
    }

    @Override
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheet template,
            Map<String, String> values) {
        PropSheet result = createVersionedPropSheet(path, group, template.getName());
        result.setTemplate(template);
        // The template's definition is copied so the sheet follows it directly, not only through
        // the template.
        PropSheetDef def = template.getPropSheetDef();
        if (def != null) {
            result.setPropSheetDef(def);
        }
        if (values != null) {
            result.setPropValues(values);
        }
        return result;
    }

    /**
     * @return the given path, or else the path of a sheet in the group:
     *         GROUP_PATH/propSheets/SHEET_ID (a sheet's name may be null)
     */
    static String getPath(String path, PropSheetGroup group, UUID id) {
        String result = path;
        if (result == null) {
            if (group == null) {
                throw new IllegalArgumentException("A versioned property sheet needs a path or a group");
            }
            // For example, a group at path "/g" gives "/g/propSheets/" followed by the new sheet's
            // id.
            result = group.getPersistenceData().getPath() + PropSheet.PROP_SHEET_SEPARATOR + "propSheets"
                + PropSheet.PROP_SHEET_SEPARATOR + id;
        }
        return result;
    }

    @Override
    public PropSheet getPropSheetForHandle(Handle handle) {
        Persistent result = getSession().restore(handle);
        // The session may restore some other persistent type for the handle, and that comes back
        // as null here.
        return result instanceof PropSheet ? (PropSheet) result : null;
    }

    @Override
    public Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        Map<Handle, PropSheet> result = new LinkedHashMap<Handle, PropSheet>();
        for (Handle handle : handles) {
            PropSheet propSheet = getPropSheetForHandle(handle);
            if (propSheet != null) {
                result.put(handle, propSheet);
            }
        }
        return result;
    }

    @Override
    public List<PropSheet> getPropSheetsForHandles(Collection<Handle> handles) {
        // The map keeps the order of the handles, so this list has that order too.
        return new ArrayList<PropSheet>(restoreWithHandlesIntoMap(handles).values());
    }

    @Override
    public List<PropSheet> getPropSheetsForPaths(List<String> paths, boolean ignoreDeleted) {
        List<PropSheet> result = new ArrayList<PropSheet>();
        Session session = getSession();
        for (String path : paths) {
            // The flag is inverted, so ignoreDeleted=true passes false to the session.
            Persistent persistent = session.readLatestWithPath(path, !ignoreDeleted);
            if (persistent instanceof PropSheet) {
                result.add((PropSheet) persistent);
            }
        }
        return result;
    }

    @Override
    public PropSheet getPropSheetForId(UUID id) {
        // Hibernate's get returns null when no row has the id, and that null passes through the
        // cast.
        return (PropSheet) PropertyConfiguration.getInstance().getHibernateSession().get(PropSheet.class, id);
    }

    protected Session getSession() {
        return PropertyConfiguration.getInstance().getVCSession();
    }
}
