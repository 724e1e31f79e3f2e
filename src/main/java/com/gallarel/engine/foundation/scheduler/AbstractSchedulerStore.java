/*
 * Reads and writes scheduler records held in two tables: WF_EVENT_TRIGGERS, whose trigger rows are
 * only read, and WF_EVENT_CUST_JOB, whose customized job rows can be queried, looked up by ID,
 * inserted, updated and deleted. Each public method builds its SQL text with the optional schema
 * prefix from getSchema and prepares it on the caller's Connection. Each result row goes through
 * one of the two protected row mappers. The mappers read columns by position, so every SELECT
 * column list must keep the order they expect. SQLExceptions are logged and rethrown as
 * MFFoundationException, and statements and result sets are closed here, while the connection, its
 * transaction and its commit stay with the caller.
 */
package com.gallarel.engine.foundation.scheduler;

import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.CustomizedJobStatus;
import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.api.scheduler.JobType;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no instance state; both fields are static loggers, and every method works only on the
 * Connection and arguments it is given.
 */
public class AbstractSchedulerStore {

    /**
     * Separate log category that receives the generated SQL text at debug level, apart from the
     * "MatrixLogic" category used for operation messages and failures.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
    
    /**
     * Returns the configured schema followed by a dot, to be placed straight before a table name,
     * or an empty string when the setting is null or only whitespace. For a schema value "APP" the
     * trigger table becomes "APP.WF_EVENT_TRIGGERS"; a non-blank value is used untrimmed.
     */
    protected String getSchema() {
    	String schemaValue = MFSystemProperties.getInstance().getSchema();
        if(schemaValue != null && schemaValue.trim().length()>0){
        	return schemaValue+"."  ;
        }else{
        	return "";
        }
    }
    
    /**
     * Lists trigger rows, in result-set order, as ScheduledJobInfo objects. filter is SQL
     * condition text placed after WHERE, and sortFilter is clause text such as an ORDER BY
     * appended after it. Both are inserted as text rather than bound as parameters, so callers
     * supply complete SQL fragments. Returns an empty list when nothing matches.
     */
    public List queryScheduledJobInfos(String filter , String sortFilter,Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()) log.debug("query scheduled job info of filter #" + filter+" sortFilter is:" + sortFilter);
        
        PreparedStatement stmt = null ;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT  ");
            sql.append(" JOB_GROUP,JOB_NAME,DESCRIPTION, START_TIME, END_TIME,PREV_FIRE_TIME,NEXT_FIRE_TIME,TRIGGER_STATE,TRIGGER_TYPE") ;
            sql.append(" FROM ").append(getSchema()).append("WF_EVENT_TRIGGERS ");

            // With filter "JOB_GROUP = 'G1'" and sortFilter "ORDER BY JOB_NAME", the tail becomes
            // "WHERE JOB_GROUP = 'G1' ORDER BY JOB_NAME"; blank or null inputs add nothing.
            String whereFilter = null;
            if(filter != null && filter.trim().length() != 0){
                whereFilter = "WHERE " + filter;
            }
            if(sortFilter != null && sortFilter.trim().length() != 0){
                if(whereFilter != null && whereFilter.trim().length() != 0){
                    whereFilter += (" "+sortFilter);
                }else{
                    // The sort text alone needs no leading space because the FROM clause already
                    // ends with one after the table name.
                    whereFilter = sortFilter;
                }
            }

            if(whereFilter != null ){
                sql = sql.append(whereFilter.toString());
            }
            
            // Nothing is bound here, since every value in the filter text is already part of the
            // statement string.
            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            rs = stmt.executeQuery();
            List infos = new ArrayList();
            while(rs.next()){
                ScheduledJobInfo info = getScheduledJobFromRS(rs);
                infos.add(info);
            }
            return infos;
        }catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to scheduled job info of filter #" + filter+" sortFilter is:" + sortFilter,e);
            throw new MFFoundationException("Unable to query message info of filter #" + filter+" sortFilter is:" + sortFilter);
        }finally{
            try{
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            }catch(Exception e){
                //ignore
            }
        }
    }
    
    
    /**
     * Looks up one trigger row by its group and job name, both bound as parameters. Returns null
     * when no row matches; when several match, each replaces the previous one, so the last row
     * read is returned.
     */
    public ScheduledJobInfo getScheduledJobInfo(String groupName , String jobName,Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()) log.debug("get ScheduledJob info of groupName #" + groupName+" jobName is:" + jobName);
        
        PreparedStatement stmt = null ;
        ResultSet rs = null;
        
        try {
            StringBuffer sql = new StringBuffer();
            
            sql.append(" SELECT  ");
            sql.append(" JOB_GROUP,JOB_NAME,DESCRIPTION, START_TIME, END_TIME,PREV_FIRE_TIME,NEXT_FIRE_TIME,TRIGGER_STATE,TRIGGER_TYPE") ;
            sql.append(" FROM ").append(getSchema()).append("WF_EVENT_TRIGGERS WHERE JOB_GROUP = ? AND JOB_NAME = ? ");
            
            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            
            stmt.setString(1,groupName);
            stmt.setString(2,jobName);
            rs = stmt.executeQuery();
            
            // Stays null unless the loop reads at least one row, which is how an absent trigger is
            // reported to the caller.
            ScheduledJobInfo info = null;
            while(rs.next()){
                info = getScheduledJobFromRS(rs);
            }
            return info;
        }catch (SQLException e) {
            log.fatal("Unable to get ScheduledJob info of groupName #" + groupName+" jobName is:" + jobName,e);
            throw new MFFoundationException("Unable to get ScheduledJob info of groupName #" + groupName+" jobName is:" + jobName);
        }finally{
            try{
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            }catch(Exception e){
                //ignore
            }
        }
    }
    

    /**
     * Moves to the first row and returns its first column as an int, as for a COUNT query; the
     * caller owns and closes the result set. The result set is expected to hold at least one row,
     * since the value is read right after a single next() call.
     */
    public int getEntityTotalSize(ResultSet rsSize)throws SQLException{
        int maxNumber = 0;
        rsSize.next();
        maxNumber=rsSize.getInt(1);
        return maxNumber;
    }
    

    /**
     * Lists customized job rows as CustomizedJobInfo objects. It handles filter and sortFilter as
     * the trigger query does: filter goes after WHERE and sortFilter is appended after it, both as
     * raw SQL text. Returns an empty list when nothing matches.
     */
    public List queryCustomizedJobInfos(String filter , String sortFilter,Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()) log.debug("query CustomizedJob info of filter #" + filter+" sortFilter is:" + sortFilter);
        
        PreparedStatement stmt = null ;
        ResultSet rs = null;
        
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT  ");
            // The column order here matches the positions read by getCustomizedJobFromRS; adding
            // or moving a column means changing both.
            sql.append(" ID,JOB_TYPE,DEFINED_JOB,PROCESS_DEF_ID,PROCESS_NAME, DURATION_VALUE,DURATION_UNIT_TYPE,START_VALUE,START_UNIT_TYPE,DESCRIPTION,STATUS,CREATED_DATE,CREATE_EVENT_TIME , REPEAT_COUNT") ;
            sql.append(" FROM ").append(getSchema()).append("WF_EVENT_CUST_JOB ");

            String whereFilter = null;
            if(filter != null && filter.trim().length() != 0){
                whereFilter = "WHERE " + filter;
            }
            if(sortFilter != null && sortFilter.trim().length() != 0){
                if(whereFilter != null && whereFilter.trim().length() != 0){
                    whereFilter += (" "+sortFilter);
                }else{
                    // A leading space is added when only the sort text is present, so it is kept
                    // apart from the table name.
                    whereFilter = (" "+sortFilter);
                }
            }
            if(whereFilter != null ){
                sql = sql.append(whereFilter.toString());
            }
            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            rs = stmt.executeQuery();
            List infos = new ArrayList();
            while(rs.next()){
                CustomizedJobInfo info = getCustomizedJobFromRS(rs);
                infos.add(info);
            }
            return infos;
        }catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to query scheduled process info of filter #" + filter+" sortFilter is:" + sortFilter,e);
            throw new MFFoundationException("Unable to query scheduled process info of filter #" + filter+" sortFilter is:" + sortFilter);
        }finally{
            try{
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            }catch(Exception e){
                //ignore
            }
        }
    }
    

    /**
     * Fetches one customized job by its ID, bound as a parameter. Returns null when the ID is not
     * found, and the last row read if more than one matches.
     */
    public CustomizedJobInfo getCustomizedJobInfo(String id,Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()) log.debug("get Customized Job info #" + id);
        
        PreparedStatement stmt = null ;
        ResultSet rs = null;
        
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT  ");
            // Same column list and order as queryCustomizedJobInfos, since both feed
            // getCustomizedJobFromRS.
            sql.append(" ID,JOB_TYPE,DEFINED_JOB, PROCESS_DEF_ID,PROCESS_NAME, DURATION_VALUE,DURATION_UNIT_TYPE,START_VALUE,START_UNIT_TYPE,DESCRIPTION,STATUS,CREATED_DATE, CREATE_EVENT_TIME , REPEAT_COUNT") ;
            sql.append(" FROM ").append(getSchema()).append("WF_EVENT_CUST_JOB WHERE ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1,id);
            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            
            rs = stmt.executeQuery();
            
            CustomizedJobInfo info = null;
            while(rs.next()){
                info = getCustomizedJobFromRS(rs);
            }
            return info;
        }catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get Customized Job info #" + id,e);
            throw new MFFoundationException("Unable to get CustomizedJob info #" + id);
        }finally{
            try{
            if(rs != null) rs.close();
            if(stmt != null) stmt.close();
            }catch(Exception e){
                //ignore
            }
        }
    }
    
    
    /**
     * Inserts the job under a newly drawn ID and returns that ID. Any ID already set on info is
     * not used, and info itself is not given the new ID, so callers keep the returned value. The
     * jobType, both unit types and status are stored as their getValue() numbers.
     */
    public String createCustomizedJobInfo(CustomizedJobInfo info,Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()) log.debug("create new CustomizedJob info ");
        
        PreparedStatement stmt = null ;
        String newID = null;
        try {
            // The ID comes from the SQ_WF_SCHEDULER sequence through the same connection before
            // the insert is prepared, so a failure here throws before any row is written.
            newID = IDGeneratorHelper.getNextSeqNo("SQ_WF_SCHEDULER",conn);
            
            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO  ").append(getSchema()).append("WF_EVENT_CUST_JOB(") ;
            sql.append(" ID,JOB_TYPE,DEFINED_JOB, PROCESS_DEF_ID,PROCESS_NAME, DURATION_VALUE,DURATION_UNIT_TYPE,START_VALUE,START_UNIT_TYPE,DESCRIPTION,STATUS,CREATED_DATE,CREATE_EVENT_TIME, REPEAT_COUNT)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            
            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            
            // The pre-incremented counter binds parameters 1 to 14 in the order of the column list
            // above; a new column must be added at the same place in both.
            int i =0;
            stmt.setString(++i ,newID);
            // A null jobType, unit type or status makes the getValue() call throw a
            // NullPointerException, which the generic catch below turns into
            // MFFoundationException.
            stmt.setInt(++i ,info.getJobType().getValue());
            stmt.setString(++i ,info.getDefinedJob());
            stmt.setString(++i ,info.getPdid());
            stmt.setString(++i ,info.getProcessName());
            stmt.setInt(++i ,info.getDurationValue());
            stmt.setInt(++i ,info.getDurationUnitType().getValue());
            stmt.setDouble(++i ,info.getStartValue());
            stmt.setInt(++i ,info.getStartUnitType().getValue());
            stmt.setString(++i ,info.getDescription());
            stmt.setInt(++i ,info.getStatus().getValue());
            stmt.setTimestamp(++i ,info.getCreatedDate());
            stmt.setLong(++i ,info.getCreateEventTime());
            stmt.setInt(++i ,info.getRepeatCount());


            stmt.executeUpdate();
            
            return newID;
        }catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to create new CustomizedJob ",e);
            throw new MFFoundationException("Unable to create new CustomizedJob ");
        }catch (Exception ee) {
            log.fatal("Unable to create new CustomizedJob ",ee);
            throw new MFFoundationException("Unable to create new CustomizedJob ");
        }finally{
            try{
                if(stmt != null) stmt.close();
            }catch(Exception e){
             //ignore
            }
        }
    }
    
    /**
     * Removes the customized job row with the given ID; an ID that does not exist changes no rows
     * and throws nothing.
     */
    public void deleteCustomizedJobInfo(String id,Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()) log.debug("delete CustomizedJob info #" + id);
        
        PreparedStatement stmt = null ;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" DELETE FROM ").append(getSchema()).append("WF_EVENT_CUST_JOB ");
            sql.append(" WHERE ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            stmt.setString(1,id);
            
            stmt.executeUpdate();
        }catch (SQLException e) {
            log.fatal("Unable to delete CustomizedJob info #" + id,e);
            throw new MFFoundationException("Unable to delete CustomizedJob info #" + id);
        }catch (Exception ee) {
            log.fatal("Unable to delete CustomizedJob info #" + id,ee);
            throw new MFFoundationException("Unable to delete CustomizedJob info #" + id);
        }finally{
            try{
                if(stmt != null) stmt.close();
            }catch(Exception e){
                //ignore
            }
        }
    }
    
/**
 * Overwrites every stored column of the row whose ID equals info.getId(), including CREATED_DATE
 * and CREATE_EVENT_TIME, so info must carry all values, not just the changed ones. No error is
 * raised when no row has that ID.
 */
public void updateCustomizedJobInfo(CustomizedJobInfo info,Connection conn) throws MFFoundationException {
        
        if(log.isDebugEnabled()) log.debug("update CustomizedJob info #" + info.getId());
        
        PreparedStatement stmt = null ;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE  ").append(getSchema()).append("WF_EVENT_CUST_JOB SET ") ;
            sql.append("  JOB_TYPE=?,DEFINED_JOB=?,PROCESS_DEF_ID=?,PROCESS_NAME=?, DURATION_VALUE=?,DURATION_UNIT_TYPE=?, START_VALUE=?,START_UNIT_TYPE=?,DESCRIPTION=?,STATUS=?,CREATED_DATE=?,CREATE_EVENT_TIME=?,REPEAT_COUNT=? ");
            sql.append(" WHERE ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            
            int i =0;
            stmt.setInt(++i ,info.getJobType().getValue());
            stmt.setString(++i ,info.getDefinedJob());
            stmt.setString(++i ,info.getPdid());
            stmt.setString(++i ,info.getProcessName());
            stmt.setInt(++i ,info.getDurationValue());
            stmt.setInt(++i ,info.getDurationUnitType().getValue());
            stmt.setDouble(++i ,info.getStartValue());
            stmt.setInt(++i ,info.getStartUnitType().getValue());
            stmt.setString(++i ,info.getDescription());
            stmt.setInt(++i ,info.getStatus().getValue());
            stmt.setTimestamp(++i ,info.getCreatedDate());
            stmt.setLong(++i ,info.getCreateEventTime());
            stmt.setInt(++i ,info.getRepeatCount());
            // The ID is bound last because it fills the placeholder in the WHERE clause, the 14th
            // parameter after the 13 SET values.
            stmt.setString(++i ,info.getId());

            stmt.executeUpdate();
        }catch (SQLException e) {
            log.fatal("Unable to create new CustomizedJob #" + info.getId(),e);
            throw new MFFoundationException("Unable to create new CustomizedJob #" + info.getId());
        }catch (Exception ee) {
            log.fatal("Unable to create new CustomizedJob #" + info.getId(),ee);
            throw new MFFoundationException("Unable to create new CustomizedJob #" + info.getId());
        }finally{
            try{
            if(stmt != null) stmt.close();
            }catch(Exception e){
                //ignore
            }
        }
    }

    /**
     * Maps the current row to a CustomizedJobInfo by column position 1 to 14, matching the SELECT
     * lists of the customized job queries. Each stored integer is turned back into its enum
     * through that type's valueToType. START_UNIT_TYPE is decoded with DurationUnitType, the same
     * type used for DURATION_UNIT_TYPE.
     */
    protected CustomizedJobInfo getCustomizedJobFromRS(ResultSet rs) throws SQLException{
        CustomizedJobInfo info = new CustomizedJobInfo();
       
        // Columns are read in order with a pre-incremented counter, so ID is column 1 and
        // REPEAT_COUNT column 14.
        int i = 0;
        String id = rs.getString(++i);
        int jobType = rs.getInt(++i);
        String jobClass = rs.getString(++i);
        String pdid = rs.getString(++i);
        String processName = rs.getString(++i);
        int durationValue = rs.getInt(++i);
        int durationType = rs.getInt(++i);
        double startValue = rs.getDouble(++i);
        int startType = rs.getInt(++i);
        String desc = rs.getString(++i);
        int status =  rs.getInt(++i);
        Timestamp createDate = rs.getTimestamp(++i);
        long createEventTime = rs.getLong(++i);
        int repeatCount = rs.getInt(++i);
        
        info.setId(id);
        info.setJobType(JobType.valueToType(jobType));
        info.setDefinedJob(jobClass);
        info.setPdid(pdid);
        info.setProcessName(processName);
        info.setDurationValue(durationValue);
        info.setDurationUnitType(DurationUnitType.valueToType(durationType));
        info.setStartValue(startValue);
        info.setStartUnitType(DurationUnitType.valueToType(startType));
        info.setDescription(desc);
        info.setCreatedDate(createDate);
        info.setStatus(CustomizedJobStatus.valueToType(status));
        info.setCreateEventTime(createEventTime);
        info.setRepeatCount(repeatCount);
        return info;
    }
    
    
    /**
     * Maps the current trigger row by fixed positions 1 to 9, matching the SELECT lists of the
     * trigger queries. The four time columns hold milliseconds as numbers and are wrapped in
     * Timestamp objects; state and type stay as strings.
     */
    protected ScheduledJobInfo getScheduledJobFromRS(ResultSet rs) throws SQLException{
        ScheduledJobInfo info = new ScheduledJobInfo();
       
        String groupName = rs.getString(1);
        String jobName = rs.getString(2);
        String desc = rs.getString(3);
        // A SQL NULL read with getLong yields 0, so an unset time becomes a Timestamp at the epoch
        // rather than null.
        long startTimeValue = rs.getLong(4);
        Timestamp startTime = new Timestamp(startTimeValue);
        long endTimeValue = rs.getLong(5);
        Timestamp endTime = new Timestamp(endTimeValue);
        
        long prevTimeValue = rs.getLong(6);
        Timestamp prevTime = new Timestamp(prevTimeValue);
        long nextTimeValue = rs.getLong(7);
        Timestamp nextTime = new Timestamp(nextTimeValue);

        String state = rs.getString(8);
        String type = rs.getString(9);
        
        info.setGroupName(groupName);
        info.setJobName(jobName);
        info.setDescription(desc);
        info.setStartTime(startTime);
        info.setEndTime(endTime);
        info.setNextFireTime(nextTime);
        info.setPrevFireTime(prevTime);
        info.setState(state);
        info.setType(type);
        return info;
    }
    
    
    
    /** The logger.  */
    private static final Log log = LogFactory.getLog("MatrixLogic");
}
