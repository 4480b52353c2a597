package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.ExecutionContext;

/**
 * Turns a value into its resolved text for a given execution context.
 */
public interface GraphActivityPropertyResolver {
    public String resolve(ExecutionContext context, String value);
}
