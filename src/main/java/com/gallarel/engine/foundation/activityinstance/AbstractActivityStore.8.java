package com.gallarel.engine.foundation.activityinstance;
import com.gallarel.api.identity.MFUser;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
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

public class AbstractActivityStore {
    /**
     * the usual log
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * the sql log
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * 
     * get the key infos of the active activity instances of a process instance
     * <p>
     * @param piid
     * @param isDeep also include the activity instances of the direct sub process instances
     * @param conn
     * @return List of activity instance
     * @throws MFFoundationException
     */
    public List getActiveActInsKeyInfosByProcInsId(String piid, boolean isDeep, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get available activity instances of process instance#").append(piid)
                    .append(", isDeep#").append(isDeep).toString());
        }

        // create a prepare statement and result set
        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {

            // get sql
            StringBuffer sql = new StringBuffer();
            sql
                    .append(
                            "SELECT ACTIVITY_INS_ID,ACTIVITY_DEF_ID,ACTIVITY_TMPL_ID,ACTIVATED_DATE,EXPIRED_DATE, ");
            sql
                    .append(new StringBuilder("LAST_MODIFIED_DATE,PROCESS_INS_ID,WORK_DURATION,ACTIVITY_TYPE,PROCESS_TMPL_ID FROM ")
                    .append(getSchema()).append("WF_INS_ACTIVITY ")
                    .toString());
            sql.append(" WHERE ( STATUS = 1 OR STATUS=2 ) ");
            if (isDeep) {
                sql.append(" AND ( PROCESS_INS_ID = ? ");
                sql
                        .append(new StringBuilder(" OR  PROCESS_INS_ID IN ( SELECT PROCESS_INS_ID FROM ").append(getSchema())
                        .append("WF_INS_PROCESS ").toString());
                sql.append(" WHERE PARENT_PIID = ? )) ");
            } else {
                sql.append(" AND PROCESS_INS_ID = ? ");
            }

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt.setString(1, piid);

            if (isDeep) {
                stmt.setString(2, piid);
            }
            // execute the SQL
            rset = stmt.executeQuery();

            // construct a List of the activity instances
            List activityList = new ArrayList();
            ActivityInstanceVO activityIns = null;
            String aiid = null, adid = null, atid = null, piid2 = null, ptid = null;
            Timestamp activatedDate = null, expectDate = null, lastModifiedDate = null;
            long workingTime = 0L;
            int actInsType;
            while (rset.next()) {
                activityIns = new ActivityInstanceVO();
                aiid = rset.getString(1);
                adid = rset.getString(2);
                atid = rset.getString(3);
                activatedDate = rset.getTimestamp(4);
                expectDate = rset.getTimestamp(5);
                lastModifiedDate = rset.getTimestamp(6);
                piid2 = rset.getString(7);
                workingTime = rset.getLong(8);
                actInsType = rset.getInt(9);
                ptid = rset.getString(10);

                activityIns.setAiid(aiid);
                activityIns.setAdid(adid);
                activityIns.setAtid(atid);
                activityIns.setActivedDate(activatedDate);
                activityIns.setExpiredDate(expectDate);
                activityIns.setLastModifieddate(lastModifiedDate);
                activityIns.setPiid(piid2);
                activityIns.setWorkDuration(workingTime);
                activityIns.setActivityType(actInsType);
                activityIns.setPtid(ptid);
                activityList.add(activityIns);
            }

            // return
            return activityList;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get available activity instances of process instance#").append(piid)
                    .append(", isDeep#").append(isDeep)
                    .toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to get available activity instances of process instance#")
                    .append(piid).append(", isDeep#")
                    .append(isDeep)
                    .toString());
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

    /**
     * query activity instance History List for user's audit right
     * <p>
     * @param filter
     * @param sortFilter
     * @param isAuthorized
     * @param sessionId
     * @param user
     * @param conn
     * @return List of activity instance
     * @throws MFFoundationException
     */
    public List queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized,
            String sessionId, MFUser user, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("query history activity instances for#").append(filter).toString());
        }

        // create a prepare statement and result set
        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {

            // get sql
            StringBuffer sql = new StringBuffer();
            sql
                    .append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql
                    .append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql
                    .append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
            sql
                    .append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql
                    .append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
            sql
                    .append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
            sql
                    .append(new StringBuilder("FROM ").append(getSchema()).append("WF_HIS_ACTIVITY ")
                    .toString());

            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(new StringBuilder("WHERE ").append(filter).toString());
            }

            // check ACE in Administrator table.
            if (isAuthorized) {
                // start the where clause or extend the given filter
                if (CommonUtil.isNullOrEmpty(filter)) {
                    whereFilter.append(" WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }

                // span the criteria.
                String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

                // append to parameters list.
                whereFilter
                        .append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
                whereFilter.append(new StringBuilder(String.valueOf(getSchema())).append("WF_HIS_ADMINISTRATOR where ")
                        .toString());
                whereFilter.append(criteria.toString());
                whereFilter.append(" ) ");
            }

            // check tenant.
            if (MAppProperties.getInstance().isTenantEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(new StringBuilder(" TENANT_ID = '").append(MAppContext.getTenantId())
                        .append("' ").toString());
            }

            // check org.
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(new StringBuilder(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ")
                        .toString());
            }

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // set the parameters
            int i = 0;

            // set the parameters
            if (isAuthorized) {
                // set the parameters.
                i = setUserParameters(user, stmt, i);
            }

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            // execute the SQL
            rset = stmt.executeQuery();

            // construct a List of the activity instances
            List activityList = new ArrayList();
            ActivityInstanceVO activityIns = null;
            while (rset.next()) {
                activityIns = new ActivityInstanceVO();
                getActivityInsVOFromResultSet(rset, activityIns);
                activityList.add(activityIns);
            }

            // return
            return activityList;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to query activity instance List for #").append(filter)
                    .toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query activity instance List for #")
                    .append(filter).toString());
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

    /**
     * fill the activity instance from the current row of the result set.
     * <p>
     * @param rset
     * @param activityIns
     * @throws SQLException
     */
    public void getActivityInsVOFromResultSet(ResultSet rset, ActivityInstanceVO activityIns)
            throws SQLException {
        try {
            int i = 0;
            activityIns.setAtid(rset.getString(++i));
            activityIns.setAdid(rset.getString(++i));
            activityIns.setActivityName(rset.getString(++i));
            activityIns.setDesc(rset.getString(++i));
            activityIns.setPiid(rset.getString(++i));
            activityIns.setPtid(rset.getString(++i));
            activityIns.setPdid(rset.getString(++i));
            activityIns.setProcessName(rset.getString(++i));
            activityIns.setBiid(rset.getString(++i));
            activityIns.setBtid(rset.getString(++i));
            activityIns.setBlockName(rset.getString(++i));
            activityIns.setInsideType(rset.getInt(++i));
            activityIns.setActivityType(rset.getInt(++i));
            activityIns.setPriority(rset.getInt(++i));
            activityIns.setStarterId(rset.getString(++i));
            activityIns.setExecutorId(rset.getString(++i));
            activityIns.setStartedDate(rset.getTimestamp(++i));
            activityIns.setActivedDate(rset.getTimestamp(++i));
            activityIns.setLastModifieddate(rset.getTimestamp(++i));
            activityIns.setCompletedDate(rset.getTimestamp(++i));
            activityIns.setStatus(rset.getInt(++i));
            activityIns.setPendingStatus(rset.getInt(++i));
            activityIns.setErrorReason(rset.getString(++i));
            activityIns.setSubflowIID(rset.getString(++i));
            activityIns.setSubflowTID(rset.getString(++i));
            activityIns.setIsParallelItem(rset.getInt(++i));
            activityIns.setParallelID(rset.getString(++i));
            activityIns.setAiid(rset.getString(++i));
            activityIns.setStartMode(rset.getInt(++i));
            activityIns.setFinishMode(rset.getInt(++i));
            activityIns.setExpiredDate(rset.getTimestamp(++i));
            activityIns.setContainerExpiredDate(rset.getTimestamp(++i));
            activityIns.setWorkDuration(rset.getLong(++i));
            activityIns.setGoBackFlag(rset.getBoolean(++i));

            ExAttributesVO exs = new ExAttributesVO();
            exs.setExAttributeA(rset.getString(++i));
            exs.setExAttributeB(rset.getString(++i));
            exs.setExAttributeC(rset.getString(++i));
            exs.setExAttributeD(rset.getString(++i));
            exs.setExAttributeE(rset.getString(++i));
            exs.setExAttributeF(rset.getString(++i));
            exs.setExAttributeG(rset.getString(++i));
            exs.setExAttributeH(rset.getString(++i));
            activityIns.setExAttributes(exs);

            activityIns.setSubflowPTID(rset.getString(++i));

            activityIns.setFromActInsId(rset.getString(++i));
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                log.fatal(new StringBuilder("Unable to get a activity vo for #").append(activityIns.getAiid())
                        .toString(), e);
            }
            throw new SQLException(new StringBuilder("Unable to get a activity vo for #").append(activityIns.getAiid())
                    .toString());
        }
    }

    /**
     * get entity total size.
     * <p>
     * @param rsSize
     * @return size of the entity.
     * @throws SQLException
     */
    public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
        int maxNumber;
        rsSize.next();
        maxNumber = rsSize.getInt(1);
        return maxNumber;
    }

    /**
     * add ACE check criteria part
     * @param user
     * @return
     * @throws MFFoundationException
     */
    protected StringBuffer getCheckACECriteria(MFUser user) throws MFFoundationException {
        StringBuffer checkACE = new StringBuffer();
        // span the criteria.
        String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

        // append to parameters list.
        checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        checkACE.append(new StringBuilder(String.valueOf(getSchema())).append("WF_INS_ADMINISTRATOR where ").toString());
        checkACE.append(criteria.toString());
        checkACE.append(" ) ");
        return checkACE;
    }

    /**
     * get sub process instances by process instance id
     * <p>
     * @param piid
     * @param conn
     * @return List of sub process instance ids
     * @throws MFFoundationException
     */
    private List getSubProcesses(String piid, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get sub process instances of current process instance#").append(piid)
                    .toString());
        }

        // create a prepare statement and result set
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // get sql
            StringBuffer sql = new StringBuffer();
            sql
                    .append(new StringBuilder("SELECT PROCESS_INS_ID FROM ").append(getSchema())
                    .append("WF_INS_PROCESS WHERE PARENT_PIID = ? ")
                    .toString());

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt.setString(1, piid);

            // execute the SQL
            rs = stmt.executeQuery();

            // construct a List of the sub process instance ids
            List subProcesses = new ArrayList();
            while (rs.next()) {
                String subPiid = rs.getString(1);
                subProcesses.add(subPiid);
            }

            // return
            return subProcesses;
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                log.fatal(new StringBuilder("Unable to suspend process for #").append(piid).toString(), e);
            }
            throw new MFFoundationException(new StringBuilder("Unable to suspend  process for #").append(piid)
                    .toString(), e);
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
    }

    /**
     * delete activity's tasks
     * <p>
     * @param aiid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteTasks(String aiid, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity'tasks for#").append(aiid).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {

            // delete tasks
            stmt = conn.prepareStatement(new StringBuilder("DELETE FROM ").append(getSchema())
                    .append("WF_INS_TASK WHERE ACTIVITY_INS_ID = ? ")
                    .toString());
            stmt.setString(1, aiid);
            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity'tasks for#").append(aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity'tasks for#").append(aiid)
                    .toString());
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
     * delete activity's tasks except those with assign type 4
     * <p>
     * @param aiid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteReleTasks(String aiid, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity'tasks for#").append(aiid).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {
            // delete tasks
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
                    .append("WF_INS_TASK WHERE ACTIVITY_INS_ID = ? ")
                    .toString());
            sql.append(" AND ASSIGN_TYPE <> 4");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, aiid);
            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity'tasks for#").append(aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity'tasks for#").append(aiid)
                    .toString());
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
     * delete activity's tasks of other users, except those with assign type 4
     * <p>
     * @param aiid
     * @param ownerId
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteReleTasks(String aiid, String ownerId, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity'tasks for#").append(aiid).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {
            // delete tasks
            stmt = conn.prepareStatement(new StringBuilder("DELETE FROM ").append(getSchema())
                    .append("WF_INS_TASK WHERE ACTIVITY_INS_ID = ? AND USER_ID<>? AND ASSIGN_TYPE <> ")
                    .append(4)
                    .toString());
            stmt.setString(1, aiid);
            stmt.setString(2, ownerId);
            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity'tasks for#").append(aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity'tasks for#").append(aiid)
                    .toString());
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
     * delete activity instances and their tasks
     * <p>
     * @param actInsIds
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteActivityInstances(List actInsIds, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity instances for#").append(actInsIds).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {

            // delete activity
            StringBuffer sql = new StringBuffer();
            StringBuffer wherePart = new StringBuffer();
            sql.append(new StringBuilder("DELETE FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ").toString());
            for (int i = 0; i < actInsIds.size(); i++) {
                if (i > 0) {
                    wherePart.append(" OR ");
                }
                wherePart.append(" ACTIVITY_INS_ID = ? ");
            }
            sql.append(wherePart.toString());

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            // set the parameters
            int k = 0;

            for (Iterator iter = actInsIds.iterator(); iter.hasNext();) {
                String id = (String) iter.next();
                k = k + 1;
                stmt.setString(k, id);
            }

            stmt.execute();

            stmt.close();

            // delete tasks
            sql = new StringBuffer();
            sql.append(new StringBuilder("DELETE FROM ").append(getSchema()).append("WF_INS_TASK WHERE ").toString());
            sql.append(wherePart.toString());

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // set the parameters
            k = 0;

            for (Iterator iter = actInsIds.iterator(); iter.hasNext();) {
                String id = (String) iter.next();
                k = k + 1;
                stmt.setString(k, id);
            }

            // execute
            stmt.execute();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity instances for#").append(actInsIds).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity instances for#")
                    .append(actInsIds)
                    .toString());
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
