package com.gallarel.client.foundation.portal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the shown portal: either one part over the full width (singleRow), or
 * columns (ColPortletDisplayModel) each holding parts.
 */
public class RowPortletDisplayModel {
	private String portletId;
	private String title;
	private String url;
	private String moreUrl;
	private int width;
	private int height;
	private int colSpan;
	private int rowSpan;
	private boolean singleRow;
	private List colPortlets = new ArrayList();

	public String getPortletId() {
		return portletId;
	}

	public void setPortletId(String portletId) {
		this.portletId = portletId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMoreUrl() {
		return moreUrl;
	}

	public void setMoreUrl(String moreUrl) {
		this.moreUrl = moreUrl;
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

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public boolean isSingleRow() {
		return singleRow;
	}

	public void setSingleRow(boolean singleRow) {
		this.singleRow = singleRow;
	}

	public List getColPortlets() {
		return colPortlets;
	}

}
