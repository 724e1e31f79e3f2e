/*
 * Converts a process instance's history, read from ProcessStepDiagramImpl, into a JGraph model of
 * HTML-labelled vertices joined by arrowed edges. createModel adds a start vertex and hands it to
 * recursionAdd, which walks the following activity instances depth first. It adds one vertex per
 * non-parallel activity instance, or one per task of a parallel one, and an edge from the parent
 * vertex to each child. The cells, their attribute maps and the port connections are gathered in
 * shared collections and inserted into the model in a single call at the end. insMap links each
 * activity instance or task to its vertex, so a node reached again is joined by an extra edge but
 * not expanded twice.
 */
package com.gallarel.client.diagram;

import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;
import com.gallarel.engine.foundation.domain.TaskViewVO;
import com.gallarel.form.render.message.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

public class MFJGraph {
   
    /**
     * Line color for every edge. LINE_COLOR is the border color for every vertex.
     */
    private static final Color EDGE_COLOR = Color.decode("#5b5b5b");
    public static final Color LINE_COLOR = Color.decode("#098458");
    /**
     * Maps ActivityInstanceVO and TaskViewVO objects to their vertices, matched by their equals
     * and hashCode. It spans the whole object's lifetime.
     */
    HashMap insMap = new HashMap();
    DefaultGraphModel model;
    ProcessStepDiagramImpl instance;
    public MFJGraph(ProcessStepDiagramImpl dataModel) {
        instance = dataModel;
        // The model is built eagerly, so getModel can return it straight after construction.
        createModel();
    }

    public GraphModel getModel() {
        return model;
    }

    public GraphModel createModel() {
        model = new DefaultGraphModel();
        ArrayList cells = new ArrayList();
        ConnectionSet cs = new ConnectionSet();
        // Maps each cell to the attribute map that carries its bounds, colors and borders. insert
        // applies these maps.
        Hashtable attributes = new Hashtable();
               
        ActivityInstanceVO startActIns = instance.getStartActIns();
        DefaultGraphCell firstCell;
        // Without a start activity instance, an empty model with no roots is inserted, and
        // JFlowGraph then writes no image.
        if(startActIns!=null){
        	// The start vertex is colored as completed by passing ActivityInsStatus._COMPLETED.
        	firstCell = createVertex("<html><center><font color=\"#01479c\" size=\"4\"><b>"+Messages.getResourceString("开始")+"</b></font><br></center></html>", attributes, cells, ActivityInsStatus._COMPLETED);
        	// The top level passes an empty executor. Parallel branches later pass a task's user
        	// id instead.
        	recursionAdd(startActIns, "", firstCell, cells, attributes, cs);
        }
        // Edges were connected to ports that are children of vertices already in the list, so one
        // insert with the ConnectionSet wires the whole graph.
        model.insert(cells.toArray(), attributes, cs, null, null);
        return model;
    }

    /**
     * Each call adds the successors of startActIns below parentCell. The shared cells, attributes
     * and cs collections collect everything for the single insert in createModel.
     */
    public void recursionAdd(ActivityInstanceVO startActIns, String executor, DefaultGraphCell parentCell, ArrayList cells, Hashtable attributes, ConnectionSet cs) {
        String cellText="";
        // The lookup receives null, the instance id and the executor as given. The result must be
        // non-null, because it is iterated directly.
        List followingActInses = instance.getFollowingActInses(null, startActIns.getAiid(), executor);
        SimpleDateFormat df = null;
       
        // Formats receive and completion times as year-month-day and 24-hour hour:minute.
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        
        Iterator iter = followingActInses.iterator();
        while (iter.hasNext()) {
            ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
            List tasks = actIns.getTaskList();
            
            boolean isFirstItem;
            isFirstItem = true;
            
            int status = actIns.getStatus().getValue();

            //是串行还是并行
            boolean isMultiExecutors = false;

            // Per-task vertices are used only when the instance is parallel and has tasks. A
            // parallel instance with no tasks falls to the else branch and gets one vertex.
            if( (tasks.size() > 0) && (actIns.isParallelItem()) ){
                isMultiExecutors = true;
            }

            if (isMultiExecutors && tasks.size() > 0) {
                //并行,多人执行
                
                Iterator taskIter = tasks.iterator();
                while (taskIter.hasNext()) {
                    TaskViewVO task = (TaskViewVO) taskIter.next();
                    int taskStatus = task.getStatus().getValue();
                    
                    DefaultGraphCell childCell = getNode(task);//这个是用于递归的
                    // Marks whether this task's vertex is new. Only new vertices may be expanded
                    // further.
                    isFirstItem = childCell == null;
                    if (childCell == null) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("<html>");
                        sb.append("<table width=100%><tr><td height=5 align=center >" + "<font color=\"#01479c\"  size=\"4\"><b>");
                        sb.append(task.getTaskName());
                        sb.append("</b></font></td></tr></table><font color=\"#165b84\">" + Messages.getResourceString("matrix.process.state") + "：");
                        // A terminated task shows the same state text as a completed one.
                        if (taskStatus == TaskStatus._COMPLETED) {
                            sb.append(Messages.getResourceString("已完成") + "</font>");
                        } else if (taskStatus == TaskStatus._CLAIMED) {
                             sb.append(Messages.getResourceString("处理中"));
                        } else if(taskStatus == TaskStatus._TERMINATED){
                        	sb.append(Messages.getResourceString("已完成"));
                        }else{
                            sb.append(Messages.getResourceString("待处理"));
                        }
                        sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("matrix.process.carryOut") + "：");//执行人
                        sb.append(task.getUserName());
                        sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("接收时间") + "：&nbsp;&nbsp;");
                        if (task.getReceiveTime() != null) {
                            sb.append(df.format(task.getReceiveTime()));
                        }
                        sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("完成时间") + "：&nbsp;&nbsp;");
                        if (task.getCompletedTime() != null) {
                            sb.append(df.format(task.getCompletedTime()));
                        }
                        sb.append("</font></html>");
                        cellText = sb.toString();
                        // Task vertices are colored by TaskStatus, not ActivityInsStatus.
                        childCell = createWorkItemVertex(cellText, attributes, cells, taskStatus);
                        this.putCell(task,childCell);//这个是用于递归的
                    }
                    // The edge is added even for a reused vertex, so several parents can point at
                    // one shared node.
                    createEdge(parentCell, childCell, attributes, cs, cells);
                    //子任务还需要再递归一次，就是节点是子任务了
                    if (isFirstItem && taskStatus != TaskStatus._READY&&taskStatus!=TaskStatus._CLAIMED) {
                    	
                        // Expands only new task vertices whose task is neither READY nor CLAIMED.
                        // It reuses the same activity instance with this task's user id, so
                        // successors hang under each finished task, and a pending or in-progress
                        // task ends its branch.
                        recursionAdd(actIns, task.getUserId(), childCell, cells, attributes, cs);
                    }
                    
                }
            } else {
                //非并行或并行单人待处理
                DefaultGraphCell childCell = getNode(actIns);//这个是用于递归的
                // One vertex represents the whole activity instance, looked up by the instance
                // itself.
                if (childCell == null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("<html>");
                    sb.append("<table  width=100%><tr><td height=5 align=center>" + "<font color=\"#01479c\" size=\"4\"><b>");
                    sb.append(actIns.getActivityName());
                    sb.append("</b></font></td></tr></table><font color=\"#165b84\">" + Messages.getResourceString("matrix.process.state") + "：");
                    // COMPLETED and EXECUTED both count as done, and TERMINATED shows the done
                    // text as well.
                    if (status == ActivityInsStatus._COMPLETED||status == ActivityInsStatus._EXECUTED) {
                        sb.append(Messages.getResourceString("已完成"));
                    } else if (status == ActivityInsStatus._CLAIMED) {
                        sb.append(Messages.getResourceString("处理中"));
                    } else if(status == ActivityInsStatus._TERMINATED){
                    	sb.append(Messages.getResourceString("已完成"));
                    }else{
                        sb.append(Messages.getResourceString("待处理"));
                    }
                    // For a done instance, shows the first task's owner name. It falls back to the
                    // user name, then to an empty string, and treats null, blank and the literal
                    // "null" as missing.
                    if((status==ActivityInsStatus._COMPLETED)||(status==ActivityInsStatus._EXECUTED)){
                    	 sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("matrix.process.carryOut") + "：");//执行人
                         if(tasks.size()==0){
                         	sb.append(Messages.getResourceString("无"));
                         }else {
                         	TaskViewVO task = (TaskViewVO)tasks.get(0);
                         	String executorName = task.getOwnerName();
                         	if(executorName==null || "null".equals(executorName) || executorName.trim().length()==0) executorName = task.getUserName();
                         	if(executorName==null || "null".equals(executorName) || executorName.trim().length()==0) executorName = "";
                         	sb.append(executorName);
                         }
                    }else{
                    		 // For an instance that is not done, shows assignment details. With
                    		 // one task of DEPANDROLE_TYPE it adds both a department line and a
                    		 // role line, while USER_TYPE adds only a user line.
                    		 if(tasks.size()==0){
                             	sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("分派信息")+"："+"&nbsp;&nbsp;");
                             	sb.append(Messages.getResourceString("无"));
                             }else{
                             	if(tasks.size()==1){
                             		TaskViewVO task = (TaskViewVO)tasks.get(0);
                             		int type = task.getType().getValue();
                             		if(type==TaskType.USER_TYPE){
                             			sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("分派人员")+"："+"&nbsp;&nbsp;");
                                         sb.append(task.getUserName());
                             		}
                             		if(type==TaskType.DEPANDROLE_TYPE||type==TaskType.DEP_TYPE){
                             			sb.append("</font><br>" + "<font color=\"#165b84\">" +Messages.getResourceString("分派部门")+"："+"&nbsp;&nbsp;");
                             			 sb.append(task.getDepName());
                             		}
                             		if(type==TaskType.DEPANDROLE_TYPE||type==TaskType.ROLE_TYPE){
                             			sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("分派角色")+"："+"&nbsp;&nbsp;");
                             			 sb.append(task.getRoleName());
                             		}
                             	}else if(tasks.size()>1){
                             		// Lists at most two user names. On the third task the loop
                             		// stops. Because this branch only runs when the status is
                             		// neither COMPLETED nor EXECUTED, the check below always
                             		// holds, and four tasks A, B, C, D render as "A、B...".
                             		int  k = 0;
                             		sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("分派人员")+"："+"&nbsp;&nbsp;");
                                     Iterator taskIter = tasks.iterator();
                                     while (taskIter.hasNext()) {
                                         TaskViewVO task = (TaskViewVO) taskIter.next();
                                         if(k==0){
                                         	sb.append(task.getUserName());
                                         }else if(k==1){
                                         	sb.append("、");
                                         	sb.append(task.getUserName());
                                         }else{
                                         	if(status != ActivityInsStatus._COMPLETED && status != ActivityInsStatus._EXECUTED){
                                         		sb.append("...");
                                         	}
                                         	break;
                                         }
                                         k = k+1;
                                     }
                             	}
                             }
                    }
                    // Times come from the activity instance's started and completed dates, and the
                    // field is left empty when a date is null.
                    sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("接收时间") + "：&nbsp;&nbsp;");
                    if (actIns.getStartedDate() != null) {
                        sb.append(df.format(actIns.getStartedDate()));
                    }
                    sb.append("</font><br>" + "<font color=\"#165b84\">" + Messages.getResourceString("完成时间") + "：&nbsp;&nbsp;");
                    if (actIns.getCompletedDate() != null) {
                        sb.append(df.format(actIns.getCompletedDate()));
                    }
                    sb.append("</font></html>");
                    cellText = sb.toString();
                    childCell = createVertex(cellText, attributes, cells, status);
                    this.putCell(actIns,childCell);//这个是用于递归的
                } else {
                    // A vertex that already exists is linked but not expanded again, which keeps
                    // merged paths as one vertex and keeps cycles from recursing without end.
                    isFirstItem = false;
                }
                createEdge(parentCell, childCell, attributes, cs, cells);
                if (isFirstItem) {
                    recursionAdd(actIns, executor, childCell, cells, attributes, cs);
                }
            }
        }
    }

    /**
     * Each edge gets two new ports, one added to each end cell, so a vertex gains one port per
     * edge it touches. The ports are not added to the cells list themselves.
     */
    private static DefaultEdge createEdge(DefaultGraphCell parentCell, DefaultGraphCell childCell, Hashtable attributes, ConnectionSet cs, List cells) {
        DefaultEdge edge = new DefaultEdge();
        DefaultPort from = new DefaultPort();
        DefaultPort to = new DefaultPort();
        parentCell.add(from);
        childCell.add(to);
        cs.connect(edge, from, to);
        Map map = new Hashtable();
        // Draws a filled technical arrow at the child end, 2 pixels wide, in EDGE_COLOR.
        GraphConstants.setLineEnd(map, GraphConstants.ARROW_TECHNICAL);
        GraphConstants.setEndFill(map, true);
        GraphConstants.setLineColor(map, EDGE_COLOR);
        GraphConstants.setLineWidth(map, 2f);
        attributes.put(edge, map);
        cells.add(edge);
        return edge;
    }

    /**
     * Bounds and the border go into the map passed to insert, while the background and opacity are
     * written to the vertex's own attributes. COMPLETED, EXECUTED and TERMINATED share one color,
     * READY and CLAIMED share another, and any status not tested gets no background.
     */
    public DefaultGraphCell createVertex(String text, Hashtable attributes, List cells, int status) {
        DefaultGraphCell vertex = new DefaultGraphCell(text);
        Map map = new Hashtable();
        GraphConstants.setBounds(map, getBounds(text));
        if (status == ActivityInsStatus._COMPLETED||status == ActivityInsStatus._EXECUTED) {
            Color color = new Color(216, 244, 219);
            GraphConstants.setBackground(vertex.getAttributes(), color);
        } else if (status == ActivityInsStatus._READY||status == ActivityInsStatus._CLAIMED) {
            
            Color color = new Color(244, 204, 204);
            
            GraphConstants.setBackground(vertex.getAttributes(), color);          
        } else if (status == ActivityInsStatus._SUSPENDED) {            
            GraphConstants.setBackground(vertex.getAttributes(), Color.YELLOW);
        } else if (status == ActivityInsStatus._TERMINATED) {            
            Color color = new Color(216, 244, 219);            
            GraphConstants.setBackground(vertex.getAttributes(), color);
        } else if (status == ActivityInsStatus._RUNNING) {            
            GraphConstants.setBackground(vertex.getAttributes(), Color.GRAY);
        }
        GraphConstants.setOpaque(vertex.getAttributes(), true);
        GraphConstants.setBorderColor(map, LINE_COLOR);
        attributes.put(vertex, map);
        cells.add(vertex);
        return vertex;
    }

    /**
     * Same as createVertex but keyed by TaskStatus. TERMINATED is PINK here, and there is no
     * RUNNING case.
     */
    public DefaultGraphCell createWorkItemVertex(String text, Hashtable attributes, List cells, int status) {
        DefaultGraphCell vertex = new DefaultGraphCell(text);
        Map map = new Hashtable();
        GraphConstants.setBounds(map, getBounds(text));
        if (status == TaskStatus._COMPLETED) {
            Color color = new Color(216, 244, 219);
            GraphConstants.setBackground(vertex.getAttributes(), color);
        } else if (status == TaskStatus._READY || status == TaskStatus._CLAIMED) {
            Color color = new Color(244, 204, 204);
            GraphConstants.setBackground(vertex.getAttributes(), color);
        } else if (status == TaskStatus._SUSPENDED) {
            GraphConstants.setBackground(vertex.getAttributes(), Color.YELLOW);
        } else if (status == TaskStatus._TERMINATED) {
            GraphConstants.setBackground(vertex.getAttributes(), Color.PINK);
        }
        GraphConstants.setOpaque(vertex.getAttributes(), true);
        GraphConstants.setBorderColor(map, LINE_COLOR);
        attributes.put(vertex, map);
        cells.add(vertex);
        return vertex;
    }
    /**
     * Ignores the text. Every vertex is 210 by 110 at the origin, and the Sugiyama layout in
     * JFlowGraph positions them later.
     */
    public Rectangle2D getBounds(String text) {
        Dimension size = new Dimension(210, 110);
        return new Rectangle(size);
    }
    
    public DefaultGraphCell getNode(Object value){        
        // Returns null for an object not yet drawn, which recursionAdd treats as the signal to
        // create a vertex.
        return (DefaultGraphCell)insMap.get(value);
    }
    
    public void putCell(Object value,DefaultGraphCell childCell){
        insMap.put(value,childCell);
    }
}
