/*
 * Lays a list of portlets, each with a row and column span, onto a grid and turns the grid into a
 * PortalDisplayModel of display rows. The first pass walks the list in order with one shared
 * cursor, skipping occupied cells and claiming each portlet's whole span, so list order decides
 * position. The second pass reads the grid row by row: a row filled by one portlet becomes a
 * single-row model, a row whose portlets are all new becomes a row of columns, and a mixed row
 * stacks its new portlets under the matching columns of the previous row model. The portlets' new
 * flags are cleared along the way, so the flags are state shared between rows and carried into any
 * later call with the same objects.
 */
package com.gallarel.client.foundation.portal.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 将portal model转换成显示的portal模型
 */
public class PortalConverterHelper {

	/**
	 * 转换model
	 * @param portletInfos, 所有的portlet数据，每个portlet都包括跨行和跨列信息
	 * @param colNum, 布局是多少列显示
	 */
	public PortalDisplayModel convertModel(List portletInfos, int colNum) {
		// The grid has one row per portlet, enough for the case where every portlet starts its own
		// row; PortalTest's five portlets in three columns give a 5 x 3 grid. An empty list gives
		// a zero-row grid and a display model with no rows.
		int portletSize = portletInfos.size();
		
		PortletInfo[][] portlets = new PortletInfo[portletSize][colNum];
		int currentRowNum = 0;
		int currentColNum = 0;
		
		Iterator iter = portletInfos.iterator();
		while (iter.hasNext()) {
			PortletInfo portletInfo = (PortletInfo)iter.next();
			
			String portletId = portletInfo.getPortletId();
			int width = portletInfo.getWidth();//portlet的宽度
			int height = portletInfo.getHeight();//portlet的高度
			int rowSpan = portletInfo.getRowSpan();
			int colSpan = portletInfo.getColSpan();

			// leaveFlag turns false once the cursor runs past the last grid row, which ends the
			// attempt without storing this portlet; flag asks for another attempt after the cursor
			// has been moved down because the span did not fit.
			boolean leaveFlag = true;
			boolean flag = false;
			do{
				flag = false;
				if (currentRowNum > portletSize -1 ){
					leaveFlag = false;
				}
				if (leaveFlag) {
					if (leaveFlag) {
						// Steps right, then down, past cells already claimed by earlier spans,
						// such as the lower half of a two-row block placed before.
						Object value = portlets[currentRowNum][currentColNum];
						while (value != null) {
							currentColNum ++;
							if (currentColNum >= colNum) {
								currentColNum = 0;
								currentRowNum++;
							}
							if (currentRowNum > portletSize - 1) {
								leaveFlag = false;
								break;
							}
							value = portlets[currentRowNum][currentColNum];
						}
						if (!leaveFlag) {
							break;
						}
					}
					if (colSpan > 1 && rowSpan > 1) {
						int oldRowNum = currentRowNum;
						boolean ok = true;
						// A block is never split across the right edge: colSpan 2 starting at
						// column 2 of 3 gives 4 > 3, so the cursor moves to the next row and the
						// loop tries again.
						if (currentColNum + colSpan > colNum) {
							ok = false;
						}
						if (ok) {
							// Fills the block one column at a time, each column from oldRowNum
							// down rowSpan rows; rows past the grid's end are clamped to its last
							// row so the index stays in range.
							while (colSpan > 0) {
								int rs = rowSpan;
								currentRowNum = oldRowNum;
								if (currentColNum > colNum - 1) {
									currentColNum = 0;
									currentRowNum++;
									break;
								}
								portlets[currentRowNum][currentColNum] = portletInfo;
								colSpan --;
								while (rs > 1) {
									currentRowNum ++;
									if (currentRowNum > portletSize - 1){
										currentRowNum = portletSize -1;
									}
									portlets[currentRowNum][currentColNum] = portletInfo;
									rs--;
								}
								currentColNum ++;
							}
							// Puts the cursor back on the block's last column. At the right edge
							// it drops to the block's bottom row so the step below wraps to the
							// row under the block; otherwise it stays on the top row. PortalTest's
							// b (2 x 2 at row 1, column 0) leaves the cursor at row 1, column 2,
							// where c goes next.
							currentColNum--;
							if (currentColNum == colNum - 1){
								currentRowNum = oldRowNum + rowSpan - 1;
							} else {
								currentRowNum = oldRowNum;
							}
							flag = false;
						} else {
							// The retry starts at column 0 of the next row; because flag is set,
							// the one-column step below is skipped.
							currentColNum--;
							currentRowNum++;
							currentColNum = 0;

							flag = true;
						}

					} else if (colSpan > 1) {
						boolean ok = true;
						if (currentColNum + colSpan > colNum) {
							ok = false;
						}
						if (ok) {
							// Claims colSpan consecutive cells of the current row and leaves the
							// cursor on the last one; PortalTest's a with colSpan 3 fills row 0,
							// and the step below wraps the cursor to row 1.
							portlets[currentRowNum][currentColNum] = portletInfo;
							while (colSpan > 1) {
								currentColNum++;
								if (currentColNum > colNum - 1) {
									currentRowNum++;
									break;
								}
								portlets[currentRowNum][currentColNum] = portletInfo;
								colSpan--;
							}
							flag = false;
						} else {
							currentColNum--;
							currentRowNum++;
							currentColNum = 0;
							flag = true;
						}
					} else if (rowSpan > 1) {
						// Claims rowSpan cells down the current column, clamped to the last row,
						// then returns the cursor to the top row so the next portlet lands to its
						// right.
						portlets[currentRowNum][currentColNum] = portletInfo;
						int oldRowNum = currentRowNum;
						while (rowSpan > 1) {
							currentRowNum ++;
							if (currentRowNum > portletSize - 1){
								currentRowNum = portletSize -1;
							}
							portlets[currentRowNum][currentColNum] = portletInfo;
							rowSpan--;
						}//while
						currentRowNum = oldRowNum;
					} else {
						portlets[currentRowNum][currentColNum] = portletInfo;
					}
					// Moves one column past the placed portlet and wraps to column 0 of the next
					// row at the right edge; in PortalTest, d is found at row 2, column 2 after
					// skipping b's two cells, and the cursor then wraps to row 3.
					if (!flag) {
						currentColNum++;
					}
					if (currentColNum == colNum) {
						currentRowNum++;
						currentColNum = 0;
					}
				}
			} while (flag && leaveFlag);			
		}

		//convert to display model		
		PortalDisplayModel portalInfo = new PortalDisplayModel();
		portalInfo.setColNum(colNum);
		
		currentRowNum = 0;
		
		// Emitting the last list entry's id ends the second pass, so trailing empty grid rows add
		// nothing.
		String lastPortletId = portletInfos.isEmpty() ? null : ((PortletInfo) portletInfos.get(portletInfos.size() - 1)).getPortletId();
		RowPortletDisplayModel portlet = null;
		boolean isLastOne = false;
		for (int i=0; i < portletInfos.size(); i++) {
			if (isLastOne) {
				break;
			}
			// The column-0 portlet supplies the size, links, spans and title of a whole-row model
			// and has its new flag cleared after the row.
			PortletInfo rowInfo = portlets[i][0];
			boolean isTotleRow = true;
			boolean hasNewPortlet = false;
			boolean allNewPortlet = true;
			PortletInfo portletInfo = null;
			String rowPorteletId = null;
			Set rowNewIds = new HashSet();
			// isTotleRow stays true only when every cell holds the same portlet id; one empty cell
			// or a second id clears it.
			for (int k=0; k < colNum; k++) {
				currentRowNum = i;
				if (i < portletInfos.size()) {
					portletInfo = portlets[currentRowNum][k];
					if (portletInfo == null) {						
						isTotleRow = false;
					} else {
						if (rowPorteletId == null) {
							rowPorteletId = portletInfo.getPortletId();
						} else {
							if (!portletInfo.getPortletId().equals(rowPorteletId)) {
								isTotleRow = false;								
							}
						}
					}
				}
				// Any portlet still flagged new sets hasNewPortlet; an existing portlet clears
				// allNewPortlet, sending a row that mixes old and new portlets to the stacking
				// branch.
				if (portletInfo != null) {
					if (portletInfo.isNew()) {
						hasNewPortlet = true;
						rowNewIds.add(portletInfo.getPortletId());
					} else {
						if (!rowNewIds.contains(portletInfo.getPortletId())) {
							allNewPortlet = false;
						}						
					}
				} 
			}
			if (isTotleRow) {
				portlet = new RowPortletDisplayModel();
				portlet.setPortletId(rowPorteletId);
				portlet.setSingleRow(true);
				portlet.setWidth(rowInfo.getWidth());
				portlet.setHeight(rowInfo.getHeight());
				portlet.setUrl(rowInfo.getUrl());
				portlet.setMoreUrl(rowInfo.getMoreUrl());
				portlet.setColSpan(rowInfo.getColSpan());
				portlet.setRowSpan(rowInfo.getRowSpan());
				portlet.setTitle(rowInfo.getTitle());
				// i moves by rowSpan minus one here, and then by one more through the loop increment.
				if (isTotleRow && rowInfo.getRowSpan() > 1) {
					i = i + (rowInfo.getRowSpan()) - 1;
				}
				portalInfo.getRowPortlets().add(portlet);
				if (rowInfo.getPortletId().equals(lastPortletId)) {
					isLastOne = true;
					break;
				}
			} else {
				// A row that is neither filled by one portlet nor holds a new portlet adds no
				// model.
				if (hasNewPortlet) {
					if (allNewPortlet) {						
						portlet = new RowPortletDisplayModel();
						portlet.setSingleRow(false);		
						portalInfo.getRowPortlets().add(portlet);
						for (int n=0; n < colNum; n++) {
							portletInfo = portlets[currentRowNum][n];
							if (portletInfo != null) {
								if (portletInfo.isNew()) {
									ColPortletDisplayModel colPortlet = new ColPortletDisplayModel();
									// A column's width in grid columns is the portlet's colSpan,
									// or 1 when colSpan is not positive.
									colPortlet.setColNum(portletInfo.getColSpan() > 0 ? portletInfo.getColSpan() : 1);
									colPortlet.setWidth(portletInfo.getWidth());
									colPortlet.setHeight(portletInfo.getHeight());
									
									PortletDisplayModel portletItem = new PortletDisplayModel();	
									portletItem.setPortletId(portletInfo.getPortletId());
									portletItem.setWidth(portletInfo.getWidth());
									portletItem.setHeight(portletInfo.getHeight());
									portletItem.setUrl(portletInfo.getUrl());
									portletItem.setMoreUrl(portletInfo.getMoreUrl());
									portletItem.setColSpan(portletInfo.getColSpan());
									portletItem.setRowSpan(portletInfo.getRowSpan());
									portletItem.setTitle(portletInfo.getTitle());
									colPortlet.getPortlets().add(portletItem);
									// Clearing the flag here means a portlet covering several
									// cells of this row yields a single column, and on lower rows
									// it counts as existing.
									portletInfo.setNew(false);
									portlet.getColPortlets().add(colPortlet);
									if (portletInfo.getPortletId().equals(lastPortletId)) {
										isLastOne = true;
										break;
									}
								}
							}
						}
					} else {
						// curColValue2 counts distinct existing portlets from the left and so
						// selects the column of the previous row model to stack into. In
						// PortalTest, if every portlet starts new, row 2 holds b, b, d: b is
						// counted once, so d goes into column 1, under c.
						int curColValue2 = 0;
						Set ids = new HashSet();
						for (int n=0; n < colNum; n++) {
							portletInfo = portlets[currentRowNum][n];
							if (portletInfo != null) {								
								if (!portletInfo.isNew()) {
									if (!ids.contains(portletInfo.getPortletId())) {
										curColValue2++;
									}
									ids.add(portletInfo.getPortletId());
									continue;
								}
								// portlet is the row model made for an earlier row; get throws
								// IndexOutOfBoundsException when it has fewer columns than
								// curColValue2 requires.
								ColPortletDisplayModel colPortlet = (ColPortletDisplayModel) portlet.getColPortlets().get(curColValue2);								
								PortletDisplayModel portletItem = new PortletDisplayModel();	
								portletItem.setPortletId(portletInfo.getPortletId());
								portletItem.setWidth(portletInfo.getWidth());
								portletItem.setHeight(portletInfo.getHeight());
								portletItem.setUrl(portletInfo.getUrl());
								portletItem.setMoreUrl(portletInfo.getMoreUrl());
								portletItem.setColSpan(portletInfo.getColSpan());
								portletItem.setRowSpan(portletInfo.getRowSpan());
								portletItem.setTitle(portletInfo.getTitle());
								colPortlet.getPortlets().add(portletItem);
								if (portletInfo.getPortletId().equals(lastPortletId)) {
									isLastOne = true;
									break;
								}
								ids.add(portletInfo.getPortletId());
								curColValue2++;
							}
						}
					}
				}
			}
			// Clearing the column-0 portlet's flag makes a portlet that spans rows count as
			// existing on the rows below.
			if ( rowInfo != null){
				rowInfo.setNew(false);
			}
		}
		
		return portalInfo;
	}
}
