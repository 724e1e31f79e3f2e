package com.gallarel.api.substitute;

import java.util.List;

/**
 * User-level substitution view. Per-process items are added and looked up by process name.
 */
public interface SubstituteView extends SubstituteItemView{

	/**
	 * 获得委托上下文的用户Id
	 * @return 用户ID
	 */
	public String getUserId();

	/**
	 * 获得流程的委托项
	 * @param processName 流程名称
	 * @return 委托上下文的一项
	 */
	public SubstituteItemView getProcSubstituteItem(String processName);

	/**
	 * 获得委托上下文中流程名称的集合
	 * @return 委托项信息的集合
	 */
	public List getSubstituteProcNames();

	/**
	 * 添加委托上流程的委托项
	 * @param processName 流程名称
	 * @param item 委托上下文的一项
	 */
	public void addProcSubstituteItem(String processName,ProcSubstituteView item);

	/**
	 * 判断是否委托上下文中的所有委托项
	 * @return 是否所有委托项
	 */
	public boolean isSubstituteForAll();
}
