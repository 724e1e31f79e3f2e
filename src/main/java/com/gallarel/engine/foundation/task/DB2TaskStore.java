/*
 * Reads workflow tasks from a DB2 database for a user, either a single task or one page of tasks
 * together with a total count. Each method builds a three-level SELECT. The innermost query
 * applies the user's security criteria and a caller-supplied filter, the middle query numbers rows
 * with DB2's rownumber() OVER(...), and the outer query keeps only the requested row range. Paged
 * methods then run a COUNT(*) over the same source, security text and filter, so the page can
 * report the full total. Inherited helpers supply the schema prefix, criteria text, parameter
 * binding and row mapping, while the caller supplies the Connection, which is never closed here.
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

/**
 * Holds no fields beyond the two loggers; each method builds its SQL text from scratch on every
 * call, using only its arguments and the inherited helpers.
 */
public class DB2TaskStore extends AbstractTaskStore implements TaskStore {

	/**
	 * Logger for call tracing and failures: debug lines record the filter, and fatal lines carry
	 * the SQLException behind each MFFoundationException thrown here.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Separate logger used only to print the complete text of each prepared statement at debug
	 * level, so generated SQL can be switched on apart from the logic log.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Returns the first task, in sortFilter order, that the user may see and that matches filter,
	 * or null if none matches. Security criteria are always applied here, and they are built from
	 * getDepIds rather than the getTotalDepIds used by the paged queries. filter is pasted into
	 * the SQL text as a raw condition, so it may not contain ? placeholders: only the user
	 * parameters and the two row bounds are ever bound.
	 */
	public TaskVO fetchTask(MFUser user, String filter, String sortFilter,
			Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("fetch a task of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
		
			StringBuffer sql =new StringBuffer();
			sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE FROM ");
			
			sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID, a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
			sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
			sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY, a.DESCRIPTION,");
			sql.append("a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,");
			// The row number is taken over the same sortFilter text that is later appended after
			// the subqueries. sortFilter must therefore be a complete clause such as " ORDER BY
			// RECEIVED_DATE DESC", valid both inside OVER(...) and at the end of a SELECT. When it
			// is empty, OVER() is left empty and the numbering follows whatever order DB2
			// produces.
			sql.append("a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT FROM ");
			
			sql.append(" (SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
			sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			// getSchema() is concatenated straight onto the table name, so any non-empty schema
			// value has to end with its own dot.
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ");
			// The WHERE above is always written, so this criteria text opens the condition. Its ?
			// placeholders are the ones setUserParameters fills later; they come before the row
			// bounds in the SQL text, which is why they are bound first.
			String securityStr = generateCriteria(user.getUserId(),user.getDepIds(),user.getRoleIds(),user.getPositions());
			sql.append(securityStr);

			StringBuffer whereFilter = new StringBuffer();
			// The filter is parenthesised before being ANDed, so an OR inside it cannot widen the
			// security condition.
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" AND ( " + filter + " ) " );
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			
			// sortFilter is placed in three spots: inside the innermost subquery, after the middle
			// subquery, and after the outer range test. The last placement is the one that orders
			// the rows actually returned.
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append("  ) a ");
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			// ROW_NEXT counts from 1 in sortFilter order, so binding both bounds to 1 below keeps
			// only the first matching row. The lock clause asks DB2 to take update locks on what
			// it reads and keep them, so the row stays held for the caller's transaction on conn.
			sql.append(" )AS WF_INS_TASK1 WHERE ROW_NEXT BETWEEN ? and ?  WITH RS/RR USE AND KEEP UPDATE LOCKS  ");
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The code treats the value returned by setUserParameters as the last parameter index
			// filled, so the two row bounds take the next two positions. For example, a return of
			// 3 puts the bounds at parameters 4 and 5.
			int i = 0;
			i = setUserParameters(user, stmt, i);
			i++;
			stmt.setInt(i, 1);
			i++;
			stmt.setInt(i, 1);

			rset = stmt.executeQuery();
			TaskVO task = null;
			// Each row replaces the previous task, so the result is the last row read. Since both
			// bounds are 1, at most one row comes back, and an empty result leaves task null.
			while (rset.next()) {
				task = new TaskVO();
				this.getTaskVOFromResultSet(rset, task);
			}
			return task;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to fetch a task of filter#" + filter, e);
			throw new MFFoundationException(
					"Unable to fetch a task of filter#" + filter);
		} finally {
			// Only the result set and statement are closed; the connection and its transaction
			// stay with the caller. Errors while closing are printed and swallowed, so they cannot
			// replace the method's return value or its exception.
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns one page of active tasks from WF_INS_TASK, where start is a zero-based offset and
	 * count is the page size. When isAuthed is false no security criteria are added, so the page
	 * covers every task that matches filter. When isAuthed is false and filter is also empty, the
	 * inner query has no WHERE at all.
	 */
	public Page queryTasks(MFUser user, String filter, String sortFilter,
			String sessionId, int start, int count, boolean isAuthed,
			Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query a tasks of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql =new StringBuffer();
			sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE FROM ");
			
			sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
			sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
			sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY, a.DESCRIPTION,");
			sql.append("a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,");
			sql.append("a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT FROM ");
			
			sql.append(" (SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
			sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK ");
			// WHERE is written only when security criteria or a filter will follow it.
			if (isAuthed||!CommonUtil.isNullOrEmpty(filter)){
				sql.append(" WHERE ");
			}
			
			String securityStr = "";
			if (isAuthed){
				// Uses getTotalDepIds, unlike fetchTask. The text is kept in securityStr so the
				// count query can reuse it unchanged, and it stays empty when isAuthed is false.
				securityStr= generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
			}
			
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				// AND joins the filter only when security criteria precede it; with isAuthed
				// false, the parenthesised filter opens the WHERE clause itself.
				if (isAuthed){
					whereFilter.append(" AND ");
				}				
				whereFilter.append(" ( " + filter + " ) " );
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			
			// The same three sortFilter placements as in fetchTask are used here, but this read
			// carries no lock clause.
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append("  ) a ");
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append(" )AS WF_INS_TASK1 WHERE ROW_NEXT BETWEEN ? and ? ");
			
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Parameters must be bound in SQL text order: user criteria first, and only when
			// isAuthed, since otherwise the text has none; then the range. For example, start 20
			// and count 10 bind ROW_NEXT BETWEEN 21 AND 30, which are the 21st to 30th rows in
			// sort order.
			int i = 0;
			if (isAuthed){
				i  = setUserParameters(user, stmt, i);
			}
			i++;
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, (start + count));

			rset = stmt.executeQuery();
			// Unlike fetchTask, every row in the range is kept, in the order the outer sort clause
			// returns them.
			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				this.getTaskVOFromResultSet(rset, task);		
				taskList.add(task);
			}

			// The count query repeats the inner query's table, WHERE decision, securityStr and
			// whereFilter, without row numbering or sorting. totalSize is therefore the number of
			// matching rows across all pages.
			StringBuffer sqlSize =new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");

			sqlSize.append(" FROM  " + getSchema() + "WF_INS_TASK ");
			if (isAuthed||!CommonUtil.isNullOrEmpty(filter)){
				sqlSize.append(" WHERE ");
			}
			if (isAuthed){
				sqlSize.append(securityStr);
			}
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			// Binding restarts at 0 for the new statement. It has the same user placeholders but
			// no row bounds, so nothing else is bound.
			i = 0;
			if (isAuthed){
				i = setUserParameters(user, stmtSize, i);
			}
			
			rsSize = stmtSize.executeQuery();
			// getEntityTotalSize reads the COUNT(*) result. BasicPage receives the rows of this
			// page, the requested start and count, and that total.
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(taskList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query tasks offilter#" + filter, e);
			throw new MFFoundationException(
					"Unable to query tasks offilter#" + filter);
		} finally {
			// Both statement and result-set pairs are closed here, whichever of the two queries
			// was reached before a failure.
			try {

				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns a page of active tasks joined with business data described by queryModel. Each
	 * QueryBizField column is read from alias bo and renamed B_<colName> in the innermost query,
	 * then carried up through alias a and the outer query under that name. Task columns come from
	 * alias t, so the getFromStr(queryModel) text has to define both t and bo.
	 */
	public Page queryTasks(MFUser user, QueryBizTaskModel queryModel,
			String filter, String sortFilter, String sessionId, int start,
			int count, boolean isAuthed, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query biz tasks page of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
		
			// The same field list is walked once per query level, so every level exposes the same
			// B_ columns; an empty list leaves only the task columns.
			List queryFields = queryModel.getQueryBizFields();
			StringBuffer sql =new StringBuffer();
			sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			Iterator iter = queryFields.iterator();
			while (iter.hasNext()) {
				QueryBizField field = (QueryBizField) iter.next();
				sql.append(" ,"+ "B_" + field.getColName());
			}
			sql.append(" FROM ");

			sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
			sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
			sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY, a.DESCRIPTION,");
			sql.append("a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,");
			sql.append("a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE ");
			Iterator iter1 = queryFields.iterator();
			while (iter1.hasNext()) {
				QueryBizField field = (QueryBizField) iter1.next();
				sql.append(" ,"+"a.B_" + field.getColName());
			}
			
			sql.append(", rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT FROM ");
			sql.append(" (SELECT t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, ");
			sql.append("t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK,t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,");
			sql.append("t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
			
			

			Iterator iter2 = queryFields.iterator();
			while (iter2.hasNext()) {
				QueryBizField field = (QueryBizField) iter2.next();
				String colName = field.getColName();
				sql.append(",bo." + colName);
				sql.append(" AS " + "B_" + field.getColName());
			}
			
			sql.append(this.getFromStr(queryModel));

			sql.append(" WHERE ");
			
			// The association filter always opens the WHERE, so it must be a complete condition;
			// the security criteria and the caller's filter both follow it joined with AND.
			sql.append(queryModel.getAssosiationFilter());
			String securityStr = "";
			if (isAuthed){

				sql.append(" AND (");

				// The criteria come from generateTOCriteria rather than generateCriteria and are
				// wrapped in parentheses, so the whole criteria text is ANDed as one unit after
				// the association filter.
				securityStr=generateTOCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);	
				whereFilter.append(" ) ");
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
	
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append("  ) a ");
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append(" )AS WF_INS_TASK1 WHERE ROW_NEXT BETWEEN ? and ? ");
			
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Binding order matches the text: the user placeholders from the security criteria,
			// then the two row bounds. Neither the association filter nor the filter may add
			// placeholders of their own.
			int i = 0;
			if (isAuthed ){
				i  = setUserParameters(user, stmt, i);
			}	
			i++;
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, (start + count));

			rset = stmt.executeQuery();
			// getListFromResult receives queryModel together with the result set, whose rows carry
			// the B_ columns alongside the task columns.
			List taskList = this.getListFromResult(queryModel, rset);

			// Counts over the same FROM text, association filter, security criteria and filter, so
			// the total counts exactly the joined rows that the paged query numbers.
			StringBuffer sqlSize =new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(this.getFromStr(queryModel));
			sqlSize.append(" WHERE ");
			sqlSize.append(queryModel.getAssosiationFilter());
			if (isAuthed){
				sqlSize.append(" AND (");
				sqlSize.append(securityStr);
				sqlSize.append(" ) ");
			}
			sqlSize.append(whereFilter.toString());

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			i = 0;
			if (isAuthed ){
				i = setUserParameters(user, stmtSize, i);
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(taskList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query tasks offilter#" + filter, e);
			throw new MFFoundationException(
					"Unable to query tasks offilter#" + filter);
		} finally {
			try {

				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the same joined page as the business queryTasks, but the source comes from
	 * getFromHisStr(queryModel). Here the association filter is appended straight after that text,
	 * in both the page query and the count query, with no WHERE written by this method.
	 */
	public Page queryTaskHistorys(MFUser user, QueryBizTaskModel queryModel,
			String filter, String sortFilter, String sessionId, int start,
			int count, boolean isAuthed, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query biz history tasks page of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
		
			List queryFields = queryModel.getQueryBizFields();
			StringBuffer sql =new StringBuffer();
			sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			
			Iterator iter = queryFields.iterator();
			while (iter.hasNext()) {
				QueryBizField field = (QueryBizField) iter.next();
				sql.append(" ,"+ "B_" + field.getColName());
			}
			sql.append(" FROM ");

			sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
			sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
			sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY, a.DESCRIPTION,");
			sql.append("a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,");
			sql.append("a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE  ");
			Iterator iter1 = queryFields.iterator();
			while (iter1.hasNext()) {
				QueryBizField field = (QueryBizField) iter1.next();
				sql.append(" ,"+"a.B_" + field.getColName());
			}
			sql.append(",rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT FROM ");
			sql.append(" (SELECT t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, ");
			sql.append("t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK,t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,");
			sql.append("t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
			

			Iterator iter2 = queryFields.iterator();
			while (iter2.hasNext()) {
				QueryBizField field = (QueryBizField) iter2.next();
				String colName = field.getColName();
				sql.append(",bo." + colName);
				sql.append(" AS " + "B_" + field.getColName());
			}
			sql.append(this.getFromHisStr(queryModel));

			
			sql.append(queryModel.getAssosiationFilter());
			String securityStr = "";
			if (isAuthed){

				sql.append(" AND (");

				securityStr=generateTOCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				// With the association filter always present before it, the caller's filter is
				// always joined with AND here, whether or not isAuthed is set.
				whereFilter.append(" AND ( " + filter + " ) ");
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append("  ) a ");
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append(" )AS WF_INS_TASK1 WHERE ROW_NEXT BETWEEN ? and ? ");
			
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// As in the other paged queries, user placeholders are bound only when isAuthed, and
			// the bounds follow: start + 1 through start + count.
			int i = 0;
			if (isAuthed ){
				i  = setUserParameters(user, stmt, i);
			}
			i++;
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, (start + count));

			rset = stmt.executeQuery();
			List taskList = this.getListFromResult(queryModel, rset);

			// The count query mirrors the page query's source, association filter, security
			// criteria and filter, so the page and the total describe the same set of history
			// rows.
			StringBuffer sqlSize =new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(this.getFromHisStr(queryModel));
			sqlSize.append(queryModel.getAssosiationFilter());
			if (isAuthed){
				sqlSize.append(" AND (");
				sqlSize.append(securityStr);
				sqlSize.append(" ) ");
			}
			sqlSize.append(whereFilter.toString());

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			i = 0;
			if (isAuthed ){
				i = setUserParameters(user, stmtSize, i);
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(taskList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query history tasks of filter#" + filter, e);
			throw new MFFoundationException(
					"Unable to query history tasks of filter#" + filter);
		} finally {
			try {

				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns a page from WF_HIS_TASK with the same WHERE rules, parameter order and paging as the
	 * active-task queryTasks. Only the source table differs; the outer derived table keeps the
	 * name WF_INS_TASK1, which is just an alias.
	 */
	public Page queryTaskHistorys(MFUser user, String filter,
			String sortFilter, String sessionId, int start, int count,
			boolean isAuthed, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query a task historys of filter#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql =new StringBuffer();
			sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE FROM ");
			
			sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
			sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
			sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY, a.DESCRIPTION,");
			sql.append("a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,");
			sql.append("a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT FROM ");
			
			sql.append(" (SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
			sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_HIS_TASK ");
			if (isAuthed||!CommonUtil.isNullOrEmpty(filter)){
				sql.append(" WHERE ");
			}
			String securityStr = "";
			if (isAuthed) {
				securityStr = generateCriteria(user.getUserId(), user
						.getTotalDepIds(), user.getRoleIds(), user
						.getPositions());
				sql.append(securityStr);
			}
			
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				// As in queryTasks, AND is written only after security criteria; without them, the
				// filter opens the WHERE clause.
				if (isAuthed){
					whereFilter.append(" AND ");
				}	
				whereFilter.append("( " + filter + " ) ");
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append("  ) a ");
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			sql.append(" )AS WF_INS_TASK1 WHERE ROW_NEXT BETWEEN ? and ? ");
			
			
			if (sortFilter != null &&  sortFilter.trim().length() != 0){
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// For example, start 0 and count 15 bind the range 1 to 15, the first page in sort
			// order.
			int i = 0;
			if (isAuthed){
				i  = setUserParameters(user, stmt, i);
			}
			i++;
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, (start + count));

			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				this.getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}


			// The total is counted over WF_HIS_TASK with the same security text and filter, never
			// over the active-task table.
			StringBuffer sqlSize =  new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");

			sqlSize.append(" FROM  " + getSchema() + "WF_HIS_TASK ");
			if (isAuthed||!CommonUtil.isNullOrEmpty(filter)){
				sqlSize.append(" WHERE ");
			}
			if (isAuthed){
				sqlSize.append(securityStr);
			}
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			// Only the user placeholders exist in the count statement, so nothing else is bound
			// after them.
			i = 0;
			if (isAuthed){
				i = setUserParameters(user, stmtSize, i);
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(taskList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query task historys offilter#" + filter, e);
			throw new MFFoundationException(
					"Unable to query task historys offilter#" + filter);
		} finally {
			try {

				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
