/*
 * Computes statistics for configured diagrams, dashboards and indicators, and checks those models
 * for errors. Each computation loads its model from a store, fills in condition values, and merges
 * the caller's expressions with the model's fixed conditions. It then turns dimension items and
 * measures into SQL text, runs the query and shapes the rows into series maps or a single
 * dashboard value. SQL pieces that differ by database come from getSQLFunction, which reads the
 * configured database type. Validation rewrites conditions as simplified text and evaluates it
 * with a Python interpreter to test its structure. Each database-facing public method pairs
 * initConnection with closeConnection in a finally block.
 */
package com.gallarel.engine.statistics.service.impl;

import com.gallarel.api.MFException;
import com.gallarel.api.config.RDBMSType;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.statistics.StatisticsResultModel;
import com.gallarel.engine.statistics.StatisticsVars;
import com.gallarel.engine.statistics.foundation.AbstractStatisticsStore;
import com.gallarel.engine.statistics.foundation.IStatisticsStore;
import com.gallarel.engine.statistics.foundation.StatisticDAO;
import com.gallarel.engine.statistics.model.DashboardType;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.DimensionItem;
import com.gallarel.engine.statistics.model.DimensionSubitem;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.Measure;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.StatisticsTable;
import com.gallarel.engine.statistics.model.ValueType;
import com.gallarel.engine.statistics.model.Variable;
import com.gallarel.engine.statistics.service.StatisticsManager;
import com.gallarel.engine.statistics.sql.DB2SQLFunction;
import com.gallarel.engine.statistics.sql.MySqlSQLFunction;
import com.gallarel.engine.statistics.sql.OracleSQLFunction;
import com.gallarel.engine.statistics.sql.SQLFunction;
import com.gallarel.engine.statistics.sql.SQLServerSQLFunction;
import com.gallarel.engine.statistics.util.InternalFunctionHelper;
import com.gallarel.engine.statistics.util.StatisticsHelper;
import com.gallarel.extention.DBHelper;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class StatisticsManagerImpl implements StatisticsManager{

	/**
	 * 统计模型存储管理器
	 */
	private IStatisticsStore statsStore = new AbstractStatisticsStore();
	/**
	 * LOG记录器
	 */
	private static final Log log = LogFactory.getLog("MatrixStatistic");

	/**
	 * Loads a diagram by id through the shared store. Any exception, including one from the store,
	 * is printed only when debug logging is on and is rethrown as MFException code 601. The
	 * connection is released in finally whether the load succeeds or fails.
	 */
	public StatisticsDiagram getStatisticsDiagram(String id)
			throws MFException {
		try {
			// initConnection has to run before DBHelper.getConnection, so that a connection is
			// prepared when local transactions are off.
			initConnection();
			Connection conn = DBHelper.getConnection();
			StatisticsDiagram sm = statsStore.getStatisticsDiagram(id, conn);
			return sm;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(601,"数据库操作不正确");
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Works like getStatisticsDiagram but looks the diagram up by its English name, with the same
	 * 601 error mapping and connection release.
	 */
	public StatisticsDiagram getStatisticsDiagramByEnName(String name)
			throws MFException {
		try {
			initConnection();
			Connection conn = DBHelper.getConnection();
			StatisticsDiagram sm = statsStore.getDiagramByEnglishName(name, conn);
			return sm;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(601,"数据库操作不正确");
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Turns a dynamic condition value, which holds another variable's English name, into that
	 * variable's column reference. For example, value age, whose property maps to field AGE in a
	 * table aliased t, gives t.AGE. A blank value, a null map or an unknown name returns null, and
	 * the caller then stores null as the expression value.
	 */
	private String getExpressionDynamicValue(Map<String,Variable> varibleMap ,String value,StatisticsTable statsTable){
		if (value != null && value.trim().length() != 0  ) {
			if (varibleMap != null){
				Variable v = varibleMap.get(value);
				if (v != null){
				    String dbField = switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias());
					return dbField;
				}

			}
		}
		return null;
	}

	/**
	 * Computes chart data for one dimension of a diagram. The returned map is keyed by series name
	 * in first-seen order, and each value is a list of StatisticsResultModel rows carrying
	 * category, raw number, formatted text and optional drill-down conditions. Caller expressions
	 * are changed in place: dynamic values are resolved, and they are forced to join with and when
	 * fixed conditions exist. Only MFFoundationException is mapped to code 601; MFException and
	 * runtime errors pass through unchanged.
	 */
	@SuppressWarnings("unchecked")
	public Map calculateStatisticsDiagramResult(MFUser user,String modelId,int dimensionIndex,LinkedHashSet expressions) throws MFException{
		log.info("StatisticsService.calculateStatisticsResult开始执行统计modelId="+modelId);
		try{
			initConnection();
			Connection conn = DBHelper.getConnection();
			StatisticsDiagram sm = statsStore.getStatisticsDiagram(modelId, conn);
			StatisticsTable statsTable = sm.getIndicator().getTable();
			// Variables are keyed by English name. A later variable with the same name replaces an
			// earlier one, so the last one wins for every lookup below.
			Map<String,Variable> variablesMap = new HashMap<String, Variable>();
			Iterator<Variable> it = sm.getIndicator().getVariables().iterator();
			while (it.hasNext()) {
				Variable o = it.next();
				variablesMap.put(o.getEnglishName(), o);
			}
			//$本次统计条件
			Set<Expression> originalConditions = sm.getIndicator().getConditions();
			// Fixed conditions are resolved in place on the loaded model. Dynamic values become a
			// column reference, and every other value goes through
			// InternalFunctionHelper.convertValue with the current user.
			Iterator iter = originalConditions.iterator();
			while(iter.hasNext()){
				Expression expression = (Expression)iter.next();
				String value = null;
				// The value type must be set on fixed conditions, because intValue is called on it
				// with no null test.
				if (expression.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic ){
					//值是动态的
					value = getExpressionDynamicValue(variablesMap,expression.getValue(),statsTable);
				}else{
					value = InternalFunctionHelper.convertValue(user,expression.getValue());
				}
				expression.setValue(value);
			}
			// Caller expressions of dynamic type get the same column substitution. Static caller
			// values are left as given and are quoted or checked later in generateExpression.
			if (expressions != null){
				Iterator itDynamic = expressions.iterator();
				while (itDynamic.hasNext()) {
					Expression o = (Expression)itDynamic.next();
					if (o.getValueType() != null && o.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic){
						//值是动态的
						o.setValue(getExpressionDynamicValue(variablesMap,o.getValue(),statsTable));
					}
				}
			}
			// The fixed conditions are copied into a new ordered set, so adding caller expressions
			// does not grow the model's own condition set.
			Set<Expression> conditions = new LinkedHashSet<Expression>();
			if (originalConditions != null){
				Iterator it1 = originalConditions.iterator();
				while (it1.hasNext()) {
					conditions.add((Expression)it1.next());
				}
			}
			// When fixed conditions exist, each caller expression gets the and connective, so its
			// SQL is joined to the fixed filter with and. When there are none, the caller set is
			// used as it is and keeps its own first connective. If both are absent, conditions
			// stays an empty set.
			if (conditions != null && !conditions.isEmpty()){
				if ( expressions != null){
					Iterator itera = expressions.iterator();
					while (itera.hasNext()) {
						Expression o = (Expression)itera.next();
						o.setLogicSymbol(StatisticsVars.logic_symbol_and);
					}
					conditions.addAll(expressions);
				}
			}else if (expressions != null){
				conditions = expressions;
			}

			//获取当前维度
            Dimension currentDimension = null;
            // Walks the dimensions in iteration order up to position dimensionIndex. For example,
            // index 1 skips the first dimension and takes the second. A negative index or one past
            // the end leaves currentDimension null, which is rejected just below.
            int index = 0;
			Iterator<Dimension> it1 = sm.getDimensions().iterator();
			while (it1.hasNext()) {
				if (dimensionIndex == index){
					currentDimension = it1.next();
					break;
				}
				it1.next();
				index ++;
			}
			if (currentDimension == null){
				throw new MFException(MFException.WF_ERROR_INVALIDINDEXNUM,"非法的范围索引");
			}
			log.info("处理范围中的范围项,将日期和数字的范围项转换");
			// changeDimensionItemSetup rewrites the item set in place, using limits taken from the
			// merged conditions. It must therefore run after the merge above and before
			// handleDimension reads the items.
			Set<DimensionItem> items = changeDimensionItemSetup(currentDimension.getItems(),conditions,variablesMap);
			StringBuffer sqlConditions = new StringBuffer();
			//生成条件语句
			Iterator<Expression> it2 = conditions.iterator();
			while (it2.hasNext()) {
				Expression e = it2.next();
				Variable v = variablesMap.get(e.getVariableEnglishName());
				if (v != null || e.getVariableEnglishName() == null || e.getVariableEnglishName().trim().length() == 0){
					sqlConditions.append(generateExpression(e,v,statsTable));
				}
			}
			//生成select of SQL和group by和表达式
			Map returnValues = handleDimension(items, variablesMap,statsTable,conn);
			StringBuffer returnResult= (StringBuffer)returnValues.get("returnResult");
			// count is the number of dimension columns. In each result row, columns 0 to count-1
			// hold dimension values and column count holds the measure.
			int count = (Integer)returnValues.get("count");
			StringBuffer groupBy =(StringBuffer)returnValues.get("groupBy");
			StringBuffer conditionssql = (StringBuffer)returnValues.get("conditionssql");
			Map<String,Map> advancedConditionMap = (Map)returnValues.get("advancedConditionMap");
			Map<String,DimensionItem> dimensionMap = (Map)returnValues.get("dimensionMap");
			Map<String, Map> keywordMap = (Map) returnValues.get("keywordMap");
			log.info("开始处理测量值");
			// A LinkedHashMap keeps the series in the order in which their first row arrives.
			Map resultMap1 = new LinkedHashMap();

			// One query runs for each measure. Each query reuses the same dimension columns,
			// conditions, table filter and group by, and differs only in the aggregate.
			Iterator<Measure> it3 = sm.getIndicator().getMeasures().iterator();
			while(it3.hasNext()){
				Measure m = it3.next();
				StringBuffer currentSQL = new StringBuffer();
				StringBuffer returnResult1 = new StringBuffer();
				// The shared select list is copied, so appending this measure's aggregate leaves
				// it unchanged for the next measure.
				returnResult1.append(returnResult);
				Variable v = variablesMap.get(m.getVariableEnglishName());
				// The measure's variable must be one of the indicator's variables, because its
				// property is read directly.
				String measureField = switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias());
				if (returnResult1.length() != 0){
					returnResult1.append(",");
				}
				// The compute way chooses the aggregate. Percent sums numeric variables and counts
				// any other type, and its share is worked out after the query from the summed
				// column.
				if (m.getComputeWay().intValue() == StatisticsVars.compute_way_count){
					//求个数
					returnResult1.append(getSQLFunction().count(measureField));
				}else if(m.getComputeWay().intValue() == StatisticsVars.compute_way_average){
					//平均
					returnResult1.append(getSQLFunction().average(measureField));
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_sum){
					//求和
					returnResult1.append(getSQLFunction().sum(measureField));
				}else if ( m.getComputeWay().intValue() == StatisticsVars.compute_way_percent){
					//百分比
					if (v.getType().intValue() == StatisticsVars.variable_datatype_number){
						//求数字和
						returnResult1.append(getSQLFunction().sum(measureField));
					}else{
						//求个数
						returnResult1.append(getSQLFunction().count(measureField));
					}
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_max){
					//最大
					returnResult1.append(getSQLFunction().max(measureField));
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_min){
					//最小
					returnResult1.append(getSQLFunction().min(measureField));
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_value){
					//无值
					returnResult1.append(measureField);
				}
				// The measure column always carries StatisticsVars.measure_alias, so it sits right
				// after the dimension columns at index count.
				returnResult1.append(" ");
				returnResult1.append(StatisticsVars.measure_alias);

				currentSQL.append("select ");
				currentSQL.append(returnResult1);
				currentSQL.append(" from ");
				currentSQL.append(statsTable.getResource());
				if (statsTable.getAlias() != null && statsTable.getAlias().trim().length() > 0){
					currentSQL.append(" ");
					currentSQL.append(statsTable.getAlias());
				}
				// The where clause starts with 1=1 so that every filter appended later can begin
				// with and, whichever filters are present.
				currentSQL.append(" where 1=1");
				if (sqlConditions != null && sqlConditions.length()>0){
					currentSQL.append(" and ");
					currentSQL.append(sqlConditions);
				}
				// The table's own condition text is inserted verbatim, after the merged conditions
				// and before the advanced-item filters. All of these are joined with and.
				if (statsTable.getConditions() != null && statsTable.getConditions().trim().length() > 0){
					currentSQL.append(" and ");
					currentSQL.append(statsTable.getConditions());
				}
				if (conditionssql.length() != 0){
					currentSQL.append(" and ");
					currentSQL.append(conditionssql);
				}
				if (groupBy.length() != 0){
					currentSQL.append(" group by ");
					currentSQL.append(groupBy);
				}
				// The query text goes to the shared store's executeSQL, which returns the rows as
				// object arrays.
				List<Object[]> result = statsStore.executeSQL(currentSQL.toString(), conn);
				log.info("开始处理结果");
				// A null or empty result adds nothing for this measure, so the measure's series is
				// missing from the map.
				if (result != null && result.size() > 0){
					Iterator it4;
					// For percent, the measure column summed over all rows is the denominator, and
					// null cells are skipped. For example, rows of 20, 30 and 50 give a sum of
					// 100, so the first row becomes 0.2.
					double sum = 0;
					//百分比要查出总和
					if (m.getComputeWay().intValue() == StatisticsVars.compute_way_percent){
						it4 = result.iterator();
						while (it4.hasNext()) {
							Object[] os = (Object[])it4.next();
							if (os[count] != null) sum += new Double(os[count].toString());
						}
					}
					// One Python interpreter serves every row of this measure when the result
					// formula is evaluated.
					PythonInterpreter interp = new PythonInterpreter();
					// This branch needs a single measure, more than one dimension column and a
					// first item flagged as a statistics item. Here the first column becomes the
					// series and the remaining columns form the category. Because count > 1 is
					// tested first, items is non-empty when next() is called.
					if (sm.getIndicator().getMeasures().size() == 1 && count > 1 && items.iterator().next().getIsStatisticsItem()){
					    //如果只有一个测量值并且有超过一个维度时，则改变维度的生成方式,将统计项作为结果的Series
						Iterator iter1 = result.iterator();
						while (iter1.hasNext()){
							Object[] os = (Object[])iter1.next();
							StatisticsResultModel srm = new StatisticsResultModel();
							StringBuffer dimensionkey = new StringBuffer();
							Set<Expression> resultconditions = new LinkedHashSet<Expression>();
							// Column 0 is replaced by its keyword label when the first alias has
							// one. Concatenating a null cell with "" gives the text null.
							String resultName = os[0]+"";
							//维度项Map
							Map namemap1 = keywordMap.get(StatisticsVars.dimension_item_alias + 0);
							if (namemap1 != null && namemap1.get(resultName) != null){
								resultName = namemap1.get(resultName).toString();
							}
							srm.setSeries(resultName);
							// The category joins the labels of columns 1 to count-1 with no
							// separator. For example, the values 2021 and Q1 give 2021Q1.
							for (int j=1;j<count;j++){
								Map map1 = keywordMap.get(StatisticsVars.dimension_item_alias + j);
								DimensionItem di =  dimensionMap.get(StatisticsVars.dimension_item_alias + j);
								String key1 = "";
								if (os[j] != null){
									key1 = os[j].toString();
								}
								// A general item records the drill-down condition variable = raw
								// cell value. The first condition added carries no connective, and
								// each later one is joined with and.
								if (di.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_general){
									Expression e = new Expression();
									e.setVariableEnglishName(di.getVariableEnglishName());
									e.setOperator(StatisticsVars.operator_equal);
									e.setValue(key1);
									if ( !resultconditions.isEmpty()){
										e.setLogicSymbol(StatisticsVars.logic_symbol_and);
									}
									resultconditions.add(e);
								}else{
									// For an advanced item, the cell holds the sub-item name
									// produced by the CASE expression. That sub-item's stored
									// conditions are wrapped in an empty left-parenthesis
									// expression and an empty right-parenthesis expression to form
									// the drill-down filter.
									Expression e = new Expression();
									if ( !resultconditions.isEmpty()){
										e.setLogicSymbol(StatisticsVars.logic_symbol_and);
									}
									e.setLeftParenthesis(StatisticsVars.left_parentheis_yes);
									resultconditions.add(e);
									resultconditions.addAll((Set)advancedConditionMap.get(StatisticsVars.dimension_item_alias + j).get(key1));
									e = new Expression();
									e.setRightParenthesis(StatisticsVars.right_parentheis_yes);
									resultconditions.add(e);
								}
								// The raw value builds the condition first; only after that is it
								// swapped for its keyword label for the category text.
								if (map1 != null && map1.get(key1) != null){
									key1 = map1.get(key1).toString();
								}
								dimensionkey.append(key1);
							}
							// A null or empty measure cell counts as 0.
							String result1 = "0";
							if (os[count] != null && !os[count].toString().equals("")){
								result1 = os[count].toString();
							}
							if (m.getComputeWay().intValue() == StatisticsVars.compute_way_percent){
								// Percent is stored as a fraction and is not multiplied by 100.
								// Plain double division is used, so a zero sum yields NaN or
								// Infinity.
								result1 = new Double(result1) / sum + "";
							}
							//如果有计算式则计算新值
							if (m.getResultComputeFormula() != null && !m.getResultComputeFormula().trim().equals("")){
								// Each match of StatisticsVars.result_substitute in the formula is
								// replaced by the current value, and the text is evaluated as a
								// Python expression. The printed result must parse as a Double on
								// the next line.
								PyObject py = interp.eval(replace(m.getResultComputeFormula(),StatisticsVars.result_substitute,result1));
								result1 = py.toString();
							}
							// resultSum keeps the unformatted number, while result gets the
							// DecimalFormat pattern and the unit suffix. For example, 0.256 with
							// pattern #.00 and unit % gives .26%.
							srm.setResultSum(new Double(result1));
							if (m.getResultFormat() != null && !m.getResultFormat().trim().equals("")){
								DecimalFormat df = new DecimalFormat(m.getResultFormat());
								result1 =df.format(new Double(result1));
							}
							if (m.getResultUnit() != null && ! m.getResultUnit().trim().equals("")){
								result1 =result1+m.getResultUnit();
							}
							srm.setResult(result1);
							// Drill-down conditions are attached only when the dimension is marked
							// as restraining. Otherwise the result carries no conditions.
							if (currentDimension != null && currentDimension.getIsRestrainCondition()){
								srm.setConditions(resultconditions);
							}
							srm.setCategory(dimensionkey.toString());
							// Rows are appended to the list for their series, which is created the
							// first time that series is seen.
							List list = new ArrayList();
							if (resultMap1.get(srm.getSeries()) != null){
								list = (List)resultMap1.get(srm.getSeries());
							}
							list.add(srm);
							resultMap1.put(srm.getSeries(), list);
						}

					}else{

						// This branch handles rows the same way, except that the series is always
						// the measure's name and every dimension column, starting at 0, goes into
						// the category.
						it4 = result.iterator();

						while (it4.hasNext()) {
							Object[] os = (Object[])it4.next();
							StatisticsResultModel srm = new StatisticsResultModel();
							StringBuffer dimensionkey = new StringBuffer();
							Set<Expression> resultconditions = new LinkedHashSet<Expression>();
							srm.setSeries(m.getName());

							//判断结果的存储方式
							for (int j=0;j<count;j++){
								Map map1 = keywordMap.get(StatisticsVars.dimension_item_alias + j);
								DimensionItem di =  dimensionMap.get(StatisticsVars.dimension_item_alias + j);
								String key1 = "";
								if (os[j] != null){
									key1 = os[j].toString();
								}
								if (di.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_general){
									Expression e = new Expression();
									e.setVariableEnglishName(di.getVariableEnglishName());
									e.setOperator(StatisticsVars.operator_equal);
									e.setValue(key1);
									if ( !resultconditions.isEmpty()){
										e.setLogicSymbol(StatisticsVars.logic_symbol_and);
									}
									resultconditions.add(e);
								}else{
									Expression e = new Expression();
									if ( !resultconditions.isEmpty()){
										e.setLogicSymbol(StatisticsVars.logic_symbol_and);
									}
									e.setLeftParenthesis(StatisticsVars.left_parentheis_yes);
									resultconditions.add(e);
									resultconditions.addAll((Set)advancedConditionMap.get(StatisticsVars.dimension_item_alias + j).get(key1));
									e = new Expression();
									e.setRightParenthesis(StatisticsVars.right_parentheis_yes);
									resultconditions.add(e);
								}
								if (map1 != null && map1.get(key1) != null){
									key1 = map1.get(key1).toString();
								}
								dimensionkey.append(key1);
							}

							String result1 = "0";
							if (os[count] != null && !os[count].toString().equals("")){
								result1 = os[count].toString();
							}
							if (m.getComputeWay().intValue() == StatisticsVars.compute_way_percent){
								result1 = new Double(result1) / sum + "";
							}
							//如果有计算式则计算新值
							if (m.getResultComputeFormula() != null && !m.getResultComputeFormula().trim().equals("")){
								PyObject py = interp.eval(replace(m.getResultComputeFormula(),StatisticsVars.result_substitute,result1));
								result1 = py.toString();
							}
							srm.setResultSum(new Double(result1));
							if (m.getResultFormat() != null && !m.getResultFormat().trim().equals("")){
								DecimalFormat df = new DecimalFormat(m.getResultFormat());
								result1 =df.format(new Double(result1));
							}
							if (m.getResultUnit() != null && ! m.getResultUnit().trim().equals("")){
								result1 =result1+m.getResultUnit();
							}
							srm.setResult(result1);
							if (currentDimension != null && currentDimension.getIsRestrainCondition()){
								srm.setConditions(resultconditions);
							}
							srm.setCategory(dimensionkey.toString());
							List list = new ArrayList();
							if (resultMap1.get(srm.getSeries()) != null){
								list = (List)resultMap1.get(srm.getSeries());
							}
							list.add(srm);
							resultMap1.put(srm.getSeries(), list);
						}
					}
				}
			}
			log.info("StatisticsService.calculateStatisticsResult结束执行统计modelId="+modelId);
			return resultMap1;
		}
		catch (MFFoundationException e) {
			// Only store failures are translated to 601. Date and number errors raised while
			// building expressions, and formula or parse failures, pass through unchanged.
			throw new MFException(601,"数据库操作不正确");
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Computes a dashboard's displayed value. A computed value runs the value indicator with
	 * expressions. A percent dashboard also runs the total indicator with totalExpressions unless
	 * the total is static, then shows value/total*100. For example, value 45 and total 180 give
	 * 25.00. A zero total, or a zero value on a non-percent dashboard, shows 0.
	 */
	public StatisticsDashboard calculateDashboard(MFUser user,String dashboardId,LinkedHashSet expressions,LinkedHashSet totalExpressions) throws MFException{
		try{
			initConnection();
			Connection conn = DBHelper.getConnection();
			// The dashboard is loaded from the store that StatisticDAO provides, not from the
			// statsStore field.
			IStatisticsStore store = StatisticDAO.getStatisticsStore();
			StatisticsDashboard dashboard =store.getStatisticsDashboard(dashboardId, conn);
			// A static value is kept exactly as stored on the dashboard.
			if (dashboard.getValueType().getValue() == ValueType.STATIC_TYPE){
				//值不用计算
				dashboard.getValueValue();
			}else{
				StatisticsIndicator valueIndicator = dashboard.getValueIndicator();
				if (valueIndicator != null  ){
					// calculateStatisticsIndicatorResult returns the raw row list.
					// getDashboardValue reduces that list to the text of its first cell.
					Object valueObj = calculateStatisticsIndicatorResult(user,valueIndicator, expressions);
					dashboard.setValueValue(getDashboardValue(valueObj));
				}
			}

			if (dashboard.getType().getValue() == DashboardType.PERCENT_TYPE){
				//百分比
				if (dashboard.getTotalValueType().getValue() != ValueType.STATIC_TYPE){
					StatisticsIndicator totalIndicators = dashboard.getTotalIndicator();
					if (totalIndicators != null ){
						Object valueObj = calculateStatisticsIndicatorResult(user,totalIndicators, totalExpressions);
						dashboard.setTotalValue(getDashboardValue(valueObj));
					}
				}
				// Both operands come from the dashboard's stored values, whether just computed
				// above or static.
				double value1 = dashboard.getValueDouble();
				double value2 = dashboard.getTotalDouble();
				if (value2 == 0){
					dashboard.setValueValue("0");
				}else{
					double value = value1 / value2 * 100;
					DecimalFormat df = new DecimalFormat("###.00");
					dashboard.setValueValue(df.format(value));
				}
			}else{
				// The ###.00 pattern shows no leading zero, so 0.5 appears as .50.
				if (dashboard.getValueDouble() == 0){
					dashboard.setValueValue("0");
				}else{
					DecimalFormat df = new DecimalFormat("###.00");
					dashboard.setValueValue(df.format(dashboard.getValueDouble()));
				}
			}
			return dashboard;
		}
		finally{
			closeConnection();
		}
	}

	/**
	 * Returns the first cell of the first row as text. A null input, an empty list, an empty row,
	 * an object that is not an ArrayList, or a null first cell all give null, the last two because
	 * the exception is caught.
	 */
	private String getDashboardValue(Object valueObj){
		if (valueObj != null){
			try{
				List values = (ArrayList)valueObj;
				if (values == null || values.size() <= 0){
					return null;
				}
				Object[] obj = (Object[]) values.iterator().next();
				if (obj == null || obj.length <= 0){
					return null;
				}
				return obj[0].toString();
			}catch(Exception e){
				return null;
			}
		}
		return null;
	}

	/**
	 * Runs the aggregate of an indicator's first measure over the filtered table, with no
	 * dimensions or group by, and returns the executed rows as an Object. Conditions are resolved
	 * and merged as in calculateStatisticsDiagramResult. The method opens and closes the
	 * connection itself, even when calculateDashboard calls it.
	 */
	@SuppressWarnings("unchecked")
	private Object calculateStatisticsIndicatorResult(MFUser user,StatisticsIndicator indicator,LinkedHashSet expressions2) throws MFException{
		log.info("StatisticsService.indicator="+indicator);
		try{
			initConnection();
			Connection conn = DBHelper.getConnection();
			StatisticsTable statsTable = indicator.getTable();
			Map<String,Variable> variablesMap = new HashMap<String, Variable>();
			Iterator<Variable> it = indicator.getVariables().iterator();
			while (it.hasNext()) {
				Variable o = it.next();
				variablesMap.put(o.getEnglishName(), o);
			}
			//$本次统计条件
			Set<Expression> originalConditions = indicator.getConditions();

			Iterator iter = originalConditions.iterator();
			while(iter.hasNext()){
				Expression expression = (Expression)iter.next();
				String value = null;
				if (expression.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic ){
					//值是动态的
					value = getExpressionDynamicValue(variablesMap,expression.getValue(),statsTable);
				}else{
					value = InternalFunctionHelper.convertValue(user, expression.getValue());
				}
				expression.setValue(value);
			}

			// Caller expressions are collected into a new set. The expression objects are still
			// shared, so resolving their values and setting their connectives changes the caller's
			// objects.
			LinkedHashSet expressions = new LinkedHashSet();
			if (expressions2 != null && expressions2.size() > 0 ){
				Iterator itera = expressions2.iterator();
				while (itera.hasNext()) {
					Expression o = (Expression)itera.next();
					if (o.getValueType() != null && o.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic){
						//值是动态的
						o.setValue(getExpressionDynamicValue(variablesMap,o.getValue(),statsTable));
					}
					expressions.add(o);
				}
			}

			Set<Expression> conditions = new LinkedHashSet<Expression>();
			if (originalConditions != null){
				Iterator it1 = originalConditions.iterator();
				while (it1.hasNext()) {
					conditions.add((Expression)it1.next());
				}
			}
			// When there are no fixed conditions, conditions becomes the copied caller set, which
			// may be empty. In that case only the table's own filter applies.
			if (conditions != null && !conditions.isEmpty()){
				if ( expressions != null){
					Iterator itera = expressions.iterator();
					while (itera.hasNext()) {
						Expression o = (Expression)itera.next();
						o.setLogicSymbol(StatisticsVars.logic_symbol_and);
					}
					conditions.addAll(expressions);
				}
			}else{
				conditions = expressions;
			}

			StringBuffer sqlConditions = new StringBuffer();
			//生成条件语句
			Iterator<Expression> it1 = conditions.iterator();
			while (it1.hasNext()) {
				Expression e = it1.next();
				Variable v = variablesMap.get(e.getVariableEnglishName());
				if (v != null || e.getVariableEnglishName() == null || e.getVariableEnglishName().trim().length() == 0){
					sqlConditions.append(generateExpression(e,v,statsTable));
				}
			}

			log.info("开始处理测量值");

			// Only the first measure in iteration order is used. validateStatisticsDashboard
			// requires exactly one measure for each dashboard indicator.
			Measure m = indicator.getMeasures().iterator().next();
			if (m != null){
				StringBuffer currentSQL = new StringBuffer();
				StringBuffer returnResult = new StringBuffer();
				Variable v = variablesMap.get(m.getVariableEnglishName());
				String measureField = switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias());
				if (m.getComputeWay().intValue() == StatisticsVars.compute_way_count){
					//求个数
					returnResult.append(getSQLFunction().count(measureField));
				}else if(m.getComputeWay().intValue() == StatisticsVars.compute_way_average){
					//平均
					returnResult.append(getSQLFunction().average(measureField));
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_sum){
					//求和
					returnResult.append(getSQLFunction().sum(measureField));
				}else if ( m.getComputeWay().intValue() == StatisticsVars.compute_way_percent){
					//百分比
					if (v.getType().intValue() == StatisticsVars.variable_datatype_number){
						//求数字和
						returnResult.append(getSQLFunction().sum(measureField));
					}else{
						//求个数
						returnResult.append(getSQLFunction().count(measureField));
					}
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_max){
					//最大
					returnResult.append(getSQLFunction().max(measureField));
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_min){
					//最小
					returnResult.append(getSQLFunction().min(measureField));
				}else if (m.getComputeWay().intValue() == StatisticsVars.compute_way_value){
					//无值
					returnResult.append(measureField);
				}
				returnResult.append(" ");
				returnResult.append(StatisticsVars.measure_alias);
				currentSQL.append("select ");
				currentSQL.append(returnResult);
				currentSQL.append(" from ");
				currentSQL.append(statsTable.getResource());
				if (statsTable.getAlias() != null && statsTable.getAlias().trim().length() > 0){
					currentSQL.append(" ");
					currentSQL.append(statsTable.getAlias());
				}
				// With no group by, an aggregate gives one row for the whole filtered table.
				// compute_way_value selects the raw column, so it gives one row per matching
				// record.
				currentSQL.append(" where 1=1 ");
				if (sqlConditions != null && sqlConditions.length()>0){
					currentSQL.append(" and ");
					currentSQL.append(sqlConditions);
				}
				if (statsTable.getConditions() != null && statsTable.getConditions().trim().length() > 0){
					currentSQL.append(" and ");
					currentSQL.append(statsTable.getConditions());
				}
				Object result = statsStore.executeSQL(currentSQL.toString(), conn);
				log.info("开始处理结果");
				return result;
			}
			log.info("StatisticsService.calculateStatisticsResult结束执行统计modelId="+indicator);
			return null;
		}
		catch (MFFoundationException e) {
			throw new MFException(601,"数据库操作不正确");
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Builds SQL pieces for a dimension's items in iteration order, and the n-th item gets alias
	 * dimension_item_alias+n. General items select their column, group by it and collect keyword
	 * labels. Advanced items select a CASE over their sub-items, index sub-item conditions by name
	 * and add a filter. An item in any other mode still uses up an alias number but adds no SQL.
	 */
	@SuppressWarnings("unchecked")
	private Map handleDimension(Set<DimensionItem> items,Map variablesMap,StatisticsTable statsTable,Connection conn){
		Map returnValues = new HashMap();
		int count = 0;
		StringBuffer returnResult= new StringBuffer();
		StringBuffer groupBy =new StringBuffer();
		Map<String,DimensionItem> dimensionMap = new HashMap<String, DimensionItem>();
		Map<String, Map> keywordMap = new HashMap<String, Map>();
		StringBuffer conditionssql = new StringBuffer();
		Map<String,Map> advancedConditionMap = new HashMap<String, Map>();
		log.info("开始处理范围项");
        if (items != null && !items.isEmpty()){
			Iterator<DimensionItem> it2 = items.iterator();
			while(it2.hasNext()){
				DimensionItem di = it2.next();
				dimensionMap.put(StatisticsVars.dimension_item_alias + count, di);
				if (di.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_general ){
				    //统一处理关键值
                    Map keywordvaluesMap = new HashMap();
					// Static labels come from text such as 1:Male;2:Female, split on semicolons
					// and then on colons, taking the first two parts. An entry with no colon maps
					// to an empty label.
					if (di.getKeyWordValues() != null && !di.getKeyWordValues().trim().equals("")){
						String[] keywordvalues = di.getKeyWordValues().split(";");
						for (int i=0;i<keywordvalues.length;i++){
							String[] values = keywordvalues[i].split(":");
							if (values.length> 1){
								keywordvaluesMap.put(values[0], values[1]);
							}else{
								keywordvaluesMap.put(values[0], "");
							}
						}
					}
					// Labels from SQL use each row's first column as the key and its second as the
					// label. They are added after the static labels and replace any equal keys.
					// The keys are stored as the query returns them, while later lookups use the
					// cell's text.
					if (di.getKeyWordValuesSql() != null && !di.getKeyWordValuesSql().trim().equals("")){
						List<Object[]> list1 = statsStore.executeSQL(di.getKeyWordValuesSql(), conn);
						Iterator it5 = list1.iterator();
						while (it5.hasNext()) {
							Object[] o1 = (Object[]) it5.next();
							keywordvaluesMap.put(o1[0], o1[1]);
						}
					}
                    keywordMap.put(StatisticsVars.dimension_item_alias+count,keywordvaluesMap);

					// The item's variable must be in variablesMap, because its property is read
					// directly to find the selected column.
					Variable v = (Variable)variablesMap.get(di.getVariableEnglishName());
					if (returnResult.length() != 0){
						returnResult.append(",");
					}
					returnResult.append(switchPropertyToDbField(statsTable.getId(), v.getProperty(), statsTable.getAlias()));
					returnResult.append(" ");
					returnResult.append(StatisticsVars.dimension_item_alias+count);
					if (groupBy.length() != 0){
						groupBy.append(",");
					}
					groupBy.append(StatisticsVars.dimension_item_alias+count);
				}else if (di.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_advanced){
					//高级方式
					Map map1 = new HashMap();
					// Sub-item conditions are indexed by sub-item name, which is also the value
					// the CASE expression yields. This lets calculateStatisticsDiagramResult map a
					// result cell back to its conditions. When two sub-items share a name, the
					// last one's conditions are kept.
					advancedConditionMap.put(StatisticsVars.dimension_item_alias + count, map1);
					Iterator<DimensionSubitem> it3 = di.getSubitems().iterator();
					while (it3.hasNext()) {
						DimensionSubitem ds = it3.next();
						map1.put(ds.getName(), ds.getConditions());
					}
					if (returnResult.length() != 0){
						returnResult.append(",");
					}
					// The CASE-style expression is built by SQLFunction.sqlcase from each
					// sub-item's rendered predicate, paired with that sub-item's name.
					returnResult.append(parseDimensionSubitemsToSQLExpression(di.getSubitems(),variablesMap,statsTable));
					returnResult.append(" ");
					returnResult.append(StatisticsVars.dimension_item_alias + count);
					if (groupBy.length() != 0){
						groupBy.append(",");
					}
					groupBy.append(StatisticsVars.dimension_item_alias + count);
					// Appends alias, the dialect's unequal operator and the quoted
					// StatisticsVars.dimension_item_advanced_others constant. These filters are
					// joined with and across all advanced items.
					if (conditionssql.length() != 0){
						conditionssql.append(" and ");
					}
					conditionssql.append(StatisticsVars.dimension_item_alias + count);
					conditionssql.append(getSQLFunction().unequal());
					conditionssql.append("'");
					conditionssql.append(StatisticsVars.dimension_item_advanced_others);
					conditionssql.append("'");
				}
				count ++ ;
			}
        }
		returnValues.put("count", count);
		returnValues.put("dimensionMap", dimensionMap);
		returnValues.put("keywordMap", keywordMap);
		returnValues.put("returnResult", returnResult);
		returnValues.put("groupBy", groupBy);
		returnValues.put("conditionssql", conditionssql);
		returnValues.put("advancedConditionMap", advancedConditionMap);
		return returnValues;
	}
	/**
	 * 根据表ID和属性ID取出属性在数据库中的字段名，有表别名时加上别名前缀
	 * @param tableId String 表ID
	 * @param fieldId String 属性ID
	 * @param tableAlias String 表别名
	 * @return String 字段名
	 */
	private String switchPropertyToDbField(String tableId,String fieldId,String tableAlias){
		String fieldValue = "";
		// Returns an empty string when either id is blank or the helper knows no such field. For
		// example, field CREATE_DATE with alias t gives t.CREATE_DATE, and with no alias it stays
		// CREATE_DATE.
		if (tableId != null && tableId.trim().length() > 0 && fieldId != null && fieldId.trim().length() > 0){
			StatisticsField field = StatisticsHelper.getInstance().getStatisticsField(tableId,fieldId);
			if (field != null){
				fieldValue = field.getField();
				if (tableAlias != null && tableAlias.trim().length() > 0){
				    fieldValue = tableAlias+"."+fieldValue;
				}
			}
		}
		return fieldValue;
	}

	/**
	 * 生成表达式的sql
	 * @param e Expression
	 * @return String
	 * @throws MFException
	 */
	private String generateExpression(Expression e,Variable v,StatisticsTable statsTable) throws MFException{
		// Builds, in order: an optional and/or prefix, an optional '(', then, when v is given, the
		// comparison inside an extra pair of parentheses, then an optional ')'. With v null only
		// the connective and parentheses come out. That path renders grouping expressions and also
		// the two helper expressions below.
		StringBuffer sb = new StringBuffer();
		boolean isDynamicValue = false;
		// Dynamic values are column references, so further down they are inserted unquoted and
		// skip the number and date checks.
		if (e != null && e.getValueType() != null){
			isDynamicValue = e.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic;
		}
		if (e.getLogicSymbol() != null){
			if (e.getLogicSymbol().intValue() == StatisticsVars.logic_symbol_and){
				sb.append(" and ");
			}else if (e.getLogicSymbol().intValue() == StatisticsVars.logic_symbol_or){
				sb.append(" or ");
			}
		}
		if (e.getLeftParenthesis() != null && e.getLeftParenthesis().intValue() == StatisticsVars.left_parentheis_yes){
			sb.append("(");
		}
		if (v != null){
			// e1 and e2 render as a bare '(' and ')' through the v-null path. For example, an and
			// condition name = Tom on table t gives ' and ((t.NAME='Tom'))'.
			Expression e1 = new Expression();
			e1.setLeftParenthesis(StatisticsVars.left_parentheis_yes);
			Expression e2 = new Expression();
			e2.setRightParenthesis(StatisticsVars.right_parentheis_yes);
			sb.append(generateExpression(e1,null,null));
			if (v.getType().intValue() == StatisticsVars.variable_datatype_string){
				//文本
				String value = replace(e.getValue(),StatisticsVars.comma_substitute ,StatisticsVars.special_char);
				String[] values = value.split(",");
				if (values.length > 0){
					sb.append("(");
					for (int i=0;i< values.length ; i++){
						values[i] = replace(values[i],StatisticsVars.special_char ,",");
						if (values[i] == null){
							values[i] = "";
						}
						if (i != 0){
							sb.append(" or ");
						}
						sb.append(switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias()));
						if (e.getOperator().intValue() == StatisticsVars.operator_equal){
							sb.append("=");

						}else if (e.getOperator().intValue() == StatisticsVars.operator_like){
							// For like on a static value, the model's single-character and
							// multi-character wildcards are replaced by the dialect's own wildcard
							// characters.
							sb.append(" like ");
	                        if ( !isDynamicValue){
	                        	values[i] = replace(values[i],StatisticsVars.one_char_wildcard,getSQLFunction().getOneCharWildCard());
	                        	values[i] = replace(values[i],StatisticsVars.wildcard,getSQLFunction().getWildCard());
	                        }
						}else if (e.getOperator().intValue() == StatisticsVars.operator_unequal){
							sb.append(getSQLFunction().unequal());
						}
						// The null and notnull operators append the dialect's null test in place
						// of a value. Any other operator is followed by the value, which is quoted
						// unless it is dynamic.
						if (e.getOperator().intValue() == StatisticsVars.operator_null){
							sb.append(getSQLFunction().isNull());
						}else if (e.getOperator().intValue() == StatisticsVars.operator_notnull){
							sb.append(getSQLFunction().isNotNull());
						}else if ( !isDynamicValue){
	                        sb.append("'");
	                        //文本值中的单引号转义
	                        sb.append((MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE ? values[i].replace("\\", "\\\\") : values[i]).replace("'", "''"));
	                        sb.append("'");
	                    }else{
	                        sb.append(values[i]);
	                    }
					}
					sb.append(")");
				}
			}else if (v.getType().intValue() == StatisticsVars.variable_datatype_date){
				//日期
				StatisticsField field = StatisticsHelper.getInstance().getStatisticsField(statsTable.getId(), v.getProperty());
				if (field.getType() == StatisticsVars.variable_datatype_all){
					//字段类型为0时先转换为时间
					sb.append(getSQLFunction().toTimeVariable(switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias())));
				}else {
					sb.append(switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias()));
				}

				// Here le appends < and its date is moved one day later below, so <= day D becomes
				// < day D+1 at 00:00:00. gt also moves a day later, so > D becomes > D+1 at
				// 00:00:00. ge and lt keep their date.
				if (e.getOperator().intValue() == StatisticsVars.operator_equal){
					sb.append("=");

				}else if (e.getOperator().intValue() == StatisticsVars.operator_ge){
					sb.append(">=");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_gt){
					sb.append(">");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_le){
					sb.append("<");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_lt){
					sb.append("<");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_unequal){
					sb.append(getSQLFunction().unequal());
				}
				try{
					if (e.getOperator().intValue() == StatisticsVars.operator_null){
						sb.append(getSQLFunction().isNull());
					}else if (e.getOperator().intValue() == StatisticsVars.operator_notnull){
						sb.append(getSQLFunction().isNotNull());
					}else if (e.getValue() != null && !e.getValue().trim().equals("")){

						// A dynamic value or the literal 0 is inserted as it is. Any other value
						// of ten characters or fewer gets ' 00:00:00' appended, is parsed as
						// yyyy-MM-dd HH:mm:ss and is passed to the dialect's toDate.
						if (isDynamicValue || "0".equals(e.getValue())){
                            sb.append(e.getValue());
						}else{
	                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                        String dateValue = e.getValue();
	                        if (dateValue.trim().length() <=10){
	                            dateValue += " 00:00:00";
	                        }
	                        Calendar c = Calendar.getInstance();
							Date date1 = sdf.parse(dateValue);
	                        c.setTime(date1);
	                        if (e.getOperator().intValue() == StatisticsVars.operator_gt){
	                            c.add(java.util.Calendar.DATE,1);
	                        }else if (e.getOperator().intValue() == StatisticsVars.operator_le){
	                            c.add(java.util.Calendar.DATE,1);
	                        }
	                        sb.append(getSQLFunction().toDate(sdf.format(c.getTime())));
						}
					}else{
                        // A blank value is compared against the dialect's current time.
                        sb.append(getSQLFunction().getCurrentTime());
					}
				}catch(ParseException e3){
					if (log.isDebugEnabled()) {
						e3.printStackTrace();
					}
					log.error("变量"+v.getEnglishName()+"条件中值不是日期型(yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss)");
					throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"条件中值不是日期型(yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss)",e3);
				}
			}else if (v.getType().intValue() == StatisticsVars.variable_datatype_number){
				//数字
				StatisticsField field = StatisticsHelper.getInstance().getStatisticsField(statsTable.getId(), v.getProperty());
				if (field.getType() == StatisticsVars.variable_datatype_all){
					//字段类型为0时先转换为数字
					sb.append(getSQLFunction().toNumberVariable(switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias())));
				}else {
					sb.append(switchPropertyToDbField(statsTable.getId(),v.getProperty(),statsTable.getAlias()));
				}
				if (e.getOperator().intValue() == StatisticsVars.operator_equal){
					sb.append("=");

				}else if (e.getOperator().intValue() == StatisticsVars.operator_ge){
					sb.append(">=");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_gt){
					sb.append(">");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_le){
					sb.append("<=");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_lt){
					sb.append("<");
				}else if (e.getOperator().intValue() == StatisticsVars.operator_unequal){
					sb.append(getSQLFunction().unequal());
				}
				if (e.getOperator().intValue() == StatisticsVars.operator_null){
					sb.append(getSQLFunction().isNull());
				}else if (e.getOperator().intValue() == StatisticsVars.operator_notnull){
					sb.append(getSQLFunction().isNotNull());
				}else if (e.getValue() != null && e.getValue().trim().length() != 0){
					// A static value must parse as a number, and it is then inserted as unquoted
					// text.
					if (!isDynamicValue){
						checkNumberValue(e.getValue(), v);
					}
					sb.append(e.getValue());
				}else{
					sb.append("0");
				}
			}
			sb.append(generateExpression(e2,null,null));
		}
		if (e.getRightParenthesis() != null &&  e.getRightParenthesis().intValue() == StatisticsVars.right_parentheis_yes){
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Marks conditions that cannot bound a range: dynamic values, which are columns rather than
	 * literals, and the null and notnull tests. changeDimensionItemSetup skips these when it works
	 * out limits.
	 */
	private boolean isSkippedLimit(Expression e){
		return (e.getValueType() != null && e.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic)
				|| (e.getOperator() != null && (e.getOperator().intValue() == StatisticsVars.operator_null || e.getOperator().intValue() == StatisticsVars.operator_notnull));
	}

	/**
	 * The trimmed text is checked by parsing it as a BigDecimal, so forms such as 1e3 or -0.5
	 * pass. A failure becomes invalidExpression naming the variable.
	 */
	private void checkNumberValue(String value, Variable v) throws MFException {
		try {
			new BigDecimal(value.trim());
		} catch (NumberFormatException e1) {
			throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"条件中值不是数字型",e1);
		}
	}

	/**
	 * Expands general items bound to number or date variables into sub-item ranges, changing the
	 * items in place and returning the same set. Number items keep general mode, so
	 * handleDimension still groups them by the raw column. Date items switch to advanced mode and
	 * are grouped by a CASE over the ranges. Limits come from the merged conditions on the same
	 * variable.
	 */
	@SuppressWarnings("unchecked")
	private Set<DimensionItem> changeDimensionItemSetup(Set<DimensionItem> dimensionItems,Set<Expression> conditions,Map<String, Variable> variablesMap) throws MFException {
		// Conditions are grouped by variable English name. Expressions with no name are collected
		// under the null key, and no item can match that key.
		Map<String,List<Expression>> expressionMap = new HashMap<String, List<Expression>>();
		if (conditions != null && !conditions.isEmpty()){
			Iterator<Expression> it = conditions.iterator();
			while (it.hasNext()) {
				Expression e1 = it.next();
				List<Expression> list1 = expressionMap.get(e1.getVariableEnglishName()) ;
				if (list1 == null){
					list1 = new ArrayList<Expression>();
					expressionMap.put(e1.getVariableEnglishName(),list1);
				}
				list1.add(e1);
			}
		}
		Iterator<DimensionItem> it = dimensionItems.iterator();
		while (it.hasNext()) {
			DimensionItem item = it.next();
			//如果为简洁方式
			if (item.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_general) {
				Variable v =  variablesMap.get(item.getVariableEnglishName());
				// Items with an unknown variable, and items bound to text variables, are left
				// unchanged.
				if (v != null) {
				    //数字情况
					if (v.getType().intValue() == StatisticsVars.variable_datatype_number) {
						//取出在CONDITION中所定义的最大和最小值
						List<Expression> list1 = expressionMap.get(v.getEnglishName());
						// -1 means no lower bound was found, and 0 means no upper bound was found.
						double lowerlimit = -1;
						double upperlimit = 0;
						if (list1 != null && list1.size() > 0 ){
							Iterator<Expression> it1 = list1.iterator();
							while (it1.hasNext()) {
								Expression e = it1.next();
								if (isSkippedLimit(e) || e.getValue() == null || e.getValue().trim().length() == 0){
									continue;
								}
								Double currentValue = new Double(e.getValue());
								// Only an le or lt value above the current upper limit replaces
								// it, so the largest one wins. The smallest ge or gt value becomes
								// the lower limit. For example, >= 10 and <= 55 give lower 10 and
								// upper 55.
								if ( (e.getOperator().intValue() == StatisticsVars.operator_le || e.getOperator().intValue() == StatisticsVars.operator_lt)&& currentValue > upperlimit){
									upperlimit =currentValue;
								}
								if ( (e.getOperator().intValue() == StatisticsVars.operator_ge || e.getOperator().intValue() == StatisticsVars.operator_gt) ){
									if (lowerlimit == -1){
										lowerlimit = currentValue;
									}
									if (currentValue < lowerlimit){
										lowerlimit =currentValue;
									}
								}
							}
						}
						if (lowerlimit == -1){
							lowerlimit = 0;
						}
						LinkedHashSet<DimensionSubitem> subitems = new LinkedHashSet<DimensionSubitem>();
						item.setSubitems(subitems);
						// With no upper limit, ten buckets of numberInterval width start at the
						// lower limit, followed by one open bucket. For example, lower 0 and
						// interval 10 give 0.0-10.0 up to 90.0-100.0, then 100.0 with the 以上
						// suffix. Names show the limits as double text.
						if (upperlimit == 0) {
							int  count = 10;
							//从下限到最大十个范围，大于最大的为最后一个余项
							for (int i = 0;i<count;i++){
								DimensionSubitem subitem = new DimensionSubitem();
								LinkedHashSet<Expression> subitemexpressions = new LinkedHashSet<Expression>();
								StringBuffer name = new StringBuffer();

								Expression lowerExpression = new Expression();
								lowerExpression.setVariableEnglishName(item.getVariableEnglishName());
								lowerExpression.setOperator(StatisticsVars.operator_gt);
								lowerExpression.setValue(lowerlimit+"");
								name.append(lowerlimit+"");
								//加上区间数上限为当前下限
								lowerlimit += item.getNumberInterval();

								Expression upperExpression = new Expression();
								upperExpression.setVariableEnglishName(item.getVariableEnglishName());
								upperExpression.setOperator(StatisticsVars.operator_le);
								upperExpression.setValue(lowerlimit+"");
								upperExpression.setLogicSymbol(StatisticsVars.logic_symbol_and);
								name.append("-"+lowerlimit);
								subitem.setName(name.toString());
								subitemexpressions.add(lowerExpression);
								subitemexpressions.add(upperExpression);
								subitem.setConditions(subitemexpressions);
								subitems.add(subitem);
							}
							DimensionSubitem subitem = new DimensionSubitem();
							LinkedHashSet<Expression> subitemexpressions = new LinkedHashSet<Expression>();
							subitem.setName(lowerlimit+"以上");
							Expression lowerExpression = new Expression();
							lowerExpression.setVariableEnglishName(item.getVariableEnglishName());
							lowerExpression.setOperator(StatisticsVars.operator_gt);
							lowerExpression.setValue(lowerlimit+"");
							subitemexpressions.add(lowerExpression);
							subitem.setConditions(subitemexpressions);
							subitems.add(subitem);
						}else{
							//防止下限大于上限
							if ( lowerlimit > upperlimit) {
								throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"条件不对");
							}
							// Buckets step by numberInterval from the lower limit, and the last
							// one is cut at the upper limit. For example, 10, 35 and interval 10
							// give 10.0-20.0, 20.0-30.0 and 30.0-35.0. validateStatistics rejects
							// a zero interval, which would never move the loop forward.
							while (lowerlimit <= upperlimit) {
								DimensionSubitem subitem = new DimensionSubitem();
								LinkedHashSet<Expression> subitemexpressions = new LinkedHashSet<Expression>();
								StringBuffer name = new StringBuffer();

								Expression lowerExpression = new Expression();
								lowerExpression.setVariableEnglishName(item.getVariableEnglishName());
								lowerExpression.setOperator(StatisticsVars.operator_gt);
								lowerExpression.setValue(lowerlimit+"");
								name.append(lowerlimit+"");
								//加上区间数上限为当前下限
								lowerlimit += item.getNumberInterval();

								Expression upperExpression = new Expression();
								upperExpression.setLogicSymbol(StatisticsVars.logic_symbol_and);
								upperExpression.setVariableEnglishName(item.getVariableEnglishName());
								upperExpression.setOperator(StatisticsVars.operator_le);
								if (lowerlimit >= upperlimit){
									//如果当前下限大于整个条件的上限则把当前上限设为最大的条件
									upperExpression.setValue(upperlimit+"");
									name.append("-"+upperlimit);
								}else{
									upperExpression.setValue(lowerlimit+"");
									name.append("-"+lowerlimit);
								}
								subitem.setName(name.toString());
								subitem.setConditions(subitemexpressions);
								subitems.add(subitem);
							}
						}
					//如果为日期分组，则改成高级方式
					}else if (v.getType().intValue() == StatisticsVars.variable_datatype_date) {
						// For dates, le and lt values set the upper limit and ge and gt values set
						// the lower. The latest upper and the earliest lower win.
						List<Expression> list1 = expressionMap.get(v.getEnglishName());
						Date lowerlimit = null;
						Date upperlimit = null;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						if (list1 != null && list1.size() > 0 ){
							Iterator<Expression> it1 = list1.iterator();
							while (it1.hasNext()) {
								Expression e = it1.next();
								if (isSkippedLimit(e)){
									continue;
								}
								Date currentValue = null;
								try{
                                    // A blank value stands for the current moment. Otherwise parse
                                    // reads only a leading yyyy-MM-dd date and ignores any text
                                    // after it, and a parse failure throws invalidExpression.
                                    currentValue = (e.getValue() == null || e.getValue().trim().length() == 0) ? new Date() : sdf.parse(e.getValue());

								}catch(ParseException e1){
									if (log.isDebugEnabled()) {
										e1.printStackTrace();
									}
									throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"条件中值不是日期型(yyyy-MM-dd)",e1);
								}

								if ( (e.getOperator().intValue() == StatisticsVars.operator_le || e.getOperator().intValue() == StatisticsVars.operator_lt)){
									if (upperlimit ==null){
										upperlimit =currentValue;
									}
									if (e.getOperator().intValue() == StatisticsVars.operator_le)
									{
										// le and gt dates are pushed 59 minutes 59 seconds later.
										// The first limit holds the same Date object as
										// currentValue, so this shift moves the limit too.
										currentValue.setTime(currentValue.getTime() + 60*1000 * 59+ 1000 * 59);
									}
									if (currentValue.after(upperlimit)){
										upperlimit =currentValue;
									}
								}
								if ( (e.getOperator().intValue() == StatisticsVars.operator_ge || e.getOperator().intValue() == StatisticsVars.operator_gt) ){
									if (lowerlimit == null){
										lowerlimit = currentValue;
									}
									if (e.getOperator().intValue() == StatisticsVars.operator_gt)
									{
										currentValue.setTime(currentValue.getTime() + 60*1000 * 59+ 1000 * 59);
									}
									if (currentValue.before(lowerlimit)){
										lowerlimit =currentValue;
									}
								}
							}
						}
						// Every date item becomes advanced, even with no conditions, so its rows
						// are grouped by the generated ranges.
						item.setSetupMode(StatisticsVars.dimension_item_setup_mode_advanced);
						LinkedHashSet<DimensionSubitem> subitems = new LinkedHashSet<DimensionSubitem>();
						item.setSubitems(subitems);
						// A missing upper limit defaults to now.
						if (upperlimit == null ){
							upperlimit = new Date();
						}
						// With no lower limit, a window ending at the upper limit is chosen for
						// the interval type. A leading catch-all sub-item, whose name ends in 及以前,
						// covers everything earlier.
						if (lowerlimit ==null){
							DimensionSubitem subitem = new DimensionSubitem();
							LinkedHashSet<Expression> subitemexpressions = new LinkedHashSet<Expression>();
							StringBuffer name = new StringBuffer();

							// The catch-all is a single < comparison with no connective. Its value
							// is set after the interval branch below has fixed lowerlimit.
							Expression upperExpression = new Expression();
							upperExpression.setVariableEnglishName(item.getVariableEnglishName());
							upperExpression.setOperator(StatisticsVars.operator_lt);
							subitemexpressions.add(upperExpression);

							subitem.setConditions(subitemexpressions);

							// Year: the window starts on 1 January nine years before the upper
							// limit's year, giving ten years. For example, upper in year Y gives
							// Y-9 to Y, and the catch-all is labelled Y-10.
							if (item.getDateInterval().intValue() == StatisticsVars.date_interval_year){
								sdf.applyPattern("yyyy");
								Integer year = new Integer(sdf.format(upperlimit));
								year = year - 9;
								//当成最小的时间
								sdf.applyPattern("yyyy-MM-dd");

								try {
									lowerlimit = sdf.parse(year+"-01-01");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								name.append((year-1)+"年及以前");
								upperExpression.setLogicSymbol(StatisticsVars.logic_symbol_none);
							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_quarter){
								sdf.applyPattern("yyyy");
								Integer year = new Integer(sdf.format(upperlimit));
								sdf.applyPattern("MM");
								Integer month = new Integer(sdf.format(upperlimit));
								if (month < 4){
									year = year - 3;
									month = 10;
								}else if (month < 7){
									year = year - 2;
									month = 1;
								}else if (month <10){
									year = year - 2;
									month = 4;
								}else if (month < 13){
									year = year - 2;
									month = 7;
								}
								sdf.applyPattern("yyyy-MM-dd");
								try {
									lowerlimit = sdf.parse(year+"-"+("0"+month).replaceFirst("010","10")+"-01");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								name.append((year -(month / 3 > 0?0:1))+"年" + (month / 3 > 0?month / 3:4) +"季度及以前");
								upperExpression.setLogicSymbol(StatisticsVars.logic_symbol_none);
							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_month){
								sdf.applyPattern("yyyy");
								Integer year = new Integer(sdf.format(upperlimit));
								sdf.applyPattern("MM");
								Integer month = new Integer(sdf.format(upperlimit));
								// Month: the window starts at the month after the upper limit's
								// month one year earlier, giving twelve months. For example, upper
								// in May of Y starts at June of Y-1, and the catch-all is labelled
								// Y-1 May.
								year =(month ==12)?year:year - 1;
								month = (month ==12)?1:month+1;
								sdf.applyPattern("yyyy-MM-dd");
								try {
									lowerlimit = sdf.parse(year+"-"+((month > 9)?month:("0"+month))+"-01");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								name.append(((month ==1)?year - 1:year)+"年" + ((month ==1)?12:month-1) +"月及以前");
							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_week){
								// Week: DAY_OF_WEEK is turned into Monday=1 through Sunday=7, then
								// the calendar steps back to the Monday nine weeks before the
								// upper limit's week, a ten-week window. The label shows the day
								// before that Monday.
								Calendar c = Calendar.getInstance();
								c.setTime(upperlimit);
								int dayofweek = c.get(Calendar.DAY_OF_WEEK);
								if (dayofweek == Calendar.SUNDAY){
									dayofweek = 7;
								}else{
									dayofweek = dayofweek -1;
								}
								//跳回到9周前的星期一
								c.add(Calendar.DATE, -(dayofweek-1+7*9));
								sdf.applyPattern("yyyy年MM月dd日");
								lowerlimit = c.getTime();
								c.add(Calendar.DATE, -1);
								name.append(sdf.format(c.getTime())+"及以前");
							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_day){
								//上限往前1-29天
								Calendar c = Calendar.getInstance();
								c.setTime(upperlimit);
								c.add(Calendar.DATE, -29);
								sdf.applyPattern("yyyy年MM月dd日");
								lowerlimit = c.getTime();
								c.add(Calendar.DATE, -1);
								name.append(sdf.format(c.getTime())+"及以前");
							}else{
								// Other interval: the window starts daycount*10-1 days back at
								// midnight, so ten spans of daycount days end on the upper limit's
								// day. For example, daycount 7 steps back 69 days.
								Calendar c = Calendar.getInstance();
								c.setTime(upperlimit);
								if (item.getDayCount() == null) {
									throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"作为范围项时时间隔值有问题)");
								}
								int daycount =item.getDayCount();
								c.add(Calendar.DATE, -daycount*10+1);
								sdf.applyPattern("yyyy年MM月dd日");
								c.set(Calendar.HOUR_OF_DAY,0);
								c.set(Calendar.MINUTE,0);
								c.set(Calendar.SECOND,0);
								c.set(Calendar.MILLISECOND,0);
								lowerlimit = c.getTime();
								c.add(Calendar.DATE, -1);
								name.append(sdf.format(c.getTime())+"及以前");
							}
							sdf.applyPattern("yyyy-MM-dd");
							// The catch-all compares the column as < the window start, written as
							// yyyy-MM-dd text.
							upperExpression.setValue(sdf.format(lowerlimit));
							subitem.setName(name.toString());
							subitems.add(subitem);
						}
						if ( lowerlimit.after(upperlimit) ) {
							throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"条件不对");
						}
						// Emits consecutive ranges, each >= its start and < its end. lowerlimit
						// then moves to each range's end, until it is no longer before the upper
						// limit.
						while (lowerlimit.before(upperlimit)) {
							DimensionSubitem subitem = new DimensionSubitem();
							LinkedHashSet<Expression> subitemexpressions = new LinkedHashSet<Expression>();
							StringBuffer name = new StringBuffer();
							Expression lowerExpression = new Expression();
							lowerExpression.setVariableEnglishName(item.getVariableEnglishName());
							lowerExpression.setOperator(StatisticsVars.operator_ge);
							sdf.applyPattern("yyyy-MM-dd");
							lowerExpression.setValue(sdf.format(lowerlimit));
							Expression upperExpression = new Expression();
							upperExpression.setLogicSymbol(StatisticsVars.logic_symbol_and);
							upperExpression.setVariableEnglishName(item.getVariableEnglishName());
							upperExpression.setOperator(StatisticsVars.operator_lt);
							Calendar c = Calendar.getInstance();
							Date upperlimit1 = new Date();
							c.setTime(lowerlimit);

							// Year: the range ends on 1 January of the next year.
							if (item.getDateInterval().intValue() == StatisticsVars.date_interval_year) {
								sdf.applyPattern("yyyy");
								name.append(sdf.format(lowerlimit)+"年");
								c.add(Calendar.YEAR, 1);
								c.set(Calendar.MONTH, 0);
								c.set(Calendar.DATE, 1);
								upperlimit1 = c.getTime();

							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_quarter) {
								// Quarter: the range ends on the first day of the next quarter.
								// The label takes the start year and derives the quarter from the
								// end month, so end month 4 gives quarter 1 and end month 1 gives
								// quarter 4.
								sdf.applyPattern("yyyy");
								Integer year = new Integer(sdf.format(lowerlimit));
								sdf.applyPattern("MM");
								Integer month = new Integer(sdf.format(lowerlimit));
								name.append(year);
								if (month < 4){
									month = 4;
								}else if (month < 7){
									month = 7;
								}else if (month <10){
									month = 10;
								}else if (month < 13){
									year = year + 1;
									month = 1;
								}
								sdf.applyPattern("yyyy-MM-dd");
								try {
									upperlimit1 = sdf.parse(year+"-"+("0"+month).replaceFirst("010","10")+"-01");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								name.append("年" + (month / 3 > 0?month / 3:4) +"季度");
							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_month) {
								// Month: the range ends on the first day of the following month.
								sdf.applyPattern("yyyy");
								name.append(sdf.format(lowerlimit)+"年");
								sdf.applyPattern("MM");
								name.append(sdf.format(lowerlimit)+"月");
								c.add(Calendar.MONTH, 1);
								c.set(Calendar.DATE, 1);
								upperlimit1 = c.getTime();
							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_week) {
								// Week: the range ends on the next Monday, 8 minus the
								// Monday-based weekday days ahead. The label ends on the Sunday
								// before that Monday, or on the upper limit when that comes first.
								int dayofweek = c.get(Calendar.DAY_OF_WEEK);
								if (dayofweek == Calendar.SUNDAY){
									dayofweek = 7;
								}else{
									dayofweek = dayofweek -1;
								}
								sdf.applyPattern("yyyy年MM月dd日");
								name.append(sdf.format(lowerlimit));
								//计算下个星期一
								c.add(Calendar.DATE, 8 - dayofweek);
								upperlimit1 = c.getTime();
								if (upperlimit.before(upperlimit1)){
									//如果上限小于下个星期一的日期
									c.setTime(upperlimit);
								}else{
									c.add(Calendar.DATE, -1);
								}
								name.append("-");
								name.append(sdf.format(c.getTime()));

							}else if (item.getDateInterval().intValue() == StatisticsVars.date_interval_day) {
								//按天分组
								sdf.applyPattern("yyyy年MM月dd日");
								name.append(sdf.format(c.getTime()));
								c.add(Calendar.DATE, 1);
								upperlimit1 = c.getTime();
							}else{
								//如果下次的上限大于最后的规定的下限，把它设为最后的下限
								if (item.getDayCount() == null) {
									throw new MFException(MFException.invalidExpression,"变量"+v.getEnglishName()+"作为范围项时时间隔值有问题)");
								}
								sdf.applyPattern("yyyy年MM月dd日");
								int daycount =item.getDayCount();
								name.append(sdf.format(c.getTime()));
								c.add(Calendar.DATE, daycount);
								if (upperlimit.before(c.getTime())){
									c.setTime(upperlimit);
									c.add(Calendar.DATE, +1);
								}
								c.add(Calendar.DATE, -1);
								name.append("-");
								name.append(sdf.format(c.getTime()));
								c.add(Calendar.DATE, 1);
								upperlimit1 = c.getTime();
							}
							// When the computed end passes the upper limit, the end becomes the
							// day after the upper limit, so the last range still includes the
							// upper limit's date.
							if (upperlimit.before(upperlimit1)){
								upperlimit1 = upperlimit;
								c.setTime(upperlimit);
								c.add(Calendar.DATE, +1);
								upperlimit1 = c.getTime();
							}else{
								c.add(Calendar.DATE, -1);
							}
							sdf.applyPattern("yyyy-MM-dd");
							// Range ends are stored as yyyy-MM-dd text. generateExpression later
							// pads that text with 00:00:00 and parses it.
							upperExpression.setValue(sdf.format(upperlimit1));
							subitem.setName(name.toString());
							subitemexpressions.add(lowerExpression);
							subitemexpressions.add(upperExpression);
							subitem.setConditions(subitemexpressions);
							subitems.add(subitem);
							// Each interval branch gives an end after the start when daycount is
							// positive, so the loop always moves forward.
							lowerlimit = upperlimit1;
						}
					}
				}
			}
		}
		return dimensionItems;
	}

	/**
	 * Renders each sub-item's conditions with generateExpression into one predicate and pairs it
	 * with the sub-item name, in iteration order. The dialect's sqlcase then combines the
	 * predicates and names. A condition whose variable is not in variablesMap renders only its
	 * connective and parentheses.
	 */
	private String parseDimensionSubitemsToSQLExpression(Set<DimensionSubitem> subitems,Map<String, Variable> variablesMap,StatisticsTable statsTable) throws MFException{
		StringBuffer sb = new StringBuffer();
		List<String> expressionlist = new ArrayList<String>();
		List<String> expressionResultList = new ArrayList<String>();
		Iterator<DimensionSubitem> it3 = subitems.iterator();
		while (it3.hasNext()) {
			DimensionSubitem ds = it3.next();
            expressionResultList.add(ds.getName());
            StringBuffer expressionSQL = new StringBuffer();
            Iterator<Expression> it = ds.getConditions().iterator();
            while (it.hasNext()) {
		   	   Expression e = it.next();
			   Variable v = variablesMap.get(e.getVariableEnglishName());
			   expressionSQL.append(generateExpression(e, v,statsTable));
		    }
            expressionlist.add(expressionSQL.toString());
		}
		sb.append(getSQLFunction().sqlcase(expressionlist, expressionResultList));
		return sb.toString();
	}

	private SQLFunction getSQLFunction(){
		// The dialect helper is picked from the configured database type, with a new instance on
		// every call. Any type other than Oracle, DB2 or MySQL gets the SQL Server helper.
		int rdbmsType = MFSystemProperties.getInstance().getRDBMSType().getValue();
    	if (rdbmsType == RDBMSType.ORACLE_TYPE){
    		//oracle数据库
    		return new OracleSQLFunction();
    	}else if (rdbmsType == RDBMSType.DB2_TYPE){
    		//Db2数据库
    		return new DB2SQLFunction();
    	}else if (rdbmsType == RDBMSType.MYSQL_TYPE){
    		//MySql数据库
    		return new MySqlSQLFunction();
    	}else{
    		//SQLServer
    		return new SQLServerSQLFunction();
    	}
	}

	/**
	 * 字符串正则式替换函数
	 * @param source 原字符子
	 * @param reg 正则式
	 * @param replacement 替换子串
	 */
	private String replace(String source,String  reg ,String replacement){
        // Replaces each regex match whose text equals reg, and appendReplacement treats $ and
        // backslash in replacement as special. ? and * alone are invalid regexes, so for those the
        // pattern becomes any punctuation character and only matches equal to the token are
        // changed. The == test compares references, so it holds for literal constants. For
        // example, replace("a*b","*","%") gives a%b.
        String reg1 = "";
        reg1 = reg ;
        if (reg == "?" || reg == "*"){
        	reg = "\\p{Punct}";
        }
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(source);
		StringBuffer sbr = new StringBuffer();
        while(m.find()){
        	if(m.group().equals(reg1)){
        		m.appendReplacement(sbr,replacement);
        	}
        }
        m.appendTail(sbr);
        return sbr.toString();
	}

	public boolean validateStatisticsIndicator(StatisticsIndicator indicator,
			Map variableMap) throws MFException {
		// A null indicator returns false. Every other problem is collected into errorInfo and
		// thrown together as one failValidateStatisticsModel exception.
		if (indicator == null){
			return false;
		}
		log.info("开始效验指标#" + indicator.getName());
		StringBuffer errorInfo = new StringBuffer();
		Set<Variable> variables = indicator.getVariables();
		// variableMap is filled with the indicator's variables by English name, so
		// validateStatistics can reuse it. A name already in the map is reported as a duplicate.
		if (variableMap == null) {
			variableMap = new HashMap();
		}
		if (variables != null && variables.size() != 0) {
			// 取出表中所有的属性
			StatisticsTable table = indicator.getTable();
			Map fieldMap = table.getFieldMap();
			if (fieldMap == null) {
				fieldMap = new HashMap();
			}
			Iterator<Variable> it = variables.iterator();
			while (it.hasNext()) {
				Variable v = it.next();
				if (v == null) {
					continue;
				}
				if (v.getEnglishName() == null
						|| v.getEnglishName().trim().length() == 0) {
					errorInfo.append("指标存在英文名为空的变量;");
					continue;
				}
				if (variableMap.get(v.getEnglishName()) != null){
					errorInfo.append("指标的变量");
					errorInfo.append(v.getEnglishName());
					errorInfo.append("重复;");
				}
				variableMap.put(v.getEnglishName(), v);
				// Each variable's property must exist in the table's field map. An untyped field,
				// variable_datatype_all, accepts a variable of any type.
				if (fieldMap.get(v.getProperty()) == null) {
					errorInfo.append("指标的变量");
					errorInfo.append(v.getEnglishName());
					errorInfo.append("属性不存在;");
				} else {
					StatisticsField field = (StatisticsField) fieldMap.get(v
							.getProperty());
					if (field.getType() != StatisticsVars.variable_datatype_all
							&& field.getType() != v.getType()) {
						errorInfo.append("指标的变量");
						errorInfo.append(v.getEnglishName());
						errorInfo.append("数据类型不对;");
					}
				}
			}
		} else {
			errorInfo.append("指标没有变量;");
		}
		if (indicator.getMeasures() != null && indicator.getMeasures().size() != 0) {
			Iterator<Measure> it1 = indicator.getMeasures().iterator();
			while (it1.hasNext()) {
				Measure m = it1.next();
				if (m == null) {
					continue;
				}
				if (variableMap.get(m.getVariableEnglishName()) == null) {
					errorInfo.append("指标的测量值");
					errorInfo.append(m.getName());
					errorInfo.append("关联变量");
					errorInfo.append(m.getVariableEnglishName());
					errorInfo.append("不存在;");
				}
				// The compute way must be a key of StatisticsVars.computeWay.
				if (StatisticsVars.computeWay.get(m.getComputeWay()) == null) {
					errorInfo.append("指标的测量值");
					errorInfo.append(m.getName());
					errorInfo.append("计算方式不对;");
				}

				if (m.getResultComputeFormula() != null
						&& !m.getResultComputeFormula().trim().equals("")) {
					// The result formula is evaluated as Python with the placeholder replaced by
					// 99. Any exception marks the formula as invalid.
					String computeExpression = replace(m.getResultComputeFormula(),
							StatisticsVars.result_substitute, "99");
					try {
						PythonInterpreter interp = new PythonInterpreter();
						interp.eval(computeExpression);
					} catch (Exception e) {
						if (log.isDebugEnabled()) {
							e.printStackTrace();
						}
						errorInfo.append("指标的测量值");
						errorInfo.append(m.getName());
						errorInfo.append("计算式不对;");
					}
				}
				if (m.getResultFormat() != null && !m.getResultFormat().trim().equals("")) {
					try {
						DecimalFormat df = new DecimalFormat(m.getResultFormat());
						// A bad pattern makes the DecimalFormat constructor throw. The sample
						// number only exercises formatting.
						df.format(999999999999.99);
					} catch (Exception e) {
						if (log.isDebugEnabled()) {
							e.printStackTrace();
						}
						errorInfo.append("指标的测量值");
						errorInfo.append(m.getName());
						errorInfo.append("结果格式不对;");
					}
				}
			}
		} else {
			errorInfo.append("指标没有测量值;");
		}
		StringBuffer err = new StringBuffer();
		err.append("模型绑定的指标");
		err.append(indicator.getName());
		err.append("的固定条件有问题;");
		// 固定条件校验
		boolean flag = true;
		// Fixed conditions are rebuilt as a Python expression to check their structure. Each
		// variable becomes 1 and each value becomes 1, while like, equal, unequal, null and
		// notnull become >=. For example, (age>=18 and name like x) is checked as (1>=1 and 1>=1).
		LinkedHashSet set1 = new LinkedHashSet();
		if (indicator.getConditions() != null
				&& indicator.getConditions().size() > 0) {
			Iterator it1 = indicator.getConditions().iterator();
			while (it1.hasNext()) {
				Expression e = (Expression) it1.next();
				if (e == null) {
					continue;
				}
				if (e.getVariableEnglishName() != null
						&& e.getVariableEnglishName().trim().length() > 0) {
					Variable v = (Variable) variableMap.get(e
							.getVariableEnglishName());
					// The first structural problem appends the message once and stops the scan.
					// flag then becomes false, which skips the Python check.
					if (v == null) {
						errorInfo.append(err.toString());
						flag = false;
						break;
					}
					Expression e1 = new Expression();
					try {
						BeanUtils.copyProperties(e1, e);
					} catch (IllegalAccessException e2) {
						if (log.isDebugEnabled()) {
							e2.printStackTrace();
						}
					} catch (InvocationTargetException e2) {
						if (log.isDebugEnabled()) {
							e2.printStackTrace();
						}
					}
					e1.setVariableEnglishName("1");
					if (StatisticsVars.operator.get(e.getOperator()) == null) {
						errorInfo.append(err.toString());
						flag = false;
						break;
					} else {
						if (e.getOperator().intValue() == StatisticsVars.operator_like
								|| e.getOperator().intValue() == StatisticsVars.operator_equal
								|| e.getOperator().intValue() == StatisticsVars.operator_unequal
								|| e.getOperator().intValue() == StatisticsVars.operator_null
								|| e.getOperator().intValue() == StatisticsVars.operator_notnull) {
							e1.setOperator(StatisticsVars.operator_ge);
						}
					}
					// A dynamic value must name a known variable. A static value for a number
					// variable must be non-blank and parse as a Double.
					if (e.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic) {
						Variable v2 = (Variable) variableMap.get(e.getValue());
						if (v2 == null) {
							errorInfo.append(err.toString());
							flag = false;
							break;
						}
					} else if (v.getType().intValue() == StatisticsVars.variable_datatype_number) {
						if (e.getValue() == null || e.getValue().trim().equals("")) {
							errorInfo.append(err.toString());
							flag = false;
							break;
						}
						try {
							new Double(e.getValue());
						} catch (Exception e2) {
							if (log.isDebugEnabled()) {
								e2.printStackTrace();
							}
							errorInfo.append(err.toString());
							flag = false;
							break;
						}
					}
					e1.setValue("1");
					set1.add(e1);
				} else if (e.getLeftParenthesis() != null
						&& e.getLeftParenthesis().intValue() == StatisticsVars.left_parentheis_yes
						|| (e.getRightParenthesis() != null && e
								.getRightParenthesis().intValue() == StatisticsVars.right_parentheis_yes)) {
					// An expression with no variable is kept only when it carries a parenthesis,
					// so the checked text keeps the same grouping.
					Expression e1 = new Expression();
					try {
						BeanUtils.copyProperties(e1, e);
					} catch (IllegalAccessException e2) {
						if (log.isDebugEnabled()) {
							e2.printStackTrace();
						}
					} catch (InvocationTargetException e2) {
						if (log.isDebugEnabled()) {
							e2.printStackTrace();
						}
					}
					set1.add(e1);
				}
			}
		}
		// The assembled text is evaluated once, and any exception, such as unbalanced parentheses,
		// adds the condition error.
		if (set1 != null && set1.size() > 0 && flag) {
			String conditions = switchExpressionToCondtions(set1);
			try {
				PythonInterpreter interp = new PythonInterpreter();
				interp.eval(conditions);
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				errorInfo.append(err.toString());
			}
		}
		if (errorInfo.length() != 0) {
			throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
		}
		return true;
	}

	/**
	 * Validates a diagram. Its indicator is checked first by validateStatisticsIndicator, which
	 * throws its own errors, and then each dimension item is checked. Item problems are collected
	 * and thrown together. A null diagram returns false, and a missing indicator throws at once.
	 */
	public boolean validateStatistics(StatisticsDiagram diagram) throws MFException {
		if (diagram == null){
			return false;
		}
		log.info("开始校验统计模型#" + diagram.getName());
		StringBuffer errorInfo = new StringBuffer();
		StatisticsIndicator indicator = diagram.getIndicator();
		if (indicator == null) {
			errorInfo.append("缺少关联指标");
			throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
		}
		Map variableMap = new HashMap();
		validateStatisticsIndicator(indicator, variableMap);
		if (diagram.getDimensions() != null && diagram.getDimensions().size() != 0) {
			Iterator it = diagram.getDimensions().iterator();
			while (it.hasNext()) {
				Dimension d = (Dimension) it.next();
				if (d == null) {
					continue;
				}
				if (d.getItems() != null && d.getItems().size() != 0) {
					Iterator it1 = d.getItems().iterator();
					while (it1.hasNext()) {
						DimensionItem di = (DimensionItem) it1.next();
						// A general item must name a known variable. A date variable needs a
						// listed date interval, and a nonzero day count when the interval is
						// date_interval_other. A number variable needs a nonzero number interval
						// unless its property is listed in system_process_status_ids.
						if (di.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_general) {
							if (variableMap.get(di.getVariableEnglishName()) != null) {
								Variable v = (Variable) variableMap.get(di
										.getVariableEnglishName());
								if (v.getType().intValue() == StatisticsVars.variable_datatype_date) {
									if (StatisticsVars.dateInterval.get(di
											.getDateInterval()) == null) {
										errorInfo.append("范围项");
										errorInfo.append(di.getName());
										errorInfo.append("日期间隔设置有问题;");
									} else {
										if (di.getDateInterval().intValue() == StatisticsVars.date_interval_other) {
											//其它日期天数
											if (di.getDayCount() == null || di.getDayCount() == 0) {
												errorInfo.append("范围项");
												errorInfo.append(di.getName());
												errorInfo.append("日期间隔为其它时日期天数有问题;");
											}
										}
									}
								} else if (v.getType().intValue() == StatisticsVars.variable_datatype_number) {
									if ( !StatisticsVars.system_process_status_ids.contains(v.getProperty())){
										//流程节点除外
										if (di.getNumberInterval() == null) {
											errorInfo.append("范围项");
											errorInfo.append(di.getName());
											errorInfo.append("数字间隔设置有问题;");
										} else {
											if (di.getNumberInterval().doubleValue() == 0) {
												errorInfo.append("范围项");
												errorInfo.append(di.getName());
												errorInfo.append("数字间隔设置有问题;");
											}
										}
									}
								}
							} else {
								errorInfo.append("范围项");
								errorInfo.append(di.getName());
								errorInfo.append("变量名不对;");
							}
						} else if (di.getSetupMode().intValue() == StatisticsVars.dimension_item_setup_mode_advanced) {
							// An advanced item needs sub-items, each with conditions. Each
							// sub-item's conditions go through the same rewrite to 1 and the same
							// Python check as the indicator's fixed conditions.
							if (di.getSubitems() == null
									|| di.getSubitems().size() == 0) {
								errorInfo.append("范围项");
								errorInfo.append(di.getName());
								errorInfo.append("没有子项;");
							} else {
								Iterator it2 = di.getSubitems().iterator();
								while (it2.hasNext()) {
									DimensionSubitem ds = (DimensionSubitem) it2
											.next();
									if (ds.getConditions() == null
											|| ds.getConditions().size() == 0) {
										errorInfo.append("范围项");
										errorInfo.append(di.getName());
										errorInfo.append("的范围子项");
										errorInfo.append(ds.getName());
										errorInfo.append("没有条件;");
									} else {
										StringBuffer err = new StringBuffer();
										err.append("范围项");
										err.append(di.getName());
										err.append("的范围子项");
										err.append(ds.getName());
										err.append("条件有问题;");
										boolean flag = true;
										Set set1 = new LinkedHashSet();
										Iterator it3 = ds
												.getConditions().iterator();
										while (it3.hasNext()) {
											Expression e = (Expression) it3
													.next();
											// An expression with no variable name is copied only
											// when it carries a parenthesis, and is skipped in
											// every case after that.
											if (e.getVariableEnglishName() == null
													|| e
															.getVariableEnglishName()
															.trim().equals("")) {
												if (e.getLeftParenthesis() != null
														&& e
																.getLeftParenthesis()
																.intValue() == StatisticsVars.left_parentheis_yes
														|| (e.getRightParenthesis() != null && e
																.getRightParenthesis()
																.intValue() == StatisticsVars.right_parentheis_yes)) {
													Expression e1 = new Expression();
													try {
														BeanUtils.copyProperties(
																e1, e);
													} catch (IllegalAccessException e2) {
														if (log.isDebugEnabled()) {
															e2.printStackTrace();
														}
													} catch (InvocationTargetException e2) {
														if (log.isDebugEnabled()) {
															e2.printStackTrace();
														}
													}
													set1.add(e1);
												}
												continue;
											}
											Variable v = (Variable) variableMap
													.get(e.getVariableEnglishName());
											if (v == null) {
												errorInfo.append(err.toString());
												flag = false;
												break;
											}
											Expression e1 = new Expression();
											try {
												BeanUtils.copyProperties(e1, e);
											} catch (IllegalAccessException e2) {
												if (log.isDebugEnabled()) {
													e2.printStackTrace();
												}
											} catch (InvocationTargetException e2) {
												if (log.isDebugEnabled()) {
													e2.printStackTrace();
												}
											}
											e1.setVariableEnglishName("1");
											if (StatisticsVars.operator.get(e
													.getOperator()) == null) {
												errorInfo.append(err.toString());
												flag = false;
												break;
											} else {
												if (e1.getOperator()
														.intValue() == StatisticsVars.operator_like
														|| e1.getOperator()
																.intValue() == StatisticsVars.operator_equal
														|| e1.getOperator()
																.intValue() == StatisticsVars.operator_unequal
														|| e1.getOperator()
																.intValue() == StatisticsVars.operator_null
														|| e1.getOperator()
																.intValue() == StatisticsVars.operator_notnull) {
													e1.setOperator(StatisticsVars.operator_ge);
												}
											}
											if (e.getValueType().intValue() == StatisticsVars.expression_value_type_dynamic) {

												Variable v2 = (Variable) variableMap
														.get(e.getValue());
												if (v2 == null) {
													errorInfo.append(err.toString());
													flag = false;
													break;
												}
											} else if (v.getType().intValue() == StatisticsVars.variable_datatype_number) {
												if (e.getValue() == null
														|| e.getValue().trim()
																.equals("")) {
													errorInfo.append(err.toString());
													flag = false;
													break;
												}
												try {
													new Double(e.getValue());
												} catch (Exception e2) {
													if (log.isDebugEnabled()) {
														e2.printStackTrace();
													}
													errorInfo.append(err.toString());
													flag = false;
													break;
												}
											}
											e1.setValue("1");
											set1.add(e1);
										}
										// Each sub-item is checked on its own, so one bad sub-item
										// does not stop the checks on the others.
										if (flag) {
											String conditions = switchExpressionToCondtions(set1);
											try {
												PythonInterpreter interp = new PythonInterpreter();
												interp.eval(conditions);
											} catch (Exception e) {
												if (log.isDebugEnabled()) {
													e.printStackTrace();
												}

												errorInfo.append(err.toString());
											}
										}
									}
								}
							}
						} else {
							errorInfo.append("范围项");
							errorInfo.append(di.getName());
							errorInfo.append("设置模式有问题;");
						}
					}

				} else {
					errorInfo.append("统计模型范围");
					errorInfo.append(d.getName());
					errorInfo.append("没有子项");
				}
			}
		} else {
			errorInfo.append("统计模型没有范围;");
		}
		if (errorInfo.length() != 0) {
			throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
		}
		return true;
	}

	/**
	 * A value dashboard needs a computed indicator. A percent dashboard checks numerator and
	 * denominator separately, each either a non-blank static value or an indicator with exactly
	 * one measure. Indicator errors throw at once, and the rest are collected. Both permitted
	 * bounds must be set, and for percent the minimum must lie in [0,100) and the maximum in
	 * [0,100].
	 */
	public boolean validateStatisticsDashboard(StatisticsDashboard dashboard)
			throws MFException {
		if (dashboard == null){
			return false;
		}
		log.info("开始校验仪表盘#" + dashboard.getName());
		StringBuffer errorInfo = new StringBuffer();
		if (dashboard.getType().getValue() == DashboardType.VALUE_TYPE){
			if (dashboard.getValueType().getValue() == ValueType.STATIC_TYPE){
				errorInfo.append("当类型为单项值时，必须为指标计算值");
			}else{
				StatisticsIndicator indicator = dashboard.getValueIndicator();
				if (indicator == null ){
					errorInfo.append("缺少单项值关联指标");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				// Each indicator gets a fresh variable map, so numerator and denominator variables
				// are not reported as duplicates of each other.
				Map variableMap = new HashMap();
				if (indicator.getMeasures() == null || indicator.getMeasures().size() ==0){
					errorInfo.append("单项值关联指标没有测量值");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				if (indicator.getMeasures().size() > 1){
					errorInfo.append("单项值关联指标只能包含一个测量值");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				validateStatisticsIndicator(indicator, variableMap);
			}
		}else{
			if (dashboard.getValueType().getValue() == ValueType.STATIC_TYPE){
				if (dashboard.getValueValue() == null || dashboard.getValueValue().trim().length() == 0 ){
					errorInfo.append("分子类型为固定值，但未设定值");
				}
			}else{
				StatisticsIndicator indicator = dashboard.getValueIndicator();
				if (indicator == null ){
					errorInfo.append("缺少百分比分子关联指标");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				Map variableMap = new HashMap();
				if (indicator.getMeasures() == null || indicator.getMeasures().size() ==0){
					errorInfo.append("百分比分子关联指标没有测量值");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				if (indicator.getMeasures().size() > 1){
					errorInfo.append("百分比分子关联指标只能包含一个测量值");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				validateStatisticsIndicator(indicator, variableMap);
			}
			if (dashboard.getTotalValueType().getValue() == ValueType.STATIC_TYPE){
				if (dashboard.getValueValue() == null  || dashboard.getValueValue().trim().length() == 0){
					errorInfo.append("分母类型为固定值，但未设定值");
				}
			}else{
				StatisticsIndicator indicator = dashboard.getTotalIndicator();
				if (indicator == null ){
					errorInfo.append("缺少百分比分母关联指标");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				Map variableMap = new HashMap();
				if (indicator.getMeasures() == null || indicator.getMeasures().size() ==0){
					errorInfo.append("百分比分母关联指标没有测量值");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				if (indicator.getMeasures().size() > 1){
					errorInfo.append("百分比分母关联指标只能包含一个测量值");
					throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
				}
				validateStatisticsIndicator(indicator, variableMap);
			}
		}
		String minValue = dashboard.getPermitMinValue();
		String maxValue = dashboard.getPermitMaxValue();
		if (minValue == null || minValue.trim().length() == 0){
			errorInfo.append("允许最小值未定义");
		}
		if (maxValue == null || maxValue.trim().length() == 0){
			errorInfo.append("允许最大值未定义");
		}
		if (dashboard.getType().getValue() == DashboardType.PERCENT_TYPE){
			if (dashboard.getPermitMinValueDouble() < 0 || dashboard.getPermitMinValueDouble() >= 100){
				errorInfo.append("允许最小值范围必须在0和100之间");
			}
			if (dashboard.getPermitMaxValueDouble() < 0 || dashboard.getPermitMaxValueDouble() > 100){
				errorInfo.append("允许最大值范围必须在0和100之间");
			}
		}
		if (errorInfo.length() != 0) {
			throw new MFException(MFException.failValidateStatisticsModel, errorInfo.toString());
		}
		return true;
	}

	/**
	 * Joins each expression's text in iteration order with no added spacing. The and and or
	 * prefixes carry their own spaces.
	 */
	public String switchExpressionToCondtions(Set<Expression> expressions) {
		StringBuffer sb = new StringBuffer();
		Iterator<Expression> it = expressions.iterator();
		while (it.hasNext()) {
			Expression e = it.next();
			sb.append(expressionToCondition(e));
		}
		return sb.toString();
	}

	/**
	 * Renders an expression as plain text: connective, '(', variable name, operator symbol, raw
	 * value, ')'. Unlike generateExpression it does no quoting or column mapping, and like is
	 * written with no spaces around it. For example, and, a, ge, 5 gives ' and a>=5'.
	 */
	private String expressionToCondition(Expression e) {
		StringBuffer sb = new StringBuffer();
		if (e.getLogicSymbol() != null) {
			if (e.getLogicSymbol().intValue() == StatisticsVars.logic_symbol_and) {
				sb.append(" and ");
			} else if (e.getLogicSymbol().intValue() == StatisticsVars.logic_symbol_or) {
				sb.append(" or ");
			}
		}
		if (e.getLeftParenthesis() != null && e.getLeftParenthesis().intValue() == StatisticsVars.left_parentheis_yes) {
			sb.append("(");
		}
		if (e.getVariableEnglishName() != null && !e.getVariableEnglishName().equals("")) {
			sb.append(e.getVariableEnglishName());
		}
		if (e.getOperator() != null) {
			if (e.getOperator().intValue() == StatisticsVars.operator_equal) {
				sb.append("=");

			} else if (e.getOperator().intValue() == StatisticsVars.operator_ge) {
				sb.append(">=");
			} else if (e.getOperator().intValue() == StatisticsVars.operator_gt) {
				sb.append(">");
			} else if (e.getOperator().intValue() == StatisticsVars.operator_le) {
				sb.append("<=");
			} else if (e.getOperator().intValue() == StatisticsVars.operator_lt) {
				sb.append("<");
			} else if (e.getOperator().intValue() == StatisticsVars.operator_like) {
				sb.append("like");
			} else if (e.getOperator().intValue() == StatisticsVars.operator_unequal) {
				sb.append(getSQLFunction().unequal());
			} else if (e.getOperator().intValue() == StatisticsVars.operator_null) {
				sb.append(getSQLFunction().isNull());
			} else if (e.getOperator().intValue() == StatisticsVars.operator_notnull) {
				sb.append(getSQLFunction().isNotNull());
			}
		}
		if (e.getValue() != null && !e.getValue().equals("")) {
			sb.append(e.getValue());
		}
		if (e.getRightParenthesis() != null &&  e.getRightParenthesis().intValue() == StatisticsVars.right_parentheis_yes) {
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Parses condition text back into expressions. The text is cut before each whole-word and or
	 * or, so each piece after the first starts with its connective. For example, a=1 and (b>2 or
	 * c<3) gives 'a=1 ', 'and (b>2 ' and 'or c<3)'. Each piece is then cut at parentheses and
	 * passed to conditionToExpression. Matching is case-sensitive, so AND does not split.
	 */
	public LinkedHashSet switchConditionsToExpression(String conditions) {
		LinkedHashSet expressions = new LinkedHashSet();


		Pattern p = Pattern.compile("\\band\\b|\\bor\\b");
		Matcher m = p.matcher(conditions);
		List<String> tokens = new ArrayList<String>();
		int previousPosition = 0;
		char[] cs = conditions.toCharArray();
		//以and or分隔
		while (m.find()) {
			tokens.add(String.copyValueOf(cs, previousPosition, m.start()-previousPosition));
			previousPosition = m.start();
		}
		tokens.add(String.copyValueOf(cs, previousPosition, cs.length-previousPosition));

		p = Pattern.compile("\\p{Punct}");
		//$确定()的范围
		for (String o : tokens) {
			int previousType = 0;
			m = p.matcher(o);
			cs = o.toCharArray();
			int startposition = 0;
			int endposition = 0;
			// Within a piece, a second '(' before any ')' emits the text from the last cut up to
			// the first '(' as its own expression. A ')' emits everything from the last cut
			// through itself.
			while (m.find()) {
				if (m.group().equals("(")){
					//如果已经遇到了(号则表明有多个表达式
					if (previousType == 1){
						String eString = String.copyValueOf(cs, startposition, endposition-startposition);
						startposition = endposition;
						endposition =m.end();
						expressions.add(conditionToExpression(eString));
					}else{
						previousType = 1;
						endposition = m.end();
					}
				}else if (m.group().equals(")")){
					//如果前面遇到了(号
					if (previousType == 1){
						previousType = 2;
						endposition = m.end();
					}else if (previousType == 2){
						endposition = m.end();
					}else{
						//不可能出现
						endposition = m.end();
					}
					String eString = String.copyValueOf(cs, startposition, endposition-startposition);
					expressions.add(conditionToExpression(eString));
					startposition = endposition;
				}
			}
			// Any text left after the last ')' becomes one more expression, unless it is blank.
			if (cs.length > startposition ){
				String eString = String.copyValueOf(cs, startposition, cs.length-startposition);
				if (!eString.trim().equals("")){
					//添加此项
					expressions.add(conditionToExpression(eString));
				}
			}
		}
		return expressions;
	}

	/**
	 * Parses one fragment. A leading 'and ' or 'or ' sets the connective, a '(' sets the left flag
	 * and starts parsing after it, and a ')' sets the right flag and ends parsing before it. The
	 * operator is the longest text from StatisticsVars.operator found anywhere in the rest. If no
	 * operator is found, only the connective and parentheses are set.
	 */
	private Expression conditionToExpression(String condition) {
		condition = condition.trim();
		char[] cs = condition.toCharArray();
		int startPosition = 0;
		int endPostion = cs.length;
		Expression e = new Expression();

		if (condition.startsWith("and ")) {
			startPosition = condition.indexOf("and") + 4;
			e.setLogicSymbol(StatisticsVars.logic_symbol_and);
		}
		else if (condition.startsWith("or ")) {
			startPosition = condition.indexOf("or") + 3;
			e.setLogicSymbol(StatisticsVars.logic_symbol_or);
		}

		if (condition.indexOf("(") != -1) {
			startPosition = condition.indexOf("(") + 1;
			e.setLeftParenthesis(StatisticsVars.left_parentheis_yes);
		}

		if (condition.indexOf(")") != -1) {
			endPostion = condition.indexOf(")");
			e.setRightParenthesis(StatisticsVars.right_parentheis_yes);
		}

		if (endPostion != -1 && endPostion - startPosition > 0){
			String equals = String.copyValueOf(cs, startPosition, endPostion - startPosition);
			String key = null;
			for (Iterator it = StatisticsVars.operator.keySet().iterator(); it.hasNext();) {
				Integer o = (Integer) it.next();
				if (equals.indexOf(StatisticsVars.operator.get(o)) != -1) {
					// The longest operator text wins, so a symbol contained inside a longer one
					// does not split the longer operator. Between equal lengths, the one found
					// first in key order is kept.
					if (key != null && StatisticsVars.operator.get(o).length() > key.length()) {
						key = StatisticsVars.operator.get(o);
						e.setOperator(o);
					} else if (key == null) {
						key = StatisticsVars.operator.get(o);
						e.setOperator(o);
					}
				}
			}
			if (key != null) {
				// The text before the operator becomes the variable name and the text after it
				// becomes the value, both trimmed.
				e.setVariableEnglishName(String.copyValueOf(equals.toCharArray(), 0, equals.indexOf(key)).trim());
				e.setValue(String.copyValueOf(equals.toCharArray(), equals.indexOf(key) + key.length(), equals.length() - equals.indexOf(key) - key.length()).trim());
			}
		}
		return e;
	}
	
	/**
	 * Fetches one page of diagrams matching criteria, starting at startRow for rowCount rows, with
	 * an empty string as the second query argument. Any failure is logged, wrapped, and surfaces
	 * as MFException 601.
	 */
	public Page queryAllStatistics(String criteria, int startRow, int rowCount)throws MFException {
		Connection conn = null;
		Page result = null;
		try {
			initConnection();
			conn = DBHelper.getConnection();
			try {
				log.info("StatisticsService.queryAllStatistics(criteria,startRow,rowCount)开始查询统计模型。");
				result = StatisticDAO.getStatisticsStore().getStatisticDiagramsOfPage(criteria, "", startRow,rowCount,conn);
				log.info("StatisticsService.queryAllStatistics(criteria,startRow,rowCount)成功获取统计模型列表。");
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				log.error("StatisticsService.queryAllStatistics(criteria,startRow,rowCount)获取统计模型列表出现异常。 "+e.fillInStackTrace());
				throw new Exception(e);
			}
		} catch (Exception e) {
			throw new MFException(601,"数据库操作不正确");
		} finally {
			closeConnection();
		}
		return result;
	}
	
	/**
	 * 非本地事务时初始化连接
	 */
	private void initConnection(){
		// With local transactions on, nothing is opened here. closeConnection makes the same
		// check, so open and close stay paired under either setting.
		boolean b = MFSystemProperties.getInstance().isLocalTX();
		if (!b){
			DBHelper.initConnection();	
		}
	}
	
	/**
	 * 非本地事务时关闭连接
	 */
	private void closeConnection(){
		boolean b = MFSystemProperties.getInstance().isLocalTX();
		if (!b){
			DBHelper.closeConnection();	
		}
	}
}
