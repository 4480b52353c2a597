package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge.EdgeStatus;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge.EdgeType;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SetStatusActivity.SetStatusType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This activity contains a flow of any number of {@link Activity} objects in a graph which is
 * composed of {@link GraphActivityEdge} objects.
 */
public class GraphActivity
    extends Activity {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(GraphActivity.class);
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Key for the parsed edge list in the execution context's runtime data. An instance whose
     * transient cache is empty reuses that list instead of reparsing the properties.
     */
    private static final String EDGES_RUNTIME_DATA_NAME = "edges";
    private static final String START_X = "startX";
    private static final String START_Y = "startY";
    private static final String LAYOUT_MODE = "layout_mode";
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private transient ArrayList<GraphActivityEdge> edges;
    /**
     * These caches are transient and rebuilt lazily from the "edge_" and "offset_" properties. The
     * properties are the persisted form, so additions must go through addEdge or addOffset.
     */
    private transient ArrayList<GraphActivityOffset> offsets;
    private transient GraphActivityPropertyResolver resolver;
    private transient Set<Activity> allActivitiesConnectedToStart;
    
    public GraphActivity(UUID uuid) {
        super(uuid);
    }
    
    public GraphActivity() {
        super(UUID.randomUUID().toString());
    }
    
    public GraphActivity(GraphActivityPropertyResolver resolver) {
        super(UUID.randomUUID().toString());
        this.resolver = resolver;
    }
    
    /**
     * @return the startX
     */
    public Double getStartX() {
        // Double.valueOf throws NumberFormatException if the stored text is not a number. The
        // setter writes Double.toString text, which parses back.
        Double result = null;
        String startXString = getProperty(START_X);
        if (startXString != null) {
            result = Double.valueOf(startXString);
        }
        
        return result;
    }
    
    /**
     * Note this can be null.
     * @param startX the startX to set
     */
    public void setStartX(Double startX) {
        if (startX != null) {
            setProperty(START_X, startX.toString());
        } else {
            setProperty(START_X, null);
        }
    }
    
    /**
     * @return the startY
     */
    public Double getStartY() {
        Double result = null;
        String startYString = getProperty(START_Y);
        if (startYString != null) {
            result = Double.valueOf(startYString);
        }
        
        return result;
    }
    
    /**
     * Note this can be null.
     * @param startY the startY to set
     */
    public void setStartY(Double startY) {
        if (startY != null) {
            setProperty(START_Y, startY.toString());
        } else {
            setProperty(START_Y, null);
        }
    }
    
    /**
     * @return the layout mode, or "unknown" if none is set.  Never null.
     */
    public String getLayoutMode() {
        // Callers never get null, so an unset mode cannot be told apart from a stored "unknown".
        String layout_mode = getProperty(LAYOUT_MODE);
        return (layout_mode == null ? "unknown" : layout_mode);
    }
    
    /**
     * @param layout_mode the layout mode to set. Can be null but should not be.
     */
    public void setLayoutMode(String layout_mode) {
        if (layout_mode != null) {
            setProperty(LAYOUT_MODE, layout_mode);
        } else {
            setProperty(LAYOUT_MODE, null);
        }
    }
    
    /**
     * Returns the cached list itself. Entries added to it directly get no "offset_" property, so
     * they are lost when the cache is rebuilt.
     */
    public List<GraphActivityOffset> getAllOffsets() {
        initOffsets();
        return this.offsets;
    }
    
    public void addOffset(GraphActivityOffset offset) {
        initOffsets();
        // Every offset is stored under a fresh random key, so adding the same offset twice stores
        // two properties and loads back as two entries.
        UUID offsetUUID = UUID.randomUUID();
        String offsetString = offset.toString();
        setProperty("offset_" + offsetUUID.toString(), offsetString);
        offsets.add(offset);
    }

    
    /**
     * Get the offsets from the properties.
     */
    private void initOffsets() {
        // Parses only while the cache is null. Properties added later by other means than
        // addOffset are not seen by this instance.
        if (this.offsets == null) {
            this.offsets = new ArrayList<GraphActivityOffset>();
            for (String propertyName : getPropertyNames()) {    
                if (propertyName.startsWith("offset_")) {
                    String offsetString = getProperty(propertyName);
                    GraphActivityOffset newOffset = new GraphActivityOffset(this, offsetString);
                    this.offsets.add(newOffset);
                }
            }
        }
    }

    
    public void addEdge(GraphActivityEdge edge) {
        
        // Fills edges first, so getAllEdges(null) below returns this same list without touching
        // any context.
        initEdges();
        
        // Duplicates are judged by the from and to ids only, not by type. A second edge between
        // the same two points is dropped silently.
        boolean hasSameEdge = false;
        for (GraphActivityEdge edgeCheck : getAllEdges(null)) {
            if (ObjectUtil.isEqual(edgeCheck.getFrom(), edge.getFrom())
             && ObjectUtil.isEqual(edgeCheck.getTo(), edge.getTo())) {
                hasSameEdge = true;
                break;
            }
        }
        
        if (!hasSameEdge) {
            UUID edgeUUID = UUID.randomUUID();
            String edgeString = edge.toString();
            setProperty("edge_" + edgeUUID.toString(), edgeString);
            edges.add(edge);
        }
    }
    
    /**
     * @param context the execution context used to cache the edges; can be null
     * @return all edges of this graph
     */
    public List<GraphActivityEdge> getAllEdges(ExecutionContext context) {
        
        // Once set, the cache is returned as is, so a different context passed later has no
        // effect.
        if (this.edges == null) {
        
            // first, try to get it out of the execution context
            if (context != null) {
                this.edges = (ArrayList)context.getRuntimeDataEntry(EDGES_RUNTIME_DATA_NAME, false);
            }
            
            // if not in the execution context, parse it out of properties
            if (this.edges == null) {
                initEdges();
            }
            
            // set the edges into the execution context          
            if (context != null) {
                // Stored back even when freshly parsed, so the context and this instance share one
                // list object.
                context.setRuntimeDataEntry(EDGES_RUNTIME_DATA_NAME, this.edges);
            }
                 
            // make sure all the edges have a reference to the parent graph activity
            for (GraphActivityEdge edge : this.edges) {
                // Edges taken from the context may have been created against another GraphActivity
                // instance. Rebinding makes them resolve through this one.
                edge.setGraphActivity(this);
            }
        }

        
        return this.edges;
    }
    
    /**
     * Get the edges from the properties.
     * Note this will not set the edges on the execution context, but merely loads them from the
     * properties.
     */
    private void initEdges() {
        if (this.edges == null) {
            if (log.isTraceEnabled()) {
                log.trace("Initializing edges for graph activity...");
            }
            this.edges = new ArrayList<GraphActivityEdge>();
            for (String propertyName : getPropertyNames()) {
                if (propertyName.startsWith("edge_")) {
                    String edgeString = getProperty(propertyName);
                    GraphActivityEdge newEdge = new GraphActivityEdge(this, edgeString);
                    this.edges.add(newEdge);
                }
            }
        }
    }
    
    public boolean hasCycle() {
        // Checks the edges parsed from properties, not a list cached in any context.
        ModifiedDFS dfsTest = new ModifiedDFS(getAllEdges(null));
        return dfsTest.containsCycle();
    }
    
    @Override
    public ExecutionStatus execute(ExecutionContext executionContext)
                                                                     throws Exception {
        ExecutionStatus result = ExecutionStatus.CLOSED;
        
        // Locks the same monitor as childClosed, so starting children and handling a closed child
        // never interleave.
        synchronized (executionContext) {
            try {
                
                // save on some properties information to help debugging...
                for (Activity child : getEnabledChildren()) {
                    // Each enabled child gets a child context tagged with its id and a display
                    // name for debugging.
                    ExecutionContext childContext = executionContext.createChild(child);
                    childContext.setRuntimeProperty("activityId", child.getId().toString());
                    Activity deepestChild = child;
                    // Follows the first child at each level down to a leaf. A child without
                    // children keeps its own name.
                    while (deepestChild.getChildren().size() > 0) {
                        deepestChild = deepestChild.getChildren().get(0);
                    }
                    childContext.setRuntimeProperty("displayName", deepestChild.getName());
                }
                
                // First take any edges from activities that don't connect to the start and make
                // them not needed.
                List<GraphActivityEdge> edges = getAllEdges(executionContext);
                
                // Edges leaving activities unreachable from the start are marked NOT_NEEDED up
                // front. A target fed by such a branch can then still run off one VALID edge,
                // unless it is a JoinActivity.
                for (GraphActivityEdge edge : edges) {                    
                    Activity fromActivity = edge.getFromActivity();
                    // A null from activity is the start, which is connected by definition.
                    if (fromActivity != null) {
                        if (!isConnectedToStart(fromActivity)) {
                            edge.setStatus(EdgeStatus.NOT_NEEDED);
                        }
                    }
                }
                
                // Then, try to start things coming from start that are executable.
                boolean startedChildren =
                        updateAndQueueStepsFromActivity(null, executionContext);
    
                // If nothing could start, the graph reports CLOSED straight away.
                if (startedChildren) {
                    result = ExecutionStatus.EXECUTING;
                }
            }
            catch (Exception e) {
                log.error(e, e);
                throw new RuntimeException(e);
            }
        }
        return result;
    }
    
    @Override
    protected void childClosed(ExecutionContext myContext, ExecutionContext childExecutionContext) {
        
        synchronized (myContext) {
                   
            if (log.isTraceEnabled()) {
                log.trace("ChildClosed(" + childExecutionContext.getActivity().getName() + ")");
            }
            
            // Try to start things coming from the activity that just closed that are executable.
            boolean startedMoreChildren = updateAndQueueStepsFromActivity(
                    childExecutionContext.getActivity().getId(), myContext);
    
            // Close if:
            // 1. no children executing and
            // 2. something has executed a finish activity successfully anywhere in the graph
            //    or
            // 3. if no finish activities have been executed successfully and
            // 4. all children are not executable.
            if (!startedMoreChildren
                 && !hasChildrenWithExecutionStatus(ExecutionStatus.EXECUTING, myContext)) {
                
                boolean executedFinish = false;
                for (Activity child : getChildren()) {
                    if (child instanceof FinishActivity) {
                        
                        // A finish may have several contexts, and any one that SUCCEEDED counts.
                        for (ExecutionContext finishContext : myContext.getContextsFor(child)) {
                            if (finishContext.getExecutionResult() == ExecutionResult.SUCCEEDED) {
                                executedFinish = true;
                            }
                        }
                    }
                }
    
                // if we didn't execute a finish, then we are fubared
                if (executedFinish) {
                    
                    // look to see if the final status was set to failure
                    String finalStatusString = myContext
                            .getRuntimeProperty("SetStatusActivity.finalStatus");
                    if (finalStatusString != null) {
                        // valueOf throws IllegalArgumentException if the property holds anything
                        // but a SetStatusType name. Any status other than FAILURE leaves the
                        // execution status as it is.
                        SetStatusType finalStatus = SetStatusType.valueOf(finalStatusString);
                        if (SetStatusType.FAILURE.equals(finalStatus)) {
                            myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                        }
                    }
                }
                else if (hasChildrenWithExecutionResult(ExecutionResult.CANCELED, myContext)) {
                    myContext.setExecutionStatus(ExecutionStatus.CANCELING);
                }
                else {
                    myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                }
                
                // Reached in every branch once nothing is running; the status set above decides
                // the outcome.
                myContext.closeActivity();
            }
        }
    }
    
    /**
     * Goes through all of the edges from the given Activity and updates their status, then
     * starts the destinations that can be executed and will return true if at least one child
     * was started
     * @param fromActivityId
     * @param executionContext
     * @return
     */
    private boolean updateAndQueueStepsFromActivity(UUID fromActivityId,
                                                    ExecutionContext executionContext) {
        
        boolean result = false;
        
        if (log.isTraceEnabled()) {
            Activity fromActivity = getChildActivity(fromActivityId);
            log.trace("UpdateAndStartStepsFromActivity("
                    + (fromActivity == null ? fromActivity : fromActivity.getName()) + ")");
        }
        
        // With a null id these are the edges leaving the start.
        List<GraphActivityEdge> edgesFromActivity = getEdgesFromId(fromActivityId, executionContext);        
        
        for (GraphActivityEdge edge : edgesFromActivity) {
        
            // since we are closing an edge of this execution, update the things pointed from
            // by this edge so the statuses are correct.
            edge.updateStatus(executionContext);
            
            // if this edge is not null, then the activities this edge is pointing to are either
            // on the path or off the path.  Don't update any children pointed to by a null edge.
            Activity toActivity = edge.getToActivity();
            
            if (log.isTraceEnabled()) {
                log.trace("    Processing edge to " + toActivity.getName());
            }
            
            // An incoming edge with null status means some upstream activity has not decided yet.
            // The target is then neither started nor traversed, and it is picked up when that
            // activity closes.
            if (!hasEdgeStatusToChild(toActivity, executionContext, null)) {

                if (log.isTraceEnabled()) {
                    log.trace("    No null edges...");
                }
                
                // if it's not a null edge and the child is executable,
                // then execute via all execution contexts
                if (canExecute(toActivity, executionContext)) {

                    if (log.isTraceEnabled()) {
                        log.trace("    " + toActivity.getName() + " is executable.");
                    }
                    
                    // Starts the target once in each of its contexts. The result becomes true
                    // after the first asynchronous start.
                    for (ExecutionContext context : executionContext.getContextsFor(toActivity)) {
                        
                        if (log.isTraceEnabled()) {
                            log.trace("Executing child " + toActivity.getName() + " with exec ctx "
                                    + context.getId());
                        }
                        
                        try {
                            context.executeActivityAsync();
                            result = true;
                        }
                        catch (Exception e) {
                            // This method declares no checked exceptions, so the failure is
                            // wrapped. Contexts later in the loop are not started.
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                }
                else {

                    if (log.isTraceEnabled()) {
                        log.trace("    " + toActivity.getName() + " is not executable.");
                    }
                    
                    // then follow the edges to see if what is downstream is executable
                    result |= updateAndQueueStepsFromActivity(toActivity.getId(), executionContext);
                }
            }
        }
        
        return result;
    }
    
    public List<GraphActivityEdge> getEdgesToChild(Activity child, ExecutionContext myContext) {
        return getEdgesToId(child.getId(), myContext);
    }
    
    private List<GraphActivityEdge> getEdgesToId(UUID id, ExecutionContext myContext) {
        List<GraphActivityEdge> result = new ArrayList<GraphActivityEdge>();
        for (GraphActivityEdge edge : getAllEdges(myContext)) {
            if (ObjectUtil.isEqual(id, edge.getTo())) {
                result.add(edge);
            }
        }
        return result;
    }
    
    public List<GraphActivityEdge> getEdgesFromChild(Activity child, ExecutionContext myContext) {
        return getEdgesFromId(child.getId(), myContext);
    }
    
    private List<GraphActivityEdge> getEdgesFromId(UUID id, ExecutionContext myContext) {
        List<GraphActivityEdge> result = new ArrayList<GraphActivityEdge>();
        for (GraphActivityEdge edge : getAllEdges(myContext)) {
            if (ObjectUtil.isEqual(id, edge.getFrom())) {
                result.add(edge);
            }
        }
        return result;
    }
    
    /**
     * True if any edge leaving the child has the given type.
     */
    boolean hasEdgeTypeFromChild(Activity child,
                                      EdgeType type,
                                      ExecutionContext myContext) {
        boolean result = false;
        for (GraphActivityEdge edge : getEdgesFromChild(child, myContext)) {
            if (edge.getType() == type) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Statuses are compared with ==, so a null edgeStatus asks whether any incoming edge is still
     * undecided.
     */
    boolean hasEdgeStatusToChild(Activity child,
                                 ExecutionContext myContext,
                                 EdgeStatus edgeStatus) {
        boolean result = false;
        for (GraphActivityEdge edge : getEdgesToChild(child, myContext)) {
            if (edge.getStatus() == edgeStatus) {
                result = true;
                break;
            }
        }
        return result;
    }

    boolean hasChildrenWithExecutionStatus(ExecutionStatus status, ExecutionContext myContext) {
        boolean result = false;
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.getExecutionStatus() == status) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    boolean hasChildrenWithExecutionResult(ExecutionResult executionResult, ExecutionContext myContext) {
        boolean result = false;
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.getExecutionResult() == executionResult) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    @Override
    protected Activity getChildActivity(UUID id) {
        return super.getChildActivity(id);
    }
    
    /**
     * Example: with incoming edges VALID and NOT_NEEDED, an ordinary activity runs but a
     * JoinActivity does not. With VALID and INVALID, neither runs. With no incoming edges,
     * anyValid is false, so the activity never runs.
     */
    protected boolean canExecute(Activity activity, ExecutionContext myContext) {
        
        if (log.isTraceEnabled()) {
            log.trace("Can execute " + activity.getName() + "?");
        }
        
        boolean anyInvalid = hasEdgeStatusToChild(activity, myContext, EdgeStatus.INVALID);
        boolean anyValid = hasEdgeStatusToChild(activity, myContext, EdgeStatus.VALID);
        boolean anyNotNeeded = hasEdgeStatusToChild(activity, myContext, EdgeStatus.NOT_NEEDED);
        boolean anyNull = hasEdgeStatusToChild(activity, myContext, null);
        
        if (log.isTraceEnabled()) {
            log.trace("    anyNull: " + anyNull);
            log.trace("    anyInvalid: " + anyInvalid);
            log.trace("    anyValid: " + anyValid);
            log.trace("    anyNotNeeded: " + anyNotNeeded);
        }
        
        boolean result = false;
        if (!anyNull) {
            
            // in the case that this is a join activity, can't execute unless at least one is
            // valid and at all are not invalid or not_needed
            if (activity instanceof JoinActivity) {
                if (anyValid && !anyInvalid && !anyNotNeeded) {
                    result = true;
                }
            }
            // otherwise, can execute if any is valid and at all are not invalid.
            else {
                if (anyValid && !anyInvalid) {
                    result = true;
                }
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Final result: " + result);
        }
        
        return result;
    }
    
    GraphActivityPropertyResolver getResolver() {
        // Falls back to the global lookup when no resolver was passed in. This also applies after
        // deserialization, since the field is transient.
        if (this.resolver == null) {
            this.resolver = GraphActivityPropertyResolverLookup.get();
        }
        return this.resolver;
    }
    
    private boolean isConnectedToStart(Activity activity) {
        // Filled once per instance from the property edges and never refreshed. Edges added
        // afterwards do not change the answer.
        if (allActivitiesConnectedToStart == null) {
            // Create this as a cache so the connected activities are only looked up once.
            allActivitiesConnectedToStart = new HashSet<Activity>();
            // A null id stands for the start, so the walk begins at the edges leaving it.
            addDirectDescendentsAsConnectedToStart(null);
        }
        return allActivitiesConnectedToStart.contains(activity);
    }

    /**
     * Recursively adds every activity reachable from the given activity (null for the start)
     * to the connected-to-start cache.
     * @param activityId
     */
    private void addDirectDescendentsAsConnectedToStart(UUID activityId) {
        List<GraphActivityEdge> edgesFromActivity = getEdgesFromId(activityId, null);
        for (GraphActivityEdge edge : edgesFromActivity) {
            Activity toActivity = edge.getToActivity();
            // The contains check stops revisits, so this walk ends even on a graph with a cycle.
            if (!allActivitiesConnectedToStart.contains(toActivity)) {
                allActivitiesConnectedToStart.add(toActivity);
                addDirectDescendentsAsConnectedToStart(toActivity.getId());
            }
        }
    }
    

}
