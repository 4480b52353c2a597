package com.torrotix.air.devilfish.agentcomm;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Id of an agent: the agent's endpoint id. An agent's certificate names it as "ucd-agent-" and
 * this id.
 */
public class AgentId extends EndpointId {
    private static final long serialVersionUID = 1L;

    @JsonCreator
    public AgentId(String endpointId) {
        super(endpointId);
    }

    /**
     * @return true when the text can be an agent endpoint id: not empty and free of white space
     */
    public static boolean isAgentId(String id) {
        return id != null && !id.isEmpty() && id.chars().noneMatch(Character::isWhitespace);
    }

    public String getEndpointId() {
        return getId();
    }
}
