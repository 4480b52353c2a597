package com.torrotix.air.devilfish.agentcomm;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Id of an agent relay: the relay's endpoint id.
 */
public class RelayId extends EndpointId {
    private static final long serialVersionUID = 1L;

    @JsonCreator
    public RelayId(String endpointId) {
        super(endpointId);
    }

    public String getEndpointId() {
        return getId();
    }
}
