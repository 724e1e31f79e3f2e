/*
 * Renders a block template diagram into an in-memory RGB image and writes that image out as JPEG.
 * Callers fill the activity map, the transition map and the swimlane list through the setters,
 * then call drawMonitor. drawMonitor sizes the canvas from node positions and route points, paints
 * a background, draws connectors, node icons with their names, swimlanes and a time stamp. It also
 * records clickable rectangles for block and subflow nodes in the action list. All drawing helpers
 * share the G2D and bimg fields that drawMonitor creates, so getGraphics, writeAsJPG and
 * addTimeStamp depend on drawMonitor having run first.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.MFException;
import com.gallarel.api.diagram.BlockTmplDiagram;
import com.gallarel.api.diagram.ProcessTmplDiagram;
import com.gallarel.api.template.activity.ActivityType;
import com.gallarel.api.template.activity.ImplementationType;
import com.gallarel.api.template.activity.RouteType;
import com.gallarel.api.template.process.ActionRect;
import com.gallarel.client.diagram.CustomFlowDiagramHelper;
import com.gallarel.engine.service.helper.ImageUtils;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Transition;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlockTmplDiagramImpl implements Serializable, BlockTmplDiagram{
	
	private String ptid;
	/**
	 * Swimlane objects drawn after the nodes; the constructor starts it empty and setSwimlines
	 * replaces it with the caller's list.
	 */
	private List swimnlines;
	/**
	 * Graphics of bimg, shared by every draw helper; both stay null until drawMonitor creates
	 * them, and each drawMonitor call replaces both.
	 */
	private Graphics2D G2D = null;
	private BufferedImage bimg = null;
	/**
	 * Font for node names and connector labels; the time stamp uses its own 9 pt font.
	 */
	private Font AINameFont = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * Stores the list itself; drawSwimLines copies it before sorting, so the caller's order is
	 * kept.
	 */
	public void setSwimlines(List value)
	{
		swimnlines = value;
	}
	@Override
	public ProcessTmplDiagram getProcessTmplDiagram() {
		return null;
	}
	public String getPtid() {
		return ptid;
	}
	public void setPtid(String ptid) {
		this.ptid = ptid;
	}
    /**
     * Starts with empty collections so drawMonitor can run before any setter, and then draws an
     * empty 100 x 100 canvas.
     */
    public  BlockTmplDiagramImpl() {
        this.swimnlines = new ArrayList();
        this.transitions = new HashMap();
        this.activityTmpls = new HashMap();
    }
    
    /**
     * Writes the current date and time, to the second, right-aligned at the top of the image. It
     * reads bimg and G2D, so it only works after drawMonitor has created them; drawMonitor calls
     * it last so the stamp is painted over everything else.
     */
    public void addTimeStamp() {
        // 日期格式.到秒
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = dateFormat.format(new Date());
        G2D.setColor(Color.black);
        G2D.setFont(new Font("Dialog",Font.PLAIN,9));

        FontRenderContext renderContext = G2D.getFontRenderContext();
        Rectangle2D textBounds = G2D.getFont().getStringBounds(timeStamp, renderContext);
        // The text ends 2 px from the right edge with its baseline at y = 10; for a 305 px wide
        // image and a 90 px wide stamp it starts at x = 213.
        G2D.drawString(timeStamp,(int)(bimg.getWidth()-2-textBounds.getWidth()),10);
    }

    /** The zoom.*/
    private static final double ZOOM = 0.3;

    /** The width_corr.*/
    private static final int WIDTH_CORR = 150;

    /** The height_corr.*/
    private static final int HEIGHT_CORR = 120;

    /** The coord ceiling.*/
    private static final long MAX_COO = 20000L;

    /** The default length arrow.*/
    private static final int LENGTH_ARROW = 15;

    /** The default width_arrow.*/
    private static final int WIDTH_ARROW = 10;

    /** The default ring width.*/
    private static final int DEFAULT_RING_WIDTH = 8;

    /** The default ring length.*/
    private static final int DEFAULT_RING_LENGTH = 30;

    /** The control_action width.*/
    private static final int CONTROL_ACTION_WIDTH = 10;
    
    /**
     * Scales a coordinate by ZOOM, moves it to the origin and centers it
     * on the given size.
     *
     * @param value the coordinate
     * @param size the size to center on
     * @param origin the origin
     *
     * @return the coordinate adjusted 
     */
    private int calculateCoord(int value, int size, int origin) {
        // size / 2 is integer division, and the + 0.5 rounds before the cast. Example: value 100,
        // size 64, origin 10 gives 30 + 10 - 32 + 0.5 = 8.5, so 8.
        return (int) ((value * ZOOM) + origin - size / 2 + 0.5);
    }
    
    /**
     * Draws a filled arrow head at (x, y), oriented along (dx, dy).
     *
     * @param x the x position of the tip
     * @param y the y position of the tip
     * @param dx the x direction
     * @param dy the y direction
     */
    private void drawArrow(int x, int y, int dx, int dy) {
        // The triangle has its tip at (x, y) and its base WIDTH_ARROW px away along (dx, dy), with
        // a half-width of WIDTH_ARROW / 2.5 = 4 px on each side, perpendicular to that direction.
        int[] arrowX = new int[3];
        int[] arrowY = new int[3];

        double length = Math.sqrt(dx * dx + dy * dy);

        if (length > 0.0) {
            int lY = (int) (((double) WIDTH_ARROW / length * dy) + 0.5);
            int lX = (int) (((double) WIDTH_ARROW / length * dx) + 0.5);
            // lU and lV form the perpendicular: lU comes from dx and lV from dy. Example dx = 10,
            // dy = 0: lX = 10, lY = 0, lU = -4, lV = 0, so the corners are (x, y), (x + 10, y - 4)
            // and (x + 10, y + 4). A zero direction draws nothing.
            int lU = -(int) (((WIDTH_ARROW / 2.5) / length * (dx)) + 0.5);
            int lV = (int) (((WIDTH_ARROW / 2.5) / length * (dy)) + 0.5);
            arrowX[0] = x;
            arrowY[0] = y;
            arrowX[1] = x + lX + lV;
            arrowY[1] = y + lY + lU;
            arrowX[2] = x + lX - lV;
            arrowY[2] = y + lY - lU;
            G2D.fillPolygon(arrowX, arrowY, 3);
        }
    }

    /**
     * Draws a connector through the given points. The last x and y values
     * are the offsets applied at the start and end of the connector; the
     * arrow is drawn at the end. A null or blank name draws no label.
     *
     * @param x the x coordinates
     * @param y the y coordinates
     * @param theTransition the label of the connector
     *
     * @throws MFException on drawing failure
     */
    private void drawConnector(int[] x, int[] y, String theTransition)
                        throws MFException {
        // x and y hold the route points followed by one offset slot each, so n + 1 entries give n
        // points and n - 1 segments. Fewer than two points draws nothing. drawMonitor leaves the
        // offset slot at 0, so the ends are not shortened for its connectors.
        if (x.length<=2){
        	return;
        }
        // Four slots per segment: for example x.length 4 means 2 segments and 8 slots. They hold
        // the corners of a band CONTROL_ACTION_WIDTH px wide around the route, with one side
        // filled from the front and the other from the back.
        int[] cordX=new int[((x.length-1)*2-2)*2];
        int[] cordY=new int[((x.length-1)*2-2)*2];
        int maxX=0;
        int minX=0;
        int maxY=0;
        int minY=0;
        int iName =0;
        // Each pass draws the segment from point i to point i + 1; only the first segment's start
        // and the last segment's end are moved by the offsets.
        for (int i = 0; i < x.length - 2; i++) {
            iName ++;
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            int x1x2 = 0;
            int y1y2 = 0;
            x1x2 = 0;
            y1y2 = 0;
            boolean topDown = false;
            boolean leftRight = true;
            // topDown means the next point is higher on screen; leftRight means the next point is
            // not to the right.
            if ((y[i] - y[i + 1]) > 0) {
                topDown = true;
            }

            if ((x[i] - x[i + 1]) < 0) {
                leftRight = false;
            }

            if ((y[i] - y[i + 1])!= 0) {
                    // x1x2 is how far x changes along the segment when y moves by the x offset,
                    // and y1y2 is the reverse; the division is integer division before the + 0.5.
                    // Example: offset 10 in both slots and a segment from (100, 100) to (80, 60)
                    // give 10 * 20 / 40 = 5.
                    x1x2 = (int) (((x[x.length - 1] * ((x[i] -x[i + 1])) /
                        (y[i] - y[i + 1])) + 0.5));
            }
            if ((x[i] -x[i + 1])!= 0) {
                y1y2 =(int) (((y[y.length - 1] * ((y[i] -y[i + 1])) /
                        (x[i] - x[i + 1])) + 0.5));
            }

            // The start is moved toward the next point: by the y offset vertically if the matching
            // x shift stays within the x offset, otherwise by the x offset horizontally. In the
            // example above topDown holds, so the start becomes (95, 90).
            if (i == 0) {
                if ((x1x2 <= x[x.length - 1]) && (x1x2 >= -x[x.length - 1])) {
                    if (topDown) {
                        x1 = (x[i] -x1x2);
                        y1 = (y[i] - y[y.length - 1]);
                    } else {
                        x1 = (x[i] + x1x2);
                        y1 = (y[i] + y[y.length - 1]);
                    }
                } else {
                    if ((y1y2 <= y[y.length - 1]) &&
                            (y1y2 >= -y[y.length - 1])) {
                        if (leftRight) {
                            x1 = (x[i] - x[x.length - 1]);
                            y1 = (y[i] - y1y2);
                        } else {
                            x1 = (x[i] + x[x.length - 1]);
                            y1 = (y[i] + y1y2);
                        }
                    } else {
                        // Reached only when neither shift fits inside its offset; with zero
                        // offsets x1x2 is 0, so the first test passes.
                        throw new InternalError(
                                "Error in ProcessMonitor.drawConnector(int[],int[])");
                    }
                }
                // Axis-aligned segments replace the slope result with a plain shift of the x or y
                // offset toward the next point.
                if ((y[i] - y[i + 1])== 0) {//horizontal
                    if ((x[i] - x[i + 1])> 0) {
                        x1 = (x[i] -x[x.length - 1]);
                        y1 = (y[i]);
                    } else {
                        x1 = (x[i] + x[x.length - 1]);
                        y1 = (y[i]);
                    }
                }
                if ((x[i] - x[i + 1])== 0) {//vertical
                	if (( y[i] - y[i + 1] ) > 0) {
                        x1 = (x[i]);
                        y1 = (y[i] -y[y.length - 1]);
                    } else {
                        x1 = (x[i]);
                        y1 = (y[i] + y[y.length - 1]);
                    }
                }
            } else {
                // Points inside the route are used as they are.
                x1 = x[i];
                y1 = y[i];
            }

            // The same rules, mirrored, pull the end of the last segment back toward the previous
            // point; with a single segment, both the first and the last branch apply to it.
            if (i == (x.length - 3)) {
                if ((x1x2 <= x[x.length - 1]) && (x1x2 >= -x[x.length - 1])) {
                    if (topDown) {
                        x2 = (x[i + 1] + x1x2);
                        y2 = (y[i + 1] +y[y.length - 1]);
                    } else {
                        x2 = (x[i + 1] - x1x2);
                        y2 = (y[i + 1] - y[y.length - 1]);
                    }
                } else {
                    if ((y1y2 <= y[y.length - 1]) &&
                            (y1y2 >= -y[y.length - 1])) {
                        if (leftRight) {
                            x2 = (x[i + 1] + x[x.length - 1]);
                            y2 = (y[i + 1] + y1y2);
                        } else {
                            x2 = (x[i + 1] - x[x.length - 1]);
                            y2 = (y[i + 1] - y1y2);
                        }
                    } else {
                        throw new InternalError(
                                "Error in ProcessMonitor.drawConnector(int[],int[])");
                    }
                }
                if ((y[i] - y[i + 1]) == 0) {//horizontal
                    if ((x[i] - x[i + 1])> 0) {
                        x2 = (x[i + 1] +x[x.length - 1]);
                        y2 = (y[i +1]);
                    } else {
                        x2 = (x[i + 1] -x[x.length - 1]);
                        y2 = (y[i +1]);
                    }
                }
                if ((x[i] - x[i + 1]) == 0) { //vertical
                    if (( y[i] - y[i + 1]) > 0) {
                        x2 = (x[i + 1]);
                        y2 = (y[i + 1]+ y[y.length - 1]);
                    } else {
                        x2 = (x[i + 1]);
                        y2 = (y[i + 1] -y[y.length - 1]);
                    }
                }
                // The direction points from the end back to the previous point, so drawArrow puts
                // the base behind the tip and the arrow points along the route.
                drawArrow(x2, y2, (x[i] - x[i + 1]),
                    (y[i] - y[i + 1]));
            } else {
                x2 = x[i + 1];
                y2 = y[i + 1];
            }

            int x1x2a = x[i] - x[i + 1];
            int y1y2a = y[i] - y[i + 1];
            double length = Math.sqrt((x1x2a * x1x2a) +
                    (y1y2a * y1y2a));

            if (length != 0.0) {
                // dx and dy are the perpendicular to the segment, scaled to half of
                // CONTROL_ACTION_WIDTH, 5 px; a zero-length segment leaves its band slots at 0.
                int dx = -(int) (((double) CONTROL_ACTION_WIDTH / 2 / length * y1y2a) +
                        0.5);
                int dy = (int) (((double) CONTROL_ACTION_WIDTH / 2 / length * x1x2a) +
                        0.5);
                cordX[i*2] = x1+dx;
                cordX[cordX.length-1-i*2]=x1-dx;
                cordY[i*2] = y1+dy;
                cordY[cordX.length-1-i*2]=y1-dy;
                cordX[i*2+1] = x2+dx;
                cordX[cordX.length-2-i*2]=x2-dx;
                cordY[i*2+1] = y2+dy;
                cordY[cordX.length-2-i*2]=y2-dy;
            }
            G2D.drawLine(x1, y1, x2, y2);
            // Picks the segment that carries the label: the only one for one segment, the second
            // for two or three segments, the third for four or more. Its bounding box stays in
            // minX, maxX, minY and maxY after the loop.
            if (
            		((x.length ==5) && (iName == 2) ) 
            		|| ((x.length == 3))
            		|| ((x.length == 4) && (iName == 2) )
            		|| ((x.length  >= 6) && (iName == 3) )
            ){
                minX = Math.min(x1,x2);
                maxX = Math.max(x2,x1);
                minY = Math.min(y1,y2);
                maxY = Math.max(y1,y2);
            }
        }
       //draw name
        if ((theTransition != null) && (theTransition.trim().length() > 0)) {
            // The label is centered horizontally on that box, and its baseline sits half a text
            // height above the box's middle. Example: segment (100, 50) to (200, 50) and text 40 x
            // 14 give x = 100 + 50 - 20 + 0.5 = 130 and baseline y = 50 - 7 = 43.
            G2D.setColor(Color.black);
            G2D.setFont(this.AINameFont);
            FontRenderContext renderContext = G2D.getFontRenderContext();
            Rectangle2D textBounds = G2D.getFont().getStringBounds(theTransition, renderContext);
            //位置计算
            G2D.drawString(theTransition,
            			   (int) (minX + ((maxX - minX) / 2) -
                                   (textBounds.getWidth() / 2) + 0.5),
                           (int) (minY + ((maxY -minY) / 2) -
                                   (textBounds.getHeight() / 2 )));
        }
    }
    
    // draws a default image
    private Graphics drawDefaultImage(Graphics g, int shapesType) {
        // Paints one of three built-in icons in a 32 x 32 area on g, chosen by shapesType 1, 2 or
        // 3; any other value leaves g unchanged. g is returned with the last color and font set on
        // it.
        switch (shapesType) {
        case 1:
            g.drawRect(0, 6, 31, 22);
            g.setColor(Color.cyan);
            g.fillRect(1, 7, 30, 21);
            g.setColor(Color.white);
            g.setFont(new Font("Dialog", Font.BOLD, 16));
            g.drawString(">>", 8, 23);
            break;
        case 2:
            g.drawRect(0, 12, 31, 16);
            g.setColor(new Color(50, 155, 50));
            g.fillRect(0, 6, 32, 7);
            break;
        case 3:
        	g.drawRect(5, 11, 16, 16);
            int [] x= {5,11,27,21};
            int [] y={11,5,5,11};
            g.drawPolygon(x,y,4);
            x[0] = 21; x[1] = 27; x[2] = 27; x[3] = 21;
            y[0] = 11; y[1] = 5; y[2] = 21; y[3] = 27;
            g.drawPolygon(x,y,4);
            g.setColor(Color.cyan);
            g.fillRect(6,12,15,15);
            g.setColor(new Color(0,134,132));
            x[0] = 5; x[1] = 11; x[2] = 26; x[3] = 20;
            y[0] = 11; y[1] = 6; y[2] = 6; y[3] = 11;
            g.fillPolygon(x,y,4);
            x[0] = 22; x[1] = 27; x[2] = 27; x[3] = 22;
            y[0] = 11; y[1] = 5; y[2] = 20; y[3] = 26;
            g.fillPolygon(x,y,4);
            break;
        default:
            break;
        }

        return g;
    }
    
    private static final String MonitorBackground = null;
	@Override
	public void drawMonitor() throws MFException {
        // Rebuilt on every call, so rectangles from an earlier draw never remain.
        actionList.clear();
        String webPath = "resource/images/flow";
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // The background is looked up first without and then with a leading slash; isNeedPrefix
        // records that the slash form was needed, so the icon paths below use it too.
        URL bgUrl = classLoader.getResource(webPath + "/home_bg.JPG");
        boolean isNeedPrefix = false;
        if (bgUrl == null) {
            bgUrl = classLoader.getResource("/" + webPath + "/home_bg.JPG");
            isNeedPrefix = true;
        }
        // The bounds start inverted so the first node or point sets them. With no nodes and no
        // points they are reset to 0 below, so an empty canvas is drawn.
        long minX = MAX_COO;
        long maxX = -MAX_COO;
        long minY = MAX_COO;
        long maxY = -MAX_COO;

        // Every node widens the bounds by its position plus 5 px. This must happen before the
        // image is created, because the image is sized from the bounds.
        if (activityTmpls.size() != 0) {
        	BufferedImage tmpImage = new BufferedImage(32, 32,
								   BufferedImage.TYPE_INT_RGB);
        	Graphics2D tmpGraphics = (Graphics2D)tmpImage.getGraphics();
            tmpGraphics.setFont(this.AINameFont);
            tmpGraphics.setColor(Color.white);
        	tmpGraphics.getFontMetrics(this.AINameFont);

            Iterator iter = activityTmpls.keySet().iterator();
            while (iter.hasNext()){
            	String key = (String)iter.next();
                ActivityTmplVO actIns = (ActivityTmplVO) activityTmpls.get(key);
                long nodeX =  actIns.getXPOS()  + 5;
                long nodeY =  actIns.getYPOS()  + 5;
                if (nodeX > maxX )
                	maxX = nodeX;
                if (nodeX < minX )
                	minX = nodeX;
                if (nodeY > maxY )
                	maxY = nodeY;
                if (nodeY < minY )
                	minY = nodeY;
            }
        }
        //重要
        //计算过程和绘图过程有顺序要求

        if (transitions.size() != 0) {
            Iterator iter = transitions.keySet().iterator();
            while (iter.hasNext()){
            	String key = (String)iter.next();
                Transition transition = (Transition) transitions.get(key);
                // Transitions whose source node is not in activityTmpls are left out of the
                // bounds, matching the drawing loop below.
                if(!activityTmpls.containsKey(transition.getFromTID()))
                {
                	continue;
                }
                List points = transition.getPoints();
                Iterator iter1 = points.iterator();
                while (iter1.hasNext()){
                	Position point = (Position)iter1.next();
                    // Route points widen the bounds too. Because the minimum checks are in else
                    // branches, a point that sets a new maximum does not also update the minimum.
                    long pointX = (int)(point.getX() + 0.5);
                    long pointY = (int)(point.getY() + 0.5);
                    if (pointX > maxX )
                    	maxX = pointX;
                    else if (pointX < minX )
                    	minX = pointX;
                    if (pointY > maxY)
                    	maxY = pointY;
                    else if (pointY < minY )
                    	minY = pointY;
                }
            }
        }
        
        if (maxX == -MAX_COO) {
            minX = 0;
            maxX = 0;
        }
        if (maxY == -MAX_COO) {
            minY = 0;
            maxY = 0;
        }
        // The canvas starts at 0 and reaches 100 px past the largest x and y; the minima do not
        // shrink it. Example: one node at (200, 150) gives bounds 205 and 155 and a 305 x 255
        // image.
        int width =  (int) ( maxX + 100);
        int height =  (int) ( maxY + 100);
        // originX and originY are used only in calculateCoord calls. For the single node above,
        // originX = -205 + 152 + 0.5, truncated to -52, and originY = 155 + 127 + 0.5, truncated
        // to 282.
        int originX = (int)(-(minX + maxX)/2+width/2+0.5);
        int originY = (int)((minY + maxY)/2+height/2+0.5);
        //绘图
        bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A new image and graphics replace any from an earlier call; white is the fill when no
        // background image is read.
        G2D = (Graphics2D) bimg.getGraphics();
        G2D.setColor(Color.white);
        
        if (G2D == null) {
            G2D.setColor(Color.white);
        } else {
            ImageIcon bgIcon = new ImageIcon(bgUrl);
            int bgWidth = bgIcon.getIconWidth();
            int bgHeight = bgIcon.getIconHeight();

            // When the background image reads with a positive size, the texture paint tiles it
            // from (0, 0) across the whole canvas.
            if ((bgWidth > 0) && (bgHeight > 0)) {
                BufferedImage bgImage = new BufferedImage(bgWidth, bgHeight,
                        BufferedImage.TYPE_INT_RGB);

                Graphics2D bgGraphics = (Graphics2D) bgImage.getGraphics();
                bgGraphics.drawImage(bgIcon.getImage(), 0, 0, null);

                Rectangle2D.Double bgRect = new Rectangle2D.Double(0, 0,
                        bgWidth, bgHeight);
                TexturePaint bgPaint = new TexturePaint(bgImage, bgRect);
                G2D.setPaint(bgPaint);
            }
        }

        G2D.fillRect(0, 0, width, height);
        
        // With no nodes, only the background, swimlanes and time stamp are drawn. Connectors are
        // drawn before node icons so the icons cover the line ends.
        if (activityTmpls.size() != 0) {
        //画连线
            if (transitions.size() != 0) {
                Iterator iter = transitions.keySet().iterator();
                while (iter.hasNext()){
                	String key = (String)iter.next();
                    Transition transition = (Transition) transitions.get(key);
                    if(!activityTmpls.containsKey(transition.getFromTID()))
                    {
                    	continue;
                    }
                    List points = transition.getPoints();
                    int pointIndex = 0;
                    // One extra slot in each array stays 0; it is the offset slot that
                    // drawConnector reads from its last element.
                    int[] xs = new int[points.size()+1];
                    int[] ys = new int[points.size()+1];
                    Iterator iter1 = points.iterator();
                    while (iter1.hasNext()){
                    	Position point = (Position)iter1.next();
                        xs[pointIndex] = point.getX();
                        ys[pointIndex++] = point.getY();
                    }
                    transition.getFromTID();
                    transition.getToTID();
                    {
	                    G2D.setColor(Color.black);
	                    // A ptid starting with c_ draws the line between the two nodes through
	                    // CustomFlowDiagramHelper instead of following the route points; other
	                    // diagrams use drawConnector with the transition name as label.
	                    if(ptid!=null&&ptid.startsWith("c_"))//客户端自定义流程
	                    {
	                    	ActivityTmplVO fromNode = (ActivityTmplVO)activityTmpls.get(transition.getFromTID());
	                    	ActivityTmplVO toNode = (ActivityTmplVO)activityTmpls.get(transition.getToTID());
	                        CustomFlowDiagramHelper.drawLine(G2D,fromNode,toNode);
	                    }
	                    else //构件流程
	                    {
	                    	drawConnector(xs, ys, transition.getName());
	                    }
	                }
                }
            }
            //画节点和图标
            Iterator iter = activityTmpls.keySet().iterator();
            while (iter.hasNext()){
            	String key = (String)iter.next();
                ActivityTmplVO actTmpl = (ActivityTmplVO) activityTmpls.get(key);
                String path = webPath + "/icons/";
                if (isNeedPrefix) {
                    path = "/" + path;
                }

                // Icons come from the same folder as the background and are named by the node's
                // icon plus .jpg; route nodes of the start, stop, split, condition and join kinds
                // use a fixed image name instead.
                String imageName = actTmpl.getIcon() + ".jpg";
                BufferedImage image = null;

                if ((actTmpl.getActivityType().getValue() != ActivityType.BLOCKACTIVITY_TYPE) && actTmpl.getActivityType().getValue() == ActivityType.ROUTE_TYPE) {
                    if (actTmpl.getRouteType().getValue() == RouteType.START_TYPE){
                        imageName = "start.jpg";
                    } else if (actTmpl.getRouteType().getValue() == RouteType.STOP_TYPE){
                        imageName = "stop.jpg";
                    } else if (actTmpl.getRouteType().getValue() == RouteType.SPLIT_TYPE){
                        imageName = "split.jpg";
                    } else if (actTmpl.getRouteType().getValue() == RouteType.CONDITION_TYPE){
                        imageName = "condition.jpg";
                    } else if (actTmpl.getRouteType().getValue() == RouteType.JOIN_TYPE){
                        imageName = "join.jpg";
                    }
                }
                //read image
                try {
                    // A missing or unreadable resource ends as an exception or a null image; both
                    // fall through to the drawn fallback below.
                    image = getImage(path + imageName);
                } catch (Exception ex) {
                }

                if (image == null) {
                    try {
                        image = getImage(path + imageName);
                    } catch (Exception ex) {
                    }
                }

                // The fallback icon is a 32 x 32 white square with built-in shape 3 painted on it.
                if (image == null) {
                    image = new BufferedImage(32, 32,
                            BufferedImage.TYPE_INT_RGB);
                    Graphics g = image.getGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, 32, 32);
                    g = drawDefaultImage(g, 3);
                }

                // draws the AI name
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                G2D.setColor(Color.black);
                G2D.setFont(this.AINameFont);
                String actInsName = actTmpl.getName();
                
                if (actTmpl.getActivityType().getValue()==ActivityType.ROUTE_TYPE && 
                		actTmpl.getRouteType().getValue() == RouteType.STOP_TYPE){
                	actInsName = "";
                }
                FontRenderContext renderContext = G2D.getFontRenderContext();
                Rectangle2D textBounds = G2D.getFont().getStringBounds(actInsName, renderContext);
                // The icon is centered on the node position: a 32 x 32 icon at (200, 150) is drawn
                // from (184, 134).
                int left = actTmpl.getXPOS() - image.getWidth()/2;
                int top = actTmpl.getYPOS()-image.getHeight()/2 ;
                G2D.drawImage(image,left, top, null);
                
                // Non-route nodes print their name inside the icon, split by splitActName into
                // lines of up to 12 width units, with each baseline 15 px below the previous one.
                if (actTmpl.getActivityType().getValue()!=ActivityType.ROUTE_TYPE) {
                	List strs = splitActName(actInsName) ;
                	int x = left+10;
                	int y = top+11;
                	// A one-line name gets 5 px more, so its baseline is top + 31 instead of top +
                	// 26.
                	if(strs.size() == 1)
                		y+=5;
                	for (int index=0;index<strs.size();index++){
                		String line = (String)strs.get(index);
                		// Only the last line is centered on the icon width; earlier lines start 10
                		// px in. Example: a 32 px icon and a 20 px line give x = left + 6.
                		if (index==strs.size()-1){ //最后一行
                			java.awt.geom.Rectangle2D lineBounds = G2D.getFont().getStringBounds(line, renderContext);
                			x = left + (int)( (image.getWidth() - lineBounds.getWidth())/2.0);
                		}
                		y+=15;
                		G2D.drawString(line,x, y);
                	}
                } else if ((actTmpl.getRouteType().getValue() == RouteType.START_TYPE) 
                		|| (actTmpl.getRouteType().getValue() == RouteType.STOP_TYPE)) {
                    int textX = calculateCoord(left,
                                ((imageWidth * 2) ), originX);
                    int textY = calculateCoord(top,
                                ((imageHeight * 2) - 50), originY) +
                            (int) (textBounds
                            .getHeight());
                }

                // Block nodes and subflow implementation nodes get a clickable rectangle 5 px
                // outside the icon, with corners in the order top-left, bottom-left, bottom-right,
                // top-right.
                if ((actTmpl.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) ||
                        (actTmpl.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE &&
                        actTmpl.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE)) {
                    // Create ControlAction rectangle
                    int[] xCoordinate = new int[4];
                    int[] yCoordinate = new int[4];
                    int margin = 5;
                    xCoordinate[0] = left - margin;
                    yCoordinate[0] = top - margin;
                    xCoordinate[1] = left - margin;
                    yCoordinate[1] = top + image.getHeight() + margin;
                    xCoordinate[2] = left + image.getWidth() + margin;
                    yCoordinate[2] = top + image.getHeight() + margin;
                    xCoordinate[3] = left + image.getWidth() + margin;
                    yCoordinate[3] = top - margin;

                    ActionRect action = null;
                    // Nodes without an adid get no rectangle. Block nodes pass 0 then the adid,
                    // and subflow nodes pass the adid then 0.
                    if(actTmpl.getAdid()!=null)
                    {
	                    if (actTmpl.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
	                        action = new ActionRect(xCoordinate, yCoordinate,
	                                "0", actTmpl.getAdid());
	                    } else {
	                        action = new ActionRect(xCoordinate, yCoordinate,
	                                actTmpl.getAdid(), "0");
	                    }
	                    actionList.add(action);
	                }
                }
            }
        }
        // Swimlanes are drawn over the nodes, and the time stamp comes last.
        drawSwimLines();
        addTimeStamp();
    }
    
    /**
     * Draws an 8 px circle centered DEFAULT_RING_LENGTH px from (x, y) along (dx, dy). Example: dx
     * = 3 and dy = 4 give length 5, an offset of (18, 24) and an oval box from (x + 14, y + 20).
     */
    private void drawRing(int x, int y, int dx, int dy) {
        double length = Math.sqrt((dx * dx) + (dy * dy));

        if (length > 0.0) {
            int lY = (int) (((double) DEFAULT_RING_LENGTH / length * dy) + 0.5);
            int lX = (int) (((double) DEFAULT_RING_LENGTH / length * dx) + 0.5);
            G2D.drawOval(x + lX - (DEFAULT_RING_WIDTH / 2), y + lY -(DEFAULT_RING_WIDTH / 2),
                DEFAULT_RING_WIDTH, DEFAULT_RING_WIDTH);
        }
    }

    /**
     * Get the actionList of the correspondant Monitor and return it.
     *
     * @return the control action rectangles
     */
    @Override
    public List getActionList() {
        // Returns the field itself, which the next drawMonitor call clears and refills.
        return actionList;
    }

    /**
     * Gets the graphics of this monitor. Storaged on image.
     *
     * @return the graphics of the diagram image
     */
    public Graphics getGraphics() {
        // Null until drawMonitor has run; after that it draws on the same image that writeAsJPG
        // outputs.
        return G2D;
    }

    // open the image
    private BufferedImage getImage(String path)
                            throws Exception {
       
    	// Reads the resource through the context class loader. A missing resource gives a null
    	// stream, which ImageIO.read rejects with an IllegalArgumentException, and an unknown
    	// format gives a null image.
    	ClassLoader classLoader = Thread.currentThread()
                                                                   .getContextClassLoader();

       
        InputStream stream = classLoader.getResourceAsStream(path);
        BufferedImage image = ImageIO.read(stream);

        stream.close();

        return image;
    }

    // gets the image width and height, 32x32 if the image can't be read
    private Position getImageSize(String path) {
        // Any failure, including a null image, leaves the 32 x 32 default; the stack trace is
        // printed only when debug logging is on.
        int width = 32;
        int height = 32;

        try {
            BufferedImage image = getImage(path);

            width = image.getWidth();
            height = image.getHeight();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
        }
        Position point =  new Position(width, height);

        return point;
    }
    
    
    /**
     * Writes the diagram as a JPEG image format and closes the output stream.
     *
     * @param out the output stream to receive the image 
     */
    @Override
    public void writeAsJPG(OutputStream out) {
        // Does nothing until drawMonitor has built the image. out is closed in every case. An
        // IOException from the write is logged and rethrown unchecked.
        if (bimg != null) {
            try {
            	ImageIO.write(bimg,"jpg",out);
            } catch (IOException e) {
                log.error("Failed to write diagram image", e);
                throw new RuntimeException(e);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("Failed to close image stream", e);
                }
            }
        }
    }

	/**
	 * Filled only by drawMonitor, which clears it first, so each drawMonitor call rebuilds it.
	 */
	private List actionList = new ArrayList();

	private HashMap transitions;
	private HashMap activityTmpls;
	private String name;
	public HashMap getActivityTmpls() {
		return activityTmpls;
	}
	public HashMap getTransitions() {
		return transitions;
	}
	/**
	 * The setters store the maps themselves, and the getters hand them out, so changes made
	 * through either show up in the next drawMonitor call.
	 */
	public void setActivityTmpls(HashMap map) {
		activityTmpls = map;
	}
	public void setTransitions(HashMap map) {
		transitions = map;
	}
	@Override
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
	/**
	 * Breaks a name into display lines of at most 12 width units, where characters matching the
	 * chinese pattern count 2 and all others count 1. Example: 15 Latin letters give a 12-letter
	 * line and a 3-letter line, and 7 wide characters give lines of 6 and 1. An empty name gives
	 * an empty list.
	 */
	public static List splitActName(String name){

		int length2=name.length();
	    
	    String chinese="[\u0391-\uFFE5]";
	    List<String> strs = new ArrayList<String>();
	    
	     int lineLength = 0;
	     StringBuffer lineStr = new StringBuffer();
	     
	     for(int i=0;i<length2;i++){
	     String s=name.substring(i,i+1);
	     
	     if(s.matches(chinese)){
	      lineLength += 2 ;
	     }else{
	    	 lineLength ++;
	     }
	     // 尾部，并且还没有提交，一定是未超度。
	     if (i == length2- 1 && lineLength <= 12){
	    	 // The last character closes the line when it still fits.
	    	 lineStr.append(s);
	    	 strs.add(lineStr.toString());
	     }
	     else if(lineLength>12){
	      //超过12个英文字符，换行
	    	 strs.add(lineStr.toString());
	    	 // A character that overflows starts the next line; if it is also the last character,
	    	 // that one-character line is added right away.
	    	 lineStr = new StringBuffer();
	    	 // The new line's count restarts at the new character's width.
	    	 lineLength = s.matches(chinese) ? 2 : 1;
	    	 lineStr = new StringBuffer();
	    	 lineStr.append(s);
	    	 if (i == length2 - 1) {
	    		 strs.add(lineStr.toString());
	    	 }
	      }else{
	       //12个字符之内，继续添加
	    	  lineStr.append(s);
	      }
	     }
		return strs;
	 }
	
	
	private void drawSwimLines() {
		// Selection sort on a copy: each pass takes the lowest lane and removes it. A
		// vertical-type candidate is compared with the current pick by y, any other by x.
		List remains = new ArrayList();
		remains.addAll(swimnlines);
		List sortLines = new ArrayList();
		while (remains.size() > 0)
		{
			Swimline swimline = null ;
			for(Iterator iter = remains.iterator(); iter.hasNext();)
			{
				Swimline swimline2 = (Swimline)iter.next();
				if (swimline == null)
				{
					swimline = swimline2 ;
				}
				else 
				{
					if ( OrienType._VERTICAL_TYPE == swimline2.getOrienType().getValue())
					{
						if ( swimline2.getY() < swimline.getY())
							swimline = swimline2 ;
					}
					else if(swimline2.getX() < swimline.getX())
						swimline = swimline2 ;
				}
			}
			sortLines.add(swimline);
			// List.remove takes out the first equal element, so a lane listed twice is drawn
			// twice.
			remains.remove(swimline);
		}
		for(Iterator iter = sortLines.iterator(); iter.hasNext();)
		{
			Swimline swimline = (Swimline)iter.next();
			drawSwimLine(swimline);
		}
	}
	
	/**
	 * Vertical-type lanes draw bottom, left and right edges plus a divider 30 px right of x, and
	 * stack the name down that header strip. The top edge is drawn only when y is 0, so stacked
	 * lanes share one border. Other lanes mirror this with a divider 30 px below y and the name
	 * centered across the width at baseline y + 10.
	 */
	private void drawSwimLine(Swimline swimline) {
		String name = swimline.getName();
		int x =swimline.getX();
		int y =swimline.getY();
		int width = swimline.getWidth();
		int height= swimline.getHeight();
		OrienType type = swimline.getOrienType();
		if (OrienType._VERTICAL_TYPE == type.getValue())
		{
			//边界
			if ( y ==0 )
				G2D.drawLine(x, y, x+width, y);
			G2D.drawLine(x, y+height, x+width, y+height);
			G2D.drawLine(x, y, x, y+height);
			G2D.drawLine(x+width, y, x+width, y+height);
			//隔层
			G2D.drawLine(x+30, y, x+30, y+height);
			
			drawYSwimlineName(name, x+10, y, height);
		}
		else
		{
			if ( x ==0 )
				G2D.drawLine(x, y, x, y+height);
			G2D.drawLine(x+width, y, x+width, y+height);
			G2D.drawLine(x, y, x+width, y);
			G2D.drawLine(x, y+height, x+width, y+height);
			
			G2D.drawLine(x, y+30, x+width, y+30);
			
			drawXSwimlineName(name, x, y + 10, width);
		}
	}

	private void drawYSwimlineName(String name, int x, int y, int height) {
		int charsLength = ImageUtils.getCharsLength(name);
		int length=name.length();
		String chinese="[\u0391-\uFFE5]";
		// Centers the name over the lane height at 10 px per character, then draws one character per
		// 10 px step downward. Every character advances the same 10 px.
		int startY = (height - length * 10)/2 + y ;
		
		 // Example: a lane of height 200 at y 0 with a 4-character name gives baselines at 80, 90,
		 // 100 and 110.
		 for(int i=0;i<length;i++)
		 {
		     String s=name.substring(i,i+1);
		     int startX = x  ;
		     G2D.drawString(s,startX,startY);
		     if(s.matches(chinese)){
		    	 startY += 10;
		     }else{
		      startY += 10;
		     }
		 }
	}

	private void drawXSwimlineName(String name, int x, int y, int width) {
		int charsLength = ImageUtils.getCharsLength(name);
		int length=name.length();
		String chinese="[\u0391-\uFFE5]";
		// Centers the name on the lane width using its pixel width in the current font.
		int startX = (width - G2D.getFontMetrics().stringWidth(name))/2 + x ;
		// Example: a lane of width 300 at x 0 with a 60 px wide name draws the name from x = 120.
		G2D.drawString(name,startX,y);
	}
}
