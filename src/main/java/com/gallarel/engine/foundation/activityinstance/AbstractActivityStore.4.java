package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.engine.foundation.MFFoundationException;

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
 * JDBC updates on WF_INS_ACTIVITY and WF_INS_TASK. Every method uses the caller's Connection and
 * never commits, rolls back or closes it, so a method that runs two statements is atomic only
 * inside a transaction the caller opens. getSchema() is prepended with no separator, so a
 * non-empty prefix must end with its own dot, e.g. "WF." gives "WF.WF_INS_ACTIVITY".
 */
public class AbstractActivityStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog=LogFactory.getLog("MatrixSQL");
	

	/**
	 * 更新那些扩展属性
	 * @param aiid
	 * @param exAttributes
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsExAttributes(String aiid,ExAttributes exAttributes,Connection conn) throws MFFoundationException{
		// The guard skips building the message string when debug logging is off.
		if(log.isDebugEnabled()) {
			log.debug("update activity instance extend attributes#"+aiid);
		}
		
		PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET ");
            
            sql.append("EXATTRIBUTEA=?,EXATTRIBUTEB=?,EXATTRIBUTEC=?,EXATTRIBUTED=?," +
            		"EXATTRIBUTEE=?,EXATTRIBUTEF=?,EXATTRIBUTEG=?,EXATTRIBUTEH=?");
            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            int i = 0;
            i++; stmt.setString(i, exAttributes.getExAttributeA());
            i++; stmt.setString(i, exAttributes.getExAttributeB());
            i++; stmt.setString(i, exAttributes.getExAttributeC());
            i++; stmt.setString(i, exAttributes.getExAttributeD());
            i++; stmt.setString(i, exAttributes.getExAttributeE());
            i++; stmt.setString(i, exAttributes.getExAttributeF());
            i++; stmt.setString(i, exAttributes.getExAttributeG());
            i++; stmt.setString(i, exAttributes.getExAttributeH());
            // Placeholders count up in SQL order: the eight attributes at 1 to 8 and the id at 9.
            // A null exAttributes throws NullPointerException, which is not wrapped into
            // MFFoundationException.
            i++; stmt.setString(i, aiid);
           
            // The row count is ignored, so an aiid that matches no row updates nothing and raises
            // no error.
            stmt.executeUpdate();
            // The first statement is closed before stmt is reused, because finally only closes
            // whichever statement stmt holds last. If the task update fails, the activity update
            // has already run.
            stmt.close();
            
            
            //更新tasks中的扩展字段
            sql = new StringBuffer();
            
            
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql.append("EXATTRIBUTEA=?,EXATTRIBUTEB=?,EXATTRIBUTEC=?,EXATTRIBUTED=?," +
            		"EXATTRIBUTEE=?,EXATTRIBUTEF=?,EXATTRIBUTEG=?,EXATTRIBUTEH=?");            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            i = 0;
            i++; stmt.setString(i, exAttributes.getExAttributeA());
            i++; stmt.setString(i, exAttributes.getExAttributeB());
            i++; stmt.setString(i, exAttributes.getExAttributeC());
            i++; stmt.setString(i, exAttributes.getExAttributeD());
            i++; stmt.setString(i, exAttributes.getExAttributeE());
            i++; stmt.setString(i, exAttributes.getExAttributeF());
            i++; stmt.setString(i, exAttributes.getExAttributeG());
            i++; stmt.setString(i, exAttributes.getExAttributeH());
            i++; stmt.setString(i, aiid); 
            
           stmt.executeUpdate();
		} catch (SQLException e) {
			// The SQLException goes only to the log; the thrown MFFoundationException carries just
			// the message, not the cause.
			log.fatal("Unable to update activity instance  extend attributes for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance  extend attributes for #" + aiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				// Close failures are printed and swallowed so they never replace an exception
				// already leaving the try block.
				e.printStackTrace();
			}
		}
	}
	
	public void updateActivityInsExAttribute(String aiid,String exAttribute,String value,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance extend attributes#"+aiid);
		}
		
		// 列名直接拼入SQL，只允许标识符字符
		if (exAttribute == null || !exAttribute.matches("\\w+")) {
			// Null, empty or non-identifier names are rejected before any statement runs; \w
			// allows only letters, digits and underscore.
			throw new MFFoundationException("Unable to update activity instance  extend attributes for #" + aiid);
		}
		
		PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET ");
            
            // The same validated name is used for both tables, so it must be a column present in
            // WF_INS_ACTIVITY and WF_INS_TASK alike, or the second update fails after the first
            // has run.
            sql.append(exAttribute);
            sql.append("= ? ");
            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, value);
            stmt.setString(2, aiid);
           
            stmt.executeUpdate();
            stmt.close();
            
            
            //更新tasks中的扩展字段
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql.append(exAttribute);
            sql.append("= ? ");    
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, value);
            stmt.setString(2, aiid); 
            
           stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance  extend attributes for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance  extend attributes for #" + aiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public void updateActivityInsStatusAndExAttributes(String aiid,String userId,
			Timestamp executeDate,int executeStatus,ExAttributes exAttributes,Connection conn) throws MFFoundationException{
		
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status:"+executeStatus+", and extend attributes#"+aiid);
		}
		
		PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET ");
            
            // EXECUTED_DATE and LAST_MODIFIED_DATE both receive executeDate. Only WF_INS_ACTIVITY
            // is written here; task rows keep their previous extended attributes.
            sql.append("EXECUTED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, EXECUTOR = ?, ");            
            sql.append("EXATTRIBUTEA=?,EXATTRIBUTEB=?,EXATTRIBUTEC=?,EXATTRIBUTED=?," +
    		"EXATTRIBUTEE=?,EXATTRIBUTEF=?,EXATTRIBUTEG=?,EXATTRIBUTEH=?");
            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            int i = 0;
            i++; stmt.setTimestamp(i, executeDate);
            i++; stmt.setInt(i, executeStatus);
            i++; stmt.setTimestamp(i, executeDate);
            i++; stmt.setString(i, userId);
            i++; stmt.setString(i, exAttributes.getExAttributeA());
            i++; stmt.setString(i, exAttributes.getExAttributeB());
            i++; stmt.setString(i, exAttributes.getExAttributeC());
            i++; stmt.setString(i, exAttributes.getExAttributeD());
            i++; stmt.setString(i, exAttributes.getExAttributeE());
            i++; stmt.setString(i, exAttributes.getExAttributeF());
            i++; stmt.setString(i, exAttributes.getExAttributeG());
            i++; stmt.setString(i, exAttributes.getExAttributeH());
            i++; stmt.setString(i, aiid);
           
            stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance  status and  extend attributes for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance  status and  extend attributes for #" + aiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 更新环节实例的状态
	 * @param aiid
	 * @param executeStatus
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsStaus(String aiid,Timestamp executeDate,int executeStatus,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status#"+aiid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// This runs the same statement as updateActivityInsAsLocked; the resulting state is
			// whatever executeStatus the caller passes.
			sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			stmt.setInt(1, executeStatus);
			stmt.setTimestamp(2, executeDate);
			stmt.setString(3, aiid);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance status for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance status for #" + aiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 更新环节实例的锁定状态
	 * @param aiid
	 * @param executeStatus
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsAsLocked(String aiid,Timestamp executeDate,int executeStatus,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status#"+aiid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// This is identical to updateActivityInsStaus; nothing here forces a locked value, so
			// the caller supplies it in executeStatus.
			sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			stmt.setInt(1, executeStatus);
			stmt.setTimestamp(2, executeDate);
			stmt.setString(3, aiid);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance status for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance status for #" + aiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据taskId来更新环节实例的状态
	 * @param wiid
	 * @param executeStatus
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsStausByTaskId(String wiid,Timestamp executeDate,int executeStatus,Connection conn) throws MFFoundationException{
		
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status by wiid#"+wiid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?");
			// The = subquery needs at most one task row per TASK_IID. More than one makes the
			// database raise an error, reported as MFFoundationException; none updates nothing.
			// The wiid argument is matched against TASK_IID.
			sql.append(" WHERE ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_TASK WHERE TASK_IID = ?) ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			stmt.setInt(1, executeStatus);
			stmt.setTimestamp(2, executeDate);
			stmt.setString(3, wiid);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance status for of taskId#" + wiid, e);
			throw new MFFoundationException("Unable to update activity instance status for of taskId#" + wiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 釋放那些封鎖的環節
	 * @param aiid
	 * @param executeDate
	 * @param isGoBack 是否是释放被回退后封锁的环节
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void releaseActivityIns2(String aiid,Timestamp executeDate,boolean isGoBack,Connection conn) throws MFFoundationException{      
	    if(log.isDebugEnabled()) log.debug("release activity instance of aiid#"+aiid );
	    
        PreparedStatement stmt = null;
        ResultSet rset=null;
        try {
            StringBuffer sql = new StringBuffer();
            
            int isGoBackFlag=0;
            if(isGoBack){
               isGoBackFlag=1; 
            }
         
            //更新活动实例的状态
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?, COMPLETED_DATE = ? ");
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());     
            // The activity is set to STATUS 1 and COMPLETED_DATE is cleared, whichever branch
            // follows.
            stmt.setInt(1, 1);              
            stmt.setTimestamp(2, executeDate);                        
            stmt.setTimestamp(3, null);
            stmt.setString(4, aiid);
            stmt.executeUpdate();
            stmt.close();
            
            /**
             * 处理回退的情况
             */
            if(isGoBack){
                /**
                 *  回退时不改变原有task实例，而是为每条task实例纪录一条新的task实例，
                 *  并将IS_GOBACK置为1，以便和正常的情况加以区分
                */
               
                //取到那些未回退的taskInstance id
                String countSql=" SELECT TASK_IID FROM WF_INS_TASK WHERE ACTIVITY_INS_ID=? and is_goback <>1";
                stmt = conn.prepareStatement(countSql.toString());
                stmt.setString(1, aiid);
                
                rset=stmt.executeQuery();
                // All ids are read before any insert, and before the query statement is closed,
                // since closing it also closes its result set. The copies inserted below carry
                // IS_GOBACK 1, so they never match this query.
                List taskIds=new ArrayList();
                while(rset.next()){
                    String taskId=rset.getString(1);
                    taskIds.add(taskId);
                }
                stmt.close();
                //循环插入
                Iterator iter=taskIds.iterator();
                while(iter.hasNext()){
                    String oldTaskId=(String)iter.next();
                    // Each copy gets a fresh random UUID. Its text is only hex digits and hyphens,
                    // so embedding it as a quoted literal cannot break the quoting.
                    String newTaskId=UUID.randomUUID().toString();
                
                    sql = new StringBuffer();
                    sql.append("INSERT INTO  "+getSchema()+"WF_INS_TASK(");
                    sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, " +
                            "PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
                    sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
                    sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,COMPLETE_TYPE,");
                    sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED," +
                            "EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,IS_GOBACK) ");
                    sql.append(" SELECT ");
                    sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, " +
                            "PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
                    sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
                    // Each copy gets STATUS 1, the new TASK_IID and COMPLETE_TYPE 0, plus
                    // IS_GOBACK 1 at the end of the list; the original task row is left unchanged.
                    // The column order here must match the INSERT list exactly.
                    sql.append("PRIORITY, DESCRIPTION, 1,'"+newTaskId+"',ASSIGN_TYPE,FROM_USER_ID,0,");
                    sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED," +
                            "EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,1 ");
                    sql.append(" FROM WF_INS_TASK WHERE TASK_IID=? and is_goback <>1 ");
                    
                    stmt = conn.prepareStatement(sql.toString());            
                    stmt.setString(1, oldTaskId);                                               
                    stmt.executeUpdate();
                    stmt.close();
                }
                
                //重置状态为1的task实例的接收时间和修改时间
                sql = new StringBuffer();            
                // This hits every STATUS 1 task of the activity, both the new copies and any
                // original row already at 1. RECEIVED_DATE becomes executeDate and
                // LAST_MODIFIED_DATE is cleared to NULL.
                sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET RECEIVED_DATE = ?,LAST_MODIFIED_DATE = ? ");
                sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = ? ");
                
                stmt = conn.prepareStatement(sql.toString());            
                if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
                stmt.setTimestamp(1, executeDate);                        
                stmt.setTimestamp(2, null);  
                stmt.setString(3, aiid);
                stmt.setInt(4, 1);            
               
                stmt.executeUpdate();
            }else{
                //更新任务实例的状态
                sql = new StringBuffer();            
                // Every task of the activity becomes STATUS 1 with IS_GOBACK 0, since isGoBack is
                // false in this branch. If no activity row has this id, the subquery yields no
                // value and no task is touched.
                sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET STATUS = ?, LAST_MODIFIED_DATE = ?,IS_GOBACK=? ");
                sql.append(" WHERE ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?) ");
                
                stmt = conn.prepareStatement(sql.toString());            
                if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());                 
                stmt.setInt(1, 1);              
                stmt.setTimestamp(2, executeDate);                        
                if(isGoBack){
                    stmt.setInt(3, 1); 
                }else{
                    stmt.setInt(3, 0); 
                }
                stmt.setString(4, aiid);      
                stmt.executeUpdate();
            }
            
            
		} catch (SQLException e) {
			log.fatal("Unable to release activity instance of aiid#" + aiid, e);
			throw new MFFoundationException("Unable to release activity instance of aiid#" + aiid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
