package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.ActivityGraph;

/**
 * Where the runtime keeps the graphs its workflows run. A workflow records only the reference
 * that persistActivityGraph returns, and gets its own copy of the graph back from
 * restoreActivityGraph, when it is created and whenever it is loaded again.
 */
public abstract class ActivityGraphStore {

    public ActivityGraphStore() {
    }

    /**
     * @param reference a reference that persistActivityGraph returned
     * @return a new copy of the graph
     */
    public abstract ActivityGraph restoreActivityGraph(String reference);

    /**
     * @return the reference under which restoreActivityGraph finds the graph again
     */
    public abstract String persistActivityGraph(ActivityGraph activityGraph);
}
