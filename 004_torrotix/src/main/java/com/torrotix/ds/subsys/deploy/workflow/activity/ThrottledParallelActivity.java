/*
 * Runs child execution contexts in parallel while capping how many run at once, taking the cap
 * from an activity property whose text is resolved against the execution's property context.
 * startIterations launches up to the cap of pending children, and childClosed, called as each
 * child finishes, either starts one more pending child or closes the parent once every child is
 * closed, marking it FAULTING if any child faulted. With the failFast property set, the first
 * faulted child moves the parent to FAULTING, and the parent closes as soon as no child is
 * EXECUTING. A child whose "activity.not.needed" runtime property is non-empty does not count
 * toward the cap.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

public abstract class ThrottledParallelActivity extends ParallelActivity {

    private static final long serialVersionUID = 1L;

    public ThrottledParallelActivity(UUID id) {
        super(id);
    }

    public ThrottledParallelActivity(String name) {
        super(name);
    }

    /**
     * Get the max number of concurrent iterations.
     * Should be a positive integer greater than 0, or -1 for infinity.
     * @return Integer - value of the max concurrent iterations, or -1 for infinity.
     */
    protected Integer getMaxIterations(ExecutionContext ec) {
        // The property holds an expression, not a bare number; it is resolved below before
        // parsing.
        String propName = "maxIteration";
        return getIntegerPropertyFromContext(ec, propName);
    }

    protected Integer getIntegerPropertyFromContext(ExecutionContext ec, String propName) {
        return getIntegerPropertyFromContext(ec, propName, null);
    }

    /**
     * A null default becomes -1 (no limit); a missing property returns the default without opening
     * a transaction. A resolved "4" gives 4, but a resolved "abc" gives -1 even when a different
     * default was passed.
     */
    protected Integer getIntegerPropertyFromContext(ExecutionContext ec, String propName, Integer defaultValue) {
        if (defaultValue == null) {
            defaultValue = -1;
        }
        String maxIterString = getProperty(propName);
        Integer maxIterations = defaultValue;
        if (maxIterString != null) {
            // The transaction covers the property-context lookup and the resolution; commit is
            // skipped on a parse failure, while the finally block ends the transaction on every
            // path, including exceptions that propagate.
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                PropertyContext context = getPropertyContextHelper()
                        .getPropertyContext(ec);
                ActivityPropertyHelper helper = new ActivityPropertyHelper(context, ec);
                maxIterations = Integer.parseInt(helper.getResolvedProperty(maxIterString));

                txman.commit();
            }
            catch (NumberFormatException e) {
                maxIterations = -1;
            }
            finally {
                txman.end();
            }
        }
        return maxIterations;
    }

    /**
     * Starts up to the indicated number of iterations.
     *
     * @param maxIterations Maximum number of iterations to start, or -1 for all.
     *      Cannot be 0.
     * @return int with the number of needed iterations that were started.
     */
    protected int startIterations(List<ExecutionContext> contexts, Integer maxIterations) {
        // maxIterations must be non-null, since it is unboxed in this comparison.
        if (maxIterations == 0) {
            throw new TranslatableException("Cannot have max iterations of size 0");
        }

        int numberOfConcurrentActivities = 0;

        // -1 is used to denote infinity
        if (maxIterations == -1) {
            // Every context is executed whatever its status, and all of them are counted,
            // including any marked not needed.
            for (ExecutionContext childContext : contexts) {
                childContext.executeActivity();
            }
            numberOfConcurrentActivities = contexts.size();
        }
        else {
            // Example with a cap of 2 and contexts [EXECUTING, INITIALIZED marked not needed,
            // UNINITIALIZED, UNINITIALIZED]: the first is skipped, the second runs but is not
            // counted, the third and fourth bring the count to 2, and 2 is returned.
            for (int i = 0; i < contexts.size() && numberOfConcurrentActivities < maxIterations; i++) {
                if (contexts.get(i).getExecutionStatus() == ExecutionStatus.UNINITIALIZED ||
                        contexts.get(i).getExecutionStatus() == ExecutionStatus.INITIALIZED) {
                    ExecutionContext childContext = contexts.get(i);
                    childContext.executeActivity();
                    // The flag is read after execution because the child sets it while running;
                    // the uninstall iterator, for example, sets it when it finds no versions.
                    boolean executedActivityWasNeeded =
                            StringUtil.isEmpty(childContext.getRuntimeProperty("activity.not.needed"));
                    if (executedActivityWasNeeded) {
                        numberOfConcurrentActivities++;
                    }
                }
            }
        }

        return numberOfConcurrentActivities;
    }

    /**
     * Only close when all children are closed,
     * otherwise start another iteration.
     */
    protected void childClosed(ExecutionContext myContext,
            ExecutionContext childExecutionContext) {
        // The raw property is read without resolution; Boolean.valueOf treats anything except
        // "true" (ignoring case) as false.
        String failFastString = getProperty("failFast");
        boolean failFast = false;
        if (failFastString != null) {
            failFast = Boolean.valueOf(failFastString);
        }

        // The CLOSED and FAULTING checks keep a parent that has already closed, or is closing
        // because of a fault, from being closed a second time.
        if (areAllChildrenClosed(myContext) &&
                !myContext.getExecutionStatus().equals(ExecutionStatus.CLOSED) &&
                !myContext.getExecutionStatus().equals(ExecutionStatus.FAULTING)) {
            for (ExecutionContext childContext : myContext
                     .getChildExecutionContexts()) {
                if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    break;
                }
            }
            myContext.closeActivity();
        }
        else {
            // If we are in a fault state and the property on this activity is set to true,
            // wait until all other child contexts have finished before closing our context.
            if (failFast && myContext.getExecutionStatus() == ExecutionStatus.FAULTING) {
                failIfNothingExecuting(myContext);
            }
            else if (failFast && childExecutionContext.getExecutionResult() == ExecutionResult.FAULTED) {
                myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                failIfNothingExecuting(myContext);
            }

            else if (myContext.getExecutionStatus() == ExecutionStatus.CANCELING) {
                myContext.closeActivity();
            }

            else if (getMaxIterations(myContext) != -1) {
                // There are active child executions, so we may still need to start more iterations.
                // If the child activity was needed, start an iteration.
                boolean childActivityWasNeeded =
                        StringUtil.isEmpty(childExecutionContext.getRuntimeProperty("activity.not.needed"));
                if (childActivityWasNeeded) {
                    // Exactly one replacement child is started for the one that finished. The cap
                    // is resolved again on each close, which opens a transaction each time.
                    startIterations(myContext.getChildExecutionContexts(), 1);
                }
            }
        }
    }

    /**
     * Only EXECUTING children block the close, so children that were never started do not delay it
     * and are not started afterwards.
     */
    protected void failIfNothingExecuting(ExecutionContext myContext) {
        if (myContext.getExecutionStatus() != ExecutionStatus.CLOSED) {
            boolean somethingExecuting = false;
            for (ExecutionContext childContext :
                myContext.getChildExecutionContexts()) {
             if (childContext.getExecutionStatus() == ExecutionStatus.EXECUTING) {
                 somethingExecuting = true;
                 break;
             }
            }
            if (!somethingExecuting) {
                myContext.closeActivity();
            }
        }
    }

    /**
     * Returns the shared helper through an overridable method, so subclasses can supply a
     * different one.
     */
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
}
