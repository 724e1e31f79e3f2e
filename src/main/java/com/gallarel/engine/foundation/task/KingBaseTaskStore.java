/*
 * Runs paged SQL queries for workflow tasks: pending tasks in WF_INS_TASK, completed ones in
 * WF_HIS_TASK, and variants that join a business table described by a QueryBizTaskModel. Each
 * query builds its SQL in a fixed order: column list, FROM, the security criteria from the
 * inherited generate*Criteria helpers, the caller's raw filter, the raw sort text, then
 * LIMIT/OFFSET. The user's values are then bound with setUserParameters. Paged methods run a
 * second COUNT(*) statement with the same FROM and WHERE parts and return both results in a
 * BasicPage. Statements and result sets are closed here, while the Connection stays open and
 * belongs to the caller.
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
 * Task store whose paging uses LIMIT/OFFSET text; it keeps no instance state of its own and relies
 * on inherited helpers for schema, criteria, parameter binding and row mapping.
 */
public class KingBaseTaskStore extends AbstractTaskStore implements TaskStore
{
	/**
	 * Logger for method tracing and for fatal query failures.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Separate logger that receives the generated SQL text at debug level.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	/**
	 * 按过滤条件查询一条任务
	 * 
	 * @param user
	 * @param filter
	 * @param sortFilter
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public TaskVO fetchTask(MFUser user, String filter, String sortFilter, Connection conn)
			throws MFFoundationException
	{
		// Returns the first task matching the user's security criteria, the filter and the sort
		// order, or null when no row matches.
		if (log.isDebugEnabled())
			log.debug("fetch a task of filter#" + filter);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			// WHERE is always written here because fetchTask always applies the security criteria,
			// unlike the paged queries where it depends on isAuthed.
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ");

			// Uses getDepIds, whereas the paged methods use getTotalDepIds. setUserParameters
			// later binds the user's values to this statement, so this fragment and that binding
			// must stay in step.
			String securityStr = generateCriteria(user.getUserId(),
					user.getDepIds(), user.getRoleIds(), user.getPositions());

			sql.append(securityStr);

			String whereFilter = null;
			if (filter != null && filter.trim().length() != 0)
			{
				// The caller's filter is inserted as raw SQL, and the parentheses keep an OR
				// inside it grouped under the AND with the security criteria.
				whereFilter = " AND ( " + filter + " ) ";
			}

			if (whereFilter != null)
			{
				sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0)
			{
				// The sort text is appended as-is after the WHERE clause, so it must carry its own
				// ORDER BY keyword.
				sql.append(" " + sortFilter.toString());
			}
			// Restricts the result to the first row of the sorted set.
			sql.append(" LIMIT 1 OFFSET 0 ");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			// Parameter position counter; setUserParameters starts from it and returns the
			// position after the last value it bound.
			int i = 0;

			i = setUserParameters(user, stmt, i);

			rset = stmt.executeQuery();
			TaskVO task = null;
			// Each row replaces task, but LIMIT 1 allows at most one pass, and task stays null
			// when nothing matches.
			while (rset.next())
			{
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
			}

			return task;
		} catch (SQLException e)
		{
			// The SQLException appears only in the printed stack and the log; the thrown
			// MFFoundationException carries just a message naming the filter.
			e.printStackTrace();
			log.fatal("Unable to query tasks of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query tasks of"
					+ "filter#" + filter);
		} finally
		{
			// The result set is closed before its statement. Close errors are printed and
			// swallowed so they cannot replace the returned value or the exception already being
			// thrown.
			try
			{
				if (rset != null)
				{
					rset.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 按过滤条件分页查询任务
	 * 
	 * @param user
	 * @param filter
	 * @param sortFilter
	 * @param start
	 * @param count
	 * @param isAuthed
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public Page queryTasks(MFUser user, String filter, String sortFilter,
			String sessionId, int start, int count, boolean isAuthed,
			Connection conn) throws MFFoundationException
	{
		// Returns one page of pending tasks plus the total match count. When isAuthed is false, no
		// security criteria and no bound parameters are used.
		if (log.isDebugEnabled())
			log.debug("query a tasks of filter#" + filter);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK ");
			// WHERE is added only when a condition will follow; with neither security nor filter
			// the query ends at the table name, and without this check it would end in a dangling
			// WHERE.
			if (isAuthed ||!CommonUtil.isNullOrEmpty(filter))
				sql.append(" WHERE ");

			String securityStr = "";
			if (isAuthed)
			{
				// Total department ids widen the match compared with fetchTask's getDepIds.
				securityStr = generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
			}
			String whereFilter = null;
			if (filter != null && filter.trim().length() != 0)
			{
				// With no security fragment in front, a leading AND would be invalid. For example,
				// isAuthed false and filter "STATUS=1" give "WF_INS_TASK  WHERE  ( STATUS=1 ) ".
				whereFilter = (isAuthed ? " AND ( " : " ( ") + filter + " ) ";
			}

			if (whereFilter != null)
			{
				sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0)
			{
				sql.append(" " + sortFilter.toString());
			}
			// start and count are written into the SQL text. With start=20 and count=10 this gives
			// "LIMIT 10 OFFSET 20", which returns rows 21 to 30 of the sorted set.
			sql.append(" LIMIT " + count + " OFFSET " + start);
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			int i = 0;
			// Parameters are bound only when the security fragment is present, because the filter
			// and sort text are inlined rather than bound.
			if (isAuthed)
			{
				i = setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next())
			{
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			// The count query repeats the FROM and WHERE parts but drops the sort and LIMIT, so
			// totalSize counts every match and not just this page.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(" FROM  " + getSchema() + "WF_INS_TASK ");
			if (isAuthed ||!CommonUtil.isNullOrEmpty(filter))
				sqlSize.append(" WHERE ");
			if (isAuthed)
			{
				sqlSize.append(securityStr);

			}
			if (whereFilter != null)
				sqlSize.append(whereFilter.toString());

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			// The counter restarts at 0 because stmtSize is a new statement with its own parameter
			// positions.
			i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			// getEntityTotalSize reads the COUNT(*) value from this result set.
			int totalSize = this.getEntityTotalSize(rsSize);

			// The page holds the fetched rows together with the requested start and count and the
			// full match total.
			BasicPage page = new BasicPage(taskList, start, count, totalSize);

			return page;
		} catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to query tasks of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query tasks of"
					+ "filter#" + filter);
		} finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				if (rsSize != null)
				{
					rsSize.close();
				}

				if (stmtSize != null)
				{
					stmtSize.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 查询待办任务（关联业务表）
	 * 
	 * @param user
	 * @param filter
	 * @param sortFilter
	 * @param start
	 * @param count
	 * @param isAuthed
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public Page queryTasks(MFUser user, QueryBizTaskModel queryModel,
			String filter, String sortFilter, String sessionId, int start,
			int count, boolean isAuthed, Connection conn)
			throws MFFoundationException
	{
		// Returns one page of pending tasks joined with business-table columns. Task columns use
		// alias t and business columns use alias bo, so the FROM text from getFromStr must define
		// both aliases.
		if (log.isDebugEnabled())
			log.debug("query biz tasks of filter#" + filter);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();
			for (; iter.hasNext();)
			{
				QueryBizField field = (QueryBizField) iter.next();
				String colName = field.getColName();
				// Each business column is renamed with a B_ prefix to keep it apart from task
				// columns of the same name. For example, colName TITLE adds ",bo.TITLE AS
				// B_TITLE".
				sql.append(",bo." + colName);
				sql.append(" AS B_" + field.getColName());
			}
			sql.append(getFromStr(queryModel));
			// WHERE is always written because the model's association filter always follows it, so
			// that filter must not be empty.
			sql.append(" WHERE ");
			sql.append(queryModel.getAssosiationFilter());

			String securityStr = "";
			if (isAuthed)
			{
				// The security fragment is wrapped in parentheses so its inner ORs cannot merge
				// with the association filter.
				sql.append(" AND (");
				securityStr = generateTOCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			// The buffer stays empty when there is no filter, so appending it to both queries adds
			// nothing in that case.
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0)
			{
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}

			if (whereFilter != null)
			{
				sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0)
			{
				sql.append(" " + sortFilter.toString());
			}
			
			// Same paging as the plain query: count rows are taken after skipping start rows.
			sql.append(" LIMIT " + count + " OFFSET " + start);
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			int i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();

			// getListFromResult builds the task list from the rows, using the model's business
			// fields.
			List taskList = getListFromResult(queryModel, rset);

			// The count query uses the same join, association filter, security and filter, so the
			// total matches the paged rows.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(getFromStr(queryModel));

			sqlSize.append(" WHERE ");
			sqlSize.append(queryModel.getAssosiationFilter());
			if (isAuthed)
			{
				sqlSize.append(" AND (");
				sqlSize.append(securityStr);
				sqlSize.append(" ) ");

			}
			// Appended without a check because whereFilter is empty rather than null when no
			// filter was given.
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(taskList, start, count, totalSize);

			return page;
		} catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to query tasks of" + "filter#" + filter, e);
			throw new MFFoundationException("Unable to query tasks of"
					+ "filter#" + filter);
		} finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				if (rsSize != null)
				{
					rsSize.close();
				}

				if (stmtSize != null)
				{
					stmtSize.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 查询已办任务（关联业务表）
	 * 
	 * @param user
	 * @param filter
	 * @param sortFilter
	 * @param start
	 * @param count
	 * @param isAuthed
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public Page queryTaskHistorys(MFUser user, QueryBizTaskModel queryModel,
			String filter, String sortFilter, String sessionId, int start,
			int count, boolean isAuthed, Connection conn)
			throws MFFoundationException
	{
		// Returns one page of completed tasks joined with business-table columns, using
		// getFromHisStr for the FROM part.
		if (log.isDebugEnabled())
			log.debug("query biz task historys of filter#" + filter);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();
			for (; iter.hasNext();)
			{
				QueryBizField field = (QueryBizField) iter.next();
				String colName = field.getColName();
				sql.append(",bo." + colName);
				sql.append(" AS B_" + field.getColName());
			}
			sql.append(getFromHisStr(queryModel));
			// Unlike the pending-task join, no WHERE keyword is added between the FROM text and
			// the association filter, so the text from getFromHisStr must supply whatever makes
			// this valid SQL.
			sql.append(queryModel.getAssosiationFilter());

			String securityStr = "";
			if (isAuthed)
			{
				sql.append(" AND (");
				securityStr = generateTOCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}

			// Here the filter is held as a String that stays null when there is no filter, so both
			// appends below check for null.
			String whereFilter = null;
			if (filter != null && filter.trim().length() != 0)
			{
				whereFilter = " AND ( " + filter + " ) ";
			}

			if (whereFilter != null)
			{
				sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0)
			{
				sql.append(" " + sortFilter.toString());
			}
			
			
			sql.append(" LIMIT " + count + " OFFSET " + start);
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			int i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();

			List taskList = getListFromResult(queryModel, rset);

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(getFromHisStr(queryModel));
			// Repeats the history FROM text and association filter so the count matches the paged
			// query.
			sqlSize.append(queryModel.getAssosiationFilter());
			if (isAuthed)
			{
				sqlSize.append(" AND (");
				sqlSize.append(securityStr);
				sqlSize.append(" ) ");
			}
			if (whereFilter != null)
				sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(taskList, start, count, totalSize);

			return page;
		} catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to query task historys of" + "filter#" + filter,
					e);
			throw new MFFoundationException("Unable to query task hsitorys of"
					+ "filter#" + filter);
		} finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				if (rsSize != null)
				{
					rsSize.close();
				}

				if (stmtSize != null)
				{
					stmtSize.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 按过滤条件分页查询历史任务
	 * 
	 * @param user
	 * @param filter
	 * @param sortFilter
	 * @param start
	 * @param count
	 * @param isAuthed
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public Page queryTaskHistorys(MFUser user, String filter,
			String sortFilter, String sessionId, int start, int count,
			boolean isAuthed, Connection conn) throws MFFoundationException
	{
		// Returns one page of completed tasks from WF_HIS_TASK and the total match count. It
		// follows the same build, bind and count steps as the pending-task pager.
		if (log.isDebugEnabled())
			log.debug("query a task historys of filter#" + filter);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");

			sql.append(" FROM  " + getSchema() + "WF_HIS_TASK ");
			if (isAuthed ||!CommonUtil.isNullOrEmpty(filter))
				sql.append(" WHERE ");

			String securityStr = "";
			if (isAuthed)
			{
				securityStr = generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				sql.append(securityStr);
			}

			String whereFilter = null;
			if (filter != null && filter.trim().length() != 0)
			{
				// The AND prefix depends on whether a security fragment was written first, as in
				// the pending-task pager.
				whereFilter = (isAuthed ? " AND ( " : " ( ") + filter + " ) ";
			}

			if (whereFilter != null)
			{
				sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0)
			{
				sql.append(" " + sortFilter.toString());
			}
			
			
			sql.append(" LIMIT " + count + " OFFSET " + start);
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			int i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next())
			{
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			// The count runs against the same history table and WHERE parts, without sort or
			// LIMIT.
			sqlSize.append(" FROM  " + getSchema() + "WF_HIS_TASK ");
			if (isAuthed ||!CommonUtil.isNullOrEmpty(filter))
				sqlSize.append(" WHERE ");
			if (isAuthed)
			{
				sqlSize.append(securityStr);

			}
			if (whereFilter != null)
				sqlSize.append(whereFilter.toString());

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sqlSize.toString());
			i = 0;
			if (isAuthed)
			{
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(taskList, start, count, totalSize);

			return page;
		} catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to query task history s of" + "filter#" + filter,
					e);
			throw new MFFoundationException("Unable to query task historys of"
					+ "filter#" + filter);
		} finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				if (rsSize != null)
				{
					rsSize.close();
				}

				if (stmtSize != null)
				{
					stmtSize.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

}
