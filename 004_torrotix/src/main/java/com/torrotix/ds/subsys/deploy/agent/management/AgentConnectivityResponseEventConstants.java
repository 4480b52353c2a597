/*
 * Shared keys for the agent connectivity response event: the type filter value, the event field
 * names, the text used when no response arrived, and the event type list a listener registers for.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

public interface AgentConnectivityResponseEventConstants {
    public final static String DISTRIBUTED_EVENT_TYPE = "distributedEventType";
    public final static String CONNECTIVITY_TEST_EVENT_TYPE = "AgentConnectivityResponse";

    // Strings for serializing distributed event
    public final static String DISTRIBUTED_EVENT_FIELD_ID = "id";
    public final static String DISTRIBUTED_EVENT_FIELD_SUCCESS = "success";
    public final static String DISTRIBUTED_EVENT_FIELD_RESPONSE = "response";
    /**
     * Returned by the response listener when no response is stored, and used as the opening of the
     * manager's timeout message.
     */
    public final static String TIMEOUT_RESPONSE = "Test agent connection timed out";

    public final static String EVENT_TYPE = "DistributedEvent";

    public final static String[] EVENT_TYPES = new String[] {
        EVENT_TYPE,
    };
}
