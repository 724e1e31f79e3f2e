package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 抽象活动实例管理类
 */
public class AbstractActivityStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	public List getRunningActInsesByCalendarIdAfterStartTime(String calendarId,Timestamp startTime,Connection conn)
	    throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("get uncompleted activity instance list by calendar#" + calendarId + " and start time after " + startTime);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT A.ACTIVITY_TMPL_ID,A.ACTIVITY_DEF_ID,A.ACTIVITY_INS_ID,A.STARTER, A.ACTIVITY_NAME,A.RECEIVED_DATE,A.PROCESS_INS_ID ");
			sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY A, " + getSchema() + "WF_TMPL_ACTIVITY B ");
			sql.append("WHERE A.ACTIVITY_TMPL_ID = B.ACTIVITY_TID ");
			sql.append("AND B.BUSINESS_CALENDAR = ? ");
			sql.append(" AND ( A.STATUS <> 3");
			sql.append(" AND A.STATUS <> 4 ) ");
			sql.append(" AND A.RECEIVED_DATE > ?");
			sql.append(" AND ( A.ACTIVITY_TYPE = 4");
			sql.append(" OR A.ACTIVITY_TYPE = 2");
			sql.append(" )");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, calendarId);
			stmt.setTimestamp(2, startTime);

			rset = stmt.executeQuery();

			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;

			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				activityIns.setAtid(rset.getString(1));
				activityIns.setAdid(rset.getString(2));
				activityIns.setAiid(rset.getString(3));
				activityIns.setStarterId(rset.getString(4));
				activityIns.setActivityName(rset.getString(5));
				activityIns.setStartedDate(rset.getTimestamp(6));
				activityIns.setPiid(rset.getString(7));

				activityList.add(activityIns);
			}

			return activityList;
		} catch (SQLException e) {
			log.fatal("Unable to get uncompleted activity instance list by processId#" + calendarId + " and start time after " + startTime, e);
			throw new MFFoundationException("Unable to get uncompleted activity instance list by processId#" + calendarId + " and start time after " + startTime);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public Page getActInsesOfProcess(String piid, String sessionId, MFUser user, int start, int count,Connection conn)
    throws MFFoundationException {
    if(log.isDebugEnabled()){
      log.debug("get a activity instance of process#" + piid);
    }
    if(start<0){
      throw new MFFoundationException("start number must not < 0");
    }
    if(count<=0){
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
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
      sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
      sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID from");
      // paging via nested rownum queries
      sql.append("(SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
      sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
      sql.append("a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR, a.RECEIVED_DATE,");
      sql.append("a.ACTIVATED_DATE,a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,");
      sql.append("a.SUBFLOW_ACT_IID,a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,a.ACTIVITY_INS_ID,");
      sql.append("a.START_MODE, a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,");
      sql.append("a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.SUBFLOW_PROC_TID,a.FROM_ACT_INS_ID, rownum rnum from ");
      sql.append("(SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
      sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,a.IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
      sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");

      sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      StringBuffer checkACE = new StringBuffer();
      String criteria = null;
      criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
      checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
      checkACE.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
      checkACE.append(criteria.toString());

      checkACE.append(" ) ");
      sql.append(checkACE.toString());
      sql.append("   ORDER BY PRIORITY DESC, RECEIVED_DATE ASC   ) a where rownum <= ?  ");
      sql.append("  ORDER BY a.PRIORITY DESC, a.RECEIVED_DATE ASC  ) where  rnum>= ?     ORDER BY PRIORITY DESC, RECEIVED_DATE ASC   ");


      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      int i = 1;
      i = setUserParameters(user, stmt, i);
      stmt.setInt(++i, start+count-1);
      stmt.setInt(++i, start);

      rset = stmt.executeQuery();

      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;

      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        getActivityInsVOFromResultSet(rset, activityIns);

        activityList.add(activityIns);
      }
      
      //get total size of matching activity instances
      StringBuffer sqlSize = new StringBuffer();
      sqlSize.append(" SELECT COUNT(*) ");

      sqlSize.append("FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      sqlSize.append(checkACE.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sqlSize.toString());
      }
      stmtSize.setString(1, piid);
      i =1;
      stmtSize.setString(++i, user.getUserId());
      for (Iterator iter = user.getTotalDepIds().iterator(); iter.hasNext();) {
        String group = (String) iter.next();
        stmtSize.setString(++i, group);
      }
      for (Iterator iter = user.getRoleIds().iterator(); iter.hasNext();) {
        String title = (String) iter.next();
        stmtSize.setString(++i, title);
      }
 
      rsSize = stmtSize.executeQuery();
      
      int totalSize =getEntityTotalSize(rsSize); 
      
      BasicPage page = new BasicPage(activityList, start, count, totalSize);
      return page;
    } catch (SQLException e) {
      log.fatal("Unable to get a activity instance List of process instance #" + piid, e);
      throw new MFFoundationException("Unable to get a process instance List of process #" + piid);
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
	public List queryActivityInses(String filter, String sortFilter,boolean isAuthorized,String sessionId,MFUser user,Connection conn)
    throws MFFoundationException {
    if(log.isDebugEnabled()){
      log.debug("query activity instances for filter#" + filter + ", sortFilter#" + sortFilter);
    }

    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {
      StringBuffer sql = new StringBuffer();

      sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");

      sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");
      StringBuffer whereFilter = new StringBuffer();
      if(filter!=null && filter.trim().length()!=0){
      	whereFilter.append("WHERE " + filter);
      }
      if(isAuthorized){
        if(CommonUtil.isNullOrEmpty(filter)){
          whereFilter.append(" WHERE ");
        }else{
          whereFilter.append(" AND ");
        }
        String criteria = null;
        criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
        whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        whereFilter.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
        whereFilter.append(criteria.toString());

        whereFilter.append(" ) ");
        
      } 
      boolean tenantEnable = MAppProperties.getInstance().isTenantEnable();
      if(tenantEnable){
        if(whereFilter.length()==0){
          whereFilter.append("WHERE ");
        }else{
          whereFilter.append(" AND ");
        }
        whereFilter.append(" TENANT_ID = ? ");
      }
      boolean groupEnable = MAppProperties.getInstance().isGroupEnable();
	  if(groupEnable){
		  if(whereFilter.length()==0){
			  whereFilter.append("WHERE ");
		  }else{
			  whereFilter.append(" AND ");
		  }
		  whereFilter.append(" ORG_ID = ? ");
	  }
      if(sortFilter!=null && sortFilter.trim().length()!=0){
      	whereFilter.append(sortFilter);
      }
      if(whereFilter!=null){
        sql =sql.append(whereFilter.toString());
      }
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }

      int i = 0;
      if(isAuthorized){
        i = setUserParameters(user,stmt,i);
      }
      if(tenantEnable){
        stmt.setString(++i, String.valueOf(MAppContext.getTenantId()));
      }
      if(groupEnable){
        stmt.setString(++i, String.valueOf(MAppContext.getOrgId()));
      }
      rset = stmt.executeQuery();

      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;

      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        getActivityInsVOFromResultSet(rset, activityIns);

        activityList.add(activityIns);
      }

      return activityList;
    } catch (SQLException e) {
      log.fatal("Unable to query activity instance List for #" + filter, e);
      throw new MFFoundationException("Unable to query activity instance List for #" + filter);
    } finally {
      try {
        if (rset != null) {
          rset.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
	
	public List getSuspendedActInsKeyInfosByProcInsId(String piid, boolean isDeep,Connection conn)
  	throws MFFoundationException {
	    if(log.isDebugEnabled()){
	      log.debug("get available activity instances of process instance#" + piid + ", isDeep#" + isDeep);
	    }
	
	    PreparedStatement stmt = null;
	    ResultSet rset = null;
	
	    try {
	      StringBuffer sql = new StringBuffer();
	
	      sql.append("SELECT ACTIVITY_INS_ID,ACTIVITY_DEF_ID,ACTIVITY_TMPL_ID,ACTIVATED_DATE,EXPIRED_DATE, ");
	      sql.append("LAST_MODIFIED_DATE,PROCESS_INS_ID,WORK_DURATION,ACTIVITY_TYPE FROM " + getSchema() + "WF_INS_ACTIVITY ");
	      sql.append(" WHERE STATUS = 5");
	      if(isDeep){
	      	sql.append(" AND ( PROCESS_INS_ID = ? ");
	      	sql.append(" OR  PROCESS_INS_ID IN ( SELECT PROCESS_INS_ID FROM " + getSchema() + "WF_INS_PROCESS ");
	      	sql.append(" WHERE PARENT_PIID = ? )) ");	        
	      }else{
	      	sql.append(" AND PROCESS_INS_ID = ? ");
	      }
	
	      stmt = conn.prepareStatement(sql.toString());
	
	      if (sqlLog.isDebugEnabled()) {
	        sqlLog.debug(sql.toString());
	      }
	
	      stmt.setString(1, piid);
	      if(isDeep){
	        stmt.setString(2, piid);
	      }
	      rset = stmt.executeQuery();
	
	      List activityList = new ArrayList();
	
	      ActivityInstanceVO activityIns = null;
	
	      while (rset.next()) {
	        activityIns = new ActivityInstanceVO();
	        
	        String aiid = rset.getString(1);
	        String adid = rset.getString(2);
	        String atid = rset.getString(3);
	        Timestamp activatedDate = rset.getTimestamp(4);
	        Timestamp expectDate = rset.getTimestamp(5);
	        Timestamp lastModifiedDate = rset.getTimestamp(6);
	        String piid2 = rset.getString(7);
	        long workingTime = rset.getLong(8);
	        int actInsType = rset.getInt(9);
	        activityIns.setAiid(aiid);
	        activityIns.setAdid(adid);
	        activityIns.setAtid(atid);
	        activityIns.setActivedDate(activatedDate);
	        activityIns.setExpiredDate(expectDate);
	        activityIns.setLastModifieddate(lastModifiedDate);
	        activityIns.setPiid(piid2);
	        activityIns.setWorkDuration(workingTime);
	        activityIns.setActivityType(actInsType);
	        activityList.add(activityIns);
	      }
	      return activityList;
	    } catch (SQLException e) {
	      log.fatal("Unable to get available activity instances of process instance#" + piid + ", isDeep#" + isDeep, e);
	      throw new MFFoundationException("Unable to get available activity instances of process instance#" + piid + ", isDeep#" + isDeep);
	    } finally {
	      try {
	        if (rset != null) {
	          rset.close();
	        }
	        if (stmt != null) {
	          stmt.close();
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	}

}
