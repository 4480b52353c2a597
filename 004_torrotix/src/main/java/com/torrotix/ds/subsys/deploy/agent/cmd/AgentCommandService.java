/*
 * Entry points for scheduling and canceling agent commands. An optional queuer can defer the
 * post-commit message to the agent still further.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.UUID;

public interface AgentCommandService {

    public interface SecondaryPostCommitWorkQueuer {
        void queuePostCommitWork(Runnable runnable);
    }


    boolean cancelCommand(UUID cmdId);

    void runCommand(
            AgentCommand cmd,
            SecondaryPostCommitWorkQueuer queuer);

}
