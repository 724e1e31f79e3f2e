package com.gallarel.engine.foundation.activityinstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes activity instances (WF_INS_ACTIVITY) and their tasks (WF_INS_TASK). Every
 * method works on the caller's connection and never commits or closes it, so the caller owns the
 * transaction.
 */
public class AbstractActivityStore
{

	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * SQL text goes to this separate log, and only when it is at debug level.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL"); 

	/**
	 * <p>
	 * release a activity instance
	 * </p>
	 *
	 * <pre>
	 * 1) update the activity instance status
	 * 2) update the tasks of the activity instance
	 * </pre>
	 *
	 * @param aiid
	 *            activity instance id
	 * @param executeDate
	 *            execute date
	 * @param isGoBack
	 *            true means the activity instance for rollback action, false means not
	 * @param conn
	 *            a sql connection
	 * @throws MFFoundationException
	 *             if the releasing activity instance failed
	 */
	public void releaseActivityIns(
		String aiid,
		Timestamp executeDate,
		boolean isGoBack,
		Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("release activity instance of aiid#" + aiid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sql = new StringBuffer();
			int isGoBackFlag =0;
			if(  isGoBack){
				isGoBackFlag=1;
			}
			// it will change the activity instance state

			sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?, COMPLETED_DATE = ? ");

			sql.append(" WHERE ACTIVITY_INS_ID = ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			// The activity is put in status 1, its last-modified date is set to executeDate, and
			// its completed date is cleared.
			stmt.setInt(1, 1);
			stmt.setTimestamp(2, executeDate);
			stmt.setTimestamp(3, null);
			stmt.setString(4, aiid);

			stmt.executeUpdate();
			stmt.close();

			// on go back, every matching task is copied as a new go-back task
			if (isGoBack)
			{
				String countSql = 
					" SELECT TASK_IID FROM WF_INS_TASK WHERE ACTIVITY_INS_ID=? and is_goback <>1 and complete_type= 1 ";

				stmt = conn.prepareStatement(countSql.toString());
				stmt.setString(1, aiid);
				rset = stmt.executeQuery();

				List taskIds = new ArrayList();
				while (rset.next())
				{
					String taskId = rset.getString(1);
					taskIds.add(taskId);
				}

				stmt.close();

				Iterator iter = taskIds.iterator();
				while (iter.hasNext())
				{
					String oldTaskId = (String) iter.next();
					// A new UUID per copy keeps TASK_IID distinct from the source task.
					String newTaskId = UUID.randomUUID().toString();

					sql = new StringBuffer();
					sql.append("INSERT INTO  ").append(this.getSchema()).append("WF_INS_TASK(");
					sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID,DEP_ID,ROLE_ID, "); 
					sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
					sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,COMPLETE_TYPE,");
					sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,IS_GOBACK) ");

					sql.append(" SELECT ");
					sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID,DEP_ID,ROLE_ID, ");
					sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
					sql.append("PRIORITY, DESCRIPTION, 1,'").append(newTaskId).append("',ASSIGN_TYPE,FROM_USER_ID,0,");
					sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,1 ");
					// The copy keeps every column except these: status becomes 1, TASK_IID gets a
					// fresh UUID, complete_type becomes 0 and is_goback becomes 1. Because the
					// source must have is_goback other than 1, a go-back copy is never copied
					// again on a later go-back release.
					sql.append(" FROM WF_INS_TASK WHERE TASK_IID=? and is_goback <>1 ");

					stmt = conn.prepareStatement(sql.toString());
					stmt.setString(1, oldTaskId);
					stmt.executeUpdate();
					stmt.close();
				}
				
				// it will update the received date of the tasks
				sql = new StringBuffer();
				// Every status-1 task of the activity gets executeDate as its received date,
				// including the copies just inserted, and its last-modified date is cleared.
				sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET RECEIVED_DATE = ?,LAST_MODIFIED_DATE = ? ");
				sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = ? ");
	
				stmt = conn.prepareStatement(sql.toString());
	
				if (sqlLog.isDebugEnabled())
				{
					sqlLog.debug(sql.toString());
				}
				
				stmt.setTimestamp(1, executeDate);
				stmt.setTimestamp(2, null);
				stmt.setString(3, aiid);
				stmt.setInt(4, 1);

				stmt.executeUpdate();
			}
			else
			{
				// it will change the task state
				sql = new StringBuffer();
				sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET STATUS = ?, LAST_MODIFIED_DATE = ?,IS_GOBACK=? ");

				// The subquery yields no value when the activity row is missing, and then no task
				// is updated.
				sql.append(" WHERE ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID FROM ");
				sql.append(this.getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?) ");

				stmt = conn.prepareStatement(sql.toString());

				if (sqlLog.isDebugEnabled())
				{
					sqlLog.debug(sql.toString());
				}

				stmt.setInt(1, 1);
				stmt.setTimestamp(2, executeDate);
			
				if(isGoBack)stmt.setInt(3, 1);
				else stmt.setInt(3, 0);
				stmt.setString(4, aiid);
				
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			// The cause is only logged here. The thrown exception carries the message alone, so
			// the stack trace exists only in the log.
			log.fatal("Unable to release activity instance of aiid#" + aiid, e);
			throw new MFFoundationException("Unable to release activity instance of aiid#" + aiid);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				// A close failure is printed, not thrown, so it never replaces the method's result
				// or an exception already in flight.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * <p>
	 * update SubflowPTID
	 * </p>
	 * 
	 * @param aiid
	 *            activity instance id
	 * @param subflowPTID
	 *            subflow process template id
	 * @param conn
	 *            a sql connection
	 * @throws MFFoundationException
	 *             if updating the SubflowPTID failed
	 */
	public void updateSubflowPTIDOfActivityIns(	String aiid,
			                                    String subflowPTID, 
												Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("update SubflowPTID " + subflowPTID + " of activity instance #" + aiid);
		}
	
		PreparedStatement stmt = null;
	
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_ACTIVITY SET SUBFLOW_PROC_TID = ? ");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
	
			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
	
			// Updates zero rows, without error, when aiid matches no activity.
			stmt.setString(1, subflowPTID);
			stmt.setString(2, aiid);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			log.fatal("Unable to update SubflowPTID " + subflowPTID + " of activity instance #" + aiid, e);
			throw new MFFoundationException("Unable to update SubflowPTID " + subflowPTID + " of activity instance #" + aiid);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get a activity instance based on a activity instance id
	 * </p>
	 *
	 * @param aiid
	 *            activity instance id
	 * @param conn
	 *            a sql connection
	 * @return a activity instance
	 * @throws ActivityInsNotExistException
	 *             if the activity instance doesn't exist
	 * @throws MFFoundationException
	 *             if getting the activity instance failed
	 */
	public ActivityInstanceVO getPreviousActivityIns(
		String aiid,
		Connection conn)
		throws ActivityInsNotExistException, MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get previous activity instance#" + aiid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,WORKINT_TIME,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(" FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, aiid);
			rset = stmt.executeQuery();
			ActivityInstanceVO activityIns = null;

			// If several rows match, the last row read wins. Zero rows leaves activityIns null and
			// leads to the exception below.
			while (rset.next())
			{
				activityIns = new ActivityInstanceVO();
				activityIns.setAiid(aiid);
				getActivityInsVOFromResultSet(rset, activityIns);
			}

			if (activityIns == null)
			{
				// Not an SQLException, so it passes through the catch unchanged to the caller.
				throw new ActivityInsNotExistException(
					"Unable to get a activity instance for #"
						+ aiid
						+ ", the activity instance doesn't exist");
			}

			return activityIns;
		}
		catch (SQLException e)
		{
			log.fatal("Unable to get a activity instance for #" + aiid, e);
			throw new MFFoundationException("Unable to get a activity instance for #" + aiid);
		}
		finally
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
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get the activity instance id of the end activity instance for a block activity instance
	 * </p>
	 *
	 * @param biid
	 *            the block activity instance id
	 * @param conn
	 *            a sql connection
	 * @return the end activity id
	 * @throws MFFoundationException
	 *             if getting the activity instance id failed
	 */
	public String getEndActivityInsIdOfBlockAct(String biid, Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get end activity instance id of block act ins#" + biid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ACTIVITY_INS_ID FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE BLOCK_INS_ID = ? AND IS_END_ACTIVITY=1 ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, biid);
			rset = stmt.executeQuery();

			String endAiid = null;

			// Returns null when the block has no end activity. If more than one matches, the last
			// row read is returned.
			while (rset.next())
			{
				endAiid = rset.getString(1);
			}

			return endAiid;
		}
		catch (SQLException e)
		{
			log.fatal(
				"Unable to get end activity instance id of block act ins#" + biid,
				e);
			throw new MFFoundationException(
				"Unable to get end activity instance id of block act ins#" + biid);
		}
		finally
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
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get the latest executor by process instance id and activity template id
	 * </p>
	 * 
	 * <pre>
	 * 1) if the activity was executed more than once in the process instance,
	 *    the executor is looked up by following the sending activity instances;
	 * 2) otherwise the executor of the latest received activity instance is returned.
	 * </pre>
	 * @param piid
	 *            process instance id
	 * @param atid
	 *            activity template id
	 * @param aiid
	 *            activity instance id
	 * @param conn
	 *            a sql connection
	 * @return executor
	 * @throws MFFoundationException
	 *             if getting the executor failed
	 */
	public String getLatestExecutorByPIAndAT(
		String piid,
		String atid,
		String aiid,
		Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug(
				"getLatestExecutorByPIAndAT been called, piid#"
					+ piid
					+ " and atid#"
					+ atid
					+" and aiid#"
					+ aiid);
		}
		
		//获取该活动在此流程实例中的执行次数
		int count = this.getExecutedActInsCountByPIAndAT(piid, atid, conn);
		log.debug("the count of executors is:" + count);

		// With two or more instances in status 3 or 6, the executor is found by following the
		// chain from aiid. With zero or one, the latest received status-3 instance is used
		// instead.
		if(count > 1){
			/*
			 * 说明当前活动实例需要找寻【发送方活动实例】
			 */
			String lastExecutor = this.getReleActInsIdByAIAndAT(aiid, atid, conn);
			log.debug("the last executor of actvity instance is:" + lastExecutor);
			return lastExecutor;
		}else{
			PreparedStatement stmt = null;
			ResultSet rset = null;
	
			try
			{
				StringBuffer sql = new StringBuffer();
	
				sql.append("SELECT EXECUTOR FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
				// Only the MAX subquery filters on status 3. If there is no status-3 row, MAX is
				// null, the equality matches nothing, and null is returned. If several rows share
				// the same received date, the last one read wins.
				sql.append("AND ACTIVITY_TMPL_ID = ? AND RECEIVED_DATE = (SELECT MAX(RECEIVED_DATE) ");
				sql.append(" FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND STATUS= ? )");
				stmt = conn.prepareStatement(sql.toString());
	
				if (sqlLog.isDebugEnabled())
				{
					sqlLog.debug(sql.toString());
				}
	
				stmt.setString(1, piid);
				stmt.setString(2, atid);
				stmt.setString(3, piid);
				stmt.setString(4, atid);
				stmt.setInt(5, 3);
				
				rset = stmt.executeQuery();
	
				String executor = null;
	
				while (rset.next())
				{
					executor = rset.getString(1);
				}
				
				log.debug("the executor is:" + executor);
				return executor;
			}
			catch (SQLException e)
			{
				log.fatal(
					"Unable to get the latest executor by piid#"
						+ piid
						+ " and atid#"
						+ atid,
					e);
				throw new MFFoundationException(
					"Unable to get the latest executor by piid#"
						+ piid
						+ " and atid#"
						+ atid);
			}
			finally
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
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <p>
	 * get rele activity instance id by aiid and atid
	 * </p>
	 * 
	 * @param aiid
	 *            activity instance id
	 * @param atid
	 *            activity template id
	 * @param conn
	 *            a sql connection
	 * @return last executor
	 * @throws MFFoundationException
	 *             if the action failed
	 */
	private String getReleActInsIdByAIAndAT(
			String aiid,
			String atid,
			Connection conn)
			throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get rele activity instance id by aiid#"+aiid+ ", atid#"+atid);
		}
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_INS_ID,ACTIVITY_TMPL_ID,EXECUTOR,FROM_ACT_INS_ID FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?  ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, aiid);
			rset = stmt.executeQuery();
			String aiid2=null,atid2=null,executor=null,fromAIID=null;
			boolean isExistData = false;
			while (rset.next()){
				aiid2 = rset.getString(1);
				atid2 = rset.getString(2);
				executor = rset.getString(3);
				fromAIID = rset.getString(4);
				isExistData = true;
			}
			
			if(!isExistData)
				return null;
			else{
				// Closed before recursing so each level does not keep its statement open while
				// deeper levels run. The second close in finally is a no-op on JDBC objects that
				// are already closed.
				if(rset != null) rset.close();
				if(stmt != null) stmt.close();
				
				// This walks back along FROM_ACT_INS_ID until it reaches an instance of the wanted
				// template, then returns that instance's executor. atid must not be null. A
				// missing row, or a null link that matches no row, ends the walk with null.
				if(atid.equals(atid2))
					return executor;
				else{
					//递归获取数据；
					executor = this.getReleActInsIdByAIAndAT(fromAIID, atid, conn);
					return executor;
				}
			}
		}catch (SQLException e)
		{
			log.fatal("Unable to get rele activity instance id by aiid#"+aiid, e);
			throw new MFFoundationException("Unable to get rele activity instance id by aiid#"+aiid);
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
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get the executed activity instance count by piid and atid
	 * </p>
	 * 
	 * @param piid
	 *            process instance id
	 * @param atid
	 *            activity template id
	 * @param conn
	 *            a sql connection
	 * @return executedCount
	 * @throws MFFoundationException
	 *             if getting the executed activity instance count failed
	 */
	private int getExecutedActInsCountByPIAndAT(
		String piid,
		String atid,
		Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get the executed activity instance count by piid#"
					+ piid
					+ " and atid#"
					+ atid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT COUNT(ACTIVITY_INS_ID) FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
			// COUNT always returns exactly one row, so the result is 0 rather than an error when
			// nothing matches.
			sql.append("AND ACTIVITY_TMPL_ID = ? AND ( STATUS = ").append(3);
			sql.append(" OR STATUS = ").append(6).append(")");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, piid);
			stmt.setString(2, atid);
			rset = stmt.executeQuery();
			int count = 0;
			while (rset.next())
			{
				count = rset.getInt(1);
			}
			return count;
		}
		catch (SQLException e)
		{
			log.fatal(
					"Unable to get the executed activity instance count by "+
					" piid#" + piid + " and atid#" + atid,
				e);

			throw new MFFoundationException(
					"Unable to get the executed activity instance count by "+
					" piid#" + piid + " and atid#" + atid);
		}
		finally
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
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
