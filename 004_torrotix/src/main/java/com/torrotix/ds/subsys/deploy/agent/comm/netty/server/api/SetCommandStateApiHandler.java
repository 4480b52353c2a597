/*
 * Moves an agent command to a new state only if its stored state and state version equal those the
 * agent expects. This compare-and-set runs inside a database transaction. A completion state also
 * completes the command through the command manager, and a deletion state deletes it, both in the
 * same transaction. transactionSuccess answers 204 after an update, 404 when no command was found,
 * and otherwise 409 with the stored state and version.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandBase;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.UUID;

/*******************************************************************************
 * Updates the state of an agent command.
 *
 ******************************************************************************/
class SetCommandStateApiHandler extends BaseApiHandler implements DBOperation {
    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;
    private final AgentCommandManager agentCommandManager;

    private final UUID commandId;
    private CommandState expect;
    private int expectVersion;
    private CommandState update;

    private CommandState actual;
    private int actualVersion;
    private boolean didUpdate;

    public SetCommandStateApiHandler(AgentCommandFactory agentCommandFactory, DBOperator dbOperator,
            AgentCommandManager agentCommandManager, ProtocolSerializer serializer,
            UUID commandId) {

        super(serializer);

        agentCommandFactory.getClass();
        dbOperator.getClass();
        agentCommandManager.getClass();
        commandId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.agentCommandManager = agentCommandManager;
        this.commandId = commandId;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetCommandStateMessage msg = serializer.deserialize(SetCommandStateMessage.class,
                request.content().toString(IO.utf8()));
        expect = msg.getExpectState();
        expectVersion = msg.getExpectVersion();
        update = msg.getUpdateState();
    }

    @Override
    protected void handleRequest() throws Exception {
        dbOperator.run(ctx.executor(), this);
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        AgentCommandBase cmd;
        // Completion states load the full command, because completeCommand takes an AgentCommand
        // and the cast below depends on it; other updates use the thin command.
        if (update.isCompletionState()) {
            cmd = agentCommandFactory.getCommand(getAuthenticatedEndpointId(), commandId);
        }
        else {
            cmd = agentCommandFactory.getThinCommand(getAuthenticatedEndpointId(), commandId);
        }
        if (cmd == null) {
            this.didUpdate = false;
            return;
        }

        this.actual = cmd.getState();
        this.actualVersion = cmd.getStateVersion();

        // Example: with an expected version of 2 and a stored version of 3, nothing changes, and
        // the agent gets 409 with the stored state and version 3.
        if (actual != expect || actualVersion != expectVersion) {
            this.didUpdate = false;
            return;
        }

        cmd.setStateAndIncrementStateVersion(update);
        this.didUpdate = true;

        // Completion runs before deletion, so a state that is both completes the command first and
        // then deletes it.
        if (update.isCompletionState()) {
            agentCommandManager.completeCommand((AgentCommand) cmd);
        }
        if (update.isDeletionState()) {
            agentCommandFactory.deleteCommand(cmd);
        }

        context.flush();
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (didUpdate) {
            send204NoContent();
            return;
        }

        // actual is assigned only after a command has been found, so null here means the lookup
        // returned nothing.
        if (actual == null) {
            send404NotFound("command not found: id=" + commandId);
            return;
        }

        SetCommandStateConflictMessage msg = new SetCommandStateConflictMessage();
        msg.setActualState(this.actual);
        msg.setActualStateVersion(this.actualVersion);
        send409ConflictWithJson(msg);
    }

    @Override
    public void transactionFailure(Throwable cause) {
        send500ServerError(cause);
    }
}
