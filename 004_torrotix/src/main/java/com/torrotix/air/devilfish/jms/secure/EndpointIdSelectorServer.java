package com.torrotix.air.devilfish.jms.secure;

/**
 * The JMS message selector of a server endpoint: it picks the messages on a shared destination
 * whose "destination" property is the server's endpoint id.
 */
public class EndpointIdSelectorServer {

    /**
     * String property of every server-agent JMS message: the endpoint id it is addressed to.
     */
    public static final String DESTINATION_PROPERTY = "destination";

    private final String endpointId;

    public EndpointIdSelectorServer(String endpointId) {
        endpointId.getClass();
        this.endpointId = endpointId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    /**
     * @return e.g. "destination = '00000000000000000000'" (quotes in the id are doubled)
     */
    public String getSelector() {
        return DESTINATION_PROPERTY + " = '" + endpointId.replace("'", "''") + "'";
    }
}
