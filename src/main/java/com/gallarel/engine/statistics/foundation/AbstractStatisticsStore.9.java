package com.gallarel.engine.statistics.foundation;

import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.DashboardNotifyTarget;
import com.gallarel.engine.statistics.model.DashboardTimer;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractStatisticsStore implements IStatisticsStore
{
    private static final Log log = LogFactory.getLog("MatrixStatistic");

    /**
     * 根据TimerId获取数据库里的一条定时关联信息。
     * 
     * @throws MFFoundationException
     */
    public DashboardTimer getDashboardTimerByTimerId(String timerId, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (timerId == null || timerId.trim().length() == 0)
        {
            return null;
        }
        
        try
        {
            log.info("StatisticsStore.getDashboardTimerByTimerId(timerId,conn)开始执行。timerId="+timerId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT IS_USED,DURATION_UNIT_TYPE,DURATION_VALUE,START_UNIT_TYPE,START_VALUE,");
            sql.append(" NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,CREATED_DATE,DASHBOARD_ID FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER WHERE TIMER_ID=? ");

            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, timerId);
            rs = stmt.executeQuery();
            
            DashboardTimer timer=null;
            while(rs.next())
            {
                int i=0;
                timer = new DashboardTimer();
                timer.setTimerId(timerId);
                i++;
                timer.setIsUsed(rs.getInt(i));//IS_USED
                i++;
                timer.setDurationUnitType(DurationUnitType.valueToType(rs.getInt(i)));//DURATION_UNIT_TYPE
                i++;
                timer.setDurationValue(rs.getInt(i));//DURATION_VALUE
                i++;
                timer.setStartUnitType(DurationUnitType.valueToType(rs.getInt(i)));//START_UNIT_TYPE
                i++;
                timer.setStartValue(rs.getString(i));//START_VALUE
                i++;
                timer.setNotifyMode(rs.getString(i));//NOTIFY_MODE
                i++;
                timer.setNotifyTitle(rs.getString(i));//NOTIFY_TITLE
                i++;
                timer.setNotifyContent(rs.getString(i));//NOTIFY_CONTENT
                i++;
                timer.setCreatedDate(rs.getTimestamp(i));//CREATED_DATE
                i++;
                timer.setDashboardId(rs.getString(i));//DASHBOARD_ID
            }
            return timer;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getDashboardTimerByTimerId(timerId,conn)调用出现异常。timerId="+timerId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
    }
	/**
     * 根据DashboardId获取数据库里的一条定时关联信息。
     * 
     * @throws MFFoundationException
     */
    public DashboardTimer getTimerByDashboardId(String dashboardId, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (dashboardId == null || dashboardId.trim().length() == 0)
        {
            return null;
        }
        
        try
        {
            log.info("StatisticsStore.getTimerByDashboardId(dashboardId,conn)开始执行。dashboardId="+dashboardId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TIMER_ID,IS_USED,DURATION_UNIT_TYPE,DURATION_VALUE,START_UNIT_TYPE,START_VALUE,");
            sql.append(" NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,CREATED_DATE FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER WHERE DASHBOARD_ID=? ");

            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, dashboardId);
            rs = stmt.executeQuery();
            
            DashboardTimer timer=null;
            while(rs.next())
            {
                int i=0;
                timer = new DashboardTimer();
                i++;
                timer.setTimerId(rs.getString(i));
                i++;
                timer.setIsUsed(rs.getInt(i));//IS_USED
                i++;
                timer.setDurationUnitType(DurationUnitType.valueToType(rs.getInt(i)));//DURATION_UNIT_TYPE
                i++;
                timer.setDurationValue(rs.getInt(i));//DURATION_VALUE
                i++;
                timer.setStartUnitType(DurationUnitType.valueToType(rs.getInt(i)));//START_UNIT_TYPE
                i++;
                timer.setStartValue(rs.getString(i));//START_VALUE
                i++;
                timer.setNotifyMode(rs.getString(i));//NOTIFY_MODE
                i++;
                timer.setNotifyTitle(rs.getString(i));//NOTIFY_TITLE
                i++;
                timer.setNotifyContent(rs.getString(i));//NOTIFY_CONTENT
                i++;
                timer.setCreatedDate(rs.getTimestamp(i));//CREATED_DATE
                timer.setDashboardId(dashboardId);//DASHBOARD_ID
            }
            return timer;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getTimerByDashboardId(dashboardId,conn)调用出现异常。dashboardId="+dashboardId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
    }
    /**
     * 根据多个DashboardId获取数据库里的定时关联信息。
     * 
     * @throws MFFoundationException
     */
    public List getTimersByDashboardId(List dashboardIds, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List timers=new ArrayList();
        if (dashboardIds == null || dashboardIds.size()==0)
        {
            return timers;
        }
        
        try
        {
            log.info("StatisticsStore.getTimersByDashboardId(dashboardIds,conn)开始执行。dashboardIds="+dashboardIds.toString());
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TIMER_ID,IS_USED,DURATION_UNIT_TYPE,DURATION_VALUE,START_UNIT_TYPE,START_VALUE,");
            sql.append(" NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,CREATED_DATE,DASHBOARD_ID FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER ");
            for(int i=0;i<dashboardIds.size();i++)
            {
                if(i==0)
                {
                    sql.append(" WHERE DASHBOARD_ID=? ");
                }
                else
                {
                    sql.append(" OR DASHBOARD_ID=? ");
                }
            }
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            int j=0;
            for(Iterator it=dashboardIds.iterator();it.hasNext();)
            {
                j++;
                stmt.setString(j, it.next().toString());
            }
            rs = stmt.executeQuery();
            
            DashboardTimer timer=null;
            while(rs.next())
            {
                int i=0;
                timer = new DashboardTimer();
                i++;
                timer.setTimerId(rs.getString(i));
                i++;
                timer.setIsUsed(rs.getInt(i));//IS_USED
                i++;
                timer.setDurationUnitType(DurationUnitType.valueToType(rs.getInt(i)));//DURATION_UNIT_TYPE
                i++;
                timer.setDurationValue(rs.getInt(i));//DURATION_VALUE
                i++;
                timer.setStartUnitType(DurationUnitType.valueToType(rs.getInt(i)));//START_UNIT_TYPE
                i++;
                timer.setStartValue(rs.getString(i));//START_VALUE
                i++;
                timer.setNotifyMode(rs.getString(i));//NOTIFY_MODE
                i++;
                timer.setNotifyTitle(rs.getString(i));//NOTIFY_TITLE
                i++;
                timer.setNotifyContent(rs.getString(i));//NOTIFY_CONTENT
                i++;
                timer.setCreatedDate(rs.getTimestamp(i));//CREATED_DATE
                i++;
                timer.setDashboardId(rs.getString(i));//DASHBOARD_ID
                timers.add(timer);
            }
            return timers;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getTimersByDashboardId(dashboardId,conn)调用出现异常。dashboardIds="+dashboardIds.toString()+e.getStackTrace());
            throw new MFFoundationException(e);
        }
    }
	
	    /**
     * 根据TimerId获取数据库里的目标。
     * 
     * @throws MFFoundationException
     */
    public List getNotifyTargetsByTimerId(String timerId, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List targets=new ArrayList();
        if (timerId == null || timerId.trim().length() == 0)
        {
            return null;
        }
        
        try
        {
            log.info("StatisticsStore.getNotifyTargetsByTimerId(timerId,conn)开始执行。timerId="+timerId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TARGET_ID,TARGET_TYPE,TARGET_NAME,USER_ID,DEP_ID,ROLE_ID ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET WHERE TIMER_ID=? ");

            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, timerId);
            rs = stmt.executeQuery();
            
            while(rs.next())
            {
                DashboardNotifyTarget target = new DashboardNotifyTarget();
                int i=0;
                i++;
                target.setTargetId(rs.getString(i));//TARGET_ID
                i++;
                target.setTargetType(rs.getInt(i));//TARGET_TYPE
                i++;
                target.setTargetName(rs.getString(i));//TARGET_NAME
                i++;
                target.setUserId(rs.getString(i));//USER_ID
                i++;
                target.setDepId(rs.getString(i));//DEP_ID
                i++;
                target.setRoleId(rs.getString(i));//ROLE_ID
                target.setTimerId(timerId);
                targets.add(target);
            }
            return targets;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getNotifyTargetsByTimerId(timerId,conn)调用出现异常。timerId="+timerId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
    }
	
	/**
	 * 创建一个统计表。
	 * 
	 * @throws MFFoundationException
	 */
    public void createStatisticsTable(StatisticsTable table, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        if (table == null)
            return;
        try
        {
            log.info("StatisticsStore.createStatisticsTable(table,conn)开始执行。tableName="+table.getName());
            StringBuffer sql = new StringBuffer();
            
            sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_TABLE(ST_ID,ST_NAME,ST_ALIAS,ST_RESOURCE,ST_FROM_TYPE,ST_ENTITY_TYPE,ST_CONDITIONS,ST_DESC");
            sql.append(" ,ST_CREATOR,ST_CREATOR_NAME,ST_CREATED_DATE,ST_LAST_DATE,ST_IS_VALID)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            int paramCount=0;
            paramCount++;
            stmt.setString(paramCount, table.getId());
            paramCount++;
            stmt.setString(paramCount, table.getName());
            paramCount++;
            stmt.setString(paramCount, table.getAlias());
            paramCount++;
            stmt.setString(paramCount, table.getResource());
            paramCount++;
            stmt.setInt(paramCount, table.getFromType());
            paramCount++;
            stmt.setInt(paramCount, table.getEntityType());
            paramCount++;
            stmt.setString(paramCount, table.getConditions());
            paramCount++;
            stmt.setString(paramCount, table.getDesc());
            paramCount++;
            stmt.setString(paramCount, table.getCreator());
            paramCount++;
            stmt.setString(paramCount, table.getCreatorName());
            paramCount++;
            stmt.setTimestamp(paramCount, new Timestamp(System.currentTimeMillis()));
            paramCount++;
            stmt.setTimestamp(paramCount, new Timestamp(System.currentTimeMillis()));
            paramCount++;
            stmt.setInt(paramCount, table.getIsValid());
            
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.createStatisticsTable(table,conn)调用出现异常。tableName"+table.getName()+e.getStackTrace());
            throw new MFFoundationException(e);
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
            catch (Exception ignore)
            {
            }
        }
    }
	/**
	 * 获取统计表。
	 * 
	 * @throws MFFoundationException
	 */
    public List getStatisticsTables(String filter, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs=null;
        List tables = new ArrayList();
        
        try
        {
            log.info("StatisticsStore.getStatisticsTables(filter,conn)开始执行。filter="+filter);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ST_ID,ST_NAME,ST_ALIAS,ST_RESOURCE,ST_FROM_TYPE,ST_ENTITY_TYPE,ST_CONDITIONS,ST_DESC");
            sql.append(" ,ST_CREATOR,ST_CREATOR_NAME,ST_CREATED_DATE,ST_LAST_DATE,ST_IS_VALID ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_TABLE ");
            
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            if(filter!=null && filter.trim().length()>0)
            {
                sql.append(" WHERE "+filter);
            }

            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            
            while(rs.next())
            {
                StatisticsTable table = new StatisticsTable();
                int paramCount=0;
                paramCount++;
                String tableId = rs.getString(paramCount);// ST_ID
                table.setId(tableId);
                paramCount++;
                table.setName(rs.getString(paramCount));// ST_NAME
                paramCount++;
                table.setAlias(rs.getString(paramCount));// ST_ALIAS
                paramCount++;
                table.setResource(rs.getString(paramCount));// ST_RESOURCE
                paramCount++;
                table.setFromType(rs.getInt(paramCount));// ST_FROM_TYPE
                paramCount++;
                table.setEntityType(rs.getInt(paramCount));// ST_ENTITY_TYPE
                paramCount++;
                table.setConditions(rs.getString(paramCount));// ST_CONDITIONS
                paramCount++;
                table.setDesc(rs.getString(paramCount));// ST_DESC
                paramCount++;
                table.setCreator(rs.getString(paramCount));// ST_CREATOR
                paramCount++;
                table.setCreatorName(rs.getString(paramCount));// ST_CREATOR_NAME
                paramCount++;
                table.setCreatedDate(rs.getTimestamp(paramCount));// ST_CREATED_DATE
                paramCount++;
                table.setLastDate(rs.getTimestamp(paramCount));// ST_LAST_DATE
                paramCount++;
                table.setIsValid(rs.getInt(paramCount));// ST_IS_VALID
                List fields = this.getStatisticsFieldsByTableId(tableId, conn);
                table.setFieldMap(convertFieldListToMap(fields));
                tables.add(table);
            }
            return tables;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getStatisticsTables(filter,conn)调用出现异常。filter="+filter+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
	
	
    /**
     * 分页查询统计表，目前未实现，始终返回null。
     * 
     * @throws MFFoundationException
     */
    public Page queryStatisticsTablesOfPage(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException
    {
        Page page = null;
        return page;
    }
    
    /**
     * 将Field的列表转化Map以字段Id为键值.
     */
    private LinkedHashMap convertFieldListToMap(List fields)
    {
        LinkedHashMap fieldMap = new LinkedHashMap();
        if (fields == null || fields.size() <= 0)
            return fieldMap;
        StatisticsField field = null;
        for (Iterator i = fields.iterator(); i.hasNext();)
        {
            field = (StatisticsField) i.next();
            fieldMap.put(field.getId(), field);
        }
        return fieldMap;
    }
   
    
	/**
	 * 根据Id获取一个统计表。
	 * 
	 * @param tableId 表Id。
	 * @param conn 数据库连接。
	 * @return 统计表。
	 * @throws MFFoundationException 异常时抛出。
	 */
    public StatisticsTable getStatisticsTableById(String tableId, Connection conn) throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs=null;
        
        try
        {
            log.info("StatisticsStore.getStatisticsTableById(tableId,conn)开始执行。tableId="+tableId);
            if (tableId == null || tableId.trim().length() <= 0)
                return null;
            
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ST_ID,ST_NAME,ST_ALIAS,ST_RESOURCE,ST_FROM_TYPE,ST_ENTITY_TYPE,ST_CONDITIONS,ST_DESC");
            sql.append(" ,ST_CREATOR,ST_CREATOR_NAME,ST_CREATED_DATE,ST_LAST_DATE,ST_IS_VALID ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_TABLE WHERE ST_ID=?");
           
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tableId);
            rs = stmt.executeQuery();
            
            StatisticsTable table = new StatisticsTable();
            if(rs.next())
            {
                int paramCount=0;
                paramCount++;
                table.setId(rs.getString(paramCount));// ST_ID
                paramCount++;
                table.setName(rs.getString(paramCount));// ST_NAME
                paramCount++;
                table.setAlias(rs.getString(paramCount));// ST_ALIAS
                paramCount++;
                table.setResource(rs.getString(paramCount));// ST_RESOURCE
                paramCount++;
                table.setFromType(rs.getInt(paramCount));// ST_FROM_TYPE
                paramCount++;
                table.setEntityType(rs.getInt(paramCount));// ST_ENTITY_TYPE
                paramCount++;
                table.setConditions(rs.getString(paramCount));// ST_CONDITIONS
                paramCount++;
                table.setDesc(rs.getString(paramCount));// ST_DESC
                paramCount++;
                table.setCreator(rs.getString(paramCount));// ST_CREATOR
                paramCount++;
                table.setCreatorName(rs.getString(paramCount));// ST_CREATOR_NAME
                paramCount++;
                table.setCreatedDate(rs.getTimestamp(paramCount));// ST_CREATED_DATE
                paramCount++;
                table.setLastDate(rs.getTimestamp(paramCount));// ST_LAST_DATE
                paramCount++;
                table.setIsValid(rs.getInt(paramCount));// ST_IS_VALID
                List fields = this.getStatisticsFieldsByTableId(tableId, conn);
                table.setFieldMap(convertFieldListToMap(fields));
                
            }else
            {
                return null;
            }
            
            return table;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getStatisticsTableById(tableId,conn)调用出现异常。tableId="+tableId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
    
    /**
     * 获取统计表的最后更新时间。
     * 
     * @throws MFFoundationException
     */
    public Timestamp getLastModifiedDateOfStatisticsTable(String tableId, Connection conn)
            throws MFFoundationException
    {
        PreparedStatement stmt = null;
        ResultSet rs=null;
        
        try
        {
            log.info("StatisticsStore.getLastModifiedDateOfStatisticsTable(tableId,conn)开始执行。tableId="+tableId);
            if (tableId == null || tableId.trim().length() <= 0)
                return null;
            
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ST_LAST_DATE ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_TABLE WHERE ST_ID=?");
           
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tableId);
            rs = stmt.executeQuery();
            
            if(rs.next())
            {
                return rs.getTimestamp(1);
            }else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getLastModifiedDateOfStatisticsTable(tableId,conn)调用出现异常。tableId="+tableId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
}
