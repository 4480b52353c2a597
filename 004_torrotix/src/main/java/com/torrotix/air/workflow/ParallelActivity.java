package com.torrotix.air.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs its children side by side: execute creates a context for each child and starts them all,
 * each in a step of its own. The activity closes when every child context has closed; it fails if
 * any child failed and ends cancelled if any was cancelled.
 */
public class ParallelActivity extends Activity {
    private static final long serialVersionUID = 1L;

    public ParallelActivity(UUID id) {
        super(id);
    }

    public ParallelActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        List<Activity> children = getEnabledChildren();
        if (children.isEmpty()) {
            return ExecutionStatus.CLOSED;
        }
        List<ExecutionContext> childContexts = new ArrayList<ExecutionContext>();
        for (Activity child : children) {
            childContexts.add(executionContext.createChild(child));
        }
        for (ExecutionContext childContext : childContexts) {
            childContext.executeActivityAsync();
        }
        return ExecutionStatus.EXECUTING;
    }

    @Override
    protected void childClosed(ExecutionContext myContext, ExecutionContext childExecutionContext) {
        if (!areAllChildrenClosed(myContext)) {
            return;
        }
        if (myContext.getExecutionStatus() == ExecutionStatus.EXECUTING) {
            for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
                if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    break;
                }
                if (childContext.getExecutionResult() == ExecutionResult.CANCELED) {
                    myContext.setExecutionStatus(ExecutionStatus.CANCELING);
                }
            }
        }
        myContext.closeActivity();
    }

    /**
     * @return true when every child context of the given context has closed
     */
    protected boolean areAllChildrenClosed(ExecutionContext myContext) {
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.getExecutionStatus() != ExecutionStatus.CLOSED) {
                return false;
            }
        }
        return true;
    }
}
