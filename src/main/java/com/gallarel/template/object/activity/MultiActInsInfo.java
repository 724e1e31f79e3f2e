package com.gallarel.template.object.activity;

import java.io.Serializable;

/**
 * One variable that splits an activity into parallel instances: the variable's id and the token
 * that separates its values.
 */
public class MultiActInsInfo implements Serializable {

	public String getVariableId() {
		return variableId;
	}

	public void setVariableId(String variableId) {
		this.variableId = variableId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	private String variableId;
	private String token;
}
