package com.gallarel.client.foundation.mobile.statistic.service;

import com.gallarel.statistic.admin.model.StatisticsDiagram;

import java.util.List;

public interface StatisticMobileService {
	
	/**
	 * 统计分析列表
	 * @param catalogId 目录ID
	 * @param searchValue  查询参数
	 * @return
	 */
	public List<StatisticsDiagram> getAllStatisticlist(String catalogId,String searchValue);
	
}
