package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClientRequestBuilder;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.agent.AgentVersionHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.FileSystemAgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenContent;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenEngine;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Runnable that sends one plugin step request to the agent through the runtime client. It may run
 * after commit or inline.
 */
public class PluginStepRunner implements Runnable {
    
    private static final Logger log = Logger.getLogger(PluginStepRunner.class);

    static final String ENABLE_HTTP_OUTPUT_PROP_UPLOAD = PluginStepRunner.class.getName()
            + ".enableHttpOutputProps";
    
    /** Builder for constructing a special "step runner" request. */
    PluginRuntimeClientRequestBuilder builder;

    /**
     * Creates a plugin step runner.
     * @param agent The agent that should execute the plugin step.
     * @param listener The listener that receives step events.
     * @param logUpload The log uploader.
     * @param plugin The plugin that should be executed.
     */
    public PluginStepRunner(Agent agent, PluginExecutionListener listener,
        PluginCommandLogUpload logUpload, Plugin plugin) {
        builder = new PluginRuntimeClientRequestBuilder(
                agent.getJMSURI(), listener, logUpload)
            .setPluginId(plugin.getPluginId())
            .setPluginVer(plugin.getPluginVersion().toString());
            
        String agentVer = agent.getAgentVersion();
        boolean useDevilfishResends =
             (AgentVersionHelper.versionIsAtLeast(agentVer, 6, 2, 1, 0)
              || agentVer.endsWith("resend-exec"));

        builder.setResendUntilAckReceivedOrTimeout(useDevilfishResends);
    }
    
    /**
     * @return The builder for the server plug-in runner.
     */
    public PluginRuntimeClientRequestBuilder getBuilder() {
        return builder;
    }
    
    
    public void setOutputPropsInfo(UUID dialogueId, String authToken) {
        // On unless the property is set. `parseBoolean` treats any value other than "true" (any
        // case), such as "yes", as off.
        boolean udeployEnabled = Boolean.parseBoolean(System.getProperty(
                ENABLE_HTTP_OUTPUT_PROP_UPLOAD, "true"));
        if (udeployEnabled) {
            String headerToken = getOutputPropsHeaderValue(authToken);
            builder
                .setOutputPropsAuthHeader("Authorization")
                .setOutputPropsAuthToken(headerToken)
                .setOutputPropsUrl(getOutputPropsUrl(dialogueId.toString(), headerToken));
        }
    }
    
    private String getOutputPropsHeaderValue(String token) {
        // Builds a Basic auth header with the fixed user "PasswordIsAuthToken" and the token as
        // the password, UTF-8 encoded and then Base64 encoded.
        return "Basic " + new Base64().encodeAsString(
                ("PasswordIsAuthToken:" + token).getBytes(IO.utf8()));
    }
    
    private String getOutputPropsUrl(String referenceId, String headerValue) {
        String url = SystemConfiguration.getInstance().getExternalURL();
        
        // Remove the trailing /, if present.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        
        // Append the REST call to the URL.
        url += "/rest/workflow/outputProps/";

        // Get the log file upload token engine.
        AgentLogFileService logService =
            ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);

        // Return if the log file service is not a FS.
        if (!(logService instanceof FileSystemAgentLogFileService)) {
            // Without a file-system log service, the URL ends with the plain reference id.
            return url + referenceId;
        }

        // Get the upload token engine.
        FileSystemAgentLogFileService fsLogService = (FileSystemAgentLogFileService) logService;
        UploadTokenEngine engine = fsLogService.getUploadTokenEngine();

        // Return if no token engine.
        if (engine == null) {
            return url + referenceId;
        }
        
        // Create the token content.
        UploadTokenContent tokenContent = new UploadTokenContent();
        tokenContent.setReferenceId(referenceId);
        // The token holds a SHA-256 hash of the full header value, not the raw token. A different
        // header value therefore gives a different hash.
        byte[] hash = IO.sha256Digester().digest(headerValue.getBytes(IO.utf8()));
        tokenContent.setCredentialsHash(hash);
            
        // Encode the token.
        return url + engine.encodeToken(tokenContent);
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Errors are only logged. Nothing propagates to the post-commit queue or to the calling
        // thread.
        try {
            PluginRuntimeClient client =
                ServiceRegistry.getInstance().getInstance(PluginRuntimeClient.class);

            // Execute the step.
            client.executePluginStep(builder.build());
        }
        catch (Exception e) {
            log.error("Unexpected error executing plugin step", e);
        }
        
    }
}
