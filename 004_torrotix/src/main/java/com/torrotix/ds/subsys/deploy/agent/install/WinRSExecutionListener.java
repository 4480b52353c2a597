/*
 * Receives completion callbacks for a Windows remote shell agent install from two sources, plugin
 * execution and agent commands, and logs the outcome for the agent named at construction. Each
 * plugin callback forwards to the matching agent command callback with a null command, so both
 * paths write the same log line; the command callbacks never read their argument, which is why
 * null is accepted. addStateToAgentCommand is the only method that changes outside state, stamping
 * the held token and agent name onto a command. The execution acknowledgement callback does
 * nothing.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.Properties;

import org.apache.log4j.Logger;

public class WinRSExecutionListener implements PluginExecutionListener, AgentCommandListener {
    /** Serial version number */
    private static final long serialVersionUID = 1199564517323087649L;

    /**
     * Success goes to debug level, while failure and cancellation go to error level.
     */
    private static Logger log = Logger.getLogger(WinRSExecutionListener.class);

    private final String agentName;

    /**
     * Supplied by the caller and only handed out through getAuthToken and addStateToAgentCommand.
     */
    private final String authToken;
    
    public WinRSExecutionListener(String agentName, String authToken) {
        this.authToken = authToken;
        this.agentName = agentName;
    }

    public String getAuthToken() {
        return authToken;
    }

    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#commandSucceeded( com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandSucceeded(AgentCommand cmd) {
        log.debug("got success status for winrs agent install for "+agentName);
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#commandFailed( com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandFailed(AgentCommand cmd) {
        log.error("Error running winrs agent install on machine " + agentName
                + "\nCheck logs/agentintall/" + agentName + " for more information.");
    }
    
    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#commandCanceled( com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandCanceled(AgentCommand cmd) {
        log.error("WinRS install step for agent " + agentName + " was cancelled.");
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#addStateToAgentCommand( com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        // Both values are final, so every command passed here receives the same token and agent
        // name pair from this listener.
        cmd.setAuthToken(authToken);
        cmd.setAgentName(agentName);
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener#pluginCommandCompleted(com.torrotix.air.devilfish.common.SaDialogue, java.util.Properties)
     */
    @Override
    public void pluginCommandCompleted(SaDialogue dialogue,
            Properties properties) {
        // Null is passed because commandSucceeded ignores its argument; if that method starts
        // reading cmd, this call must change too.
        commandSucceeded(null);
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener#pluginCommandFailed(com.torrotix.air.devilfish.common.SaDialogue, java.util.Properties)
     */
    @Override
    public void pluginCommandFailed(SaDialogue dialogue,
            Properties properties) {
        // Same forwarding as for success; commandFailed uses only the agent name.
        commandFailed(null);
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener#pluginCommandCancelled(com.torrotix.air.devilfish.common.SaDialogue, java.util.Properties)
     */
    @Override
    public void pluginCommandCancelled(SaDialogue dialogue,
            Properties properties) {
        // Forwards to commandCanceled, which also ignores the null command.
        commandCanceled(null);
    }
    
    /**
     * @see com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener#pluginCommandExecAckReceived(com.torrotix.air.devilfish.common.SaDialogue)
     */
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
    }
}
