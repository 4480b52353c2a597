/*
 * Lists an agent's commands as short state summaries. handleRequest first requires that the agent
 * ID given at construction equals the channel's authenticated agent, then runs this object as a
 * database operation on the channel's executor. transaction fetches the read-only thin commands
 * into a field, and transactionSuccess turns each one into a summary of ID, state and state
 * version and sends them as one JSON list; a failed transaction becomes a 500.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Returns the state summaries of all commands of an agent.
 */
class GetCommandsApiHandler extends BaseApiHandler implements DBOperation {
    
    static final Logger log = Logger.getLogger(GetCommandsApiHandler.class);

    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;

    private final AgentId agentId;
    
    /**
     * Filled by transaction and read only by transactionSuccess.
     */
    private List<AgentCommandThin> cmds;

    public GetCommandsApiHandler(AgentCommandFactory agentCommandFactory, DBOperator dbOperator,
            ProtocolSerializer serializer, AgentId agentId) 
    {
        super(serializer);

        agentCommandFactory.getClass();
        dbOperator.getClass();
        agentId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.agentId = agentId;
    }
    
    @Override
    public void decodeRequest(FullHttpRequest request)
    throws Exception {
        // no request to decode
    }

    @Override
    public void handleRequest() throws Exception {
        // make sure the agent being requested and the agent making the request are the same
        if (!getAuthenticatedEndpointId().equals(agentId)) {
            // A mismatched agent gets a 404, and the method returns before any database work
            // starts.
            send404NotFound("agent not found: id=" + agentId);
            return;
        }
        
        // Query for commands.
        dbOperator.run(ctx.executor(), this);
    }

    @Override
    public void transaction(TxContext context)
    throws Exception {
        // Fetch commands.
        cmds = agentCommandFactory.getReadOnlyThinCommands(agentId);
    }

    @Override
    public void transactionSuccess() {
        // Build the thin commands.
        AgentCommandStateSummaryListMessage list = new AgentCommandStateSummaryListMessage();
        // Each thin command yields one summary in the same order; with no commands the 200 carries
        // an empty list.
        for (AgentCommandThin cmd : cmds) {
            // Build list item.
            AgentCommandStateSummary msg = new AgentCommandStateSummary();
            msg.setId(cmd.getId());
            msg.setState(cmd.getState());
            msg.setStateVersion(cmd.getStateVersion());

            // Add it to list.
            list.add(msg);
        }

        // Send the result.
        send200OkWithJson(list);
    }

    @Override
    public void transactionFailure(Throwable t) {
        send500ServerError(t);
    }
}
