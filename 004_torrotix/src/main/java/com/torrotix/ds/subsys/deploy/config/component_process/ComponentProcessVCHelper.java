/*
 * Converts component processes to and from XML elements, and subclasses pick the element name and
 * the concrete process type through createNewInstance. toObject reads the id and name first and
 * builds the instance from them. It then fills the scalar fields from attributes and decodes the
 * nested activity graph and property sheet definition child elements, each with its own helper.
 * Resolve-URL updates run on the result before the dirty flag is cleared. toXML writes the same
 * attributes, leaving out optional ones that are null, and appends the graph and the sheet
 * definition as children.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ComponentProcessVCHelper<T extends AbstractComponentProcess> extends XMLVCHelper<T> {
    /**
     * These attribute names are shared by toObject and toXML, so changing a value changes the
     * stored XML format on both sides at once.
     */
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String COMPONENT_ID_ATTRIBUTE = "componentId";
    public static final String COMPONENT_TEMPLATE_ID_ATTRIBUTE = "componentTemplateId";
    public static final String ACTIVITY_GRAPH_ID_ATTRIBUTE = "activityGraphId";
    public static final String ACTIVITY_GRAPH_VERSION_ATTRIBUTE = "activityGraphVersion";
    public static final String ACTIVE_ATTRIBUTE = "active";
    public static final String TAKES_VERSION_ATTRIBUTE = "takesVersion";
    public static final String REQUIRED_ROLE_ID_ATTRIBUTE = "requiredRoleId";
    public static final String CHANGE_TYPE_ATTRIBUTE = "changeType";
    public static final String CONFIG_CHANGE_TYPE_ATTRIBUTE = "configChangeType";
    public static final String STATUS_NAME_ATTRIBUTE = "statusName";
    public static final String DEFAULT_WORKING_DIR_ATTRIBUTE = "defaultWorkingDir";

    @Override
    public T toObject(Element elem) {
        String idStr = elem.getAttribute(ID_ATTRIBUTE);
        // UUID.fromString throws IllegalArgumentException when the id is malformed or missing,
        // because getAttribute returns an empty string for an absent attribute.
        UUID id = UUID.fromString(idStr);
        String name = elem.getAttribute(NAME_ATTRIBUTE);
        // The subclass decides the concrete type; for example, DraftComponentProcessVCHelper
        // yields a DraftComponentProcess.
        T process = createNewInstance(id, name);

        process.setDescription(elem.getAttribute(DESCRIPTION_ATTRIBUTE));
        process.defaultWorkingDir = elem.getAttribute(DEFAULT_WORKING_DIR_ATTRIBUTE);

        // required role id
        String requiredRoleId = elem.getAttribute(REQUIRED_ROLE_ID_ATTRIBUTE);
        // An absent or empty requiredRoleId attribute is stored as null rather than as an empty
        // string.
        process.requiredRoleId = null;
        if (!StringUtils.isEmpty(requiredRoleId)) {
            process.requiredRoleId = requiredRoleId;
        }

        // parent ids
        if (elem.hasAttribute(COMPONENT_ID_ATTRIBUTE)) {
            // Only attributes that are present are read, so an id that toXML left out because it
            // was null stays null here.
            process.componentId = getUUIDAttribute(elem, COMPONENT_ID_ATTRIBUTE);
        }
        if (elem.hasAttribute(COMPONENT_TEMPLATE_ID_ATTRIBUTE)) {
            process.componentTemplateId = getUUIDAttribute(elem, COMPONENT_TEMPLATE_ID_ATTRIBUTE);
        }

        process.active = getBooleanAttribute(elem, ACTIVE_ATTRIBUTE);
        process.takesVersion = getBooleanAttribute(elem, TAKES_VERSION_ATTRIBUTE);
        // version change type
        process.versionChangeType = null;
        String changeTypeString = elem.getAttribute(CHANGE_TYPE_ATTRIBUTE);
        if (!StringUtils.isEmpty(changeTypeString)) {
            // valueOf throws IllegalArgumentException unless the text is exactly the name of a
            // ChangeType constant.
            process.versionChangeType = InventoryChange.ChangeType.valueOf(changeTypeString);
        }
        process.statusName = elem.getAttribute(STATUS_NAME_ATTRIBUTE);
        // config change type
        process.configChangeType = null;
        String configChangeTypeString = elem.getAttribute(CONFIG_CHANGE_TYPE_ATTRIBUTE);
        if (!StringUtils.isEmpty(configChangeTypeString)) {
            process.configChangeType = InventoryChange.ChangeType.valueOf(configChangeTypeString);
        }
        else if (InventoryChange.ChangeType.ADD.equals(process.versionChangeType)) {
            // With no configChangeType attribute, a version change type of ADD implies a config
            // change type of ADD; any other version type leaves it null.
            process.configChangeType = InventoryChange.ChangeType.ADD;
        }

        // grab the activity graph tree
        ActivityGraphVCHelper helper = new ActivityGraphVCHelper();
        Element graphElem = getVCDOMFactory().getFirstChild(elem, helper.getObjectElementName());
        // The graph is set and linked back to this process before
        // updateManualOrApprovalTaskResolveUrl runs, since that call is handed the process rather
        // than the graph.
        process.setActivityGraph(helper.toObject(graphElem));
        ((VersionedActivityGraph) process.getActivityGraph()).setProcess(process);

        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(process, false);

        // grab the prop sheet definition
        PropSheetDefVCHelper psdHelper = new PropSheetDefVCHelper();
        String psdName = psdHelper.getObjectElementName();
        // The sheet definition is found the same way, as the first child element named by
        // PropSheetDefVCHelper.
        Element psdElem = getVCDOMFactory().getFirstChild(elem, psdName);
        process.setPropSheetDef(psdHelper.toObject(psdElem));

        // Updates any existing resolve properties
        new HttpUpdateUtil().updatePropDefResolveUrl(process, "component");
        // This runs last, after every setter and URL update above, so a freshly read process
        // starts out unmodified.
        process.getPersistenceData().setDirty(false);

        return process;
    }

    @Override
    public Element toXML(T process, Document doc) {
        // The element name comes from the subclass, such as draftComponentProcess or
        // componentProcess.
        Element element = doc.createElement(getObjectElementName());

        element.setAttribute(ID_ATTRIBUTE, process.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, process.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, process.getDescription());
        element.setAttribute(DEFAULT_WORKING_DIR_ATTRIBUTE, process.defaultWorkingDir);
        element.setAttribute(REQUIRED_ROLE_ID_ATTRIBUTE, process.getRequiredRoleId());
        // Parent ids are written only when set, which matches the hasAttribute checks in toObject.
        if (process.componentId != null) {
            element.setAttribute(COMPONENT_ID_ATTRIBUTE, process.componentId.toString());
        }
        if (process.componentTemplateId != null) {
            element.setAttribute(COMPONENT_TEMPLATE_ID_ATTRIBUTE, process.componentTemplateId.toString());
        }
        // These are always written as the text true or false.
        element.setAttribute(ACTIVE_ATTRIBUTE, Boolean.toString(process.active.booleanValue()));
        element.setAttribute(TAKES_VERSION_ATTRIBUTE, Boolean.toString(process.takesVersion.booleanValue()));
        // Change types are left out when null, and toObject turns a missing one back into null.
        if (process.versionChangeType != null) {
            element.setAttribute(CHANGE_TYPE_ATTRIBUTE, process.versionChangeType.toString());
        }
        // A null statusName is left out, but toObject then reads it back as an empty string, not
        // null.
        if (process.statusName != null) {
            element.setAttribute(STATUS_NAME_ATTRIBUTE, process.statusName);
        }
        if (process.configChangeType != null) {
            element.setAttribute(CONFIG_CHANGE_TYPE_ATTRIBUTE, process.configChangeType.toString());
        }

        // save the activity graph tree
        ActivityGraphVCHelper helper = new ActivityGraphVCHelper();
        // The child order here is graph then sheet definition, but toObject looks each one up by
        // element name.
        Element graphElem = helper.toXML((VersionedActivityGraph) process.getActivityGraph(), doc);
        element.appendChild(graphElem);

        // save the prop sheet definition
        PropSheetDefVCHelper psdHelper = new PropSheetDefVCHelper();
        Element psdElem = psdHelper.toXML(process.getPropSheetDef(), doc);
        element.appendChild(psdElem);

        return element;
    }

    /**
     * This hook builds the concrete process from the id and name that toObject has already parsed.
     */
    protected abstract T createNewInstance(UUID id, String name);

    /**
     * The factory is looked up again on each call instead of being kept in a field.
     */
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
