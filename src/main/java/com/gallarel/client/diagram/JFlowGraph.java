/*
 * Builds a Swing JGraph for a process-step diagram and renders it as a JPEG image, or shows it in
 * a window. The constructor gets a DefaultGraphModel from MFJGraph and wraps it in a layout cache
 * whose NodeViewFactory creates one cached DecisionView per vertex. It then applies a Sugiyama
 * layout and sizes the component to the result. Tooltips come from the inner JMyGraph.
 * writeJpegFile, writeJpeg and getJPGBytes all render the same graph field against one shared
 * background color, and all write nothing when the model has no roots.
 */
package com.gallarel.client.diagram;

import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.JGraph;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.VertexView;
import org.jgraph.layout.JGraphLayoutAlgorithm;
import org.jgraph.layout.SugiyamaLayoutAlgorithm;

/**
 * <p>Title:工作流程图对象</p>
 */
public class JFlowGraph {
    /**
     * Assigned once in the constructor. Every rendering and display method reads it, so it must
     * not be replaced after the layout has run.
     */
    public JGraph graph;
    ProcessStepDiagramImpl instace;

    /**
     * Builds the model from the diagram, wraps it in a layout cache that creates vertex views
     * through NodeViewFactory, then lays it out. The order matters: the graph must exist before
     * applySugiyamaLayout can place its cells.
     */
    public JFlowGraph(ProcessStepDiagramImpl dmodel) {
        instace = dmodel;
        //创建数据模型
        GraphModel gmodel = (new MFJGraph(instace)).getModel();
        //创建缓存，先模型，再视图工厂
        GraphLayoutCache layout = new GraphLayoutCache(gmodel, new NodeViewFactory());
        //根据缓存建立JGraph
        graph = new JMyGraph(layout);
        // Swing only calls JMyGraph.getToolTipText for components registered with the shared
        // ToolTipManager, so without this call no hover text would appear.
        ToolTipManager.sharedInstance().registerComponent(graph);
        graph.setGridVisible(false);
        graph.setGridSize(25); //25个像素点
        graph.setGridMode(JGraph.CROSS_GRID_MODE); //设置网格模式
        graph.setBorder(BorderFactory.createEmptyBorder());
        //自定义布局
        applySugiyamaLayout();
        // Runs after applySugiyamaLayout so the preferred size reflects the laid-out cell positions.
        graph.setSize(graph.getPreferredSize());
    }


    /**
     * 自定义JGraph
     */
    public class JMyGraph extends JGraph {
        public JMyGraph(GraphLayoutCache layout) {
            super(layout);
        }

        /**
         * 重写工具栏提示
         */
        public String getToolTipText(MouseEvent event) {
            // Returning null tells Swing to show no tooltip, both here and when no cell lies under
            // the mouse.
            if (event != null) {
                Object cell = getFirstCellForLocation(event.getX(),event.getY());
                if (cell != null) {
                    String cellText = convertValueToString(cell);
                    String tipText = "<html>";
                    // A cell with empty text still gets a tooltip, the bare string
                    // "<html></html>", because only a missing cell returns null.
                    if (cellText != null && cellText.length() > 0) {
                        tipText += cellText + "<br>提示信息（待完善）<br>可以有很多行，可以显示比较详细的信息";
                    }
                    //在实际使用时，如果需要在鼠标悬浮提示时显示跟Cell相关的其他属性，
                    //可以直接使用一个Map或一个Vo对象保存，在这里获取并显示即可

                    tipText += "</html>";
                    return tipText;
                }
            }
            return null;
        }
    }

    public void writeJpegFile(File file) throws Exception {
        // With zero roots the method returns quietly and the file is neither created nor touched.
        if (graph.getModel().getRootCount() > 0) {
            try {
                // Inset 0 crops the image tightly to the laid-out cells, with no margin.
                BufferedImage img = graph.getImage(DEFAULT_BG_COLOR, 0);
                ImageIO.write(img, "jpg", file);
                img.flush();
            } catch (Throwable t) {
                // Any Throwable, including Errors, is wrapped in a checked Exception whose message
                // keeps the cause's message.
                throw new Exception("生成jpeg文件出错!" + t.getMessage(), t);
            }
        }
    }

    public void outCell() {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new JScrollPane(graph));
        // pack sizes the window to the scroll pane's preferred size, which the constructor already
        // set from the laid-out graph.
        frame.pack();
        frame.setVisible(true);
    }
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Background for every rendered image. Both JPEG writers pass it to getImage.
     */
    private static final Color DEFAULT_BG_COLOR = Color.decode("#FFFFFF");

    /**
     * Writes nothing when the model has no roots, so the caller gets an empty stream.
     * The JPEG compression quality runs from 0 to 1, and 1 is the highest.
     */
    public void writeJpeg(OutputStream out) throws Exception {
        if (graph.getModel().getRootCount() > 0) {
            try {
                // Takes the first registered JPEG writer. If none is registered, next() throws
                // NoSuchElementException, which the outer catch wraps.
                ImageWriter jpegimageencoder = ImageIO.getImageWritersByFormatName("jpg").next();
                BufferedImage img = graph.getImage(DEFAULT_BG_COLOR, 0);
                ImageWriteParam jpegencodeparam = jpegimageencoder.getDefaultWriteParam();
                // setCompressionQuality throws IllegalStateException unless the mode is
                // MODE_EXPLICIT, so this line must come first.
                jpegencodeparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                jpegencodeparam.setCompressionQuality(1f);
                // ImageIO returns null when no stream can wrap the target, which is why the
                // finally block checks ios before closing it.
                ImageOutputStream ios = ImageIO.createImageOutputStream(out);
                try {
                    jpegimageencoder.setOutput(ios);
                    // Writes the single image with no stream metadata, no image metadata and no
                    // thumbnails.
                    jpegimageencoder.write(null, new IIOImage(img, null, null), jpegencodeparam);
                } finally {
                    try {
                        if (ios != null) {
                            ios.close();
                        }
                    } finally {
                        // The nested finally releases the writer even when closing the stream
                        // throws.
                        jpegimageencoder.dispose();
                    }
                }
                img.flush();
                // Closing the ImageOutputStream does not close the caller's stream, so it is
                // flushed here and the caller still owns it.
                out.flush();
            } catch (Throwable t) {
                throw new Exception("写jpeg输出流出错!" + t.getMessage(), t);
            }
        }
    }

    private void applySugiyamaLayout() {
        JGraphLayoutAlgorithm layout = new SugiyamaLayoutAlgorithm();
        // Repositions every root cell into layers. It runs from the constructor before the
        // component is sized, so the image bounds match the layout.
        JGraphLayoutAlgorithm.applyLayout(graph, layout, graph.getRoots());
    }

    /**
     * Exceptions are printed and swallowed, so the caller gets whatever reached the buffer: an
     * empty array for a model with no roots or an early failure.
     */
    public byte[] getJPGBytes() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            writeJpeg(bout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bout.toByteArray();
    }

    /**
     * Inner class, so it can delegate view creation to the outer getVertexView.
     */
    public class NodeViewFactory extends DefaultCellViewFactory {
        /**
         * Keyed by cell object. A view is never stored as null, so each cell's view is built at
         * most once per factory.
         */
        HashMap cache = new HashMap();

        protected VertexView createVertexView(Object cell) {
            if (cache.get(cell) == null) {
                VertexView view = getVertexView(cell);
                cache.put(cell, view);
            }
            return (VertexView) cache.get(cell);
        }
    }

    public static void main(String[] args) {

    }

    /**
     * Creates a fresh DecisionView on each call. Reuse comes only from the NodeViewFactory cache.
     */
    public VertexView getVertexView(Object cell) {
        return new DecisionView(cell);
    }


}
