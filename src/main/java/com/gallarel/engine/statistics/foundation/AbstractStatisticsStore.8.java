package com.gallarel.engine.statistics.foundation;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.DashboardNotifyTarget;
import com.gallarel.engine.statistics.model.DashboardTimer;
import com.gallarel.engine.statistics.model.DashboardType;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every method works on the caller's Connection and never commits, rolls back or closes it. The
 * caller owns the transaction. Each SQL statement is built from getSchema() glued straight onto
 * the table name, so that value must carry its own trailing separator.
 */
public class AbstractStatisticsStore implements IStatisticsStore {

	/**
	 * The logger uses the shared category "MatrixStatistic" rather than the class name.
	 */
	private static final Log log = LogFactory.getLog("MatrixStatistic");

	public StatisticsDashboard getStatisticsDashboardById(String dashboardId,Connection conn) throws MFFoundationException{
		StatisticsDashboard dashboard = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info(" get Statistics Dashboard been called, the id#" + dashboardId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,");
			sql.append(" TYPE,VALUE_TYPE,VALUE_VALUE,TOTAL_VALUE_TYPE,TOTAL_VALUE,");
			sql.append(" PERMIT_MIN_VALUE,PERMIT_MAX_VALUE,ALERT_MIN_VALUE,ALERT_MAX_VALUE,LAST_MODIFIED_DATE,CATALOG_ID,DISPLAY_TYPE,LARGE_PART,SMALL_PART FROM " + this.getSchema() + "WF_STATS_DASHBOARD WHERE ID=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dashboardId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			// The query matches on ID. If no row matches, null is returned, and if several rows
			// matched, the last one would win.
			while(rs.next()){
				int i = 0;
				dashboard = new StatisticsDashboard();
				// The i++ indexes must follow the SELECT column list exactly. Adding or moving a
				// column shifts every later index.
				i++;String id = rs.getString(i);
				i++;String alias = rs.getString(i);
				i++;String name = rs.getString(i);
				i++;String desc = rs.getString(i);
				// getInt returns 0 for SQL NULL, so a NULL in an int column is read as 0.
				i++;int isPublished = rs.getInt(i);
				i++;int type = rs.getInt(i);
				i++;int valueType = rs.getInt(i);
				i++;String valueValue = rs.getString(i);
				i++;int totalValueType = rs.getInt(i);
				i++;String totalValue = rs.getString(i);
				i++;String permitMinValue = rs.getString(i);
				i++;String permitMaxValue = rs.getString(i);
				i++;String alertMinValue = rs.getString(i);
				i++;String alertMaxValue = rs.getString(i);
				i++;Timestamp lastModifiedDate = rs.getTimestamp(i);
				i++;String catalogId = rs.getString(i);
				i++;String displayType = rs.getString(i);
				i++;int largePart = rs.getInt(i);
				i++;int smallPart = rs.getInt(i);
				
				dashboard.setId(id);
				dashboard.setName(name);
				dashboard.setAlias(alias);
				dashboard.setDescription(desc);
				dashboard.setIsPublished(isPublished);
				dashboard.setCatalogId(catalogId);
				dashboard.setDisplayType(displayType);
				dashboard.setLargePart(largePart);
				dashboard.setSmallPart(smallPart);
				
				dashboard.setType(DashboardType.valueToType(type));
				dashboard.setValueType(ValueType.valueToType(valueType));
				dashboard.setValueValue(valueValue);
				
				dashboard.setTotalValueType(ValueType.valueToType(totalValueType));
				dashboard.setTotalValue(totalValue);
				dashboard.setPermitMinValue(permitMinValue);
				dashboard.setPermitMaxValue(permitMaxValue);
				dashboard.setAlertMinValue(alertMinValue);
				dashboard.setAlertMaxValue(alertMaxValue);
				dashboard.setLastModifiedDate(lastModifiedDate);
			}
			return dashboard;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Dashboard been called, the id#" + dashboardId + e.getStackTrace());
			throw new MFFoundationException(e);
		}
	}
	
	public void publishStatisticsDashboard(String dashboardId,int isPublished,Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			log.info("StatisticsStore.publishStatisticsDashboard(dashboardId,isPublished)开始执行。" + "dashboardId=" + dashboardId + " isPublished=" + isPublished);
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DASHBOARD SET ISPUBLISHED=?");
			sql.append(" WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setInt(i, isPublished);
			i++;stmt.setString(i, dashboardId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			// The affected row count is not checked, so an unknown dashboardId is a silent no-op.
			stmt.executeUpdate();
			log.info("StatisticsStore.publishStatisticsDashboard(dashboardId,isPublished)结束执行。");
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.publishStatisticsDashboard(dashboardId,isPublished)调用出现异常。" + "dashboardId=" + dashboardId + " isPublished=" + isPublished);
			throw new MFFoundationException(e);
		}finally{
			// Errors on close are swallowed, so they cannot replace the exception already being
			// thrown or turn a success into a failure.
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 判断其英文名称是否已存在。
	 * @param dashboardId
	 * @param newAlias
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public boolean isStatisticsDashboardEnglishExist(String dashboardId,String newAlias,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isStatisticsDashboardEnglishExist(dashboardId,alias)开始执行。" + "dashboardId=" + dashboardId + " alias=" + newAlias);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM "+this.getSchema()+"WF_STATS_DASHBOARD WHERE ALIAS=? ");
			// This test and the one before setString(2, ...) must stay identical, so that
			// placeholder 2 exists only when the ID<>? clause is present. With a blank id every
			// row is checked. Otherwise the dashboard's own row is excluded, so keeping its
			// current alias is not reported as a clash.
			if(dashboardId!=null && dashboardId.trim().length()>0){
				sql.append(" AND ID<>?");
			}
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, newAlias);
			if(dashboardId!=null && dashboardId.trim().length()>0){
				stmt.setString(2, dashboardId);
			}
			rs = stmt.executeQuery();
			// COUNT(*) always returns exactly one row, so this loop runs once.
			while(rs.next()){
				int i = rs.getInt(1);
				if(i>0){
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.isStatisticsDashboardEnglishExist(dashboardId,alias)调用出现异常。" + "dashboardId=" + dashboardId + " alias=" + newAlias + " "
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}
	}
	
	public void createDashboardNotifyTarget(DashboardNotifyTarget target,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		// A null target returns without error and inserts nothing.
		if(target==null){
			return;
		}
		try {
			log.info("StatisticsStore.createDashboardNotifyTarget(target,conn)开始执行。" + "targetName=" + target.getTargetName());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_NOTIFY_TARGET(TARGET_ID,TARGET_NAME,TARGET_TYPE,USER_ID,DEP_ID,ROLE_ID,TIMER_ID) ");
			sql.append("  VALUES(?,?,?,?,?,?,?)");
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setString(i, target.getTargetId());
			i++;stmt.setString(i, target.getTargetName());
			i++;stmt.setInt(i, target.getTargetType());
			i++;stmt.setString(i, target.getUserId());
			i++;stmt.setString(i, target.getDepId());
			i++;stmt.setString(i, target.getRoleId());
			i++;stmt.setString(i, target.getTimerId());
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.createDashboardNotifyTarget(target,conn)调用出现异常。" + "targetName=" + target.getTargetName()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 删除通知目标对象。
	 * @param targetIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteNotifyTarget(List targetIds,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		// The early return matters here. With an empty list the loop below would append no WHERE
		// clause, and the DELETE would remove every row in the table.
		if(targetIds==null || targetIds.size()==0){
			return;
		}
		try {
			log.info("StatisticsStore.deleteNotifyTarget(targetIds,conn)开始执行。" + "targetIds=" + targetIds.toString());
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET ");
			int size = targetIds.size();
			// One "=?" is added per id and they are joined with OR, so three ids give "WHERE
			// TARGET_ID=? OR TARGET_ID=? OR TARGET_ID=?". The binding loop below must walk the
			// same list so counts and positions match.
			for(int i=0;i<size;i++){
				if(i==0){
					sql.append(" WHERE TARGET_ID=? ");
				}else{
					sql.append(" OR TARGET_ID=? ");
				}
			}
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i=0;
			for(Iterator it = targetIds.iterator();it.hasNext();){
				Object targetId = it.next();
				// Each element is bound through toString(). A null element throws, and the catch
				// below wraps the exception in MFFoundationException.
				i++;stmt.setString(i, targetId.toString());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.deleteNotifyTarget(targetIds,conn)调用出现异常。" + "targetIds=" + targetIds.toString()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 创建仪表板计时器对象。
	 * @param timer
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void createDashboardTimer(DashboardTimer timer,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		if(timer==null){
			return ;
		}
		try {
			log.info("StatisticsStore.createDashboardTimer(timer,conn)开始执行。" + "timerId=" + timer.getTimerId());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER(TIMER_ID,IS_USED,DURATION_UNIT_TYPE,");
			sql.append("DURATION_VALUE,START_UNIT_TYPE,START_VALUE,NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,DASHBOARD_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setString(i, timer.getTimerId());
			i++;stmt.setInt(i, timer.getIsUsed());
			// getDurationUnitType() and getStartUnitType() must be non-null. A null throws here
			// and is rethrown as MFFoundationException.
			i++;stmt.setInt(i, timer.getDurationUnitType().getValue());
			i++;stmt.setInt(i, timer.getDurationValue());
			i++;stmt.setInt(i, timer.getStartUnitType().getValue());
			i++;stmt.setString(i, timer.getStartValue());
			i++;stmt.setString(i, timer.getNotifyMode());
			i++;stmt.setString(i, timer.getNotifyTitle());
			i++;stmt.setString(i, timer.getNotifyContent());
			i++;stmt.setString(i, timer.getDashboardId());
			// CREATED_DATE comes from the JVM clock at insert time, not from the timer object.
			i++;stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.createDashboardTimer(timer,conn)调用出现异常。" + "timerId=" + timer.getTimerId()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 更新仪表板计时器对象。
	 * @param timer
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateDashboardTimer(DashboardTimer timer,Connection conn) throws MFFoundationException{
		PreparedStatement stmt =  null;
		if(timer==null){
			return;
		}
		try {
			log.info("StatisticsStore.updateDashboardTimer(timer,conn)开始执行。" + "timerId=" + timer.getTimerId());
			StringBuffer sql = new StringBuffer();
			// The update never touches DASHBOARD_ID or CREATED_DATE, so a timer stays tied to the
			// dashboard it was created with. TIMER_ID is the key and is bound last.
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER SET IS_USED=?,DURATION_UNIT_TYPE=?,DURATION_VALUE=?");
			sql.append(" ,START_UNIT_TYPE=?,START_VALUE=?,NOTIFY_MODE=?,NOTIFY_TITLE=?,NOTIFY_CONTENT=? WHERE TIMER_ID=? ");
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setInt(i, timer.getIsUsed());
			i++;stmt.setInt(i, timer.getDurationUnitType().getValue());
			i++;stmt.setInt(i, timer.getDurationValue());
			i++;stmt.setInt(i, timer.getStartUnitType().getValue());
			i++;stmt.setString(i, timer.getStartValue());
			i++;stmt.setString(i, timer.getNotifyMode());
			i++;stmt.setString(i, timer.getNotifyTitle());
			i++;stmt.setString(i, timer.getNotifyContent());
			i++;stmt.setString(i, timer.getTimerId());
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.updateDashboardTimer(timer,conn)调用出现异常。" + "timerId=" + timer.getTimerId()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 根据仪表板ID做批量删除。
	 * @param dashboardIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteTimerByDashboardId(List dashboardIds,Connection conn) throws MFFoundationException{
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		// As in deleteNotifyTarget, an empty list must return early. Otherwise whereSQL stays
		// empty and both DELETE statements would clear their whole tables.
		if(dashboardIds==null || dashboardIds.size()==0){
			return;
		}
		try {
			log.info("StatisticsStore.deleteTimerByDashboardId(dashboardIds,conn)开始执行。" + "dashboardIds=" + dashboardIds.toString());
			int size = dashboardIds.size();
			StringBuffer whereSQL = new StringBuffer();
			for(int i=0;i<size;i++){
				if(i==0){
					whereSQL.append(" WHERE DASHBOARD_ID=? ");
				}else{
					whereSQL.append(" OR DASHBOARD_ID=? ");
				}
			}
			StringBuffer sql1 = new StringBuffer();
			// Notify targets are deleted before their timers because the subquery finds their
			// TIMER_IDs in the timer table. If the order were reversed, the subquery would match
			// nothing and the targets would stay behind.
			sql1.append(" DELETE FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET WHERE TIMER_ID IN ");
			sql1.append(" ( SELECT TIMER_ID FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER ");
			// The same whereSQL is used by both statements. Each therefore has one placeholder per
			// list element and is bound from the same list in the same order.
			sql1.append(whereSQL);
			sql1.append(" ) ");
			if(log.isDebugEnabled()){
				log.debug(sql1.toString());
			}
			stmt1 = conn.prepareStatement(sql1.toString());
			int i = 0;
			for(Iterator it = dashboardIds.iterator();it.hasNext();){
				Object dashboardId = it.next();
				i++;stmt1.setString(i, dashboardId.toString());
			}
			stmt1.executeUpdate();
			
			StringBuffer sql2 = new StringBuffer();
			sql2.append(" DELETE FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER ");
			sql2.append(whereSQL);
			if(log.isDebugEnabled()){
				log.debug(sql2.toString());
			}
			stmt2 = conn.prepareStatement(sql2.toString());
			i = 0;
			for(Iterator it = dashboardIds.iterator();it.hasNext();){
				Object dashboardId = it.next();
				i++;stmt2.setString(i, dashboardId.toString());
			}
			stmt2.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.deleteTimerByDashboardId(dashboardIds,conn)调用出现异常。" + "dashboardIds=" + dashboardIds.toString()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt1!=null){
					stmt1.close();stmt1=null;
				}
				if(stmt2!=null){
					stmt2.close();stmt2=null;
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 根据计时器删除通知目标对象。
	 * @param timerIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteNotifyTargetByTimerId(List timerIds,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		if(timerIds==null || timerIds.size()==0){
			return;
		}
		try {
			log.info("StatisticsStore.deleteNotifyTargetByTimerId(timerIds,conn)开始执行。" + "timerIds=" + timerIds.toString());
			int size = timerIds.size();
			StringBuffer whereSQL = new StringBuffer();
			for(int i=0;i<size;i++){
				if(i==0){
					whereSQL.append(" WHERE TIMER_ID=? ");
				}else{
					whereSQL.append(" OR TIMER_ID=? ");
				}
			}
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET ");
			sql.append(whereSQL);
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			for(Iterator it = timerIds.iterator();it.hasNext();){
				Object timerId = it.next();
				i++;stmt.setString(i, timerId.toString());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.deleteNotifyTargetByTimerId(timerIds,conn)调用出现异常。" + "timerIds=" + timerIds.toString()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}

}
