package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * First message each way on a server-to-server websocket: the id of the sending server.
 */
@JsonTypeName("server-init")
public class ServerInitMessage extends ServerMessage {
    private ServerId id;

    public ServerId getId() {
        return id;
    }

    public void setId(ServerId id) {
        this.id = id;
    }
}
