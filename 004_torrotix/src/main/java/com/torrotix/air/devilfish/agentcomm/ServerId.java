package com.torrotix.air.devilfish.agentcomm;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Id of a server: "server-" followed by the server's broker id, e.g. "server-a1b2". A server's
 * certificate names it as "ucd-" and this id.
 */
public class ServerId extends EndpointId {
    private static final long serialVersionUID = 1L;

    static final String PREFIX = "server-";

    @JsonCreator
    public ServerId(String id) {
        super(id);
    }

    /**
     * @return true when the text is "server-" followed by at least one character
     */
    public static boolean isServerId(String id) {
        return id != null && id.startsWith(PREFIX) && id.length() > PREFIX.length();
    }

    /**
     * @return the id without its "server-" prefix; an id without the prefix is returned whole
     */
    public String getBrokerId() {
        String id = getId();
        return id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id;
    }
}
