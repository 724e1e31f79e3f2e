/*
 * Turns grouped statistics results into a dom4j XML chart document with root MatrixChart and
 * writes it to the given stream. serializeStatistics adds elements in this order: base info,
 * optional conditions, category axis, series set and data. Each non-blank key of the result map
 * becomes a series named Value0, Value1 and so on, in iteration order, and each distinct category
 * across all results becomes one Data element with one attribute per series. When a deeper
 * dimension exists, each value also gets a Param child with the next index and merged conditions,
 * built through the StatisticsManager bean named matrixStatistic. Exceptions are logged and not
 * rethrown to the caller.
 */
package com.gallarel.engine.statistics.util;

import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.statistics.StatisticsResultModel;
import com.gallarel.engine.statistics.StatisticsVars;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.service.StatisticsManager;
import com.gallarel.template.storage.xml.Util;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class StatisticsSerializer {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	public void serializeStatistics(Map resultMap, StatisticsDiagram diagram,
			int dimensionIndex, String type, String conditions, OutputStream out) {
		try {
			// A null diagram writes nothing to out.
			if(diagram != null) {						
				log.debug("Serialize statistics been called..");
				Integer dimensionLength = diagram.getDimensions().toArray().length;
				boolean urlFlag = true;
				// Drill-down links exist only above the last level. With 3 dimensions, index 0 and
				// index 1 give UrlFlag true, while index 2 gives 3 <= 3, so UrlFlag is false.
				if (dimensionLength <= dimensionIndex + 1) {
					// 如果当前状在最后一层 则不提供url
					urlFlag = false;
				}
				boolean isRefresh = false;
				isRefresh = diagram.isRefresh();
				
				int durationTime = 0;
				durationTime = diagram.getDurationTime();
				// 创建统计图形数据结构
				Document document = DocumentHelper.createDocument();
				document.addElement("MatrixChart");
				Element matrixChartEle = document.getRootElement();

				// create diagram base element
				Element baseInfoEle = Util.addElement(
						matrixChartEle, "BaseInfo");
				Util.setAttribute(baseInfoEle, "Id",
						diagram.getId());
				Util.setAttribute(baseInfoEle, "Title",
						diagram.getName());
				Util.setAttribute(baseInfoEle, "UrlFlag", urlFlag +
						"");
				Util.setAttribute(baseInfoEle, "IsRefresh",
						isRefresh + "");
				Util.setAttribute(baseInfoEle, "DurationTime",
						durationTime + "");
				Util.setAttribute(baseInfoEle, "Index",
						dimensionIndex + "");
				Util.setAttribute(baseInfoEle, "Type", type);

				StatisticsManager statsMgr = (StatisticsManager) SpringAdapter
						.getBean("matrixStatistic");
				// Starts empty, so getConditions finds no base conditions when the caller passes
				// none.
				LinkedHashSet<Expression> conditionSet = new LinkedHashSet<Expression>();
				if (conditions != null && conditions.trim().length() > 0) {					
					// Parses the caller's condition text into expressions that are later merged
					// into each drill-down Param.
					conditionSet = statsMgr.switchConditionsToExpression(conditions);
					if (conditions != null && conditions.trim().length() > 0) {
						// create diagram condtions element
						Element conditionsEle = Util.addElement(
								matrixChartEle, "Conditions");
						Util.setAttribute(conditionsEle, "Value", conditions);
					}
				}
				
				// create diagram category axis
				Element categoryAxisEle = Util.addElement(
						matrixChartEle, "CategoryAxis");
				Util.setAttribute(categoryAxisEle, "Value", "Label");

				// Maps each result-map key, which is the display name, to its generated field
				// name; setDataElementProperty uses this map to name the value attribute.
				Map seriesMap = new HashMap();
				// create diagram seriesset element
				Element seriesSetEle = Util.addElement(
						matrixChartEle, "SeriesSet");
				int seriesIndex = 0;
				Iterator it = resultMap.keySet().iterator();
				while (it.hasNext()) {
					Object keyObj = it.next();
					// Null or blank keys get no series and use no index, so the numbering has no
					// gaps; getAllResultModel still collects their results.
					if (keyObj != null && keyObj.toString().trim().length() > 0) {
						String series = "Value" + seriesIndex;
						seriesMap.put(keyObj.toString(), series);
						seriesIndex++;

						Element seriesEle = Util.addElement(seriesSetEle, "Series");
						Util.setAttribute(seriesEle, "Id", series);
						Util.setAttribute(seriesEle, "DisplayName", keyObj
								.toString());
						Util.setAttribute(seriesEle, "Field", series);
						Util.setAttribute(seriesEle, "NameField", "Label");
					}
				}

				// Flattens every series list into one list, in key iteration order.
				List allResultModels = this.getAllResultModel(resultMap);
				// create diagram datas element
				Element datasEle = Util
						.addElement(matrixChartEle, "Datas");

				if (allResultModels != null && allResultModels.size() > 0) {
					// Categories already emitted, with a null category treated as "". Example:
					// results (A,s1), (A,s2) and (B,s1) give Data A with two values and Data B
					// with one.
					List tempCategorys = new ArrayList();
					Iterator it1 = allResultModels.iterator();
					while (it1.hasNext()) {
						StatisticsResultModel frm = (StatisticsResultModel) it1.next();
						String category = frm.getCategory();
						if (category == null) {
							category = "";
						}
						if (tempCategorys.contains(category)) {
							continue;
						} else {
							tempCategorys.add(category);
						}

						Element dataEle = Util.addElement(datasEle,
								"Data");

						Util.setAttribute(dataEle, "Label", category);

						// The first model seen for a category supplies that category's first
						// value.
						setDataElementProperty(frm, seriesMap,
								conditionSet, urlFlag, dimensionIndex,
								dataEle);
						
						// A second pass adds the values of other series in the same category;
						// models with the same series as frm are skipped here.
						Iterator it2 = allResultModels.iterator();
						while (it2.hasNext()) {
							StatisticsResultModel rm = (StatisticsResultModel) it2.next();
							if (category.equals(rm.getCategory() == null ? "" : rm.getCategory())
									&& !frm.getSeries().equals(
											rm.getSeries())) {
								setDataElementProperty(rm, seriesMap,
										conditionSet, urlFlag,
										dimensionIndex, dataEle);
							}
						}
					}
				}
				// The document is written only after it is fully built.
				XMLWriter output = new XMLWriter(out);
				output.write(document);
				output.close();
			}
			
			log.debug("Serialize statistics end..................");
		} catch (Exception ee) {
			log.error(ee);
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets one model's value as an attribute named after its series field, e.g. Value1="42". When
	 * urlFlag is set, it also adds a Param pointing at the next dimension, with conditions
	 * narrowed to this data point.
	 */
	private void setDataElementProperty(StatisticsResultModel model,
			Map seriesMap, LinkedHashSet<Expression> conditionSet,
			boolean urlFlag, int dimensionIndex, Element dataEle) {
		String result = model.getResult();
		model.getResultSum();
		String series = "";
		// A series not present in seriesMap leaves the attribute name as "".
		if (seriesMap.get(model.getSeries()) != null) {
			series = seriesMap.get(model.getSeries()).toString();
		}

		Util.setAttribute(dataEle, series, result);
		if (urlFlag) {
			// create diagram param element
			Element paramEle = Util.addElement(dataEle, "Param");
			Util.setAttribute(paramEle, "Id", series);
			Util.setAttribute(paramEle, "Index", (dimensionIndex + 1)
					+ "");
			String conditions = getConditions(model, conditionSet);
			if (conditions != null && conditions.trim().length() > 0) {
				Util.setAttribute(paramEle, "Conditions", conditions);
			}
		}
	}
	
	/**
	 * Concatenates the lists in key iteration order; a null or empty map gives an empty list.
	 */
	private List getAllResultModel(Map<String, List> resultMap) {
		List results = new ArrayList();
		if (resultMap != null) {
			Set keys = resultMap.keySet();
			if (keys != null && keys.size() > 0) {
				
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					Object key = it.next();
					List rs = resultMap.get(key);
					results.addAll(rs);
				}
				return results;
			}
		}
		
		return results;
	}
	
	/**
	 * Builds the drill-down condition text: the caller's base conditions first, then the model's
	 * own conditions. The LinkedHashSet removes duplicates and keeps insertion order, and the
	 * manager converts the result back to text.
	 */
	private String getConditions(StatisticsResultModel model,
			LinkedHashSet<Expression> conditionSet) {
		String conditions = "";
		LinkedHashSet set = new LinkedHashSet();
		if (conditionSet != null && !conditionSet.isEmpty()) {
			if (model.getConditions() != null
					&& model.getConditions().size() > 0) {
				Iterator iterator = model.getConditions().iterator();
				// When base conditions exist, the model's first condition is set to AND so that it
				// joins them; this changes the model's own Expression object.
				if (iterator.hasNext()) {
					Expression e = (Expression) iterator.next();
					e.setLogicSymbol(StatisticsVars.logic_symbol_and);
				}
			}
			set.addAll(conditionSet);
		}
		// With no base conditions, the model's conditions are used alone and are not modified.
		if (model.getConditions() != null) {
			set.addAll(model.getConditions());
		}
		StatisticsManager statsMgr = (StatisticsManager) SpringAdapter
				.getBean("matrixStatistic");
		conditions = statsMgr.switchExpressionToCondtions(set);
		
		return conditions;
	}
	
}
