/*
 * Runs a single background thread that polls stack resources for pending execution records, stores
 * an outcome once their statuses settle, and resumes the waiting workflow. Each loop pass opens a
 * transaction and takes the oldest due record from the factory. It fetches that record's resources
 * through ULandscaperFactory, derives a result from their statuses, stamps lastUpdated and
 * commits. Resuming the workflow is queued as post-commit work rather than run inline.
 * syncStackResource can also be called with an ExecutionContext, which then receives that queued
 * work instead of the transaction manager.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StackExecutionService extends Thread {
    private static final Logger log = Logger.getLogger(StackExecutionService.class);
    
    /**
     * Created eagerly at class load; startService must be called exactly once, since Thread.start
     * throws if the thread was already started.
     */
    private static StackExecutionService instance = new StackExecutionService();
    
    public static StackExecutionService getInstance() {
        return instance;
    }

    /**
     * Resumes the workflow behind one continuation; one is built for each record that reaches a
     * result and is handed over as post-commit work.
     */
    private class PatternResourceWorkflowContinuationHandler implements Runnable {
        
        private final Continuation continuation;
        
        private PatternResourceWorkflowContinuationHandler(Continuation continuation) {
            this.continuation = continuation;
        }

        @Override
        public void run() {
            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.continueWorkflow(continuation);
        }
    }
    
    /**
     * Set by stopService and checked before each pass, so the loop exits even if the interrupt
     * arrives outside the idle sleep.
     */
    private volatile boolean interrupted = false;
    
    private StackExecutionService() {
        setName("StackExecutionService-background-sync");
    }
    
    private JSONArray getResources(StackExecutionRecord record) throws IOException, JSONException {
        PatternIntegrationProvider integrationProvider = record.getProvider();
        
        if (log.isDebugEnabled()) {
            log.debug("Fetching resources for the stack : " + record.getStackId());
        }
        ULandscaperFactory factory = new ULandscaperFactory(integrationProvider);
        JSONArray resources = factory.getEnvironmentResources(record.getStackId());
        if (log.isDebugEnabled()) {
            log.debug("Resources from stack : " + record.getStackId() + ", resource : " + resources);
        }
        return resources;
    }
    
    public void syncStackResource(StackExecutionRecord record, ExecutionContext executionContext) throws IOException, JSONException {
        TxManager txManager = UDTxManagerLookup.get();
        
        try {
            JSONArray resources = getResources(record);
            
            // A null or empty resource list leaves result and resourceData untouched, so the
            // record stays pending and is polled again after the interval.
            if (resources != null && resources.length() > 0) {
                ExecutionResult result = getExecutionResult(resources);
                
                record.setResult(result);
                record.setResourceData(resources.toString());
                
                // A null result means resources are still in progress; the snapshot is stored but
                // nothing is resumed.
                if (result != null) {
                    // record execution result and queue the workflow for execution
                    if (executionContext != null) {
                        executionContext.queuePostCommitWork(new
                                PatternResourceWorkflowContinuationHandler(record.getContinuation()));
                    } else {
                        txManager.queuePostCommitWork(new
                                PatternResourceWorkflowContinuationHandler(record.getContinuation()));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while fetching or evaluating resources marks the record FAULTED and
            // still queues the continuation, so the workflow moves on.
            ExecutionResult result = ExecutionResult.FAULTED;
            record.setResult(result);
            if (executionContext != null) {
                executionContext.queuePostCommitWork(new
                        PatternResourceWorkflowContinuationHandler(record.getContinuation()));
            } else {
                txManager.queuePostCommitWork(new PatternResourceWorkflowContinuationHandler(record.getContinuation()));
            }
        }
        
        // updating the last updated timestamp;
        record.setLastUpdated(System.currentTimeMillis());
    }
    
    /**
     * A status ending in _FAILED gives FAULTED, and a create or update in progress gives null;
     * both stop the scan. DELETE_COMPLETE returns CANCELED at once. INIT_COMPLETE sets null but
     * the scan goes on, so a later failure or delete still overrides it. Examples:
     * CREATE_COMPLETE, UPDATE_COMPLETE yields SUCCEEDED; CREATE_COMPLETE, INIT_COMPLETE,
     * CREATE_COMPLETE yields null; INIT_COMPLETE, DELETE_COMPLETE yields CANCELED.
     */
    private ExecutionResult getExecutionResult(JSONArray resources) throws JSONException {
        ExecutionResult result = ExecutionResult.SUCCEEDED;
        
        for (int x = 0; x < resources.length(); x++) {
            JSONObject resource = resources.getJSONObject(x);
            // getString throws JSONException when a resource lacks resourceStatus; in
            // syncStackResource that lands in the catch and faults the record.
            String status = resource.getString("resourceStatus");
            if (status.endsWith("_FAILED")) {
                result = ExecutionResult.FAULTED;
                
                break;
            }
            else if (status.equals("CREATE_IN_PROGRESS") || status.endsWith("UPDATE_IN_PROGRESS")) {
                result = null;
                
                break;
            }
            else if (status.endsWith("INIT_COMPLETE")) {
                // still initializing, so no result yet
                result = null;
            }
            else if (status.equals("DELETE_COMPLETE")) {
                result = ExecutionResult.CANCELED;
                return result;
            }
        }
        
        return result;
    }
    
    public void startService() {
        super.start();
    }
    
    public void stopService() {
        // The flag stops the loop after the current pass; interrupt wakes the thread if it is in
        // the idle sleep.
        interrupted = true;
        interrupt();
    }
    
    @Override
    public void run() {
        while (!interrupted) {
            try {
                TxManager txman = UDTxManagerLookup.get();
                // Each pass runs in its own transaction, which forceEnd closes in the finally even
                // when the sync throws or the loop breaks.
                txman.forceBegin();
                try {
                    // The system user is set for the lookup and replaced by the request's user
                    // before syncing, so the sync runs as that user. The finally clears it, so no
                    // identity carries into the next pass.
                    UserLookup.setUser(UserLookup.getSystemUser());
                    
                    try {
                        StackExecutionRecord record = getStackExecutionRecordFactory().getNextRecordToUpdate();
                        if (record == null) {
                            try {
                                // Idle back-off of five seconds when no record is due.
                                Thread.sleep(5 * 1000);
                            }
                            catch (InterruptedException e) {
                                // good-bye
                                break;
                            }
                        }
                        else {
                            UserLookup.setUser(record.getApplicationProcessRequest().getUser());
                            getInstance().syncStackResource(record, null);
                        }
                        
                        // Persists the result, resource data and new lastUpdated stamp, and that
                        // stamp moves the record behind others in the next query; it is also
                        // reached after an idle sleep.
                        txman.commit();
                    }
                    finally {
                        UserLookup.setUser(null);
                    }
                }
                finally {
                    txman.forceEnd();
                }
            }
            catch (Throwable t) {
                // Errors are logged and the loop continues with a fresh transaction; only the stop
                // flag or an interrupt during the idle sleep ends it.
                log.error("Error while syncing resources: " + t.getMessage(), t);
            }
        }
    }
    
    private StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return FactoryLookup.getStackExecutionRecordFactory();
    }
}
