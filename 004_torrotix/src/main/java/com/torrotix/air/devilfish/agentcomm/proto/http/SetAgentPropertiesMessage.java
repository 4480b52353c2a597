package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;

/**
 * Properties an agent reports about itself, with the cookie that identifies this set.
 */
public class SetAgentPropertiesMessage {
    private String propertyCookie;
    private Map<String, String> properties;

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
