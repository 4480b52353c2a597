/*
 * Reacts to the outcome of plugin commands by updating the plugin task request tied to each
 * dialogue. On completion or failure it copies the command's output properties into the request's
 * property sheet. It then queues the matching success or failure continuation to resume the
 * workflow after commit, and deletes the dialogue's requests. Cancellation only deletes them, and
 * an exec ack marks the request acked, which the resender checks before sending. Each callback
 * opens and ends its own transaction.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AutomationPluginExecutionListener
implements PluginExecutionListener {

    private static final long serialVersionUID = 1199564517323087649L;

    private static Logger log = Logger.getLogger(AutomationPluginExecutionListener.class);


    /**
     * Queued as post-commit work, so the workflow resumes only after the output properties and the
     * request deletion are committed; it records a perf trace, then hands the continuation to the
     * WorkflowRuntime from the service registry.
     */
    private class PluginRequestWorkflowContinuationHandler
    implements Runnable
    {

        private final UUID dialogueId;
        private final Continuation continuation;


        private PluginRequestWorkflowContinuationHandler(UUID dialogueId, Continuation continuation) {
            this.dialogueId = dialogueId;
            this.continuation = continuation;
        }

        @Override
        public void run() {
            UDPerfTracerLookup.get().willContinueWorkflow(dialogueId, continuation.getWorkflowId(), continuation.getTaskId());

            WorkflowRuntime workflowRuntime =
                    ServiceRegistry.getInstance()
                    .getInstance(WorkflowRuntime.class);
            
            workflowRuntime.continueWorkflow(continuation);
        }

    }


    /**
     * Any Throwable is logged and swallowed, the commit is then skipped, and the caller never sees
     * the failure.
     */
    @Override
    public void pluginCommandCompleted(SaDialogue dialogue, Properties properties) {
        AutomationPluginFactory factory = getAutomationPluginFactory();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();

        try {
            // The current user is saved before switching to the system user, and the inner finally
            // restores it even if the work throws, before the commit runs.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                PluginTaskRequest request = factory
                        .getLockedRequestForDialogueId(dialogue.getDialogueId());
                if (request == null) {
                    log.warn("Could not find plugin task request for dialogue: " + dialogue.getDialogueId().toString());
                }
                else {
                    setOutputProperties(properties, request);
                    // Queued before the deletion, but it only runs once the commit below succeeds.
                    queueContinuation(dialogue, request, request.getSuccessContinuation());
                    factory.deletePluginRequestsForDialogue(dialogue.getDialogueId());
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error succeeding plugin task", e);
        }
        finally {
            txman.end();
        }
    }

    @Override
    public void pluginCommandFailed(SaDialogue dialogue, Properties properties) {
        AutomationPluginFactory factory = getAutomationPluginFactory();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();

        try {
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                PluginTaskRequest request = factory
                        .getLockedRequestForDialogueId(dialogue.getDialogueId());
                if (request == null) {
                    log.warn("Could not find plugin task request for dialogue: " + dialogue.getDialogueId().toString());
                }
                else {
                    setOutputProperties(properties, request);
                    queueContinuation(dialogue, request, request.getFailureContinuation());
                }
                // Unlike the completed case, the dialogue's requests are deleted here even when no
                // request was found.
                factory.deletePluginRequestsForDialogue(dialogue.getDialogueId());
            }
            finally {
                UserLookup.setUser(currentUser);
            }

            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error failing plugin task", e);
        }
        finally {
            txman.end();
        }
    }

    /**
     * Only deletes the requests; no continuation is queued, so nothing resumes the workflow from
     * this callback.
     */
    @Override
    public void pluginCommandCancelled(SaDialogue dialogue, Properties properties) {
        AutomationPluginFactory factory = getAutomationPluginFactory();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();

        try {
            factory.deletePluginRequestsForDialogue(dialogue.getDialogueId());

            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error cancelling plugin task", e);
        }
        finally {
            txman.end();
        }
    }


    /**
     * Marks the request acked so the resender skips it on its next attempt. There is no catch
     * here, so an exception reaches the caller after the transaction has ended.
     */
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
        AutomationPluginFactory factory = getAutomationPluginFactory();
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();

        try {
            PluginTaskRequest request = factory.getLockedRequestForDialogueId(dialogue.getDialogueId());
            if (request != null) {
                if (log.isDebugEnabled()) {
                    log.debug("PluginTaskRequest " + request.getId() + " was acked.");
                }
                request.setAcked(true);
            } else if(log.isDebugEnabled()) {
                log.debug("No PluginTaskRequest for dialogue " + dialogue.getDialogueId());
            }

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }


    /**
     * A null continuation is logged and nothing is queued; the request is used only in that
     * message.
     */
    protected void queueContinuation(SaDialogue dialogue, PluginTaskRequest request, Continuation continuation) {
        TxManager txman = UDTxManagerLookup.get();

        if (continuation != null) {
            PluginRequestWorkflowContinuationHandler continuationHandler =
                new PluginRequestWorkflowContinuationHandler(dialogue.getDialogueId(), continuation);
            txman.queuePostCommitWork(continuationHandler);
        }
        else {
            log.error("Had no continuation for dialogue " + dialogue.getDialogueId() + " / request " + request);
        }
    }

    /**
     * Each output property is stored under the activity name, a slash and the key, so key status
     * from activity deploy becomes deploy/status. A name the sheet lacks gets a new PropValue
     * saved in the current session, flagged secure when its value is one of the context's secure
     * values. An existing name is overwritten through the sheet.
     */
    protected void setOutputProperties(Properties outputProps,
            PluginTaskRequest request) {
        String activityName = request.getActivityName();
        UUID propertyContextId = request.getPropertyContextId();
        PropertyContext context = getDeployRuntimeFactory()
                .getLockedPropertyContextForId(propertyContextId);
        PropSheet propSheet = context.getPropSheet();

        context.getPropertyResolutionMap();
        SecurePropSet secVals = context.getSecureValues();

        for (Object keyObject : outputProps.keySet()) {
            // Keys are cast to String, so a non-String key throws ClassCastException, which the
            // calling callback logs without committing.
            String key = (String) keyObject;
            String value = outputProps.getProperty(key);
            String name = activityName + "/" + key;

            if (propSheet.getPropValue(name) == null) {
                PropValue propValue = new PropValue(name, value);
                if (secVals.contains(value)) {
                    propValue.setSecure(true);
                }

                propValue.setPropSheet(propSheet);
                UDTxManagerLookup.get().getSession().save(propValue);
            }
            else {
                propSheet.setPropValue(name, value);
            }
        }
    }


    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
