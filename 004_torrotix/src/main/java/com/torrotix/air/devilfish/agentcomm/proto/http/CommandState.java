package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * State of an agent command. The server sets NEW and CANCELING; the agent moves a command to
 * EXECUTING and finally to COMPLETED or, when it was canceled, CANCELED. A command in a
 * completion state has finished; one in a deletion state is removed once that state is stored.
 */
public enum CommandState {
    NEW(false, false, false),
    EXECUTING(false, false, false),
    CANCELING(false, true, false),
    CANCELED(true, true, true),
    COMPLETED(true, false, true);

    private final boolean completion;
    private final boolean cancellation;
    private final boolean deletion;

    private CommandState(boolean completion, boolean cancellation, boolean deletion) {
        this.completion = completion;
        this.cancellation = cancellation;
        this.deletion = deletion;
    }

    public boolean isCompletionState() {
        return completion;
    }

    public boolean isCancellationState() {
        return cancellation;
    }

    public boolean isDeletionState() {
        return deletion;
    }
}
