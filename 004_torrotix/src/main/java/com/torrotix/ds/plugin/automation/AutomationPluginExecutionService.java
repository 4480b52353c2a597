/*
 * Builds and cancels plugin step runs on agents, as a single shared instance over the base plugin
 * execution service. A delayed task pairs a PluginTaskRequest, saved through the automation plugin
 * factory, with a PluginStepRunner that carries the request's dialogue id, so output and replies
 * map back to that stored request. Cancellation finds the request by activity trace id inside its
 * own transaction. WinRS commands skip the request and go straight to the base class's
 * executePluginStep, and a short-lived no-permissions token can be minted while briefly acting as
 * the system user.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.plugin.PluginStepRunner;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSExecutionListener;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AutomationPluginExecutionService
  extends PluginExecutionService<PluginTaskRequest> {
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * instance.
     */
    private static AutomationPluginExecutionService instance =
        new AutomationPluginExecutionService();

    private static final Logger log =
            Logger.getLogger(AutomationPluginExecutionService.class);

    /**
     * Boolean.valueOf treats only "true", in any case, as on; an absent or other value leaves the
     * real command in place.
     */
    public static final String USE_SLEEP_FOR_PLUGIN_STEPS = 
            "com.torrotix.ds.subsys.deploy.agent.PluginTaskManager.UseSleepForPluginSteps";
    

    public static AutomationPluginExecutionService getInstance() {
        return instance;
    }


    private AutomationPluginExecutionService() {
    }
    
    public DelayedPluginTask getDelayedPluginTask(Agent agent, ExecutionContext executionContext, Continuation successCont, Continuation failureCont, Command command, String workDirName, Map<String, String> props, Map<String, String> envProps, Set<String> secureValues, ImpersonationToken impTok, String postProcBody, String agentWebUrl, SecurityUser requestingUser, String token) {

        AutomationPluginFactory factory = getAutomationPluginFactory();
        AutomationPlugin automationPlugin = command.getPlugin();
        
        PluginTaskRequest request = 
            factory.createPluginTaskRequest(executionContext.getWorkflow(), executionContext, successCont, failureCont, agent);
        // The factory's getExpiredRequests compares this stamp with the ack timeout to find
        // unacknowledged requests.
        request.setRequestTime(System.currentTimeMillis());
        
        if (Boolean.valueOf(
        System.getProperty(
            USE_SLEEP_FOR_PLUGIN_STEPS, "false"))) {
            automationPlugin = factory.getLatestPluginForName("Shell");
            command = automationPlugin.getCommandByName("Shell");
            // This clears the caller's own map, so its original step properties are gone for the
            // caller too.
            props.clear();
            props.put("directoryOffset", ".");
            props.put("scriptBody", "sleep 5");
        }
        
        // command.getPlugin() is read after any swap above, so the runner and step name both
        // follow the substituted Shell command.
        PluginStepRunner runner = new PluginStepRunner(request.getAgent(), 
                                                       new AutomationPluginExecutionListener(), 
                                                       getLogUpload(request, agentWebUrl, requestingUser), 
                                                       command.getPlugin());
        // The request's dialogue id, which is its primary key in the factory, is passed here and
        // as the predefined dialogue id so the agent's results find the saved request.
        runner.setOutputPropsInfo(request.getDialogueId(), token);
        runner.getBuilder().setStepName(command.getName())
                           .setWorkDirName(workDirName)
                           .setProps(props)
                           .setEnvProps(envProps)
                           .setSecureValues(secureValues)
                           .setImpersonationToken(impTok)
                           .setPostProcBody(postProcBody)
                           .setPredefinedDialogueId(request.getDialogueId());
        
        return new DelayedPluginTask(request, runner);
    }

    /**
     * forceEnd in the finally closes the transaction on every path, while commit is reached only
     * when the lookup and cancellation do not throw.
     */
    public void cancelPluginTask(UUID activityTraceId) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            PluginTaskRequest request = getAutomationPluginFactory()
                                            .getRequestForTraceId(activityTraceId);
            // A missing request is not an error: it is logged at debug level and the transaction
            // still commits.
            if (request != null) {
                cancelPluginExecution(request);
            } 
            else if (log.isDebugEnabled()) {
                log.debug("No plugin task for activity trace: " 
                                + activityTraceId);
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    public void runWinRSCommand(Agent agent, Command command, WinRSExecutionListener listener, Map<String, String> props,
            HashSet<String> securePropValues, PluginCommandLogUpload logUpload) {

        String webUrl = SystemConfiguration.getInstance().getExternalURL();
        Map<String, String> environment = new HashMap<String, String>();
        environment.put("AH_WEB_URL", webUrl);

        String token = listener.getAuthToken();
        environment.put("AUTH_TOKEN", token);
        // This adds to the caller's set, which keeps holding the token after the call.
        securePropValues.add(token); // Treat the auth token as a secure value.

        PluginStepRunner pluginStepRunner = new PluginStepRunner(
                agent, listener, logUpload, command.getPlugin());

        pluginStepRunner.getBuilder().setStepName(command.getName())
            .setWorkDirName("../var/temp")
            .setProps(props)
            .setEnvProps(environment)
            .setSecureValues(securePropValues);

        executePluginStep(pluginStepRunner);
    }

    /**
     * The UserLookup user is switched to the system user for token creation and restored in
     * finally, even when creation throws.
     */
    public String generateNoPermissionAuthToken(String description) {

        SecurityUser systemUser = UserLookup.getSystemUser();
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(systemUser);

        String result;

        try {
            // Expiry is now plus the configured value taken as seconds, so a setting of 300 gives
            // now + 300000 ms; 1000L makes the product a long.
            AuthToken at = SecurityConfiguration.getAuthTokenFactory()
                    .createAuthToken(UserLookup.getNoPermissionsUser(),
                            System.currentTimeMillis()
                                    + SystemConfiguration.getInstance().getPluginStepTokenExpiry() * 1000L,
                            description, null, null);
            result = at.getToken();
        }
        catch (AirSecurityException e) {
            throw new RuntimeException("Unexpected security error", e);
        }
        finally {
            UserLookup.setUser(user);
        }

        return result;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
