/*
 * Creates and loads property sheet definitions. Path and handle lookups go to the version-control
 * session and id lookups go to the Hibernate session, both fetched from the PropertyConfiguration
 * singleton on each call. createVersionedPropSheetDef picks a path, saves the new definition and
 * then attaches it to its group. The bulk readers skip anything not found or of another type.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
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
 * Keeps versioned definitions in the versioned configuration of {@link PropertyConfiguration}'s
 * repository, through the current thread's session, and reads database definitions through its
 * Hibernate session.
 */
public class PropSheetDefFactoryImpl implements PropSheetDefFactory {

    /** Ids asked for in one query. */
    private static final int ID_BATCH = 500;

    @Override
    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name) {
        PropSheetDef result = new PropSheetDef(name);
        // Flagged versioned at once, so changed() marks this definition dirty from now on and
        // toString reports its path.
        result.versioned = true;
        String resultPath = path;
        // An explicit path wins even when a group is also given; without a path the group is
        // needed to build one.
        if (resultPath == null) {
            if (group == null) {
                throw new IllegalArgumentException("A versioned property sheet definition needs a path or a group");
            }
            // GROUP_PATH/propSheetDefs/DEF_ID: a definition's name may be null
            resultPath = group.getPersistenceData().getPath() + PropSheet.PROP_SHEET_SEPARATOR + "propSheetDefs"
                + PropSheet.PROP_SHEET_SEPARATOR + result.getId();
        }
        // Set before saveOrUpdate so that the save happens at the chosen path.
        result.getPersistenceData().setPath(resultPath);
        if (group != null) {
            // Version -1 is the same form that PropSheetDef.setTemplate uses to follow the latest
            // version, not a fixed one.
            result.propSheetGroupHandle = new Handle(group.getPersistenceData().getPath(), Integer.valueOf(-1));
        }
        PropertyConfiguration.getInstance().getVCSession().saveOrUpdate(result);
        if (group != null) {
            group.addPropSheetDef(result);
        }
        return result;
    }

    @Override
    public PropSheetDef getPropSheetDefForHandle(Handle handle) {
        Persistent result = PropertyConfiguration.getInstance().getVCSession().restore(handle);
        // A null result, or an object of another kind, counts as not found.
        return result instanceof PropSheetDef ? (PropSheetDef) result : null;
    }

    @Override
    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        // The LinkedHashMap keeps the input order; duplicate handles collapse into one entry.
        Map<Handle, PropSheetDef> result = new LinkedHashMap<Handle, PropSheetDef>();
        for (Handle handle : handles) {
            PropSheetDef def = getPropSheetDefForHandle(handle);
            if (def != null) {
                result.put(handle, def);
            }
        }
        return result;
    }

    @Override
    public PropSheetDef getPropSheetDefForId(UUID id) {
        return (PropSheetDef) PropertyConfiguration.getInstance().getHibernateSession()
                .get(PropSheetDef.class, id);
    }

    @Override
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids) {
        Map<UUID, PropSheetDef> result = new LinkedHashMap<UUID, PropSheetDef>();
        // Queries ids in slices of at most ID_BATCH. For example, 1200 ids run three queries over
        // 0–499, 500–999 and 1000–1199. An empty list runs no query and returns an empty map.
        for (int start = 0; start < ids.size(); start += ID_BATCH) {
            List<UUID> batch = ids.subList(start, Math.min(ids.size(), start + ID_BATCH));
            @SuppressWarnings("unchecked")
            List<PropSheetDef> defs = PropertyConfiguration.getInstance().getHibernateSession()
                    .createQuery("from PropSheetDef d where d.id in (:ids)")
                    .setParameterList("ids", batch)
                    .list();
            for (PropSheetDef def : defs) {
                // Entries are keyed by each found definition's own id, so ids that match no row
                // simply do not appear.
                result.put(def.getId(), def);
            }
        }
        return result;
    }

    @Override
    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean ignoreDeleted) {
        List<PropSheetDef> result = new ArrayList<PropSheetDef>();
        Session session = PropertyConfiguration.getInstance().getVCSession();
        for (String path : paths) {
            // The flag passed is the opposite of ignoreDeleted. Null or non-definition results are
            // skipped, so the list can be shorter than paths.
            Persistent persistent = session.readLatestWithPath(path, !ignoreDeleted);
            if (persistent instanceof PropSheetDef) {
                result.add((PropSheetDef) persistent);
            }
        }
        return result;
    }

    @Override
    public void copyPropDefsFromAndToPropSheetDef(PropSheetDef source, PropSheetDef target) {
        // The merged list lets the source's own definitions shadow its template's before copying,
        // and addPropDef replaces a target definition that has the same name.
        for (PropDef propDef : source.getPropDefList()) {
            target.addPropDef(new PropDef(target, propDef));
        }
    }
}
