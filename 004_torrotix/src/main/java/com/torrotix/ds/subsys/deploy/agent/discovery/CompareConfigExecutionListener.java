/*
 * Listens for the result of a compare-configuration agent command and resumes a waiting workflow
 * afterwards. On success the base class first marks the discovery record. Then, as the system user
 * inside a transaction, the remote configuration text from the resources output property is
 * written to a temporary file and uploaded as the command's compare.json log, and the success
 * continuation is queued to run after commit. Any error there, or a failed command, resumes the
 * workflow with the failure continuation instead. The temporary file is deleted in the outer
 * finally whether or not anything threw.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CompareConfigExecutionListener extends DiscoveryExecutionListener {

    private static final long serialVersionUID = 1199564517323087649L;

    private static Logger log = Logger.getLogger(CompareConfigExecutionListener.class);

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
            // The runtime is looked up from the service registry each time the handler runs, so
            // only the continuation is held.
            WorkflowRuntime workflowRuntime =
                    ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.continueWorkflow(continuation);
        }
    }
    
    /* Constructor for the discovery listener
     */
    public CompareConfigExecutionListener(DiscoveryExecutionRecord record, Continuation successContinuation, Continuation failureContinuation) {
        super(record);
        successCont = successContinuation;
        failureCont = failureContinuation;
    }
    
    /* Constructor for the discovery listener
     */
    public CompareConfigExecutionListener(UUID resourceId, String commandName, Continuation successContinuation, Continuation failureContinuation) {
        super(resourceId, commandName);
        successCont = successContinuation;
        failureCont = failureContinuation;
    }

    /* 
     * Upload the remote configuration from the "resources" output property
     * as the command's "compare.json" log file.
     */
    public void commandSucceeded(AgentCommand cmd) {
        super.commandSucceeded(cmd);
        
        // Declared outside the outer try so the outer finally can delete the file; it stays null
        // when no resources text was returned.
        File temp = null;
        Properties properties = cmd.getOutputPropsAsProperties();
        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            // Set only in the catch, so any Throwable from the lookup, the file write, the upload
            // or the commit routes to the failure continuation.
            boolean failed = false;
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    Resource res = getResourceFactory().getResourceForId(getResourceId());
                    String resourcesString = properties.getProperty("resources");
                    // Blank output skips the upload; the command still counts as a success and the
                    // success continuation is still queued.
                    if (resourcesString != null && !resourcesString.trim().equals("")) {
                        AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                        // The text is written as UTF-8 and uploaded for the command id under the
                        // name compare.json.
                        temp = agentLogFileService.createTempLogFile();
                        FactoryLookup.getFileFactory().writeTextFile(temp, resourcesString, IO.utf8());
                        agentLogFileService.uploadLogFile(cmd.getId().toString(), temp, "compare.json");
                    }
                    
                    if (successCont != null) {
                        // If the upload throws, control never reaches here, so no success resume
                        // is registered and the failed flag takes over.
                        queueContinuation(successCont);
                    }
                    String resourceName = res.getName();
                    String cmdName = getCommandName();
                    txman.queuePostCommitWork(
                            new Runnable() {
                                @Override
                                public void run() {
                                    log.info("Successfully found remote configuration on " + resourceName + " for command " + cmdName);
                                }
                            });
                    txman.commit();
                }
                finally {
                    // Clears the thread's user even when the upload throws, before the catch sets
                    // failed.
                    UserLookup.setUser(null);
                }
            }
            catch (Throwable e) {
                // Errors are logged; the failure continuation is run once the transaction has ended.
                log.error("Error succeeding plugin task", e);
                failed = true;
            }
            finally {
                txman.end();
            }
            if (failed && failureCont != null) {
                // Inside the caller's transaction the workflow resumes only once that commits, as
                // on success; on its own the failure continuation runs now.
                if (txman.isActive()) {
                    queueContinuation(failureCont);
                }
                else {
                    new ContinuationHandler(failureCont).run();
                }
            }
        }
        finally {
            // Runs after the transaction and any failure continuation, whether or not something
            // threw; the null and exists checks cover output with no resources text.
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }
    
    /**
     * The base class logs and marks the record FAILURE first; the failure continuation is then
     * released by this transaction's commit.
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
        // Calls the base first so the resource id is also set on the command.
        super.addStateToAgentCommand(cmd);
        
        cmd.setType(AgentCommandType.COMPARE_CONFIG);
        cmd.setSuccessContinuation(successCont);
        cmd.setFailureContinuation(failureCont);
    }
    
    /**
     * Attaches the resume to the transaction current on this thread, so it must be called between
     * begin and commit; it runs only after that transaction commits.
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
