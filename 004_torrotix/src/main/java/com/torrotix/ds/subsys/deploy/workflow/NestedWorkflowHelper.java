package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.ds.subsys.system.SystemConfiguration;

/**
 * Helper for workflow nesting logic.
 *
 */
public class NestedWorkflowHelper {

    /**
     * Read once when the class loads. Later configuration changes are not picked up.
     */
    public static final Integer MAX_DEPTH = SystemConfiguration.getInstance().getWorkflowMaxDepth();

    /**
     * Returns true if the workflow is nested too deeply; false otherwise
     * @param context The workflow execution context
     * @return true if nested too deeply; false otherwise
     */
    public static boolean isWorkflowNestedTooDeeply(ExecutionContext context) {
        int depth = getDepth(context);

        // The limit is inclusive. With MAX_DEPTH 5, depths 0 to 4 pass and depth 5 is too deep.
        return depth >= MAX_DEPTH;
    }

    /**
     * Returns the depth of the workflow as an integer (0 by default)
     * @param context The workflow execution context
     * @return The depth of the workflow as an integer
     */
    public static int getDepth(ExecutionContext context) {
        String depthString = getDepthString(context);
        // A missing property counts as "0". A non-numeric value throws NumberFormatException.
        return Integer.valueOf(depthString, 10);
    }

    /**
     * Returns the depth of the workflow as a string
     * @param context The workflow execution context
     * @return The depth of the workflow as a string
     */
    private static String getDepthString(ExecutionContext context) {
        return context.getRuntimeProperty("workflowDepth", "0");
    }

}
