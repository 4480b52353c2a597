/*
 * Writes each workflow, dialogue, message and request event as one trace line to the
 * workflow-perf-trace log4j logger. Each event method first checks that trace is enabled. It then
 * passes an object word, a verb and alternating key and value arguments to log, which formats them
 * after a millisecond timestamp.
 */
package com.torrotix.ds.perftrace;

import java.util.UUID;

import org.apache.log4j.Logger;

public class UDPerfTracerImpl implements UDPerfTracer {
    
    /**
     * A fixed category name is used instead of the class name, so these lines are switched on or
     * off by configuring that logger. Every method below stays silent unless it is at TRACE.
     */
    private static final Logger log = Logger.getLogger("workflow-perf-trace");

    
    @Override
    public void willCreateDialogue(UUID parentWorkflowId, UUID dialogueId) {
        // Checked before calling log so that, with trace off, no timestamp, string conversion or
        // builder is made; the same guard opens every event method.
        if (log.isTraceEnabled()) {
            // Ids follow their key names in pairs, and a null id prints as null through
            // String.valueOf.
            log("dialogue", "will-create", "parentWorkflowId", parentWorkflowId, "dialogueId", dialogueId);
        }
    }
    @Override
    public void didStartWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-start", "workflowId", workflowId);
        }
    }
    @Override
    public void willLoadWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-load", "workflowId", workflowId);
        }
    }
    @Override
    public void didLoadWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-load", "workflowId", workflowId);
        }
    }
    @Override
    public void didContinueWorkflow(UUID workflowId, UUID taskId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-continue", "workflowId", workflowId, "taskId", taskId);
        }
    }
    @Override
    public void willSaveWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-save", "workflowId", workflowId);
        }
    }
    @Override
    public void didSaveWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-save", "workflowId", workflowId);
        }
    }
    @Override
    public void willLoadDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "will-load", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didLoadDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "did-load", "dialogueId", dialogueId);
        }
    }
    @Override
    public void willSaveDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "will-save", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didSaveDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "did-save", "dialogueId", dialogueId);
        }
    }
    @Override
    public void willDeleteDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "will-delete", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didDeleteDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "did-delete", "dialogueId", dialogueId);
        }
    }
    @Override
    public void willSendMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "will-send", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didSendMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "did-send", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didReceiveMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "did-receive", "dialogueId", dialogueId);
        }
    }

    @Override
    public void didCreateApplicationProcessRequest(UUID requestId) {
        if (log.isTraceEnabled()) {
            log("application-process-request", "did-create", "requestId", requestId);
        }
    }
    @Override
    public void didCreateComponentProcessRequest(UUID parentWorkflowId, UUID requestId) {
        if (log.isTraceEnabled()) {
            log("component-process-request", "did-create", "parentWorkflowId", parentWorkflowId, "requestId", requestId);
        }
    }
    @Override
    public void didCreateDialogue(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("dialogue", "did-create", "dialogueId", dialogueId);
        }
    }
    /**
     * This overload carries no dialogue. The three-argument one below puts the dialogueId key
     * first, and both share the will-continue verb.
     */
    @Override
    public void willContinueWorkflow(UUID workflowId, UUID taskId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-continue", "workflowId", workflowId, "taskId", taskId);
        }
    }
    @Override
    public void willContinueWorkflow(UUID dialogueId, UUID workflowId, UUID taskId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-continue", "dialogueId", dialogueId, "workflowId", workflowId, "taskId", taskId);
        }
    }
    @Override
    public void didCreateWorkflow(UUID parentRequestId, UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-create", "parentRequestId", parentRequestId, "workflowId", workflowId);
        }
    }
    @Override
    public void didCompleteWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-complete", "workflowId", workflowId);
        }
    }
    @Override
    public void didDeleteWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "did-delete", "workflowId", workflowId);
        }
    }
    @Override
    public void willCompleteWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-complete", "workflowId", workflowId);
        }
    }
    @Override
    public void willDeleteWorkflow(UUID workflowId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-delete", "workflowId", workflowId);
        }
    }
    @Override
    public void willCreateWorkflow(UUID parentRequestId) {
        if (log.isTraceEnabled()) {
            log("workflow", "will-create", "parentRequestId", parentRequestId);
        }
    }
    @Override
    public void didDiscardMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "did-discard", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didDispatchMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "did-dispatch", "dialogueId", dialogueId);
        }
    }
    @Override
    public void willDispatchMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "will-dispatch", "dialogueId", dialogueId);
        }
    }
    @Override
    public void didHandleMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "did-handle", "dialogueId", dialogueId);
        }
    }
    @Override
    public void willHandleMessage(UUID dialogueId) {
        if (log.isTraceEnabled()) {
            log("message", "will-handle", "dialogueId", dialogueId);
        }
    }
    
    
    /**
     * Produces the timestamp, object and verb separated by spaces, then, when pairs are given, a
     * colon and " key=value" for each pair. For example, log("workflow", "did-load", "workflowId",
     * id) gives <millis> workflow did-load: workflowId=<id>.
     */
    private void log(String object, String verb, Object... keyVals) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // keyVals must come in key, value pairs; an odd count throws IllegalArgumentException
        // before anything is logged.
        if ((keyVals.length & 1) != 0) {
            throw new IllegalArgumentException();
        }
        // len counts the exact output size so the StringBuilder never grows. It covers object,
        // verb and the space between them, plus one for the colon when pairs exist.
        int len = object.length() + verb.length() + 1;
        if (keyVals.length > 0) {
            ++len;
        }
        String[] keyValStrings = new String[keyVals.length];
        for (int i = 0; i < keyVals.length; ++i) {
            Object keyVal = keyVals[i];
            // Each value is converted once here and reused when appending. Its length plus one
            // covers the space before a key or the equals sign before a value.
            String keyValString = keyValStrings[i] = String.valueOf(keyVal);
            len += keyValString.length() + 1;
        }
        // The timestamp and the space after it complete the count.
        len += timestamp.length() + 1;
        StringBuilder sb = new StringBuilder(len);
        
        sb.append(timestamp);
        sb.append(' ');
        sb.append(object);
        sb.append(' ');
        sb.append(verb);
        if (keyValStrings.length > 0) {
            sb.append(':');
            // Steps by two, reading the key at i and the value at i+1; the even-length check above
            // keeps i+1 in range.
            for (int i = 0; i < keyValStrings.length; i += 2) {
                sb.append(' ');
                sb.append(keyValStrings[i]);
                sb.append('=');
                sb.append(keyValStrings[i + 1]);
            }
        }
        
        // Written at TRACE level, matching the isTraceEnabled guards.
        log.trace(sb.toString());
    }
}
