/*
 * Declares how session records are created, read, deleted, updated and cleaned up. Each operation
 * runs on a JDBC Connection the caller passes in and reports failure as MFFoundationException, so
 * opening, committing and closing that connection stay with the caller.
 */
package com.gallarel.engine.foundation.session;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.SessionVO;

import java.sql.Connection;
import java.sql.Timestamp;

public interface SessionStore {
	public SessionVO createSession(SessionVO session, Connection conn) throws MFFoundationException;

	public SessionVO getSession(String guid, Connection conn) throws MFFoundationException;

	public SessionVO getMajorSession(SessionVO session, Connection conn) throws MFFoundationException;

	public void deleteSession(String sessionId, Connection conn) throws MFFoundationException;

	/**
	 * Takes only a session id and a new expiry time, not a whole SessionVO.
	 */
	public void updateSession(String sessionId, Timestamp expiredTime, Connection conn) throws MFFoundationException;

	public void cleanUpSession(Timestamp curTime, Connection conn) throws MFFoundationException;
}
