package com.gallarel.client.foundation.portal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a portal row: the number of layout columns it spans, its size and its parts
 * (PortletDisplayModel), top to bottom.
 */
public class ColPortletDisplayModel {
	private int colNum;
	private int width;
	private int height;
	private List portlets = new ArrayList();

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public List getPortlets() {
		return portlets;
	}

}
