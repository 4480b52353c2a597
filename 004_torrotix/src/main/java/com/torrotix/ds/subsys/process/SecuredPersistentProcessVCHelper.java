/*
 * Converts SecuredPersistentProcess objects to and from a "process" XML element for version
 * control. toXML writes the identity attributes, then appends the activity graph, property sheet
 * definition and property sheet as child elements, each produced by its own helper. toObject reads
 * those back, rebuilds the process with the matching constructor and re-links the activity graph
 * to its process. It also refreshes task and property-definition resolve URLs, then clears the
 * dirty flag so the loaded object does not count as modified.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The version control helper for SecuredPersistentProcess objects.
 */
public class SecuredPersistentProcessVCHelper
        extends XMLVCHelper<SecuredPersistentProcess> {
    
    public static final String PROCESS_ELEMENT = "process";
    public static final String PROCESSES_ELEMENT = "processes";
    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String ACTIVITY_GRAPH_ID_ATTRIBUTE = "activityGraphId";
    public static final String ACTIVITY_GRAPH_VERSION_ATTRIBUTE = "activityGraphVersion";
    public static final String NOTIFICATION_SCHEME_ATTRIBUTE = "notificationScheme";

    public SecuredPersistentProcess toObject(
            Element element) {
        SecuredPersistentProcess pp ;
        
        // The id attribute is required, because UUID.fromString throws when it is absent or not a
        // valid UUID.
        String idString = element.getAttribute(ID_ATTRIBUTE);
        UUID id = UUID.fromString(idString);

        String resId = element.getAttribute(RESOURCE_ID_ATTRIBUTE) ;
        // An empty resourceId selects the id-only constructor, which leaves the process's security
        // resource id unset.
        if (!StringUtils.isEmpty(resId)) {
            pp = new SecuredPersistentProcess(resId, id);
        }
        else {
            pp = new SecuredPersistentProcess(id);
        }
        
        String name = element.getAttribute(NAME_ATTRIBUTE);
        // Uses restoreName rather than the overridden setName. setName would also run the
        // control-character check and rename the security resource.
        pp.restoreName(name);
        
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        pp.setDescription(description);
        
        String notificationScheme = element.getAttribute(NOTIFICATION_SCHEME_ATTRIBUTE);
        // The raw attribute string is handed to setNotificationSchemeForId as written.
        pp.setNotificationSchemeForId(notificationScheme);

        ActivityGraphVCHelper agHelper = new ActivityGraphVCHelper();
        Element agElement = getVCDOMFactory().getFirstChild(element, agHelper.getObjectElementName());
        // The activity graph element is looked up as the first child with the helper's element
        // name. The graph is cast to VersionedActivityGraph so it can point back to this process.
        pp.setActivityGraph(agHelper.toObject(agElement));
        ((VersionedActivityGraph) pp.getActivityGraph()).setProcess(pp);
        
        // Runs only after the activity graph is set, because it is given the process with its
        // graph in place.
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(pp, false);
        
        PropSheetDefVCHelper psdHelper = new PropSheetDefVCHelper();
        String psdElementName = psdHelper.getObjectElementName();
        Element psdElement = getVCDOMFactory().getFirstChild(element, psdElementName);
        // The property sheet definition is optional when reading, even though toXML always writes
        // one. If the element is absent, the process keeps whatever definition its constructor
        // gave it.
        if (psdElement != null) {
            pp.setPropSheetDef(psdHelper.toObject(psdElement));
        }
        
        // Runs after the property sheet definition may have been replaced, so the URL update
        // applies to the definition that was loaded.
        new HttpUpdateUtil().updatePropDefResolveUrl(pp, "generic");
        
        PropSheetVCHelper psHelper = new PropSheetVCHelper();
        String psElementName = psHelper.getObjectElementName();
        Element psElement = getVCDOMFactory().getFirstChild(element, psElementName);
        if (psElement != null) {
            pp.setPropSheet(psHelper.toObject(psElement));
        }
        
        // All the setters above may mark the process dirty. Resetting the flag last makes a
        // freshly loaded process look unchanged.
        pp.getPersistenceData().setDirty(false) ;
        
        return pp ;
    }

    public Element toXML(
            SecuredPersistentProcess object, 
            Document doc) {
        // Writes the attributes that toObject reads back. The child elements are appended in the
        // order graph, definition and then sheet.
        Element result = doc.createElement(getObjectElementName());
        
        result.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        result.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        result.setAttribute(NAME_ATTRIBUTE, object.getName());
        result.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        
        UUID notificationSchemeId = object.getNotificationSchemeId();
        if (notificationSchemeId == null) {
            // A process with no notification scheme passes null as the attribute value.
            result.setAttribute(NOTIFICATION_SCHEME_ATTRIBUTE, null);
        }
        else {
            result.setAttribute(NOTIFICATION_SCHEME_ATTRIBUTE, notificationSchemeId.toString());
        }
        
        ActivityGraphVCHelper agHelper = new ActivityGraphVCHelper();
        // Assumes the process's activity graph is a VersionedActivityGraph; any other type makes
        // this cast throw ClassCastException.
        Element agEl = agHelper.toXML((VersionedActivityGraph) object.getActivityGraph(), doc);
        result.appendChild(agEl);
        
        PropSheetDefVCHelper psdHelper = new PropSheetDefVCHelper();
        Element psdEl = psdHelper.toXML(object.getPropSheetDef(), doc);
        result.appendChild(psdEl);
        
        PropSheetVCHelper psHelper = new PropSheetVCHelper();
        Element psEl = psHelper.toXML(object.getPropSheet(), doc);
        result.appendChild(psEl);

        return result;
    }

    
    public String getObjectElementName() {
        return PROCESS_ELEMENT;
    }

    
    public String getObjectCollectionElementName() {
        return PROCESSES_ELEMENT;
    }

    
    public Class<SecuredPersistentProcess> getPersistentClass() {
        return SecuredPersistentProcess.class;
    }

    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
