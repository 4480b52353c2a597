/*
 * Converts ApplicationProcess objects to and from XML DOM elements for versioned storage. toObject
 * builds the process from its id and name and delegates to setApplicationProcessFromXML. That
 * method fills the scalar fields, applies defaults when attributes are absent, parses version
 * presets, and hands the nested activity graph and property sheet definition to their own helpers.
 * toXML mirrors this through setXMLFromApplicationProcess. Both set methods are public, so a
 * caller can fill an existing object or element directly. Child elements are found through the
 * VCDOMFactory from FactoryLookup.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationProcessVCHelper 
extends XMLVCHelper<ApplicationProcess> {
    
    
    public final static String APPLICATION_PROCESS_ELEMENT = "applicationProcess";
    public final static String APPLICATION_PROCESSES_ELEMENT = "applicationProcesses";

    public final static String ID_ATTRIBUTE = "id";
    public final static String NAME_ATTRIBUTE = "name";
    public final static String DESCRIPTION_ATTRIBUTE = "description";
    public final static String APPLICATION_ID_ATTRIBUTE = "applicationId";
    public final static String APPLICATION_TEMPLATE_ID_ATTRIBUTE = "applicationTemplateId";
    public final static String ACTIVITY_GRAPH_ID_ATTRIBUTE = "activityGraphId";
    public final static String ACTIVITY_GRAPH_VERSION_ATTRIBUTE = "activityGraphVersion";
    public final static String ACTIVE_ATTRIBUTE = "active";
    public final static String REQUIRED_ROLE_ID_ATTRIBUTE = "requiredRoleId";
    public final static String INVENTORY_MANAGEMENT_TYPE = "inventoryManagementType";
    public final static String OFFLINE_AGENT_HANDLING = "offlineAgentHandling";
    public final static String VERSION_PRESETS_ELEMENT = "versionPresets";
    public final static String VERSION_PRESET_ELEMENT = "versionPreset";
    public final static String VERSION_PRESET_VALUE_ATTRIBUTE = "value";
    
    
    public ApplicationProcessVCHelper() {
        super();
    }

    @Override
    public ApplicationProcess toObject(Element element) {
        // getAttribute returns an empty string for an absent attribute, which UUID.fromString
        // rejects with an IllegalArgumentException, so a process element must carry a well-formed
        // id.
        String idString = element.getAttribute(ID_ATTRIBUTE);
        UUID id = UUID.fromString(idString);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        
        ApplicationProcess result = new ApplicationProcess(id, name);
        
        setApplicationProcessFromXML(element, result);
        
        return result;
    }

    
    public void setApplicationProcessFromXML(Element element, ApplicationProcess result) {
        result.setDescription(element.getAttribute(DESCRIPTION_ATTRIBUTE));
        result.applicationId = getUUIDAttribute(element, APPLICATION_ID_ATTRIBUTE);
        result.applicationTemplateId = getUUIDAttribute(element, APPLICATION_TEMPLATE_ID_ATTRIBUTE);
        result.active = getBooleanAttribute(element, ACTIVE_ATTRIBUTE);

        // Reset first, so an absent or empty attribute leaves the role id null rather than an
        // empty string.
        result.requiredRoleId = null;
        String requiredRoleIdString = element.getAttribute(REQUIRED_ROLE_ID_ATTRIBUTE);
        if (!StringUtils.isEmpty(requiredRoleIdString)) {
            result.requiredRoleId = requiredRoleIdString;
        }

        // Defaults to AUTOMATIC when the attribute is absent or empty. A value that names no
        // constant makes valueOf throw an IllegalArgumentException.
        result.inventoryManagementType = ApplicationProcess.InventoryManagementType.AUTOMATIC;
        String inventoryManagementTypeString = element.getAttribute(INVENTORY_MANAGEMENT_TYPE);
        if (!StringUtils.isEmpty(inventoryManagementTypeString)) {
            result.inventoryManagementType = ApplicationProcess.InventoryManagementType.valueOf(inventoryManagementTypeString);
        }

        // Same defaulting as the inventory type: ALLOW_OFFLINE unless the attribute names another
        // constant.
        result.offlineAgentHandling = ApplicationProcess.OfflineAgentHandling.ALLOW_OFFLINE;
        String offlineAgentHandlingString = element.getAttribute(OFFLINE_AGENT_HANDLING);
        if (!StringUtils.isEmpty(offlineAgentHandlingString)) {
            result.offlineAgentHandling = ApplicationProcess.OfflineAgentHandling.valueOf(offlineAgentHandlingString);
        }

        Element versionPresetsElement = getVCDOMFactory().getFirstChild(element, VERSION_PRESETS_ELEMENT);
        if (versionPresetsElement != null) {
            for (Element versionPresetElement : getVCDOMFactory().getChildElementList(versionPresetsElement, VERSION_PRESET_ELEMENT)) {
                String versionPresetValue = versionPresetElement.getAttribute(VERSION_PRESET_VALUE_ATTRIBUTE);
                // The limit of 2 splits only on the first colon, so the preset value may itself
                // contain colons. For example, "<uuid>:1.0:beta" gives the key <uuid> and the
                // value "1.0:beta". A value with no colon yields a single part, and reading index
                // 1 then throws an ArrayIndexOutOfBoundsException.
                String[] versionPresetParts = versionPresetValue.split(":", 2);
                result.versionPresets.put(UUID.fromString(versionPresetParts[0]), versionPresetParts[1]);
            }
        }

        // The graph element is located by the graph helper's own element name. After parsing, the
        // graph receives a back-reference to this process before the resolve URLs are updated.
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        Element graphElement = getVCDOMFactory().getFirstChild(element, 
                graphHelper.getObjectElementName());
        result.setActivityGraph(graphHelper.toObject(graphElement));
        ((VersionedActivityGraph) result.getActivityGraph()).setProcess(result);
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(result, false);

        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        String propSheetDefName = propSheetDefHelper.getObjectElementName();
        Element propSheetDefElement = getVCDOMFactory().getFirstChild(element, propSheetDefName);
        result.setPropSheetDef(propSheetDefHelper.toObject(propSheetDefElement));
        new HttpUpdateUtil().updatePropDefResolveUrl(result, "application");
        // Cleared last, after every setter above has run, so the freshly loaded object is reported
        // as unmodified.
        result.getPersistenceData().setDirty(false);
    }
    
    @Override
    public Element toXML(ApplicationProcess object, Document doc) {
        // Uses the same element name that getFirstChild lookups and the base helper expect, so
        // toXML output can be read back by toObject.
        Element element = doc.createElement(getObjectElementName());
        setXMLFromApplicationProcess(object, doc, element);
        return element;
    }
    
    
    public void setXMLFromApplicationProcess(ApplicationProcess object, Document doc, Element element) {
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        element.setAttribute(REQUIRED_ROLE_ID_ATTRIBUTE, object.getRequiredRoleId());
        element.setAttribute(ACTIVE_ATTRIBUTE, Boolean.toString(object.active));
        element.setAttribute(INVENTORY_MANAGEMENT_TYPE, object.inventoryManagementType.toString());
        element.setAttribute(OFFLINE_AGENT_HANDLING, object.offlineAgentHandling.toString());

        // At most one of the two ids is written, and the application id takes precedence. On
        // reading, the missing one is whatever getUUIDAttribute yields for an absent attribute.
        if (object.getApplicationId() != null) {
            element.setAttribute(APPLICATION_ID_ATTRIBUTE, object.applicationId.toString());
        }
        else if (object.getApplicationTemplateId() != null) {
            element.setAttribute(APPLICATION_TEMPLATE_ID_ATTRIBUTE, object.applicationTemplateId.toString());
        }

        // The presets container is always written, even when empty. Each entry is encoded as
        // key:value, matching the first-colon split used when reading.
        Element versionPresetsElement = doc.createElement(VERSION_PRESETS_ELEMENT);
        for (Map.Entry<UUID, String> preset : object.versionPresets.entrySet()) {
            Element versionPresetElement = doc.createElement(VERSION_PRESET_ELEMENT);
            versionPresetElement.setAttribute(VERSION_PRESET_VALUE_ATTRIBUTE, preset.getKey() + ":"
                    + preset.getValue());
            versionPresetsElement.appendChild(versionPresetElement);
        }
        element.appendChild(versionPresetsElement);

        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // The cast requires the process's graph to be a VersionedActivityGraph; any other graph
        // type fails here with a ClassCastException.
        Element graphElement = graphHelper.toXML(
                (VersionedActivityGraph) object.getActivityGraph(), doc);
        element.appendChild(graphElement);

        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        Element propSheetDefElement = 
            propSheetDefHelper.toXML(object.getPropSheetDef(), doc);
        element.appendChild(propSheetDefElement);
    }
    
    @Override
    public String getObjectElementName() {
        return APPLICATION_PROCESS_ELEMENT;
    }
    
    /**
     * Name of the wrapper element for a list of processes, as distinct from the per-object element
     * name above.
     */
    public String getObjectCollectionElementName() {
        return APPLICATION_PROCESSES_ELEMENT;
    }
    
    @Override
    public Class<ApplicationProcess> getPersistentClass() {
        return ApplicationProcess.class;
    }
    
    /**
     * Fetched from FactoryLookup on each use rather than stored, like the factories in the
     * inventory change class.
     */
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
