/*
 * Reads and writes user records for password changes through a DataService looked up from
 * MFormContext on every call. load fetches the entity named by entityName by user id, and update
 * writes a DataObject back.
 */
package com.gallarel.client.foundation.password.dao;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import org.springframework.stereotype.Repository;

@Repository
public class PasswordDao {
	private String entityName = "com.gallarel.client.foundation.password.model.MUser";
	public void update(DataObject dataObject){
		DataService dataService = (DataService)MFormContext.getService("DataService");
		dataService.update(dataObject);
	}
	public DataObject load(String userId){
		DataService dataService = (DataService)MFormContext.getService("DataService");
		DataObject userObj = dataService.load(entityName,userId);
		return userObj;
	}
}
