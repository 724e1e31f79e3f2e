/*
 * Renders a process block's activity diagram into an RGB image and encodes it as JPEG. Callers
 * first hand over activity instances, transitions, executed transition ids, activity templates,
 * swimlines and ptid through the setters, then call drawMonitor. drawMonitor sizes a canvas from
 * the node, swimline and transition-point extents, paints the background, then draws transitions,
 * node icons with wrapped names, swimlanes and a time stamp. While drawing nodes it records icon
 * sizes in rectMap and clickable rectangles in actionList or actRectMap. writeAsJPG, getJPGBytes
 * and drawCurveLine all work on the image, graphics and rectMap that the last drawMonitor call
 * left behind.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.MFException;
import com.gallarel.api.diagram.BlockInstanceMonitor;
import com.gallarel.api.diagram.ProcessInstanceMonitor;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.process.ActionRect;
import com.gallarel.client.diagram.CustomFlowDiagramHelper;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.RouteType;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Transition;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the diagram inputs as live references plus the drawing state. bimg and G2D stay null until
 * drawMonitor runs, so addTimeStamp, getGraphics, drawCurveLine and the JPEG output depend on that
 * call having happened first.
 */
public class BlockInstanceMonitorImpl implements Serializable,
		BlockInstanceMonitor {
	/**
	 * Graphics of bimg, replaced on each drawMonitor call. Every drawing helper draws through it
	 * and leaves its colour and font changed for the next helper.
	 */
	private Graphics2D G2D = null;

	private BufferedImage bimg = null;

	/**
	 * Used for activity names, connector labels and vertical-lane names, and as the font whose
	 * string bounds drive the name centring.
	 */
	private Font AINameFont = new Font("Dialog", Font.PLAIN, 12);

	// 流程中action列表
	private List actionList = new ArrayList();

	// 活动上显示的action
	private HashMap actRectMap = new HashMap();

	/**
	 * Icon width and height per activity atid, written by drawMonitor and read by drawCurveLine to
	 * find node edges.
	 */
	private HashMap rectMap = new HashMap();

	/**
	 * Only the Transition values matter; keys are used just to iterate.
	 */
	private Map transitions = new HashMap();

	/**
	 * Keys are compared against each transition's from and to ids, so a transition is drawn only
	 * when its source key is present here.
	 */
	private HashMap activityInstances = new HashMap();

	/**
	 * Template VOs looked up by transition from/to ids, used only for custom processes whose ptid
	 * starts with "c_".
	 */
	private HashMap activityTmpls = new HashMap();

	/**
	 * Ids of transitions that have run, set through setExedTransitions; it has no initial value.
	 */
	private HashSet exedTransitions;

	/**
	 * Lanes drawn after the nodes; their far corners also widen the canvas.
	 */
	private List swimnlines = new ArrayList();

	/*
	 * 该流程实例所属的流程模板ID,定制流程以c_ 开头,如c_pt********
	 */
	private String ptid;

	/**
	 * Only stored and returned, never drawn.
	 */
	private String name;

	/**
	 * add a time stamp on the top-right corner of image
	 */
	public void addTimeStamp() {
		// Needs drawMonitor to have run, because it uses both G2D and bimg.
		SimpleDateFormat simpledateformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		String s = simpledateformat.format(new Date());

		G2D.setColor(Color.black);
		G2D.setFont(new Font("Dialog", Font.PLAIN, 10));

		FontRenderContext fontrendercontext = G2D.getFontRenderContext();
		Rectangle2D rectangle2d = G2D.getFont().getStringBounds(s,
				fontrendercontext);

		// Right-aligns the text 2 px from the image edge on baseline 10; for a 400 px wide image
		// and an 80 px wide stamp, x = 400 - 2 - 80 = 318.
		G2D.drawString(s, (int) (bimg.getWidth() - 2 - rectangle2d.getWidth()),
				10);
	}

	/**
	 * calculate the coordinate of connector if it connect on one point of
	 * long/width
	 * 
	 * @param length
	 *            long or width of image
	 * @param width
	 *            width or long of image
	 * @param position
	 *            position on long or width
	 * @return the coordinate
	 */
	private int calculateCoord(int length, int width, int position) {
		// Rounds 0.3 of length plus position minus half of width, the half using integer division;
		// for length 100, width 21, position 5 it gives (int)(30 + 5 - 10 + 0.5) = 25.
		return (int) (length * 0.29999999999999999D + position - width / 2 + 0.5D);
	}

	/**
	 * draw an arrow head with its tip on (tipX,tipY), (dx,dy) points from the
	 * tip back along the line
	 * 
	 * @param tipX
	 *            x of the tip
	 * @param tipY
	 *            y of the tip
	 * @param dx
	 *            x of the direction back along the line
	 * @param dy
	 *            y of the direction back along the line
	 */
	private void drawArrow(int tipX, int tipY, int dx, int dy) {
		// define number of points of triangle
		int polygonX[] = new int[3];
		// The triangle is the tip plus two base corners.
		int polygonY[] = new int[3];
		// vector
		double dis = Math.sqrt(dx * dx + dy * dy);
		// A zero-length direction would divide by zero, so nothing is drawn for it.
		if (dis > 0) {
			// point on the line behind the tip
			int y = (int) (10D / dis * dy + 0.5D);
			// (x, y) is the direction scaled to 10 px, so the base sits 10 px behind the tip; x1
			// and y1 are the same direction scaled to 4 px and form the perpendicular half width.
			int x = (int) (10D / dis * dx + 0.5D);
			// perpendicular half width of the arrow head
			int x1 = -(int) (4D / dis * dx + 0.5D);
			int y1 = (int) (4D / dis * dy + 0.5D);

			polygonX[0] = tipX;
			polygonY[0] = tipY;

			// The base corners are the base centre moved 4 px either way along the perpendicular;
			// for dx = 10, dy = 0 the corners land at (tipX+10, tipY-4) and (tipX+10, tipY+4),
			// giving a triangle 10 long and 8 wide.
			polygonX[1] = tipX + x + y1;
			polygonY[1] = tipY + y + x1;

			polygonX[2] = tipX + x - y1;
			polygonY[2] = tipY + y - x1;
			G2D.fillPolygon(polygonX, polygonY, 3);
		}
	}

	/**
	 * draw a connector through the given points with an arrow at the end
	 * 
	 * @param polygonX
	 *            x coordinate of points, the last element is the x offset of
	 *            the ends
	 * @param polygonY
	 *            y coordinate of points, the last element is the y offset of
	 *            the ends
	 * @param name
	 *            label drawn near the middle segment
	 * @param color
	 *            not used, the label is always drawn in black
	 */
	private void drawConnector(int[] polygonX, int[] polygonY, String name,
			Color color) throws MFException {

		// The arrays carry the points plus one trailing offset slot, so length 2 means one point
		// and no segment; nothing is drawn.
		if (polygonX.length <= 2) // do not draw a arrow if there is only two
			// points
			return;

		// Four slots per segment: indexes 2i and 2i+1 get the start and end moved along the
		// +normal, and the mirrored slots counted from the array end get the -normal ones, so
		// reading in order traces around a 10 px wide band.
		int polygonX1[] = new int[((polygonX.length - 1) * 2 - 2) * 2];
		int polygonY1[] = new int[((polygonX.length - 1) * 2 - 2) * 2];
		// The colour argument is overwritten here, so the label is always black while the lines
		// keep the caller's current G2D colour.
		color = Color.BLACK;
		/*
		 * polygonX1[(polygonX.length-1)*2-2] polygonX1[0] polygonX1[2]
		 * polygonX1[4].... polygonX1[(polygonX.length-1)*2-1] polygonX1[1]
		 * polygonX1[3] polygonX1[5] ....
		 */
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		// Counts segments from 1; compared below to choose which segment the label is centred on.
		int iNumTrans = 0;

		// Visits each pair of consecutive points, stopping before the trailing offset slot.
		for (int i = 0; i < polygonX.length - 2; i++) {
			// polygonX, polygonY 各点
			double slopeX = 0.0D;
			double slopeY = 0.0D;
			boolean upward = true;
			boolean leftward = true;
			iNumTrans++;
			int startX = 0;
			int startY = 0;
			int endX = 0;
			int endY = 0;
			int offsetX = 0;
			int offsetY = 0;
			// the last element of each array holds the offset of the ends
			int radiusX = polygonX[polygonX.length - 1];
			// In both callers shown the offset slot is left at 0, so start and end fall exactly on
			// the first and last points.
			int radiusY = polygonY[polygonY.length - 1];

			// Screen y grows downward, so "upward" means the next point is higher on screen; for
			// x, a next point with equal x still counts as leftward.
			if (polygonY[i] - polygonY[i + 1] > 0) {
				upward = true;
			} else {
				upward = false;
			}

			if (polygonX[i] - polygonX[i + 1] < 0) {
				leftward = false;
			} else {
				leftward = true;
			}
			// Where the segment crosses a horizontal edge of the radiusX by radiusY box. The
			// product and quotient are int arithmetic, truncated before becoming double: radiusX
			// 10, dx 5, dy 20 gives 50 / 20 = 2, not 2.5.
			if (polygonY[i] - polygonY[i + 1] != 0) {
				// offset of the end points on x axis
				slopeX = radiusX * (polygonX[i] - polygonX[i + 1])
						/ (polygonY[i] - polygonY[i + 1]);
				offsetX = (int) (slopeX + 0.5D);
			}
			if (polygonX[i] - polygonX[i + 1] != 0) {
				// offset of the end points on y axis
				slopeY = radiusY * (polygonY[i] - polygonY[i + 1])
						/ (polygonX[i] - polygonX[i + 1]);
				offsetY = (int) (slopeY + 0.5D);
			}

			// The first segment starts on the source box edge: through its top or bottom when that
			// crossing lies within ±radiusX, else through a side; if neither crossing fits, it
			// throws InternalError.
			if (i == 0) // calculate the startpoint
			{
				if (offsetX <= radiusX && offsetX >= -radiusX) {
					if (upward) {
						startX = polygonX[i] - offsetX;
						startY = polygonY[i] - radiusY;
					} else {
						startX = polygonX[i] + offsetX;
						startY = polygonY[i] + radiusY;
					}
				} else if (offsetY <= radiusY && offsetY >= -radiusY) {

					if (leftward) {
						startX = polygonX[i] - radiusX;
						startY = polygonY[i] - offsetY;
					} else {
						startX = polygonX[i] + radiusX;
						startY = polygonY[i] + offsetY;
					}
				} else {
					throw new InternalError(
							"Error in ProcessMonitor.drawConnector(int[],int[])");
				}

				// Axis-aligned segments override the slope result, moving the start a full radius
				// toward the next point on the moving axis.
				if (polygonY[i] - polygonY[i + 1] == 0) {
					if (polygonX[i] - polygonX[i + 1] > 0) {
						startX = polygonX[i] - radiusX;
					} else {
						startX = polygonX[i] + radiusX;
					}
					startY = polygonY[i];
				}

				if (polygonX[i] - polygonX[i + 1] == 0) {
					if (polygonY[i] - polygonY[i + 1] > 0) {
						startY = polygonY[i] - radiusY;
					} else {
						startY = polygonY[i] + radiusY;
					}
					startX = polygonX[i];
				}
			} else {
				startX = polygonX[i];
				startY = polygonY[i];
			}

			// The last segment (index length-3) ends on the target box edge with the mirrored
			// rules; for a single segment the same pass also computes the start.
			if (i == polygonX.length - 3) // calculate the endpoint
			{
				if (offsetX <= radiusX && offsetX >= -radiusX) {
					if (upward) {
						endX = polygonX[i + 1] + offsetX;
						endY = polygonY[i + 1] + radiusY;
					} else {
						endX = polygonX[i + 1] - offsetX;
						endY = polygonY[i + 1] - radiusY;
					}
				} else if (offsetY <= radiusY && offsetY >= -radiusY) {
					if (leftward) {
						endX = polygonX[i + 1] + radiusX;
						endY = polygonY[i + 1] + offsetY;
					} else {
						endX = polygonX[i + 1] - radiusX;
						endY = polygonY[i + 1] - offsetY;
					}
				} else {
					throw new InternalError(
							"Error in ProcessMonitor.drawConnector(int[],int[])");
				}

				if (polygonY[i] - polygonY[i + 1] == 0) {
					if (polygonX[i] - polygonX[i + 1] > 0) {
						endX = polygonX[i + 1] + radiusX;
					} else {
						endX = polygonX[i + 1] - radiusX;
					}
					endY = polygonY[i + 1];
				}

				if (polygonX[i] - polygonX[i + 1] == 0) {
					if (polygonY[i] - polygonY[i + 1] > 0) {
						endY = polygonY[i + 1] + radiusY;
					} else {
						endY = polygonY[i + 1] - radiusY;
					}
					endX = polygonX[i + 1];
				}
				// The direction is from the end back to the previous point, so the arrow tip sits
				// on the end and its base trails along the line.
				drawArrow(endX, endY, polygonX[i] - polygonX[i + 1], polygonY[i]
						- polygonY[i + 1]);
			} else {
				// Interior ends are the points themselves, so consecutive segments join exactly.
				endX = polygonX[i + 1];
				endY = polygonY[i + 1];
			}

			// draw the line

			int dx = polygonX[i] - polygonX[i + 1];
			int dy = polygonY[i] - polygonY[i + 1];

			double dist = Math.sqrt(dx * dx + dy * dy);
			// Repeated points give a zero-length segment; its band slots are skipped and keep 0.
			if (dist != 0)// 构成多边形
			{
				// normal vectors (-dy,dx)(dy,-dx)
				int normalX = -(int) (5D / dist * dy + 0.5D);
				// A 5 px offset along the normal (-dy, dx), rounded.
				int normalY = (int) (5D / dist * dx + 0.5D);

				polygonX1[2 * i] = startX + normalX;
				polygonX1[polygonX1.length - 1 - 2 * i] = startX - normalX;
				polygonY1[2 * i] = startY + normalY;
				polygonY1[polygonX1.length - 1 - 2 * i] = startY - normalY;
				polygonX1[2 * i + 1] = endX + normalX;
				polygonX1[polygonX1.length - 2 - 2 * i] = endX - normalX;
				polygonY1[2 * i + 1] = endY + normalY;
				polygonY1[polygonX1.length - 2 - 2 * i] = endY - normalY;
			}
			G2D.drawLine(startX, startY, endX, endY);
			// Picks the label segment by point count: the only segment for 2 points, the second
			// for 3 or 4 points, and the third for 5 or more. drawCurveLine's four-point routes
			// therefore label the middle segment between the two bends.
			if ((polygonX.length == 5 && iNumTrans == 2)
					|| (polygonX.length == 3)
					|| (polygonX.length == 4 && iNumTrans == 2)
					|| (polygonX.length >= 6 && iNumTrans == 3)) {
				minX = Math.min(startX, endX);
				maxX = Math.max(endX, startX);
				minY = Math.min(startY, endY);
				maxY = Math.max(startY, endY);
			}
		}

		// name
		if (name != null && name.trim().length() > 0)
		{
			G2D.setColor(color);
			G2D.setFont(AINameFont);
			FontRenderContext fontrendercontext = G2D.getFontRenderContext();
			Rectangle2D rectangle2d = G2D.getFont().getStringBounds(name,
					fontrendercontext);
			G2D.drawString(name,
					(int) (minX + (maxX - minX) / 2 - rectangle2d.getWidth() / 2D
							+ 0.5D),
					(int) ((minY + (maxY - minY) / 2) - rectangle2d.getHeight() / 2D));
		}
	}

	/**
	 * 按位置对swimline 排序后依次绘制
	 */
	private void drawSwimLines() {
		// Selection sort on a copy: each pass takes the lane whose y is smaller when the candidate
		// is vertical, or whose x is smaller otherwise, and removes it. The candidate's
		// orientation decides which coordinate is compared.
		List tempList = new ArrayList();
		tempList.addAll(swimnlines);
		List tList = new ArrayList();
		while (tempList.size() > 0) {
			Swimline temp = null;
			Iterator tempItor = tempList.iterator();
			while (tempItor.hasNext()) {
				Swimline tempSwimline = (Swimline) tempItor.next();
				if (temp == null) {
					temp = tempSwimline;
				} else {
					if (OrienType._VERTICAL_TYPE == tempSwimline.getOrienType().getValue()) {
						if (tempSwimline.getY() < temp.getY()) {
							temp = tempSwimline;
						}
					} else {
						if (tempSwimline.getX() < temp.getX()) {
							temp = tempSwimline;
						}
					}
				}
			}
			tList.add(temp);
			// remove(Object) drops the first equal element, so duplicates are still taken one per
			// pass and the loop ends.
			tempList.remove(temp);
		}

		Iterator tListItor = tList.iterator();
		while (tListItor.hasNext()) {
			Swimline tempSwimline = (Swimline) tListItor.next();
			// Lanes are drawn in the sorted order, so later lanes overdraw borders shared with
			// earlier ones.
			drawSwimLine(tempSwimline);
		}
	}

	/**
	 * Paints one of three 32 x 32 placeholder shapes into g; any other shapesType draws nothing.
	 * It leaves g's colour changed and returns the same g. The first outline uses whatever colour
	 * g already has.
	 */
	private Graphics drawDefaultImage(Graphics g, int shapesType) {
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
		// A cube: a 16 x 16 front square with top and right parallelograms, outlined and then
		// filled cyan and teal.
		case 3: // 流程块
			g.drawRect(5, 11, 16, 16);
			int polygonX[] = new int[4];
			int polygonY[] = new int[4];
			polygonX[0] = 5;
			polygonY[0] = 11;
			polygonX[1] = 11;
			polygonY[1] = 5;
			polygonX[2] = 27;
			polygonY[2] = 5;
			polygonX[3] = 21;
			polygonY[3] = 11;
			g.drawPolygon(polygonX, polygonY, 4);
			polygonX[0] = 21;
			polygonY[0] = 11;
			polygonX[1] = 27;
			polygonY[1] = 5;
			polygonX[2] = 27;
			polygonY[2] = 21;
			polygonX[3] = 21;
			polygonY[3] = 27;
			g.drawPolygon(polygonX, polygonY, 4);
			g.setColor(Color.cyan);
			g.fillRect(6, 12, 15, 15);
			g.setColor(new Color(0, 134, 132));
			polygonX[0] = 5;
			polygonY[0] = 11;
			polygonX[1] = 11;
			polygonY[1] = 6;
			polygonX[2] = 26;
			polygonY[2] = 6;
			polygonX[3] = 20;
			polygonY[3] = 11;
			g.fillPolygon(polygonX, polygonY, 4);
			polygonX[0] = 22;
			polygonY[0] = 11;
			polygonX[1] = 27;
			polygonY[1] = 5;
			polygonX[2] = 27;
			polygonY[2] = 20;
			polygonX[3] = 22;
			polygonY[3] = 26;
			g.fillPolygon(polygonX, polygonY, 4);
			break;
		default:
			break;
		}
		return g;
	}

	public void drawMonitor() throws MFException {
		// Only actionList is cleared; rectMap and actRectMap keep their entries, which are
		// replaced by key when a node is drawn again.
		actionList.clear();
		String path = "resource/images/flow";
		boolean isNeedPrefix = false;
		// Uses the thread's context loader, installs the system loader as context when there is
		// none, and falls back to this class's loader last.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			Thread.currentThread().setContextClassLoader(
					ClassLoader.getSystemClassLoader());
			loader = Thread.currentThread().getContextClassLoader();
		}
		if (loader == null) {
			loader = this.getClass().getClassLoader();
		}
		URL u = loader.getResource(path + "/home_bg.JPG"); // 封装背景图

		// When the plain path finds no background, a leading slash is tried and remembered, so the
		// icon paths below get the same prefix.
		if (u == null) {
			u = loader.getResource("/" + path + "/home_bg.JPG"); // 封装背景图
			isNeedPrefix = true;
		}

		// Sentinels that any real coordinate replaces. Only limit_right and limit_bottom feed the
		// canvas size, so the image always starts at the origin.
		long limit_left = 20000;
		long limit_right = (-20000);
		long limit_top = 20000;
		long limit_bottom = (-20000);

		if (activityInstances.size() != 0) {
			/*
			 * Determine the right,bottom of image
			 */
			BufferedImage measureImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D measureGraphics = (Graphics2D) measureImage.getGraphics();
			measureGraphics.setFont(AINameFont);
			measureGraphics.setColor(Color.white);
			measureGraphics.getFontMetrics(AINameFont);

			Iterator iterator1 = activityInstances.keySet().iterator();
			while (iterator1.hasNext()) {
				String key = (String) iterator1.next();
				ActivityInstanceVO ainsNode = (ActivityInstanceVO) activityInstances
						.get(key);

				// Node positions plus 5 px; the 100 px margin added below leaves room around the
				// outermost nodes.
				long nodeX = (int) (ainsNode.getXpos() + 5D);
				long nodeY = (int) (ainsNode.getYpos() + 5D);

				if (nodeX > limit_right) {
					limit_right = nodeX;
				}
				if (nodeX < limit_left) {
					limit_left = nodeX;
				}
				if (nodeY > limit_bottom) {
					limit_bottom = nodeY;
				}
				if (nodeY < limit_top) {
					limit_top = nodeY;
				}
			}

		}

		if (this.swimnlines.size() != 0) {
			/*
			 * Determine the right,bottom of image
			 */
			Iterator tempItor = this.swimnlines.iterator();
			while (tempItor.hasNext()) {
				Swimline tempSwimline = (Swimline) tempItor.next();

				// A lane contributes its far corner plus 5 px.
				long lineX = (int) (tempSwimline.getX()
						+ tempSwimline.getWidth() + 5D);
				long lineY = (int) (tempSwimline.getY()
						+ tempSwimline.getHeight() + 5D);

				if (lineX > limit_right) {
					limit_right = lineX;
				}
				if (lineX < limit_left) {
					limit_left = lineX;
				}
				if (lineY > limit_bottom) {
					limit_bottom = lineY;
				}
				if (lineY < limit_top) {
					limit_top = lineY;
				}
			}

		}

		if (transitions.size() != 0) {
			Iterator iterator2 = transitions.keySet().iterator();
			while (iterator2.hasNext()) {
				String key = (String) iterator2.next();
				Transition transition = (Transition) transitions.get(key);

				// Transitions whose source is not an instance are skipped, here and when drawing.
				if (activityInstances.containsKey(transition.getFromTID()) == false)
					continue;

				List pointList = transition.getPoints();

				Iterator iterator1 = pointList.iterator();
				while (iterator1.hasNext()) {
					Position position = (Position) iterator1.next();

					long pointX = (int) (position.getX() + 0.5D);
					long pointY = (int) (position.getY() + 0.5D);
					if (pointX > limit_right)
						limit_right = pointX;
					else if (pointX < limit_left)
						limit_left = pointX;
					if (pointY > limit_bottom)
						limit_bottom = pointY;
					else if (pointY < limit_top)
						limit_top = pointY;
				}
			}
		}
		// A 100 px margin past the furthest point; for a node at x = 640, limit_right is 645 and
		// the width 745. With no nodes, lanes or transition points both sizes clamp to 0, and
		// BufferedImage rejects a zero size with IllegalArgumentException.
		int canvasWidth = (int) (limit_right + 100L);
		int canvasHeight = (int) (limit_bottom + 100L);
		if (canvasWidth < 0)
			canvasWidth = 0;
		if (canvasHeight < 0)
			canvasHeight = 0;
		bimg = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_RGB);
		G2D = (Graphics2D) bimg.getGraphics();

		G2D.setColor(Color.white);
		if (G2D == null)
			G2D.setColor(Color.white);
		else {
			// When the background loads with a positive size, it is copied into a BufferedImage
			// and tiled from the origin as a TexturePaint; otherwise the fill stays white.
			ImageIcon ii = new ImageIcon(u);
			int w = ii.getIconWidth();
			int h = ii.getIconHeight();
			// 有背景图时设置TexturePaint 对象
			if (w > 0 && h > 0) {
				BufferedImage bi = new BufferedImage(w, h,
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = (Graphics2D) bi.getGraphics();
				g2.drawImage(ii.getImage(), 0, 0, null);
				Rectangle2D.Double r = new Rectangle2D.Double(0, 0, w, h);
				// 产生TexturePaint 对象
				TexturePaint tp = new TexturePaint(bi, r);
				G2D.setPaint(tp);
			}
		}

		// Overshoots the canvas on every side, so the whole image is covered.
		G2D.fillRect(-100, -100, canvasWidth + 100, canvasHeight + 100);

		if (activityInstances.size() != 0) {

			// Transitions are drawn before the icons, so icons cover the line ends.
			if (transitions.size() != 0) {
				Iterator iterator2 = transitions.keySet().iterator();
				while (iterator2.hasNext()) {
					String key = (String) iterator2.next();
					Transition transition = (Transition) transitions.get(key);

					if (false == activityInstances
							.containsKey(transition.getFromTID()))
						continue;

					List pointList = transition.getPoints();
					int pointIndex = 0;
					// One slot longer than the points; the extra slot stays 0 and is the offset
					// drawConnector reads.
					int polygonX[] = new int[pointList.size() + 1];
					int polygonY[] = new int[pointList.size() + 1];
					Iterator iterator1 = pointList.iterator();

					while (iterator1.hasNext()) {
						Position position1 = (Position) iterator1.next();
						polygonX[pointIndex] = position1.getX();
						polygonY[pointIndex++] = position1.getY();
					}
					// Green when the id is in exedTransitions and the target is an instance, black
					// otherwise. A null exedTransitions throws inside the try; the catch only
					// logs, so the colour stays green.
					Color color = Color.GREEN;
					try {

						if (exedTransitions.contains(transition.getId())
								&& activityInstances
										.containsKey(transition.getToTID())) {

						} else {
							color = Color.black;
						}

					} catch (Exception ex) {
						if (log.isDebugEnabled())
							ex.printStackTrace();
					}
					G2D.setColor(color);
					// Custom processes draw from the template VOs through CustomFlowDiagramHelper
					// and ignore the stored points; all others use drawConnector with those
					// points.
					if (this.ptid != null && this.ptid.startsWith("c_")) {
						ActivityTmplVO fromNode = (ActivityTmplVO) activityTmpls
								.get(transition.getFromTID());
						ActivityTmplVO toNode = (ActivityTmplVO) activityTmpls
								.get(transition.getToTID());
						CustomFlowDiagramHelper.drawLine(G2D, fromNode, toNode);

					} else {
						drawConnector(polygonX, polygonY, transition.getName(),
								color);
					}
				}

			}

			Iterator ai_iterator = activityInstances.keySet().iterator();
			while (ai_iterator.hasNext()) {
				String aiid_obj = (String) ai_iterator.next();
				ActivityInstanceVO aninsNode = (ActivityInstanceVO) activityInstances
						.get(aiid_obj);

				// Reset for each node, with the same leading-slash prefix as the background
				// lookup.
				path = "resource/images/flow/icons/";
				if (isNeedPrefix) {
					path = "/" + path;
				}
				String imageName = aninsNode.getIcon() + ".jpg";
				// Ready, claimed and executed nodes use "<icon>_running.jpg", undefined ones
				// "<icon>_unactive.jpg", and the rest "<icon>.jpg"; a node with icon "task" in
				// ready state loads "task_running.jpg".
				if (aninsNode.getStatus().getValue() == ActivityInsStatus._READY || aninsNode.getStatus().getValue() == ActivityInsStatus._CLAIMED || aninsNode.getStatus().getValue() == ActivityInsStatus._EXECUTED) {
					imageName = aninsNode.getIcon() + "_running"
							+ ".jpg";
				} else if(aninsNode.getStatus().getValue() == ActivityInsStatus._UNDEFINED){
					imageName = aninsNode.getIcon() + "_unactive"
					+ ".jpg";
				}
                 // Route nodes of the five listed route types use a fixed image regardless of
                 // status; other route types keep the status-based name.
                 if(aninsNode.getActivityType().getValue()==ActivityInsType._ROUTE_TYPE){
                	 if(aninsNode.getRouteType().getValue()==RouteType.SPLIT_TYPE){
                		 imageName="split.jpg";
                	 }else if(aninsNode.getRouteType().getValue()==RouteType.JOIN_TYPE){
                		 imageName="join.jpg";
                	 }else if(aninsNode.getRouteType().getValue()==RouteType.START_TYPE){
                		 imageName="start.jpg";
                	 }
                	 else if(aninsNode.getRouteType().getValue()==RouteType.STOP_TYPE){
                		 imageName="stop.jpg";
                	 }else if(aninsNode.getRouteType().getValue()==RouteType.CONDITION_TYPE){
                		 imageName="condition.jpg";
                	 }
                 }

				// Each load failure is swallowed, including the IllegalArgumentException
				// ImageIO.read throws for a missing resource. If both attempts give null, a white
				// 32 x 32 image with the shapesType 3 placeholder is used.
				BufferedImage image = null;
				try {
					image = getImage(path + imageName);
				} catch (Exception e) {

				}
				if (image == null) {
					try {
						image = getImage(path + imageName);
					} catch (Exception e) {

					}
				}
				if(image==null){
					image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
					Graphics g = image.getGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, 32, 32);
					g = drawDefaultImage(g, 3);
				}

				int imgWidth = image.getWidth();
				int imgHeight = image.getHeight();
				String imgKey = aninsNode.getAtid();
				// Stores the icon size under the atid so drawCurveLine can find this node's edges.
				Rect rectObj = new Rect(imgWidth,imgHeight);
				this.rectMap.put(imgKey, rectObj);
				G2D.setColor(Color.black);
				G2D.setFont(AINameFont);
				String aname = aninsNode.getActivityName();
				if (aninsNode.getActivityType().getValue() == ActivityInsType._ROUTE_TYPE
						&& aninsNode.getRouteType().getValue() == RouteType.STOP_TYPE)
					aname = "结束";
				FontRenderContext fontrendercontext = G2D
						.getFontRenderContext();
				Rectangle2D rectangle2d = G2D.getFont().getStringBounds(aname,
						fontrendercontext);
				int imgX = aninsNode.getXpos();
				int imgY = aninsNode.getYpos();
				// Positions are icon centres for non-custom processes, so the icon is shifted by
				// half its size; custom "c_" positions are already top-left corners.
				if (this.ptid == null
						|| (this.ptid != null && !this.ptid.startsWith("c_"))) {
					imgX = aninsNode.getXpos() - image.getWidth() / 2;
					imgY = aninsNode.getYpos() - image.getHeight() / 2;
				}

				G2D.drawImage(image, imgX, imgY, null);

				// Names go below the icon's top at 15 px per line, starting at imgY+11 with 5 px
				// more for a single line. One line lands at imgY+31; two lines at imgY+26 and
				// imgY+41.
				if(aninsNode.getActivityType().getValue()!=ActivityInsType._ROUTE_TYPE){
					List strs = splitActName(aname);
					int x=imgX+10;
					int y=imgY+11;
					if(strs.size()==1){
						y=y+5;
					}
					for(int i=0;i<strs.size();i++){

						String line = (String) strs.get(i);
						//如果为最后一行，居中
						if(i==strs.size()-1){
							Rectangle2D name2d = G2D.getFont().getStringBounds(line,
									fontrendercontext);
							// Only the last line is centred; for a 64 px icon and a 40 px wide
							// line, x = imgX + 12. Earlier lines start at the icon's left edge.
							x=imgX+(int)((image.getWidth()-name2d.getWidth())/2D);
						}else{
							x=imgX;
						}
						y=y+15;
						G2D.drawString(line, x, y);
					}

				}

				int diff=0;//大小
				// Top-left and bottom-right corners of the hit area; with diff 0 it matches the
				// icon exactly.
				int polygonX[] = new int[2];
				int polygonY[] = new int[2];
				polygonX[0]=imgX-diff;
				polygonY[0]=imgY-diff;
				polygonX[1]=imgX+image.getWidth()+diff;
				polygonY[1]=imgY+image.getHeight()+diff;
		        ActionRect action = null;
		        // Blocks keep their atid and type BLOCK; implementation nodes of subflow type
		        // become SUBFLOW; everything else is OTHER with no atid.
		        if(aninsNode.getActivityType().getValue()==ActivityInsType._BLOCK_TYPE){
		        	action = new ActionRect(polygonX,polygonY,aninsNode.getPiid(),aninsNode.getAiid(),aninsNode.getAtid(),ActionRect.BLOCK);
		        }else if(aninsNode.getActivityType().getValue()==ActivityInsType._IMPL_SUBFLOW_TYPE&&aninsNode.getImplementationType().getValue()==ImplementationType.SUBFLOW_TYPE){
		        	action = new ActionRect(polygonX,polygonY,aninsNode.getPiid(),aninsNode.getAiid(),aninsNode.getAtid(),ActionRect.SUBFLOW);
		        }else{
		            action = new ActionRect(polygonX,polygonY,aninsNode.getPiid(),aninsNode.getAiid(),null,ActionRect.OTHER);
		        }
				// Blocks and subflows are appended to actionList, which drawMonitor clears first,
				// so another drawMonitor call rebuilds it. Other non-route nodes replace their
				// entry in actRectMap by atid, and route nodes get no hit area.
				if(aninsNode.getActivityType().getValue()==ActivityInsType._BLOCK_TYPE||(aninsNode.getActivityType().getValue()==ActivityInsType._IMPL_SUBFLOW_TYPE&&aninsNode.getImplementationType().getValue()==ImplementationType.SUBFLOW_TYPE)){
					this.actionList.add(action);
				} else if(aninsNode.getActivityType().getValue()!=ActivityInsType._ROUTE_TYPE){
					this.actRectMap.put(imgKey,action);
				}

			}

		}
		// Lanes are drawn last but the stamp, so lane borders lie over nodes and lines.
		drawSwimLines();
		addTimeStamp();
	}

	/**
	 * Draws an 8 px circle centred 30 px from (x, y) along (dx, dy); for dx = 3, dy = 4 the centre
	 * is (x+18, y+24). A zero vector draws nothing.
	 */
	private void drawRing(int x, int y, int dx, int dy) {
		double d = Math.sqrt(dx * dx + dy * dy);
		if (d > 0.0D) {
			// small ring 30 pixels away from (x,y) along (dx,dy)
			int offsetY = (int) (30D / d * dy + 0.5D);
			int offsetX = (int) (30D / d * dx + 0.5D);
			G2D.drawOval((x + offsetX) - 4, (y + offsetY) - 4, 8, 8);
		}
	}

	public List getActionList() {
		// The live list, emptied and refilled by the next drawMonitor call.
		return actionList;
	}

	private String getStatusImgName(int type) {
		String s = "";

		// Codes 1 to 6 and 8 have their own names; 7 and every other value fall to the default.
		switch (type) {
		case 1:
			s = "ready.gif";
			break;

		case 2:
			s = "lock.gif";
			break;

		case 3:
			s = "fmcnfind.gif";
			break;
		case 4:
			s = "fmcntmed.gif";
			break;
		case 5:
			s = "fmcnsusp.gif";
			break;
		case 6:
			s = "completed.gif";
			break;
		case 8:
			s = "fmcnrung.gif";
			break;
		default:
			s = "fmcninac.gif";
			break;
		}

		return s;
	}

	/**
	 * get the graphics of this image
	 * 
	 * @return the graphics object
	 */
	public Graphics getGraphics() {
		// Null before drawMonitor, and a new object after each call.
		return G2D;
	}

	private BufferedImage getImage(String path) throws Exception {
		// Tries this class's loader first, the reverse of drawMonitor's order.
		ClassLoader loader = this.getClass().getClassLoader();
		if (loader == null)
			loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			Thread.currentThread().setContextClassLoader(
					ClassLoader.getSystemClassLoader());
			loader = Thread.currentThread().getContextClassLoader();
		}
		InputStream in = loader.getResourceAsStream(path);
		BufferedImage image = null;
		// A missing resource gives a null stream, which ImageIO.read rejects with
		// IllegalArgumentException; an unreadable format gives a null image, which is returned.
		image = ImageIO.read(in);
		in.close();
		return image;
	}

	private Position getImageSize(String path) {
		BufferedImage image = null;
		int w = 32;
		int h = 32;
		try {
			image = getImage(path);
			// Any failure, including a null image, leaves the 32 x 32 default; the size comes back
			// as a Position with x as width and y as height.
			w = image.getWidth();
			h = image.getHeight();
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
		}
		Position point = new Position(w, h);
		return point;
	}

	/**
	 * make a jpg by the image
	 * 
	 * @param out
	 */
	public void writeAsJPG(OutputStream out) {
		// Closes the caller's stream in every case. Does nothing before drawMonitor has run, so
		// getJPGBytes then returns an empty array. A write error is logged and rethrown unchecked.
		if (bimg != null) {
			try {
				// TYPE_INT_RGB has no alpha channel, so the standard JPEG writer accepts the image
				// as drawn.
				ImageIO.write(bimg, "jpg", out);
				UUID.randomUUID().toString();
			} catch (IOException ex) {
				log.error("Failed to write diagram image", ex);
				throw new RuntimeException(ex);
			} finally {
				try {
					out.close();
				} catch (IOException ex) {
					log.error("Failed to close image stream", ex);
				}
			}
		}
	}

	public byte[] getJPGBytes() {
		// Encodes the current image afresh on each call; closing a ByteArrayOutputStream has no
		// effect, so toByteArray still works after writeAsJPG closes it.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		writeAsJPG(bout);
		byte[] buf = bout.toByteArray();
		return buf;
	}

	/**
	 * @param value
	 *            The swimnlines to set.
	 */
	public void setSwimlines(List value) {
		// Stores the caller's list itself; a null list makes drawMonitor throw when it reads the
		// size.
		this.swimnlines = value;
	}

	/**
	 * @return Returns the ptid.
	 */
	public String getPtid() {
		return ptid;
	}

	/**
	 * @param value
	 *            The ptid to set.
	 */
	public void setPtid(String value) {
		this.ptid = value;
	}

	/**
	 * @return activityInstances &lt;atid,ActivityInstanceVO&gt;
	 */
	public HashMap getActivityInstances() {
		// The live map; changes made through it affect the next drawMonitor call.
		return activityInstances;
	}

	public Map getTransitions() {
		return transitions;
	}

	public HashSet getExedTransitions() {
		return exedTransitions;
	}

	public void setExedTransitions(HashSet exedTransitions) {
		this.exedTransitions = exedTransitions;
	}

	public HashMap getActivityTmpls() {
		return activityTmpls;
	}

	public void setActivityTmpls(HashMap actTmpls) {
		this.activityTmpls = actTmpls;
	}

	public HashMap getActRectMap() {
		return actRectMap;
	}

	public HashMap getRectMap() {
		return rectMap;
	}

	public void setActivityInstances(HashMap map) {
		activityInstances = map;
	}

	public void setTransitions(Map map) {
		transitions = map;
	}

	public ProcessInstanceMonitor getProcessInstanceMonitor() {
		// Always null.
		return null;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gates stack-trace printing on debug level and reports JPEG write and close failures.
	 */
	static private final Log log = LogFactory.getLog("MatrixLogic");
	
	/**
	 * 获取字段值的显示长度
	 *
	 * @param value
	 * @return 中文字符计2,其他字符计1
	 */
	public static int length(String value) {
		int valueLength = 0;
		// Each char in U+0391 to U+FFE5 counts 2, so "ab" plus one CJK character gives 4.
		// Surrogate halves fall in that range, so a character outside the BMP counts 4; an empty
		// string gives 0 and null throws.
		String chinese = "[\u0391-\uFFE5]";
		/**
		 * 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		 */
		for (int i = 0; i < value.length(); i++) {
			/* 获取一个字符 */
			String temp = value.substring(i, i + 1);
			/* 判断是否为中文字符 */
			if (temp.matches(chinese)) {
				/* 中文字符长度为2 */
				valueLength += 2;
			} else {
				/* 其他字符长度为1 */
				valueLength += 1;
			}
		}
		return valueLength;
	}

	/**
	 * 将活动名称按每行最多12 个长度单位拆成多行,中文字符计2
	 *
	 * @param name
	 * @return 拆分后的各行
	 */
	public static List splitActName(String name) {
		// Lines hold at most 12 units. The character that overflows starts the next line, whose
		// count restarts at its width, so seven CJK characters give a line of six and a line of one.
		// An empty name gives an empty list, and a null one throws.
		int length = name.length();
		String chinese = "[\u0391-\uFFE5]";
		List strs = new ArrayList();
		int lineLength = 0;
		StringBuffer lineStr = new StringBuffer();
		for (int i = 0; i < length; i++) {
			String ch = name.substring(i, i + 1);
			if (ch.matches(chinese)) {
				lineLength += 2;
			} else {
				lineLength += 1;
			}
			// A last character that still fits closes the pending line. Thirteen ASCII letters
			// give a 12-letter line, then at the thirteenth the count reaches 13, that line is
			// emitted, and the letter alone becomes the final line.
			if(i==length-1&&lineLength<=12){
				lineStr.append(ch);
				strs.add(lineStr.toString());
			}else if (lineLength > 12) {
				strs.add(lineStr.toString());
				lineStr = new StringBuffer();
				lineLength = ch.matches(chinese) ? 2 : 1;

				lineStr = new StringBuffer();
				lineStr.append(ch);
				if (i == length - 1) {
					strs.add(lineStr.toString());
				}

			} else {
				lineStr.append(ch);
			}
		}

		return strs;
	}

	private void drawSwimLine(Swimline swimline) {
		// Lanes are gray, and the colour is reset to black afterwards for the next drawer.
		G2D.setColor(Color.gray);
		String name = swimline.getName();
		int x = swimline.getX();
		int y = swimline.getY();
		int width = swimline.getWidth();
		int height = swimline.getHeight();
		OrienType orienType = swimline.getOrienType();
		
		// Horizontal lanes get a vertical divider 30 px from the left, forming a header column
		// with the name written downward in it; otherwise a horizontal divider 30 px below the top
		// holds the name along the top.
		if (OrienType._HORIZONTAL_TYPE == orienType.getValue()) {
			G2D.drawLine(x, y, x + width, y);
			G2D.drawLine(x, y + height, x + width, y + height);
			G2D.drawLine(x, y, x, y + height);
			G2D.drawLine(x + width, y, x + width, y + height);
			G2D.drawLine(x + 30, y, x + 30, y + height);

			this.drawYSwimlineName(name, x + 10, y, height);
		} else
		{
			G2D.drawLine(x, y, x, y + height);
			G2D.drawLine(x + width, y, x + width, y + height);
			G2D.drawLine(x, y, x + width, y);
			G2D.drawLine(x, y + height, x + width, y + height);
			G2D.drawLine(x, y + 30, x + width, y + 30);
			this.drawXSwimlineName(name, x, y + 10, width);
		}
		G2D.setColor(Color.black);
	}

	private void drawXSwimlineName(String name, int x, int y, int width) {
		if (name == null || name.trim().length() == 0)
			return;
		name = name.trim();
		int length = name.length();
		String chinese = "[\u0391-\uFFE5]";
		// Centres by character count, not pixel width; a 200 px lane and a 10-character name start
		// the text at x+95. With the caller's y+10, the baseline is 20 px below the lane top,
		// inside the 30 px header.
		int startX = (width - length) / 2 + x;
		G2D.setColor(Color.black);
		G2D.setFont(AINameFont);
		G2D.drawString(name, startX, y + 10);
	}

	private void drawYSwimlineName(String name, int x, int y, int height) {
		if (name == null || name.trim().length() == 0)
			return;
		name = name.trim();
		int length = name.length();
		String chinese = "[\u0391-\uFFE5]";
		// One character per row, 12 px apart for every character; for height 300 and 4 characters
		// the baselines are y+148, y+160, y+172 and y+184.
		int startY = (height - length) / 2 + y;
		for (int i = 0; i < length; i++) {
			String ch = name.substring(i, i + 1);
			G2D.drawString(ch, x, startY);
			if (ch.matches(chinese)) {
				startY += 12;
			} else {
				startY += 12;
			}
		}
	}

	public void drawTransitions() {
		if (transitions.size() != 0) {
			Iterator iterator2 = transitions.keySet().iterator();
			while (iterator2.hasNext()) {
				String key = (String) iterator2.next();
				Transition transition = (Transition) transitions.get(key);

				if (false == activityInstances.containsKey(transition
						.getFromTID())) {
				}
			}
		}
	}

	/**
	 * draw the transition as a line with right-angled bends between its nodes
	 * 
	 * @param transition
	 */
	public void drawCurveLine(Transition transition) {

		// Node positions are used as top-left corners here, and the sizes come from rectMap, so
		// drawMonitor must have drawn both nodes first.
		ActivityInstanceVO fromNode = (ActivityInstanceVO) activityInstances
				.get(transition.getFromTID());
		ActivityInstanceVO toNode = (ActivityInstanceVO) activityInstances
				.get(transition.getToTID());
		if (fromNode == null || toNode == null) {
			return;
		}
		Rect fromRect = (Rect) rectMap.get(transition.getFromTID());
		Rect toRect = (Rect) rectMap.get(transition.getToTID());
		// Same colour rule as in drawMonitor.
		Color color = Color.GREEN;
		try {
			if (exedTransitions.contains(transition.getId())
					&& activityInstances.containsKey(transition.getToTID())) {

			} else {
				color = Color.black;
			}
		} catch (Exception ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();
		}
		G2D.setColor(color);
		// When the target lies wholly to the right, the line leaves the source's mid-right, jogs
		// vertically halfway across, and enters the target's mid-left. Source (0,0) 40 x 40 and
		// target (200,100) 40 x 40 give (40,20), (120,20), (120,120), (200,120).
		if (fromNode.getXpos() + fromRect.getWidth() < toNode.getXpos()) {
			Point startPoint = new Point(fromNode.getXpos()
					+ fromRect.getWidth(), fromNode.getYpos()
					+ fromRect.getHeight() / 2);
			Point endPoint = new Point(toNode.getXpos(), toNode.getYpos()
					+ toRect.getHeight() / 2);
			Point sMiddlePoint = new Point(startPoint.x + (endPoint.x - startPoint.x) / 2, startPoint.y);
			Point eMiddlePoint = new Point(startPoint.x + (endPoint.x - startPoint.x) / 2, endPoint.y);
			// Four points plus the zero offset slot, so drawConnector labels the middle segment.
			int polygonX[] = new int[5];
			int polygonY[] = new int[5];
			polygonX[0] = startPoint.x;
			polygonY[0] = startPoint.y;
			polygonX[1] = sMiddlePoint.x;
			polygonY[1] = sMiddlePoint.y;
			polygonX[2] = eMiddlePoint.x;
			polygonY[2] = eMiddlePoint.y;
			polygonX[3] = endPoint.x;
			polygonY[3] = endPoint.y;
			drawConnector(polygonX, polygonY, transition.getName(), color);
		} else if (fromNode.getXpos() + fromRect.getWidth() / 2 < toNode.getXpos()
				&& fromNode.getXpos() + fromRect.getWidth() > toNode.getXpos()) {
			Point startPoint = new Point(fromNode.getXpos()+fromRect.getWidth()/2, fromNode.getYpos());
			Point endPoint = new Point(toNode.getXpos(), toNode.getYpos()+ toRect.getHeight()/2);
			Point midPoint = new Point(startPoint.x, endPoint.y);
			int polygonX[] = new int[4];
			int polygonY[] = new int[4];
			polygonX[0] = startPoint.x;
			polygonY[0] = startPoint.y;
			polygonX[1] = midPoint.x;
			polygonY[1] = midPoint.y;
			polygonX[2] = endPoint.x;
			polygonY[2] = endPoint.y;
			drawConnector(polygonX, polygonY, transition.getName(), color);
		} else if (fromNode.getXpos() > toNode.getXpos()
				&& fromNode.getXpos() + fromRect.getWidth() / 2> toNode.getXpos()+ toRect.getWidth()
				&& fromNode.getXpos() < toNode.getXpos()+ toRect.getWidth()) {
			Point startPoint = new Point(fromNode.getXpos()+fromRect.getWidth()/2, fromNode.getYpos());
			Point endPoint = new Point(toNode.getXpos()+toRect.getWidth(), toNode.getYpos()+ toRect.getHeight()/2);
			Point midPoint = new Point(startPoint.x, endPoint.y);
			int polygonX[] = new int[4];
			int polygonY[] = new int[4];
			polygonX[0] = startPoint.x;
			polygonY[0] = startPoint.y;
			polygonX[1] = midPoint.x;
			polygonY[1] = midPoint.y;
			polygonX[2] = endPoint.x;
			polygonY[2] = endPoint.y;
			drawConnector(polygonX, polygonY, transition.getName(), color);

		} else if (fromNode.getXpos() + fromRect.getWidth() / 2 > toNode
				.getXpos()
				|| fromNode.getXpos() + fromRect.getWidth() / 2 < toNode
						.getXpos()
						+ toRect.getWidth()) {
			// The target is wholly below: bottom centre to top centre, with a horizontal jog at
			// the halfway height.
			if (fromNode.getYpos() + fromRect.getHeight() < toNode.getYpos()) {
				Point startPoint = new Point(fromNode.getXpos()
						+ fromRect.getWidth() / 2, fromNode.getYpos()
						+ fromRect.getHeight());
				Point endPoint = new Point(toNode.getXpos()
						+ toRect.getWidth() / 2, toNode.getYpos());
				Point sMiddlePoint = new Point(startPoint.x, startPoint.y- (startPoint.y - endPoint.y)/ 2);
				Point eMiddlePoint = new Point(endPoint.x, endPoint.y+ (startPoint.y - endPoint.y)/ 2);
				int polygonX[] = new int[5];
				int polygonY[] = new int[5];
				polygonX[0] = startPoint.x;
				polygonY[0] = startPoint.y;
				polygonX[1] = sMiddlePoint.x;
				polygonY[1] = sMiddlePoint.y;
				polygonX[2] = eMiddlePoint.x;
				polygonY[2] = eMiddlePoint.y;
				polygonX[3] = endPoint.x;
				polygonY[3] = endPoint.y;
				drawConnector(polygonX, polygonY, transition.getName(), color);

			} else if (fromNode.getYpos() > toNode.getYpos()
					+ toRect.getHeight()) {
				// The target is wholly above and this test holds: the line goes 20 px out to the
				// right of the source, up to the target's mid-height, and into its right edge.
				if (fromNode.getXpos() + fromRect.getWidth() > toNode
						.getXpos()
						+ toRect.getWidth()
						&& fromNode.getXpos() < toNode.getXpos()
								+ toRect.getWidth() / 2) {
					Point startPoint = new Point(fromNode.getXpos()
							+ fromRect.getWidth(), fromNode.getYpos()
							+ fromRect.getHeight() / 2);
					Point endPoint = new Point(toNode.getXpos()
							+ toRect.getWidth(), toNode.getYpos()
							+ toRect.getHeight() / 2);
					Point sMiddlePoint = new Point(startPoint.x + 20,
							startPoint.y);
					Point eMiddlePoint = new Point(sMiddlePoint.x, endPoint.y);
					int polygonX[] = new int[5];
					int polygonY[] = new int[5];
					polygonX[0] = startPoint.x;
					polygonY[0] = startPoint.y;
					polygonX[1] = sMiddlePoint.x;
					polygonY[1] = sMiddlePoint.y;
					polygonX[2] = eMiddlePoint.x;
					polygonY[2] = eMiddlePoint.y;
					polygonX[3] = endPoint.x;
					polygonY[3] = endPoint.y;
					drawConnector(polygonX, polygonY, transition.getName(),
							color);

				} else {
					// Otherwise, top centre of the source to bottom centre of the target, jogging
					// horizontally at the halfway height.
					Point startPoint = new Point(fromNode.getXpos()
							+ fromRect.getWidth() / 2, fromNode.getYpos());
					Point endPoint = new Point(toNode.getXpos()
							+ toRect.getWidth() / 2, toNode.getYpos()
							+ toRect.getHeight());
					Point sMiddlePoint = new Point(startPoint.x, startPoint.y
							+ (endPoint.y - startPoint.y) / 2);
					Point eMiddlePoint = new Point(endPoint.x, endPoint.y
							- (endPoint.y - startPoint.y) / 2);
					int polygonX[] = new int[5];
					int polygonY[] = new int[5];
					polygonX[0] = startPoint.x;
					polygonY[0] = startPoint.y;
					polygonX[1] = sMiddlePoint.x;
					polygonY[1] = sMiddlePoint.y;
					polygonX[2] = eMiddlePoint.x;
					polygonY[2] = eMiddlePoint.y;
					polygonX[3] = endPoint.x;
					polygonY[3] = endPoint.y;
					drawConnector(polygonX, polygonY, transition.getName(),
							color);
				}
			} else {
				// The nodes overlap vertically: both ends are top centres, joined by a path 20 px
				// above whichever node is higher.
				Point startPoint = new Point(fromNode.getXpos()
						+ fromRect.getWidth() / 2, fromNode.getYpos());
				Point endPoint = new Point(toNode.getXpos() + toRect.getWidth()
						/ 2, toNode.getYpos());
				Point sMiddlePoint = null;
				Point eMiddlePoint = null;
				if (fromNode.getYpos() < toNode.getYpos()) {
					sMiddlePoint = new Point(startPoint.x, fromNode.getYpos()
							- 20);
					eMiddlePoint = new Point(endPoint.x, fromNode.getYpos()
							- 20);
				} else {
					sMiddlePoint = new Point(startPoint.x, toNode.getYpos()
							- 20);
					eMiddlePoint = new Point(endPoint.x, toNode.getYpos() - 20);
				}
				int polygonX[] = new int[5];
				int polygonY[] = new int[5];
				polygonX[0] = startPoint.x;
				polygonY[0] = startPoint.y;
				polygonX[1] = sMiddlePoint.x;
				polygonY[1] = sMiddlePoint.y;
				polygonX[2] = eMiddlePoint.x;
				polygonY[2] = eMiddlePoint.y;
				polygonX[3] = endPoint.x;
				polygonY[3] = endPoint.y;
				drawConnector(polygonX, polygonY, transition.getName(), color);
			}

		}
	}
}
