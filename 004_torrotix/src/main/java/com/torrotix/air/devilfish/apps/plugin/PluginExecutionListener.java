package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;

import java.util.Properties;

/**
 * Told how a plugin step sent to an agent ends, with the step's output properties.
 */
public interface PluginExecutionListener extends SaDialogueEventListener {

    void pluginCommandCompleted(SaDialogue dialogue, Properties outputProps);

    void pluginCommandFailed(SaDialogue dialogue, Properties outputProps);

    void pluginCommandCancelled(SaDialogue dialogue, Properties outputProps);

    /**
     * The agent acknowledged the exec request. Nothing to do by default.
     */
    default void pluginCommandExecAckReceived(SaDialogue dialogue) {
    }
}
