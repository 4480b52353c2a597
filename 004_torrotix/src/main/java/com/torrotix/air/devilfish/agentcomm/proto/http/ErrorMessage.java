package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

/**
 * Body of an agent API error response. Each error gets its own random id, which is also logged
 * on the server, so an agent's report can be matched with the server log.
 */
public class ErrorMessage {
    private UUID errorId;
    private UUID requestId;
    private int requestAttempt;
    private String message;

    public ErrorMessage() {
        this.errorId = UUID.randomUUID();
    }

    public UUID getErrorId() {
        return errorId;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public int getRequestAttempt() {
        return requestAttempt;
    }

    public void setRequestAttempt(int requestAttempt) {
        this.requestAttempt = requestAttempt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
