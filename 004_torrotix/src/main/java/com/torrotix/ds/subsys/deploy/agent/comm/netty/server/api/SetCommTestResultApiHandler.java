/*
 * Handles an agent's report of a communication test. The JSON body is decoded into a test-result
 * message, stamped with the server's end time and serialized back to a string. A database
 * transaction, run as the system user, then stores that string on the agent found by the request's
 * endpoint id. The transaction only records whether the agent existed, and transactionSuccess
 * picks the response from that; any failure becomes a 500.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import io.netty.handler.codec.http.FullHttpRequest;

/*******************************************************************************
 * Receives agent communication test results and stores them on the agent.
 *
 ******************************************************************************/
class SetCommTestResultApiHandler extends BaseApiHandler implements DBOperation {
    private final DBOperator dbOperator;
    private final AgentFactory agentFactory;
    private final UserLookupWrapper userLookup;

    private final AgentId agentId;
    private String result;
    private boolean found;

    public SetCommTestResultApiHandler(DBOperator dbOperator, AgentFactory agentFactory,
            UserLookupWrapper userLookup,
            ProtocolSerializer serializer, AgentId agentId) {
        super(serializer);

        // Calling getClass() on each argument throws NullPointerException at construction, so a
        // missing dependency or id fails here rather than inside a later request.
        dbOperator.getClass();
        agentFactory.getClass();
        userLookup.getClass();
        agentId.getClass();

        this.dbOperator = dbOperator;
        this.agentFactory = agentFactory;
        this.userLookup = userLookup;
        this.agentId = agentId;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        SetAgentCommTestResultMessage msg = serializer.deserialize(SetAgentCommTestResultMessage.class,
                request.content().toString(IO.utf8()));
        // The end time comes from the server's clock and is set before re-serializing, so the
        // stored result string carries it alongside the agent's fields.
        msg.setServerTestEnd(System.currentTimeMillis());
        result = serializer.serialize(msg);
    }

    @Override
    protected void handleRequest() throws Exception {
        dbOperator.run(ctx.executor(), this);
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // The lookup and update run as the system user. The finally block clears the user again
        // even when the agent is missing or the update throws.
        userLookup.setUser(userLookup.getSystemUser());
        try {
            Agent agent = agentFactory.getAgentForEndpointId(agentId.getEndpointId());
            if (agent == null) {
                return;
            }

            // Set before the write so that transactionSuccess can tell a missing agent (404) from
            // a stored result (204).
            found = true;

            agent.setTestResult(result);

            context.flush();
        }
        finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (found) {
            send204NoContent();
        }
        else {
            send404NotFound("agent not found: id=" + agentId);
        }
    }

    @Override
    public void transactionFailure(Throwable cause) {
        send500ServerError(cause);
    }
}
