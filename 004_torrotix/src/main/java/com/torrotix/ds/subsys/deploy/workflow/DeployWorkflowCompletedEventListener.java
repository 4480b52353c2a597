/*
 * Reacts to the completion of a deploy workflow. Inside one transaction, run as the system user,
 * it copies the workflow's execution result onto each request whose id property is set, and
 * deletes that request's agent request records. It then queues post-commit unlicensing for
 * floating agents that have no records left. Its state lives in string properties set by the
 * constructors: an optional continuation plus one id per public constructor. Whatever happens to
 * the transaction, the outer finally then resumes the continuation's workflow if one was stored.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordIdPair;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Manages the records associated with a process request and
 * continues the invoking workflow, if needed.
 *
 */
public class DeployWorkflowCompletedEventListener extends WorkflowEventListener {
    private static final Logger log = Logger.getLogger(DeployWorkflowCompletedEventListener.class);
    
    private static final long serialVersionUID = 0L;

    /**
     * Property keys for the listener's string state. Each public constructor sets at most the
     * continuation plus exactly one of the three request id keys.
     */
    private static final String CONTINUATION_PROPERTY = "continuation";
    private static final String PROCESS_REQUEST_ID = "processRequestId";
    private static final String COMPONENT_PROCESS_REQUEST_ID = "componentProcessRequestId";
    private static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";

    /**
     * Leaves every property unset, so onCompleted updates no request and resumes no workflow.
     */
    public DeployWorkflowCompletedEventListener() {
    }

    /**
     * A null continuation stores nothing, which means onCompleted will not call continueWorkflow.
     */
    private DeployWorkflowCompletedEventListener(Continuation continuation) {
        if (continuation != null) {
            setProperty(CONTINUATION_PROPERTY, continuation.toString());
        }
    }

    public DeployWorkflowCompletedEventListener(Continuation continuation, ProcessRequest request) {
        this(continuation);
        // The request must be non-null, because its id is read directly.
        setProperty(PROCESS_REQUEST_ID, request.getId().toString());
    }

    public DeployWorkflowCompletedEventListener(Continuation continuation,
            ComponentProcessRequest componentRequest) {
        this(continuation);
        setProperty(COMPONENT_PROCESS_REQUEST_ID, componentRequest.getId().toString());
    }

    public DeployWorkflowCompletedEventListener(Continuation continuation,
            ApplicationProcessRequest appRequest) {
        this(continuation);
        setProperty(APPLICATION_PROCESS_REQUEST_ID, appRequest.getId().toString());
    }

    /**
     * Performs the actions listed in the class documentation.
     */
    public void onCompleted(EventObject event) {
        // A set, so an agent reached through more than one request kind is checked only once.
        Set<UUID> agentsToUnlicense = new HashSet<UUID>();
        
        try {
            if (log.isDebugEnabled()) {
                log.debug("DeployWorkflowCompletedEventListener.onCompleted - start");
            }
            TxManager txman = UDTxManagerLookup.get();
            
            // txman.end runs in the finally below on every path, while commit is reached only if
            // all the work succeeds.
            txman.begin();
            try {
                Set<UUID> agentRequestRecordIds = new HashSet<UUID>();
    
                // Stays FAULTED when the event is null or its source is not a Workflow.
                ExecutionResult result = ExecutionResult.FAULTED;
                Object source = (event != null) ? event.getSource() : null;
                if (source != null) {
                    if (source instanceof Workflow) {
                        Workflow workflow = (Workflow) source;
                        result = workflow.getExecutionResult();
                    }
                }
    
                String processRequestIdString = getProperty(PROCESS_REQUEST_ID);
                String componentProcessRequestIdString = getProperty(COMPONENT_PROCESS_REQUEST_ID);
                String applicationProcessRequestIdString = getProperty(APPLICATION_PROCESS_REQUEST_ID);
                
                // Saves the caller's user before switching to the system user, so the inner
                // finally can restore it even on failure.
                SecurityUser user = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                
                try {
                    if (processRequestIdString != null) {
                        log.debug("DeployWorkflowCompletedEventListener.onCompleted - PROCESS_REQUEST");
                        
                        UUID processRequestId = UUID.fromString(processRequestIdString);
                        // No null check is made, so a missing request fails here and is handled by
                        // the Throwable catch.
                        ProcessRequest request = ProcessRequestFactory.getInstance().getProcessRequest(processRequestId);
                        // set the result of the request.
                        request.setResult(result);
                        
                        // The "agent.id" property must hold a valid UUID. Null or a malformed
                        // value throws and aborts the transaction.
                        String agentIdString = request.getPropSheet().getPropValue("agent.id"); 
                        UUID agentId = UUID.fromString(agentIdString);
                        
                        // A missing record only skips the deletion. The agent is still checked for
                        // unlicensing.
                        UUID recordId = getAgentRequestRecordIdForAgentAndRequest(agentId, processRequestId);
                        if (recordId != null) {
                            agentRequestRecordIds.add(recordId);
                        }
                        
                        agentsToUnlicense.add(agentId);
                    }
                    
                    if (componentProcessRequestIdString != null) {
                        log.debug("DeployWorkflowCompletedEventListener.onCompleted - COMPONENT_PROCESS_REQUEST");
                        
                        UUID componentProcessRequestId = UUID.fromString(componentProcessRequestIdString);
                        ComponentProcessRequest request = getDeployRuntimeFactory().getComponentProcessRequest(componentProcessRequestId);
                        // set the result of the request.
                        request.setResult(result);
                    
                        // Component requests name their agent directly instead of through a
                        // property.
                        UUID agentId = request.getAgent().getId();
                        
                        UUID recordId = getAgentRequestRecordIdForAgentAndRequest(agentId, componentProcessRequestId);
                        if (recordId != null) {
                            agentRequestRecordIds.add(recordId);
                        }
                        
                        agentsToUnlicense.add(agentId);
                    }
                    
                    if (applicationProcessRequestIdString != null) {
                        log.debug("DeployWorkflowCompletedEventListener.onCompleted - APPLICATION_PROCESS_REQUEST");
                        
                        UUID applicationProcessRequestId = UUID.fromString(applicationProcessRequestIdString);
                        ApplicationProcessRequest request = getDeployRuntimeFactory().getApplicationProcessRequest(applicationProcessRequestId);
                        // set the result of the request.
                        request.setResult(result);
                        
                        // An application request can span several agents, and each pair adds both
                        // its record id and its agent id.
                        List<AgentRequestRecordIdPair> pairs = getAgentRequestRecordIdPairsForRequest(applicationProcessRequestId);
                        for (AgentRequestRecordIdPair p : pairs) {
                            agentRequestRecordIds.add(p.getRecordId());
                            agentsToUnlicense.add(p.getAgentId());
                        }
                    }
    
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Deleting " + agentRequestRecordIds.size() + " AgentRequestRecords");
                    }
                    // Deleting first matters: the isAgentInUse check below must not count the
                    // records this completion just released.
                    getAgentRequestRecordFactory().deleteAgentRequestRecordsById(agentRequestRecordIds);
                    
                    
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Checking " + agentsToUnlicense.size() + " agents to see if they can be unlicensed...");
                    }
                    // Agents are loaded in one call from the deduplicated id set.
                    List<Agent> agents = getAgentFactory().getAgentsForIds(new ArrayList<UUID>(agentsToUnlicense));
                    for (Agent agent : agents) {
                        if (!agent.isFloating()) {
                            // we don't unlicense non-floating agents
                            if (log.isDebugEnabled()) {
                                log.debug("Agent " + agent.getName()
                                        + " (" + agent.getId() +") is not floating - skipping");
                            }
                            continue;
                        }
                        
                        // An agent that still has records, such as those from other requests,
                        // stays licensed.
                        if (isAgentInUse(agent.getId())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Agent " + agent.getName()
                                        + " (" + agent.getId() +") still has AgentRequestRecords - skipping");
                            }
                            continue;
                        }
                        
                        if (log.isDebugEnabled()) {
                            log.debug("Agent " + agent.getName()
                                    + " (" + agent.getId() +") is marked to be unlicensed");
                        }
                        // queue the licenser
                        txman.queuePostCommitWork(
                            LicenseServiceLookup.getLicenseUtil().buildLicenser(agent,
                                UCDLicenseType.NONE, null));
                    }
                    
                    txman.commit();
                } finally {
                    UserLookup.setUser(user);
                }
            }
            catch (Throwable t) {
                // Any failure is logged and rethrown wrapped, which skips the commit. The
                // transaction is still ended and the continuation still runs before the exception
                // leaves the method.
                log.error(t.getMessage(), t);
                throw new RuntimeException(t);
            }
            finally {
                txman.end();
            }
        }
        finally {
            // Runs even when beginning the transaction throws, so a waiting parent workflow is
            // resumed regardless of the outcome. An exception thrown here would replace any
            // earlier one.
            String continuationString = getProperty(CONTINUATION_PROPERTY);
            if (continuationString != null) {
                Continuation continuation = new Continuation(continuationString);
                
                WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
                workflowRuntime.continueWorkflow(continuation);
            }
        }
    }

    /**
     * Each helper fetches its factory from FactoryLookup on every call rather than caching it.
     */
    private List<AgentRequestRecordIdPair> getAgentRequestRecordIdPairsForRequest(
            UUID processRequestId) {
        return getAgentRequestRecordFactory().getAgentRequestRecordIdPairsForRequest(processRequestId);
    }

    private UUID getAgentRequestRecordIdForAgentAndRequest(UUID agentId, UUID processRequestId) {
        return getAgentRequestRecordFactory().getAgentRequestRecordIdForAgentAndRequest(agentId, processRequestId);
    }

    private boolean isAgentInUse(UUID agentId) {
        return getAgentRequestRecordFactory().isAgentInUse(agentId);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }
}
