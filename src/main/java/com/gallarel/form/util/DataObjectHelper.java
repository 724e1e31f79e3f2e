package com.gallarel.form.util;

import com.gallarel.commonservice.data.EntityDataObject;

import commonj.sdo.DataObject;

/**
 * Creates the empty records of the mapped entities that DataService saves.
 */
public class DataObjectHelper {

	public static DataObject getDataObjectOfEntity(String entityName) {
		return new EntityDataObject(entityName);
	}
}
