package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Detects cycles among edge endpoints using a three-state depth-first search.
 */
public class ModifiedDFS {
    public static enum Color {
        /**
         * VISITED means the node is on the current search path. NOT_PART_OF_A_CYCLE means it is
         * fully explored with no cycle below it.
         */
        UNVISITED, VISITED, NOT_PART_OF_A_CYCLE
    }

    public class GraphNode {
        public UUID id;
        public List<UUID> children;
        public Color mark;

        public GraphNode(UUID id) {
            this.id = id;
            this.children = new ArrayList<UUID>();
            this.mark = Color.UNVISITED;
        }
    }

    // Contains all the nodes in the graph
    public Map<UUID, GraphNode> graph;

    public ModifiedDFS(List<GraphActivityEdge> edges) {
        this.graph = new HashMap<UUID, GraphNode>();

        // Generate the map of nodes from the list of edges
        for (GraphActivityEdge edge : edges) {
            // Add a new node if the vertex does not already exist in the map

            if (graph.containsKey(edge.getFrom())) {
                GraphNode node = graph.get(edge.getFrom());
                node.children.add(edge.getTo());
            }
            else {
                GraphNode node = new GraphNode(edge.getFrom());
                node.children.add(edge.getTo());
                graph.put(edge.getFrom(), node);
            }

            // if the key does not already exist, put the node in the map
            if (!graph.containsKey(edge.getTo())) {
                GraphNode node = new GraphNode(edge.getTo());
                graph.put(edge.getTo(), node);
            }
        }
    }

    /*
     * containsCycle
     * 
     * Iterates through all the graph nodes and checks if any of them are
     * unvisited. Visits the node if it hasn't been visited before.
     */
    public boolean containsCycle() {
        // Marks are never reset, so each instance answers containsCycle only once.
        Set<UUID> vertexes = this.graph.keySet();

        for (UUID id : vertexes) {
            GraphNode node = this.graph.get(id);
            if (node.mark == Color.UNVISITED) {
                boolean result = visit(id);
                if (result == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * visit
     * 
     * Visit method that recursively visits all the unmarked, non visited children of a node, traversing a depth first search of a graph
     */
    public boolean visit(UUID id) {
        GraphNode node = this.graph.get(id);
        node.mark = Color.VISITED;

        for (UUID childID : node.children) {
            GraphNode child = this.graph.get(childID);
            // Reaching a node still on the current path is a back edge. For a->b->a, visiting b
            // finds a still VISITED.
            if (child.mark == Color.VISITED) {
                return true;
            }
            else if (child.mark == Color.UNVISITED) {
                boolean result = visit(child.id);
                if (result == true) {
                    return true;
                }
            }
        }
        // A node is marked finished only after all its children are explored without a cycle.
        // Recursion goes as deep as the longest path.
        node.mark = Color.NOT_PART_OF_A_CYCLE;

        return false;
    }
}
