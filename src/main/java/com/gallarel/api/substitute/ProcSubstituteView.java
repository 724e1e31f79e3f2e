package com.gallarel.api.substitute;

import java.util.List;

/**
 * Process-level substitution view. Items are looked up by activity instance ID or by sub-process
 * instance ID. Both DID getters return raw Lists.
 */
public interface ProcSubstituteView extends SubstituteItemView{

	/**
	 * 获得流程的名称
	 * @return 流程名称
	 */
	public String getProcessName();

	/**
	 * 获得流程实例中活动的委托项
	 * @param aiid 流程实例中活动ID
	 * @return 委托上下文的一项
	 */
	public SubstituteItemView getActSubstituteItem(String aiid);

	/**
	 * 获得流程实例中子流程实例的委托项
	 * @param subpiid 流程实例中子流程实例ID
	 * @return 委托上下文的一项
	 */
	public SubstituteItemView getBlockSubstituteItem(String subpiid);

	/**
	 * 获得委托上下文中子流程实例信息ID的集合
	 * @return 委托项信息的集合
	 */
	public List getSubstituteBlockDIDs();

	/**
	 * 获得委托上下文中活动信息ID的集合
	 * @return 委托项信息的集合
	 */
	public List getSubstituteActivityDIDs();

	/**
	 * 判断是否流程的委托项
	 * @return 是否流程的委托项
	 */
	public boolean isSubstituteForProcess();

}
