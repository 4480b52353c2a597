package com.torrotix.air.devilfish.agentcomm.proto;

/**
 * Text that is not a valid message of the expected class.
 */
public class MessageDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
