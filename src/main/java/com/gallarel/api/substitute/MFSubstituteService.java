package com.gallarel.api.substitute;

import com.gallarel.api.MFException;

import java.util.List;

/**
 * Service for substitution items. Every data method reports failure through MFException, but the
 * two setters do not. deleteSubstituteItems and querySubstituteItems take and return raw Lists, so
 * only the doc, not the signature, gives their element type.
 */
public interface MFSubstituteService {

	/**
	 * 创建委托项
	 * @param item 委托项信息
	 * @throws MFException
	 */
	public void createSubstituteItem(SubstituteItem item)throws MFException;

	/**
	 * 更新委托项
	 * @param item 委托项信息
	 * @throws MFException
	 */
	public void updateSubstituteItem(SubstituteItem item)throws MFException;

	/**
	 * 删除委托项
	 * @param itemId 委托项ID
	 * @throws MFException
	 */
	public void deleteSubstituteItem(String itemId)throws MFException;

	/**
	 * 删除一组委托项
	 * @param itemIds 委托项ID的集合
	 * @throws MFException
	 */
	public void deleteSubstituteItems(List itemIds)throws MFException;

	/**
	 * 根据ID获得委托项
	 * @param itemId 委托项ID
	 * @return 委托项信息
	 * @throws MFException
	 */
	public SubstituteItem getSubstituteItem(String itemId)throws MFException;

	/**
	 * 查询委托依赖于流程的一组委托项
	 * @param userId 委托人帐号
	 * @param processName 流程名称
	 * @return 委托项信息的集合
	 * @throws MFException
	 */
	public List querySubstituteItems(String userId,String processName)throws MFException;

	/**
	 * 设置事物的状态，在MFSession内部调用
	 * @param bTransaction 事物的状态
	 */
	public void setTransactionStatus(boolean bTransaction);

	/**
	 * 设置Session的ID值，在MFSession内部调用
	 * @param sessionId Sessionid的值
	 */
	public void setSessionId(String sessionId);
}
