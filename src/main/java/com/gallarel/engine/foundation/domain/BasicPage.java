package com.gallarel.engine.foundation.domain;

import com.gallarel.api.util.Page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BasicPage implements Page, Serializable {
	public static final BasicPage s_EMPTY_PAGE = new BasicPage(
			new ArrayList<Object>(), 0, 0, 0);

	List m_objects;
	int m_start;
	boolean m_nextPageFlag; // 是否还存在下一页，一般酌情做以优化

	int m_pageSize;

	int m_totalSize;

	/**
	 * Constructor of BasicPage.
	 * 
	 * @param list
	 * @param start
	 * @param pageSize
	 * @param totalSize
	 */
	public BasicPage(List list, int start, int pageSize, int totalSize) {
		m_objects = list;
		m_start = start;
		m_pageSize = pageSize;
		m_totalSize = totalSize;
	}

	/**
	 * List to which this page is applied.
	 * 
	 * @return
	 */
	public List getDataList() {
		return m_objects;
	}

	public void setDataList(List data) {
		this.m_objects = data;

	}

	/**
	 * If a Page Contains Entries After the current list.
	 * 
	 * @return
	 */
	public boolean hasNextPage() {
		if (m_start + m_pageSize < m_totalSize){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * If a Page Contains Entries Before the current list.
	 * 
	 * @return
	 */
	public boolean hasPreviousPage() {
		if (m_start > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Start offset of next page.
	 * 
	 * @return
	 */
	public int getStartOfNextPage() {
		return m_start + m_pageSize;
	}

	/**
	 * Start offset of the previous page
	 * 
	 * @return
	 */
	public int getStartOfPreviousPage() {
		return Math.max(m_start - m_pageSize, 0);
	}

	/**
	 * Total number of objects.
	 * 
	 * @return
	 */
	public long getTotalSize() {
		return m_totalSize;
	}

	/**
	 * Get Page Size.
	 * 
	 * @return
	 */
	public int getPageSize() {
		return m_pageSize;
	}

	public int getCurrentPageNumber() {
		if (m_pageSize <= 0){
			return 1;
		}

		return (m_start + m_pageSize) / m_pageSize;
	}

	public int getTotalPageNumber() {
		if (m_pageSize <= 0){
			return 1;
		}

		return (m_totalSize + m_pageSize - 1) / m_pageSize;
	}
}
