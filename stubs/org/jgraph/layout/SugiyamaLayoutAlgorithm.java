/*
 * Stand-in for org.jgraph.layout.SugiyamaLayoutAlgorithm of the old JGraph layout add-on, which no
 * published jgraph artifact ships. The layered (Sugiyama) layout is handed on to
 * com.jgraph.layout.hierarchical.JGraphHierarchicalLayout of jgraph 5.13.
 */
package org.jgraph.layout;

import java.util.Map;

import org.jgraph.JGraph;

import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;

public class SugiyamaLayoutAlgorithm extends JGraphLayoutAlgorithm {

    public void run(JGraph graph, Object[] cells) {
        // the hierarchical layout finds the roots of the cells itself
        JGraphFacade facade = new JGraphFacade(graph);
        new JGraphHierarchicalLayout().run(facade);
        Map nested = facade.createNestedMap(true, true);
        graph.getGraphLayoutCache().edit(nested);
    }
}
