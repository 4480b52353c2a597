package com.torrotix.persistence.hibernate.audit;

/**
 * Names the agent (the acting user) on whose behalf the persistence layer makes changes.
 */
public interface IAgentHelper {

    /**
     * @return the agent of the calling thread, or null if there is none
     */
    Object getAgent();
}
