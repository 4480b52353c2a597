/*
 * Callback contract for relay lifecycle: a connect or disconnect carries only the relay id in a
 * RelayEvent, while a report of details carries a RelayInfoEvent, a RelayEvent subclass that adds
 * the RelayInfo.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * Told when a relay connects, disconnects, or reports its information.
 */
public interface RelayListener {

    public static class RelayEvent {
        private final RelayId relayId;

        public RelayEvent(RelayId relayId) {
            this.relayId = relayId;
        }

        public RelayId getRelayId() {
            return relayId;
        }

        @Override
        public String toString() {
            // Uses the runtime class name, so a subclass that keeps this method prints its own
            // name.
            return getClass().getSimpleName() + "{relayId=" + relayId + "}";
        }
    }

    public static class RelayInfoEvent extends RelayEvent {
        private final RelayInfo relayInfo;

        public RelayInfoEvent(RelayId relayId, RelayInfo relayInfo) {
            super(relayId);
            this.relayInfo = relayInfo;
        }

        public RelayInfo getRelayInfo() {
            return relayInfo;
        }

        @Override
        public String toString() {
            // Appends the whole RelayInfo text after the id, e.g. "RelayInfoEvent{relayId=r1
            // RelayInfo{name=...}}".
            return "RelayInfoEvent{relayId=" + getRelayId() + " " + relayInfo + "}";
        }
    }

    public void relayConnect(RelayEvent event);

    public void relayDisconnect(RelayEvent event);

    public void relayInfo(RelayInfoEvent event);
}
