/*
 * Cell view that renders its cell as a rounded rectangle, labelled with the cell's toString() in
 * 12-point plain Dialog.
 */
package com.gallarel.client.diagram;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

import org.jgraph.JGraph;
import org.jgraph.cellview.JGraphRoundRectView;

public class DecisionView extends JGraphRoundRectView {

  private Object cell;
  private Component comp;
  String content;

  public DecisionView(){
    super();
  }

  public DecisionView(Object cell){
    super(cell);
    this.cell = cell;
  }

  public void setContent(String s){
    content = s;
  }

  /**
   * Requires the superclass renderer to be a JLabel, and requires the cell from the one-argument
   * constructor. With the no-argument constructor, cell stays null and toString() throws.
   */
  public Component getRendererComponent(JGraph graph,
                                        boolean selected, boolean focus,
                                        boolean preview){
    JLabel label = (JLabel)super.getRendererComponent(graph,selected,focus,preview);
    label.setFont(new Font("Dialog", Font.PLAIN, 12));
    label.setText(cell.toString());
    return label;
  }
}
