package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClientRequestBuilder.PluginStepRequest;
import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.SaAppRegistry;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageReceiver.IncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The "plugin" app: runs plugin steps on agents over the message container and reports their
 * end to the step's listener.
 * <p>
 * Messages to the agent: "exec" (the step), "cancel", "upload-logs". Properties of "exec":
 * pluginId, pluginVer, stepName, workDir, postProcBody, outputPropsUrl, outputPropsAuthHeader,
 * outputPropsAuthToken, logUploadUrl, logUploadAuthHeader, logUploadAuthToken, the impersonation
 * (impersonation.user, .group, .password, .sudo), and one property per entry: "prop." and the
 * step property name, "env." and the environment variable, "secure.N" for each secure value,
 * "keepEnvVars.N" for each property whose environment variables are kept.
 * <p>
 * Messages from the agent: "exec-ack"; "exec-completed", "exec-failed", "exec-cancelled" whose
 * "prop." properties are the step's output properties; "logs-uploaded", "logs-failed"; and
 * "status" (StatusCode) when the agent knows no such dialogue, which fails the step.
 */
public class PluginRuntimeClient implements SaAppRegistry.SaApp {
    private static final Logger log = Logger.getLogger(PluginRuntimeClient.class);

    public static final String APP_NAME = "plugin";

    /**
     * Attributes of a log upload dialogue, set when the agent reports the upload.
     */
    public static final String LOGS_RECEIVED = "LOGS_RECEIVED";
    public static final String LOGS_FAILED = "LOGS_FAILED";

    private static final String AUTO_DELETE = "AUTO_DELETE";

    private SaDialogueStore dialogueStore;
    private SaMessageSender messageSender;
    private ExecReqResender execReqResender;

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void init(SaDialogueStore dialogueStore, SaMessageSender messageSender) {
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
        if (execReqResender != null) {
            execReqResender.setDialogueStore(dialogueStore);
            execReqResender.setMessageSender(messageSender);
        }
    }

    /**
     * Resends exec requests of steps built with setResendUntilAckReceivedOrTimeout(true); set it
     * before the client is added to the container.
     */
    public void setExecReqResender(ExecReqResender execReqResender) {
        this.execReqResender = execReqResender;
    }

    /**
     * Stores the step's dialogue and sends the exec request.
     */
    public void executePluginStep(PluginStepRequest request) {
        String endpointId = SaOutgoingMsg.endpointId(request.agentUri);
        SaDialogue dialogue = new SaDialogue(request.dialogueId, APP_NAME, endpointId, request.listener);
        dialogueStore.saveDialogue(dialogue);

        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, "pluginId", request.pluginId);
        put(p, "pluginVer", request.pluginVer);
        put(p, "stepName", request.stepName);
        put(p, "workDir", request.workDirName);
        put(p, "postProcBody", request.postProcBody);
        put(p, "outputPropsUrl", request.outputPropsUrl);
        put(p, "outputPropsAuthHeader", request.outputPropsAuthHeader);
        put(p, "outputPropsAuthToken", request.outputPropsAuthToken);
        if (request.logUpload != null) {
            put(p, "logUploadUrl", request.logUpload.getUploadUrl());
            put(p, "logUploadAuthHeader", request.logUpload.getAuthHeaderName());
            put(p, "logUploadAuthToken", request.logUpload.getAuthHeaderValue());
        }
        if (request.impersonationToken != null) {
            put(p, "impersonation.user", request.impersonationToken.getUser());
            put(p, "impersonation.group", request.impersonationToken.getGroup());
            put(p, "impersonation.password", request.impersonationToken.getPassword());
            put(p, "impersonation.sudo", String.valueOf(request.impersonationToken.isUseSudo()));
        }
        for (Map.Entry<String, String> e : request.props.entrySet()) {
            put(p, "prop." + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : request.envProps.entrySet()) {
            put(p, "env." + e.getKey(), e.getValue());
        }
        int i = 0;
        for (String value : request.secureValues) {
            put(p, "secure." + i++, value);
        }
        i = 0;
        for (String name : request.propNamesToKeepEnvVarsIn) {
            put(p, "keepEnvVars." + i++, name);
        }

        SaOutgoingMsg msg = new SaOutgoingMsg(request.dialogueId, endpointId, APP_NAME, "exec", p);
        messageSender.sendMessage(msg);
        if (request.resendUntilAckReceivedOrTimeout && execReqResender != null) {
            execReqResender.scheduleExecReqResendAndTimeout(msg);
        }
    }

    /**
     * Asks the agent running the step of this dialogue to cancel it; the listener learns the end
     * from the agent's answer. An unknown dialogue is only logged.
     */
    public void cancelPluginStep(UUID dialogueId) {
        SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);
        if (dialogue == null) {
            log.warn("Cannot cancel plugin step, no dialogue: " + dialogueId);
            return;
        }
        messageSender.sendMessage(new SaOutgoingMsg(dialogueId, dialogue.getEndpointId(), APP_NAME, "cancel", null));
    }

    /**
     * Asks the agent to upload the log of the running step now.
     *
     * @param autoDeleteDialogue whether the upload's dialogue is deleted when the agent reports
     *      the upload; when false the caller reads LOGS_RECEIVED / LOGS_FAILED and removes it
     * @return the id of the upload's dialogue
     */
    public UUID uploadLogsForExecutingPluginStep(URI agentUri, UUID execDialogueId,
            PluginCommandLogUpload logUpload, boolean autoDeleteDialogue) {
        String endpointId = SaOutgoingMsg.endpointId(agentUri);
        UUID dialogueId = UUID.randomUUID();
        SaDialogue dialogue = new SaDialogue(dialogueId, APP_NAME, endpointId, null);
        dialogueStore.saveDialogue(dialogue);
        dialogue.setAttribute(AUTO_DELETE, autoDeleteDialogue);

        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, "execDialogueId", execDialogueId.toString());
        put(p, "logUploadUrl", logUpload.getUploadUrl());
        put(p, "logUploadAuthHeader", logUpload.getAuthHeaderName());
        put(p, "logUploadAuthToken", logUpload.getAuthHeaderValue());
        messageSender.sendMessage(new SaOutgoingMsg(dialogueId, endpointId, APP_NAME, "upload-logs", p));
        return dialogueId;
    }

    @Override
    public void messageReceived(SaDialogue dialogue, IncomingMsg message) {
        String type = message.getType();
        SaDialogueEventListener dialogueListener = dialogue.getListener();
        PluginExecutionListener listener = (dialogueListener instanceof PluginExecutionListener) ? (PluginExecutionListener) dialogueListener : null;

        switch (type) {
            case "exec-ack":
                if (execReqResender != null) {
                    execReqResender.cancelExecReqResends(dialogue.getDialogueId());
                }
                if (listener != null) {
                    listener.pluginCommandExecAckReceived(dialogue);
                }
                break;
            case "exec-completed":
            case "exec-failed":
            case "exec-cancelled":
            case DefaultSaMessageReceiver.STATUS_TYPE:
                if (execReqResender != null) {
                    execReqResender.cancelExecReqResends(dialogue.getDialogueId());
                }
                if (listener != null) {
                    Properties out = outputProperties(message);
                    if (type.equals("exec-completed")) {
                        listener.pluginCommandCompleted(dialogue, out);
                    }
                    else if (type.equals("exec-cancelled")) {
                        listener.pluginCommandCancelled(dialogue, out);
                    }
                    else {
                        listener.pluginCommandFailed(dialogue, out);
                    }
                }
                else {
                    log.info("Plugin step ended with no listener: " + message);
                }
                dialogue.delete();
                break;
            case "logs-uploaded":
            case "logs-failed":
                if (Boolean.TRUE.equals(dialogue.getAttribute(AUTO_DELETE))) {
                    dialogue.delete();
                }
                else {
                    dialogue.setAttribute(type.equals("logs-uploaded") ? LOGS_RECEIVED : LOGS_FAILED, Boolean.TRUE);
                }
                break;
            default:
                log.warn("Unexpected plugin message: " + message);
                break;
        }
    }

    private static Properties outputProperties(IncomingMsg message) {
        Properties out = new Properties();
        for (Map.Entry<String, String> e : message.getProperties().entrySet()) {
            if (e.getKey().startsWith("prop.") && e.getValue() != null) {
                out.setProperty(e.getKey().substring("prop.".length()), e.getValue());
            }
        }
        String status = message.getProperty(DefaultSaMessageReceiver.STATUS_PROPERTY);
        if (status != null) {
            out.setProperty("status", status);
        }
        return out;
    }

    private static void put(Map<String, String> p, String name, String value) {
        if (value != null) {
            p.put(name, value);
        }
    }
}
