package com.gallarel.api.instance.activity;

import com.gallarel.api.data.ExAttributes;

import java.sql.Timestamp;

/**
 * 
 * Activity instance
 * 
 */
public interface ActivityInstance {

	/**
	 * 获得活动实例ID
	 * 
	 * @return 活动实例ID
	 */
	public String getAiid();

	/**
	 * 获得活动实例名称
	 * 
	 * @return 活动实例名称
	 */
	public String getActivityName();

	/**
	 * 获得活动实例类型
	 * 
	 * @return 活动实例类型
	 */
	public ActivityInsType getActivityType();

	/**
	 * 获得活动模板ID
	 * 
	 * @return 活动模板ID
	 */
	public String getAtid();

	/**
	 * 获得活动实例描述
	 * 
	 * @return 描述
	 */
	public String getDesc();

	/**
	 * 得到活动定义ID
	 * 
	 * 
	 * @return 活动定义ID
	 */
	public String getAdid();

	/**
	 * 
	 * 获得活动实例状态
	 * 
	 * @return 活动实例状态
	 */
	public ActivityInsStatus getStatus();

	/**
	 * 获得流程实例ID
	 * 
	 * @return 流程实例ID
	 */
	public String getPiid();

	/**
	 * 得到流程模板ID
	 * 
	 * @return 流程模板ID
	 */
	public String getPtid();

	/**
	 * 得到流程定义ID
	 * 
	 * @return 流程定义ID
	 */
	public String getPdid();

	/**
	 * 获得流程名称
	 * 
	 * @return 流程名称
	 */
	public String getProcessName();

	/**
	 * 获得块实例ID
	 * 
	 * @return 块实例ID
	 */
	public String getBiid();

	/**
	 * 得到块模板ID
	 * 
	 * @return 块模板ID
	 */
	public String getBtid();

	/**
	 * 获得块名
	 * 
	 * @return 块名
	 */
	public String getBlockName();

	/**
	 * 
	 * 获得活动实例优先级
	 * 
	 * @return 优先级
	 */
	public int getPriority();

	/**
	 * 获得启动时间
	 * 
	 * @return 启动时间
	 */
	public Timestamp getStartedDate();
	
	/**
	 * 得到激活时间
	 * @return 激活时间
	 */
	public Timestamp getActivedDate();

	/**
	 * 
	 * 获得启动人员identity
	 * 
	 * @return 启动人员identity
	 */
	public String getStarterId();

	/**
	 * Declared separately from getStarterId and getStarterName.
	 */
	public String getStarter();

	/**
	 * 获得执行人员identity
	 * 
	 * @return 执行人员
	 */
	public String getExecutorId();

	/**
	 * Declared separately from getExecutorId and getExecutorName.
	 */
	public String getExecutor();

	/**
	 * 获得启动人员名称
	 * 
	 * @return 启动人员名称
	 */
	public String getStarterName();

	/**
	 * 获得执行人员名称
	 * 
	 * @return 执行人员名称
	 */
	public String getExecutorName();

	/**
	 * 获得活动实例完成时间
	 * 
	 * @return 活动实例完成时间
	 */
	public Timestamp getCompletedDate();

	/**
	 * 获得执行时间
	 * 
	 * @return 执行时间
	 */
	public Timestamp getExecutedDate();

	/**
	 * Time of the last change to this instance, separate from the started, completed and executed
	 * times.
	 */
	public Timestamp getLastModifiedDate();

	/**
	 * 获得启动模式
	 * 
	 * @return 启动模式
	 */
	public AutomationMode getStartMode();

	/**
	 * 获得完成模式
	 * 
	 * @return 完成模式
	 */
	public AutomationMode getFinishMode();

	/**
	 * 获得超期时间
	 * 
	 * @return 超期时间
	 */
	public Timestamp getExpiredDate();

	/**
	 * 获得容器超期时间
	 * 
	 * @return 容器超期时间
	 */
	public Timestamp getContainerExpiredDate();

	/**
	 * 得到工作时长
	 * 
	 * @return 工作时长
	 */
	public long getWorkDuration();

	/**
	 * Subflow counterpart of getPiid, for the subflow this activity refers to.
	 */
	public String getSubflowIID();

	/**
	 * Subflow counterpart of getPtid.
	 */
	public String getSubflowTID();

	public String getParallelID();

	public String getErrorReason();

	public boolean isGoBack();

	/**
	 * Definition id of the transition through which this instance was reached.
	 */
	public String getFromTransitionDid();

	/**
	 * Instance id of the activity this instance was reached from.
	 */
	public String getFromActInsId();
	
	/**
	 * 活动的内部类型
	 * @return 内部类型
	 */
	public int getInsideType();
	
	/**
	 * 得到扩展变量
	 * @return 扩展变量
	 */
	public ExAttributes getExAttributes();
}
