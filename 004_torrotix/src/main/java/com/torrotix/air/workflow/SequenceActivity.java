package com.torrotix.air.workflow;

import java.util.List;
import java.util.UUID;

/**
 * Runs its child contexts one after another, in the order they were created. execute creates a
 * context for each child and starts the first; a subclass may instead create its own contexts
 * (for example one per item it iterates over) and start the first of them. Each time a child
 * succeeds the next context not yet run is started; the sequence closes after the last one, or as
 * soon as a child fails or is cancelled, with that outcome.
 */
public class SequenceActivity extends Activity {
    private static final long serialVersionUID = 1L;

    public SequenceActivity(UUID id) {
        super(id);
    }

    public SequenceActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        List<Activity> children = getEnabledChildren();
        if (children.isEmpty()) {
            return ExecutionStatus.CLOSED;
        }
        ExecutionContext firstContext = null;
        for (Activity child : children) {
            ExecutionContext childContext = executionContext.createChild(child);
            if (firstContext == null) {
                firstContext = childContext;
            }
        }
        firstContext.executeActivity();
        return ExecutionStatus.EXECUTING;
    }

    @Override
    protected void childClosed(ExecutionContext myContext, ExecutionContext childExecutionContext) {
        ExecutionResult childResult = childExecutionContext.getExecutionResult();
        if (childResult == ExecutionResult.SUCCEEDED
                && myContext.getExecutionStatus() == ExecutionStatus.EXECUTING) {
            ExecutionContext next = getNextContext(myContext, childExecutionContext);
            if (next != null) {
                next.executeActivityAsync();
            }
            else {
                myContext.closeActivity();
            }
            return;
        }

        if (myContext.getExecutionStatus() == ExecutionStatus.EXECUTING) {
            if (childResult == ExecutionResult.FAULTED) {
                myContext.setExecutionStatus(ExecutionStatus.FAULTING);
            }
            else if (childResult == ExecutionResult.CANCELED) {
                myContext.setExecutionStatus(ExecutionStatus.CANCELING);
            }
        }
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.isRunning()) {
                return;
            }
        }
        myContext.closeActivity();
    }

    /**
     * @return the first context after the given one that has not been run, or null
     */
    private ExecutionContext getNextContext(ExecutionContext myContext, ExecutionContext closed) {
        boolean afterClosed = false;
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (afterClosed && childContext.getExecutionStatus() == ExecutionStatus.INITIALIZED) {
                return childContext;
            }
            if (childContext == closed) {
                afterClosed = true;
            }
        }
        return null;
    }
}
