/*
 * Creates, looks up and serializes versioned property sheet groups, always going through the VC
 * session that PropertyConfiguration hands out. Creating sets the group's path and saves it.
 * Lookup by handle, by id or by path restores objects from that session and keeps only those that
 * are PropSheetGroup instances, returning null or skipping the rest. The nested helper turns a
 * group into an element holding its id and the handles of its sheets and definitions, and turns
 * that element back into a group. The handles are read back exactly as they were written.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates and reads versioned property sheet groups through the current thread's session of
 * {@link PropertyConfiguration}'s repository.
 */
public class PropSheetGroupFactory {

    /**
     * Creates a group at the path and saves it in the current session.
     */
    public PropSheetGroup createVersionedPropSheetGroup(String path) {
        PropSheetGroup result = new PropSheetGroup();
        // The path is set before saveOrUpdate so that the session receives the group with its path
        // already in place; toString also prints this path.
        result.getPersistenceData().setPath(path);
        getSession().saveOrUpdate(result);
        return result;
    }

    /**
     * @return the version the handle names, null if there is none
     */
    public PropSheetGroup getPropSheetGroupForHandle(Handle handle) {
        Persistent result = getSession().restore(handle);
        // A null result from restore, or an object of another class, both give null rather than a
        // ClassCastException.
        return result instanceof PropSheetGroup ? (PropSheetGroup) result : null;
    }

    /**
     * @return the latest version, not deleted, of the group with the id, null if there is none
     */
    public PropSheetGroup getPropSheetGroupForId(UUID id) {
        PropSheetGroup result = null;
        // This scans every group the session returns for the pattern "%" and stops at the first
        // whose id matches, so the cost grows with the number of groups. A null id throws
        // NullPointerException as soon as one group is seen.
        for (PropSheetGroup group : getSession().restoreAllLikePath(PropSheetGroup.class, "%", false)) {
            if (id.equals(group.getId())) {
                result = group;
                break;
            }
        }
        return result;
    }

    /**
     * @return the latest versions of the groups at the paths, deleted ones left out if asked
     */
    public List<PropSheetGroup> getPropSheetGroupsForPaths(List<String> paths, boolean ignoreDeleted) {
        List<PropSheetGroup> result = new ArrayList<PropSheetGroup>();
        Session session = getSession();
        for (String path : paths) {
            // The session is fetched once before the loop, so every path is read through the same
            // session.
            Persistent persistent = session.readLatestWithPath(path, !ignoreDeleted);
            // A path that yields nothing, or an object other than a group, is skipped. The list
            // can therefore be shorter than paths, but it keeps their order.
            if (persistent instanceof PropSheetGroup) {
                result.add((PropSheetGroup) persistent);
            }
        }
        return result;
    }

    private Session getSession() {
        // The session is looked up on each call instead of being held in a field, so the factory
        // always uses whatever session the configuration gives at that moment.
        return PropertyConfiguration.getInstance().getVCSession();
    }

    /**
     * The XML of a group: its id and the handles of its sheets and definitions.
     */
    public static class PropSheetGroupVCHelper extends XMLVCHelper<PropSheetGroup> {

        /**
         * toObject and toXML share these names. Renaming one changes the format, and groups
         * already stored under the old name would no longer be read.
         */
        public static final String PROP_SHEET_GROUP_ELEMENT = "propSheetGroup";
        public static final String PROP_SHEET_GROUPS_ELEMENT = "propSheetGroups";
        public static final String ID_ATTRIBUTE = "id";
        public static final String PROP_SHEETS_ELEMENT = "propSheets";
        public static final String PROP_SHEET_ELEMENT = "propSheet";
        public static final String PROP_SHEET_HANDLE_ATTRIBUTE = "propSheetHandle";
        public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
        public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
        public static final String PROP_SHEET_DEF_HANDLE_ATTRIBUTE = "propSheetDefHandle";

        @Override
        public PropSheetGroup toObject(Element element) {
            PropSheetGroup result = new PropSheetGroup();
            // The new group's generated id is replaced by the stored one, so the group keeps the
            // same identity across reads.
            result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
            Element sheets = DOMUtils.getFirstChild(element, PROP_SHEETS_ELEMENT);
            // A missing propSheets or propSheetDefs element is allowed and leaves that set empty,
            // although toXML always writes both.
            if (sheets != null) {
                for (Element sheet : DOMUtils.getChildElementList(sheets, PROP_SHEET_ELEMENT)) {
                    // The handles go straight into the field, as written. They are not passed
                    // through addPropSheet, which takes a sheet rather than a handle and would set
                    // the dirty flag.
                    result.propSheetHandles.add(PropSheetVCHelper.getHandleAttribute(sheet, PROP_SHEET_HANDLE_ATTRIBUTE));
                }
            }
            Element defs = DOMUtils.getFirstChild(element, PROP_SHEET_DEFS_ELEMENT);
            if (defs != null) {
                for (Element def : DOMUtils.getChildElementList(defs, PROP_SHEET_DEF_ELEMENT)) {
                    result.propSheetDefHandles.add(PropSheetVCHelper.getHandleAttribute(def, PROP_SHEET_DEF_HANDLE_ATTRIBUTE));
                }
            }
            // The flag is cleared last, after the fields are filled, so a group that was only read
            // back counts as unchanged.
            result.getPersistenceData().setDirty(false);
            return result;
        }

        @Override
        public Element toXML(PropSheetGroup object, Document doc) {
            Element element = doc.createElement(getObjectElementName());
            // A group with a null id throws NullPointerException here.
            element.setAttribute(ID_ATTRIBUTE, object.id.toString());
            Element sheets = doc.createElement(PROP_SHEETS_ELEMENT);
            // The sets are LinkedHashSets, so the handles are written in the order they were
            // added, and toObject reads them back in that same order.
            for (Handle handle : object.propSheetHandles) {
                Element sheet = doc.createElement(PROP_SHEET_ELEMENT);
                sheet.setAttribute(PROP_SHEET_HANDLE_ATTRIBUTE, handle.toString());
                sheets.appendChild(sheet);
            }
            element.appendChild(sheets);
            Element defs = doc.createElement(PROP_SHEET_DEFS_ELEMENT);
            for (Handle handle : object.propSheetDefHandles) {
                Element def = doc.createElement(PROP_SHEET_DEF_ELEMENT);
                def.setAttribute(PROP_SHEET_DEF_HANDLE_ATTRIBUTE, handle.toString());
                defs.appendChild(def);
            }
            element.appendChild(defs);
            return element;
        }

        @Override
        public String getObjectElementName() {
            // toXML names each group's element through this method, not through the constant, so
            // overriding it changes the element that is written.
            return PROP_SHEET_GROUP_ELEMENT;
        }

        @Override
        public String getObjectCollectionElementName() {
            return PROP_SHEET_GROUPS_ELEMENT;
        }

        @Override
        public Class<PropSheetGroup> getPersistentClass() {
            return PropSheetGroup.class;
        }
    }
}
