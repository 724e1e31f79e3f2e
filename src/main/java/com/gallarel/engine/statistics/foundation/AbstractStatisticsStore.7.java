package com.gallarel.engine.statistics.foundation;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.DashboardTimer;
import com.gallarel.engine.statistics.model.DashboardType;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.ValueType;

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

public  class AbstractStatisticsStore implements IStatisticsStore {
	private static final Log log = LogFactory.getLog("MatrixStatistic");
	private List getDimensionIdsOfDiagram(List diagramIds,
			Connection conn) throws MFFoundationException {    
		if(log.isDebugEnabled()) {
			log.info("StatisticsStore.getDimensionIdsOfModel(modelId)开始执行。modelId="+(diagramIds!=null?diagramIds.toString():"null"));
		}
		if (diagramIds != null && diagramIds.size() > 0) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ID FROM " + getSchema()+ "WF_STATS_DIMENSION ");
				int size = diagramIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE DIAGRAM_ID=? ");
					} else {
						sql.append(" OR DIAGRAM_ID=? ");
					}
				}
				if (log.isDebugEnabled())
					log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = diagramIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				rs = stmt.executeQuery();    
				List dimensionIds = new ArrayList();
				Dimension dimension = null;
				while (rs.next()) {
					dimensionIds.add(rs.getString(1));
				}
				if(log.isDebugEnabled()) {
					log.info("StatisticsStore.getDimensionIdsOfDiagram(diagramId)执行结束。diagramId="+(diagramIds!=null?diagramIds.toString():"null"));
				}
				return dimensionIds;
			} catch (SQLException e) {
				log.fatal("Unable to get dimensionIds of model #" + (diagramIds!=null?diagramIds.toString():"null"),e);
				throw new MFFoundationException("Unable to get dimensionIds of model #" + (diagramIds!=null?diagramIds.toString():"null"));
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}
	
	private List getExpressionIdsOfIndicator(List indicatorIds,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.getExpressionIdsOfIndicator(indicatorIds)开始执行。indicatorIds #"+(indicatorIds!=null?indicatorIds.toString():"null"));
			if(indicatorIds!=null&&indicatorIds.size()>0) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT EXPRESSION_ID FROM "
						+ getSchema() + "WF_STATS_STATIC_CONDITIONS ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					}else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				stmt = conn.prepareStatement(sql.toString());
				if (log.isDebugEnabled())
					log.debug(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				rs = stmt.executeQuery();
				List expressionIds = new ArrayList();
				Expression expression = null;
				while (rs.next()) {
					expressionIds.add(rs.getString(1));
				}
				return expressionIds;
			} else {
				log.info("StatisticsStore.getExpressionIdsOfModel(modelIds)结束执行。");
			}
		} catch (Exception e) {
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.getExpressionIdsOfModel(modelIds)调用出现异常。modelIds &"+(indicatorIds!=null?indicatorIds.toString():"null"));
			throw new MFFoundationException(e);
		} finally {
			try {
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception ignored) {
				
			}
		}
		return null;
	}
	
	
	public void deleteDynamicConditionOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) 
			log.debug("delete dynamic condition of indicators #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema() + "WF_STATS_DYNAMIC_CONDITION ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled()) log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.fatal("Unable to delete dynamic condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete dynamic condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	private void deleteStaticConditionOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()) {
			log.debug("delete static condition of models #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		}
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				List expressionIds = getExpressionIdsOfIndicator(indicatorIds,conn);
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema() + "WF_STATS_STATIC_CONDITIONS ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled()) log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
				if(expressionIds!=null&&expressionIds.size()>0) {
					deleteExpression(expressionIds,conn);
				}
			} catch (SQLException e) {
				log.fatal("Unable to delete static condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete static condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	private void deleteMeasureOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("delete measure of indicatorIds #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema()+ "WF_STATS_MEASURE ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled())
					log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.fatal("Unable to delete measure of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete measure of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
		
		
	}
	
	
	private void deleteVariableOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled())
			log.debug("delete variable of indicatorIds #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema()+ "WF_STATS_VARIABLE ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled())log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.fatal("Unable to delete variable of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete variable of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	

	

	@Override
	public Page getStatisticDashboardsOfPage(String criteria,
			String sortFilter, int startRow, int rowCount, Connection conn)
			throws MFFoundationException {
		return null;
	}

	@Override
	public Page getStatisticDiagramsOfPage(String criteria, String sortFilter,
			int startRow, int rowCount, Connection conn)
			throws MFFoundationException {
		return null;
	}

	@Override
	public Page getStatisticIndicatorsOfPage(String criteria,
			String sortFilter, int startRow, int rowCount, Connection conn)
			throws MFFoundationException {
		return null;
	}


	@Override
	public boolean isStatisticIndicatorAliasExist(String indicatorId,
			String alias, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isStatisticIndicatorAliasExist(modelId,alias)开始执行。indicatorId=" + indicatorId + " alias="
					+ alias);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_STATS_INDICATOR WHERE ALIAS=? ");
			if (indicatorId != null && indicatorId.trim().length() > 0) {
				sql.append(" AND ID<>?");
			}
			if(log.isDebugEnabled()) log.debug(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, alias);
			if (indicatorId != null && indicatorId.trim().length() > 0) {
				stmt.setString(2, indicatorId);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0)
					return true;
			}
		} catch (Exception e) {
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.isStatisticIndicatorAliasExist(diagramId,alias)调用出现异常。indicatorId="+ indicatorId + " alias=" + alias+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		}
		return false;
	}

	public List getStatisticIndicators(String filter, String sortFilter,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()) {
			log.debug("query statistic indicators of filter #"+filter+" sortFilter is:"+sortFilter);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM "+getSchema()+ "WF_STATS_INDICATOR ");
			String whereFilter = null;
			String whereFilter2 = null;
			if(filter!=null&&filter.trim().length()!=0) {
				whereFilter = " WHERE "+filter;  
			}
			whereFilter2 = whereFilter;
			if(sortFilter!=null&&sortFilter.trim().length()!=0) {
				if(whereFilter!=null&&whereFilter.trim().length()!=0) {
					whereFilter+=" "+sortFilter;
				}else {
					whereFilter = " "+sortFilter;
				}
			}
			if(whereFilter!=null) {
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()) log.debug(sql.toString());
			rs = stmt.executeQuery();
			List models = new ArrayList();
			StatisticsIndicator model = null;
			while(rs.next()) {
				model = new StatisticsIndicator();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4); 
				Timestamp lastModifiedDate = rs.getTimestamp(5);
				
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setLastModifiedDate(lastModifiedDate);
				
			
				models.add(model);
			}
			return models;
		} catch (SQLException e) {
			log.fatal("Unable to query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter,e);
			throw new MFFoundationException("Unable to query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				if(rsSize!=null) rsSize.close();
				if(stmtSize!=null) stmtSize.close();
			} catch (Exception ignored) {
			}
		}
	}

	public StatisticsDashboard getStatisticsDashboard(String dashboardId,
			Connection conn) throws MFFoundationException {
		StatisticsDashboard dashboard = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			log.info(" get Statistics Dashboard been called, the id#"+dashboardId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,");
			sql.append(" TYPE,VALUE_TYPE,VALUE_VALUE,TOTAL_VALUE_TYPE,TOTAL_VALUE,");
			sql.append(" PERMIT_MIN_VALUE,PERMIT_MAX_VALUE,ALERT_MIN_VALUE,ALERT_MAX_VALUE,LAST_MODIFIED_DATE,CATALOG_ID,DISPLAY_TYPE,LARGE_PART,SMALL_PART FROM " + getSchema()+ "WF_STATS_DASHBOARD WHERE ID=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dashboardId);
			if(log.isDebugEnabled()) log.debug(sql.toString());
			
			rs = stmt.executeQuery();
			while(rs.next()){
          		int i = 0;
          		dashboard = new StatisticsDashboard();
          		String id = rs.getString(++i);
          		String alias = rs.getString(++i);
          		String name = rs.getString(++i); 
          		String desc = rs.getString(++i); 
          		int isPublished = rs.getInt(++i); 
          		int type = rs.getInt(++i); 
          		int valueType = rs.getInt(++i);
          		String valueValue = rs.getString(++i);
          		int totalValueType = rs.getInt(++i);
          		String totalValue = rs.getString(++i);
          		String permitMinValue = rs.getString(++i);
          		String permitMaxValue = rs.getString(++i);
          		String alertMinValue = rs.getString(++i);
          		String alertMaxValue = rs.getString(++i);
          		Timestamp lastModifiedDate = rs.getTimestamp(++i);
				String catalogId = rs.getString(++i);
				String displayType = rs.getString(++i);
				int largePart = rs.getInt(++i);
				int smallPart = rs.getInt(++i);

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
				// value type 2: the value refers to an indicator id
				if(valueType == 2){
					StatisticsIndicator indicator = null;
					if(valueValue != null && valueValue.trim().length() > 0){
						indicator = getStatisticsIndicator(valueValue,conn);
					}
					dashboard.setValueIndicator(indicator);
				}
				dashboard.setTotalValueType(ValueType.valueToType(totalValueType));
				dashboard.setTotalValue(totalValue);
				if(totalValueType == 2){
					StatisticsIndicator indicator = null;
					if(totalValue != null && totalValue.trim().length() > 0){
						indicator = getStatisticsIndicator(totalValue,conn);
					}
					dashboard.setTotalIndicator(indicator);
				}
				dashboard.setPermitMinValue(permitMinValue);
				dashboard.setPermitMaxValue(permitMaxValue);
				dashboard.setAlertMinValue(alertMinValue);
				dashboard.setAlertMaxValue(alertMaxValue);
				dashboard.setLastModifiedDate(lastModifiedDate);
				DashboardTimer timer = getTimerByDashboardId(dashboardId,conn);
				if(timer!=null&&timer.isUsed()){
					List targets = getNotifyTargetsByTimerId(timer.getTimerId(),conn);
					timer.setNotifyTargets(targets);
				}
				dashboard.setTimer(timer);
			}
		}catch(Exception e){
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Dashboard been called, the id#"+dashboardId+e.getStackTrace());
			throw new MFFoundationException(e);
		}
		return dashboard;
	}

}
