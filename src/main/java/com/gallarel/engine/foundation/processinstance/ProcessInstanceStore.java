package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 取得ProcessData对象相关操作的数据存储接口
 *
 */
public interface ProcessInstanceStore {
	/**
	 * 创建流程实例
	 *
	 * @param processIns
	 *            processIns 流程实例基本信息
	 *
	 * @return ProcessInstanceVO 流程实例基本信息
	 */
	public ProcessInstanceVO createProcessIns(ProcessInstanceVO processIns,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程实例的扩展属性
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param exAttrName
	 *            扩展属性名
	 * @param exAttrValue
	 *            扩展属性值
	 *
	 * @throws MFFoundationException
	 */
	public void updateProcessInsExAttributes(String processInsId,
			String exAttrName, String exAttrValue,Connection conn)
			throws MFFoundationException;

	/**
	 * 根据流程实例ID取得流程实例基本信息
	 *
	 * @param processInsId
	 *            流程实例ID
	 *
	 * @return ProcessInstanceVO 流程实例基本信息
	 */
	public ProcessInstanceVO getProcessInsByIdForQuery(String processInsId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 根据查询条件取得流程实例列表
	 *
	 * @param filter
	 *            流程查询条件
	 * @param isAdmin
	 *            是否为管理员身份查询
	 * @param sessionId
	 *            当前session ID
	 *
	 * @return List 流程实例基本信息列表
	 */
	public List queryProcessInses(String filter, String sortFilter,
			boolean isAdmin, String sessionId,MFUser user,Connection conn)
			throws MFFoundationException;

	/**
	 * 根据查询条件取得流程实例列表
	 *
	 * @param filter
	 *            流程查询条件
	 * @param isAdmin
	 *            是否为管理员身份查询
	 * @param sessionId
	 *            当前session ID
	 * @param start
	 *            开始记录数
	 * @param count
	 *            记录数
	 *
	 * @return Page 流程实例基本信息列表
	 */
	public Page queryProcessInses(String filter, String sortFilter,
			boolean isAdmin, String sessionId, MFUser user, int start, int count,Connection conn)
			throws MFFoundationException;

	/**
	 * 删除流程实例
	 *
	 * @param processInsId
	 *            流程实例ID
	 *
	 * @return int 已删除的流程实例个数
	 */
	public int deleteProcessInsByPiid(String processInsId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 删除流程模板中流程实例
	 *
	 * @param processTmplId
	 *            流程模板ID
	 *
	 * @return int 已删除的流程实例个数
	 */
	public int deleteProcessInsByPtid(String processTmplId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 启动流程实例
	 *
	 * @param piid
	 *            流程实例ID
	 * @param starter
	 *            流程的启动者
	 * @param startDate
	 * @param expectedDate
	 * @param startStatus
	 */
	public void startProcessIns(String piid, String starter,
			Timestamp startDate, Timestamp expectedDate, int startStatus,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 中断流程实例和活动实例
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param user
	 * @param isDeep
	 * @param date
	 *            操作时间
	 */
	public void suspendProcessIns(String processInsId, MFUser user,
			boolean isDeep, Timestamp date,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 完成流程实例
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param date
	 * @param status
	 * @param workDuration
	 * @param isKeepWIs
	 *
	 * @throws MFFoundationException
	 */
	public void completeProcessIns(String processInsId, Timestamp date,
			int status, double workDuration, boolean isKeepWIs,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 取得流程实例的状态
	 *
	 * @param processInsId
	 *            流程实例ID
	 *
	 * @return int 流程实例状态
	 */
	public int getProcessInsStatus(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 * 判断并行路由是否完整
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param parallelId
	 *            并行路由ID
	 *
	 * @return boolean 并行路由是否完整
	 */
	public boolean isParallelJoined(String processInsId, String parallelId,Connection conn)
			throws MFFoundationException;

	/**
	 * 恢复流程实例
	 *
	 * @param processInsId
	 *            流程实例id
	 * @param user
	 * @param isDeep
	 * @param date
	 *
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	public void resumeProcessIns(String processInsId, MFUser user,
			boolean isDeep, Timestamp date,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 取得扩展流程实例基本信息
	 *
	 * @param processInsId
	 *            流程实例ID
	 *
	 * @return ProcessDataVO 流程实例继承信息
	 */
	public ProcessDataVO getProcessInsData(String processInsId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 *
	 * @param processInsId
	 *            流程实例id
	 * @param variableId
	 *            流程实例变量id
	 *
	 * @return Object 流程实例变量值
	 *
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	public Object getProcessInsVariable(String processInsId, String variableId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 更新流程实例数据，包括流程实例的URL
	 */
	public void updateProcessInsData(ProcessDataVO data,Connection conn)
			throws MFFoundationException;

	/**
	 * 停止流程实例
	 *
	 * @param processInsId
	 * @param user
	 * @param date
	 */
	public void terminateProcessIns(String processInsId, MFUser user,
			Timestamp date,Connection conn) throws ProcessInsNotExist,
			MFFoundationException;

	/**
	 * 创建流程实例的管理员
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param users
	 *            用户
	 */
	public void createProcessInsAdmins(String processInsId, List users,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 创建流程实例数据
	 *
	 * @param processData
	 *            流程实例数据
	 */
	public void createProcessInsData(ProcessDataVO processData,Connection conn)
			throws MFFoundationException;

	/**
	 *
	 * @param processInsId
	 *            流程实例id
	 *
	 * @return String 流程实例描述
	 *
	 * @throws MFFoundationException
	 */
	public String getProcessDesc(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程实例基本信息
	 *
	 * @param processInsId
	 * @param updates
	 */
	public void updateProcessDesc(String processInsId, String updates,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程实例状态
	 *
	 * @param processInsId
	 * @param status
	 * @param lastModifiedDate
	 */
	public void updateProcessStatus(String processInsId, int status,
			Timestamp lastModifiedDate,Connection conn) throws ProcessInsNotExist,
			MFFoundationException;

	/**
	 * 取得流程实例名称
	 *
	 * @param processInsId
	 * @return String
	 * @throws MFFoundationException
	 */
	public String getProcessName(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程实例优先级
	 *
	 * @param processInsId
	 * @param user
	 * @param date
	 * @param priority
	 */
	public void updatePriority(String processInsId, MFUser user,
			Timestamp date, int priority,Connection conn) throws ProcessInsNotExist,
			MFFoundationException;

	/**
	 * 在删除流程实例的同时，删除当前流程实例下所有的活动实例
	 *
	 * @param String
	 *            processInsId 流程实例ID
	 * @throws MFFoundationException
	 */
	public void deleteActInsesOfProcessIns(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 * 将流程实例状态置错(更新流程实例状态)
	 *
	 * @param aiid
	 * @param status
	 * @param date
	 *
	 * @throws MFFoundationException
	 */
	public void setProcessStatusAsInError(String aiid, int status,
			Timestamp date,Connection conn) throws MFFoundationException;

	/**
	 * 重试流程实例
	 *
	 * @param processInsId
	 *            流程实例id
	 * @param user
	 * @param date
	 *
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	public void retryProcessIns(String processInsId, MFUser user,
			Timestamp date,Connection conn) throws ProcessInsNotExist,
			MFFoundationException;

	/**
	 * 清除流程实例状态错误
	 *
	 * @param Timestamp
	 *            date
	 *
	 * @throws MFFoundationException
	 */
	public void cleanUpProcessIns(Timestamp date,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程实例状态
	 *
	 * @param piid
	 *            流程实例Id
	 *
	 * @return boolean 是否更新成功
	 */
	public boolean updateProcStatusByRunActIns(String piid,Timestamp date,Connection conn)
			throws MFFoundationException;

	/**
	 *
	 * @param iid
	 *            流程实例id
	 * @param tid
	 *            template id
	 * @param insideType
	 *            1 for process scope, any other value for block scope
	 * @param isSubflow
	 * @param activityInsMap
	 *            活动实例list
	 *
	 * @throws MFFoundationException
	 */
	public void getActivityInses(String iid, String tid,
			int insideType, boolean isSubflow, HashMap activityInsMap,
			HashSet transitions,Connection conn) throws MFFoundationException;

	/**
	 * 取得流程开始时间－－结束时间之间的流程实例列表
	 *
	 * @param calendarId
	 *            calendar id
	 * @param startTime
	 *            查询流程实例开始时间
	 * @param endTime
	 *            查询流程实例结束时间
	 *
	 * @return List 流程实例ＩＤ列表
	 */
	public List getRunningProcessInsesAfterStartTime(String calendarId,
			Timestamp startTime, Timestamp endTime,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程预解析时间
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param expectedDate
	 *            流程预解析时间
	 *
	 * @throws MFFoundationException
	 */
	public void updateProcessExpectedDate(String processInsId,
			Timestamp expectedDate,Connection conn) throws MFFoundationException;

	/**
	 * 确定正在处理状态下的活动实例在指定位置的数目, 若为二，则要对该循环块进行控制
	 *
	 * @param processInsId
	 *            流程实例Id
	 * @param actInsIdList
	 *            活动实例Id List
	 * @param actInsSet
	 *            活动实例Id Set
	 *
	 * @return HashSet 活动实例List
	 */
	public HashSet getRunningActInsInParallel(String processInsId,
			List actInsIdList, HashSet actInsSet,Connection conn)
			throws MFFoundationException;

	/**
	 * 将该并行的活动设置成已完成状态
	 *
	 * @param processInsId
	 *            流过程实例ID
	 * @param parallelId
	 *            并行路由ID
	 *
	 * @throws MFFoundationException
	 */
	public void setParallelItemToJoined(String processInsId,
			String parallelId,Connection conn) throws MFFoundationException;

	/**
	 * 将该并行的活动设置成未完成状态
	 *
	 * @param parallelIds
	 *            PARALLEL_ID values of the items
	 *
	 * @throws MFFoundationException
	 */
	public void setParallelItemToUnJoined(List parallelIds,Connection conn)
			throws MFFoundationException;

	/**
	 * 级联删除该流程实例下的子流程
	 *
	 * @param procInsIdList
	 *            流程实例list
	 *
	 * @throws MFFoundationException
	 */
	public void deleteProcessInsOfSubflows(List procInsIdList,Connection conn)
			throws MFFoundationException;

	/**
	 * 挂起流程实例
	 *
	 * @param actInsId
	 *            活动实例id
	 * @param date
	 *            实际操作时间
	 *
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	public void suspendProcessInsByActInsId(String actInsId, Timestamp date,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 取得历史流程实例基本信息
	 *
	 * @param processInsId
	 *
	 */
	public ProcessInstance getProcessInsHistoryById(String processInsId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	/**
	 * 根据查询条件取得历史流程实例列表
	 *
	 * @param filter
	 *            流程查询条件
	 * @param isAdmin
	 *            是否为管理员身份查询
	 * @param sessionId
	 *            当前session ID
	 *
	 * @return List 流程实例基本信息列表
	 */
	public List queryProcessInsHistorys(String filter, String sortFilter,
			boolean isAdmin, String sessionId, MFUser user,Connection conn)
			throws MFFoundationException;

	/**
	 * 根据查询条件取得历史流程实例列表
	 *
	 * @param filter
	 *            流程查询条件
	 * @param isAdmin
	 *            是否为管理员身份查询
	 * @param sessionId
	 *            当前session ID
	 * @param start
	 *            开始记录数
	 * @param count
	 *            记录数
	 *
	 * @return Page 流程实例基本信息列表
	 */
	public Page queryProcessInsHistorys(String filter, String sortFilter,
			boolean isAdmin, String sessionId, MFUser user, int start, int count,Connection conn)
			throws MFFoundationException;

	/**
	 * 取得历史流程实例数据
	 */
	public ProcessDataVO getProcessInsHistoryData(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 * 流程实例历史化
	 *
	 * @param processInsId
	 *            流程实例id
	 *
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	public void moveProcessInsToHistoryById(String processInsId,Connection conn)
			throws ProcessInsNotExist, MFFoundationException;

	public void deleteTasksOfProcessIns(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 *
	 * @param iid
	 * @param tid
	 * @param insideType
	 * @param isSubflow
	 * @param activityInsMap
	 * @param transitions
	 *
	 * @throws MFFoundationException
	 */
	public void getHistoryActivityInses(String iid, String tid,
			int insideType, boolean isSubflow, HashMap activityInsMap,
			HashSet transitions,Connection conn) throws MFFoundationException;

	/**
	 * 取得流程实例的管理员列表
	 */
	public List getProcessInsAdmins(String processInsId,Connection conn)
			throws MFFoundationException;

	/**
	 * 取得并行中流程实例内的活动实例ID
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param parallelId
	 *            并行ID
	 *
	 * @return List
	 *
	 * @throws MFFoundationException
	 */
	public List getJoinedActInsIds(String processInsId, String parallelId,Connection conn)
			throws MFFoundationException;

	/**
	 * 更新流程实例变量
	 */
	public void updateProcessInsVariable(String processInsId,
			String variableName, int typeValue, Object value,Connection conn)
			throws MFFoundationException;

	public Map getActIdMapping(String oldProcessTmplId,
			String newProcessTmplId,Connection conn) throws MFFoundationException;

	public void upgradeProcessInstancesOfPT(String oldPtid,
			String newPtid, String oldPkgTid,
			String newPkgTid,Connection conn) throws MFFoundationException;

	public void upgradeProcessInstancesOfPI(String processInsId,
			String oldPtid, String newPtid,
			String oldPkgTid, String newPkgTid,Connection conn) throws MFFoundationException;

	public void upgradeActivityInstancesOfPT(String oldProcessTmplId,
			String newProcessTmplId, Map actInsIdHash,Connection conn)
			throws MFFoundationException;

	public void upgradeActivityInstancesOfPI(String processInsId,
			String newProcessTmplId, Map actInsIdHash,Connection conn)
			throws MFFoundationException;

	public void upgradeTasksOfPT(String oldProcessTmplId,
			String newProcessTmplId, Map actInsIdHash,Connection conn)
			throws MFFoundationException;

	public void upgradeTasksOfPI(String processInsId, String newProcessTmplId,
			Map actInsIdHash,Connection conn) throws MFFoundationException;

	public List getSubProcesses(String processInsId,Connection conn)
			throws MFFoundationException;

	public void deleteRunningTasksOfProcessIns(String processInsId,Connection conn)
			throws MFFoundationException;
	
	public String getReleFormTid(String piid,String fdid,Connection conn) throws SQLException;
		
	public void createReleFormTIds(List tIds,Connection conn) throws SQLException;
		
	public String  updateReleFormTid(String piid,String fdid, String newTid,Connection conn) throws SQLException;
	
	public String updateReleFormTid(String oldFtid, String newFtid,Connection conn)throws SQLException;
	
	/**
	 * 创建流程变量
	 *
	 * @param processInsId
	 * @param variableName
	 * @param value
	 *
	 * @throws MFFoundationException
	 */
	public void createProcessInsVariable(String processInsId,
			String variableName, String value,Connection conn)
			throws MFFoundationException;
}
