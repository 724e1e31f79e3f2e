/*
 * Contract for paged notice and notice-column queries. Each kind has a raw Page variant and a
 * JSON-fragment variant, and both take a where clause, an order clause, a row offset and a page
 * length.
 */
package com.gallarel.client.foundation.mobile.notice.service;

import com.gallarel.api.util.Page;

public interface NoticeService {

	public Page queryNotices(String whereClause,String whereOrder, int startNum, int length);
	
	public String queryNoticesJson(String whereClause,String whereOrder, int startNum, int length);
	
	public Page queryNoticeCatalogs(String whereClause,String whereOrder, int startNum, int length);
	
	public String queryNoticeCatalogsJson(String whereClause,String whereOrder, int startNum, int length);
}
