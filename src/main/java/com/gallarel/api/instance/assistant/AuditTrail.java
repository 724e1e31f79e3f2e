package com.gallarel.api.instance.assistant;

import java.sql.Timestamp;

/**
 * <p>
 * 该类定义了操作审计信息
 * </p>
 */

public interface AuditTrail {

	/**
	 * 获取审计所属实例id
	 * 
	 * @return
	 */
	public String getAiid();

	/**
	 * 获取审计记录id
	 * 
	 * @return
	 */
	public String getHistoryId();

	/**
	 * 获取操作时间
	 * 
	 * @return
	 */
	public Timestamp getOperateDate();

	/**
	 * 获取操作者id
	 * 
	 * @return
	 */
	public String getOperatorId();

	/**
	 * 获取操作者名称
	 * 
	 * @return
	 */
	public String getOperatorName();

	/**
	 * 获取流程id
	 * 
	 * @return
	 */
	public String getPiid();

	/**
	 * Command recorded for this audit entry; its arguments are returned separately by
	 * getCommandParameters.
	 */
	public String getCommand();

	/**
	 * 获取命令参数
	 * 
	 * @return
	 */
	public String getCommandParameters();

	/**
	 * A separate identifier from getHistoryId; both are exposed side by side.
	 */
	public String getAuditId();

	/**
	 * 获取活动名称
	 * 
	 * @return
	 */
	public String getActivityName();

	/**
	 * 获取流程名称
	 * 
	 * @return
	 */
	public String getProcessName();

}
