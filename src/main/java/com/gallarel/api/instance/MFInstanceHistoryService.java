package com.gallarel.api.instance;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.diagram.BlockInstanceMonitor;
import com.gallarel.api.diagram.ProcessInstanceMonitor;
import com.gallarel.api.diagram.ProcessStepDiagram;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.util.Page;

import java.util.List;

/**
 * Read-only access to historical process, activity and task instances, and to their comments and
 * urgency info. Instances are addressed by the same id kinds (piid, aiid, task id) as in the live
 * services.
 */
public interface MFInstanceHistoryService {

	public List queryHistoryProcessInses(String condition, String sortClause, boolean isWithVar)
	throws MFException;

	/**
	 * Paged form of the query above. It returns a Page instead of a List; pageNo and pageSize are
	 * passed through unchanged.
	 */
	public Page queryHistoryProcessInses(String condition, String sortClause, boolean isWithVar,
			int pageNo, int pageSize) throws MFException;

	public ProcessInstance getHistoryProcessInsById(String piid)
	throws MFException;

	public ProcessData getHistoryInstanceData(String piid) throws MFException;

	public ProcessInstanceMonitor getHistoryProcessMonitor(String piid)
	throws MFException;


	/**
	 * Keyed by the subflow's own instance id, not by the parent piid.
	 */
	public ProcessInstanceMonitor getHistorySubflowMonitor(String subflowpid)
	throws MFException ;
	
	/**
	 * Keyed by the block instance id, not by the enclosing piid.
	 */
	public BlockInstanceMonitor getHistoryBlockMonitor(String blockpid) throws MFException;
	
	/**
	 *得到历史活动实例列表，无翻页。
	 * @param condition  查询输入
	 * @return                      活动实例列表
	 * @throws MFException
	 */
	public List queryHistoryActivtityInses(String condition, String sortClause, boolean isWithVar) throws MFException;

	/**
	 * 得到历史活动实例列表，带翻页。
	 * @param condition  查询输入
	 * @param pageNo     第几页
	 * @param pageSize   每页行数
	 * @return           活动实例列表
	 * @throws MFException
	 */
	public Page queryHistoryActivtityInses(String condition, String sortClause, boolean isWithVar,
			int pageNo, int pageSize) throws MFException;

	/**
	 * 根据活动实例编号，得到活动实例
	 * 
	 * @param id
	 *            活动实例编号
	 * @return 活动实例
	 * @throws MFException 与服务器通讯失败时，或该活动实例不存在时
	 */
	public ActivityInstance getHistoryActivityInsById(String id)
	throws MFException;

	/**
	 * 根据条件得到历史任务实例列表，无翻页
	 * @param conditionSql   条件
	 * @return                      任务实例列表
	 * @throws MFException
	 */
	public List queryHistoryTasks(String conditionSql, String sortClause)
	throws MFException;

	/**
	 * 根据条件得到历史任务实例列表，带翻页
	 * @param conditionSql   条件
	 * @param pageNo            第几页
	 * @param pageSize          每页行数
	 * @return                      任务实例列表
	 * @throws MFException
	 */
	public Page queryHistoryTasks(String conditionSql, String sortClause,
			int pageNo, int pageSize) throws MFException;

	/**
	 * 根据任务实例编号，得到任务实例(历史情况下)
	 * @param id                   任务实例编号
	 * @return                     历史情况下的任务实例
	 * @throws MFException 与服务器通讯失败时，或该任务实例不存在时
	 */
	public Task getHistoryTaskById(String id) throws MFException;

	public ProcessStepDiagram getProcessHisStepDiagram(String piid) throws MFException;

	/**
	 * History urgency and comment info are offered only in paged form, unlike
	 * MFInstanceAssistantService, which also has unpaged List queries.
	 */
	public Page queryHistoryUrgencyInfos(String strwhere, String sortClause,
			int pageNo, int pageSize) throws MFException;
	
	public Page queryHistoryCommentInfos(String strwhere, String sortClause,
			int pageNo, int pageSize) throws MFException;

	public CommentInfo getHistoryCommentInfoById(String comminfoid)
			throws MFException;
	
	public UrgencyInfo getHistoryUrgencyInfoById(String urgencyinfoid)
	throws MFException;
	
	/**
	 * 设置当前操作是否是用户事务方式。此操作在和业务数据处理同属一事务时，由框架调用，因此用户在进行此种
	 * 操作时，一般不需要调用此方法。
	 * 
	 * @param isTransactionStatus 是否是事务
	 */
	public void setTransactionStatus(boolean isTransactionStatus);

	/**
	 * Binds this service to a session, as MFInstanceAssistantService.setSessionId does.
	 */
	public void setSessionId(String sessionId);


}
