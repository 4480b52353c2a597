/*
 * Records the outcome of a connectivity test as the test result on the agent row. The agent
 * control client reports the outcome through the three callbacks. Each callback builds a message
 * and passes it to updateTestResult. That method opens a transaction, switches to the system user,
 * loads the agent for update, stores the message with the current time in front, and commits.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentConnectivityListener;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A listener attached to an agent control client request for a connectivity test.  It persists
 * the test result message on the agent so that it can later be viewed by the user.
 */
class AgentControlAgentConnectivityListener implements AgentConnectivityListener, AgentConnectivityResponseEventConstants {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AgentControlAgentConnectivityListener.class);

    private final UUID agentId;
    
    public AgentControlAgentConnectivityListener(UUID agentId) {
        Check.nonNull(agentId, "agentId");
        this.agentId = agentId;
    }

    @Override
    public void handleFailure(StatusCode statusCode) {
        String msg = "Test agent connection failed with status code " + statusCode;
        updateTestResult(msg);
    }

    @Override
    public void handleSuccess(String statusMessage) {
        updateTestResult(statusMessage);
    }

    @Override
    public void handleTimeOut(String message) {
        updateTestResult(message);
    }

    /**
     * The user is switched inside the transaction block, so the previous user is restored before
     * end runs. An exception before commit skips the commit and goes straight to the finally
     * blocks.
     */
    private void updateTestResult(String message) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            SecurityUser oldUser = UserLookup.getUser();
            // The lookup and write run as the system user, not as whoever called the callback.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Agent agent = getAgentFactory().getAgentForIdForUpdate(agentId);
                if (agent != null) {
                    // For example, a success message becomes the Date's toString form, a newline,
                    // and then the original message.
                    message = new Date().toString() + "\n" + message;
                    agent.setTestResult(message);
                }
                else {
                    log.warn("No agent for test response: " + agentId);
                }
                
                // Flush and commit run even when no agent was found, so the transaction closes the
                // same way on both branches.
                txman.getSession().flush();
                txman.commit();
            }
            finally {
                UserLookup.setUser(oldUser);
            }
        }
        finally {
            txman.end();
        }
    }
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
