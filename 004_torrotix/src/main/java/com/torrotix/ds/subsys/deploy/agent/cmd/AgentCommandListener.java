/*
 * Callbacks through which a completed or canceled agent command reports success, failure or
 * cancellation, plus a hook that adds state to a command.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

public interface AgentCommandListener {

    void commandSucceeded(
            AgentCommand cmd);

    void commandFailed(
            AgentCommand cmd);

    void commandCanceled(
            AgentCommand cmd);

    void addStateToAgentCommand(
            AgentCommand cmd);

}
