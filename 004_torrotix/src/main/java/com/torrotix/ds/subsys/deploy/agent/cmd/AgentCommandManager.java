/*
 * Saves agent commands, tells the owning agent about them, and sends their completion or
 * cancellation to the right handler. runCommand0 serializes and saves a command, then sends the
 * agent a NEW-state message once the transaction commits. cancelCommand0 either deletes a NEW
 * command and notifies its listener in a fresh transaction, or marks the command CANCELING and
 * tells the agent. completeCommand dispatches by type, either to automation-plugin continuations
 * or to a listener from AgentCommandListenerFactory. Callers reach the manager through the
 * AgentCommandService adapter, and agent messages and workflow resumption are queued as
 * post-commit work.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.ds.persistence.database.UDTxManagerWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;

import java.util.Objects;
import java.util.UUID;

public class AgentCommandManager {

    private final AgentCommandFactory agentCommandFactory;
    private final AgentMessageService agentMessageService;
    private final AutomationPluginFactory automationPluginFactory;
    private final AgentCommandListenerFactory agentCommandListenerFactory;

    /**
     * Provides the post-commit queue and, for work that runs after commit, explicit
     * forceBegin/commit/forceEnd.
     */
    private final UDTxManagerWrapper txman;
    /**
     * Used only when a command's fields are moved to JSON before saving.
     */
    private final CryptStringUtilWrapper crypto;
    /**
     * Resumes automation workflows from the continuations stored on plugin requests.
     */
    private final WorkflowRuntime workflowRuntime;


    /**
     * Any null collaborator fails here, at construction, instead of when a command first uses it.
     */
    public AgentCommandManager(
            AgentCommandFactory agentCommandFactory,
            AgentMessageService agentMessageService,
            AutomationPluginFactory automationPluginFactory,
            AgentCommandListenerFactory agentCommandListenerFactory,
            UDTxManagerWrapper txman,
            CryptStringUtilWrapper crypto,
            WorkflowRuntime workflowRuntime) {
        Objects.requireNonNull(agentCommandFactory);
        Objects.requireNonNull(agentMessageService);
        Objects.requireNonNull(automationPluginFactory);
        Objects.requireNonNull(agentCommandListenerFactory);
        Objects.requireNonNull(txman);
        Objects.requireNonNull(crypto);
        Objects.requireNonNull(workflowRuntime);

        this.agentCommandFactory = agentCommandFactory;
        this.agentMessageService = agentMessageService;
        this.automationPluginFactory = automationPluginFactory;
        this.agentCommandListenerFactory = agentCommandListenerFactory;

        this.txman = txman;
        this.crypto = crypto;

        this.workflowRuntime = workflowRuntime;
    }


    /**
     * Returns a new adapter on each call; the adapter keeps no state and delegates to this
     * manager.
     */
    public AgentCommandService asAgentCommandService() {
        return new AgentCommandServiceAdapter();
    }


    /**
     * The fields go to JSON before the save, so the stored row holds their current values. The
     * agent is messaged only after commit, so the announcement follows the saved command. With a
     * queuer the send is deferred twice: after commit the job is passed to the caller's queuer,
     * and that queuer decides when it runs.
     */
    void runCommand0(AgentCommand cmd,
            AgentCommandService.SecondaryPostCommitWorkQueuer queuer) {
        cmd.transferFieldsToJSON(crypto);
        agentCommandFactory.saveCommand(cmd);

        if (queuer != null) {
            txman.queuePostCommitWork(
                () -> queuer.queuePostCommitWork(
                        () -> sendNewCommandEvent(cmd)));
        }
        else {
            txman.queuePostCommitWork(
                    () -> sendNewCommandEvent(cmd));
        }
    }

    /**
     * Returns false only when no command with this id exists, and true otherwise, whether the
     * command was canceled outright or only marked. For example, a NEW command becomes CANCELED,
     * is deleted along with its plugin requests, and its listener is told after commit. A command
     * in any other state becomes CANCELING, and the agent receives the old and new states.
     */
    boolean cancelCommand0(UUID cmdId) {
        Objects.requireNonNull(cmdId);

        AgentCommand cmd = agentCommandFactory.getCommandWithoutEndpointCheck(cmdId);
        if (cmd == null) {
            return false;
        }

        CommandState oldState = cmd.getState();
        if (oldState == CommandState.NEW) {
            // The state version is bumped together with the state, so later messages carry the
            // newer version.
            cmd.setStateAndIncrementStateVersion(CommandState.CANCELED);
            agentCommandFactory.deleteCommand(cmd);

            removeLegacyAutomationCommandState(cmd);

            // The listener is notified after commit, inside completeCancellation's own
            // transaction, because the current one has finished by then.
            txman.queuePostCommitWork(
                () -> completeCancellation(cmd));
        }
        else {
            // The row is kept and marked CANCELING, and the message includes the prior state so
            // the agent sees the transition.
            cmd.setStateAndIncrementStateVersion(CommandState.CANCELING);
            txman.queuePostCommitWork(
                () -> sendCommandStateChangeEvent(cmd, oldState));
        }

        return true;
    }


    /**
     * A null type throws NullPointerException before the switch. Automation commands resume plugin
     * continuations, every other known type gets a new listener from the factory, and an unknown
     * type throws.
     */
    public void completeCommand(AgentCommand cmd) {
        Objects.requireNonNull(cmd.getType());

        switch (cmd.getType()) {
            case AUTOMATION:
                completeAutomationCommand(cmd);
                break;

            case SOURCE_CONFIG:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createSourceConfigExecutionListener(cmd));
                break;

            case APPLY_CONFIG:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createApplyConfigExecutionListener(cmd));
                break;

            case AUTO_DISCOVER:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createAutoDiscoverExecutionListener(cmd));
                break;

            case COMPARE_CONFIG:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createCompareConfigExecutionListener(cmd));
                break;

            case WINRS:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createWinRSExecutionListener(cmd));
                break;

            default:
                throw new RuntimeException("unimplemented command type: " + cmd.getType());
        }
    }

    /**
     * Runs as post-commit work, so it opens its own transaction and always ends it in finally.
     * Commit is reached only if the listener returns normally. Automation has no listener, so its
     * branch leaves the transaction empty.
     */
    private void completeCancellation(AgentCommand cmd) {
        Objects.requireNonNull(cmd.getType());

        txman.forceBegin();
        try {
            switch (cmd.getType()) {
                case AUTOMATION:
                    break;

                case SOURCE_CONFIG:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createSourceConfigExecutionListener(cmd));
                    break;

                case APPLY_CONFIG:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createApplyConfigExecutionListener(cmd));
                    break;

                case AUTO_DISCOVER:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createAutoDiscoverExecutionListener(cmd));
                    break;

                case COMPARE_CONFIG:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createCompareConfigExecutionListener(cmd));
                    break;

                case WINRS:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createWinRSExecutionListener(cmd));
                    break;

                default:
                    throw new RuntimeException("unimplemented command type: " + cmd.getType());
            }

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    private void sendNewCommandEvent(AgentCommand cmd) {
        // Only NEW commands are announced here, and this message carries no old state, unlike
        // sendCommandStateChangeEvent.
        if (cmd.getState() != CommandState.NEW) {
            throw new IllegalArgumentException(
                    "invalid new command state: " + cmd.getState());
        }

        CommandStateChangeMessage event = new CommandStateChangeMessage();
        event.setCommandId(cmd.getId());
        event.setNewState(cmd.getState());
        event.setNewStateVersion(cmd.getStateVersion());

        agentMessageService.send(cmd.getAgentId(), event);
    }

    private void sendCommandStateChangeEvent(AgentCommand cmd, CommandState oldState) {
        CommandStateChangeMessage event = new CommandStateChangeMessage();
        event.setCommandId(cmd.getId());
        event.setOldState(oldState);
        event.setNewState(cmd.getState());
        event.setNewStateVersion(cmd.getStateVersion());

        agentMessageService.send(cmd.getAgentId(), event);
    }

    private void completeAutomationCommand(AgentCommand cmd) {
        // The request is fetched before its records are deleted below, and the queued lambdas read
        // its continuations from this object after commit.
        PluginTaskRequest request = automationPluginFactory.getRequestForDialogueId(cmd.getId());

        // A command in a cancellation state resumes neither continuation. Otherwise, success
        // resumes the success continuation and any other outcome resumes the failure one.
        if (!cmd.getState().isCancellationState()) {
            if (cmd.getOutcome().isSuccess()) {
                txman.queuePostCommitWork(
                    () -> resumeContinuation(request.getSuccessContinuation()));
            }
            else {
                txman.queuePostCommitWork(
                    () -> resumeContinuation(request.getFailureContinuation()));
            }
        }

        removeLegacyAutomationCommandState(cmd);
    }

    private void completeCommandWithListener(AgentCommand cmd, AgentCommandListener listener) {
        // A CANCELED command goes to the listener after commit in a new transaction, as in
        // completeCancellation. Otherwise the outcome picks success or failure, and an outcome
        // that is neither throws with both the state and the outcome in the message.
        if (cmd.getState() == CommandState.CANCELED) {
            txman.queuePostCommitWork(() -> {
                txman.forceBegin();
                try {
                    cancelCommandWithListener(cmd, listener);
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }
            });
        }
        else if (cmd.getOutcome().isSuccess()) {
            listener.commandSucceeded(cmd);
        }
        else if (cmd.getOutcome().isFailure()) {
            listener.commandFailed(cmd);
        }
        else {
            throw new RuntimeException(String.format(
                    "unimplemented completion state: state=%s outcome=%s",
                    cmd.getState(), cmd.getOutcome()));
        }
    }

    private void cancelCommandWithListener(AgentCommand cmd, AgentCommandListener listener) {
        listener.commandCanceled(cmd);
    }

    /**
     * A null continuation is skipped, so a request without one for that outcome resumes nothing.
     */
    private void resumeContinuation(Continuation continuation) {
        if (continuation != null) {
            workflowRuntime.continueWorkflow(continuation);
        }
    }

    /**
     * Deletes the plugin requests whose dialogue id equals the command id. This runs on automation
     * completion and when a NEW command of any type is canceled.
     */
    private void removeLegacyAutomationCommandState(AgentCommand cmd) {
        automationPluginFactory.deletePluginRequestsForDialogue(cmd.getId());
    }


    /**
     * As an inner class it calls the manager's package-private methods directly and exposes only
     * run and cancel.
     */
    class AgentCommandServiceAdapter implements AgentCommandService {

        @Override
        public boolean cancelCommand(UUID cmdId) {
            return cancelCommand0(cmdId);
        }

        @Override
        public void runCommand(
                AgentCommand cmd,
                AgentCommandService.SecondaryPostCommitWorkQueuer queuer) {
            runCommand0(cmd, queuer);
        }
    }


}
