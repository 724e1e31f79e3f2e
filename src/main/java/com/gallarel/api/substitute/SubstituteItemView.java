package com.gallarel.api.substitute;

import java.sql.Timestamp;

/**
 * Common part of the substitution views: who substitutes, and from when until when.
 */
public interface SubstituteItemView {

	/**
	 * 获得被委托人的ID
	 * @return 被委托人ID
	 */
	public String getSubstitutor();

	/**
	 * 获得委托开始时间
	 * @return 委托开始时间
	 */
	public Timestamp getValidFromDate();

	/**
	 * 获得委托结束时间
	 * @return 委托结束时间
	 */
	public Timestamp getValidToDate();

}
