package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.SaAppRegistry;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageReceiver.IncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The "agentcontrol" app: controls agents reached over JMS.
 * <p>
 * Messages to the agent: "shutdown", "restart", "upgrade" (upgradeJarUrl), "metadata"
 * (serverWebUrl, lastPropertiesHash, licenseFilename, licenseText; each only when set) and
 * "connectivity-test" (testFileUrl). Shutdown, restart and upgrade expect no answer.
 * <p>
 * Answers from the agent: "metadata-response" with name, version, workDir, "prop." plus each
 * property and "error." plus each error; "connectivity-test-response" with success ("true" or
 * "false") and message; "status" (StatusCode) when the agent could not handle the request. The
 * dialogue is deleted after its answer.
 */
public class AgentControlClient implements SaAppRegistry.SaApp {
    private static final Logger log = Logger.getLogger(AgentControlClient.class);

    public static final String APP_NAME = "agentcontrol";

    private SaDialogueStore dialogueStore;
    private SaMessageSender messageSender;

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void init(SaDialogueStore dialogueStore, SaMessageSender messageSender) {
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
    }

    public void sendShutdown(URI agentUri) {
        sendOneWay(agentUri, "shutdown", null);
    }

    public void sendRestart(URI agentUri) {
        sendOneWay(agentUri, "restart", null);
    }

    public void sendUpgrade(URI agentUri, String upgradeJarUrl) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, "upgradeJarUrl", upgradeJarUrl);
        sendOneWay(agentUri, "upgrade", p);
    }

    /**
     * Asks the agent for its metadata and gives it the license text to keep (when set).
     *
     * @param listener told the answer; may be null, the answer is then only logged
     * @param lastPropertiesHash hash of the properties the server last stored, or null
     */
    public void sendMetadataRequestWithLicense(URI agentUri, AgentMetadataListener listener,
            String serverWebUrl, Integer lastPropertiesHash, String licenseFilename, String licenseText) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, "serverWebUrl", serverWebUrl);
        put(p, "lastPropertiesHash", (lastPropertiesHash == null) ? null : lastPropertiesHash.toString());
        put(p, "licenseFilename", licenseFilename);
        put(p, "licenseText", licenseText);
        sendRequest(agentUri, listener, "metadata", p);
    }

    public void sendConnectivityTestRequest(URI agentUri, String testFileUrl, AgentConnectivityListener listener) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, "testFileUrl", testFileUrl);
        sendRequest(agentUri, listener, "connectivity-test", p);
    }

    @Override
    public void messageReceived(SaDialogue dialogue, IncomingMsg message) {
        SaDialogueEventListener listener = dialogue.getListener();
        String type = message.getType();
        try {
            if (listener instanceof AgentMetadataListener) {
                AgentMetadataListener l = (AgentMetadataListener) listener;
                if (type.equals("metadata-response")) {
                    l.handleSuccess(message.getSource(), message.getProperty("name"),
                            message.getProperty("version"), message.getProperty("workDir"),
                            withPrefix(message, "prop."), withPrefix(message, "error."));
                }
                else {
                    l.handleFailure(message.getSource(), statusOf(message));
                }
            }
            else if (listener instanceof AgentConnectivityListener) {
                AgentConnectivityListener l = (AgentConnectivityListener) listener;
                if (type.equals("connectivity-test-response")
                        && Boolean.parseBoolean(message.getProperty("success"))) {
                    l.handleSuccess(message.getProperty("message"));
                }
                else {
                    l.handleFailure(statusOf(message));
                }
            }
            else {
                log.info("Agent control answer with no listener: " + message);
            }
        }
        finally {
            dialogue.delete();
        }
    }

    private void sendOneWay(URI agentUri, String type, Map<String, String> p) {
        messageSender.sendMessage(
                new SaOutgoingMsg(UUID.randomUUID(), SaOutgoingMsg.endpointId(agentUri), APP_NAME, type, p));
    }

    private void sendRequest(URI agentUri, SaDialogueEventListener listener, String type, Map<String, String> p) {
        String endpointId = SaOutgoingMsg.endpointId(agentUri);
        SaDialogue dialogue = new SaDialogue(UUID.randomUUID(), APP_NAME, endpointId, listener);
        dialogueStore.saveDialogue(dialogue);
        messageSender.sendMessage(new SaOutgoingMsg(dialogue.getDialogueId(), endpointId, APP_NAME, type, p));
    }

    /**
     * The status of a "status" answer; any other unexpected answer counts as ERROR.
     */
    private static StatusCode statusOf(IncomingMsg message) {
        String status = message.getProperty(DefaultSaMessageReceiver.STATUS_PROPERTY);
        if (DefaultSaMessageReceiver.STATUS_TYPE.equals(message.getType()) && status != null) {
            try {
                return StatusCode.valueOf(status);
            }
            catch (IllegalArgumentException e) {
                log.warn("Unknown status from agent: " + status);
            }
        }
        return StatusCode.ERROR;
    }

    private static Map<String, String> withPrefix(IncomingMsg message, String prefix) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> e : message.getProperties().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                result.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return result;
    }

    private static void put(Map<String, String> p, String name, String value) {
        if (value != null) {
            p.put(name, value);
        }
    }
}
