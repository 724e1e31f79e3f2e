/*
 * Holds a query form's paging settings and the results a data processor puts into it. Callers set
 * the page number and page size, read the first row's offset from them, and then store the total
 * count and that page's rows. Defaults are paging on, page 1 and 20 rows per page.
 */
package com.gallarel.form.model.component.composite;

import java.util.List;

/**
 * A query form component: how its data is paged, and the rows and counts its data processor fills
 * in.
 */
public class QueryForm {

	private boolean queryCached;
	private boolean pagination = true;
	private boolean queryAll;
	private int currentPageNumber = 1;
	private int perPageCount = 20;
	private int totalCount;
	/**
	 * Raw List, so no element type is fixed for the rows.
	 */
	private List data;

	public boolean isQueryCached() {
		return queryCached;
	}

	public void setQueryCached(boolean queryCached) {
		this.queryCached = queryCached;
	}

	public boolean getPagination() {
		return pagination;
	}

	public void setPagination(boolean pagination) {
		this.pagination = pagination;
	}

	public boolean isQueryAll() {
		return queryAll;
	}

	public void setQueryAll(boolean queryAll) {
		this.queryAll = queryAll;
	}

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	public int getPerPageCount() {
		return perPageCount;
	}

	public void setPerPageCount(int perPageCount) {
		this.perPageCount = perPageCount;
	}

	/** the offset of the current page's first row */
	public int getStartRowNumber() {
		// Pages count from 1. Page 3 with 20 rows per page gives (3 - 1) * 20 = 40. A page number
		// of 0 or below is treated as page 1 and gives 0.
		return Math.max(currentPageNumber - 1, 0) * perPageCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}
}
