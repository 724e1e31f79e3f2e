package com.gallarel.api.template.activity;

/**
 * One transition out of an activity. getRouteType and getForceType return plain ints, and the
 * signature does not tie them to RouteType.
 */
public interface AvailableTransition {

	/**
	 * 获得跳转曲线的ID
	 * @return 跳转曲线的ID
	 */
	public String getTdid();

	/**
	 * 获得跳转曲线的名称
	 * @return 的名称
	 */
	public String getName();

	/**
	 * 获得目标活动的ID
	 * @return 目标活动的ID
	 */
	public String getToActDID();

	/**
	 * 获得目标活动的模板ID
	 * @return 目标活动的ID
	 */
	public String getToActTID();

	/**
	 * 获得是否是活动的多个处理人标识
	 * @return 活动的多个处理人标识
	 */
	public boolean isMultiPotentialOwners();

	/**
	 * 获得是否是活动选择处理人标识
	 * @return 活动选择处理人标识
	 */
	public boolean isSelectPotentialOwners();

	/**
	 * 获得是否是活动处理人是为委托被委托人标识
	 * @return 判断是否是活动处理人是为委托被委托人
	 */
	public boolean isOriginalExecutor();

	/**
	 * 获得通道类型
	 * @return 通道类型
	 */
	public int getRouteType();

	/** 是否分派给所有处理人 */
	boolean getIsAssignedToAll();

	/**
	 * 获得强制流转的方式
	 * @return 强制流转的方式
	 */
	public int getForceType();

	/**
	 * 条件是否被激活
	 */
	public boolean isConditionFlag();

	/**
	 * 连线的描述
	 */
	public String getDesc();

	/**
	 * 跳转线是否多实例
	 */
	public boolean isMultiSequence();

}
