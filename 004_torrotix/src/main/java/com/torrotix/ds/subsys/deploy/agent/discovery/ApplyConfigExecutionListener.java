/*
 * Listens for the result of an apply-configuration agent command and resumes a waiting workflow
 * afterwards. On success the base class first marks the discovery record. Then, in its own
 * transaction and as the system user, the resources text that the agent returned is batch-saved
 * under the resource, and the success continuation is queued to run after commit. On a failed
 * command, or when saving fails, the workflow resumes with the failure continuation instead.
 * addStateToAgentCommand stores the command type and both continuations on the command.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ApplyConfigExecutionListener extends DiscoveryExecutionListener {

    private static final long serialVersionUID = 1199564517323087649L;

    private static Logger log = Logger.getLogger(ApplyConfigExecutionListener.class);

    /**
     * Either continuation may be null; each use checks first and skips resuming in that case.
     */
    private final Continuation successCont;
    private final Continuation failureCont;

    /* Resumes the waiting workflow with the given continuation.
     */
    private class ContinuationHandler implements Runnable {
        
        private final Continuation continuation;

        private ContinuationHandler(Continuation continuation) {
            this.continuation = continuation;
        }
        

        @Override
        public void run() {
            // The runtime is looked up from the service registry when the handler runs, so the
            // handler holds only the continuation.
            WorkflowRuntime workflowRuntime =
                    ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.continueWorkflow(continuation);
        }
    }
    
    /* Constructor for the discovery listener
     */
    public ApplyConfigExecutionListener(DiscoveryExecutionRecord record, Continuation successContinuation, Continuation failureContinuation) {
        super(record);
        successCont = successContinuation;
        failureCont = failureContinuation;
    }
    
    /* Constructor for the discovery listener
     */
    public ApplyConfigExecutionListener(UUID resourceId, String commandName, Continuation successContinuation, Continuation failureContinuation) {
        super(resourceId, commandName);
        successCont = successContinuation;
        failureCont = failureContinuation;
    }

    /* 
     * Saves the resources found in the "resources" output property of the
     * apply configuration command, then queues the success continuation.
     */
    public void commandSucceeded(AgentCommand cmd) {
        // The base class marks the discovery record SUCCESS in its own transaction first; an error
        // there is logged by it and does not stop the resource saving below.
        super.commandSucceeded(cmd);
        
        // Stays false unless commit returns normally, so an exception at any step, including
        // commit itself, leads to the failure continuation below.
        boolean committed = false;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Resource res = getResourceFactory().getResourceForId(getResourceId());
                String resourcesString = cmd.getOutputPropsAsProperties().getProperty("resources");
                // A null or blank resources value skips saving but still counts as success, e.g. "
                // " trims to "" and the success continuation is still queued.
                if (resourcesString != null && !resourcesString.trim().equals("")) {
                    ResourceParam resourcesParam = new ResourceParam(res);
                    ResourceResource.getInstance().batchSaveResource(resourcesParam, resourcesString);
                }

                // Queued as post-commit work, so the workflow resumes only if the commit below
                // succeeds; any earlier error resumes it through the failure continuation.
                if (successCont != null) {
                    queueContinuation(successCont);
                }
                String resourceName = res.getName();
                String cmdName = getCommandName();
                txman.queuePostCommitWork(
                        new Runnable() {
                            @Override
                            public void run() {
                                log.info("Successfully auto configured " + resourceName + " for command " + cmdName);
                            }
                        });
                
                txman.commit();
                committed = true;
            }
            finally {
                // Clears the thread's user even when saving throws, before the outer catch logs
                // the error.
                UserLookup.setUser(null);
            }
        }
        catch (Throwable e) {
            // Errors are logged and swallowed; the failure continuation is run below in that
            // case.
            log.error("Error succeeding plugin task", e);
        }
        finally {
            txman.end();
        }
        if (!committed && failureCont != null) {
            // Inside the caller's transaction the workflow resumes only once that commits, as on
            // success; on its own the failure continuation runs now.
            if (txman.isActive()) {
                queueContinuation(failureCont);
            }
            else {
                new ContinuationHandler(failureCont).run();
            }
        }
    }

    /**
     * Runs the base class first, which logs and marks the record FAILURE, then opens a transaction
     * whose commit releases the queued failure continuation; with a null continuation the commit
     * still happens but nothing resumes.
     */
    public void commandFailed(AgentCommand cmd) {
        super.commandFailed(cmd);
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            if (failureCont != null) {
                queueContinuation(failureCont);
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
    public void addStateToAgentCommand(AgentCommand cmd) {
        // Calls the base first so the resource id is set on the command as well.
        super.addStateToAgentCommand(cmd);
        
        cmd.setType(AgentCommandType.APPLY_CONFIG);
        cmd.setSuccessContinuation(successCont);
        cmd.setFailureContinuation(failureCont);
    }
    
    /**
     * Registers the resume as post-commit work on the transaction current on this thread, so it
     * must be called between begin and commit, and the workflow resumes only after that
     * transaction commits.
     */
    protected void queueContinuation(Continuation continuation) {
        TxManager txman = UDTxManagerLookup.get();
        ContinuationHandler continuationHandler =
                new ContinuationHandler(continuation);
        txman.queuePostCommitWork(continuationHandler);
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
