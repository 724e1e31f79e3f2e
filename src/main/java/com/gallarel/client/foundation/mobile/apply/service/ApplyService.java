package com.gallarel.client.foundation.mobile.apply.service;

/**
 *	@Desc 发起流程服务类
 */
public interface ApplyService {

	/**
	 * 分页查询所有的流程类型及其表单	
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return	流程类型列表及分页信息的JSON片段
	 */
	String queryNewAppCatalogsJson(String filter,String order,int startNum,int pageSize);
	/**
	 * 获取所有的新的表单
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return	表单模板列表及分页信息的JSON片段
	 */
	String queryNewAppsJson(String filter,String order,int startNum,int pageSize);
	/**
	 * 分页查询已创建的流程
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return	已创建流程列表及分页信息的JSON片段
	 */
	String queryCreatedAppsJson(String filter,String order,int startNum,int pageSize);
}
