/*
 * Holds the shared codes and display labels for statistics definitions. Integer constants cover
 * dimension setup modes, variable data types, comparison operators, date intervals, logic joins,
 * condition value types, computation ways and statistics table kinds. Each group is paired with a
 * LinkedHashMap from code to label, filled in a static block when the class initializes. Further
 * string constants give separators, wildcards, field alias prefixes and placeholders. The class is
 * abstract and has only static members, so callers use it by reference, and its maps are public,
 * mutable and iterate in insertion order.
 */
package com.gallarel.engine.statistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class StatisticsVars
{

	// 维度项类型
	public final static int dimension_item_setup_mode_general = 1;// 普通
	public final static int dimension_item_setup_mode_advanced = 2;// 高级

	public static LinkedHashMap<Integer, String> dimensionItemSetupModel = new LinkedHashMap<Integer, String>();
	static
	{
		dimensionItemSetupModel.put(dimension_item_setup_mode_general, "普通");
		dimensionItemSetupModel.put(dimension_item_setup_mode_advanced, "高级");
	}

	// 变量值得类别
	public final static int variable_datatype_string = 1;
	public final static int variable_datatype_number = 2;
	public final static int variable_datatype_date = 3;
	/**
	 * Code 0 stands for any type. It is absent from variableDataType but comes first in
	 * statistics_field_type.
	 */
	public final static int variable_datatype_all = 0;

	public static LinkedHashMap<Integer, String> variableDataType = new LinkedHashMap<Integer, String>();
	static
	{
		variableDataType.put(variable_datatype_string, "字符串");
		variableDataType.put(variable_datatype_number, "数字");
		variableDataType.put(variable_datatype_date, "日期");
	}
	// 操作符
	public final static int operator_gt = 1;// >
	public final static int operator_ge = 2;// >=
	public final static int operator_equal = 3;// =
	public final static int operator_lt = 4;// <
	public final static int operator_le = 5;// <=
	public final static int operator_like = 6;// like
	public final static int operator_unequal = 7;// !=
	public final static int operator_null = 8;// is null
	public final static int operator_notnull = 9;// is not null

	/**
	 * Maps each operator code to its SQL-style text, so code 6 gives like and code 9 gives is not
	 * null.
	 */
	public static LinkedHashMap<Integer, String> operator = new LinkedHashMap<Integer, String>();
	static
	{
		operator.put(operator_gt, ">");
		operator.put(operator_ge, ">=");
		operator.put(operator_equal, "=");
		operator.put(operator_lt, "<");
		operator.put(operator_le, "<=");
		operator.put(operator_like, "like");
		operator.put(operator_unequal, "!=");
		operator.put(operator_null, "is null");
		operator.put(operator_notnull, "is not null");
	}
	// 日期时间类型
	public final static int date_interval_year = 1;// 年
	public final static int date_interval_quarter = 2;// 季
	public final static int date_interval_month = 3;// 月
	public final static int date_interval_week = 4;// 周
	public final static int date_interval_day = 5;// 日
	public final static int date_interval_other = 6;// 其他

	public static LinkedHashMap<Integer, String> dateInterval = new LinkedHashMap<Integer, String>();
	static
	{
		dateInterval.put(date_interval_year, "年");
		dateInterval.put(date_interval_quarter, "季");
		dateInterval.put(date_interval_month, "月");
		dateInterval.put(date_interval_week, "周");
		dateInterval.put(date_interval_day, "日");
		dateInterval.put(date_interval_other, "其他");
	}
	// 逻辑符号
	public final static int logic_symbol_none = 0;// 无
	public final static int logic_symbol_and = 1;// and
	public final static int logic_symbol_or = 2;// or

	/**
	 * Only logic_symbol_none has a blank label. Codes 1 and 2 give the keywords and and or.
	 */
	public static LinkedHashMap<Integer, String> logicSymbol = new LinkedHashMap<Integer, String>();
	static
	{
		logicSymbol.put(logic_symbol_none, "");
		logicSymbol.put(logic_symbol_and, "and");
		logicSymbol.put(logic_symbol_or, "or");
	}

	// 条件的值类型
	public final static int expression_value_type_static = 1;// 静态
	public final static int expression_value_type_dynamic = 2;// 动态

	public static LinkedHashMap<Integer, String> conditionValueType = new LinkedHashMap<Integer, String>();
	static
	{
		conditionValueType.put(expression_value_type_static, "静态");
		conditionValueType.put(expression_value_type_dynamic, "动态");
	}

	/**
	 * Uses the same codes as conditionValueType but holds only the static entry, so iterating it
	 * offers one choice where conditionValueType offers two.
	 */
	public static LinkedHashMap<Integer, String> expressionValueType = new LinkedHashMap<Integer, String>();
	static
	{
		expressionValueType.put(expression_value_type_static, "静态");
	}

	// 度量项（指标）的计算类型
	public final static int compute_way_count = 1;// 计数
	public final static int compute_way_sum = 2;// 求和
	public final static int compute_way_percent = 3;// 百分比
	public final static int compute_way_average = 4;// 平均值
	public final static int compute_way_max = 5;// 最大值
	public final static int compute_way_min = 6;// 最小值
	public final static int compute_way_value = 7;// 原值

	/**
	 * The labels differ from the constants' own comments, so code 1 is shown with the label in
	 * this map, not the comment's wording.
	 */
	public static LinkedHashMap<Integer, String> computeWay = new LinkedHashMap<Integer, String>();
	static
	{
		computeWay.put(compute_way_count, "求数量");
		computeWay.put(compute_way_sum, "求和");
		computeWay.put(compute_way_percent, "求百分比");
		computeWay.put(compute_way_average, "求平均值");
		computeWay.put(compute_way_max, "求最大值");
		computeWay.put(compute_way_min, "求最小值");
		computeWay.put(compute_way_value, "求原值");
	}

	// 左右括号相关
	public static int left_parentheis_none = 0;
	public static int left_parentheis_yes = 1;

	public static int right_parentheis_none = 0;
	public static int right_parentheis_yes = 1;

	// 逗号替换
	public static String comma_substitute = "/,";
	/**
	 * Both separator strings are plain constants. How they are applied to condition text is
	 * decided by the code that reads them.
	 */
	public static String special_char = ";;55;;";

	// like使用的通配符
	public static String wildcard = "*";
	public static String one_char_wildcard = "?";

	// 字段的前缀
	public static String dimension_item_alias = "di";
	/**
	 * Prefixes for generated field aliases: dimension items use di and measures use measure.
	 */
	public static String measure_alias = "measure";

	// 无支撑
	public static String dimension_item_advanced_others = "nonenone";

	public static String result_substitute = "<result>";
	public static String dashboard_total_condition_prefix = "total_";

	public static String dashboard_condition_separator = "_matrix_dashboard_";
	// 统计表信息的 mode
	public final static int statistics_table_from_type_sys = 1;
	public final static int statistics_table_from_type_define = 2;

	/**
	 * Both this map and statistics_table_entity_type label code 2 with the same word, so the label
	 * alone does not show which map a value came from.
	 */
	public static LinkedHashMap<Integer, String> statistics_table_from_type = new LinkedHashMap<Integer, String>();
	static
	{
		statistics_table_from_type.put(statistics_table_from_type_sys, "系统表");
		statistics_table_from_type.put(statistics_table_from_type_define, "自定义");
	}
	// 统计表类型
	public final static int statistics_table_entity_type_basic = 1;
	public final static int statistics_table_entity_type_advance = 2;

	public static LinkedHashMap<Integer, String> statistics_table_entity_type = new LinkedHashMap<Integer, String>();
	static
	{
		statistics_table_entity_type.put(statistics_table_entity_type_basic, "普通表");
		statistics_table_entity_type.put(statistics_table_entity_type_advance, "自定义");
	}
	// 统计字段分类
	public static final LinkedHashMap<Integer, String> statistics_field_type = new LinkedHashMap<Integer, String>();
	static
	{
		statistics_field_type.put(variable_datatype_all, "任意");
		statistics_field_type.put(variable_datatype_number, "数字");
		statistics_field_type.put(variable_datatype_string, "字符串");
		statistics_field_type.put(variable_datatype_date, "日期");
	}

	/**
	 * A raw List of three fixed status ids. final fixes only the reference, so entries can still
	 * be added or removed at run time.
	 */
	public final static List system_process_status_ids=new ArrayList();
	static{
		//系统process状态标识
		system_process_status_ids.add("ec1ab183-bd67-4b0f-bd19-44304344c2fa");
		system_process_status_ids.add("ae39ac2b-77fa-44db-9fa5-bbcef00ad4a2");
		system_process_status_ids.add("ae39ac2b-77fa-44db-9fa5-bbcef00ad4c2");
	}
}
