/*
 * Service contract for statistics diagrams and dashboards. It covers loading a diagram by id or by
 * a label string, and computing a diagram's result map or a whole dashboard for a given user. It
 * also converts between expression sets and a condition string, pages through stored statistics
 * with a where clause, and validates diagrams, dashboards and indicators.
 */
package com.gallarel.engine.statistics.service;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsIndicator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public interface StatisticsManager {
	StatisticsDiagram getStatisticsDiagram(String statisticsDiagramId) throws MFException;
	/**
	 * Conditions arrive as a LinkedHashSet, so the caller's insertion order is kept for the
	 * implementation.
	 */
	Map calculateStatisticsDiagramResult(MFUser currentUser,String diagramId,int daysOrMonths,LinkedHashSet conditions) throws MFException;
	StatisticsDashboard calculateDashboard(MFUser currentUser,String dashboardId,LinkedHashSet conditions,LinkedHashSet filters) throws MFException;
	
	/**
	 * This method and the next convert in opposite directions, from an expression set to a
	 * condition string and back.
	 */
	String switchExpressionToCondtions(Set<Expression> expressions);
	LinkedHashSet switchConditionsToExpression(String conditions);
	Page queryAllStatistics(String where,int pageno,int pagesize) throws Exception;
	boolean validateStatistics(StatisticsDiagram diagram) throws MFException;
	boolean validateStatisticsDashboard(StatisticsDashboard dashboard) throws MFException;
	boolean validateStatisticsIndicator(StatisticsIndicator indicator, Map params) throws MFException;
	StatisticsDiagram getStatisticsDiagramByEnName(String diagramLabel) throws MFException;
}
