package com.gallarel.api.ws.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of results. m_start is a zero-based offset into the whole result set.
 */
public class PageWO
{

    List m_objects;
    int m_start;
    boolean m_nextPageFlag;
    int m_pageSize;
    int m_totalSize;

    public PageWO(List objects, int start, int pSize, int totalSize)
    {
        m_objects = objects;
        m_start = start;
        m_pageSize = pSize;
        m_totalSize = totalSize;
    }
    
    public PageWO()
    {
    	
    }

    /**
     * Gets the data contained in this page.
     * 
     * @return The list of entries of this page.
     */
    public List getDataList()
    {
        return m_objects;
    }
    
    public void setDataList(List data)
    {
        m_objects = data;
    }

    /**
     * Checks to see if the end of the total data set has been reached.
     * 
     * @return true if more data exists, false otherwise.
     */
    public boolean hasNextPage()
    {
        // Example: start 20, size 10, total 25 gives 30 < 25, which is false, so this is the last
        // page.
        if ((m_start + m_pageSize) < m_totalSize) return true;
        else return false;
    }

    /**
     * Checks to see if there is a previous page before this page.
     * 
     * @return true if a previous page exists, false otherwise.
     */
    public boolean hasPreviousPage()
    {
        // Example: start 5 or 10, size 10 gives start > 0, so true. Start 0 gives false.
        if (m_start > 0) return true;
        else return false;
    }

    /**
     * Gets the start of the next page.
     * 
     * @return The value representing the start of the next page in a series of pages.
     */
    public int getStartOfNextPage()
    {
        return m_start + m_pageSize;
    }

    /**
     * Gets the start of the previous page.
     * 
     * @return The value representing the start of the previous page in a series of pages.
     */
    public int getStartOfPreviousPage()
    {
        // Clamped at 0. Example: start 5, size 10 gives 0.
        return Math.max(m_start - m_pageSize, 0);
    }

    /**
     * Gets the total number of items that exist over all pages.
     * 
     * @return The total size of the data set.
     */
    public long getTotalSize()
    {
        return m_totalSize;
    }

    /**
     * Gets the pSize property from this page.
     * 
     * @return The value representing the number of items on each page.
     */
    public int getPageSize()
    {
        return m_pageSize;
    }

    /**
     * Gets the current page number.
     * 
     * @return The value representing the current page number.
     */
    public int getCurrentPageNumber()
    {
        // Page size must not be 0, or this throws ArithmeticException (s_EMPTY_PAGE has size 0).
        // Example: start 20, size 10 gives 30/10 = 3, a 1-based page number.
        return (m_start + m_pageSize) / m_pageSize;
    }

    /**
     * Gets the total number of pages.
     * 
     * @return An int representing the total number of pages.
     */
    public int getTotalPageNumber()
    {
        // Rounds up. Example: 25 items, size 10 gives 34/10 = 3 pages. Size 0 throws.
        return (m_totalSize + m_pageSize - 1) / m_pageSize;
    }

    /**
	 * @param totalSize the totalSize to set
	 */
	public void setTotalSize(long totalSize) {
		// A value outside int range fails to parse and throws NumberFormatException.
		this.m_totalSize = Integer.parseInt(""+totalSize);
	}
	
	/**
	 * @param number the start to set
	 */
	public void setStart(int number) {
		this.m_start = number;
	}
	
	/**
	 * @return the start
	 */
	public int getStart() {
		return this.m_start;
	}

	/**
	 * @param size the pSize to set
	 */
	public void setPageSize(int size) {
		this.m_pageSize = size;
	}

    /** The empty page. */
    public static final PageWO s_EMPTY_PAGE = new PageWO(new ArrayList(), 0, 0, 0);
    
}
