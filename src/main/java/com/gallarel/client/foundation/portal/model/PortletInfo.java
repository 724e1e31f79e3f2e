package com.gallarel.client.foundation.portal.model;

/**
 * A part placed in a portal, as the portal's layout reads it: its id, title, links, the width and
 * height set on the part (text such as "300" or "300px"; read as the number they start with) and
 * the rows and columns it spans. A part is new until the layout has placed it.
 */
public class PortletInfo {

	private String portletId;
	private String title;
	private String url;
	private String moreUrl;
	private String width;
	private String height;
	private int colSpan;
	private int rowSpan;
	private boolean isNew = true;

	private static int leadingNumber(String text) {
		if (text == null) {
			return 0;
		}
		String t = text.trim();
		int end = 0;
		while (end < t.length() && Character.isDigit(t.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(t.substring(0, end));
	}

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
		return leadingNumber(width);
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public int getHeight() {
		return leadingNumber(height);
	}

	public void setHeight(String height) {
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

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
