package com.gallarel.template.object.function;

import java.io.Serializable;

/**
 * Holds one function definition. No field is validated, so any of them may be null, though
 * preCondition starts non-null.
 */
public class Function implements Serializable {

	private String tid;

	private String did;

	/**
	 * Defaults to "true", so a function with no condition set keeps that text rather than null.
	 */
	private String preCondition = "true";

	private String desc;

	private FunctionType type;

	/**
	 * False until setFromResourceFlag is called, which means the function counts as coming from
	 * the current activity.
	 */
	private boolean isFromResource;

	/**
	 * get the function tid
	 * 
	 * @return
	 */
	public String getFunctionTid() {
		return this.tid;
	}

	/**
	 * get the declare id.
	 * 
	 * @return declare id
	 */
	public String getFunctionDid() {
		return this.did;
	}

	/**
	 * set function tid
	 * 
	 * @param tid
	 */
	public void setFunctionTid(String tid) {
		this.tid = tid;
	}

	/**
	 * set declare id.
	 * 
	 * @param did
	 */
	public void setFunctionDid(String did) {
		this.did = did;
	}

	/**
	 * get pre condition.
	 * 
	 * @return
	 */
	public String getPreCondition() {
		return preCondition;
	}

	/**
	 * set pre condition
	 * 
	 * @param condition
	 */
	public void setPreCondition(String condition) {
		this.preCondition = condition;
	}

	/**
	 * get function description.
	 * 
	 * @return
	 */
	public String getDescription() {
		return this.desc;
	}

	/**
	 * set function description.
	 * 
	 * @param desc
	 */
	public void setDescription(String desc) {
		this.desc = desc;
	}

	/**
	 * get function type
	 * 
	 * @return
	 */
	public FunctionType getFunctionType() {
		return this.type;
	}

	/**
	 * set function type
	 * 
	 * @param funType
	 */
	public void setFunctionType(FunctionType funType) {
		this.type = funType;
	}

	/**
	 * Is the function from src template?
	 * 
	 * @return true -- from src template, <br>
	 *         false -- from current activity.
	 */
	public boolean isFromResource() {
		return this.isFromResource;
	}

	/**
	 * set function status
	 * 
	 * @param isFromResource
	 *            true -- from src template, <br>
	 *            false -- from current activity.
	 */
	public void setFromResourceFlag(boolean isFromResource) {
		this.isFromResource = isFromResource;
	}

}
