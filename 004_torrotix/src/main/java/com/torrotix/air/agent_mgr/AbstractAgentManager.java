package com.torrotix.air.agent_mgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An agent manager that keeps the status of each agent in memory, as its detection strategy
 * reports agents connecting and disconnecting, and tells an optional listener of each change.
 * Starting the manager hands it to the strategy and starts the strategy.
 */
public abstract class AbstractAgentManager implements AgentManager {

    private static final Logger log = Logger.getLogger(AbstractAgentManager.class);

    /**
     * Told of every status change the manager records.
     */
    public static interface AgentStatusListener {
        public void agentStatusChanged(AgentStatus status);
    }

    private final AgentDetectionStrategy detector;
    private final AgentStatusListener listener;
    private final Map<String, AgentStatus> statuses = new LinkedHashMap<String, AgentStatus>();

    /**
     * @param listener told of status changes, or null
     */
    protected AbstractAgentManager(AgentDetectionStrategy detector, AgentStatusListener listener) {
        this.detector = detector;
        this.listener = listener;
    }

    public void start() throws Exception {
        detector.setAgentManager(this);
        detector.start();
    }

    public void stop() {
        detector.stop();
    }

    @Deprecated
    public void agentConnected(String relayId, String endpointId) {
        record(new AgentStatus(endpointId, relayId, true, System.currentTimeMillis()));
    }

    @Deprecated
    public void agentDisconnected(String relayId, String endpointId) {
        record(new AgentStatus(endpointId, relayId, false, System.currentTimeMillis()));
    }

    public boolean isAgentOnline(String endpointId) {
        AgentStatus status = getAgentStatus(endpointId);
        return status != null && status.isOnline();
    }

    public synchronized AgentStatus getAgentStatus(String endpointId) {
        return statuses.get(endpointId);
    }

    public synchronized String[] getAgentEndpoints() {
        return statuses.keySet().toArray(new String[statuses.size()]);
    }

    public String[] getOnlineAgentEndpoints() {
        return getEndpoints(true);
    }

    public String[] getOfflineAgentEndpoints() {
        return getEndpoints(false);
    }

    private synchronized String[] getEndpoints(boolean online) {
        List<String> result = new ArrayList<String>();
        for (AgentStatus status : statuses.values()) {
            if (status.isOnline() == online) {
                result.add(status.getEndpointId());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private void record(AgentStatus status) {
        synchronized (this) {
            statuses.put(status.getEndpointId(), status);
        }
        if (log.isDebugEnabled()) {
            log.debug("Agent status changed: " + status);
        }
        if (listener != null) {
            listener.agentStatusChanged(status);
        }
    }
}
