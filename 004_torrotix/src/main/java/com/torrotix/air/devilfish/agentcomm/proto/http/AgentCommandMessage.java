/*
 * Holds one command sent to an agent. It has only setters because ProtocolSerializer reads and
 * writes fields directly, so each private field below becomes a JSON property of the same name,
 * and fields left null are omitted. Primitive fields (the int and the booleans) are never null and
 * so are always written, as 0 or false when never set. Reading this message back needs the field
 * names to stay as they are, since renaming a field renames its JSON property.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A command for an agent to run: one plugin step with its properties, as the agent fetches it.
 */
public class AgentCommandMessage {
    /**
     * Jackson writes a UUID as its standard hyphenated text form.
     */
    private UUID id;
    private CommandState state;
    /**
     * Always present in the JSON; 0 when never set.
     */
    private int stateVersion;
    private CommandOutcome outcome;
    private AgentId agentId;
    private boolean logStreamingMode;
    private String pluginId;
    private String pluginVer;
    private String stepName;
    private String workDirName;
    private String postProcBody;
    private ImpersonationToken impersonationToken;
    /**
     * Maps and sets are stored as given, not copied, so later changes by the caller show up when
     * the message is serialized.
     */
    private Map<String, String> props;
    private Map<String, String> outputProps;
    private Map<String, String> envProps;
    private Set<String> secureValues;
    private Set<String> propNamesToKeepEnvVarsIn;
    private boolean disablePropertyFileEncryption;

    public void setId(UUID id) {
        this.id = id;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setPluginVer(String pluginVer) {
        this.pluginVer = pluginVer;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setWorkDirName(String workDirName) {
        this.workDirName = workDirName;
    }

    public void setPostProcBody(String postProcBody) {
        this.postProcBody = postProcBody;
    }

    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    public void setOutputProps(Map<String, String> outputProps) {
        this.outputProps = outputProps;
    }

    public void setEnvProps(Map<String, String> envProps) {
        this.envProps = envProps;
    }

    public void setSecureValues(Set<String> secureValues) {
        this.secureValues = secureValues;
    }

    public void setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
    }

    /**
     * Written as false unless set.
     */
    public void setDisablePropertyFileEncryption(boolean disablePropertyFileEncryption) {
        this.disablePropertyFileEncryption = disablePropertyFileEncryption;
    }
}
