/*
 * Listens for the end of an approval workflow, then announces it and may queue the deployment
 * request it was approving. The constructor stores the approval id and a run-after-approval flag
 * as string properties. On completion, it loads the approval inside its own transaction and reads
 * an application or component request id from the approval's property sheet to load that request.
 * It then sends an approval completed event, and queues the loaded request only when the workflow
 * succeeded and the flag is false.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalCompletedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.EventObject;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This listens for when the approval process is complete.
 * Once the process is complete, we send an approval completed event
 * and queue the request for execution if the approval succeeded and
 * the deployment is not set to run after approval.
 */
public class ApprovalWorkflowCompletedEventListener
extends WorkflowEventListener {
    private static final long serialVersionUID = 0L;

    private static final Logger log = Logger.getLogger(ApprovalWorkflowCompletedEventListener.class);
    
    public ApprovalWorkflowCompletedEventListener() {
    }
    
    public ApprovalWorkflowCompletedEventListener(Approval approval,
            boolean runDeploymentAfterApproval) {
        Check.nonNull(approval, "approval");
        Check.nonNull(runDeploymentAfterApproval, "runDeploymentAfterApproval");
        
        setProperty("approvalId", approval.getId().toString());
        // The flag is stored as "true" or "false" and parsed back by
        // willRunDeploymentAfterApproval.
        setProperty("approvalScheduledFlag", String.valueOf(runDeploymentAfterApproval));
    }
    
    public Approval getApproval() {
        String approvalIdString = getProperty("approvalId");
        // A stored id that is not a valid UUID string makes this throw, so getApproval depends on
        // the two-argument constructor having set the property.
        UUID approvalId = UUID.fromString(approvalIdString);
        return getTaskFactory().getApprovalForId(approvalId);
    }
    
    public boolean willRunDeploymentAfterApproval() {
        // Boolean.valueOf returns false for a missing property, so a listener built with the
        // no-argument constructor reads as not running after approval.
        return Boolean.valueOf(getProperty("approvalScheduledFlag"));
    }
    
    public void onCompleted(EventObject event) {
        ExecutionResult result = getWorkflow().getExecutionResult();
        
        log.debug("Approval process had result: " + result);
        
        // Get the approval deployment request
        ApplicationProcessRequest appRequest = null;
        ComponentProcessRequest compRequest = null;
        
        TxManager txman = UDTxManagerLookup.get();
        // The approval and request are loaded inside a transaction that forceEnd closes in the
        // finally block even when a lookup throws. Commit runs only if every lookup succeeded.
        txman.forceBegin();
        Approval approval;
        String appRequestIdString;
        String compRequestIdString;
        try {
            approval = getApproval();
            PropSheet propSheet = approval.getPropSheet();
            appRequestIdString = propSheet.getPropValue("activity.app.request.id");
            compRequestIdString = propSheet.getPropValue("activity.comp.request.id");
            
            
            // An application request id takes precedence, and the component id is read only when
            // there is none. With neither id, both requests stay null and nothing is queued below.
            if (appRequestIdString != null) {
                UUID appRequestId = UUID.fromString(appRequestIdString);
                appRequest = getDeployRuntimeFactory()
                                    .getApplicationProcessRequestWithoutSecurity(appRequestId);
            }
            else if (compRequestIdString != null) {
                UUID compRequestId = UUID.fromString(compRequestIdString);
                compRequest = getDeployRuntimeFactory()
                                    .getComponentProcessRequestWithoutSecurity(compRequestId);
            }
            
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        
        // send the approval completed event
        
        try {
            // The event is built from the approval loaded above, after its transaction has ended.
            // A failure is rethrown unchecked, which also skips the queueing below.
            Event approvalCompletedEvent = ApprovalCompletedEvent.newEvent(approval);
            DeployServerEventManager.getInstance().sendEvent(approvalCompletedEvent);
        }
        catch (Exception e) {
            throw new RuntimeException("Error sending approval completed event", e);
        }
        
        // if the approval process succeeded and 
        // if we don't want to automatically run 
        // the deployment after approval, 
        // queue the request
        if (ExecutionResult.SUCCEEDED.equals(result)
        		&& !willRunDeploymentAfterApproval()) {
        	// Example: a SUCCEEDED result with the flag false queues the request. With the flag
        	// true, or with any other result, the request is left alone here.
        	if (appRequest != null) {
        		log.debug("Queueing application request " + appRequestIdString);
        		DeployService.getInstance().queueRequest(appRequest);
        	} else if (compRequest != null) {
        		log.debug("Queueing component request " + compRequestIdString);
        		DeployService.getInstance().queueRequest(compRequest);
        	}
        }
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
