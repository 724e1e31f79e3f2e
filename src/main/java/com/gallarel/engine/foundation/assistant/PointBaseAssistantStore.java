/*
 * Reads pages of rows from five workflow tables: live message, comment and urgency info, plus
 * history comment and urgency info. The caller supplies raw SQL fragments and its own Connection.
 * Each public method runs the same steps. It builds a SELECT on the schema-prefixed table and
 * appends " WHERE " plus the filter, then the sort text. It walks the result, skipping rows before
 * start and stopping after count rows, and maps each kept row into a value object with an
 * inherited helper. A second COUNT(*) query with the filter alone gives the total for the returned
 * BasicPage. Result sets and statements are closed here, while the connection is left open for the
 * caller.
 */
package com.gallarel.engine.foundation.assistant;

import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.CommentInfoVO;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.assistant.UrgencyInfoVO;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.MessageInfoVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @DESCRIPTION: default implementation assistant store
 *
 */
public class PointBaseAssistantStore extends AbstractAssistantStore implements
		AssistantStore {
	/**
	 * General logger under the "MatrixLogic" category, used for debug traces of each query's
	 * arguments and for fatal messages when a query fails.
	 */
	private static final Log log = LogFactory
	.getLog("MatrixLogic");

	/**
	 * Separate "MatrixSQL" category that logs only the generated SQL text, so statement logging
	 * can be switched on apart from the general logger.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Returns one page of WF_INS_MESSAGE_INFO rows mapped into MessageInfoVO. start is a
	 * zero-based row offset into the sorted result. With start=10 and count=5, rows 10 to 14 are
	 * returned, and the loop stops on reading row 15.
	 */
	public Page queryMessageInfos(String filter,String sortFilter, int start, int count,Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("query message info of filter #"+filter+" sortFilter is:"+sortFilter);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");
			
			sql.append(" MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED");
			// getSchema's value is prepended straight onto the table name with no separator
			// between them, so any separator must already be part of that value.
			sql.append(" FROM " + this.getSchema() + "WF_INS_MESSAGE_INFO ");
			String whereFilter = null;
			String whereFilter2 = null;

			// A null or blank filter leaves whereFilter null, so the query then has no WHERE
			// clause and covers the whole table.
			if (filter != null && filter.trim().length() != 0)
				whereFilter = " WHERE " + filter;
			// Keeps the clause as it was before the sort text is added, so the COUNT(*) query
			// below gets only the filter and never the ordering text.
			whereFilter2 = whereFilter;
			
			// The sort text is appended verbatim after a space and no ORDER BY keyword is added
			// here. For example, filter "USER_ID='a'" with sort "ORDER BY CREATED_DATE" yields "
			// WHERE USER_ID='a' ORDER BY CREATED_DATE".
			if (sortFilter != null && sortFilter.trim().length() != 0){
				if(whereFilter!=null && whereFilter.trim().length() != 0)
					whereFilter = whereFilter + " " + sortFilter;
				else
					whereFilter =" " + sortFilter;
			}	

			if (whereFilter != null){
				sql = sql.append(whereFilter.toString());
			}

			// Filter and sort are already part of the SQL text, so no parameters are bound before
			// executing.
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			rs = stmt.executeQuery();
			List msgInfos = new ArrayList();
			MessageInfoVO info = null;

			int index = -1;
			// Paging is done in Java rather than in SQL, so every row before start is still
			// fetched from the driver and then skipped.
			while (rs.next()) {
				++index;
				if (index < start) {
					continue;
				}
				// Stops reading once count rows are collected. A count of zero or less hits this
				// break on the first row at start, which leaves the list empty.
				if (index >= start + count) {
					break;
				}

				info = new MessageInfoVO();
				getMessageInfoFromResultSet(rs, info);
				msgInfos.add(info);
			}

			// The total is counted separately because the loop above stops early and cannot know
			// how many rows match.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()
					+ "WF_INS_MESSAGE_INFO ");
			if (whereFilter2 != null && whereFilter2.trim().length() > 0)
				sqlSize.append(whereFilter2);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			rsSize = stmtSize.executeQuery();

			// Inherited helper turns the COUNT(*) result set into the total number of matching
			// rows.
			int totalSize = getEntityTotalSize(rsSize);

			// The page is given the requested start and count, not the number of rows gathered. A
			// last page may therefore hold fewer items than count, and a start past the end gives
			// an empty list while the total stays correct.
			BasicPage page = new BasicPage(msgInfos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			// The SQLException reaches only the log, because the exception thrown next is built
			// from the message text alone.
			log.fatal(
					"Unable to query message info of filter #" + filter +" sortFilter is:"+sortFilter,
					e);
			throw new MFFoundationException("Unable to query message info of filter #" + filter +" sortFilter is:"+sortFilter);
		} finally {
			// Releases both result sets and both statements but never the Connection, which the
			// caller passed in and still owns. Any close failure is swallowed so it cannot mask
			// the result or the original exception.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Same paging flow over WF_INS_COMMENT_INFO, with each kept row filled into a CommentInfoVO by
	 * the inherited comment mapper.
	 */
	public Page queryCommentInfos(String filter,String sortFilter, int start, int count,Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("query comment info of filter #"+filter+" sortFilter is:"+sortFilter);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");
			sql
					.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
			sql
					.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT");
			sql
					.append(" FROM " + this.getSchema() + "WF_INS_COMMENT_INFO ");

			String whereFilter = null;
			String whereFilter2 = null;

			if (filter != null && filter.trim().length() != 0)
				whereFilter = " WHERE " + filter;
			whereFilter2 = whereFilter;
			
			// Sort text follows the WHERE clause when there is one, otherwise it is appended alone
			// after a space.
			if (sortFilter != null && sortFilter.trim().length() != 0){
				if(whereFilter!=null && whereFilter.trim().length() != 0)
					whereFilter = whereFilter + " " + sortFilter;
				else
					whereFilter =" " + sortFilter;
			}
			
			if (whereFilter != null){
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			rs = stmt.executeQuery();
			List infos = new ArrayList();
			CommentInfo info = null;

			int index = -1;
			while (rs.next()) {
				++index;
				if (index < start) {
					continue;
				}
				// Rows from start+count onward are never read, so the result set is abandoned
				// partway and closed in the finally block.
				if (index >= start + count) {
					break;
				}
				info = new CommentInfoVO();
				getCommentInfoFromResultSet(rs, info);
				infos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()
					+ "WF_INS_COMMENT_INFO ");
			// Count query reuses only the pre-sort clause, so an ORDER BY passed in sortFilter
			// never reaches COUNT(*).
			if (whereFilter2 != null && whereFilter2.trim().length() > 0)
				sqlSize.append(whereFilter2);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(infos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to query comment info of filter #" + filter +" sortFilter is:"+sortFilter,
							e);
			throw new MFFoundationException("Unable to query comment info of filter #" + filter +" sortFilter is:"+sortFilter);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Same paging flow over WF_INS_URGENCY_INFO, whose column list adds PROCESS_NAME and target
	 * fields. Rows are mapped into UrgencyInfoVO by the inherited urgency mapper.
	 */
	public Page queryUrgencyInfos(String filter, String sortFilter,int start, int count,Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("query urgency info of filter #"+filter+" sortFilter is:"+sortFilter);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT URGENCY_ID,PIID, AIID, PROCESS_NAME, ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
			sql
					.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
			sql.append(" FROM " + this.getSchema() + "WF_INS_URGENCY_INFO ");

			String whereFilter = null;
			String whereFilter2 = null;

			if (filter != null && filter.trim().length() != 0)
				whereFilter = " WHERE " + filter;
			whereFilter2 = whereFilter;
			
			// Same rule as the other queries: the caller's sort text is used as given, with a
			// space in front.
			if (sortFilter != null && sortFilter.trim().length() != 0){
				if(whereFilter!=null && whereFilter.trim().length() != 0)
					whereFilter = whereFilter + " " + sortFilter;
				else
					whereFilter =" " + sortFilter;
			}

			if (whereFilter != null){
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			rs = stmt.executeQuery();
			List infos = new ArrayList();
			UrgencyInfo info = null;

			int index = -1;
			while (rs.next()) {
				++index;
				if (index < start) {
					continue;
				}
				if (index >= start + count) {
					// With start=0 and count=20, rows 0 to 19 are mapped, and the loop breaks when
					// index reaches 20.
					break;
				}
				info = new UrgencyInfoVO();
				getUrgencyInfoFromResultSet(rs, info);
				infos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()
					+ "WF_INS_URGENCY_INFO ");
			if (whereFilter2 != null && whereFilter2.trim().length() > 0)
				sqlSize.append(whereFilter2);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);
			// Total and the requested window travel together so the caller can work out further
			// pages from the page object.
			BasicPage page = new BasicPage(infos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to query urgency info of filter #" + filter +" sortFilter is:"+sortFilter,
							e);
			throw new MFFoundationException("Unable to query urgency info of filter #" + filter +" sortFilter is:"+sortFilter);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Same paging flow over WF_HIS_COMMENT_INFO. It selects the same columns as the live comment
	 * query, so the same comment mapper fills CommentInfoVO.
	 */
	public Page queryHistoryCommentInfos(String filter,
			String sortFilter, int start, int count,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("query comment history info of filter #"+filter+" sortFilter is:"+sortFilter);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");
			sql
					.append(" COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
			sql
					.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT");
			sql
					.append(" FROM " + this.getSchema() + "WF_HIS_COMMENT_INFO ");

			String whereFilter = null;
			String whereFilter2 = null;

			if (filter != null && filter.trim().length() != 0)
				whereFilter = " WHERE " + filter;
			whereFilter2 = whereFilter;
			
			// A blank sortFilter adds nothing, leaving row order to the database.
			if (sortFilter != null && sortFilter.trim().length() != 0){
				if(whereFilter!=null && whereFilter.trim().length() != 0)
					whereFilter = whereFilter + " " + sortFilter;
				else
					whereFilter =" " + sortFilter;
			}

			if (whereFilter != null){
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			rs = stmt.executeQuery();
			List infos = new ArrayList();
			CommentInfo info = null;

			int index = -1;
			while (rs.next()) {
				++index;
				if (index < start) {
					continue;
				}
				if (index >= start + count) {
					break;
				}
				info = new CommentInfoVO();
				getCommentInfoFromResultSet(rs, info);
				infos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()
					+ "WF_HIS_COMMENT_INFO ");
			// A blank filter makes this a count of every row in the history comment table.
			if (whereFilter2 != null && whereFilter2.trim().length() > 0)
				sqlSize.append(whereFilter2);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(infos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to query comment history info of filter #" + filter +" sortFilter is:"+sortFilter,
							e);
			// The message repeats the filter and sort text so the failing query can be found in
			// the log.
			throw new MFFoundationException("Unable to query comment history info of filter #" + filter +" sortFilter is:"+sortFilter);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Same paging flow over WF_HIS_URGENCY_INFO. Its column list leaves out PROCESS_NAME and
	 * ACTIVITY_NAME, yet rows are mapped with the same urgency helper as the live query.
	 */
	public Page queryHistoryUrgencyInfos(String filter,
			String sortFilter, int start, int count,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("query urgency history info of filter #"+filter+" sortFilter is:"+sortFilter);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT URGENCY_ID,PIID, AIID, USER_ID,USER_NAME, CREATED_DATE,");
			sql
					.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT ");
			sql
					.append(" FROM " + this.getSchema() + "WF_HIS_URGENCY_INFO ");

			String whereFilter = null;
			String whereFilter2 = null;

			if (filter != null && filter.trim().length() != 0)
				whereFilter = " WHERE " + filter;
			whereFilter2 = whereFilter;
			
			// The ordering applies only to the row query; the stored whereFilter2 stays free of
			// it.
			if (sortFilter != null && sortFilter.trim().length() != 0){
				if(whereFilter!=null && whereFilter.trim().length() != 0)
					whereFilter = whereFilter + " " + sortFilter;
				else
					whereFilter =" " + sortFilter;
			}

			if (whereFilter != null){
				sql = sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			rs = stmt.executeQuery();
			List infos = new ArrayList();
			UrgencyInfo info = null;

			int index = -1;
			while (rs.next()) {
				++index;
				if (index < start) {
					continue;
				}
				// Rows past start+count are not read. For the total, the code relies on the
				// COUNT(*) query that follows.
				if (index >= start + count) {
					break;
				}
				info = new UrgencyInfoVO();
				getUrgencyInfoFromResultSet(rs, info);
				infos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()
					+ "WF_HIS_URGENCY_INFO ");
			// Applies the same filter as the row query, so the total matches the rows the window
			// was cut from.
			if (whereFilter2 != null && whereFilter2.trim().length() > 0)
				sqlSize.append(whereFilter2);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(infos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to query urgency history info of filter #" + filter +" sortFilter is:"+sortFilter,
							e);
			// Callers get an MFFoundationException with the context message, while the SQL error
			// details stay in the fatal log entry.
			throw new MFFoundationException("Unable to query urgency history info of filter #" + filter +" sortFilter is:"+sortFilter);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

}
