package com.gallarel.engine.statistics.foundation;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsIndicator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC store for statistics diagrams, dashboards, indicators and variables. Each method runs one
 * statement on the caller's connection and closes only its own statement and result set. It never
 * commits or closes the connection, so the caller owns the transaction. Any failure is rethrown
 * wrapped in MFFoundationException.
 */
public class AbstractStatisticsStore implements IStatisticsStore{
	private static final Log log = LogFactory.getLog("MatrixStatistic");	
	/**
	 * 判断统计指标下的变量别名是否已经存在,要求同一个统计指标下变量别名不重复
	 * @param indicatorId 统计指标ID
	 * @param varId 需要排除的变量ID，可为空
	 * @param englishName  需要判断的变量别名
	 * @param conn 数据库连接
	 * @return boolean 已经存在返回true,否则返回false
	 */
	@Override
    public boolean isVariableEnglishExist(String indicatorId,String varId,String englishName, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isVariableEnglishExist(modelId,varId,englishName)开始执行。indicatorId="+indicatorId+" varId="+varId+" englishName="+englishName);
			StringBuffer sql = new StringBuffer();
			// getSchema() is prepended with no separator, so it must carry its own trailing dot or
			// be blank. The same holds for every table name in this class.
			sql.append(" SELECT COUNT(*) FROM "+this.getSchema()+"WF_STATS_VARIABLE WHERE ENGLISH_NAME=? AND INDICATOR_ID=? ");
			// A blank or whitespace-only varId counts as absent. The same test is repeated when
			// binding, so that placeholder 3 exists only when it is bound.
			if(varId != null && varId.trim().length()>0) {//如果非空，则表示为修改某个变量的别名，此时需要过滤掉该变量的重复检测
				sql.append(" AND ID<>?");
			}
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, englishName);
			stmt.setString(2, indicatorId);
			// This must stay identical to the test that appended "AND ID<>?". Otherwise the
			// statement has an unbound or a missing third parameter.
			if(varId != null && varId.trim().length()>0) {//如果非空，则表示为修改某个变量的别名，此时需要过滤掉该变量的重复检测
				stmt.setString(3, varId);
			}
			rs = stmt.executeQuery();
			
			int i = 0;
			// COUNT(*) yields exactly one row, so this loop runs once. Any count above zero means
			// a clash, for example 2 gives true.
			while (rs.next()) {
				i =  rs.getInt(1);
				if(i>0){
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.getModelByEnglishName(varId,englishName)调用出现异常。modelId="+indicatorId+" varId="+varId+" englishName="+englishName+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				// Closing the statement also closes its result set under JDBC. Any close errors
				// are swallowed so they cannot hide the result or the original exception.
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 判断统计图表的别名是否已经存在
	 * @param diagramId 需要排除的统计图表ID，可为空
	 * @param alias  需要判断的别名
	 * @param conn 数据库连接
	 * @return boolean 已经存在返回true,否则返回false
	 */
	@Override
    public boolean isStatisticsDiagramAliasExist(String diagramId,String alias, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isVariableEnglishExist(modelId,alias)开始执行。diagramId="+diagramId+" alias="+alias);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM "+this.getSchema()+"WF_STATS_DIAGRAM WHERE ALIAS=? ");
			// When diagramId is given, the diagram being edited is excluded, so keeping its own
			// alias is not reported as a duplicate.
			if(diagramId != null && diagramId.trim().length()>0) {//如果非空，则表示为修改某个统计图表的别名，此时需要过滤掉该图表的重复检测
				sql.append(" AND ID<>?");
			}
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, alias);
			if(diagramId != null && diagramId.trim().length()>0) {//如果非空，则表示为修改某个统计图表的别名，此时需要过滤掉该图表的重复检测
				stmt.setString(2, diagramId);
			}
			rs = stmt.executeQuery();
			
			int i = 0;
			while (rs.next()) {
				i =  rs.getInt(1);
				if(i>0){
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.isVariableEnglishExist(diagramId,alias)调用出现异常。diagramId="+diagramId+" alias="+alias+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 根据别名获取统计图表。
	 * @param englishName 统计图表别名
	 * @param conn 数据库连接
	 * @return StatisticsDiagram 查找得到的统计图表，如果不存在则为null。
	 */
	@Override
    public StatisticsDiagram getDiagramByEnglishName(String englishName, Connection conn) throws MFFoundationException {
		StatisticsDiagram result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.getModelByEnglishName(englishName)开始执行。englishName="+englishName);
			StringBuffer sql = new StringBuffer();
			// Only the ID, alias, name, description, publish flag, refresh flag and duration are
			// read. Catalog and indicator IDs stay unset on the returned diagram.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,ISREFRESH,DURATION_TIME FROM "+this.getSchema()+"WF_STATS_DIAGRAM WHERE ALIAS=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, englishName);
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			rs = stmt.executeQuery();
			
			List models = new ArrayList();
			StatisticsDiagram model = null;
			while (rs.next()) {
				model = new StatisticsDiagram();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				int isPublished = rs.getInt(5);
				int isRefresh = rs.getInt(6);
				int durationTime = rs.getInt(7);
				
				model.setId(id);
				model.setAlias(alias);
				model.setName(name);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				
				model.setIsRefresh(isRefresh);
				model.setDurationTime(durationTime);
				
				models.add(model);
			}
			// ALIAS is matched without ORDER BY, so if several rows share an alias the one
			// returned depends on the database. When no row matches, the method returns null.
			if(models!=null && !models.isEmpty()) {
				result = (StatisticsDiagram)models.get(0);
			}
			log.info("StatisticsStore.getModelByEnglishName(englishName)结束执行。");
			return result;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.getModelByEnglishName(englishName)调用出现异常。englishName="+englishName+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 新建统计图表
	 * @param diagram
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void createStatisticsDiagram(StatisticsDiagram diagram, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		
		try {
			log.info("create Statistics Model been called "+"name="+diagram.getName()+" englishName="+diagram.getAlias());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DIAGRAM(ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED, CATALOG_ID, INDICATOR_ID, LAST_MODIFIED_DATE,ISREFRESH,DURATION_TIME)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			
			// The pre-increment binds parameters 1 to 10 in the order of the column list.
			// Inserting a column means adding its setter at the same position.
			int i = 0;
			stmt.setString(++i, diagram.getId());
			stmt.setString(++i, diagram.getAlias());
			stmt.setString(++i, diagram.getName());
			stmt.setString(++i, diagram.getDescription());
			// Every new diagram is stored unpublished, whatever the ISPUBLISHED value on the
			// passed object.
			stmt.setInt(++i, 0);//新添加的图表默认为未发布状态		
			stmt.setString(++i, diagram.getCatalogId());		
			stmt.setString(++i, diagram.getIndicatorId());
			// The modification time comes from the application server clock, not the database
			// clock.
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setInt(++i, diagram.getIsRefresh());
			stmt.setInt(++i, diagram.getDurationTime());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error(" create Statistics Model error,"+"name="+diagram.getName()+" englishName="+diagram.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}

	/**
	 * 新建统计仪表
	 * @param model
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void createStatisticsDashboard(StatisticsDashboard model, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		
		try {
			log.info("create Statistics dashbord been called "+"name="+model.getName()+" englishName="+model.getAlias());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DASHBOARD(ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,");
			sql.append(" TYPE,VALUE_TYPE,VALUE_VALUE,TOTAL_VALUE_TYPE,TOTAL_VALUE,");
			sql.append(" PERMIT_MIN_VALUE,PERMIT_MAX_VALUE,ALERT_MIN_VALUE,ALERT_MAX_VALUE,LAST_MODIFIED_DATE,CATALOG_ID,DISPLAY_TYPE,LARGE_PART,SMALL_PART)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			
			int i = 0;
			stmt.setString(++i, model.getId());
			stmt.setString(++i, model.getAlias());
			stmt.setString(++i, model.getName());
			stmt.setString(++i, model.getDescription());
			// Every new dashboard is stored unpublished, whatever the passed object's publish
			// flag.
			stmt.setInt(++i, 0);//新添加的仪表默认为未发布状态		
			
			// The type, value type and total value type are stored as their getValue() codes. A
			// null enum fails here and is rethrown as MFFoundationException.
			stmt.setInt(++i, model.getType().getValue());			
			stmt.setInt(++i, model.getValueType().getValue());
			stmt.setString(++i, model.getValueValue());
			stmt.setInt(++i, model.getTotalValueType().getValue());			
			stmt.setString(++i, model.getTotalValue());
			
			// The permit and alert limits are written as strings, with no numeric check or min/max
			// ordering check here.
			stmt.setString(++i, model.getPermitMinValue());			
			stmt.setString(++i, model.getPermitMaxValue());
			stmt.setString(++i, model.getAlertMinValue());
			stmt.setString(++i, model.getAlertMaxValue());
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setString(++i, model.getCatalogId());
			stmt.setString(++i, model.getDisplayType());
			stmt.setInt(++i, model.getLargePart());
			stmt.setInt(++i, model.getSmallPart());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error(" create Statistics dashbord error,"+"name="+model.getName()+" englishName="+model.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}
	
	/**
	 * 新建统计指标
	 * @param indicator
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void createStatisticsIndicator(StatisticsIndicator indicator, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		
		try {
			log.info("create Statistics indicator been called "+"name="+indicator.getName()+" englishName="+indicator.getAlias());
			StringBuffer sql = new StringBuffer();
			// Indicators have no publish flag. Only these seven columns are written.
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_INDICATOR(ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE,CATALOG_ID,TABLE_ID)");
			sql.append(" VALUES(?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			
			int i = 0;
			stmt.setString(++i, indicator.getId());
			stmt.setString(++i, indicator.getAlias());
			stmt.setString(++i, indicator.getName());
			stmt.setString(++i, indicator.getDescription());
			
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setString(++i, indicator.getCatalogId());
			stmt.setString(++i, indicator.getTableId());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error(" create Statistics Indicator error,"+"name="+indicator.getName()+" englishName="+indicator.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}
	
	/**
	 * 根据ID获取统计图表。
	 * @param diagramId
	 * @param conn 数据库连接
	 * @return StatisticsDiagram 查找得到的统计图表，如果不存在则为null。
	 */
	@Override
    public StatisticsDiagram getStatisticsDiagramById(String diagramId, Connection conn) throws MFFoundationException {
		StatisticsDiagram result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.getStatisticsDiagramById(diagramId)开始执行。diagramId="+diagramId);
			StringBuffer sql = new StringBuffer();
			// This reads the catalog and indicator IDs but not ISREFRESH or DURATION_TIME, so
			// those stay unset on the result. It is the reverse of getDiagramByEnglishName.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,CATALOG_ID,INDICATOR_ID FROM "+this.getSchema()+"WF_STATS_DIAGRAM WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, diagramId);
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			rs = stmt.executeQuery();
			
			List models = new ArrayList();
			StatisticsDiagram model = null;
			while (rs.next()) {
				model = new StatisticsDiagram();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				int isPublished = rs.getInt(5);
				String catalogId = rs.getString(6);
				String indicatorId = rs.getString(7);
				
				model.setId(id);
				model.setAlias(alias);
				model.setName(name);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				model.setCatalogId(catalogId);
				model.setIndicatorId(indicatorId);
				
				models.add(model);
			}
			if(models!=null && !models.isEmpty()) {
				result = (StatisticsDiagram)models.get(0);
			}
			log.info("StatisticsStore.getStatisticsDiagramById(diagramId)结束执行。");
			return result;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.getStatisticsDiagramById(diagramId)调用出现异常。diagramId="+diagramId+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 根据统计指标id获取统计指标。
	 * @param indicatorId
	 * @param conn 数据库连接
	 * @return 查找得到的统计指标，如果不存在则为null。
	 */
	@Override
    public StatisticsIndicator getStatisticsIndicatorById(String indicatorId, Connection conn) throws MFFoundationException {
		StatisticsIndicator result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("get Statistics Indicator ById(indicatorId)开始执行。indicatorId="+indicatorId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION,CATALOG_ID,TABLE_ID FROM "+this.getSchema()+"WF_STATS_INDICATOR WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, indicatorId);
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			rs = stmt.executeQuery();
			
			StatisticsIndicator model = null;
			// Unlike the diagram lookups, this keeps the last row if several share the ID. It
			// returns null when none match.
			while (rs.next()) {
				model = new StatisticsIndicator();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				String catalogId = rs.getString(5);
				String tableId = rs.getString(6);
				model.setId(id);
				model.setAlias(alias);
				model.setName(name);
				model.setDescription(desc);
				
				model.setCatalogId(catalogId);
				model.setTableId(tableId);
			}
			result = model;
			
			return result;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("get Statistics Indicator ById(indicatorId) error,"+"indicatorId="+indicatorId+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {try{
			if(stmt!=null) stmt.close();
			if(rs!=null) rs.close();
		}catch(Exception e){
			
		}}
	}
	
	/**
	 * 更新统计图表
	 * @param diagram
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void updateStatisticsDiagram(StatisticsDiagram diagram, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		
		try {
			log.info("StatisticsStore.updateStatisticsModel(model)开始执行。name="+diagram.getName()+" englishName="+diagram.getAlias());
			StringBuffer sql = new StringBuffer();
			// ISPUBLISHED and CATALOG_ID are not changed by an update, and LAST_MODIFIED_DATE is
			// always reset to now.
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DIAGRAM SET NAME=?,ALIAS=?,DESCRIPTION=?,INDICATOR_ID=?,LAST_MODIFIED_DATE=?,ISREFRESH=?,DURATION_TIME=?");
			sql.append(" WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			int i = 0;
			stmt.setString(++i, diagram.getName());
			stmt.setString(++i, diagram.getAlias());			
			stmt.setString(++i, diagram.getDescription());
			stmt.setString(++i, diagram.getIndicatorId());
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setInt(++i, diagram.getIsRefresh());
			stmt.setInt(++i, diagram.getDurationTime());
			
			// The ID is bound last because it fills the WHERE placeholder after the seven SET
			// columns.
			stmt.setString(++i, diagram.getId());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			// The update count is ignored, so an ID that matches no row completes silently.
			stmt.executeUpdate();
			log.info("StatisticsStore.updateStatisticsModel(model)结束执行。");
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.updateStatisticsModel(model)调用出现异常。name="+diagram.getName()+" englishName="+diagram.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}

}
