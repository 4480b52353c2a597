/*
 * Holds the process-wide UDPerfTracer that callers reach through get. It starts with a tracer that
 * ignores every event, until set installs another.
 */
package com.torrotix.ds.perftrace;

import com.torrotix.commons.util.Check;

import java.util.UUID;

public class UDPerfTracerLookup {
    
    /**
     * volatile makes a tracer installed by set visible to get on other threads without locking.
     * The NoOp default means get never returns null before set is called.
     */
    private static volatile UDPerfTracer instance = new NoOp();
    
    public static UDPerfTracer get() {
        return instance;
    }
    
    /**
     * The tracer goes through Check.nonNull before it replaces the current one. Callers that
     * already read the old tracer through get keep using it.
     */
    public static void set(UDPerfTracer tracer) {
        Check.nonNull(tracer);
        instance = tracer;
    }
    
    
    private static class NoOp implements UDPerfTracer {
        @Override
        public void willCreateWorkflow(UUID parentRequestId) {
        }
        @Override
        public void willCreateDialogue(UUID parentWorkflowId, UUID dialogueId) {
        }
        public void willSaveWorkflow(UUID workflowId) {
        }
        public void didSaveWorkflow(UUID workflowId) {
        }
        @Override
        public void didCreateApplicationProcessRequest(UUID requestId) {
        }
        @Override
        public void didCreateComponentProcessRequest(UUID parentWorkflowId, UUID requestId) {
        }
        @Override
        public void didCreateWorkflow(UUID parentRequestId, UUID workflowId) {
        }
        public void didStartWorkflow(UUID workflowId) {
        }
        public void willLoadWorkflow(UUID workflowId) {
        }
        public void didLoadWorkflow(UUID workflowId) {
        }
        public void didContinueWorkflow(UUID workflowId, UUID taskId) {
        }
        public void willContinueWorkflow(UUID workflowId, UUID taskId) {
        }
        @Override
        public void willContinueWorkflow(UUID dialogueId, UUID workflowId, UUID taskId) {
        }
        @Override
        public void didCreateDialogue(UUID dialogueId) {
        }
        public void willLoadDialogue(UUID dialogueId) {
        }
        public void didLoadDialogue(UUID dialogueId) {
        }
        public void willSaveDialogue(UUID dialogueId) {
        }
        public void didSaveDialogue(UUID dialogueId) {
        }
        public void willDeleteDialogue(UUID dialogueId) {
        }
        public void didDeleteDialogue(UUID dialogueId) {
        }
        public void willSendMessage(UUID dialogueId) {
        }
        public void didSendMessage(UUID dialogueId) {
        }
        public void didReceiveMessage(UUID dialogueId) {
        }
        public void willCompleteWorkflow(UUID workflowId) {
        }
        public void didCompleteWorkflow(UUID workflowId) {
        }
        public void willDeleteWorkflow(UUID workflowId) {
        }
        public void didDeleteWorkflow(UUID workflowId) {
        }
        public void didDiscardMessage(UUID dialogueId) {
        }
        public void didDispatchMessage(UUID dialogueId) {
        }
        public void willDispatchMessage(UUID dialogueId) {
        }
        public void didHandleMessage(UUID dialogueId) {
        }
        public void willHandleMessage(UUID dialogueId) {
        }
    }
}
