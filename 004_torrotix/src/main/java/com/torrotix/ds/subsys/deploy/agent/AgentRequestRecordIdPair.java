package com.torrotix.ds.subsys.deploy.agent;

import java.util.UUID;

/**
 * Value object which pairs an {@link AgentRequestRecord}'s id with its agent id.
 */
public final class AgentRequestRecordIdPair {
    private final UUID recordId;
    private final UUID agentId;

    /**
     * The constructor.
     */
    AgentRequestRecordIdPair(UUID recordId, UUID agentId) {
        this.recordId = recordId;
        this.agentId = agentId;
    }

    /**
     * Get the id of the AgentRequestRecord.
     *
     * @return UUID
     */
    public UUID getRecordId() {
        return this.recordId;
    }

    /**
     * Get the agent id of a pair.
     *
     * @return UUID
     */
    public UUID getAgentId() {
        return this.agentId;
    }

    @Override
    public boolean equals(Object obj) {
        // Null-tolerant equality over both ids. Two pairs with null ids in the same places are
        // equal.
        if (obj instanceof AgentRequestRecordIdPair) {
            AgentRequestRecordIdPair rhs = (AgentRequestRecordIdPair) obj;
            return eq(this.recordId, rhs.recordId) && eq(this.agentId, rhs.agentId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Nulls hash to 0, matching eq. Example: both ids null gives 31 * (31 * 13 + 0) + 0 =
        // 12493.
        int result = 13;
        result = 31 * result + hash(this.recordId);
        result = 31 * result + hash(this.agentId);
        return result;
    }

    private boolean eq(Object x, Object y) {
        if (x == null) {
            return y == null;
        } else {
            return x.equals(y);
        }
    }

    private int hash(Object o) {
        if (o == null) {
            return 0;
        } else {
            return o.hashCode();
        }
    }
}
