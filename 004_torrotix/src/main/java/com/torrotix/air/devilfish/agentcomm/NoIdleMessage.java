package com.torrotix.air.devilfish.agentcomm;

/**
 * The keep-alive sent on an otherwise idle websocket. On the wire it is the text frame "NOIDLE";
 * receivers recognise any text frame that starts with that word.
 */
public final class NoIdleMessage {

    public static final String TEXT = "NOIDLE";

    public static final NoIdleMessage INSTANCE = new NoIdleMessage();

    private NoIdleMessage() {
    }

    @Override
    public String toString() {
        return TEXT;
    }
}
