/*
 * Collects the settings for one plugin step through chained setters, each of which stores its
 * value and returns the same builder. build() then checks that the plugin id, version and step
 * name are set, and freezes the settings into a PluginStepRequest. The request takes its own
 * insertion-ordered copies of the maps and sets, so later changes to the caller's collections do
 * not reach it. An unset collection becomes empty rather than null. The dialogue id is the
 * predefined one when given, and otherwise a fresh random UUID is drawn for each build.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collects the parts of a request to run one plugin step on an agent.
 */
public class PluginRuntimeClientRequestBuilder {

    private final URI agentUri;
    private final PluginExecutionListener listener;
    private final PluginCommandLogUpload logUpload;

    private String pluginId;
    private String pluginVer;
    private String stepName;
    private String workDirName;
    private Map<String, String> props;
    private Map<String, String> envProps;
    private Set<String> secureValues;
    private Set<String> propNamesToKeepEnvVarsIn;
    private ImpersonationToken impersonationToken;
    private String postProcBody;
    private UUID predefinedDialogueId;
    /**
     * Stays false unless the setter is called, so by default the exec request is not resent.
     */
    private boolean resendUntilAckReceivedOrTimeout;
    private String outputPropsUrl;
    private String outputPropsAuthHeader;
    private String outputPropsAuthToken;

    /**
     * @param agentUri the agent's URI, "jms:" and its endpoint id
     * @param listener told how the step ends
     * @param logUpload where the agent uploads the step's log
     */
    public PluginRuntimeClientRequestBuilder(URI agentUri, PluginExecutionListener listener,
            PluginCommandLogUpload logUpload) {
        // getClass() on a null reference throws NullPointerException, so agentUri and listener
        // must be non-null; logUpload is not checked and may be null.
        agentUri.getClass();
        listener.getClass();

        this.agentUri = agentUri;
        this.listener = listener;
        this.logUpload = logUpload;
    }

    public PluginRuntimeClientRequestBuilder setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setPluginVer(String pluginVer) {
        this.pluginVer = pluginVer;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setStepName(String stepName) {
        this.stepName = stepName;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setWorkDirName(String workDirName) {
        this.workDirName = workDirName;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setProps(Map<String, String> props) {
        this.props = props;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setEnvProps(Map<String, String> envProps) {
        this.envProps = envProps;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setSecureValues(Set<String> secureValues) {
        this.secureValues = secureValues;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setPropNamesToKeepEnvVarsIn(Set<String> names) {
        this.propNamesToKeepEnvVarsIn = names;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setPostProcBody(String postProcBody) {
        this.postProcBody = postProcBody;
        return this;
    }

    /**
     * Runs the step under this dialogue id instead of a new one.
     */
    public PluginRuntimeClientRequestBuilder setPredefinedDialogueId(UUID dialogueId) {
        this.predefinedDialogueId = dialogueId;
        return this;
    }

    /**
     * Whether the exec request is resent until the agent acknowledges it (agents that send
     * acknowledgements) or the resend time is over.
     */
    public PluginRuntimeClientRequestBuilder setResendUntilAckReceivedOrTimeout(boolean resend) {
        this.resendUntilAckReceivedOrTimeout = resend;
        return this;
    }

    /**
     * Where the agent posts the step's output properties, and with which auth header.
     */
    public PluginRuntimeClientRequestBuilder setOutputPropsUrl(String outputPropsUrl) {
        this.outputPropsUrl = outputPropsUrl;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setOutputPropsAuthHeader(String headerName) {
        this.outputPropsAuthHeader = headerName;
        return this;
    }

    public PluginRuntimeClientRequestBuilder setOutputPropsAuthToken(String headerValue) {
        this.outputPropsAuthToken = headerValue;
        return this;
    }

    /**
     * @throws IllegalStateException when the plugin or step is not set
     */
    public PluginStepRequest build() {
        // Only these three fields are checked; any other unset field passes into the request as
        // null, or as an empty collection for maps and sets.
        if (pluginId == null || pluginVer == null || stepName == null) {
            throw new IllegalStateException("plugin id, plugin version and step name are required");
        }
        return new PluginStepRequest(this);
    }

    /**
     * A complete request to run one plugin step.
     */
    public static final class PluginStepRequest {
        /**
         * The fields are package-private and final, and only getDialogueId has a getter.
         */
        final URI agentUri;
        final PluginExecutionListener listener;
        final PluginCommandLogUpload logUpload;
        final String pluginId;
        final String pluginVer;
        final String stepName;
        final String workDirName;
        final Map<String, String> props;
        final Map<String, String> envProps;
        final Set<String> secureValues;
        final Set<String> propNamesToKeepEnvVarsIn;
        final ImpersonationToken impersonationToken;
        final String postProcBody;
        final UUID dialogueId;
        final boolean resendUntilAckReceivedOrTimeout;
        final String outputPropsUrl;
        final String outputPropsAuthHeader;
        final String outputPropsAuthToken;

        private PluginStepRequest(PluginRuntimeClientRequestBuilder b) {
            agentUri = b.agentUri;
            listener = b.listener;
            logUpload = b.logUpload;
            pluginId = b.pluginId;
            pluginVer = b.pluginVer;
            stepName = b.stepName;
            workDirName = b.workDirName;
            // Each copy is a snapshot, so changing the map handed to setProps after build leaves
            // this request unchanged.
            props = copy(b.props);
            envProps = copy(b.envProps);
            secureValues = copy(b.secureValues);
            propNamesToKeepEnvVarsIn = copy(b.propNamesToKeepEnvVarsIn);
            impersonationToken = b.impersonationToken;
            postProcBody = b.postProcBody;
            // Without a predefined id, each call to build draws its own UUID, so building twice
            // from one builder gives two requests with different dialogue ids.
            dialogueId = (b.predefinedDialogueId != null) ? b.predefinedDialogueId : UUID.randomUUID();
            resendUntilAckReceivedOrTimeout = b.resendUntilAckReceivedOrTimeout;
            outputPropsUrl = b.outputPropsUrl;
            outputPropsAuthHeader = b.outputPropsAuthHeader;
            outputPropsAuthToken = b.outputPropsAuthToken;
        }

        public UUID getDialogueId() {
            return dialogueId;
        }

        /**
         * A null map becomes the shared empty map, which cannot be changed, so readers need no
         * null check. A given map is copied into a LinkedHashMap, which keeps the caller's
         * iteration order.
         */
        private static Map<String, String> copy(Map<String, String> m) {
            return (m == null) ? Collections.<String, String>emptyMap() : new LinkedHashMap<String, String>(m);
        }

        /**
         * Handles sets the same way as the map overload: null becomes the unmodifiable empty set,
         * and anything else becomes an order-keeping LinkedHashSet copy.
         */
        private static Set<String> copy(Set<String> s) {
            return (s == null) ? Collections.<String>emptySet() : new LinkedHashSet<String>(s);
        }
    }
}
