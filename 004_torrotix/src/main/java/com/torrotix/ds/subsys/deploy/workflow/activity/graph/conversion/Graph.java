package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A directed graph of parents and children.<p>
 * 
 * Each vertex contains a single data element and each arc connects one vertex
 * to another vertex.  The graph is directional to show the direction from
 * parent to child.
 */
public class Graph<E> implements Serializable, Cloneable {

    private static final Logger log = Logger.getLogger(Graph.class);
    
    private static final long serialVersionUID = -53535995287236706L;

    /** single linking object arc (which is like an edge but directional) 
     * used only to test for uniqueness */
    public static class Arc<E> implements Serializable {
        static private final long serialVersionUID = -1770027537718830019L;

        private Vertex<E> from;
        private Vertex<E> to;
        /**
         * Cached once in the constructor. from and to cannot change afterwards because their
         * setters are private and called only there.
         */
        private int hashCode;

        public Arc(Vertex<E> from, Vertex<E> to) {
            setFrom(from);
           setTo(to);
           this.calculateHashCode();
        }
        
        /** getter for from */
        public Vertex<E> getFrom() {
            return this.from;
        }
            
        /** setter for from */
        private void setFrom(Vertex<E> from) {
            if (from == null) {
                throw new IllegalArgumentException("The parameter "
                        + "'from' must be non-null.");
            }
            this.from = from;
        }
        
        /** getter for to */
        public Vertex<E> getTo() {
            return this.to;
        }
            
        /** setter for to */
        private void setTo(Vertex<E> to) {
            if (to == null) {
                throw new IllegalArgumentException("The parameter "
                        + "'to' must be non-null.");
            }
            this.to = to;
        }
        
        /** equals, needed to enforce uniqueness */
        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }
            // Exact class comparison, so an instance of an Arc subclass never equals a plain Arc.
            if (!this.getClass().equals(that.getClass())) {
                return false;
            }
            Arc<E> thatArc = (Arc<E>) that;
            return (this.getTo().equals(thatArc.getTo()) 
                    && this.getFrom().equals(thatArc.getFrom()));
        }
        
        private void calculateHashCode() {
            this.hashCode = 11;
            // Different multipliers for to and from make a->b and b->a usually hash apart.
            this.hashCode ^= 7 * this.getTo().hashCode();
            this.hashCode ^= 5 * this.getFrom().hashCode();
        }
        
        /** hashCode, for use with equals to enforce uniqueness */
        @Override
        public int hashCode() {
            return this.hashCode;
        }
    
    }

    /** set of vertices in the graph */
    protected Set<Vertex<E>> vertexSet = new HashSet<Vertex<E>>();
    /** map from data object to the associated vertex object */
    protected Map<E, Vertex<E>> data2vertex = new HashMap<E, Vertex<E>>();
    /** list of all verticies with no incoming arcs */
    protected List<Vertex<E>> sourceList = new ArrayList<Vertex<E>>();
    /** list of all verticies with no outgoing arcs */
    protected List<Vertex<E>> sinkList = new ArrayList<Vertex<E>>();
    /**
     * Copied into each Vertex when it is created, so changing it later affects only new vertices.
     */
    protected boolean allowMultipleInheritance = false;
    
    public Graph() {
       // By default, vertices are created without multiple inheritance.
       this(false);
    }
    
    public Graph(boolean allowMultipleInheritance) {
        this.allowMultipleInheritance = allowMultipleInheritance;
    }
    
    /** Makes a copy of this graph with its own collections; the vertices
     * themselves are shared with this graph.
     * 
     * @return a new copy of this graph
     */
    public Graph<E> duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        Graph<E> result;
        try {
            // Shallow clone, then fresh collections. Vertices and their arcs stay shared, so arc
            // changes made through either graph show in both, while vertex membership and the
            // source and sink lists stay separate.
            result = (Graph<E>) super.clone();

            result.vertexSet = new HashSet<Vertex<E>>(this.vertexSet);
            result.data2vertex = new HashMap<E, Vertex<E>>(this
                    .data2vertex);
            result.sourceList = new ArrayList<Vertex<E>>(this.sourceList);
            result.sinkList = new ArrayList<Vertex<E>>(this.sinkList);
            result.allowMultipleInheritance = this.allowMultipleInheritance;
        } catch (CloneNotSupportedException e) {
            // Graph implements Cloneable, so clone cannot fail here.
            throw new AssertionError(e);
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }

        return result;
    }
    
    /** returns an array of the data elements */
    public Object[] getDataArray() {
        return this.data2vertex.keySet().toArray();
    }

    /** returns an unmodifiable view of the data elements */
    public Set<E> getDataSet() {
        return Collections.unmodifiableSet(this.data2vertex.keySet());
    }
    
    /** Creates a new vertex for the given data element.
     * @param data  the data element to be added
     * @return the newly created Vertex
     */
    public Vertex<E> createVertex(E data) {
        // Null is refused as a key. Adding the same data twice throws instead of returning the
        // existing vertex.
        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }
        
        Vertex<E> result = this.getVertex(data);
        if (result == null) {
            // add to the two Sets
            result = new Vertex<E>(data, this.allowMultipleInheritance);
            this.data2vertex.put(data, result);
            this.vertexSet.add(result);
            
            // A new vertex has no arcs, so it is both a source and a sink.
            this.sourceList.add(result);
            this.sinkList.add(result);
            
            return result;
        } else {
            throw new IllegalStateException("Vertex already exists: " 
                    + data);
        }
    }
    
    /** Removes the vertex of the data element and reconnects the remaining
     * parent and child elements as needed.
     * @param data          the data element to be removed
     * @param cascade       whether the children are removed as well
     * @return whether or not the data element was successfully removed
     */
    public boolean removeVertex(E data, boolean cascade) {
        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }
        
        Vertex<E> vertex = this.getVertex(data);
        if (vertex != null) {
            return this.removeVertex(vertex, cascade);
        } else {
            throw new IllegalStateException("Vertex does not exists: " 
                    + data);
        }
    }

    /** Removes the vertex and reconnects the remaining parent and child
     * elements as needed.
     * @param vertex        the vertex to be removed
     * @param cascade       whether the children are removed as well
     * @return whether or not the vertex was successfully removed
     */
    public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
        if (vertex == null) {
            throw new IllegalArgumentException("Vertex object is null");
        }
        
        if (this.vertexSet.contains(vertex)) {
            // Both arrays are captured before any arc is touched, because the loops below change
            // this vertex's arcs.
            Vertex<E>[] incomingArray = 
                vertex.getIncomingArcsVertexArray();
            Vertex<E>[] outgoingArray = 
                vertex.getOutgoingArcsVertexArray();

            if (incomingArray.length > 1 && !cascade) {
                // need to test for cycles with the new connections
            }

            // remove all of its parents for all removal types
            for (Vertex<E> element : incomingArray) {
                element.removeArcTo(vertex);
            }
            
            if (cascade) {
                // remove graph of children Vertex only
                for (Vertex<E> element : outgoingArray) {
                    // Recurses into every child, including children that have other parents, so
                    // shared descendants are removed too.
                    if (this.vertexSet.contains(element)) {
                        this.removeVertex(element, cascade);
                    }
                }
                
                // if there is no child, put the parent as being a leaf

                for (int i = 0; i < incomingArray.length; i++) {
                    if (!incomingArray[i].hasChild()
                            && !this.sinkList.contains(incomingArray[i])) {
                        // Parents left with no child become sinks.
                        this.sinkList.add(incomingArray[i]);
                    }
                }

            } else {
                // remove the arcs to all children
                for (Vertex<E> element : outgoingArray) {
                    vertex.removeArcTo(element);
                }
                
                // link all new parents to their new children
                for (int i = 0; i < incomingArray.length; i++) {
                    for (int j = 0; j < outgoingArray.length; j++) {
                        // prevent cycles from being created
                        if (!outgoingArray[j].isAncestor(
                                incomingArray[i])) {
                            // Each parent is linked to each child, so a vertex with 2 parents and
                            // 3 children yields up to 6 new arcs.
                            incomingArray[i].addArcTo(outgoingArray[j]);
                        }
                    }
                }

                // Put parent node in the leaf array if it has no
                // children.

                for (int i = 0; i < incomingArray.length; i++) {
                    if (!incomingArray[i].hasChild()) {
                        this.sinkList.add(incomingArray[i]);
                    }
                }
                // Children left without a parent become sources

                for (int i = 0; i < outgoingArray.length; i++) {
                    if (!outgoingArray[i].hasAncestor()) {
                        this.sourceList.add(outgoingArray[i]);
                    }
                }
            }
            
            // remove the vertex itself from all collections
            this.data2vertex.remove(vertex.getData());
            // This runs after the loops. The cascade recursion can add this vertex to sinkList
            // once its last child is gone, and these removals clear that.
            this.vertexSet.remove(vertex);
            this.sourceList.remove(vertex);
            this.sinkList.remove(vertex);
            
            return true;
        } else {
            throw new IllegalStateException("Vertex does not exists: " 
                    + vertex.getData());
        }
    }
    
    /** returns the vertex array */
    @SuppressWarnings("unchecked")
    public Vertex<E>[] getVertexArray() {
        // The array is a snapshot; changing it does not change the graph.
        return this.vertexSet.toArray(new Vertex[0]);
    }
    
    /** returns the vertex count */
    public int getVertexCount() {
        return this.vertexSet.size();
    }
    
    public Object[] getVertexDataArray() {
        return this.data2vertex.keySet().toArray();
    }
    
    /** returns a copy of the source vertex array (verticies that have no 
     * ancestors)
     * @see #getSourceVertexCount()
     */
    @SuppressWarnings("unchecked")
    public Vertex<E>[] getSourceVertexArray() {
        return this.sourceList.toArray(new Vertex[0]);
    }
    
    /** returns the source vertex array size (verticies that have no 
     * ancestors)
     * 
     * @see #getSourceVertexArray()
     */
    public int getSourceVertexCount() {
        return this.sourceList.size();
    }
    
    /** returns a copy of the sink vertex array (verticies that have no 
     * children)
     * @see #getSinkVertexCount()
     */
    @SuppressWarnings("unchecked")
    public Vertex<E>[] getSinkVertexArray() {
        return this.sinkList.toArray(new Vertex[0]);
    }
    
    /** returns the sink vertex array size (verticies that have no children)
     * @see #getSinkVertexArray()
     */
    public int getSinkVertexCount() {
        return this.sinkList.size();
    }
    

    /** Sets the depth of every source vertex to 1. */
    public void updateAllVerticesDepth() {
		// Only source depths are set here. All other vertices keep their current depth.
		for (Vertex<E> v : this.getSourceVertexArray()) {
			v.setDepth(1);   // set the source node depth to be 1
		}
    }
    
    /** Get the complete set of arcs from this Graph. */
    public Set<Arc<E>> getArcSet() {
        Set<Arc<E>> arcSet = new HashSet<Arc<E>>();
        
        // Built from each vertex's outgoing arcs. Arc equality drops duplicates.
        for (Vertex<E> fromVertex : this.vertexSet) {
            for (Vertex<E> toVertex : fromVertex.getOutgoingArcsVertexArray()) {
                arcSet.add(new Arc<E>(fromVertex, toVertex));
            }
        }
        
        return arcSet;
    }
    
    public void addArc(E fromData, E toData) {
        Vertex<E> from = this.getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        } else {
            Vertex<E> to = this.getVertex(toData);
            if (to == null) {
                throw new IllegalArgumentException("No Vertex found for destination data: " 
                        + toData);
            }
            this.addArc(from, to);
        }
    }
    /** Add an arc between two existing vertices.
     *  
     * @param from          the from Vertex
     * @param to            the to Vertex
     */
    public void addArc(Vertex<E> from, Vertex<E> to) {
        // Both vertices must already belong to this graph, or it throws before any arc changes.
        if (!this.vertexSet.contains(from)) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }
        if (!this.vertexSet.contains(to)) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }
        
        from.addArcTo(to);
        // from now has a child and to has a parent, so each leaves the matching list.
        this.sinkList.remove(from);
        this.sourceList.remove(to);
        
        /* Vertex depths are not updated here;
         * call updateAllVerticesDepth when needed.
         */
     }
    
    /** Remove the arc between the vertices of two data elements.
     *  
     * @param fromData      the from data element
     * @param toData        the to data element
     */
    public void removeArc(E fromData, E toData) {
        Vertex<E> from = this.getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        } else {
            Vertex<E> to = this.getVertex(toData);
            if (to == null) {
                throw new IllegalArgumentException("No Vertex found for destination data: " 
                        + toData);
            }
            this.removeArc(from, to);
        }
    }

    /** Remove the arc between two existing vertices.
     *  
     * @param from          the from Vertex
     * @param to            the to Vertex
     */
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        if (!this.vertexSet.contains(from)) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }
        if (!this.vertexSet.contains(to)) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }
        
        from.removeArcTo(to);
        // to becomes a source only when no other parent remains. from becomes a sink only when no
        // other child remains.
        if (!to.hasAncestor()) {
            this.sourceList.add(to);
        }
        if (!from.hasChild()) {
            this.sinkList.add(from);
        }
    }

    public Vertex<E> getVertex(E data) {
        // Returns null for data not in the graph, and for null.
        return this.data2vertex.get(data);
    }

    public boolean contains(Object data) {
        return this.data2vertex.containsKey(data);
    }
    
    public boolean containsVertex(Vertex<E> vertex) {
        return this.vertexSet.contains(vertex);
    }

    /** Returns the height of the graph weighting Vertices as being of
     * height 1.  If we have something that has grandchildren, then the total
     * height is 3.  If they have great grandchildren, it's total height is 4.
     * If they have one child, there total height is 2.
     */
    @Deprecated
    public int getGraphHeight() {
        // considers only the maximum sink height
        // if the maximum sink is 1 generation from the root node, the height is 2
        // if the maximum sink is 2 generation from the root node, the height is 3
        
        int graphHeight = 0;
        
        for (Vertex<E> element : this.getSinkVertexArray()) {
            // Only sinks are measured, since the deepest path must end at one.
            int sinkHeight = 1 + element.getAncestorDepth();
            if (sinkHeight > graphHeight) {
                graphHeight = sinkHeight;
            }
        }
        
        return graphHeight;
    }

    /** returns the total width of the graph assuming that every single 
     * vertex is weighted as 1.
     */
    @Deprecated
    public int getGraphWidth() {
        // total width use a weight of 1 for every Vertex.

        Vertex<E>[] sourceArray = this.getSourceVertexArray();
        
        // start with one column per source and add the extra width of each source's children
        int vertexWidth = sourceArray.length;

        for (Vertex<E> element : sourceArray) {
            // Example: two sources with child widths 3 and 1 give 2 + 2 + 0 = 4.
            vertexWidth += element.getChildWidth() - 1;
        }
            
        return vertexWidth;
    }
    
}
