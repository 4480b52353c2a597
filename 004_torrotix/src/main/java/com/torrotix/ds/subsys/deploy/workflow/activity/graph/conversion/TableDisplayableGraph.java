package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

/**
 * A graph laid out as a table: each vertex gets a row, its depth, which is one more than the
 * longest chain of ancestors above it.
 */
public class TableDisplayableGraph<E> extends Graph<E> {

    private static final long serialVersionUID = 1L;

    private int maxDepth = Vertex.UNKNOWN;

    /**
     * Works out the depth of every vertex (sources are at depth 1) and the depth of the graph,
     * forgetting any earlier result.
     */
    public void calculateVertexSpacing() {
        for (Vertex<E> vertex : vertexSet) {
            vertex.resetSpacing();
        }
        updateAllVerticesDepth();

        maxDepth = Vertex.UNKNOWN;
        for (Vertex<E> vertex : vertexSet) {
            maxDepth = Math.max(maxDepth, vertex.getDepth());
        }
        for (Vertex<E> vertex : vertexSet) {
            vertex.setMaxDepthOfGraph(maxDepth);
        }
    }

    /**
     * @return the greatest vertex depth, or Vertex.UNKNOWN before calculateVertexSpacing or for
     *         an empty graph
     */
    public int getMaxDepth() {
        return maxDepth;
    }
}
