/*
 * Converts PersistentProcess objects to and from DOM elements. toObject reads the id, an optional
 * resource id, the name, the description and the notification scheme from attributes. It then
 * builds the activity graph, the property sheet definition and the property sheet from child
 * elements, handing each to its own helper. toXML writes the same attributes and children, so its
 * output can be read back by toObject. After reading, resolve URLs are updated and the dirty flag
 * is cleared.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessVCHelper
    extends XMLVCHelper<PersistentProcess> {

    public static final String PROCESS_ELEMENT = "process";
    public static final String PROCESSES_ELEMENT = "processes";

    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";

    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String ACTIVITY_GRAPH_ID_ATTRIBUTE = "activityGraphId";
    public static final String ACTIVITY_GRAPH_VERSION_ATTRIBUTE = "activityGraphVersion";
    public static final String NOTIFICATION_SCHEME_ATTRIBUTE = "notificationScheme";


    @Override
    public PersistentProcess toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        // DOM getAttribute returns an empty string for a missing attribute, so a missing or
        // malformed id makes UUID.fromString throw IllegalArgumentException.
        UUID id = UUID.fromString(idString);

        PersistentProcess result;
        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        // A non-empty resourceId selects the secured subclass; an absent attribute reads as "" and
        // yields a plain PersistentProcess. This mirrors the instanceof check in toXML.
        if (!StringUtils.isEmpty(resourceId)) {
            result = new SecuredPersistentProcess(resourceId, id);
        }
        else {
            result = new PersistentProcess(id);
        }
        String name = element.getAttribute(NAME_ATTRIBUTE);
        result.restoreName(name);
        result.setDescription(element.getAttribute(DESCRIPTION_ATTRIBUTE));

        // set the notification scheme
        result.setNotificationSchemeForId(element.getAttribute(NOTIFICATION_SCHEME_ATTRIBUTE));

        // read ActivityGraph
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // The graph child is passed to the graph helper without a null check, whereas the two
        // property sheet children below are treated as optional.
        Element graphElement = DOMUtils.getFirstChild(element, graphHelper.getObjectElementName());
        // The cast on the following line assumes the graph helper returns a
        // VersionedActivityGraph; that line links the graph back to this process.
        result.setActivityGraph(graphHelper.toObject(graphElement));
        ((VersionedActivityGraph) result.getActivityGraph()).setProcess(result);

        // update the resolve URLs of manual or approval tasks
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(result, false);

        // Add the property definitions defined by this process
        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        String propSheetDefName = propSheetDefHelper.getObjectElementName();
        Element propSheetDefElement = DOMUtils.getFirstChild(element, propSheetDefName);
        // When the definition child is absent, the process keeps whatever property sheet
        // definition it had after construction.
        if (propSheetDefElement != null) {
            result.setPropSheetDef(propSheetDefHelper.toObject(propSheetDefElement));
        }

        // update the resolve URLs of the property definitions
        new HttpUpdateUtil().updatePropDefResolveUrl(result, HttpUpdateUtil.genericType);

        // Instantiate properties associated with this process
        PropSheetVCHelper propSheetHelper = new PropSheetVCHelper();
        String propSheetName = propSheetHelper.getObjectElementName();
        Element propSheetElement = DOMUtils.getFirstChild(element, propSheetName);
        if (propSheetElement != null) {
            result.setPropSheet(propSheetHelper.toObject(propSheetElement));
        }
        // Cleared last so the setter calls above do not leave a freshly loaded process marked as
        // modified.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(PersistentProcess object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // Written in the canonical UUID form that UUID.fromString in toObject parses back.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());

        if (object instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) object;
            element.setAttribute(RESOURCE_ID_ATTRIBUTE, securedProcess.getSecurityResourceId());
        }
        element.setAttribute(NAME_ATTRIBUTE, object.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.getDescription());
        
        // export the notification scheme
        UUID notificationSchemeId = object.getNotificationSchemeId();
        
        // With no scheme, null is passed as the attribute value instead of the attribute being
        // left out.
        if (notificationSchemeId == null) {
            element.setAttribute(NOTIFICATION_SCHEME_ATTRIBUTE, null);
        }
        
        else {
            element.setAttribute(NOTIFICATION_SCHEME_ATTRIBUTE, notificationSchemeId.toString());
        }       

        // Write ActivityGraph
        ActivityGraphVCHelper graphHelper = new ActivityGraphVCHelper();
        // toXML appends the children in the order graph, definition, sheet. toObject finds each
        // child by element name with getFirstChild, so reading does not depend on this order.
        Element graphElement = graphHelper.toXML((VersionedActivityGraph) object.getActivityGraph(), doc);
        element.appendChild(graphElement);

        // Write the propertyDefs defined by this process
        PropSheetDefVCHelper propSheetDefHelper = new PropSheetDefVCHelper();
        // The definition child is always written, although toObject tolerates its absence.
        Element propSheetDefElement = propSheetDefHelper.toXML(object.getPropSheetDef(), doc);
        element.appendChild(propSheetDefElement);

        // Write the property values for this process
        PropSheetVCHelper propSheetHelper = new PropSheetVCHelper();
        Element propSheetElement = propSheetHelper.toXML(object.getPropSheet(), doc);
        element.appendChild(propSheetElement);

        return element;
    }

    @Override
    public String getObjectElementName() {
        // toXML uses this name for its root element, so written and read elements share the tag
        // "process".
        return PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        // Supplies the tag name for a collection of processes, kept distinct from the
        // single-process tag.
        return PROCESSES_ELEMENT;
    }

    @Override
    public Class<PersistentProcess> getPersistentClass() {
        return PersistentProcess.class;
    }
}
