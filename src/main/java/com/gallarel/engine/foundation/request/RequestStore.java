/*
 * Declares the request persistence contract that RequestDAO's chosen store class is cast to. Every
 * operation takes a JDBC Connection from the caller rather than opening one, and completion can
 * also report MFModifiedException.
 */
package com.gallarel.engine.foundation.request;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.MFRequest;

import java.sql.Connection;
import java.util.List;

public interface RequestStore {

	public void createRequest(MFRequest request, Connection connection)
			throws MFFoundationException;

	public void deleteRequest(String requestId,Connection connection)
			throws MFFoundationException;

	public List getAvailableRequests(Connection connection)
			throws MFFoundationException;

	public List getPendingRequests(Connection connection)
			throws MFFoundationException;

	public void completeRequest(java.lang.String requestId,
			java.lang.String timestamp, Connection connection)
			throws MFFoundationException, MFModifiedException;

	public void cleanUpRequests(Connection connection)
			throws MFFoundationException;

}
