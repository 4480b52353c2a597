/*
 * Answers a request for one command by its ID. handleRequest hands this object to the DBOperator
 * on the channel's executor, transaction loads the command for the authenticated agent, and
 * transactionSuccess or transactionFailure sends the response. The loaded command is held in a
 * field between the transaction and the success callback.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.UUID;

/**
 * Returns a single command of the authenticated agent.
 */
class GetCommandApiHandler extends BaseApiHandler implements DBOperation {
    
    private AgentCommandFactory agentCommandFactory;
    private DBOperator dbOperator;

    private UUID commandId;
    /**
     * Set in transaction and read in transactionSuccess; null means no matching command was found.
     */
    private AgentCommand cmd;
    
    public GetCommandApiHandler(AgentCommandFactory agentCommandFactory, DBOperator dbOperator,
                ProtocolSerializer serializer, UUID commandId)
    {
        super(serializer);

        agentCommandFactory.getClass();
        dbOperator.getClass();
        commandId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.commandId = commandId;
    }
    
    @Override
    protected void decodeRequest(FullHttpRequest request)
    throws Exception
    {
        // no request to decode
    }

    @Override
    protected void handleRequest()
    throws Exception
    {
        // Runs the lookup as a database operation on this channel's event executor instead of
        // inline in channelRead0.
        dbOperator.run(ctx.executor(), this);
    }

    @Override
    public void transaction(TxContext context)
    throws Exception
    {
        // The lookup passes the authenticated agent from the channel along with the command ID
        // given at construction.
        cmd = agentCommandFactory.getCommand(getAuthenticatedEndpointId(), commandId);
    }

    @Override
    public void transactionSuccess()
    throws Exception
    {
        // A null result becomes a 404 naming the ID; otherwise the command's message form is sent
        // as JSON with 200.
        if (cmd != null) {
            send200OkWithJson(cmd.toMessage());
        }
        else {
            send404NotFound("command not found: id=" + commandId);
        }
    }

    @Override
    public void transactionFailure(Throwable t) {
        send500ServerError(t);
    }
}
