/*
 * Applies an agent's command outcome under an optimistic check. The JSON body gives the state and
 * state version the agent expects, plus the outcome and its output properties. The transaction
 * loads the full command for the authenticated endpoint and writes only when both values match the
 * stored ones. It sets found and updated, which transactionSuccess maps to 204, to a 409 carrying
 * the actual state and version, or to 404. A ConstraintViolationException asks for the transaction
 * to be retried.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.RetryTransactionException;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.exception.ConstraintViolationException;

/*******************************************************************************
 * Records the outcome of an agent command.
 *
 ******************************************************************************/
class SetCommandOutcomeApiHandler extends BaseApiHandler implements DBOperation {
    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final AutomationPluginFactory automationPluginFactory;

    private final UUID commandId;
    private final CryptStringUtilWrapper crypto;

    /**
     * expect and expectVersion come from the request. actual and actualVersion are read from the
     * stored command and reported back on a conflict.
     */
    private CommandState expect;
    private int expectVersion;
    private CommandState actual;
    private int actualVersion;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    private Set<String> secureOutputProperties;
    private boolean updated;
    private boolean found;

    public SetCommandOutcomeApiHandler(AgentCommandFactory agentCommandFactory, DBOperator dbOperator,
            DeployRuntimeFactory deployRuntimeFactory, AutomationPluginFactory automationPluginFactory,
            ProtocolSerializer serializer, UUID commandId, CryptStringUtilWrapper crypto) {

        super(serializer);

        agentCommandFactory.getClass();
        dbOperator.getClass();
        deployRuntimeFactory.getClass();
        automationPluginFactory.getClass();
        commandId.getClass();
        crypto.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.deployRuntimeFactory = deployRuntimeFactory;
        this.automationPluginFactory = automationPluginFactory;
        this.commandId = commandId;
        this.crypto = crypto;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetCommandOutcomeMessage msg = serializer.deserialize(SetCommandOutcomeMessage.class,
                request.content().toString(IO.utf8()));
        expect = msg.getExpectState();
        expectVersion = msg.getExpectVersion();
        outcome = msg.getOutcome();
        outputProperties = msg.getOutputProperties();
        secureOutputProperties = msg.getSecureOutputProperties();
    }

    @Override
    protected void handleRequest() throws Exception {
        dbOperator.run(ctx.executor(), this);
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // Both flags are cleared first, so each run of transaction, including one repeated after
        // retryOnFailure returns true, starts without values from an earlier run.
        this.found = false;
        this.updated = false;
        final AgentCommand cmd = agentCommandFactory.getCommand(this.getAuthenticatedEndpointId(), commandId);
        if (cmd == null) {
            return;
        }
        this.found = true;
        this.actual = cmd.getState();
        this.actualVersion = cmd.getStateVersion();

        // Example: the agent expects version 5 of its state but the command holds version 6.
        // Nothing is written, and transactionSuccess answers 409 with the stored state and 6.
        if (actual != expect || actualVersion != expectVersion) {
            return;
        }

        this.updated = true;

        cmd.setOutcome(outcome);

        setOutputProperties(cmd, context);

        // After the outcome and properties are set, the command's fields are transferred to its
        // JSON form using the crypto wrapper. flush then writes the changes inside the
        // transaction.
        cmd.transferFieldsToJSON(crypto);

        context.flush();
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (updated) {
            send204NoContent();
        }
        else if (found) {
            SetCommandOutcomeConflictMessage msg = new SetCommandOutcomeConflictMessage();
            msg.setActualState(actual);
            msg.setActualStateVersion(actualVersion);
            send409ConflictWithJson(msg);
        }
        else {
            send404NotFound("command not found: id=" + commandId);
        }
    }

    @Override
    public void transactionFailure(Throwable cause) {
        send500ServerError(cause);
    }

    /**
     * Constraint violations are retried; any other cause falls back to the interface's default
     * decision.
     */
    @Override
    public boolean retryOnFailure(Throwable cause) {
        if (cause instanceof ConstraintViolationException) {
            return true;
        }
        return DBOperation.super.retryOnFailure(cause);
    }

    private void setOutputProperties(AgentCommand cmd, TxContext context) {
        // For commands other than automation, the property map is stored on the command itself.
        // Automation output goes into the property sheet of the plugin task request's property
        // context.
        if (cmd.getType() != AgentCommandType.AUTOMATION) {
            cmd.setOutputProps(outputProperties);
        }
        else {
            PluginTaskRequest request = automationPluginFactory.getRequestForDialogueId(commandId);
            if (request == null) {
                // A missing plugin request is raised as RetryTransactionException rather than
                // answered directly with an error response.
                throw new RetryTransactionException("no request for command: commandID=" + commandId);
            }

            final String activityName = request.getActivityName();
            final UUID propertyContextId = request.getPropertyContextId();
            PropertyContext propertyContext = deployRuntimeFactory.getPropertyContextForId(propertyContextId);
            PropSheet propSheet = propertyContext.getPropSheet();

            for (Map.Entry<String, String> e : outputProperties.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                // Property names are prefixed with the activity name, so key port under activity
                // deploy becomes deploy/port. A missing property is created, attached to the sheet
                // and saved in the session; an existing one gets the new value.
                String name = activityName + "/" + key;
                PropValue val = propSheet.getPropValueObject(name);
                if (val == null) {
                    val = new PropValue(name, value);
                    val.setPropSheet(propSheet);
                    context.getSession().save(val);
                }
                else {
                    val.setValue(value);
                }
                // Keys listed as secure have the flag turned on. A key that is not listed keeps
                // whatever flag its property already had.
                if (secureOutputProperties.contains(key)) {
                    val.setSecure(true);
                }
            }
        }
    }
}
