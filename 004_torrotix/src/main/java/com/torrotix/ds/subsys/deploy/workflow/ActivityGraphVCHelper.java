/*
 * Converts a VersionedActivityGraph to and from a DOM element named activityGraph that holds at
 * most one nested activity element for the root activity. Both directions hand the activity
 * subtree to a new ActivityVCHelper, which recurses through the child activities, so this class
 * only wraps or unwraps the root.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActivityGraphVCHelper
extends XMLVCHelper<VersionedActivityGraph> {
    public static final String ACTIVITY_GRAPH_ELEMENT = "activityGraph";
    public static final String ACTIVITY_GRAPHS_ELEMENT = "activityGraphs";
    
    @Override
    public VersionedActivityGraph toObject(Element element) {
        ActivityVCHelper helper = new ActivityVCHelper();
        // Only the first activity child is read. When there is none, the graph gets a null root,
        // which matches toXML writing no child element for a null root.
        Element activityElement = getVCDOMFactory().getFirstChild(element, helper.getObjectElementName());
        Activity rootActivity = null;
        if (activityElement != null) {
            rootActivity = helper.toObject(activityElement);
        }
        
        return new VersionedActivityGraph(rootActivity);
    }
    
    @Override
    public Element toXML(VersionedActivityGraph target, Document doc) {
        Element result = doc.createElement(getObjectElementName());
        
        ActivityVCHelper helper = new ActivityVCHelper();
        Activity rootActivity = target.getRootActivity();
        if (rootActivity != null) {
            Element activityElement = helper.toXML(rootActivity, doc);
            result.appendChild(activityElement);
        }
        
        return result;
    }
    
    @Override
    public String getObjectElementName() {
        return ACTIVITY_GRAPH_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return ACTIVITY_GRAPHS_ELEMENT;
    }

    public Class<VersionedActivityGraph> getPersistentClass() {
        return VersionedActivityGraph.class;
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
