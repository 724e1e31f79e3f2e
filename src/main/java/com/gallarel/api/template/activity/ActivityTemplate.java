package com.gallarel.api.template.activity;

import com.gallarel.template.object.resource.DurationUnitType;

import java.util.Map;

/**
 * Read-only view of an activity template: layout position and size, kind, route and permission
 * flags. getRouteType returns a RouteType, while getSplitType and getPriority return plain ints.
 * The is- and get-prefixed owner methods come in pairs with the same documented meaning.
 */
public interface ActivityTemplate {

	/**
	 * 获得该印迹的ID
	 * @return 该印迹ID
	 */
	public String getAtid();

	/**
	 * 获得该印迹所属的流程定义ID
	 * @return 流程定义ID
	 */
	public String getAdid();

	/**
	 * 获得活动名称
	 * @return 活动名称
	 */
	public String getName();

	/**
	 * 获得活动描述
	 * @return 活动描述
	 */
	public String getDescription();


	/**
	 * 获得活动对象的横坐标
	 * @return 活动对象的横坐标
	 */
	public int getXPOS();

	/**
	 * 获得活动对象的纵坐标
	 * @return 活动对象的纵坐标
	 */
	public int getYPOS();

	/**
	 * 获得活动对象的高度
	 * @return 活动对象的高度
	 */
	public int getHeight();

	/**
	 * 获得活动对象的宽度
	 * @return 活动对象的宽度
	 */
	public int getWidth();


	/**
	 *
	 * 获得对象的类型
	 * @return 对象的类型
	 */
	public ActivityType getActivityType();

	/**
	 * 获得对象实现类型
	 * @return 对象的实现类型
	 */
	public ImplementationType getImplementationType();


	/**
	 * 获得活动路由类型
	 * @return 活动路由类型
	 */
	public RouteType getRouteType();

	/**
	 * 获得活动分割类型
	 * @return 活动分割类型
	 */
	public int getSplitType();

	/**
	 * 获得活动优先类型
	 * @return 活动的优先级
	 */
	public int getPriority();

	/**
	 * 判断是否通过用户指定处理人
	 * @return 是否通过用户指定处理人
	 */
	public boolean isSetPotentialOwnersByUser();

	/**
	 * 获得活动处理人是否多人
	 * @return 活动处理人是否多人
	 */
	public boolean isMultiPotentialOwners();

	/**
	 * 判断是否通过用户指定处理人
	 * @return 是否通过用户指定处理人
	 */
	public boolean getIsSetPotentialOwnersByUser();

	/**
	 * 获得活动处理人是否多人
	 * @return 活动处理人是否多人
	 */
	public boolean getIsMultiPotentialOwners();

	/**
	 * 获得用户定义的扩展属性集合
	 * @return 扩展属性集合
	 */
	public Map getUserDefinedExValueMap();

	/**
     * 获得用户权限资源库中的岗位ID
     * @return 岗位的ID
     */
	public String getAuthItemId();

	/**
	 * 获得日程ID
	 * @return 日程ID
	 */
	public String getCalendarId();

	/**
	 * 日期单位
	 */
	public DurationUnitType getDurationUnitType();

	/** 是否允许转交 */
	boolean isTransferEnable();
	/** 是否可转办 */
	boolean isSubstituteEnable();
	/** 是否可撤回 */
	boolean isWithdrawEnable();
	/** 是否可跳转 */
	boolean isJumpEnable();
	/** 是否可被送回 */
	boolean isGobackEnable();
	/** 是否可查看 */
	boolean isViewEnable();
	/** 是否可协办 */
	boolean isAssistEnable();
	/** 是否保留场景 */
	boolean isKeepTasks();
}
