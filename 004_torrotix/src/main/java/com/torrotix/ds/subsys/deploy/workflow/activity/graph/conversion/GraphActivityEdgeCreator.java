/*
 * Assigns a grid position to every child of a GraphActivity. The children and edges are loaded
 * into a TableDisplayableGraph, which computes a depth for each vertex. Activities of equal depth
 * share a row. Each row is centred against the widest row and stored as a GraphActivityOffset.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityOffset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphActivityEdgeCreator {

    final static int DEFAULT_WIDTH = 200;
    final static int DEFAULT_HEIGHT = 100;
    final static int DEFAULT_MARGIN = 10;

    public void createEdges(GraphActivity graphActivity) {
        createEdges(graphActivity, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_MARGIN);
    }

    public void createEdges(GraphActivity graphActivity, int activityWidth, int activityHeight, int activityMargin) {
        TableDisplayableGraph<Activity> displayGraph = new TableDisplayableGraph<Activity>();
        for (Activity activity : graphActivity.getChildren()) {
            displayGraph.createVertex(activity);
        }
        // An edge missing either end, such as an entry edge with no source, has no arc to draw and
        // is skipped.
        for (GraphActivityEdge edge : graphActivity.getAllEdges(null)) {
            if (edge.getFrom() == null || edge.getTo() == null) {
                continue;
            }
            if (edge.getFromActivity() != null && edge.getToActivity() != null) {
                displayGraph.addArc(edge.getFromActivity(), edge.getToActivity());
            }
            else {
                // The edge names an id that getFromActivity or getToActivity cannot resolve, so
                // the layout stops.
                throw new RuntimeException("Unable to create edge from " + edge.getFrom() + " to " + edge.getTo()
                        + " because one of the activities does not exist in the new workflow configuration.");
            }
        }
    
        // The depths read below come from this call and are valid only once all arcs above are
        // added.
        displayGraph.calculateVertexSpacing();
    
        Map<Integer,List<Activity>> depthMap = new HashMap<Integer, List<Activity>>();
        for (Activity activity : graphActivity.getChildren()) {
            int activityDepth = displayGraph.getVertex(activity).getDepth();
            List<Activity> depthActivityList = depthMap.get(activityDepth);
            if (depthActivityList == null) {
                depthActivityList = new ArrayList<Activity>();
                depthMap.put(activityDepth, depthActivityList);
            }
            depthActivityList.add(activity);
        }
    
        // Starts at 1, so a graph with no children still has a width of one column.
        int maxWidth = 1;
        for (List<Activity> depthActivityList : depthMap.values()) {
            if (depthActivityList.size() > maxWidth) {
                maxWidth = depthActivityList.size();
            }
        }
    
        int maxDepth = displayGraph.getMaxDepth();
    
        // Only depths from 1 to getMaxDepth are placed. An activity whose depth falls outside that
        // range gets no offset.
        for (int depth = 1; depth <= maxDepth; depth++) {
            List<Activity> depthActivityList = depthMap.get(depth);
            if (depthActivityList != null) {
                // Integer division centres the row. With maxWidth 4 and 2 activities, (4+2)/2-2 =
                // 1 gives columns 1 and 2. With maxWidth 3 and 2 activities, 5/2-2 = 0 gives
                // columns 0 and 1, so the row leans left.
                int xOffset = (maxWidth + depthActivityList.size()) / 2 - depthActivityList.size();
                for (int depthActivityIndex = 0; depthActivityIndex < depthActivityList.size(); depthActivityIndex++) {
                    Activity activity = depthActivityList.get(depthActivityIndex);
                    int pX = (xOffset + depthActivityIndex) * (activityWidth + activityMargin);
                    // With the defaults, each column is 210 wide and each row 110 high, so depth 1
                    // sits at y 110 rather than 0.
                    int pY = depth * (activityHeight + activityMargin);
                    graphActivity.addOffset(new GraphActivityOffset(graphActivity, activity.getId(), pX, pY));
                }
            }
        }
    }

}
