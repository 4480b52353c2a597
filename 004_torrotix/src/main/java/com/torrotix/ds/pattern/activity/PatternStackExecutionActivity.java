/*
 * Starts syncing a provisioned stack, then waits for a continuation. execute creates a stack
 * execution record for the stack id that PatternDeploymentActivity stored, and passes it to
 * StackExecutionService. It saves the record id as an activity property and stays EXECUTING.
 * activityCompleted, the method named in the continuation, reloads the record and maps its result
 * to CLOSED, a cancel, or a thrown error built from the failed resources' reasons. Each method
 * works in its own forced transaction and rethrows failures as RuntimeException.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecord;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.automation.StackExecutionService;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PatternStackExecutionActivity extends Activity {

    private static final Logger log = Logger.getLogger(PatternStackExecutionActivity.class);

    private static final long serialVersionUID = -4747400195144352252L;

    /**
     * Key of the activity property holding the record id. execute writes it and
     * getStackExecutionRecord reads it back after resuming.
     */
    public static final String STACK_EXEC_RECORD_ID = "stack.exec.record.id";

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public PatternStackExecutionActivity(String name) {
        super(name);
    }

    public PatternStackExecutionActivity(UUID id) {
        super(id);
    }

    public ExecutionStatus execute(ExecutionContext executionContext) {
        ExecutionStatus result = ExecutionStatus.EXECUTING;

        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug("In execute of Pattern Resource Activity : " + this.getName());
                }
                // The continuation is created first so it can be stored with the record, letting
                // the workflow resume at activityCompleted.
                Continuation continuation = executionContext.continueAt("activityCompleted");
                String requestId = executionContext.getRuntimeProperty("activity.app.request.id");
                // The system user is set to load the request through the secured lookup, then
                // replaced with the request's own user.
                UserLookup.setUser(UserLookup.getSystemUser());
                ApplicationProcessRequest request = 
                        getDeployRuntimeFactory().getApplicationProcessRequest(UUID.fromString(requestId));

                UserLookup.setUser(request.getUser());

                // This is the value PatternDeploymentActivity stores under the same key.
                String stackId = executionContext.getRuntimeProperty(PatternDeploymentActivity.ACTIVITY_STACK_ID);
                
                PropertyContext context = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                Map<String, String> properties = 
                        propertyHelper.getResolvedProperties(context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                
                // This is the provider id that PatternDeploymentActivity's record-only branch also
                // writes into the request's properties.
                String strIntegrationProviderId = properties.get("integrationProviderId");
                UUID integrationProviderId = UUID.fromString(strIntegrationProviderId);
                PatternIntegrationProvider provider = getPatternIntegrationProviderFactory().getIntegrationProviderForId(integrationProviderId);

                StackExecutionRecord record = getStackExecutionRecordFactory().createStackExecutionRecord(
                        request, continuation, stackId, provider);
                StackExecutionService.getInstance().syncStackResource(record, executionContext);

                // The activity stays EXECUTING; it is completed only when the workflow resumes
                // through the continuation.
                result = ExecutionStatus.EXECUTING;
                // Kept as an activity property, since activityCompleted has no other way to find
                // the record.
                this.setProperty(STACK_EXEC_RECORD_ID, record.getId().toString());

                txman.commit();
            }
            finally {
                // Clears the current user on every exit path, including failures.
                UserLookup.setUser(null);

                txman.forceEnd();
            }
        }
        catch (Exception e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Runs when the stack sync reports back, and maps the record's result to this activity's
     * status.
     */
    public ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        if (log.isDebugEnabled()) {
            log.debug("Closing activity " + this + "...");
        }

        ExecutionStatus result = null;

        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                StackExecutionRecord record = getStackExecutionRecord();
                ExecutionResult stackExecutionResult = record.getResult();

                if (stackExecutionResult == ExecutionResult.SUCCEEDED) {
                    result = ExecutionStatus.CLOSED;
                }
                else if (stackExecutionResult == ExecutionResult.FAULTED) {
                    // FAULTED becomes an exception whose message lists the reasons of the failed
                    // resources.
                    String reason = getReason(record);
                    throw new RuntimeException(reason);
                }
                else if (stackExecutionResult == ExecutionResult.CANCELED) {
                    // CANCELED is passed on to the base class's cancel handling.
                    result = super.cancel(executionContext);
                }
                else {
                    // Any other result, including null, is treated as an error.
                    throw new RuntimeException("Completed PatternResourceActivity but the record did not have an"
                            + " expected result: " + stackExecutionResult);
                }

                // Only the SUCCEEDED and CANCELED paths get here and commit.
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        catch (Exception e) {
            log.error(e, e);
            throw new RuntimeException(e);
        }

        return result;
    }
    
    /**
     * Parses the record's resource data as a JSON array and joins the statusReason of every
     * resource whose status ends in "_FAILED". For example, "CREATE_FAILED" with reason A and then
     * "UPDATE_FAILED" with reason B give "A.\nB". Empty or unparsable data gives the fixed message
     * instead.
     */
    private String getReason(StackExecutionRecord record) {
        String recordData = record.getResourceData();
        if (recordData != null && recordData.length() > 0) {
            try {
                String reason = null;
                JSONArray resources = new JSONArray(recordData);
                for (int x = 0; x < resources.length(); x++) {
                    JSONObject resource = resources.getJSONObject(x);
                    String status = JSONUtilities.getStringFromJsonObject(resource, "resourceStatus");
                    if (status != null && status.endsWith("_FAILED")) {
                        String resourceStatusReason = JSONUtilities.getStringFromJsonObject(resource,
                                "resourceStatusReason");
                        if (reason == null) {
                            reason = resourceStatusReason;
                        }
                        else {
                            reason = reason + ".\n" + resourceStatusReason;
                        }
                    }
                }                
                // This is null when no resource has a failed status, and the exception thrown by
                // the caller then has a null message.
                return reason;
            }
            catch (JSONException e) {
                log.error(e, e);
                return "Stack creation failed";
            }            
        }
        else {
            return "Stack creation failed";
        }
    }

    /**
     * Throws if the property was never set or is not a valid UUID.
     */
    protected StackExecutionRecord getStackExecutionRecord() {
        String recordIdString = getProperty(STACK_EXEC_RECORD_ID);
        UUID recordId = UUID.fromString(recordIdString);
        return getStackExecutionRecordFactory().getStackExecutionRecord(recordId);
    }

    /**
     * @see com.torrotix.air.workflow.Activity#handleFault(com.torrotix.air.workflow.ExecutionContext,
     *      java.lang.Exception)
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        // Fault handling is delegated to the shared ActivityFaultHandler, which logs under this
        // class.
        return faultHandler.handleFault(executionContext, fault);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
    
    private StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return FactoryLookup.getStackExecutionRecordFactory();
    }
}
