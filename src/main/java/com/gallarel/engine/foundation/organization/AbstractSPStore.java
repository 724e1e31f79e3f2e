/*
 * Shared organization-store logic that finds the user ids belonging to departments by querying the
 * user-to-department table, whose table and column names come from inherited settings.
 * getUserIdsInDep picks between a prefix match on the department id, when DEPIDISBYRULE is set,
 * and an exact match through getUserIdsInDeps. Both query methods build SQL text from the
 * configured names and bind the ids as parameters. They convert each id by the configured IDType
 * and drop duplicate user ids, keeping first-seen order. They close their statement and result set
 * but leave the caller's connection open.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.identity.MFDep;
import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import static com.gallarel.engine.foundation.log.LogConstants.FLOWLOG;
import static com.gallarel.engine.foundation.log.LogConstants.SQLLOG;

/**
 * Common base class for the database specific organization stores,
 * adds shared methods to them.
 * 
 */
public class AbstractSPStore extends AbstractOrganizationStore {

	/**
	 * The log for the class.
	 * 
	 */
	private static final Log log = LogFactory.getLog(FLOWLOG);

	private static final Log sqlLog = LogFactory.getLog(SQLLOG);

	/**
	 * Either branch returns an empty list rather than null when DEPID is blank; the initial
	 * ArrayList is always replaced by the branch's result.
	 */
	@Override
	public List getUserIdsInDep(String depId, Connection conn) throws MFFoundationException {
		List userIds = new ArrayList();
		if (DEPIDISBYRULE) {
			userIds = getUserIdsInDepByRule(depId, conn);
		} else {
			
			// Wraps the single id in a list so the exact-match query, which accepts many ids, can
			// be reused.
			List allDepIds = new ArrayList();
			allDepIds.add(depId);
			userIds = getUserIdsInDeps(allDepIds, conn);
		}
		return userIds;
	}
	
	
	/**
	 * Walks the department tree depth first, appending each child's id before recursing into it,
	 * so subDepIds ends up in pre-order; the caller supplies and owns the accumulating list.
	 */
	private void getSubDepIdsOfSubDeps(String depId,
			List subDepIds, Connection conn) {
		List subDeps = super.getSubDepInfosOfDep(depId, conn);
		for (Iterator iter = subDeps.iterator(); iter.hasNext();) {
			MFDep dep = (MFDep) iter.next();
			subDepIds.add(dep.getDepId());
			getSubDepIdsOfSubDeps(dep.getDepId(), subDepIds, conn);
		}
	}
	

	/**
	 * Treats department ids as prefixes: depId "01" with the appended % matches "01", "0105" and
	 * "010502" alike, so users of the department and of every department whose id starts with it
	 * are returned.
	 */
	private List getUserIdsInDepByRule(String depId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get user of current dep:" + depId);

		List userIds = new ArrayList();

		// Both query methods share this guard, so a blank DEPID setting yields an empty list
		// without touching the database rather than an error.
		if (DEPID == null || DEPID.trim().length() == 0) {
			return userIds;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append(USERDEPUSERID);
			sql.append(" FROM ");
			sql.append(USERDEPTABLE);
			sql.append("  WHERE ");
			sql.append(USERDEPDEPID);
			sql.append(" LIKE ? ");
			if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {

				sql.append(" ORDER BY ");
				sql.append(USERDEPINDEX);
				sql.append(" ASC ");
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// prefix match on the department id
			stmt.setString(1, depId + "%");

			rs = stmt.executeQuery();

			while (rs.next()) {
				String userId = null;
				// Numeric ids are read with getInt and turned into text, so callers always receive
				// String ids whatever the column type.
				if (USERIDTYPE != null
						&& USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(1));
				} else {
					userId = rs.getString(1);
				}
				// contains is a linear scan, so the cost of deduplication grows quadratically with
				// the row count; the first occurrence in query order is kept.
				if (!userIds.contains(userId))
					userIds.add(userId);
			}
			log.debug(" the userIds of users in current dep:" + depId
					+ " is:" + userIds);
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			// The SQLException is logged with its stack, then replaced by an MFFoundationException
			// that carries only the message text.
			log.fatal("unable to get user of current dep:" + depId, e);
			throw new MFFoundationException(
					"unable to get user of current dep:" + depId);
		} finally {
			try {

				if (rs != null) {
					rs.close();

				}
				if (stmt != null) {
					stmt.close();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return userIds;

	}
	/**
	 * Precondition: depIds holds at least one String id; with an empty list the WHERE clause
	 * becomes empty parentheses, which the database rejects, surfacing as MFFoundationException.
	 */
	protected List getUserIdsInDeps(List depIds, Connection conn)
			throws MFFoundationException {
		
		if (log.isDebugEnabled())
			log.debug("get user ids of deps:" + depIds);

		List userIds = new ArrayList();

		if (DEPID == null || DEPID.trim().length() == 0) {
			return userIds;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append(USERDEPUSERID);
			sql.append(" FROM ");
			sql.append(USERDEPTABLE);
			sql.append(" WHERE ");
			sql.append("  ( ");
			// Emits one placeholder per id joined by OR; for three ids the clause reads ( col =?
			// OR col =? OR col =? ), and the ids are bound below to indexes 1, 2 and 3 in list
			// order.
			for (Iterator iter = depIds.iterator(); iter.hasNext();) {
				iter.next();
				sql.append(USERDEPDEPID);
				sql.append(" =? ");
				if (iter.hasNext())
					sql.append(" OR ");
			}
			sql.append(" ) ");
			// Sorting by the configured index column fixes the order of the returned ids, since
			// duplicates are only skipped, never reordered.
			if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {

				sql.append(" ORDER BY ");
				sql.append(USERDEPINDEX);
				sql.append(" ASC ");
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			for (int i = 0; i < depIds.size(); i++) {
				String depId = (String) depIds.get(i);

				// With a numeric DEPIDTYPE each id goes through Integer.parseInt; a non-numeric id
				// throws NumberFormatException, which is not a SQLException and so escapes the
				// catch below unlogged.
				if (DEPIDTYPE != null
						&& DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i + 1, Integer.parseInt(depId));
				} else {
					stmt.setString(i + 1, depId);
				}
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				String userId = null;
				if (USERIDTYPE != null
						&& USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(1));
				} else {
					userId = rs.getString(1);
				}

				if (!userIds.contains(userId))
					userIds.add(userId);
			}
			log.debug(" the userIds of users in deps:" + depIds + " is:"
					+ userIds);

		} catch (SQLException e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			log.fatal("unable to get user ids of deps:" + depIds, e);
			throw new MFFoundationException(
					"unable to get user ids of deps:" + depIds);
		} finally {
			// Closing failures are printed and swallowed so they never replace the result or the
			// exception already thrown.
			try {

				if (rs != null) {
					rs.close();

				}
				if (stmt != null) {
					stmt.close();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return userIds;

	}
	
}
