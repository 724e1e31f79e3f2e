/*
 * Reads workflow task rows from the live table WF_INS_TASK and the history table WF_HIS_TASK over
 * a JDBC connection that the caller supplies and this class never closes. SQL text is built by
 * concatenation: a fixed task column list, then a WHERE part from the user's access criteria (when
 * required) and the caller's filter, then the caller's sort text. Rows are mapped to TaskVO
 * through inherited helpers. The four paging methods read all matching rows, keep only the
 * requested window in memory, and run a second COUNT(*) query with the same criteria but no sort
 * text to report the total. The model-based variants join business-object columns described by a
 * QueryBizTaskModel.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizField;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Task store that uses JDBC SQLs for task store related operations.
 */
public class PointBaseTaskStore extends AbstractTaskStore implements TaskStore {

	/**
	 * Logger for method-level debug traces and for fatal query failures.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Receives the generated SQL text, written only when this logger's debug level is on.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	
	/**
	 * Returns the first WF_INS_TASK row that the user may see and that matches filter, as ordered
	 * by sortFilter, or null when nothing matches. Unlike the paging methods, the access criteria
	 * are always applied here and take departments from getDepIds rather than getTotalDepIds.
	 */
	public TaskVO fetchTask(MFUser user , String filter, String sortFilter, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("fetch a task of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,");
			sql.append("PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			// WHERE is appended unconditionally because the security criteria always follow it in
			// this method.
			sql.append(" FROM  " + this.getSchema() + "WF_INS_TASK WHERE");

			String securityStr = this.generateCriteria(user.getUserId(), user.getDepIds(), user.getRoleIds(),
					user.getPositions());
			sql.append(securityStr);
			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				// The caller's filter is wrapped in parentheses so that an OR inside it stays
				// grouped under the AND with the security criteria.
				whereFilter = " AND ( " + filter + " ) ";
			}
			String onlywherefilter = "";
			if(whereFilter != null){
				onlywherefilter = whereFilter;
			}
			// sortFilter is appended as raw text after the filter, so it must carry its own
			// keywords, for example " ORDER BY RECEIVED_DATE DESC".
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0))
					whereFilter += (" " + sortFilter);
				else {
					whereFilter = (" " + sortFilter);
				}
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i =0;
			// Binding starts from counter 0; the placeholders being filled come from the criteria
			// string appended above, so that string and this binding must stay in step.
			i = setUserParameters(user, stmt, i);

			rset = stmt.executeQuery();
			TaskVO task = null;
			// Only the first row is mapped and any further matches are ignored, so sortFilter
			// decides which task is returned.
			if (rset.next()) {
				task = new TaskVO();
				this.getTaskVOFromResultSet(rset, task);
			}

			return task;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query tasks of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query tasks of" + "filter#" + filter);
		} finally {
			// Result sets are closed before their statements; any close error is printed and
			// swallowed so it cannot replace the returned value or the exception already being
			// thrown.
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null) {
					stmt.close();
				}

				if (rsSize != null) {
					rsSize.close();
				}

				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * caller should process encounted exception no query result is not a error
	 * startIndex starting from 0
	 */
	public Page queryTasks(MFUser user , String filter, String sortFilter, String sessionId, int startIndex, int maxCount, boolean isAuthed, Connection conn)
			throws MFFoundationException {
		// Paged query over WF_INS_TASK; when isAuthed is false, no access criteria are added and
		// no user parameters are bound.
		if (log.isDebugEnabled()) {
			log.debug("query tasks of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,");
			sql.append("PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + this.getSchema() + "WF_INS_TASK ");
			// WHERE is emitted only when something follows it; with isAuthed false and a blank
			// filter, the statement ends at the table name, followed by any sort text.
			if (isAuthed || !CommonUtil.isNullOrEmpty(filter)) {
				sql.append(" WHERE ");
			}
			String securityStr = "";
			if (isAuthed) {
				// Department scope here comes from getTotalDepIds, not the getDepIds used by
				// fetchTask.
				securityStr = this.generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
			}
			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				// Without security criteria, the filter opens the WHERE clause directly, so it
				// gets no leading AND.
				if (isAuthed) {
					whereFilter = " AND ( " + filter + " ) ";
				} else {
					whereFilter = " ( " + filter + " ) ";
				}
			}
			// The filter is kept without the sort text so the COUNT query below can reuse it.
			String onlywherefilter = "";
			if (whereFilter != null) {
				onlywherefilter = whereFilter;
			}
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0))
					whereFilter += (" " + sortFilter);
				else {
					whereFilter = (" " + sortFilter);
				}
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i =0;
			if (isAuthed) {
				i = setUserParameters(user, stmt, i);
			}

			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			// Paging is done client-side: every matching row is read, but only indexes startIndex
			// to startIndex+maxCount-1 are mapped. For example, startIndex 10 and maxCount 5 keep
			// rows 10 to 14 and stop when index reaches 15; a maxCount of 0 breaks at the first
			// row in range, giving an empty list.
			int index = -1;
			while (rset.next()) {
				++index;
				if (index < startIndex) {
					continue;
				}

				if (index >= startIndex + maxCount) {
					break;
				}

				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}

			// The total comes from a separate COUNT(*) with the same WHERE keyword, security
			// criteria and filter but no sort text, so it counts every match rather than the page.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(" FROM  " + this.getSchema() + "WF_INS_TASK ");

			if (isAuthed || !CommonUtil.isNullOrEmpty(filter)) {
				sqlSize.append(" WHERE ");
			}
			if (isAuthed) {
				sqlSize.append(securityStr);
			}
			sqlSize.append(onlywherefilter);

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			// The counter restarts at 0 because the count query is a new PreparedStatement whose
			// user parameters are bound from the start again.
			i = 0;
			if (isAuthed) {
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			// BasicPage receives the requested startIndex and maxCount, not the number of tasks
			// actually in the list.
			BasicPage page = new BasicPage(taskList, startIndex, maxCount, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query tasks of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query tasks of" + "filter#" + filter);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null) {
					stmt.close();
				}

				if (rsSize != null) {
					rsSize.close();
				}

				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Page queryTasks(MFUser user , QueryBizTaskModel queryModel, String filter, String sortFilter, String sessionId,
			int startIndex, int maxCount, boolean isAuthed, Connection conn) throws MFFoundationException {
		// Paged query joining task columns (alias t) with business-object columns (alias bo) taken
		// from queryModel; the FROM/join text comes from getFromStr.
		if (log.isDebugEnabled()) {
			log.debug("query biz tasks of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");

			sql
					.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql
					.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql
					.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,");
			sql
					.append("t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql
					.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,");
			sql.append("t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();
			QueryBizField field;
			// Each business column is selected under a B_ prefix, for example colName AMOUNT
			// becomes bo.AMOUNT AS B_AMOUNT, keeping it apart from task columns of the same name.
			while (iter.hasNext()) {
				field = (QueryBizField) iter.next();
				sql.append(" ,bo." + field.getColName());
				sql.append(" AS B_" + field.getColName());
			}

			sql.append(this.getFromStr(queryModel));
			// WHERE is always added here because the association filter from the model always
			// follows it.
			sql.append(" WHERE ");

			sql.append(queryModel.getAssosiationFilter());
			String securityStr = "";
			// Security criteria come from generateTOCriteria here; they are parenthesised and
			// ANDed after the association filter.
			if (isAuthed) {
				sql.append(" AND (");
				securityStr = this.generateTOCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			// whereFilter is a StringBuffer that is never null, so sortFilter is appended whenever
			// it is non-blank, even when there is no filter.
			StringBuffer whereFilter = new StringBuffer();
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}
			String onlywherefilter = "";
			if (whereFilter.length()>0) {
				onlywherefilter = whereFilter.toString();
			}
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)
					&& (whereFilter != null)) {
				whereFilter.append(" " + sortFilter);
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i =0;
			if (isAuthed) {
				 i =  setUserParameters(user, stmt, i);
			}

			rset = stmt.executeQuery();
			
			// All rows are mapped by getListFromResult and the page is cut afterwards. Math.min
			// keeps both ends inside the list: with 12 rows, startIndex 10 and maxCount 5 give
			// subList(10, 12), two tasks, while startIndex 20 gives an empty page. maxCount must
			// not be negative, or the end falls below the start and subList throws. Copying into a
			// new ArrayList detaches the page from the full list.
			List taskList = getListFromResult(queryModel, rset);
			taskList = new ArrayList(taskList.subList(Math.min(startIndex, taskList.size()), Math.min(startIndex + maxCount, taskList.size())));

			// The count repeats the join, association filter, parenthesised criteria and filter,
			// and drops the sort text.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(this.getFromStr(queryModel));
			sqlSize.append(" WHERE ");

			sqlSize.append(queryModel.getAssosiationFilter());
			if (isAuthed) {
				sqlSize.append(" AND (");
				sqlSize.append(securityStr);
				sqlSize.append(" ) ");
			}
			sqlSize.append(onlywherefilter);

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			// Counter reset so the count statement's user parameters are bound from the start,
			// matching the criteria text reused above.
			i =0;
			if (isAuthed) {
				i = setUserParameters(user, stmtSize, i);
			}

			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(taskList, startIndex, maxCount, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query tasks of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query tasks of" + "filter#" + filter);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null) {
					stmt.close();
				}

				if (rsSize != null) {
					rsSize.close();
				}

				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	public Page queryTaskHistorys(MFUser user , QueryBizTaskModel queryModel, String filter, String sortFilter,
			String sessionId, int startIndex, int maxCount, boolean isAuthed, Connection conn) throws MFFoundationException {
		// History counterpart of the model-based query; the FROM/join text comes from
		// getFromHisStr instead of getFromStr.
		if (log.isDebugEnabled()) {
			log.debug("query biz task historys of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");

			sql
					.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql
					.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql
					.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,");
			sql
					.append("t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql
					.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,");
			sql.append("t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();
			QueryBizField field;
			while (iter.hasNext()) {
				field = (QueryBizField) iter.next();
				sql.append(" ,bo." + field.getColName());
				sql.append(" AS B_" + field.getColName());
			}

			sql.append(this.getFromHisStr(queryModel));
			// Unlike the live model-based query, no WHERE keyword is appended between the FROM
			// text and the association filter in this method.
			sql.append(queryModel.getAssosiationFilter());
			String securityStr = "";
			if (isAuthed) {
				sql.append(" AND (");
				securityStr = this.generateTOCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}

			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = " AND ( " + filter + " ) ";
			}
			String onlywherefilter = "";
			if (whereFilter != null) {
				onlywherefilter = whereFilter;
			}
			// With no filter, whereFilter becomes the sort text alone, so ordering is still
			// applied.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0))
					whereFilter += (" " + sortFilter);
				else {
					whereFilter = (" " + sortFilter);
				}
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i =0;
			if (isAuthed) {
				i = setUserParameters(user, stmt, i);
			}

			rset = stmt.executeQuery();
			// Same in-memory slicing as the live model-based query; every matching row is mapped
			// before the window is cut.
			List taskList = getListFromResult(queryModel, rset);
			taskList = new ArrayList(taskList.subList(Math.min(startIndex, taskList.size()), Math.min(startIndex + maxCount, taskList.size())));


			// The count query mirrors the main query's FROM text, association filter, criteria and
			// filter, without sort text.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(this.getFromHisStr(queryModel));

			sqlSize.append(queryModel.getAssosiationFilter());
			if (isAuthed) {
				sqlSize.append(" AND (");
				sqlSize.append(securityStr);
				sqlSize.append(" ) ");
			}
			sqlSize.append(onlywherefilter);

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			i =0;
			if (isAuthed) {
				i = setUserParameters(user, stmtSize, i);
			}

			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(taskList, startIndex, maxCount, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query task historys of filter#" + filter, e);
			throw new MFFoundationException("Unable to query task historys of filter#" + filter);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null) {
					stmt.close();
				}

				if (rsSize != null) {
					rsSize.close();
				}

				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * caller should process encounted exception no query result is not a error
	 * startIndex starting from 0
	 */
	public Page queryTaskHistorys(MFUser user , String filter, String sortFilter, String sessionId, int startIndex,
			int maxCount, boolean isAuthed, Connection conn) throws MFFoundationException {
		// Mirrors the paged live-task query, but reads WF_HIS_TASK and builds the filter prefix in
		// two steps.
		if (log.isDebugEnabled()) {
			log.debug("query a task historys of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,");
			sql.append("PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + this.getSchema() + "WF_HIS_TASK ");
			
			// As with live tasks, WHERE appears only when criteria or a filter will follow it.
			if (isAuthed || !CommonUtil.isNullOrEmpty(filter)) {
				sql.append(" WHERE ");
			}
			String securityStr = "";
			if (isAuthed) {
				securityStr = this.generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
			}
			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				// The result is " AND ( filter ) " after the security criteria, or "( filter ) "
				// when the filter opens the WHERE clause.
				whereFilter = "";
				if (isAuthed) {
					whereFilter = " AND ";
				}
				whereFilter += "( " + filter + " ) ";
			}
			String onlywherefilter = "";
			if (whereFilter != null) {
				onlywherefilter = whereFilter;
			}
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0))
					whereFilter += (" " + sortFilter);
				else {
					whereFilter = (" " + sortFilter);
				}
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i =0;
			if (isAuthed) {
				i = setUserParameters(user, stmt, i);
			}

			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			int index = -1;
			while (rset.next()) {
				++index;
				if (index < startIndex) {
					continue;
				}

				// This equals the index >= startIndex + maxCount bound used for live tasks; for
				// example, startIndex 0 and maxCount 20 keep indexes 0 to 19.
				if (index > (startIndex + maxCount - 1)) {
					break;
				}

				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}

			// The total counts all history rows matching the criteria and filter, independent of
			// the window above.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(" FROM  " + this.getSchema() + "WF_HIS_TASK ");
			if (isAuthed || !CommonUtil.isNullOrEmpty(filter)) {
				sqlSize.append(" WHERE ");
			}
			if (isAuthed) {
				sqlSize.append(securityStr);
			}
			sqlSize.append(onlywherefilter);

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			// Counter reset so the user's parameters are bound again from the start on the new
			// count statement.
			i = 0;
			if (isAuthed) {
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			// The requested window and the COUNT total are passed to BasicPage together with the
			// mapped tasks.
			BasicPage page = new BasicPage(taskList, startIndex, maxCount, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query task historys of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query task historys of" + "filter#" + filter);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null) {
					stmt.close();
				}

				if (rsSize != null) {
					rsSize.close();
				}

				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
