/*
 * Turns plugin execution outcomes into agent command outcomes: completed, failed and cancelled
 * plugin callbacks each build a fresh AgentCommand from the dialogue and its output properties,
 * then pass it to the matching AgentCommandListener method.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.Properties;

public abstract class PluginExecutionListenerAdapter
    implements AgentCommandListener, PluginExecutionListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void pluginCommandCompleted(SaDialogue dialogue, Properties outputProps) {
        commandSucceeded(createAgentCommand(dialogue, outputProps));
    }

    @Override
    public void pluginCommandFailed(SaDialogue dialogue, Properties outputProps) {
        commandFailed(createAgentCommand(dialogue, outputProps));
    }

    @Override
    public void pluginCommandCancelled(SaDialogue dialogue, Properties outputProps) {
        commandCanceled(createAgentCommand(dialogue, outputProps));
    }

    /**
     * The command carries only the dialogue ID as its ID and the plugin's output properties. A new
     * instance is built for every callback, so no two callbacks share a command object. Subclasses
     * may override this to fill in more.
     */
    protected AgentCommand createAgentCommand(SaDialogue dialogue, Properties outputProps) {
        AgentCommand cmd = new AgentCommand();

        cmd.setId(dialogue.getDialogueId());
        cmd.setOutputPropsFromProperties(outputProps);
        return cmd;
    }
}
