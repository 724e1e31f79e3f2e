package com.gallarel.api.instance;

import com.gallarel.api.MFException;
import com.gallarel.api.instance.assistant.AuditTrail;
import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.MessageInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.util.Page;

import java.util.List;

/**
 * 流程实例的相关信息服务<br>
 * 相关服务指：紧急信息，评论、留言等。 例：对流程实例进行评论，协办等。
 * 
 * 
 */
public interface MFInstanceAssistantService {
	/**
	 * 设置Session id到 关联到协助服务
	 * @param sessionId session String
	 */
	public void setSessionId(String sessionId);
	
	/**
	 * 得到审计信息
	 * @param id 审计信息编号
	 * @return 审计信息
	 * @throws MFException 失败时
	 */
	public AuditTrail getAuditInfoById(String id) throws MFException;
	/**
	 * 根据条件及翻页，得到审计记录信息
	 * @param condition 条件
	 * @param sortClause 排序条件
	 * @param pageNo 页码
	 * @param pageSize 每页条数
	 * @return 审计记录
	 * @throws MFException 失败时
	 */
	public Page queryAuditInfos(String condition, String sortClause,int pageNo , int pageSize)
		throws MFException;
	/**
	 * 创建评论信息
	 * @param ci 评论信息
	 * @throws MFException 失败时
	 */
	public void createCommentInfo(CommentInfo ci) throws MFException ;	
	/**
	 * 创建留言信息
	 * @param mi 留言信息
	 * @throws MFException 失败时
	 */
	public void createMessageInfo(MessageInfo mi) throws MFException ;	

	/**
	 * 获得评论信息
	 * @param commentInfoId 评论信息编号
	 * @return 评论信息
	 * @throws MFException 失败时
	 */
	public CommentInfo getCommentInfoById(String commentInfoId) throws MFException ;
	
	/**
	 * 更新评论信息
	 * @param ci 评论信息
	 * @throws MFException 失败时
	 */
	public void updateCommentInfo(CommentInfo ci) throws MFException;
	
	/**
	 * 根据评论信息编号列表，删除评论信息
	 * @param commentInfoIds 评论信息编号列表
	 * @throws MFException 失败时
	 */
	public void deleteCommentInfos(List commentInfoIds) throws MFException;
	
	/**
	 * 根据留言信息编号列表，删除留言信息
	 * @param messageInfoIds 留言信息编号列表
	 * @throws MFException 失败时
	 */
	public void deleteMessageInfos(List messageInfoIds) throws MFException;
	
	/**
	 * 根据条件及排序得到评论信息列表
	 * @param strwhere 条件
	 * @param sortClause 排序条件
	 * @return 评论信息列表
	 * @throws MFException 失败时
	 */
	public List queryCommentInfos(String strwhere, String sortClause) throws MFException;
	
	/**
	 * 根据条件及排序得到留言信息列表
	 * @param strwhere 条件
	 * @param sortClause 排序条件
	 * @return 留言信息列表
	 * @throws MFException 失败时
	 */
	public List queryMessageInfos(String strwhere, String sortClause) throws MFException;

	/**
	 * 根据条件及排序、翻页得到评论信息列表
	 * @param strwhere 条件
	 * @param sortClause 排序条件
	 * @param pageNo 第几页
	 * @param pageSize 每页条数
	 * @return 评论信息列表
	 * @throws MFException 失败时
	 */
	public Page queryCommentInfos(String strwhere, String sortClause,int pageNo, int pageSize) throws MFException;
	/**
	 * 根据条件及排序、翻页得到留言信息列表
	 * @param strwhere 条件
	 * @param sortClause 排序条件
	 * @param pageNo 第几页
	 * @param pageSize 每页条数
	 * @return 留言信息列表
	 * @throws MFException 失败时
	 */

	public Page queryMessageInfos(String strwhere, String sortClause,int pageNo, int pageSize) throws MFException;
	/**
	 * 获取紧急信息
	 * @param urgencyInfoId 紧急信息编号
	 * @return 紧急信息
	 * @throws MFException 失败时
	 */
	public UrgencyInfo getUrgencyInfoById(String urgencyInfoId) throws MFException ;
	/**
	 * 获取留言信息
	 * @param messageInfoId 留言信息编号
	 * @return 留言信息
	 * @throws MFException 失败时
	 */
	public MessageInfo getMessageInfoById(String messageInfoId) throws MFException;

	
	/**
	 * 创建紧急信息
	 * @param urgencyInfo 紧急信息
	 * @throws MFException 失败时
	 */
	public void createUrgencyInfo(UrgencyInfo urgencyInfo)
		throws MFException;
	
	/**
	 * 更新紧急信息
	 * @param urgencyInfo 紧急信息
	 * @throws MFException 失败时
	 */
	public void updateUrgencyInfo(UrgencyInfo urgencyInfo)
							throws MFException;
	
	/**
	 * 更新留言信息的已读标志<br>
	 * 此方法主要用于管理者在查看留言信息时，更新此标志，设置为已读
	 * @param messageInfoIds 留言信息编号列表
	 * @throws MFException 失败时
	 */
	public void updateMessageReadedFlag(List messageInfoIds) 
								throws MFException;
	/**
	 * 根据紧急信息编号列表，删除紧急信息
	 * @param urgencyInfoIds 紧急信息编号列表
	 * @throws MFException 失败时
	 */	
	public void deleteUrgencyInfos(List urgencyInfoIds) throws MFException;
	
	/**
	 * 根据条件及排序，获取紧急信息列表
	 * @param strwhere 条件
	 * @param sortClause 排序条件
	 * @return 紧急信息列表
	 * @throws MFException 失败时
	 */
	public List queryUrgencyInfos(String strwhere, String sortClause) throws MFException;
	
	/**
	 * 根据条件及排序及翻页，获取紧急信息列表
	 * @param strwhere 查询条件
	 * @param sortClause 排序条件
	 * @param pageNo 第几页
	 * @param pageSize 每页条数
	 * @return 紧急信息列表
	 * @throws MFException 失败时
	 */
	public Page queryUrgencyInfos(String strwhere, String sortClause,int pageNo, int pageSize) throws MFException;

	/**
	 * 获取指定人员的没有读取过的留言信息个数
	 * @param participantID 指定人员编号
	 * @return 留言信息个数
	 * @throws MFException 失败时
	 */
	public int getMessageInfoCount(String participantID) throws MFException ;

	
	/**
	 * 设置当前操作是否是用户事务方式。此操作在和业务数据处理同属一事务时，由框架调用，因此用户在进行此种
	 * 操作时，一般不需要调用此方法。
	 * 
	 * @param isTransactionStatus 是否是事务
	 */
	public void setTransactionStatus(boolean isTransactionStatus);
	
}
