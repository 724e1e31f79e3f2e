/*
 * Draws orthogonal connector lines with arrowheads between two activity boxes of a flow diagram
 * onto a Graphics2D. drawLine compares the two boxes' positions to choose an anchor point on each
 * box and one or two bends, using fixed box sizes from getWidth and getHeight. It draws the
 * straight segments itself, then passes the ordered corner points to the list form of drawArrow.
 * That method walks the segments, works out a band 5 px to each side of every segment, and has the
 * coordinate form of drawArrow fill a triangular head at the path's final point.
 */
package com.gallarel.client.diagram;

import com.gallarel.api.MFException;
import com.gallarel.api.template.activity.ActivityType;
import com.gallarel.api.template.activity.RouteType;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.template.object.transition.Position;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every member is static and the class has no fields, so separate drawing calls share no state.
 */
public class CustomFlowDiagramHelper {
  /**
   * Returns the pixel width that the connector routing assumes for a box. routeType is set to
   * RouteType.START_TYPE and is not read from act, so for a route activity the first test matches
   * and the result is 32; any other activity type gets 90.
   */
  private static int getWidth(ActivityTmplVO act) {
    int actType = act.getActivityType().getValue();
    int routeType = RouteType.START_TYPE;
    if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.START_TYPE) {
      return 32;
    }
    if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.STOP_TYPE) {
      return 32;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.SPLIT_TYPE) {
      return 33;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.JOIN_TYPE) {
      return 33;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.CONDITION_TYPE) {
      return 33;
    }
    return 90;
  }

  /**
   * Height counterpart of getWidth, with the same fixed routeType: a route activity measures 32
   * and any other activity 58. A route box at (100,40) therefore has its center at (116,56).
   */
  private static int getHeight(ActivityTmplVO act) {
    int actType = act.getActivityType().getValue();
    int routeType = RouteType.START_TYPE;
    if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.START_TYPE) {
      return 32;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.STOP_TYPE) {
      return 32;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.SPLIT_TYPE) {
      return 34;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.JOIN_TYPE) {
      return 34;
    }
    else if (actType == ActivityType.ROUTE_TYPE
        && routeType == RouteType.CONDITION_TYPE) {
      return 29;
    }
    return 58;
  }

  /**
   * Picks a route by x position first: the target wholly to the right, the target's left edge
   * under the source's right half, or the target's right edge under the source's left half. Any
   * other layout is routed by y position: target below, above, or in an overlapping row. Each case
   * draws its own segments and then hands the same corners, ordered from source to target, to
   * drawArrow, which puts the head on the last one. getRouteType is read only when fromNode is a
   * route activity.
   */
  public static void drawLine(Graphics2D G2D, ActivityTmplVO fromNode, ActivityTmplVO toNode) {
    Color lineColor = Color.black;
    // Split and condition route activities leave from their top center toward a target on the
    // right, instead of from their right side.
    boolean isSplit = false;
    if (fromNode.getActivityType().getValue() == ActivityType.ROUTE_TYPE
            && (fromNode.getRouteType().getValue() == RouteType.SPLIT_TYPE ||
               fromNode.getRouteType().getValue() == RouteType.CONDITION_TYPE))
      isSplit = true;

    java.util.List points = new ArrayList();
    // Case 1: the target starts beyond the source's right edge.
    if ( (fromNode.getXPOS() + getWidth(fromNode)) <
        toNode.getXPOS()) {
      if (isSplit) {
        if (fromNode.getRouteType().getValue() != RouteType.SPLIT_TYPE
                && fromNode.getRouteType().getValue() != RouteType.CONDITION_TYPE) {
          Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode) / 2,
                                               fromNode.getYPOS() + getHeight(fromNode) / 2);
          Position endPosition = new Position(toNode.getXPOS() + getWidth(toNode) / 2,
                                             toNode.getYPOS() + getHeight(toNode) / 2);
          Position middlePosition = new Position(endPosition.getX(), startPosition.getY());
          G2D.drawLine(startPosition.getX(), startPosition.getY(), middlePosition.getX(),
                       middlePosition.getY());
          G2D.drawLine(middlePosition.getX(), middlePosition.getY(), endPosition.getX(),
                       endPosition.getY());
          points.add(startPosition);
          points.add(middlePosition);
          points.add(endPosition);
          drawArrow(G2D, points);
        } else {
          // Goes up from the top center to the target's middle row, then right to the target's
          // left edge, with a single bend at (start x, target middle y). A route source at
          // (100,140) and a plain target at (200,10) give start (116,140), bend (116,39) and end
          // (200,39).
          Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode) / 2,
                                               fromNode.getYPOS());
          Position endPosition = new Position(toNode.getXPOS() ,
                                             toNode.getYPOS()+ getHeight(toNode) / 2);
          Position middlePosition = new Position(startPosition.getX(), endPosition.getY());
          G2D.drawLine(startPosition.getX(), startPosition.getY(), middlePosition.getX(),
                       middlePosition.getY());
          G2D.drawLine(middlePosition.getX(), middlePosition.getY(), endPosition.getX(),
                       endPosition.getY());
          points.add(startPosition);
          points.add(middlePosition);
          points.add(endPosition);
          drawArrow(G2D, points);
        }
      } else {
        // From the right middle of the source to the left middle of the target, with both bends at
        // the x halfway between them. For example, a source at (10,20) and a target at (200,100),
        // both 90x58, give start (100,49), bends (150,49) and (150,129), and end (200,129).
        Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode),
                                              fromNode.getYPOS() + getHeight(fromNode) / 2);
        Position endPosition = new Position(toNode.getXPOS(),
                                            toNode.getYPOS() + getHeight(toNode) / 2);
        Position sMiddlePosition = new Position(startPosition.getX() +
                                               (endPosition.getX() - startPosition.getX()) / 2,
                                               startPosition.getY());
        Position eMiddlePosition = new Position(startPosition.getX() +
                                                (endPosition.getX() - startPosition.getX()) / 2,
                                                endPosition.getY());
        G2D.drawLine(startPosition.getX(), startPosition.getY(), sMiddlePosition.getX(),
                     sMiddlePosition.getY());
        G2D.drawLine(sMiddlePosition.getX(), sMiddlePosition.getY(), eMiddlePosition.getX(),
                     eMiddlePosition.getY());
        G2D.drawLine(eMiddlePosition.getX(), eMiddlePosition.getY(), endPosition.getX(),
                     endPosition.getY());
        points.add(startPosition);
        points.add(sMiddlePosition);
        points.add(eMiddlePosition);
        points.add(endPosition);
        drawArrow(G2D, points);
      }
    }
    else if ( (fromNode.getXPOS()+ getWidth(fromNode) / 2) <
             toNode.getXPOS() &&
             (fromNode.getXPOS() + getWidth(fromNode) > toNode.getXPOS())) {
      // Case 2: the target's left edge lies strictly between the source's center x and its right
      // edge. The path rises from the source's top center and makes one turn into the target's
      // left middle.
      Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode) / 2,
                                           fromNode.getYPOS());
      Position endPosition = new Position(toNode.getXPOS() , toNode.getYPOS() +
                                         getHeight(toNode) / 2);
      Position middlePosition = new Position(startPosition.getX(), endPosition.getY());
      G2D.drawLine(startPosition.getX(), startPosition.getY(), middlePosition.getX(),
                   middlePosition.getY());
      G2D.drawLine(middlePosition.getX(), middlePosition.getY(), endPosition.getX(),
                   endPosition.getY());
        points.add(startPosition);
        points.add(middlePosition);
        points.add(endPosition);
        drawArrow(G2D, points);
    }
    else if (fromNode.getXPOS() > toNode.getXPOS() &&
             (fromNode.getXPOS() + getWidth(fromNode) / 2) >
             (toNode.getXPOS() + getWidth(toNode)) &&
             fromNode.getXPOS() <
             (toNode.getXPOS() + getWidth(toNode))) {
      // Case 3: the target lies further left, and its right edge falls between the source's left
      // edge and its center x. The path leaves the top center and turns once into the target's
      // right middle.
      Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode) / 2,
                                           fromNode.getYPOS());
      Position endPosition = new Position(toNode.getXPOS() + getWidth(toNode) , toNode.getYPOS() +
                                         getHeight(toNode) / 2);
      Position middlePosition = new Position(startPosition.getX(), endPosition.getY());
      G2D.drawLine(startPosition.getX(), startPosition.getY(), middlePosition.getX(),
                   middlePosition.getY());
      G2D.drawLine(middlePosition.getX(), middlePosition.getY(), endPosition.getX(),
                   endPosition.getY());
      points.add(startPosition);
      points.add(middlePosition);
      points.add(endPosition);
      drawArrow(G2D, points);
    }
    else if ( (fromNode.getXPOS() + getWidth(fromNode) / 2) > toNode.getXPOS() ||
             (fromNode.getXPOS() + getWidth(fromNode) / 2) <
             (toNode.getXPOS() + getWidth(toNode))) {

      // The enclosing test holds for every layout the earlier cases leave, because widths are
      // positive: the center x is either past the target's left edge or before its right edge.
      // This branch handles a source whose bottom edge is above the target's top edge.
      if ( (fromNode.getYPOS() + getHeight(fromNode)) < toNode.getYPOS()) {
        // target lies below the source
        Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode) / 2,
                                             fromNode.getYPOS() + getHeight(fromNode));
        Position endPosition = new Position(toNode.getXPOS() +
                                           getWidth(toNode) / 2, toNode.getYPOS());
        // Runs from bottom center to top center, with the horizontal leg at half the gap. start.y
        // - end.y is negative here and integer division truncates toward zero; for example, start
        // y 78 and end y 120 give -42 / 2 = -21, so both bends sit at y 99.
        Position sMiddlePosition = new Position(startPosition.getX(),
                                               startPosition.getY() -
                                               (startPosition.getY() - endPosition.getY()) / 2);
        Position eMiddlePosition = new Position(endPosition.getX(),
                                               endPosition.getY() +
                                               (startPosition.getY() - endPosition.getY()) / 2);
        G2D.drawLine(startPosition.getX(), startPosition.getY(), sMiddlePosition.getX(),
                     sMiddlePosition.getY());
        G2D.drawLine(sMiddlePosition.getX(), sMiddlePosition.getY(), eMiddlePosition.getX(),
                     eMiddlePosition.getY());
        G2D.drawLine(eMiddlePosition.getX(), eMiddlePosition.getY(), endPosition.getX(),
                     endPosition.getY());
        points.add(startPosition);
        points.add(sMiddlePosition);
        points.add(eMiddlePosition);
        points.add(endPosition);
        drawArrow(G2D, points);
      }
      else if (fromNode.getYPOS() >
               (toNode.getYPOS() + getHeight(toNode))) {
        // target lies above the source
        if ( (fromNode.getXPOS() + getWidth(fromNode)) > toNode.getXPOS() +
            getWidth(toNode) && fromNode.getXPOS() <
            (toNode.getXPOS() + getWidth(toNode) / 2)) {

          // The source reaches further right than the target and starts left of the target's
          // center. The path goes right past the source, up, and back left into the target's right
          // middle, passing to the right of both boxes.
          Position startPosition = new Position(fromNode.getXPOS() + getWidth(fromNode),
                                               fromNode.getYPOS() + getHeight(fromNode) / 2);
          Position endPosition = new Position(
              toNode.getXPOS() + getWidth(toNode) ,
              toNode.getYPOS() + getHeight(toNode) / 2);
          // The fixed 20 px sets how far the detour sticks out beyond the source's right edge.
          Position sMiddlePosition = new Position(startPosition.getX() + 20,
                                                 startPosition.getY());
          Position eMiddlePosition = new Position(sMiddlePosition.getX(), endPosition.getY());
          G2D.drawLine(startPosition.getX(), startPosition.getY(), sMiddlePosition.getX(),
                       sMiddlePosition.getY());
          G2D.drawLine(sMiddlePosition.getX(), sMiddlePosition.getY(), eMiddlePosition.getX(),
                       eMiddlePosition.getY());
          G2D.drawLine(eMiddlePosition.getX(), eMiddlePosition.getY(), endPosition.getX(),
                       endPosition.getY());
          points.add(startPosition);
          points.add(sMiddlePosition);
          points.add(eMiddlePosition);
          points.add(endPosition);
          drawArrow(G2D, points);
        }
        else {

          // Runs from the source's top center to the target's bottom center, with the horizontal
          // leg halfway. end.y is smaller than start.y here, so the negative half-gap moves the
          // first bend up and the second one down from the target.
          Position startPosition = new Position(fromNode.getXPOS() +
                                               getWidth(fromNode) / 2, fromNode.getYPOS());
          Position endPosition = new Position(
              toNode.getXPOS() + getWidth(toNode) / 2,
              toNode.getYPOS() + getHeight(toNode));
          Position sMiddlePosition = new Position(startPosition.getX(),
                                                 startPosition.getY() +
                                                 (endPosition.getY() -
                                                  startPosition.getY()) / 2);

          Position eMiddlePosition = new Position(endPosition.getX(),
                                                 endPosition.getY() -
                                                 (endPosition.getY() -
                                                  startPosition.getY()) / 2);
          G2D.drawLine(startPosition.getX(), startPosition.getY(), sMiddlePosition.getX(),
                       sMiddlePosition.getY());
          G2D.drawLine(sMiddlePosition.getX(), sMiddlePosition.getY(), eMiddlePosition.getX(),
                       eMiddlePosition.getY());
          G2D.drawLine(eMiddlePosition.getX(), eMiddlePosition.getY(), endPosition.getX(),
                       endPosition.getY());
          points.add(startPosition);
          points.add(sMiddlePosition);
          points.add(eMiddlePosition);
          points.add(endPosition);
          drawArrow(G2D, points);
        }
      }

      else {
        Position startPosition = new Position(fromNode.getXPOS() +
                                             getWidth(fromNode) / 2, fromNode.getYPOS());
        Position endPosition = new Position(
            toNode.getXPOS() + getWidth(toNode) / 2,
            toNode.getYPOS());

        Position sMiddlePosition;
        Position eMiddlePosition;
        if (fromNode.getYPOS() < toNode.getYPOS()) {
          sMiddlePosition = new Position(startPosition.getX(),
                                                 fromNode.getYPOS() - 20);
          eMiddlePosition = new Position(endPosition.getX(),
                                                 fromNode.getYPOS()  - 20);
        }
        else  {
          sMiddlePosition = new Position(startPosition.getX(),
                                                 toNode.getYPOS() - 20);
          eMiddlePosition = new Position(endPosition.getX(),
                                                 toNode.getYPOS()  - 20);
        }

        G2D.drawLine(startPosition.getX(), startPosition.getY(), sMiddlePosition.getX(),
                     sMiddlePosition.getY());
        G2D.drawLine(sMiddlePosition.getX(), sMiddlePosition.getY(), eMiddlePosition.getX(),
                     eMiddlePosition.getY());
        G2D.drawLine(eMiddlePosition.getX(), eMiddlePosition.getY(), endPosition.getX(),
                     endPosition.getY());
        points.add(startPosition);
        points.add(sMiddlePosition);
        points.add(eMiddlePosition);
        points.add(endPosition);
        drawArrow(G2D, points);
      }
    }
  }

  /**
   * Fills a triangular head with its tip at (x,y). (dx,dy) points from the tip back along the
   * line, so the base lies 10 px back and spreads 4 px to each side. Products are rounded by
   * adding 0.5 and truncating, which rounds negative values toward zero. Example: tip (200,129),
   * dx -50 and dy 0 give a = 50, dxu -9, dyu 0, dxn 0 and dyn 3, so the corners are (200,129),
   * (191,132) and (191,126).
   */
  private static void drawArrow(Graphics2D G2D, int x, int y, int dx, int dy) {
      final int ARR_SIZE = 10;
      final double ARRTRIANGLE_SMALLESTWIDTH = 4.0;
      int[] xPoints = new int[3];
      int[] yPoints = new int[3];

      double a = Math.sqrt(dx * dx + dy * dy);
      // When dx and dy are both 0 there is no direction, and nothing is drawn.
      if (a > 0) { // make sure we are not dividing by zero
          int dxu = (int) (ARR_SIZE / a * dx + 0.5);
          int dyu = (int) (ARR_SIZE / a * dy + 0.5);
          int dxn = (int) (ARRTRIANGLE_SMALLESTWIDTH / a * dy + 0.5);
          int dyn = -(int) (ARRTRIANGLE_SMALLESTWIDTH / a * dx + 0.5);

          xPoints[0] = x;
          yPoints[0] = y;
          xPoints[1] = x + dxu + dxn;
          yPoints[1] = y + dyu + dyn;
          xPoints[2] = x + dxu - dxn;
          yPoints[2] = y + dyu - dyn;
          G2D.fillPolygon(xPoints, yPoints, 3);
      }
  }
  /**
   * Takes the path corners as Position objects in drawing order and loops over the n-1 segments.
   * For each segment it works out start and end points and the corners of a band 5 px to each
   * side; on the last segment it also draws the head through the coordinate form. Only that head
   * is painted here; the lines come from drawLine. An empty list makes the band array size
   * negative, which throws NegativeArraySizeException, and a single point leads to no drawing.
   */
  private static void drawArrow(Graphics2D G2D, java.util.List points) throws MFException {
      final double LINE_DRAWED_WIDTH = 5.0;
      int i = 0;
      // Each array has one slot more than the list has points. The last slot is never written, so
      // it stays 0, and every read of xs[xs.length - 1] or ys[ys.length - 1] below yields 0. As a
      // result, xspan and yspan are 0, and the start and end points are used without any shift.
      int[] xs = new int[points.size() + 1];
      int[] ys = new int[points.size() + 1];
      Iterator iter = points.iterator();
      while (iter.hasNext()) {
        Position point = (Position) iter.next();
        xs[i] = point.getX();
        ys[i++] = point.getY();
      }

      // The band outline holds 4(n-1) entries for n points, two per side for each segment: 8 for a
      // three-corner path and 12 for a four-corner one.
      int[] xPoints = new int[ ((xs.length - 1) * 2 - 2) * 2 ];
      int[] yPoints = new int[ ((xs.length - 1) * 2 - 2) * 2 ];

      // Detrmine a line's left, right, up or down
      boolean up = true, right = true;
      int x0 = 0, y0 = 0, xspan = 0, yspan = 0;
      double a = 0.0;
      int dxu = 0, dyu = 0, dxn = 0, dyn = 0;

      int minX = 0, maxX = 0, minY = 0, maxY = 0;

      // counts the processed segments
      int number = 0, x1 = 0, y1 = 0;
      // i runs over the segments from point i to point i+1; xs.length - 2 is the number of corners
      // minus one.
      for (i = 0; i < xs.length - 2; i++) {
        number += 1;
        // Values are reset per segment, so no start point, end point or direction from the
        // previous segment carries over.
        x0 = y0 = x1 = y1 = 0;
        xspan = yspan = 0;
        up = true;
        right = true;

        // Determine the line is up or down
        if ( (ys[i] - ys[i + 1]) > 0) {
          // Screen y grows downward, so a positive ys[i] - ys[i+1] means the segment rises; a
          // level segment counts as not up.
          up = true;
        }
        else {
          up = false;
        }

        // Determine the line is left or right
        if ( (xs[i] - xs[i + 1]) < 0) {
          // right is false only when x increases along the segment; it is true when the segment
          // moves left or is vertical.
          right = false;
        }
        else {
          right = true;
        }

        if ( (ys[i] - ys[i + 1]) != 0) {
          // Horizontal shift along a sloped segment, scaled by dx/dy from the offset in the
          // trailing slot. The product is divided as integers before 0.5 is added.
          xspan = (int) (xs[xs.length - 1] * (xs[i] - xs[i + 1]) /
              (ys[i] - ys[i + 1]) + 0.5);
        }

        if ( (xs[i] - xs[i + 1]) != 0) {
          yspan = (int) (ys[ys.length - 1] * (ys[i] - ys[i + 1]) /
              (xs[i] - xs[i + 1]) + 0.5);
        }

        // Determine the start position of the line
        if (i == 0) {
          // On the first segment the start is moved by the offsets: the x-based form is used when
          // xspan lies within the offset, otherwise the y-based form. If neither fits,
          // InternalError is thrown, which is an Error and not an Exception.
          if (xspan <= xs[xs.length - 1] && xspan >= -xs[xs.length - 1]) {
            if (up) {
              x0 = xs[i] - xspan;
              y0 = ys[i] - ys[ys.length - 1];
            }
            else {
              x0 = xs[i] + xspan;
              y0 = ys[i] + ys[ys.length - 1];
            }
          }
          else if (yspan <= ys[ys.length - 1] && yspan >= -ys[ys.length - 1]) {
            if (right) {
              x0 = xs[i] - xs[xs.length - 1];
              y0 = ys[i] - yspan;
            }
            else {
              x0 = xs[i] + xs[xs.length - 1];
              y0 = ys[i] + yspan;
            }
          }
          else throw new InternalError("Error in ProcessMonitor.drawConnector(int[],int[])");

          // Deal with the situation of line is horizontal
          if ( (ys[i] - ys[i + 1]) == 0) {
            // For a level segment this result is overridden: only x moves, by the offset, toward
            // the next point.
            if ( (xs[i] - xs[i + 1]) > 0) {
              x0 = xs[i] - xs[xs.length - 1];
            }
            else {
              x0 = xs[i] + xs[xs.length - 1];
            }
            y0 = ys[i];
          }

          // Deal with the situation of line is vertical
          if ( (xs[i] - xs[i + 1]) == 0) {
            // For a vertical segment only y moves, toward the next point.
            if ( (ys[i] - ys[i + 1]) > 0) {
              y0 = ys[i] - ys[ys.length - 1];
            }
            else {
              y0 = ys[i] + ys[ys.length - 1];
            }
            x0 = xs[i];
          }
        }
        else {
          // Later segments start exactly on their corner, so consecutive segments share that
          // point.
          x0 = xs[i];
          y0 = ys[i];
        }

// Deternime the end point of the line
        if (i == xs.length - 3) {
          // On the last segment the end point gets the same offsets as the start case with the
          // signs mirrored, and then the head is drawn at it.
          if (xspan <= xs[xs.length - 1] && xspan >= -xs[xs.length - 1]) {
            if (up) {
              x1 = xs[i + 1] + xspan;
              y1 = ys[i + 1] + ys[ys.length - 1];
            }
            else {
              x1 = xs[i + 1] - xspan;
              y1 = ys[i + 1] - ys[ys.length - 1];
            }
          }
          else if (yspan <= ys[ys.length - 1] && yspan >= -ys[ys.length - 1]) {
            if (right) {
              x1 = xs[i + 1] + xs[xs.length - 1];
              y1 = ys[i + 1] + yspan;
            }
            else {
              x1 = xs[i + 1] - xs[xs.length - 1];
              y1 = ys[i + 1] - yspan;
            }
          }
          else throw new InternalError("Error in ProcessMonitor.drawConnector(int[],int[])");

          // Deal with the situation of line is horizontal
          if ( (ys[i] - ys[i + 1]) == 0) {
            if ( (xs[i] - xs[i + 1]) > 0) {
              x1 = xs[i + 1] + xs[xs.length - 1];
            }
            else {
              x1 = xs[i + 1] - xs[xs.length - 1];
            }
            y1 = ys[i + 1];
          }

          // Deal with the situation of line is vertical
          if ( (xs[i] - xs[i + 1]) == 0) {
            if ( (ys[i] - ys[i + 1]) > 0) {
              y1 = ys[i + 1] + ys[ys.length - 1];
            }
            else y1 = ys[i + 1] - ys[ys.length - 1];
            x1 = xs[i + 1];
          }
          // The direction given runs from the last corner back to the one before it, so the head
          // points into the target.
          drawArrow(G2D, x1, y1, xs[i] - xs[i + 1], ys[i] - ys[i + 1]);
        }
        else {
          // Segments other than the last end exactly on the next corner.
          x1 = xs[i + 1];
          y1 = ys[i + 1];
        }

        // make sure we are not dividing by zero
        a = Math.sqrt( (xs[i] - xs[i + 1]) * (xs[i] - xs[i + 1]) +
                      (ys[i] - ys[i + 1]) * (ys[i] - ys[i + 1]));
        // Two equal consecutive corners, such as a bend that falls on the start point, give a = 0.
        // That segment's band slots then keep their default 0.
        if (a != 0) {
          // the coordinate values used to determine the line
          dxu = (int) ( (LINE_DRAWED_WIDTH / a) * (ys[i] - ys[i + 1]) + 0.5);
          dyu = (int) ( (LINE_DRAWED_WIDTH / a) * (xs[i] - xs[i + 1]) + 0.5);

          // (-5·dy/a, 5·dx/a) is perpendicular to the segment and about 5 long. Example: segment
          // (150,49) to (150,129) has dy -80 and a = 80, so dxu = (int)(-4.5) = -4, dxn = 4 and
          // dyn = 0, which puts the sides at x 154 and 146.
          dxn = -dxu;
          dyn = dyu;

          // Draw left nodes of a line
          xPoints[2 * i] = x0 + dxn;
          // One side fills from the front at 2i and 2i+1, the other from the back at length-1-2i
          // and length-2-2i. Read in order, the array follows one side out and the other back,
          // forming a loop around the path. With three corners (length 8), segment 0 fills slots
          // 0, 1, 7 and 6, and segment 1 fills 2, 3, 5 and 4.
          xPoints[xPoints.length - 1 - 2 * i] = x0 - dxn;

          yPoints[2 * i] = y0 + dyn;
          yPoints[xPoints.length - 1 - 2 * i] = y0 - dyn;

          xPoints[2 * i + 1] = x1 + dxn;
          xPoints[xPoints.length - 2 - 2 * i] = x1 - dxn;

          yPoints[2 * i + 1] = y1 + dyn;
          yPoints[xPoints.length - 2 - 2 * i] = y1 - dyn;
        }


        // Keeps the bounding box of one segment chosen by path length: the only segment of a
        // two-corner path, the second of a three- or four-corner path, and the third of any longer
        // path. number is 1 for the first segment.
        if ( (xs.length == 5 && number == 2)||
            xs.length ==3 ||
            (xs.length == 4 && number ==2) ||
            (xs.length >= 6 && number ==3)) {
          minX = Math.min(x0, x1);
          maxX = Math.max(x1, x0);
          minY = Math.min(y0, y1);
          maxY = Math.max(y0, y1);
        }
      }
  }

}
