/*
 * Stand-in for org.jgraph.layout.JGraphLayoutAlgorithm of the old JGraph layout add-on, which no
 * published jgraph artifact ships. A layout algorithm places the given cells of a graph; the work
 * is handed on to the layouts of com.jgraph.layout (jgraph 5.13).
 */
package org.jgraph.layout;

import org.jgraph.JGraph;

public abstract class JGraphLayoutAlgorithm {

    /**
     * Places the cells of the graph; cells are the ones to lay out.
     */
    public abstract void run(JGraph graph, Object[] cells);

    /**
     * Runs the layout on the cells of the graph and applies the new positions to its view.
     */
    public static void applyLayout(JGraph graph, JGraphLayoutAlgorithm layout, Object[] cells) {
        layout.run(graph, cells);
    }
}
