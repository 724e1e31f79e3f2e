package com.gallarel.engine.service;

import com.gallarel.extention.DBHelper;

import java.sql.Connection;

/**
 * Base of the service beans: each answers the requests of one module and takes its connections
 * from DBHelper.
 */
public abstract class MFServiceBean {

	public abstract String getName();

	public abstract ServiceResponse handleRequest(ServiceRequest request);

	protected Connection getConnection() throws MFServiceException {
		return DBHelper.getConnection();
	}

	protected Connection getOrgConnection() throws MFServiceException {
		return DBHelper.getOrgConnection();
	}
}
