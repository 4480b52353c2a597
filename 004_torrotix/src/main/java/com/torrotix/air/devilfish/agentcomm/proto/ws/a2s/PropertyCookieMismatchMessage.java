package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Tells the agent that the server holds no properties for the cookie it sent, giving the
 * server's cookie, so that the agent sends its properties again.
 */
@JsonTypeName("property-cookie-mismatch")
public class PropertyCookieMismatchMessage extends AgentMessage {
    private String propertyCookie;

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }
}
