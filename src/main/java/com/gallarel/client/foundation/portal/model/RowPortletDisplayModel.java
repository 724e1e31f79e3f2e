package com.gallarel.client.foundation.portal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the shown portal: either one part over the full width (singleRow), or
 * columns (ColPortletDisplayModel) each holding parts.
 */
public class RowPortletDisplayModel extends PortletDisplayModel {
	private boolean singleRow;
	private List colPortlets = new ArrayList();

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
