/*
 * Handles an HTTP request that turns log streaming on or off for one agent command. decodeRequest
 * parses the UTF-8 body into the mode flag, and handleRequest hands this object to the DBOperator
 * as its database operation. transaction looks up the command for the authenticated endpoint and
 * sets the flag, then transactionSuccess or transactionFailure sends the reply. The mode and found
 * fields carry state between these steps, so decodeRequest must run before transaction, and
 * transaction before transactionSuccess.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.UUID;

class SetLogStreamingModeApiHandler extends BaseApiHandler implements DBOperation {

    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;
    private final UUID commandId;
    private boolean mode;
    private boolean found;


    public SetLogStreamingModeApiHandler(AgentCommandFactory agentCommandFactory,
            DBOperator dbOperator, ProtocolSerializer serializer, UUID commandId) {

        super(serializer);

        // Calling getClass() throws NullPointerException here at construction for any null
        // argument, rather than later inside the transaction.
        agentCommandFactory.getClass();
        dbOperator.getClass();
        commandId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.commandId = commandId;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {

        SetCommandLogStreamingModeMessage msg;
        msg = serializer.deserialize(SetCommandLogStreamingModeMessage.class,
                request.content().toString(IO.utf8()));

        mode = msg.isLogStreamingMode();
    }


    @Override
    protected void handleRequest() throws Exception {

        dbOperator.run(ctx.executor(), this);

    }

    @Override
    public void transaction(TxContext context) throws Exception {
        AgentCommandThin cmd;
        cmd = agentCommandFactory.getThinCommand(getAuthenticatedEndpointId(),
                commandId);

        // When no command matches this endpoint id and command id, found stays false, so
        // transactionSuccess answers 404 instead of 204.
        if (cmd == null) {
            return;
        }

        found = true;
        cmd.setLogStreamingMode(mode);

        context.flush();

    }


    @Override
    public void transactionSuccess() throws Exception {

        if (!found) {
            send404NotFound("command not found: id=" + commandId);
        }
        else {
            send204NoContent();
        }
    }

    @Override
    public void transactionFailure(Throwable cause) {

        send500ServerError(cause);
    }

}
