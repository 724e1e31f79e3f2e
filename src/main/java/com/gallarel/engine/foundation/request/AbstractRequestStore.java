/*
 * Runs a JDBC-backed request queue in the WF_REQUEST table. createRequest inserts a row with
 * whatever status and timestamp the request carries. getAvailableRequests claims READY rows by
 * switching them to CHECKEDOUT under a fresh millisecond timestamp, then reads back exactly those
 * rows. getPendingRequests re-stamps every CHECKEDOUT row and returns them all. completeRequest
 * marks one row COMPLETED only while its timestamp still matches, and cleanUpRequests deletes
 * completed rows. The caller's Connection is never committed or closed here, so several calls can
 * share one transaction.
 */
package com.gallarel.engine.foundation.request;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.MFRequest;
import com.gallarel.engine.foundation.domain.RequestStatuse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The per-database subclasses shown add no SQL, so every database runs these same statements.
 */
public class AbstractRequestStore implements RequestStore {

	private static final Log log = LogFactory
			.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory
			.getLog("MatrixSQL");

	/**
	 * A blank or null schema yields an empty prefix. For example, schema "WF" gives "WF.", so
	 * table names become "WF.WF_REQUEST".
	 */
	protected String getSchema() {
		String schema = MFSystemProperties.getInstance().getSchema();
		if (schema == null || schema.trim().length() <= 0) {
			return "";
		}
		return schema + ".";
	}

	/**
	 * The nine values are bound in the same order as the column list. A null request or getter
	 * result fails before or during binding and is reported as MFFoundationException.
	 */
	public void createRequest(MFRequest mfrequest, Connection conn)
			throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql
					.append(" INSERT INTO "
							+ getSchema()
							+ "WF_REQUEST (ID,USERID,MODULE,SERVICE,AIID,SESSIONID,PARAMETERS,STATUS,TIMESTAMP)  ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, mfrequest.getId());
			stmt.setString(2, mfrequest.getUserId());
			stmt.setString(3, mfrequest.getModule());
			stmt.setString(4, mfrequest.getService());
			stmt.setString(5, mfrequest.getAIID());
			stmt.setString(6, mfrequest.getSessionID());
			stmt.setString(7, mfrequest.getParameters());
			stmt.setInt(8, mfrequest.getStatus());
			stmt.setString(9, mfrequest.getTimestamp());
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();

			log.fatal("Unable to create mfrequest #", e);
			throw new MFFoundationException("Unable to create mfrequest #");
		} catch (Exception ee) {
			if (log.isDebugEnabled())
				ee.printStackTrace();
			log.fatal("Unable to create mfrequest #", ee);
			throw new MFFoundationException("Unable to create mfrequest #");
		} finally {
			try
			{
				if(stmt != null)
				{
					stmt.close();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes by primary id. An id that matches no row changes nothing and raises no error.
	 */
	public void deleteRequest(String id, Connection conn)
			throws MFFoundationException {
		log.debug("delete request by id " + id);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("DELETE FROM "
					+ getSchema() + "WF_REQUEST WHERE ID = ? ");
			log
					.debug("deleteRequest() SQL: DELETE FROM "
							+ getSchema() + "WF_REQUEST WHERE ID = ?");
			stmt.setString(1, id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to delete request#", e);
			throw new MFFoundationException("Unable to delete request#");
		} finally {
			try {
				if(stmt != null)
				{
					stmt.close();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Claiming by update-then-select uses the timestamp as a token. The update marks rows, and the
	 * select finds only rows carrying this call's token.
	 */
	public List getAvailableRequests(Connection conn)
			throws MFFoundationException {
		MFRequest mfRequest = null;
		List mfRequestList = new ArrayList();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "
					+ getSchema()
					+ "WF_REQUEST SET STATUS=?,TIMESTAMP=? WHERE STATUS=? ");
			stmt = conn.prepareStatement(sql.toString());

			// The token is the decimal text of the current milliseconds, for example "123456".
			// Later, completeRequest must present this same string.
			String currenttime = String.valueOf(System
					.currentTimeMillis());

			// claim status 0 requests as status 1, tagged with this call's timestamp
			stmt.setInt(1, RequestStatuse._CHECKEDOUT);
			stmt.setString(2, currenttime);
			stmt.setInt(3, RequestStatuse._READY);
			stmt.executeUpdate();

			// Filtering on both status and token skips rows that were checked out earlier under
			// another token.
			StringBuffer selectSQL = new StringBuffer();
			selectSQL
					.append(" SELECT ID,USERID,MODULE,SERVICE,AIID,SESSIONID,PARAMETERS,STATUS,TIMESTAMP FROM "
							+ getSchema()
							+ "WF_REQUEST WHERE STATUS=? AND TIMESTAMP=? ");

			stmt1 = conn.prepareStatement(selectSQL.toString());
			stmt1.setInt(1, RequestStatuse._CHECKEDOUT);
			stmt1.setString(2, currenttime);

			rset = stmt1.executeQuery();

			// Returns an empty list, not null, when no READY rows existed to claim.
			while (rset.next()) {

				mfRequest = new MFRequest();
				mfRequest.setId(rset.getString(1));
				mfRequest.setUserId(rset.getString(2));
				mfRequest.setModule(rset.getString(3));
				mfRequest.setService(rset.getString(4));
				mfRequest.setAIID(rset.getString(5));
				mfRequest.setSessionID(rset.getString(6));
				mfRequest.setParameters(rset.getString(7));
				mfRequest.setStatus(rset.getInt(8));
				mfRequest.setTimestamp(rset.getString(9));
				mfRequestList.add(mfRequest);
			}
			
			return mfRequestList;
		} catch (SQLException e) {
			log.fatal("Unable get AvailableRequests #", e);
			throw new MFFoundationException("Unable get AvailableRequests #");
		} finally {
			// The result set closes before its statement. Close errors are only printed, so they
			// never hide the returned list or the thrown exception.
			try{
			 
				if(rset != null)
					rset.close();
				if(stmt != null)
					stmt.close();
				if(stmt1 != null)
					stmt1.close();
				
			}catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-stamps all CHECKEDOUT rows with the current time before reading them. Any holder of an
	 * older token then fails the timestamp match in completeRequest.
	 */
	public List getPendingRequests(Connection conn)
			throws MFFoundationException {
		MFRequest mfRequest = null;
		List mfRequestList = new ArrayList();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE " + getSchema()
					+ "WF_REQUEST SET TIMESTAMP=? WHERE STATUS=? ");
			stmt = conn.prepareStatement(sql.toString());

			String currenttime = String.valueOf(System
					.currentTimeMillis());

			stmt.setString(1, currenttime);
			stmt.setInt(2, RequestStatuse._CHECKEDOUT);
			stmt.executeUpdate();

			StringBuffer selectSQL = new StringBuffer();
			selectSQL
					.append(" SELECT ID,USERID,MODULE,SERVICE,AIID,SESSIONID,PARAMETERS,STATUS,TIMESTAMP FROM "
							+ getSchema() + "WF_REQUEST WHERE STATUS=? ");

			stmt1 = conn.prepareStatement(selectSQL.toString());
			stmt1.setInt(1, RequestStatuse._CHECKEDOUT);

			rset = stmt1.executeQuery();
			while (rset.next()) {

				mfRequest = new MFRequest();
				mfRequest.setId(rset.getString(1));
				mfRequest.setUserId(rset.getString(2));
				mfRequest.setModule(rset.getString(3));
				mfRequest.setService(rset.getString(4));
				mfRequest.setAIID(rset.getString(5));
				mfRequest.setSessionID(rset.getString(6));
				mfRequest.setParameters(rset.getString(7));
				mfRequest.setStatus(rset.getInt(8));
				mfRequest.setTimestamp(rset.getString(9));
				mfRequestList.add(mfRequest);
			}
			return mfRequestList;
		} catch (SQLException e) {
			log.fatal("Unable get pending requests #", e);
			throw new MFFoundationException("Unable get pending requests #");
		} finally {
			try{
			if(rset != null)
				rset.close();
			if(stmt != null)
				stmt.close();
			if(stmt1 != null)
				stmt1.close();
			}catch(SQLException e)
			{
				e.printStackTrace();			}
		}
	}

	/**
	 * Works as an optimistic check: the row changes only if id and timestamp both still match.
	 * With a stale timestamp, zero rows update and the method still returns normally.
	 */
	public void completeRequest(String id, String timestamp,
			Connection conn) throws MFFoundationException,
			MFModifiedException {
		log.debug("complete Request ");
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE " + getSchema()
					+ "WF_REQUEST SET STATUS=? WHERE ID=? AND TIMESTAMP=? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, RequestStatuse._COMPLETED);
			stmt.setString(2, id);
			stmt.setString(3, timestamp);
			log.debug("completeRequest() SQL:" + sql.toString());
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable get complete Request #", e);
			throw new MFFoundationException("Unable get complete Request #");
		} finally {
			try{
			if(stmt != null)
				stmt.close();
			}catch(SQLException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Removes every COMPLETED row in one statement, regardless of timestamp or owner.
	 */
	public void cleanUpRequests(Connection conn)
			throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("DELETE FROM "
					+ getSchema()
					+ "WF_REQUEST WHERE STATUS = ? ");
			stmt.setInt(1, RequestStatuse._COMPLETED);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable clean up requests ", e);
			throw new MFFoundationException("Unable clean up requests ");
		} finally {
			try{
				if(stmt != null)
				{
					stmt.close();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
