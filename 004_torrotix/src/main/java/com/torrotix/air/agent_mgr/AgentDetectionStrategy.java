package com.torrotix.air.agent_mgr;

/**
 * How an agent manager learns that agents come and go: the strategy watches for them and tells
 * the manager it is given.
 */
public interface AgentDetectionStrategy {

    /**
     * @param manager the manager to tell; set before {@link #start()}
     */
    public void setAgentManager(AgentManager manager);

    public void start();

    public void stop();
}
