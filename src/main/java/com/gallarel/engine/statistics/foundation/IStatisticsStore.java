/*
 * Declares the storage operations for statistics models: diagrams, indicators with their
 * expressions, measures, variables and conditions, dimensions with items and subitems, dashboards
 * with timers and notify targets, and statistics tables with fields. Every operation takes a
 * java.sql.Connection from the caller, so opening it, committing or rolling back, and closing it
 * stay with the caller, and several calls can share one transaction. Lookups return a single model
 * object, a raw List whose element type the signature does not fix, or a Page for keyword searches
 * bounded by begin and limit. Most methods report failure as MFFoundationException.
 */
package com.gallarel.engine.statistics.foundation;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.DashboardNotifyTarget;
import com.gallarel.engine.statistics.model.DashboardTimer;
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
import com.gallarel.engine.statistics.model.StatsStaticConditions;
import com.gallarel.engine.statistics.model.SubitemToExpression;
import com.gallarel.engine.statistics.model.Variable;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

public interface IStatisticsStore {

    StatisticsDiagram getStatisticsDiagram(String diagramAlias, Connection conn) throws MFFoundationException;

    StatisticsDiagram getDiagramByEnglishName(String englishName, Connection conn) throws MFFoundationException;

    /**
     * The begin and limit arguments bound the slice of matches placed in the returned Page, and
     * interact narrows the diagram search alongside the keyword; the signature does not say
     * whether begin is a row offset or a page number.
     */
    Page getStatisticDiagramsOfPage(String keyword, String interact, int begin, int limit, Connection conn) throws MFFoundationException;

    Page getStatisticIndicatorsOfPage(String keyword, String diagramId, int begin, int limit, Connection conn) throws MFFoundationException;

    Page getStatisticDashboardsOfPage(String keyword, String diagramId, int begin, int limit, Connection conn) throws MFFoundationException;

    /**
     * Accepts a whole SQL string instead of typed parameters, and the raw List it returns carries
     * no element type, so a caller must know what row shape its own statement yields.
     */
    List executeSQL(String sql, Connection conn) throws MFFoundationException;

    /**
     * The link between an expression and an indicator is created from a StatsStaticConditions
     * object but deleted by the two ids, so removing a link needs both ids rather than the object.
     */
    void deleteExpressionReleIndicator(String expressionId, String indicatorId, Connection conn) throws MFFoundationException;

    /**
     * The same pattern holds for expression-to-subitem links: created from a SubitemToExpression,
     * deleted by the expression id and the subitem id.
     */
    void deleteExpression_SubItem(String expressionId, String diminsionSubitemId, Connection conn) throws MFFoundationException;

    void createExpressionReleIndicator(StatsStaticConditions statsStaticConditions, Connection conn) throws MFFoundationException;

    void createExpression_SubItem(SubitemToExpression subitemToExpression, Connection conn) throws MFFoundationException;

    /**
     * Takes only the alias, with no excludeId, unlike the diagram, indicator, dashboard, variable
     * and field existence checks further down.
     */
    boolean isExpressionExist(String alias, Connection conn) throws MFFoundationException;

    void createDimension(Dimension dimension, Connection conn) throws MFFoundationException;

    void createDimensionItem(DimensionItem dimensionItem, Connection conn) throws MFFoundationException;

    void createDimensionSubItem(DimensionSubitem subItem, Connection conn) throws MFFoundationException;

    /**
     * A dynamic condition is stored as a pair of ids, a static condition id and a dynamic
     * condition id, and the matching delete takes the same pair.
     */
    void createDynamicCondition(String staticConditionId, String dynicConditionId, Connection conn) throws MFFoundationException;

    void createExpression(Expression expression, Connection conn) throws MFFoundationException;

    void createMeasure(Measure measure, Connection conn) throws MFFoundationException;

    void createStaticCondition(StatsStaticConditions statsStaticConditions, Connection conn) throws MFFoundationException;

    void createVariable(Variable variable, Connection conn) throws MFFoundationException;

    /**
     * Bulk deletes take a raw List of ids; the signature fixes neither the element type nor how an
     * empty list is handled.
     */
    void deleteDimension(List dimensionIds, Connection conn) throws MFFoundationException;

    void deleteDimensionItem(List itemIds, Connection conn) throws MFFoundationException;

    void deleteDimensionSubItem(List subItemIds, Connection conn) throws MFFoundationException;

    /**
     * Removes the subitems of one item by the item's id, so a caller that deletes an item does not
     * need to collect the subitem ids first.
     */
    void deleteDimensionSubItemByItemId(String itemId, Connection conn) throws MFFoundationException;

    void deleteDynamicCondition(String staticConditionId, String dynicConditionId, Connection conn) throws MFFoundationException;

    /**
     * Declares no checked exception, unlike its neighbours, so any failure here can only surface
     * as an unchecked exception and callers are not made to handle it.
     */
    void deleteDynamicConditionOfIndicator(List indicatoryIds, Connection conn);

    void deleteExpression(List expressionIds, Connection conn) throws MFFoundationException;

    void deleteMeasure(List measureIds, Connection conn) throws MFFoundationException;

    /**
     * Variables are deleted within one indicator: the indicator id goes with the list of variable
     * ids.
     */
    void deleteVariable(String indicatorId, List variableId, Connection conn) throws MFFoundationException;

    DimensionItem getDimensionItemById(String itemId, Connection conn) throws MFFoundationException;

    List getDimensionItemsOfDimension(String dimensionId, Connection conn) throws MFFoundationException;

    Dimension getDimensionById(String dimensionId, Connection conn) throws MFFoundationException;

    List getDimensionsOfDiagram(String diagramId, Connection conn) throws MFFoundationException;

    DimensionSubitem getDimensionSubItemById(String subitemId, Connection conn) throws MFFoundationException;

    List getDimensionSubItemsOfItem(String itemId, Connection conn) throws MFFoundationException;

    List getDynamicConditionsOfIndicator(String indicatorId, Connection conn) throws MFFoundationException;

    Expression getExpressionById(String expressionId, Connection conn) throws MFFoundationException;

    List getExpressionsOfIndicator(String indicatorId, Connection conn) throws MFFoundationException;

    List getExpressionsOfDimensionSubItem(String subItemId, Connection conn) throws MFFoundationException;

    /**
     * Returns one Measure for one id, despite the plural in the name.
     */
    Measure getMeasuresById(String meassureId, Connection conn) throws MFFoundationException;

    List getMeasuresOfIndicator(String indicatorId, Connection conn) throws MFFoundationException;

    List getVariablesOfIndicator(String indicatorId, Connection conn) throws MFFoundationException;

    void updateDimension(Dimension dimension, Connection conn) throws MFFoundationException;

    void updateDimensionItem(DimensionItem item, Connection conn) throws MFFoundationException;

    void updateDimensionSubItem(DimensionSubitem subitem, Connection conn) throws MFFoundationException;

    void updateExpression(Expression expression, Connection conn) throws MFFoundationException;

    void updateMeasure(Measure measure, Connection conn) throws MFFoundationException;

    void updateVariable(Variable variable, Connection conn) throws MFFoundationException;

    void createStatisticsDiagram(StatisticsDiagram diagram, Connection conn) throws MFFoundationException;

    StatisticsDiagram getStatisticsDiagramById(String id, Connection conn) throws MFFoundationException;

    void updateStatisticsDiagram(StatisticsDiagram diagram, Connection conn) throws MFFoundationException;

    /**
     * The status is a plain int, and the signature fixes no set of allowed values.
     */
    void publishStatisticsDiagram(String id, int status, Connection conn) throws MFFoundationException;

    void deleteStatisticsDiagram(List ids, Connection conn) throws MFFoundationException;

    Variable getVariableById(String variableId, Connection conn) throws MFFoundationException;

    /**
     * The English-name check is scoped to one indicator, and excludeId names a variable to leave
     * out of the comparison.
     */
    boolean isVariableEnglishExist(String englishName, String indicatorId, String excludeId, Connection conn) throws MFFoundationException;

    /**
     * As with the other existence checks that take excludeId, the caller passes the id of a record
     * to skip alongside the alias being tested.
     */
    boolean isStatisticsDiagramAliasExist(String alias, String excludeId, Connection conn) throws MFFoundationException;

    void createStatisticsIndicator(StatisticsIndicator indicator, Connection conn) throws MFFoundationException;

    void updateStatisticsIndicator(StatisticsIndicator indicator, Connection conn) throws MFFoundationException;

    boolean isStatisticIndicatorAliasExist(String alias, String excludeId, Connection conn) throws MFFoundationException;

    StatisticsIndicator getStatisticsIndicatorById(String id, Connection conn) throws MFFoundationException;

    /**
     * Like deleteDynamicConditionOfIndicator, this lookup declares no checked exception.
     */
    StatisticsIndicator getStatisticsIndicator(String indicatorName, Connection conn);

    void deleteStatisticsIndicator(List ids, Connection conn) throws MFFoundationException;

    List getStatisticIndicators(String moduleId, String moduleAlias, Connection conn) throws MFFoundationException;

    void createStatisticsDashboard(StatisticsDashboard dashboard, Connection conn) throws MFFoundationException;

    void updateStatisticsDashboard(StatisticsDashboard dashboard, Connection conn) throws MFFoundationException;

    void deleteStatisticsDashboard(List ids, Connection conn) throws MFFoundationException;

    /**
     * Finds a dashboard by name; getStatisticsDashboardById below finds it by id.
     */
    StatisticsDashboard getStatisticsDashboard(String name, Connection conn) throws MFFoundationException;

    StatisticsDashboard getStatisticsDashboardById(String dashboardId, Connection conn) throws MFFoundationException;

    /**
     * Publishing a dashboard mirrors publishStatisticsDiagram: an id and an int status with no
     * fixed range.
     */
    void publishStatisticsDashboard(String id, int status, Connection conn) throws MFFoundationException;

    boolean isStatisticsDashboardEnglishExist(String englishName, String excludeId, Connection conn) throws MFFoundationException;

    void createDashboardNotifyTarget(DashboardNotifyTarget notifyTarget, Connection conn) throws MFFoundationException;

    void deleteNotifyTarget(List notifyTargetIds, Connection conn) throws MFFoundationException;

    void createDashboardTimer(DashboardTimer timer, Connection conn) throws MFFoundationException;

    void updateDashboardTimer(DashboardTimer timer, Connection conn) throws MFFoundationException;

    /**
     * Despite the singular name, this takes a List of dashboard ids.
     */
    void deleteTimerByDashboardId(List ids, Connection conn) throws MFFoundationException;

    DashboardTimer getDashboardTimerByTimerId(String timerId, Connection conn) throws MFFoundationException;

    /**
     * Returns a single timer for a dashboard, while getTimersByDashboardId returns a List for
     * several dashboard ids.
     */
    DashboardTimer getTimerByDashboardId(String dashboardId, Connection conn) throws MFFoundationException;

    List getTimersByDashboardId(List dashboardIds, Connection conn) throws MFFoundationException;

    /**
     * Notify targets are looked up and deleted by timer id, so a caller holding only dashboard ids
     * reaches them through getTimersByDashboardId.
     */
    List getNotifyTargetsByTimerId(String timerId, Connection conn) throws MFFoundationException;

    void deleteNotifyTargetByTimerId(List timerIds, Connection conn) throws MFFoundationException;

    void createStatisticsTable(StatisticsTable table, Connection conn) throws MFFoundationException;

    List getStatisticsTables(String diagramId, Connection conn) throws MFFoundationException;

    /**
     * Paged keyword search over the tables of one diagram, using the same begin and limit bounds
     * as the other Page queries.
     */
    Page queryStatisticsTablesOfPage(String keyword, String diagramId, int begin, int limit, Connection conn) throws MFFoundationException;

    StatisticsTable getStatisticsTableById(String id, Connection conn) throws MFFoundationException;

    void updateStatisticsTable(StatisticsTable table, Connection conn) throws MFFoundationException;

    void deleteStatisticsTables(List ids, Connection conn) throws MFFoundationException;

    /**
     * Returns a Timestamp for one table's last modification.
     */
    Timestamp getLastModifiedDateOfStatisticsTable(String id, Connection conn) throws MFFoundationException;

    void createStatisticsField(StatisticsField field, Connection conn) throws MFFoundationException;

    List getStatisticsFieldsByTableId(String tableId, Connection conn) throws MFFoundationException;

    StatisticsField getStatisticsFieldById(String id, Connection conn) throws MFFoundationException;

    void updateStatisticsField(StatisticsField field, Connection conn) throws MFFoundationException;

    void deleteStatisticsFields(List ids, Connection conn) throws MFFoundationException;

    /**
     * Despite the singular name, this takes a List of table ids and removes the fields of each.
     */
    void deleteStatisticsFieldByTableId(List tableId, Connection conn) throws MFFoundationException;

    /**
     * Returns a boolean for one field id; the signature does not fix what true means.
     */
    boolean validateRelationOfStatisticsTable(String fieldId, Connection conn) throws MFFoundationException;

    /**
     * Field aliases are checked within one table, with excludeId naming a field to skip.
     */
    boolean isFieldAliasExist(String alias, String tableId, String excludeId, Connection conn) throws MFFoundationException;

    /**
     * Takes an indicator id and returns a raw List whose element type the signature does not
     * state.
     */
    List getAllPropertiesOfVariableByIndicatorId(String indicatorId, Connection conn) throws MFFoundationException;
}
