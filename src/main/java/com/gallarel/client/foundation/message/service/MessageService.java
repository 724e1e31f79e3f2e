/*
 * Declares the message inbox operations: paged and full listing, lookup by id, read and remind
 * flag updates, deletion, unread summaries and counts, and saving. It also declares a workflow
 * task status check. In the implementation, every method that reads or changes messages limits
 * itself to the current user's messages.
 */
package com.gallarel.client.foundation.message.service;

import com.gallarel.api.util.Page;

import commonj.sdo.DataObject;

import java.util.List;

public interface MessageService {

	/**
	 * 分页查询
	 */
	public Page queryByPage(String keyword, String isTransact,
			String orderFilter, int pageNow, int pageSize);

	/**
	 * 查询所有
	 */
	public Page queryAll(String orderFilter, String isTransact);

	/**
	 * 根据ID查找当前用户某条消息
	 * 
	 * @param messageId
	 */
	public DataObject findMessageById(String messageId);

	/**
	 * 更新当前用户消息为已读
	 * 
	 * @param messageId
	 */
	public void updateStatus(String messageId);

	/**
	 * 删除消息
	 * 
	 * @param ids
	 */
	public int deleteMessage(String[] ids);

	/**
	 * 获取当前用户未读消息
	 */
	public List queryUnReadMsgs();

	/**
	 * 获取当前用户所有未提醒消息
	 */
	public List queryUnRemindMsgs();

	/**
	 * 获取未读消息总数
	 */
	public int queryUnReadCount();

	/**
	 * 把当前用户所有未提醒消息改为提醒过的状态
	 */
	public void changeToRemind();

	/**
	 * 把所有未读消息改为消息已读
	 */
	public void updateAllReaded();

	/**
	 * 保存信息
	 */
	public void saveMessage(DataObject dataObj);

	/**
	 * Returns a status code for a workflow task id. In the implementation, "1" means the task is
	 * unclaimed or claimed by the caller, "2" claimed by someone else, "3" done, "4" not found and
	 * "5" an error.
	 */
	public String getStatusByTaskId(String mBizId);
}
