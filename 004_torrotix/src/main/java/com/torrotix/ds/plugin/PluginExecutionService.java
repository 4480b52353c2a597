package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Base for services that start, cancel and fetch logs for plugin steps run on agents. Each record
 * must carry a dialogue id, which is used as the step's command id and its log id.
 */
public abstract class PluginExecutionService<T extends PluginExecutionRecord> {
    
    private static final Logger log = Logger.getLogger(PluginExecutionService.class);

    /**
     * Attempts to cancel executing step in the plugin execution.
     * @param record The plugin execution
     * @return True if the cancel command was sent, False if it was not.
     */
    public boolean cancelPluginExecution(T record) throws Exception {
        boolean result = false;
        
        UUID dialogueId = record.getDialogueId();
        if(dialogueId != null) {
            // The labeled block lets a successful web-mode cancel skip the legacy path. Any other
            // outcome falls through to the legacy runtime client.
            orig: {
                if (Features.isWebAgentCommEnabled()) {
                    if (getAgentCommandService().cancelCommand(dialogueId)) {
                        break orig;
                    }
                }
                // Else, this is not an agent command to run/cancel, try the legacy mechanism.
                PluginRuntimeClient client =
                        ServiceRegistry.getInstance().getInstance(PluginRuntimeClient.class);
                client.cancelPluginStep(dialogueId);
            }
            // This is true whenever a dialogue id exists, whichever path handled the cancel. No
            // reply from the agent is awaited.
            result = true;
        }
        else {
            log.warn("Cancelled a plugin execution which had no dialog.");
        }
        
        return result;
    }

    /**
     * Attempts to upload logs for an execute plugin step.
     * @param record The plugin execution
     * @return True if the request to upload logs suceeds, False if it did not.
     */
    public boolean requestLogUpload(T record) throws Exception {
        
        boolean result = false;
        
        UUID dialogueId = record.getDialogueId();
        if(dialogueId != null) {
            PluginRuntimeClient client =
                ServiceRegistry.getInstance().getInstance(PluginRuntimeClient.class);
            Agent agent = record.getAgent();
            
            // Web mode requires both the feature flag and the agent's own comm mode. If either is
            // off, the legacy upload below is used.
            if (Features.isWebAgentCommEnabled() && agent.isCommWebMode()) {
                // For web-enabled agents, instruct the agent command to stream its logs back.
                AgentCommandFactory agentCommandFactory = FactoryLookup.getAgentCommandFactory();
                AgentCommand cmd = agentCommandFactory.getCommandWithoutEndpointCheck(dialogueId);
                // The lookup skips the endpoint check, so a command is found by its dialogue id
                // alone.
                if (cmd == null || cmd.isLogStreamingMode()) {
                    // No command, or already in streaming mode; return false.
                    log.info("Log streaming mode enabled: cmd=" + ((cmd == null) ? null : cmd.getId()));
                }
                else {
                    // Send the enable-streaming message to the agent.
                    AgentMessageService msgService =
                            ServiceRegistry.getInstance().getInstance(AgentMessageService.class);
                    // Only streaming mode is switched on here. On this path `result` stays false
                    // even after the message is sent; only the legacy upload can return true.
                    CommandLogStreamingModeMessage msg = new CommandLogStreamingModeMessage();
                    msg.setCommandId(cmd.getId());
                    msg.setLogStreamingMode(true);
                    msgService.send(agent.getAgentId(), msg);
                    log.info("Sent log streaming mode enable: cmd=" + cmd.getId());
                }
            }
            else {
                String agentWebUrl = SystemConfiguration.getInstance().getExternalURL();
                // `dialogueId` is already known to be non-null here, so `getLogUpload` will not
                // throw on it.
                PluginCommandLogUpload logUpload = getLogUpload(record, agentWebUrl, UserLookup.getUser());
                try {
                    boolean autoDeleteDialogue = false;
                    UUID logDialogueId = client.uploadLogsForExecutingPluginStep(
                            agent.getJMSURI(), dialogueId, logUpload, autoDeleteDialogue);
                    
                    PluginLogUploadListener listener = new PluginLogUploadListener(logDialogueId);
                    // `waitForLogUpload` throws if the logs did not arrive or were reported
                    // failed. In that case the exception reaches the caller instead of a false
                    // result.
                    listener.waitForLogUpload(3000); // Wait 3 seconds for the response.
                    result = listener.wasSuccessful();
                }
                finally {
                    // The upload tokens are destroyed even when the upload request or the wait
                    // throws.
                    logUpload.destroyTokens();
                }
            }
        }
        return result;
    }
    
    /**
     * Builds the upload helper for the record's logs. The upload target is keyed by the record's
     * dialogue id, so that id must be set.
     */
    protected PluginCommandLogUpload getLogUpload(
            T record, String agentWebUrl, SecurityUser requestingUser) {
        
        UUID logId = record.getDialogueId();
        if (logId == null) {
            throw new IllegalArgumentException(
                      "Plugin record " + record + " does not have a log "
                    + "upload ID set.");
        }
        
        // Use the admin user when there is no real requesting user.
        if (requestingUser == null || requestingUser.isSystem()) {
            requestingUser = UserLookup.getAdminUser();
        }
        
        // The same auth source is given to both the URL source and the upload, so both act as one
        // user.
        AuthHeaderSourceImpl authHeaderSource = new AuthHeaderSourceImpl(requestingUser.getId());
        UploadUrlSourceImpl uploadUrlSource =
            new UploadUrlSourceImpl(agentWebUrl, logId, authHeaderSource);
        
        PluginCommandLogUpload logUpload = new PluginCommandLogUpload(uploadUrlSource);
        logUpload.setAuthHeaderSource(authHeaderSource);
        
        return logUpload;
    }

    /**
     * <p>
     * Executes the command on the appropriate runtime environment agent.
     * </p>
     */
    protected final void executePluginStep(T request, Plugin plugin,
            PluginExecutionListener listener,
            String stepName, String workDir,
            Map<String, String> stepProperties, Map<String, String> environmentProperties,
            Set<String> secureValues, Set<String> propertyNamesToKeepEnvVarsIn,
            ImpersonationToken impersonationToken, String postProcessingScript,
            String agentWebUrl, SecurityUser requestingUser, String token) {
        
        // Create the plugin step runner.
        PluginStepRunner pluginStepRunner = 
            new PluginStepRunner(request.getAgent(), listener, 
                getLogUpload(request, agentWebUrl, requestingUser), plugin);
        // The dialogue id is non-null here, because `getLogUpload` above would already have thrown
        // without it.
        pluginStepRunner.setOutputPropsInfo(request.getDialogueId(), token);

        pluginStepRunner.getBuilder()
            .setStepName(stepName)
            .setWorkDirName(workDir)
            .setProps(stepProperties)
            .setEnvProps(environmentProperties)
            .setSecureValues(secureValues)
            .setPropNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
            .setImpersonationToken(impersonationToken)
            .setPostProcBody(postProcessingScript)
            .setPredefinedDialogueId(request.getDialogueId());
        
        // Once that has been done, execute the plugin step runner. Executed once the transaction has committed if a
        // transaction is active. If a transaction is not active, it is executed in the
        // current thread via run().
        executePluginStep(pluginStepRunner);
        // The request time is written in its own begin/commit after the runner has been handed
        // off. It is set on the instance `merge` returns, which is the one the session commits.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            request = (T)txman.getSession().merge(request);
            request.setRequestTime(System.currentTimeMillis());
            txman.commit();
        } finally {
            // `end` runs even if the merge or the commit throws.
            txman.end();
        }
    }

    /**
     * Executes the runner.
     */
    protected void executePluginStep(PluginStepRunner pluginStepRunner) {
        TxManager txManager = UDTxManagerLookup.get();
        // With an active transaction, the runner starts only after that transaction commits, so a
        // rollback means the step never runs. Without one, the step runs synchronously on this
        // thread.
        if (txManager.isActive()) {
            txManager.queuePostCommitWork(pluginStepRunner);
        } else {
            pluginStepRunner.run();
        }
    }
    
    /**
     * The service is looked up on each call rather than cached.
     */
    protected AgentCommandService getAgentCommandService() {
        return ServiceRegistry
                .getInstance().getInstance(AgentCommandService.class);
    }
}
