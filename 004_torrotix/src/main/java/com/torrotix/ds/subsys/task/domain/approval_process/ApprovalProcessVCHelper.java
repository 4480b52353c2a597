/*
 * Converts approval processes to and from XML for versioned storage. toXML writes an
 * approvalProcess element that carries the id, whichever owner id is set, and the activity graph
 * as a child element produced by ActivityGraphVCHelper. toObject reads the same shape back,
 * rebuilds the graph, links it to its process and leaves the result not dirty. The two methods
 * must stay symmetrical, because each attribute that toXML omits when null is treated as absent by
 * toObject.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.HttpUpdateUtil;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApprovalProcessVCHelper 
	extends XMLVCHelper<ApprovalProcess> {

    public static final String APPROVAL_PROCESS_ELEMENT = "approvalProcess"; //$NON-NLS-1$
    public static final String APPROVAL_PROCESSES_ELEMENT = "approvalProcesses"; //$NON-NLS-1$
    
    public static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
    public static final String ENVIRONMENT_ID_ATTRIBUTE = "environmentId"; //$NON-NLS-1$
    public static final String ENVIRONMENT_TEMPLATE_ID_ATTRIBUTE = "environmentTemplateId"; //$NON-NLS-1$
    
    @Override
    public ApprovalProcess toObject(Element approvalProcessElem) {
        String idString = approvalProcessElem.getAttribute(ID_ATTRIBUTE);
        // The id attribute is required: a missing or malformed value makes UUID.fromString throw,
        // which aborts the whole read.
        UUID id = UUID.fromString(idString);
        ApprovalProcess approvalProcess = new ApprovalProcess(id);
        
        // if approval process is on env
        UUID environmentId = getUUIDAttribute(approvalProcessElem, ENVIRONMENT_ID_ATTRIBUTE);
        // Both owner attributes are optional and read independently; an absent attribute leaves
        // its field null.
        if (environmentId != null) {
            approvalProcess.environmentId = environmentId;
        }
        
        // if approval process is on env temp
        UUID envTempId = getUUIDAttribute(approvalProcessElem, ENVIRONMENT_TEMPLATE_ID_ATTRIBUTE);
        if (envTempId != null) {
            approvalProcess.environmentTemplateId = envTempId;
        }
        
        ActivityGraphVCHelper activityGraphHelper = new ActivityGraphVCHelper();
        // Takes only the first child with the activity graph's element name; any further graph
        // children are ignored.
        Element activityGraphElem = getVCDOMFactory().getFirstChild(approvalProcessElem, activityGraphHelper.getObjectElementName());
        VersionedActivityGraph activityGraph = 
                activityGraphHelper.toObject(activityGraphElem);

        // The next line points the graph back at its owning process, so the graph must be a
        // VersionedActivityGraph or that cast fails.
        approvalProcess.setActivityGraph(activityGraph);
        ((VersionedActivityGraph) approvalProcess.getActivityGraph()).setProcess(approvalProcess);
        
        new HttpUpdateUtil().updateManualOrApprovalTaskResolveUrl(approvalProcess, true);
        
        // Cleared last, after the graph and the resolve URLs are set, so a freshly read process
        // starts not dirty.
        approvalProcess.getPersistenceData().setDirty(false);
        return approvalProcess;
    }
    
    @Override
    public Element toXML(ApprovalProcess approvalProcess, Document doc) {
        Element approvalProcessElem = doc.createElement(getObjectElementName());
        approvalProcessElem.setAttribute(ID_ATTRIBUTE, approvalProcess.getId().toString());
        
        UUID environmentId = approvalProcess.getEnvironmentId();
        if (environmentId != null) {
            approvalProcessElem.setAttribute(ENVIRONMENT_ID_ATTRIBUTE, environmentId.toString());
        }
        
        UUID environmentTempId = approvalProcess.getEnvironmentTemplateId();
        if (environmentTempId != null) {
            approvalProcessElem.setAttribute(ENVIRONMENT_TEMPLATE_ID_ATTRIBUTE, environmentTempId.toString());
        }
        
        ActivityGraphVCHelper activityGraphHelper = new ActivityGraphVCHelper();
        // The process's graph must be a VersionedActivityGraph; any other type makes this cast
        // throw.
        Element activityGraphElem = 
            activityGraphHelper.toXML((VersionedActivityGraph) approvalProcess.getActivityGraph(), doc);
        
        approvalProcessElem.appendChild(activityGraphElem);
        
        return approvalProcessElem;
    }
    
    @Override
    public String getObjectElementName() {
        return APPROVAL_PROCESS_ELEMENT;
    }
    
    public String getObjectCollectionElementName() {
        return APPROVAL_PROCESSES_ELEMENT;
    }
    
    public Class<ApprovalProcess> getPersistentClass() {
        return ApprovalProcess.class;
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
