/*
 * Holds the stored drawing position, and optionally the size, of one child activity in a graph,
 * and converts it to and from a colon-separated string. The string form is id:x:y or id:x:y:h:w,
 * and toString writes the same layout back. The nested comparator orders offsets top to bottom and
 * then left to right.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;

import java.util.Comparator;
import java.util.UUID;

public class GraphActivityOffset {
    private final GraphActivity graphActivity;

    private UUID activityId;
    private Double x;      
    private Double y;
    private Double h;
    private Double w;
    
    /**
     * Non-null offsets sort before null ones and two nulls compare equal; otherwise the y
     * difference decides and x only breaks a tie, each difference cast to int.
     */
    public static class GraphActivityOffsetComparator implements Comparator<GraphActivityOffset> {
        @Override
        public int compare(GraphActivityOffset offset1, GraphActivityOffset offset2) {
            int diff = 0;
            if (offset1 != null
                && offset2 == null) {
                diff = -1;
            }
            else if (offset2 != null
                    && offset1 == null) {
                diff = 1;
            }
            else if (offset1 != null
                     && offset2 != null) {
               diff = (int) (offset1.y - offset2.y);
               if (diff == 0) {
                   diff = (int) (offset1.x - offset2.x);
               }
            }
            
            return diff;
        }
    }
    
    
    public GraphActivityOffset(
            GraphActivity graphActivity,
            String offsetString) {
        this.graphActivity = graphActivity;
        
        // Exactly 3 or 5 segments are accepted, e.g. "<id>:120.0:40.0" or
        // "<id>:120.0:40.0:60.0:200.0"; other counts throw, and a bad UUID or number throws from
        // its parser.
        String[] offsetStringParts = offsetString.split(":");
        if (offsetStringParts.length != 3
            && offsetStringParts.length != 5) {
            throw new RuntimeException("Unexpected offset string: " + offsetString);
        }

        String idString = offsetStringParts[0];
        this.activityId = UUID.fromString(idString);
        
        String xString = offsetStringParts[1];
        this.x = Double.parseDouble(xString);
        
        String yString = offsetStringParts[2];
        this.y = Double.parseDouble(yString);
        
        // Height comes before width in the string, matching toString.
        if (offsetStringParts.length == 5) {
            String hString = offsetStringParts[3];
            this.h = Double.parseDouble(hString);
            
            String wString = offsetStringParts[4];
            this.w = Double.parseDouble(wString);
        }
    }
    
    
    public GraphActivityOffset(
            GraphActivity graphActivity,
            UUID activityId,
            Double x,
            Double y,
            Double h,
            Double w) {
        this.graphActivity = graphActivity;
        this.activityId = activityId;
        this.x = x;
        this.y = y;
        this.h = h;
        this.w = w;
    }

    
    /**
     * Integer convenience form; h and w stay null, so toString emits the three-segment form.
     */
    public GraphActivityOffset(
            GraphActivity graphActivity,
            UUID activityId,
            Integer x,
            Integer y) {
        this.graphActivity = graphActivity;
        this.activityId = activityId;
        this.x = x.doubleValue();
        this.y = y.doubleValue();
    }


    public UUID getActivityId() {
        return activityId;
    }
    
    /**
     * Looks the id up in the owning graph on each call.
     */
    public Activity getActivity() {
        return graphActivity.getChildActivity(this.activityId);
    }

    
    public Double getX() {
        return x;
    }

    
    public Double getY() {
        return y;
    }
    
    
    public Double getH() {
        return h;
    }
    
    public Double getW() {
        return w;
    }
    
    
    /**
     * Doubles print through Double.toString, e.g. 120.0, which Double.parseDouble reads back; the
     * size is appended only when both h and w are set.
     */
    public String toString() {
        String result = activityId.toString()
            + ":"
            + x 
            + ":" 
            + y;
        
        if (h != null 
            && w != null) {
            result += ":" + h + ":" + w;
        }
        
        return result;
    }
}
