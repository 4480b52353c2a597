package com.torrotix.air.workflow;

import java.util.UUID;

/**
 * A point at which a waiting workflow resumes: the workflow, the execution context (task) that
 * waits, and the name of the activity method to call, which takes the ExecutionContext and
 * returns an ExecutionStatus. The string form, "workflowId:taskId:method", is how callers store
 * a continuation; Continuation(String) reads it back.
 */
public class Continuation {

    private static final String SEPARATOR = ":";

    private final UUID workflowId;
    private final UUID taskId;
    private final String methodName;

    public Continuation(UUID workflowId, UUID taskId, String methodName) {
        this.workflowId = workflowId;
        this.taskId = taskId;
        this.methodName = methodName;
    }

    /**
     * @param continuation the string form written by toString
     * @throws IllegalArgumentException if the text is not in that form
     */
    public Continuation(String continuation) {
        if (continuation == null) {
            throw new IllegalArgumentException("No continuation given");
        }
        String[] parts = continuation.split(SEPARATOR, 3);
        if (parts.length != 3 || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Invalid continuation: " + continuation);
        }
        this.workflowId = UUID.fromString(parts[0]);
        this.taskId = UUID.fromString(parts[1]);
        this.methodName = parts[2];
    }

    public UUID getWorkflowId() {
        return workflowId;
    }

    /**
     * @return the id of the execution context that waits
     */
    public UUID getTaskId() {
        return taskId;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        return workflowId + SEPARATOR + taskId + SEPARATOR + methodName;
    }
}
