/*
 * Holds the result of convertModel: the layout's column count and an ordered list of row models,
 * one entry per emitted display row.
 */
package com.gallarel.client.foundation.portal.model;

import java.util.ArrayList;
import java.util.List;

public class PortalDisplayModel {
	private int colNum;
	private List rowPortlets = new ArrayList();
	public int getColNum() {
		return colNum;
	}
	public void setColNum(int colNum) {
		this.colNum = colNum;
	}
	public List getRowPortlets() {
		return rowPortlets;
	}
	public void setRowPortlets(List rowPortlets) {
		this.rowPortlets = rowPortlets;
	}
}
