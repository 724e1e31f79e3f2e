/*
 * Reads workflow activity instances from KingBase tables one page at a time and pairs each page
 * with a total row count. Each query selects the same column list and narrows it with a WHERE
 * clause. It appends LIMIT/OFFSET, maps every row into an ActivityInstanceVO through the inherited
 * getActivityInsVOFromResultSet, and then runs a COUNT(*) over the same table and WHERE text so
 * the BasicPage can report the overall size. Live instances come from WF_INS_ACTIVITY and history
 * rows come from WF_HIS_ACTIVITY. The caller supplies the Connection and it stays open: only the
 * statements and result sets opened here are closed.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicPage;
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
 * 
 * 活动存储，基于KingBase数据库的存储
 *
 */
public class KingBaseActivityStore extends AbstractActivityStore implements ActivityInstanceStore{

	/**
	 * Logs under the named logger "MatrixLogic" rather than the class name, so output follows that
	 * logger's configuration.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
	
	public KingBaseActivityStore() {
		super();
	}


	/**
	 * 在一个流程中获取所有绑定的是参与者的活动列表（做分页处理）
	 */
	@Override
	public Page getActInsesOfProcess(String piid, String sessionId, MFUser user, int start, int count, Connection conn)throws MFFoundationException {

		// The guard avoids building the message string when debug output is off.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get a activity instance of process#").append(piid).toString());
		}

		// start is written straight into the OFFSET clause, so a negative value is rejected before
		// any SQL is built.
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}

		// count becomes the LIMIT, so zero or less is refused as well; both checks throw before
		// any statement is opened.
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		
		// Declared outside the try so the finally block can close whichever statement and result
		// set were opened before a failure.
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		
		try {
			// Built once and reused for both the page query and the count query, so the two filter
			// identically.
			StringBuffer checkACE = getCheckACECriteria(user);

			StringBuffer sql = new StringBuffer();
				   sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
				   sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
				   sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
				   sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
				   sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
				   sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
				   // getSchema() is concatenated directly onto the table name with nothing between
				   // them.
				   sql.append("FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
				   // The access clause follows PROCESS_INS_ID = ?, and its placeholders must line
				   // up with the binding order below: user id, then each department id, then each
				   // role id.
				   sql.append(checkACE.toString());
				   // Highest priority first; among equal priorities the earliest received activity
				   // comes first.
				   sql.append(" ORDER BY PRIORITY DESC, RECEIVED_DATE ASC ");
				   // Paging is inlined as literals rather than bound. For example, start 20 and
				   // count 10 give LIMIT 10 OFFSET 20, which is rows 21 to 30 of the ordered
				   // result.
				   sql.append(" LIMIT ").append(count).append(" OFFSET ").append(start);
				   stmt = conn.prepareStatement(sql.toString());
				   // JDBC parameters are 1-based and i tracks the current one. For a user with two
				   // departments and one role, piid goes to 1, the user id to 2, the departments
				   // to 3 and 4, and the role to 5.
				   int i = 1;
				   stmt.setString(i, piid);
				   i++;
				   stmt.setString(i, user.getUserId());
				   // Each id takes one placeholder in iteration order, so for every marker to be
				   // bound the access clause needs exactly 1 + departments + roles markers after
				   // the process id.
				   for (Iterator<String> depIter = user.getTotalDepIds().iterator(); depIter.hasNext();) {
					String group = depIter.next();
					i++;
					stmt.setString(i, group);
				}
				   for (Iterator<String> roleIter = user.getRoleIds().iterator(); roleIter.hasNext();) {
					String roleId = roleIter.next();
					i++;
					stmt.setString(i, roleId);
				}
				
				rset = stmt.executeQuery();
				
				List<ActivityInstanceVO> activityList = new ArrayList<ActivityInstanceVO>();
				ActivityInstanceVO activityIns = null;
				// Each row gets a fresh VO filled by the inherited mapper; no matching rows simply
				// yields an empty list, which is still wrapped in a page.
				while(rset.next()){
					activityIns = new ActivityInstanceVO();
					getActivityInsVOFromResultSet(rset, activityIns);
					activityList.add(activityIns);
				}


				// Same table, process id and access clause, but without ORDER BY or LIMIT, so it
				// counts every matching row rather than only this page.
				StringBuffer sqlSize = new StringBuffer();
				sqlSize.append(" SELECT COUNT(*) ");
				sqlSize.append("FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
				sqlSize.append(checkACE.toString());
				stmtSize = conn.prepareStatement(sqlSize.toString());
				// Restarts at 1 and binds in exactly the same order as the page query, because the
				// WHERE text is identical.
				i = 1;
				stmtSize.setString(i, piid);
				i++;
				stmtSize.setString(i, user.getUserId());
				for (Iterator<String> depIter = user.getTotalDepIds().iterator(); depIter.hasNext();) {
					String group = depIter.next();
					i++;
					stmtSize.setString(i, group);
				}
				for (Iterator<String> roleIter = user.getRoleIds().iterator(); roleIter.hasNext();) {
					String roleId = roleIter.next();
					i++;
					stmtSize.setString(i, roleId);
				}
				
				rsSize = stmtSize.executeQuery();
				int totalSize = getEntityTotalSize(rsSize);
				// The page records the requested start and count, not the number of rows actually
				// returned, alongside the total.
				BasicPage page = new BasicPage(activityList, start, count, totalSize);
				return page;
		}catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get a activity instance List of process instance #" + piid, e);
			throw new MFFoundationException(new StringBuilder().append(
					"Unable to get a process instance List of process #").append(piid).toString());
		} finally{
			
			// Each result set is closed before its statement; the connection is left for the
			// caller.
			try{
					if(rset != null){
						rset.close();
					}
					
					if(stmt != null){
						stmt.close();
					}
					 
					if(rsSize != null){
						rsSize.close();
					}
					
					if(stmtSize != null){
						stmtSize.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				} 
		}
		
	}

	/**
	 * Applies a caller-supplied filter and sort to live activity instances and can narrow them to
	 * processes the user administers. It returns one page together with the matching total.
	 */
	public Page queryActivityInses(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("query activity instances for#").append(filter).append(", start is: ")
					.append(start).append(", count is: " + count).toString());
		}

		// Same bounds as getActInsesOfProcess: start is the OFFSET and count is the LIMIT.
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}

		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		
		try {
			StringBuffer sql = new StringBuffer();
				   sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
				   sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
				   sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
				   sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
				   sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
				   sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
				   sql.append("FROM ").append(getSchema()).append("WF_INS_ACTIVITY ");
	
				   StringBuffer whereFilter = new StringBuffer();
					// The filter is raw SQL inserted as text, wrapped in parentheses so an OR
					// inside it stays grouped apart from the AND added below; nothing in it is
					// bound as a parameter.
					if(filter != null && filter.trim().length() != 0){
						whereFilter.append("WHERE (").append(filter).append(") ");
					}
					
					// With authorization, the subquery is the whole WHERE when there is no filter
					// and an AND onto it otherwise. For example, filter STATUS = 1 yields WHERE
					// (STATUS = 1) AND PROCESS_INS_ID in (select ...).
					if(isAuthorized){
						if(CommonUtil.isNullOrEmpty(filter)){
							whereFilter.append(" WHERE ");
						}else{
							whereFilter.append(" AND ");
						}
						
						// Built from user id, departments, roles and positions; setUserParameters
						// later binds that criteria's placeholders on each statement.
						String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
						whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
						whereFilter.append(getSchema()).append("WF_INS_ADMINISTRATOR where ");
						whereFilter.append(criteria.toString());
						whereFilter.append(" ) ");
					}
					
	
					if(whereFilter != null){
						sql = sql.append(whereFilter.toString());
					}
	
					// Appended verbatim right after the WHERE clause, so the text has to supply
					// its own ORDER BY keyword; an empty value leaves the row order to the
					// database.
					if(sortFilter != null && sortFilter.trim().length() != 0){
						sql.append(sortFilter);
					}
					
	
					/**
					 * 加上分页
					 */
				    sql.append(" LIMIT ").append(count).append(" OFFSET ").append(start);
				   stmt = conn.prepareStatement(sql.toString());
				   
				   // setUserParameters is handed index 0 and returns the index it reached. Without
				   // authorization nothing is bound, since the only placeholders come from the
				   // generated criteria.
				   int i = 0;
					/**
					 * 设置用户对应的参数
					 */
					if(isAuthorized){
						i = setUserParameters(user, stmt, i);
					}
				
				rset = stmt.executeQuery();
				
				List<ActivityInstanceVO> activityList = new ArrayList<ActivityInstanceVO>();
				ActivityInstanceVO activityIns = null;
				while(rset.next()){
					activityIns = new ActivityInstanceVO();
					getActivityInsVOFromResultSet(rset, activityIns);
					activityList.add(activityIns);
				}

				
				/**
				 * 查询符合条件的活动总数
				 */
				StringBuffer sqlSize = new StringBuffer();
				sqlSize.append(" SELECT COUNT(*) ");
				sqlSize.append("FROM ").append(getSchema()).append("WF_INS_ACTIVITY ");
				// Reusing whereFilter keeps the total consistent with the page; sort and paging
				// are left off because they do not change a count.
				sqlSize.append(whereFilter.toString());

				stmtSize = conn.prepareStatement(sqlSize.toString());
				
				   // A new statement with the same placeholders, so binding starts again from 0.
				   i = 0;
				   /**
					 * 设置用户对应的参数
					 */
					if(isAuthorized){
						i = setUserParameters(user, stmtSize, i);
					}
				 
				rsSize = stmtSize.executeQuery();
				int totalSize = getEntityTotalSize(rsSize);
				BasicPage page = new BasicPage(activityList, start, count, totalSize);
				return page;
		}catch (SQLException e) {
			// The filter text is included in both the log entry and the thrown message so the
			// failing query can be identified; the SQL cause appears only in the log.
			log.fatal(new StringBuilder().append(
					"Unable to query activity instance List for #").append(filter).toString(), e);
			throw new MFFoundationException(new StringBuilder().append(
					"Unable to query activity instance List for #").append(filter).toString());
		} finally{
			
			try{
					if(rset != null){
						rset.close();
					}
					
					if(stmt != null){
						stmt.close();
					}
					 
					if(rsSize != null){
						rsSize.close();
					}
					
					if(stmtSize != null){
						stmtSize.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				} 
		}
	
	}

	/**
	 * Follows the same steps as queryActivityInses, but pages through rows of the history tables
	 * WF_HIS_ACTIVITY and WF_HIS_ADMINISTRATOR.
	 */
	public Page queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId,
			MFUser user, int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("query history activity instances for#").append(filter).append(", start is: ")
					.append(start).append(", count is: " + count).toString());
		}

		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}

		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		
		try {
			StringBuffer sql = new StringBuffer();
				   sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
				   sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
				   sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
				   sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
				   sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
				   sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
				   sql.append("FROM ").append(getSchema()).append("WF_HIS_ACTIVITY ");
	
				   StringBuffer whereFilter = new StringBuffer();
					if(filter != null && filter.trim().length() != 0){
						whereFilter.append("WHERE (").append(filter).append(") ");
					}
					
					if(isAuthorized){
						if(CommonUtil.isNullOrEmpty(filter)){
							whereFilter.append(" WHERE ");
						}else{
							whereFilter.append(" AND ");
						}
						
						String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
						whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
						// The authorization subquery reads the history administrator table, so the
						// main query and the subquery both come from the history set.
						whereFilter.append(getSchema()).append("WF_HIS_ADMINISTRATOR where ");
						whereFilter.append(criteria.toString());
						whereFilter.append(" ) ");
					}
					
					
					if(whereFilter != null){
						sql = sql.append(whereFilter.toString());
					}
					
	
					if(sortFilter != null && sortFilter.trim().length() != 0){
						sql.append(sortFilter);
					}
					
	
					/**
					 * 加上分页
					 */
				    sql.append(" LIMIT ").append(count).append(" OFFSET ").append(start);
				   // The statement text carries the user placeholders only when isAuthorized,
				   // matching the conditional binding just below.
				   stmt = conn.prepareStatement(sql.toString());
				   
				   int i = 0;
					/**
					 * 设置用户对应的参数
					 */
					if(isAuthorized){
						i = setUserParameters(user, stmt, i);
					}
				
				rset = stmt.executeQuery();
				
				List<ActivityInstanceVO> activityList = new ArrayList<ActivityInstanceVO>();
				ActivityInstanceVO activityIns = null;
				while(rset.next()){
					activityIns = new ActivityInstanceVO();
					getActivityInsVOFromResultSet(rset, activityIns);
					activityList.add(activityIns);
				}

				
				/**
				 * 查询符合条件的活动总数
				 */
				StringBuffer sqlSize = new StringBuffer();
				sqlSize.append(" SELECT COUNT(*) ");
				// The count reads the same history table with the same WHERE text as the page
				// query.
				sqlSize.append("FROM ").append(getSchema()).append("WF_HIS_ACTIVITY ");
				sqlSize.append(whereFilter.toString());

				stmtSize = conn.prepareStatement(sqlSize.toString());
				
				   i = 0;
				   /**
					 * 设置用户对应的参数
					 */
					if(isAuthorized){
						i = setUserParameters(user, stmtSize, i);
					}
				 
				rsSize = stmtSize.executeQuery();
				int totalSize = getEntityTotalSize(rsSize);
				BasicPage page = new BasicPage(activityList, start, count, totalSize);
				return page;
		}catch (SQLException e) {
			log.fatal(new StringBuilder().append(
					"Unable to query history activity instance List for #").append(filter).toString(), e);
			throw new MFFoundationException(new StringBuilder().append(
					"Unable to query history activity instance List for #").append(filter).toString());
		} finally{
			
			// The same close sequence as the other queries: each result set before its statement,
			// with the connection left open.
			try{
					if(rset != null){
						rset.close();
					}
					
					if(stmt != null){
						stmt.close();
					}
					
					if(rsSize != null){
						rsSize.close();
					}
					
					if(stmtSize != null){
						stmtSize.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				} 
		}
	}
	
	
}
