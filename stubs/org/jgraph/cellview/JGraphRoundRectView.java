/*
 * Stand-in for org.jgraph.cellview.JGraphRoundRectView of the old JGraph cell view add-on, which no
 * published jgraph artifact ships: a vertex view of jgraph 5.13 drawn as a rounded rectangle.
 */
package org.jgraph.cellview;

import java.awt.Color;
import java.awt.Graphics;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class JGraphRoundRectView extends VertexView {

    public static transient RoundRectRenderer renderer = new RoundRectRenderer();

    public JGraphRoundRectView() {
        super();
    }

    public JGraphRoundRectView(Object cell) {
        super(cell);
    }

    public CellViewRenderer getRenderer() {
        return renderer;
    }

    /**
     * Fills and outlines a rounded rectangle instead of the plain rectangle of VertexRenderer.
     */
    public static class RoundRectRenderer extends VertexRenderer {
        public void paint(Graphics g) {
            int w = getWidth() - 1;
            int h = getHeight() - 1;
            int arc = Math.min(w, h) / 4;
            boolean opaque = isOpaque();
            if (opaque) {
                g.setColor(getBackground());
                g.fillRoundRect(0, 0, w, h, arc, arc);
            }
            setOpaque(false);
            setBorder(null);
            super.paint(g);
            setOpaque(opaque);
            Color line = bordercolor != null ? bordercolor : getForeground();
            g.setColor(line);
            g.drawRoundRect(0, 0, w, h, arc, arc);
        }
    }
}
