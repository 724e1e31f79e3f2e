package com.gallarel.api.ws.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Carries a list, a map or a date through the web service, where a parameter or return value of
 * those types cannot stand on its own.
 */
public class WSObject {
	private List listValue;
	private Map mapValue;
	private Date dateValue;

	public List getListValue() {
		return listValue;
	}

	public void setListValue(List listValue) {
		this.listValue = listValue;
	}

	public Map getMapValue() {
		return mapValue;
	}

	public void setMapValue(Map mapValue) {
		this.mapValue = mapValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

}
