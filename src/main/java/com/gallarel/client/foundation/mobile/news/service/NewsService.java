package com.gallarel.client.foundation.mobile.news.service;

import com.gallarel.api.util.Page;

public interface NewsService {
	/**
	 * 新闻查询
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return
	 */
	public Page queryNews(String filter, String order, int startNum, int pageSize);
	
	public String queryNewsJson(String filter, String order, int startNum, int pageSize);
	
	/**
	 * 新闻分类查询
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return
	 */
	public Page queryNewsCatalogs(String filter, String order, int startNum, int pageSize);
	
	public String queryNewsCatalogsJson(String filter, String order, int startNum, int pageSize);
}
