/*
 * Static holder for the process-wide property resolver; init stores a non-null instance and get
 * returns it, or null before any init.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.commons.util.Check;

public class GraphActivityPropertyResolverLookup {
    /**
     * Volatile so an init on one thread is visible to get on others.
     */
    private static volatile GraphActivityPropertyResolver resolver;

    public static void init(GraphActivityPropertyResolver resolverInstance) {
        GraphActivityPropertyResolverLookup.resolver = Check.nonNull(resolverInstance);
    }

    public static GraphActivityPropertyResolver get() {
        return GraphActivityPropertyResolverLookup.resolver;
    }
    
    private GraphActivityPropertyResolverLookup() {
        throw new UnsupportedOperationException();
    }
}
