package com.torrotix.air.agent_topology;

/**
 * Told when a peer server connects to or disconnects from this server.
 */
public interface ServerListener {

    public static class ServerEvent {
        private final String serverId;

        public ServerEvent(String serverId) {
            this.serverId = serverId;
        }

        /**
         * @return the peer server's id
         */
        public String getServerId() {
            return serverId;
        }

        @Override
        public String toString() {
            return "ServerEvent{serverId=" + serverId + "}";
        }
    }

    public void serverConnect(ServerEvent event);

    public void serverDisconnect(ServerEvent event);
}
