/*
 * Starts a discovery plugin command against a resource's root agent and finishes asynchronously
 * through continuations. execute registers two continuations, "activityCompleted" and
 * "activityFailed", and resolves the resource from its stored path or id. It checks that the root
 * agent is online, then asks DiscoveryExecutionService to run either the auto-configure command
 * (APPLY, UPDATE) or the compare command (COMPARE). It stores the returned dialogue id, execution
 * record id and resource id as properties and returns EXECUTING, so the step stays open. cancel
 * reads the stored record id back to stop the plugin run. activityCompleted closes the step and
 * activityFailed throws.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.apache.log4j.Logger;

public class ResourceDiscoveryActivity extends Activity {

    /**
     * APPLY and UPDATE both run the auto-configure command; only COMPARE runs the compare command.
     */
    public enum ResourceDiscoveryActionType {
        COMPARE, UPDATE, APPLY
    };

    private final static Logger log = Logger.getLogger(ResourceDiscoveryActivity.class);

    /** For serialization */
    private static final long serialVersionUID = -8347408948983865051L;

    /** Keys for the activity property map */
    private static final String RESOURCE = "resourceParamString";
    /**
     * Written by execute and read by cancel, which cannot find the running plugin record without
     * it.
     */
    private static final String EXECUTION_RECORD_ID = "discoveryExecutionRecordId";
    public static final String RESOURCE_COMPARE_ID = "resourceCompareId";
    public static final String COMMAND_TYPE = "pluginCommandType";
    public static final String LOG_REFERENCE_ID = "logReferenceId";
    public static final String COMMAND_ID = "pluginId";
    public static final String ACTION_TYPE = "actionType";

    public ResourceDiscoveryActivity(String rid) {
        super(rid);
    }

    public ResourceDiscoveryActivity(UUID rid) {
        super(rid);
    }

    /**
     * commandId must not be null; actionType must be exactly one of the enum constant names,
     * because execute parses it with valueOf.
     */
    public ResourceDiscoveryActivity(String rid, String resourceParamString,
                                     UUID commandId, String type, String actionType) {
        super(rid);
        setProperty(COMMAND_ID, commandId.toString());
        setProperty(RESOURCE, resourceParamString);
        setProperty(COMMAND_TYPE, type);
        setProperty(ACTION_TYPE, actionType);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        DiscoveryExecutionRecord record = null;
        // Both continuations are created before the transaction and handed to the service, which
        // decides which one applies; the strings match the callback method names below.
        Continuation successCont = executionContext.continueAt("activityCompleted");
        Continuation failureCont = executionContext.continueAt("activityFailed");

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // Runs as the discovery user, which is reset to null in finally on every path.
            UserLookup.setUser(UserLookup.getDiscoveryUser());
            String typeString = getActionType();
            // valueOf is case sensitive, so "compare" throws IllegalArgumentException, and a
            // missing property throws too; either goes through the catch block below.
            ResourceDiscoveryActionType type = ResourceDiscoveryActionType.valueOf(typeString);

            PropertyContext propContext = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
            Resource resource = getResource(propContext);
            // Throws before any command starts when the resource's root agent is offline.
            Agent agent = getAgent(resource);

            if (type.equals(ResourceDiscoveryActionType.APPLY)
                || type.equals(ResourceDiscoveryActionType.UPDATE)) {
                record = DiscoveryExecutionService.getInstance().runAutoConfigureCommand(
                    resource, getCommand(), agent, successCont, failureCont);
            }
            else if (type.equals(ResourceDiscoveryActionType.COMPARE)) {
                record = DiscoveryExecutionService.getInstance().runCompareConfigCommand(
                    resource, getCommand(), agent, successCont, failureCont);
            }

            // record is always set here, because the branches above cover all three enum
            // constants.
            UUID dialogueId = record.getDialogueId();

            // set the logReferenceId property so we can get the messages from the log
            setProperty(LOG_REFERENCE_ID, dialogueId.toString());

            // Kept so that cancel can load the same execution record later.
            setProperty(EXECUTION_RECORD_ID, record.getId().toString());

            setProperty(RESOURCE_COMPARE_ID, resource.getId().toString());
            txman.commit();
        }
        catch (Exception e) {
            // The failure message is copied to the "error" runtime property before the exception
            // is rethrown; the message itself may be null.
            String message = e.getMessage();
            executionContext.setRuntimeProperty("error", message);
            throw e;
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        // EXECUTING leaves the step open until one of the continuations is resumed.
        return ExecutionStatus.EXECUTING;
    }

    @Override
    public synchronized ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        // Uses plain begin and end rather than the forced variants that execute uses.
        txman.begin();
        try {
            // Needs execute to have stored the record id; cancelling before that makes
            // UUID.fromString throw before the plugin is touched.
            UUID recordId = UUID.fromString(getProperty(EXECUTION_RECORD_ID));
            DiscoveryExecutionRecord record =
                getDiscoveryExecutionRecordFactory().getExecutionRecordForId(recordId);

            DiscoveryExecutionService.getInstance().cancelPluginExecution(record);
            txman.commit();
        }
        finally {
            txman.end();
        }
        // Super's cancel runs only after the plugin cancel has been committed.
        return super.cancel(executionContext);
    }

    /**
     * Called when plugin executes on the agent successfully
     */
    public synchronized ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        log.debug("Closing activity " + this + "...");
        return ExecutionStatus.CLOSED;
    }

    /**
     * Called when plugin returns an error
     */
    public synchronized void activityFailed(ExecutionContext executionContext) throws Exception {
        // Always throws, so a failed plugin run always fails the step, with details left to the
        // step logs.
        throw new RuntimeException("Error running plugin step. Please see the step logs for more details");
    }

    public String getResourceStringParam() {
        return getProperty(RESOURCE);
    }

    public void setResourcePath(String resourcePath) {
        // Writes the same key that getResourceStringParam reads and that the constructor fills
        // with the resource parameter string.
        setProperty(RESOURCE, resourcePath);
    }

    public Resource getResource(PropertyContext propContext) {
        // The stored value can hold property references, which are resolved against the process
        // property context before it is parsed as an id or a path.
        String param = propContext.getResolvedProperty(getResourceStringParam());

        ResourceParam resourceParam = new ResourceParam(param);

        Resource resource = null;
        try {
            resource = resourceParam.getValue();
        }
        catch (WebApplicationException e) {
            // The lookup failure is replaced by a RuntimeException that carries the resolved text,
            // and the original exception is not attached.
            throw new RuntimeException(
                TranslateUtil.getInstance().getValue("Could not resolve resource for id/path: %s", param));
        }
        return resource;
    }

    public UUID getCommandId() {
        String commandIdString = getProperty(COMMAND_ID);
        return UUID.fromString(commandIdString);
    }

    public void setCommandId(UUID commandId) {
        setProperty(COMMAND_ID, commandId.toString());
    }

    public Command getCommand() {
        UUID commandId = getCommandId();

        return getAutomationPluginFactory().getCommandForId(commandId);
    }

    public String getType() {
        return getProperty(COMMAND_TYPE);
    }

    public void setType(String type) {
        setProperty(COMMAND_TYPE, type);
    }

    public String getActionType() {
        return getProperty(ACTION_TYPE);
    }

    public void setActionType(String actionType) {
        setProperty(ACTION_TYPE, actionType);
    }

    public String getLogReferenceId() {
        return getProperty(LOG_REFERENCE_ID);
    }

    private Agent getAgent(Resource resource) {
        // Discovery always targets the root agent of the resource, not an agent further down.
        Agent agent = resource.getRootAgent();

        if (!agent.isOnline()) {
            throw new RuntimeException(TranslateUtil.getInstance().getValue("Agent %s is not online", agent
                .getName()));
        }
        return agent;
    }

    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
