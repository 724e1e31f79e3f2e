package com.gallarel.client.foundation.mobile.message.service;

import commonj.sdo.DataObject;

/**
 * 消息服务类.
 */
public interface MessageService {
	/**
	 * 分页查询消息，返回JSON
	 * @param filter
	 * @param order
	 * @param startNum
	 * @param pageSize
	 * @return
	 */
	public String queryMobileMessageJson(String filter, String order, int startNum, int pageSize);
	
	/**
	 * 获取当前用户未读消息数量
	 * @return int
	 */
	int countUnReady();
	
	/**
	 * 依据消息Id查询消息
	 * @param messageId
	 * @return DataObject
	 */
	DataObject findMessageById(String messageId);

	/**
	 * 设为消息已读
	 * @param messageId
	 */
	void updateStatus(String messageId);
}
