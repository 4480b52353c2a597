/*
 * Flattens an activity tree into one GraphActivity. Sequence and parallel containers are dropped,
 * and only the leaf activities they hold become children of the graph. A depth-first walk draws
 * each leaf's incoming edge from its predecessor. A predecessor that is a dropped container is
 * replaced by that container's last leaves. Leaves with nothing after them are wired to a shared
 * Finish activity. The graph then replaces the root, and GraphActivityEdgeCreator lays out its
 * children.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActivityGraphUpgrader {
    
    /**
     * Last activity visited, depth first. It is never reset, so a reused instance starts with the last
     * upgrade's value.
     */
    Activity previousActivity = null;

    /**
     * Rewrites the given graph in place. A null root leaves the new graph with only the Finish
     * child and no edges.
     */
    public void upgrade(ActivityGraph activityGraph) {
        Activity rootActivity = activityGraph.getRootActivity();
        
        GraphActivity graphActivity = new GraphActivity();
        FinishActivity finishActivity = new FinishActivity("Finish");
        graphActivity.addChild(finishActivity);

        if (rootActivity != null) {
            addActivityToGraph(graphActivity, null, rootActivity, null, finishActivity);
        }

        activityGraph.setRootActivity(graphActivity);

        // Must run after the walk, because the layout reads every edge added above to work out
        // each child's row.
        new GraphActivityEdgeCreator().createEdges(graphActivity);
    }
    
    /**
     * The parent argument is the predecessor whose edge leads into this activity, not always its
     * tree parent. A container is never added itself, but its children are still walked with the
     * same predecessor.
     */
    protected void addActivityToGraph(GraphActivity graphActivity, 
            Activity parent, Activity activity, Activity nextActivity, FinishActivity finishActivity) {
        if (!isActivityToRemove(activity)) {
            graphActivity.addChild(activity);
            addGraphEdge(graphActivity, parent, activity);
        }

        addActivityChildrenToGraph(graphActivity, activity, parent, nextActivity, finishActivity);
        // This is set after the children, so it holds the last activity visited in this subtree.
        previousActivity = activity;
    }

    protected void addActivityChildrenToGraph(GraphActivity graphActivity, 
            Activity activity, Activity parent, Activity nextActivity, FinishActivity finishActivity) {
        if (isSequenceActivity(activity)) {
            addSequentialChildren(graphActivity, activity, parent, nextActivity, finishActivity);
        }
        else if (isParallelActivity(activity)) {
            addParallelChildren(graphActivity, activity, parent, nextActivity, finishActivity);
        }
        else if (nextActivity == null && graphActivity.getEdgesFromChild(activity, null).isEmpty()) {
            addGraphEdge(graphActivity, activity, finishActivity);
        }
        // else leaf node that goes to a peer
    }

    /**
     * Every branch starts from the same predecessor and inherits the same nextActivity. The
     * branches rejoin when the next sibling draws edges from all of their last leaves.
     */
    protected void addParallelChildren(GraphActivity graphActivity, 
            Activity parent, Activity grandparent, Activity nextActivity, FinishActivity finishActivity) {
        List<Activity> children = parent.getChildren();
        for (Activity child : children) {
            addActivityToGraph(graphActivity, grandparent, child, nextActivity, finishActivity);
        }
    }

    /**
     * Example: Sequence[A, Parallel[B, C], D] as root gives null→A, A→B and A→C (B and C both get
     * A as grandparent), then B→D and C→D through the parallel's last leaves, and finally
     * D→Finish, since D has no next activity.
     */
    protected void addSequentialChildren(GraphActivity graphActivity,
            Activity parent, Activity grandparent, Activity nextActivity, FinishActivity finishActivity) {
        List<Activity> children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (i == 0) {
                // a single child is also the last one and continues to nextActivity
                addActivityToGraph(graphActivity, grandparent, children.get(i),
                        children.size() > 1 ? children.get(i+1) : nextActivity, finishActivity);
            }
            else if (i == children.size() - 1) {
                // Later children link from the previous sibling. If that sibling is a container,
                // addGraphEdge resolves the sources to its last leaves.
                addActivityToGraph(graphActivity, children.get(i - 1), children.get(i), nextActivity, finishActivity);
            }
            else {
                addActivityToGraph(graphActivity, children.get(i - 1), children.get(i), children.get(i+1), finishActivity);
            }
        }
    }

    protected boolean isActivityToRemove(Activity activity) {
        return isSequenceActivity(activity)
                || isParallelActivity(activity);
    }

    protected boolean isSequenceActivity(Activity activity) {
        // This is an exact class match, so a subclass of SequenceActivity or ParallelActivity is
        // kept as a leaf and its children are not walked.
        return SequenceActivity.class.equals(activity.getClass());
    }

    protected boolean isParallelActivity(Activity activity) {
        return ParallelActivity.class.equals(activity.getClass());
    }

    protected void addGraphEdge(GraphActivity graphActivity, Activity parent, Activity child) {
        UUID parentActivityId = parent == null ? null : parent.getId();
        UUID childActivityId = child == null ? null : child.getId();
        // SUCCESS needs both ids. A missing side, such as the null predecessor of the first leaf,
        // gives ALWAYS. The type is taken from the container's own id even when edges are drawn
        // from its leaves.
        GraphActivityEdge.EdgeType edgeType = parentActivityId != null && childActivityId != null
                ? GraphActivityEdge.EdgeType.SUCCESS : GraphActivityEdge.EdgeType.ALWAYS;
        
        // A dropped container cannot be an edge end. One edge is drawn from each last leaf of the
        // dropped container.
        if (parent != null && isActivityToRemove(parent)) {
            // A container with no leaves, such as an empty sequence, yields no edge here.
            for (Activity parentActivity : getEdgeParentsForRemovedActivity(parent)) {
                graphActivity.addEdge(new GraphActivityEdge(graphActivity, parentActivity.getId(), childActivityId, edgeType, ""));
            }
        }
        else if (parent != null ){
            graphActivity.addEdge(new GraphActivityEdge(graphActivity, parentActivityId, childActivityId, edgeType, ""));
        }
        else {
            // Without a predecessor the edge has a null source id.
            graphActivity.addEdge(new GraphActivityEdge(graphActivity, parentActivityId, childActivityId, edgeType, ""));
        }

    }

    /**
     * Recursion: a parallel gives the last leaves of all its branches, a sequence gives those of
     * its last child only, and a leaf gives itself. For example, Sequence[A, Parallel[B,
     * Sequence[C, D]]] gives [B, D]. Null or empty containers give an empty list.
     */
    protected List<Activity> getLastActivitiesForActivity(Activity activity) {
        List<Activity> activities = new ArrayList<Activity>();
        if (activity != null) {
            if (isParallelActivity(activity)) {
                for (Activity child : activity.getChildren()) {
                    activities.addAll(getLastActivitiesForActivity(child));
                }
            }
            else if (isSequenceActivity(activity)) {
                List<Activity> children = activity.getChildren();
                // An empty sequence has no last leaves.
                if (!children.isEmpty()) {
                    Activity child = children.get(children.size() - 1);
                    activities.addAll(getLastActivitiesForActivity(child));
                }
            }
            else {
                activities.add(activity);
            }
        }

        return activities;
    }

    protected List<Activity> getEdgeParentsForRemovedActivity(Activity activity) {
        // The result is the last leaves of the given container.
        return getLastActivitiesForActivity(activity);
    }
}
