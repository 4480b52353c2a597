package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Graph node holding user data plus both its outgoing and incoming neighbours. addArcTo and
 * removeArcTo update both sides together, and addArcTo refuses arcs that would close a cycle. The
 * spacing fields below use UNKNOWN (-1) until they are calculated.
 */
public class Vertex<E> implements Serializable {

    /**
     * Non-messaging constants
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logging
     */
    private static final Logger log = Logger.getLogger(Vertex.class.getName());

    /** Constants */
    public static final int UNKNOWN = -1;
    private static final int DEFAULT_HEIGHT = 1;
    
    /** The incoming arcs <code>Set</code> for this <code>Vertex</code>. */
    private List<Vertex<E>> incomingSet = new ArrayList<Vertex<E>>();
    
    /** The outgoing arcs <code>Set</code> for this <code>Vertex</code>. */
    private List<Vertex<E>> outgoingSet = new ArrayList<Vertex<E>>();

    /** Data associated with this <code>Vertex</code> */
    private E data = null;

    /** Specifies the behavior when a conflict is encountered. If this is set to false,
     * adding an arc to a <code>Vertex</code> that is already a descendant of this
     * <code>Vertex</code> throws an exception, otherwise it is allowed.
     */
    private boolean allowMultipleInheritance = false;

    /**
     * Constructor
     * Creates a <code>Vertex</code> using the supplied data and with 
     * <code>allowMultipleInheritance</code> set to the default value of <code>false</code>.
     */
    protected Vertex(E data) {
        // Multiple inheritance is off by default, so an arc to any existing descendant is
        // rejected.
        this(data, false);
    }

    /**
     * Constructor
     * Creates a <code>Vertex</code> using the supplied data and with 
     * <code>allowMultipleInheritance</code> set to <code>allowMultipleInheritanceIn</code>.
     *  
     * @param allowMultipleInheritanceIn the allowMultipleInheritance for this <code>Vertex</code>.
     */
    protected Vertex(E data, boolean allowMultipleInheritanceIn) {
        super();
        this.data = data;
        this.allowMultipleInheritance = allowMultipleInheritanceIn;
    }

    /**
     * Returns any user-supplied data for this <code>Vertex</code>.  This may be 
     * <code>null</code>.
     *  
     * @return the user-supplied data for this <code>Vertex</code>.
     */
    public E getData() {
        return this.data;
    }

    /**
     * Sets the user-supplied data for this <code>Vertex</code>.  This may be 
     * <code>null</code>.
     *  
     * @param data the user-supplied data for this <code>Vertex</code>.
     */
    void setData(E data) {
        this.data = data;
    }
    
    /**
     * Adds an unweighted arc from this <code>Vertex</code> to a supplied 
     * <code>Vertex</code>.
     * 
     * @param to the <code>Vertex</code> to which an arc is to be added.
     */
    public void addArcTo(final Vertex<E> to) {
        // If the target already reaches this vertex, the new arc would close a cycle. The
        // recursive walks below rely on the graph having no cycles to terminate.
        if (this.isAncestor(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is an ancestor of " + this.getData() + ".");
        }
        if (this.equals(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is this vertex.");
        }
        // Rejecting duplicate direct arcs keeps each neighbour at most once in each list, so a
        // single remove() fully undoes an add.
        if (this.isImmediateChild(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is a child of " + this.getData() + ".");
        }
        // isChild is recursive, so this also rejects a target reachable through a longer path.
        // Example: with A->B->C present, A->C is refused.
        if ((!this.allowMultipleInheritance) && this.isChild(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is a child of " + this.getData() + ".");
        }
        
        // Both lists change together. addArcFrom is private, so the incoming list only changes
        // through addArcTo and removeArcTo.
        this.outgoingSet.add(to);
        to.addArcFrom(this);
    }

    /**
     * Removes an immediate directed arc from this <code>Vertex</code> to a supplied 
     * <code>Vertex</code>.
     * 
     * @param to the <code>Vertex</code> to which the arc is to be removed.
     */
    public void removeArcTo(final Vertex<E> to) {
        // Removing an arc that does not exist throws instead of being ignored.
        if (!this.isImmediateChild(to)) {
            throw new IllegalArgumentException("Destination Vertex is not a child.");
        }
        
        this.outgoingSet.remove(to);
        to.removeArcFrom(this);
    }
    
    /**
     * Returns an array of any incoming arcs incident on this <code>Vertex</code>.
     * 
     * @return an array of any incoming arcs.
     */
    public Vertex<E>[] getIncomingArcsVertexArray() {
        // Java cannot create a generic array directly, hence the raw array. Each call builds a new
        // array, so changing it leaves the vertex's lists untouched.
        @SuppressWarnings("unchecked")
        Vertex<E>[] result = new Vertex[this.incomingSet.size()];
        this.incomingSet.toArray(result);
        return result;
    }

    public int getIncomingArcCount() {
        return this.incomingSet.size();
    }

    /**
     * Returns <code>true</code> if the <code>Vertex</code> is a join, false otherwise.
     * @return Returns <code>true</code> if the <code>Vertex</code> is a join, false otherwise.
     */
    public boolean isJoining() {
        return this.getIncomingArcCount() > 1;
    }

    /**
     * Returns an array of any outgoing arcs incident on this <code>Vertex</code>.
     * 
     * @return an array of any outgoing arcs.
     */
    public Vertex<E>[] getOutgoingArcsVertexArray() {
        @SuppressWarnings("unchecked")
        Vertex<E>[] result = new Vertex[this.outgoingSet.size()];
        this.outgoingSet.toArray(result);
        return result;
    }

    public int getOutgoingArcCount() {
        return this.outgoingSet.size();
    }

    /**
     * Returns <code>true</code> if the <code>Vertex</code> is a fork, false otherwise.
     * @return Returns <code>true</code> if the <code>Vertex</code> is a fork, false otherwise.
     */
    public boolean isSplitting() {
        return this.getOutgoingArcCount() > 1;
    }
    
    /**
     * Returns <code>true</code> if the <code>Vertex</code> has any ancestors in the DAG.
     * @return <code>true</code> if the <code>Vertex</code> has any ancestors in the DAG.
     */
    public boolean hasAncestor() {
        return !this.incomingSet.isEmpty();
    }
    
    /**
     * Returns <code>true</code> if the <code>Vertex</code> has any children in the DAG.
     * @return <code>true</code> if the <code>Vertex</code> has any children in the DAG.
     */
    public boolean hasChild() {
        return !this.outgoingSet.isEmpty();
    }
        
    /**
     * Returns the number of incoming arcs direct to this <code>Vertex</code>.
     * 
     * @return the number of incoming arcs direct to this <code>Vertex</code>.
     */
    public int getImmediateAncestorCount() {
        return this.incomingSet.size();
    }
    
    /**
     * Returns the number of outgoing arcs direct to this <code>Vertex</code>.
     * 
     * @return the number of outgoing arcs direct to this <code>Vertex</code>.
     */
    public int getImmediateChildCount() {
        return this.outgoingSet.size();
    }
    
    /**
     * Returns <code>true</code> if a supplied <code>Vertex</code> is an ancestor 
     * of this <code>Vertex</code>.
     *  This method is recursive.
     * 
     * @param ancestor the ancestor <code>Vertex</code>.
     * 
     * @return <code>true</code> if a supplied <code>Vertex</code> is an ancestor of this <code>Vertex</code>.
     */
    public boolean isAncestor(final Vertex<E> ancestor) {
        boolean result = false;
        
        // There is no visited set, so shared ancestors are walked once for every path that reaches
        // them.
        if (!this.incomingSet.contains(ancestor)) {
            Vertex<E>[] inputArray = this.getIncomingArcsVertexArray();
            for (Vertex<E> element : inputArray) {
                if (element.isAncestor(ancestor)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns <code>true</code> if a supplied <code>Vertex</code> is a child 
     * of this <code>Vertex</code>. This method is recursive.
     * 
     * @param child the child <code>Vertex</code>.
     * 
     * @return <code>true</code> if a supplied <code>Vertex</code> is a child 
     * of this <code>Vertex</code>.
     */
    public boolean isChild(final Vertex<E> child) {
        boolean result = false;
        
        // Mirrors isAncestor over outgoing arcs, with the same per-path cost on graphs that share
        // descendants.
        if (!this.isImmediateChild(child)) {
            Vertex<E>[] outputArray = this.getOutgoingArcsVertexArray();
            for (Vertex<E> element : outputArray) {
                if (element.isChild(child)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        
        return result;
    }

    /**
     * Returns <code>true</code> if a supplied <code>Vertex</code> is an immediate child 
     * of this <code>Vertex</code>.
     * 
     * @param child the child <code>Vertex</code>.
     * 
     * @return <code>true</code> if a supplied <code>Vertex</code> is an immediate child 
     * of this <code>Vertex</code>.
     */
    public boolean isImmediateChild(final Vertex<E> child) {
        boolean result = false;
        
        if (this.outgoingSet.contains(child)) { 
            result = true;
        }
        
        return result;
    }

    /**
     * Adds a reference to an element that has an outgoing arc to this
     * <code>Vertex</code>.  Called by addArcTo.
     * 
     * @param from the <code>Vertex</code> that has an outgoing arc to
     * this one.
     */
    private void addArcFrom(final Vertex<E> from) {
        this.incomingSet.add(from);
    }

    /**
     * Removes a reference to an element that had an outgoing arc to this
     * <code>Vertex</code>.  Called by removeArcTo.  
     * 
     * @param from the <code>Vertex</code> to be deleted.
     */
    private void removeArcFrom(final Vertex<E> from) {
        this.incomingSet.remove(from);
    }

    /****************************
     * Methods to Calculate Vertex Spacing in the DAG 
     * 
     * 
     */
    
    /**
     * Returns the width of a <code>Vertex</code>.
     * 
     * @return the width of a <code>Vertex</code>.
     */
    public int getVertexWidth() {
        // The width is the larger of the child-side and ancestor-side widths, and never less than
        // 1.
        int vertexWidth = 1;
        
        // Handle root and leaf nodes
        if (this.hasChild()) {
            int childWidth = this.getChildWidth();
            if (childWidth > vertexWidth) {
                vertexWidth = childWidth;
            }
        }

        if (this.hasAncestor()) {
            int ancestorWidth = this.getAncestorWidth();
            if (ancestorWidth > vertexWidth) {
                vertexWidth = ancestorWidth;
            }
        }
        
        return vertexWidth;
    }

    /**
     * A vertex with n children adds n-1, and each child adds its own width minus 1. Example: a
     * leaf is 1, two leaf children give 2, and two children each with two leaf children give
     * 1+1+1+1 = 4.
     */
    protected int getChildWidth() {
        int vertexWidth = 1;
        
        Vertex<E>[] childArray = this.getOutgoingArcsVertexArray();
        if (childArray.length > 1) {
            vertexWidth = vertexWidth + childArray.length - 1;
        }
        
        for (Vertex<E> element : childArray) {
            vertexWidth += element.getChildWidth() - 1;
        }
        
        return vertexWidth;
    }

    /**
     * Same sum as getChildWidth, taken over incoming arcs.
     */
    protected int getAncestorWidth() {
        int vertexWidth = 1;
        
        Vertex<E>[] ancestorArray = this.getIncomingArcsVertexArray();
        if (ancestorArray.length > 1) {
            vertexWidth = vertexWidth + ancestorArray.length - 1; 
        }
        
        for (Vertex<E> element : ancestorArray) {
            vertexWidth += element.getAncestorWidth() - 1;
        }
        
        return vertexWidth;
    }

    /****************************
     * Methods to Calculate Vertex Spacing in the DAG 
     * 
     * 
     */

    /**
     * The following methods calculate depth.
     */
    
    /**
     * Returns the length of the longest chain of ancestors above this <code>Vertex</code>.
     * 
     * @return the length of the longest chain of ancestors above this <code>Vertex</code>.
     */
    public int getAncestorDepth() {
        // A root returns 0, otherwise 1 plus the deepest parent. Results are not cached, so every
        // call walks all ancestor paths again.
        int depth = 0;
        Vertex<E>[] inputArray = this.getIncomingArcsVertexArray();
        for (Vertex<E> element : inputArray) {
            int inputDepth = 1 + element.getAncestorDepth();
            if (inputDepth > depth) {
                depth = inputDepth;
            }
        }
        
        return depth;
    }

    
    /** 
     * The following methods store width, order, height and depth.
     * These values are used for spacing the graph.
     * -1 is used to indicate an unknown or uninitialized value.
     */

    /** The following 2 methods are used to store and retrieve the vertex width. */
    
    /**
     * The width of this Vertex, used for spacing the Vertices in the graph.
     */
    private long width = UNKNOWN;

    /**
     * Returns the width of this Vertex, used for spacing the Vertices in the graph.
     * 
     * @return the width of this Vertex, or UNKNOWN if not yet calculated.
     */
    public long getWidth() {
        return width;
    }

    /**
     * Sets the width of this Vertex, used for spacing the Vertices in the graph.
     * 
     * @param width the width of this Vertex.
     */
    protected void setWidth(long width) {
        this.width = width;
    }

    
    /** The following 2 methods are used to store and retrieve the vertex order */

    /**
     * Used for spacing the graph.  Specifies the order in which one Vertex is spaced in relation to other
     * Vertices on the same logical level of a graph.
     */
    private int order = UNKNOWN;
    
    /**
     * Returns the order in which this Vertex is spaced in relation to other Vertices on the same
     * logical level of a graph.
     * 
     * @return the order of this Vertex, or UNKNOWN if not yet calculated.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the order in which this Vertex is spaced in relation to other Vertices on the same
     * logical level of a graph.
     */
    protected void setOrder(int order) {
        this.order = order;
    }

    
    /** The following 2 methods work together to calculate vertex height */
    private int height = UNKNOWN; 

    /**
     * Returns the number of logical levels this Vertex spans between its deepest parent and its children
     * (or the bottom of the graph for a Vertex without children).  If the graph has not yet been
     * calculated this will return DEFAULT_HEIGHT, which is an int of 1. Used for spacing the different
     * levels of a graph.
     * 
     * @return the number of logical levels this Vertex spans.
     */
    public int getHeight() {
        // Return the height if known.
        if (height != UNKNOWN) {
            // The cached height is returned until resetSpacing clears it.
            return height;
        }
            
        // Return the default value if spacing has not occurred.
        if (getDepth() == UNKNOWN) {
            // Without a depth the fallback value is returned and is not cached, so a later call
            // after spacing still calculates.
            log.warn("The method vertex.getHeight() will not return useful information" +
            		 " until the calculateVertexSpacing() method is first called on the graph!");
            return DEFAULT_HEIGHT;
        }
        
        // With no parents, the maximum parent depth stays 0.
        int maxParentDepth = 0;
        for (Vertex<E> parent : incomingSet) {
            maxParentDepth = Math.max(maxParentDepth, parent.getDepth());
        }

        int childDepth = maxParentDepth + 2;
        int lastChildDepth = UNKNOWN;
        
        if (outgoingSet.size() > 0) {
            for (Vertex<E> child : outgoingSet) {
                // If the children's depths differ, the last child's depth wins and a warning is
                // logged.
                childDepth = child.getDepth();
                if ((lastChildDepth != UNKNOWN) && (lastChildDepth != childDepth)) {
                    log.warn("All of the direct children of a vertex should have the same depth.");
                }
                lastChildDepth = childDepth;
            }
        } else {
            // A leaf measures to one past the graph's maximum depth, which comes from
            // setMaxDepthOfGraph.
            childDepth = maxDepthOfGraph + 1;
        }
        
        // Example: deepest parent at depth 2 and children at depth 5 gives 5 - 2 - 1 = 2 levels.
        setHeight(childDepth - maxParentDepth - 1);
        
        return height;
    }

    /**
     * Used to set the number of logical levels this Vertex spans in the graph.
     * Used for spacing the different levels of a graph.
     */
    protected void setHeight(int height) {
        this.height = height;
    }


    /** The following elements work together to calculate the depth of each Vertex in the graph. */
    private int depth = UNKNOWN;

    /**
     * Returns a value that communicates the depth of the Vertex in the graph.
     * @return the depth of the Vertex, or UNKNOWN if not yet calculated.
     */
    public int getDepth() {
        return depth;
    }

    protected void setDepth(int depth) {
        // Depth only ever increases, and each increase pushes depth+1 to the children. Each vertex
        // therefore ends at its longest distance from where propagation started. A lower or equal
        // value stops the walk.
        if (this.depth < depth) {
            this.depth = depth;
            for (Vertex<E> child : outgoingSet) {
                child.setDepth(this.depth + 1);
            }
        }
    }
    
    protected boolean isParentWidthKnown() {
        // Returns true when there are no parents.
        for (Vertex<E> v : this.incomingSet) {
            if (v.getWidth() == UNKNOWN) {
                return false;
            }
        }
        
        return true;
    }
    
    protected boolean isParentOrderKnown() {
        for (Vertex<E> v : this.incomingSet) {
            if (v.getOrder() == UNKNOWN) {
                return false;
            }
        }
        
        return true;
    }

    protected int getMinimumParentOrder() {
        // Returns UNKNOWN when there are no parents. A parent whose order is UNKNOWN is replaced
        // by the next parent's order.
        int minParentOrder = UNKNOWN;
        for (Vertex<E> v : this.incomingSet) {
            if (minParentOrder == UNKNOWN) {
                minParentOrder = v.getOrder();
            } else if (v.getOrder() < minParentOrder) {
                minParentOrder = v.getOrder();
            }
        }

        return minParentOrder;
    }

    protected int getSumOfParentWidth() {
        int result = 0;
        for (Vertex<E> v : this.incomingSet) {
            // Each width is cast to int, and a parent with UNKNOWN width adds -1.
            // isParentWidthKnown reports that case.
            result += (int)v.getWidth();
        }

        return result;
    }

    /** This element is used to communicate the maximum depth of the graph to any leaf Vertices. */
    private int maxDepthOfGraph = UNKNOWN;

    protected void setMaxDepthOfGraph(int maxDepthOfGraph) {
        this.maxDepthOfGraph = maxDepthOfGraph;
    }

    /**
     * Resets the depth, height, width, and order.
     */
    public void resetSpacing() {
        // Clearing depth to -1 is required before another spacing pass, because setDepth only
        // raises values. maxDepthOfGraph is not reset here.
        this.depth = UNKNOWN;
        this.height = UNKNOWN; 
        this.width = UNKNOWN;
        this.order = UNKNOWN;
    }

}
