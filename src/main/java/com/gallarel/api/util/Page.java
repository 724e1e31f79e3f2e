/*
 * Read-only page of query results: its rows, navigation flags and start offsets, the total row
 * count, page size and page numbers.
 */
package com.gallarel.api.util;

import java.util.List;

public interface Page {

	public List getDataList() ;
	
	public boolean hasNextPage() ;
	  
	public boolean hasPreviousPage() ;
	
	public int getStartOfNextPage() ;
	  
	public int getStartOfPreviousPage() ;

	public long getTotalSize();
	
	public int getPageSize();
	
	public int getCurrentPageNumber();
	
	public int getTotalPageNumber();
}
