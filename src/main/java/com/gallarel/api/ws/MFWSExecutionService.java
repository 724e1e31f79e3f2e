package com.gallarel.api.ws;

import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.ws.domain.ActivityInstanceWO;
import com.gallarel.api.ws.domain.ActivityTmplWO;
import com.gallarel.api.ws.domain.DataStructWO;
import com.gallarel.api.ws.domain.PageWO;
import com.gallarel.api.ws.domain.ProcessDataWO;
import com.gallarel.api.ws.domain.ProcessInstanceWO;
import com.gallarel.api.ws.domain.ProcessTemplateWO;
import com.gallarel.api.ws.domain.TaskWO;
import com.gallarel.api.ws.domain.WSObject;
import com.gallarel.engine.foundation.domain.BasicAvailableTransition;
import com.gallarel.engine.foundation.domain.BasicMFPotentialOwner;
import com.gallarel.engine.foundation.domain.DataElement;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * Matrixflow webservice execution API, include the processes execution, activities
 * execution and activty instances query function etc.
 */
@WebService
public interface MFWSExecutionService {

	/**
	 * 
	 * web服务中的方法参数和返回值类型必须为WSObject，WSObject会与dom类型进行转换，而这些动态转
	 * 换，无法被webservice识别；
	 * 为了让一个方法的WSObject型的参数或返回值可以动态的与dom类型转换，在生成wsdl的时候，
	 * 在wsdl中强制把dom对象的类型定义存在。
	 * 
	 * 但是如果这个dom类型的定义没有被方法用到，就无法在wsdl生成。
	 * 为了强制让dom类型在wsdl出现，写了这个方法，这个方法根本不用被调用到，目的就是让相应的dom类型的名字在wsdl中定义。
	 * 
	 * @param e
	 * @param basicAvailableTransition
	 * @param potentialOwners
	 * @param basicMFPotentialOwner
	 */
	@WebMethod
	public void initWSDataType(DataElement e,BasicAvailableTransition basicAvailableTransition,PotentialOwners potentialOwners,BasicMFPotentialOwner basicMFPotentialOwner);
	
	/**
	 * 获得指定任务的对象；
	 * @param sessionId
	 * @param taskId
	 * @return
	 */
	@WebMethod
	public TaskWO getTaskById(String sessionId,String taskId);
	
	/**
	 * 返回的任务列表为List(Map)格式，数据封装到List(Map)中
	 * @param sessionId
	 * @param xml
	 * @param userId
	 * @param checkMfQueryRight
	 * @return
	 */
	@WebMethod
	public WSObject queryTasks(
			String sessionId,
			String xml,
			String userId,
			boolean checkMfQueryRight);
	
	/**
	 * 返回的任务列表为page对象；
	 * @param sessionId
	 * @param queryConditionStr
	 * @param orderByStr
	 * @param pageSize
	 * @param curPage
	 * @param checkMfQueryRight
	 * @return
	 */
	@WebMethod
	public PageWO queryTasks2(
			String sessionId,
			String queryConditionStr,
			String orderByStr,
			int pageSize,
			int curPage,
			boolean checkMfQueryRight);
	
	// ----------------------------------------------------------------------
	// -- Sysadm方法
	// ----------------------------------------------------------------------
	
	/**
	 * 用户登录Matrixflow；
	 * 
	 * @param userId
	 * @param password
	 * @return SessionID
	 */
	@WebMethod
	public String logon(
			String userId,
			String password);
	
	/**
	 * 强制登录：系统管理员可以对任意用户使用该登录方式，包括未激活用户。
	 * 
	 * @param sessionId
	 * @param userInfo
	 * @param options : optional param list , NULL is available.
	 * @param extra
	 * @return SessionID
	 */
	@WebMethod
	public String signon(
			String sessionId,
			WSObject userInfo,
			WSObject options,
			WSObject extra);
	
	/**
	 * 用户登出；
	 * @param sessionId
	 */
	@WebMethod
	public void logoff(
			String sessionId);
	
	
	// ----------------------------------------------------------------------
	// -- Procdef 查询
	// ----------------------------------------------------------------------	
	/**
	 * 返回List(Map)格式；
	 * @param sessionId
	 * @param conditionStr
	 * @param orderByStr
	 * @return
	 */
	@WebMethod
	public WSObject queryProcessTemplates(
			String sessionId,
			String conditionStr,
			String orderByStr);
	
	/**
	 * 执行分页
	 * 
	 * @param sessionId
	 * @param conditionStr
	 * @param orderByStr
	 * @param pageSize
	 * @param curPage
	 * @return
	 */
	@WebMethod
	public PageWO queryProcessTemplates2(
			String sessionId,
			String conditionStr,
			String orderByStr,
			int pageSize,
			int curPage);
	
	/**
	 * 获得流程模板定义， 封装为ProcessTemplateWO；
	 * @param sessionId
	 * @param processTemplateId
	 * @return
	 */
	@WebMethod
	public ProcessTemplateWO getProcessTemplateById(String sessionId,String processTemplateId);
	
	
	// ----------------------------------------------------------------------
	// -- Actdef 查询
	// ----------------------------------------------------------------------
	
	/**
	 * 返回：ActivityTmplWO对象;
	 * @param sessionId
	 * @param processDefinitionId
	 * @param activityTemplateId
	 * @return
	 */
	@WebMethod
	public ActivityTmplWO getActivityTemplateById(
			String sessionId,
			String processDefinitionId,
			String activityTemplateId);
	
	/**
	 * 根据流程定义ID获得活动定义模板；
	 * 
	 * 返回List(Map)格式；
	 * @param sessionId
	 * @param processDefinitionId
	 * @return
	 */
	@WebMethod
	public WSObject getActivityTmplsByPDID(
			String sessionId,
			String processDefinitionId);
	
	/**
	 * 根据流程模板ID获得活动定义模板；
	 * 返回List(Map)格式；
	 * @param sessionId
	 * @param processTemplateId
	 * @return
	 */
	@WebMethod
	public WSObject getActivityTmplsByPTID(
			String sessionId,
			String processTemplateId);
	
	// ----------------------------------------------------------------------
	// -- Procins查询
	// ----------------------------------------------------------------------	
	
	/**
	 * 返回List(Map)格式；
	 * @param sessionId
	 * @param conditionStr
	 * @param orderByStr
	 * @param _isQueryActIns
	 * @return
	 */
	@WebMethod
	public WSObject queryProcessInses(String sessionId,String conditionStr,String orderByStr,boolean _isQueryActIns);
	
	/**
	 * 执行分页
	 * 
	 * @param sessionId
	 * @param conditionStr
	 * @param orderByStr
	 * @param _isQueryActIns
	 * @param pageSize
	 * @param curPage
	 * @return
	 */
	@WebMethod
	public PageWO queryProcessInses2(String sessionId,String conditionStr,String orderByStr,boolean _isQueryActIns,int pageSize, int curPage);
	
	/**
	 * @param sessionId
	 * @param processInstanceId
	 * @return
	 */
	@WebMethod
	public ProcessInstanceWO getProcessInsById(String sessionId,String processInstanceId);
	
	// ----------------------------------------------------------------------
	// -- Actins查询
	// ----------------------------------------------------------------------	
	
	/**
	 * 返回List(Map)格式；
	 * @param sessionId
	 * @param conditionStr
	 * @param orderByStr
	 * @param _isQueryActIns
	 * @return
	 */
	@WebMethod
	public WSObject queryActivityInses(String sessionId,String conditionStr,String orderByStr,boolean _isQueryActIns);
	
	/**
	 * @param sessionId
	 * @param conditionStr
	 * @param orderByStr
	 * @param _isQueryActIns
	 * @param pageSize
	 * @param curPage
	 * @return
	 */
	@WebMethod
	public PageWO queryActivityInses2(String sessionId,String conditionStr,String orderByStr,boolean _isQueryActIns,int pageSize,int curPage);
	
	/**
	 * @param sessionId
	 * @param activityInstanceId
	 * @return
	 */
	@WebMethod
	public ActivityInstanceWO getActivityInsById(String sessionId,String activityInstanceId);
	
	//处于没有流程实例实例ID的情况下，获得流程实例初始的上下文数据。
	/**
	 * @param sessionId
	 * @param processTemplateId
	 * @return
	 */
	@WebMethod
	public ProcessDataWO getProcessInitialData(String sessionId,String processTemplateId);
	
	/**
	 * 获得某用户与某活动相关的跃迁信息；
	 * @param sessionId
	 * @param processInstanceId
	 * @param activityInstanceId
	 * @param userId
	 * @param procVar
	 * @return
	 */
	@WebMethod
	public WSObject getAvailableTransitionsOfAct(String sessionId,String processInstanceId,String activityInstanceId,String userId,ProcessDataWO procVar);
	
	/**
	 * 获得某用户与某活动相关的跃迁信息
	 * @param sessionId
	 * @param processInstanceId
	 * @param activityInstanceId
	 * @param userId
	 * @return
	 */
	@WebMethod
	public WSObject getAllTransitionsOfAct(String sessionId,String processInstanceId,String activityInstanceId,String userId);
	
	
	//获得流程实例开始活动的跃迁信息，由流程模板ID确定，不用给定流程实例ID。
	/**
	 * 
	 * @param sessionId
	 * @param processTemplateId
	 * @param procVar
	 * @return
	 */
	@WebMethod
	public WSObject getAvailableTransitionsOfStartProc(String sessionId,String processTemplateId,ProcessDataWO procVar);
	
	/**
	 * 获得流程开始活动的全部跃迁信息；
	 * @param sessionId
	 * @param processTemplateId
	 * @return
	 */
	@WebMethod
	public WSObject getAllTransitionsOfStartProc(String sessionId,String processTemplateId);
	
	/**
	 * 获得某用户与流程实例开始活动可用的跃迁的潜在执行者：
	 * 
	 * 该接口会设计到两部分分：权限和跃迁条件
	 * 1， 当前任务，当前用户是否有流程实例的开启权限，起始活动的跃迁权限->
	 * 1.1，判断跃迁的executorType:
	 * 1.1，1：如果executorType为5，说明是流程的提交人，提交需要进行权限校验，当前用户如果具备流程实例的开启权限，就可以提交
	 * 1.1.2；如果executorType不是5，说明跃迁不是流程的提交人，那么判断当前用户是否具备跃迁的权限，如果具备就可以提交，具备就可以获得跃迁的潜在执行者；
	 * 
	 * 2，结合procVar的取值，跃迁模板条件；约束是否可以获得跃迁的潜在执行者；
	 * 
	 * 当前任务的当前状态下（开启流程，执行流程，跳转任务）下，如果需要让用户分配下一步任务的执行者，则调用该方法。
	 * 
	 * @param sessionId
	 * @param processTemplateId
	 * @param userId
	 * @param procVar
	 * @return
	 */
	@WebMethod
	public WSObject getPotentialOwnersOfStartProc(String sessionId,String processTemplateId,String userId,ProcessDataWO procVar);

	//获得流程的实例中某个实例的某一个跃迁的潜在执行者
	/**
	 * 方法同：getPotentialOwnersOfStartProc；
	 * 
	 * 根据当前任务的当前状态下，来明确跃迁的时候，让当前用户为下一步的任务分配执行者；
	 *   
	 * @param sessionId
	 * @param processInstanceId
	 * @param activityInstanceId
	 * @param userId
	 * @param procVar
	 * @return
	 */
	@WebMethod
	public WSObject getPotentialOwnersOfAct(String sessionId,String processInstanceId,String activityInstanceId,String userId,ProcessDataWO procVar);
	
	
	// ----------------------------------------------------------------------
	// -- 执行流程
	// ----------------------------------------------------------------------	
	
	/**
	 * 获得流程实例容器中的数据；
	 * @param sessionId
	 * @param processInstanceId
	 * @return
	 */
	@WebMethod
	public DataStructWO getProcessInContainer(String sessionId,String processInstanceId);
	
	/**
	 * @param sessionId
	 * @param processTemplateId
	 * @param procVar
	 * @return 返回流程实例ID；
	 */
	@WebMethod
	public String createProcessInstance(String sessionId,String processTemplateId,DataStructWO procVar);
	
	
	//创建流程并立即启动执行流程。
	//按流程逐步执行的时候，调用顺序：
	//1，getAvailableTransitionsOfStartProc
	//2，getPotentialOwnersOfStartProc
	//3，createAndStartProcessInstance
	@WebMethod
	public String createAndStartProcessInstance(String sessionId,String processTemplateId,DataStructWO procVar);
	
	/**
	 * @param sessionId
	 * @param processTemplateId
	 * @param procVar
	 * @param potentialOwners
	 * @return
	 */
	@WebMethod
	public String createAndStartProcessInstance2(String sessionId,String processTemplateId,DataStructWO procVar,PotentialOwners potentialOwners);
	
	/**
	 * @param sessionId
	 * @param processTemplateId
	 * @param procVar
	 * @param defaultUserId
	 * @return
	 */
	@WebMethod
	public String createAndStartProcessInstance3(String sessionId,String processTemplateId,DataStructWO procVar,String defaultUserId);
	
	/**
	 * @param sessionId
	 * @param processTemplateId
	 * @param procVar
	 * @param defaultUserId
	 * @param potentialOwners
	 * @return
	 */
	@WebMethod
	public String createAndStartProcessInstance4(String sessionId,String processTemplateId,DataStructWO procVar, String defaultUserId, PotentialOwners potentialOwners);
	

	/**
	 * @param sessionId
	 * @param processInstanceId
	 * @param isRecursive 挂起该流程下的所有子子流程的流程实例；
	 */
	@WebMethod
	public void suspendProcessIns(String sessionId,String processInstanceId,boolean isRecursive);
	
	/**
	 * @param sessionId
	 * @param processInstanceId
	 */
	@WebMethod
	public void terminateProcessIns(String sessionId,String processInstanceId);
	
	/**
	 * @param sessionId
	 * @param processInstanceId
	 * @param isRecursive
	 */
	@WebMethod
	public void resumeProcessIns(String sessionId,String processInstanceId,boolean isRecursive);
	
	/**
	 * @param sessionId
	 * @param processInstanceId
	 */
	@WebMethod
	public void startProcessIns(String sessionId,String processInstanceId);
	
	/**
	 * Takes only a process instance ID, with no recursive flag, unlike suspendProcessIns and
	 * resumeProcessIns. As with every call here, sessionId is the value returned by logon or
	 * signon.
	 */
	@WebMethod
	public void deleteProcessInstance(String sessionId,String processInstanceId);
	
	//强制结束活动，慎用
	/**
	 * @param sessionId
	 * @param processDefinitionId
	 * @param activityDefinitionId
	 * @param userId
	 * @param potentialOwners
	 */
	@WebMethod
	public void forceFinishActIns(String sessionId,String processDefinitionId,String activityDefinitionId,String userId,PotentialOwners potentialOwners);
	
	/**
	 * Names the activity instance directly. forceFinishActIns instead takes process and activity
	 * definition IDs, a user ID and potential owners; this variant takes no user or potential
	 * owners.
	 */
	@WebMethod
	public void forceFinishActIns2(String sessionId,String activityInstanceId);
	// ----------------------------------------------------------------------
	// -- 执行Activity:Task
	// ----------------------------------------------------------------------	
	
	
	/**
	 * @param sessionId
	 * @param taskId
	 */
	@WebMethod
	public void claimTask(String sessionId,String taskId);
	
	/**
	 * 不带条件（平迁，不判断跃迁条件），对任务；
	 * 
	 * @param sessionId
	 * @param taskId
	 */
	@WebMethod
	public void completeTask(String sessionId,String taskId);
	
	/**
	 * 增加：transitionOfCompletionTask 跃迁属性；以及部分情况下 PotentialOwners;
	 * 
	 * @param sessionId
	 * @param taskId
	 * @param transitionOfCompletionTask
	 * @param potentialOwners
	 */
	@WebMethod
	public void completeTask3(String sessionId,String taskId,String transitionOfCompletionTask,PotentialOwners potentialOwners);
	
	/**
	 * @param sessionId
	 * @param taskId
	 * @param transitionOfCompletionTask
	 * @param data
	 */
	@WebMethod
	public void completeTask4(String sessionId,String taskId,String transitionOfCompletionTask,WSObject data);
	
	/**
	 * @param sessionId
	 * @param taskId
	 * @param transitionOfCompletionTask
	 * @param potentialOwners
	 */
	@WebMethod
	public void completeTask2(String sessionId,String taskId,String transitionOfCompletionTask,PotentialOwners potentialOwners);
	
	/**
	 * @param sessionId
	 * @param taskId
	 */
	@WebMethod
	public void releaseTask(String sessionId,String taskId);
	
	/**
	 * @param sessionId
	 * @param taskId
	 * @return
	 */
	@WebMethod
	public String getProgramURLOfTask(String sessionId,String taskId);
	
	/**
	 * 对任务进行转交；
	 * @param sessionId
	 * @param taskId
	 * @param toUserId
	 */
	@WebMethod
	public void transferTask(String sessionId,String taskId, String toUserId);
	
	/**
	 * 取消任务的转交
	 * @param sessionId
	 * @param taskId
	 */
	@WebMethod
	public void cancelTransferedTask(String sessionId,String taskId);
	
	/**
	 * 取消任务转办
	 * @param sessionId
	 * @param taskId
	 */
	@WebMethod
	public void cancelSubstitutedTask(String sessionId,String taskId);

	// ----------------------------------------------------------------------
	// -- 执行流程深化扩展功能
	// ---------------------------------------------------------------------
	
	/**
	 * 根据流程实例ID和变量名称来查询流程实例数据容器中的指定变量，如：
	 * getProcessInsVariable(E0001，E0002)
	 * 
	 * @param sessionId
	 * @param processInstanceId
	 * @param variableName
	 * @return
	 */
	@WebMethod
	public Object getProcessInsVariable(String sessionId,String processInstanceId, String variableName);

	/**
	 * 根据流程实例ID、活动实例ID、变量名称、值来为指定变量赋值。如：
	 * updateProcessInsVariable(E0001, A0001, PRIORITY, 2)
	 * 
	 * @param sessionId
	 * @param processInstanceId
	 * @param activityInstanceId
	 * @param variableName
	 * @param value
	 */
	@WebMethod
	public void updateProcessInsVariable(String sessionId,String processInstanceId, String activityInstanceId, String variableName, Object value);	
	
	//退回任务
	@WebMethod
	public void withdrawTask(String sessionId,String taskId);
	
	//被动退回任务
	@WebMethod
	public void gobackTask(String sessionId,String taskId);
	
	/**
	 * 对流程下的某个活动实例进行挂起；
	 * @param sessionId
	 * @param activityInstanceId
	 */
	@WebMethod
	public void suspendActivityIns(String sessionId,String activityInstanceId);
	
	/**
	 * @param sessionId
	 * @param activityInstanceId
	 */
	@WebMethod
	public void resumeActivityIns(String sessionId,String activityInstanceId);
}
