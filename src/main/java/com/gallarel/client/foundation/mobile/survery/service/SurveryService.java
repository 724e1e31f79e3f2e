/*
 * Contract for paged vote and vote catalog queries: each filter, order, offset and size call
 * returns either a Page or its JSON rendering for the mobile actions.
 */
package com.gallarel.client.foundation.mobile.survery.service;

import com.gallarel.api.util.Page;

/**
 * 
 * @ClassName: SurveryService
 * @Description: 选票查询的服务类
 * 
 */
public interface SurveryService {
	Page querySurvery(String filter, String order, int startNum, int pageSize);

	String querySurveryJson(String filter, String order, int startNum, int pageSize);

	// 获取选票的目录级别
	Page querySurveryCatalogs(String filter, String order, int startNum, int pageSize);

	String querySurveryCatalogsJson(String filter, String order, int startNum, int pageSize);
}
