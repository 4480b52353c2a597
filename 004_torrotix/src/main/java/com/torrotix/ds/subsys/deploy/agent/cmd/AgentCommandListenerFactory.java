/*
 * Builds the type-specific listener that AgentCommandManager notifies when an agent command
 * completes or is canceled. Each method copies from the stored command only the fields that
 * listener's constructor takes, and returns a new listener on every call. The manager passes each
 * result on as an AgentCommandListener.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.plugin.source.SourceConfigExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.discovery.ApplyConfigExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.discovery.AutoDiscoverExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.discovery.CompareConfigExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSExecutionListener;

import java.util.UUID;

public class AgentCommandListenerFactory {

    public ApplyConfigExecutionListener createApplyConfigExecutionListener(
            AgentCommand cmd) {
        // Apply-config and compare-config listeners take the resource id, the step name and both
        // workflow continuations stored on the command.
        UUID resourceId = cmd.getResourceId();
        String commandName = cmd.getStepName();
        Continuation successContinuation = cmd.getSuccessContinuation();
        Continuation failureContinuation = cmd.getFailureContinuation();

        return new ApplyConfigExecutionListener(resourceId, commandName,
                successContinuation, failureContinuation);
    }

    public AutoDiscoverExecutionListener createAutoDiscoverExecutionListener(
            AgentCommand cmd) {
        UUID resourceId = cmd.getResourceId();
        String commandName = cmd.getStepName();

        // Auto-discover listeners take only the resource id and step name, with no continuations.
        return new AutoDiscoverExecutionListener(resourceId, commandName);
    }

    public CompareConfigExecutionListener createCompareConfigExecutionListener(
            AgentCommand cmd) {
        UUID resourceId = cmd.getResourceId();
        String commandName = cmd.getStepName();
        Continuation successContinuation = cmd.getSuccessContinuation();
        Continuation failureContinuation = cmd.getFailureContinuation();

        return new CompareConfigExecutionListener(resourceId, commandName,
                successContinuation, failureContinuation);
    }

    public SourceConfigExecutionListener createSourceConfigExecutionListener(
            AgentCommand cmd) {
        return new SourceConfigExecutionListener();
    }

    public WinRSExecutionListener createWinRSExecutionListener(AgentCommand cmd) {
        // WinRS listeners are built from the agent name and auth token rather than from a resource
        // id.
        String agentName = cmd.getAgentName();
        String authToken = cmd.getAuthToken();

        return new WinRSExecutionListener(agentName, authToken);
    }

}
