/*
 * Supplies Oracle syntax: sysdate for the current time, to_date with the mask 'yyyy-MM-dd
 * HH24:MI:SS' for date and time values, to_number with a fixed mask, and nvl for null defaults. It
 * overrides the same fragment builders as the DB2 version and inherits unequal, isNull and
 * isNotNull. Because toDate, toTime and toTimeVariable share one mask, all of them expect text in
 * that layout. The CASE and aggregate builders match the parent's output but are separate copies.
 */
package com.gallarel.engine.statistics.sql;

import com.gallarel.engine.statistics.StatisticsVars;

import java.util.List;

/**
 * 说明：Oracle的SQLFunction
 * 
 */
public class OracleSQLFunction extends AbstractSQLFunction {

	@Override
	public String getOneCharWildCard() {
		return "_";
	}

	@Override
	public String getWildCard() {
		return "%";
	}

	@Override
	public String getCurrentTime() {
		// No padding spaces here, unlike the parent's getdate() form.
		return "sysdate";
	}

	/**
	 * 说明：date格式为：yyyy-mm-dd或者yyyy/mm/dd或者yyyy-mm-dd（分割符号根据具体的数据库有所不同）
	 * 
	 * @param date
	 * @return
	 */
	@Override
	public String toDate(String date) {
		StringBuffer sb = new StringBuffer();
		// The same mask as toTime is used, so the text is read as yyyy-MM-dd followed by a time,
		// and HH24 means a 24-hour clock.
		sb.append(" to_date('");
		sb.append(date);
		sb.append("','yyyy-MM-dd HH24:MI:SS') ");
		return sb.toString();
	}

	/**
	 * 说明：time格式为：yyyy-mm-dd hh:mm:ss、yyyy/mm/dd hh24:mm:ss或者yyyy-mm-dd hh24:mm:ss，hh24代表24小时 （根据数据库而定）
	 * 
	 * @param time
	 * @return
	 */
	@Override
	public String toTime(String time) {
		StringBuffer sb = new StringBuffer();
		sb.append(" to_date('");
		sb.append(time);
		sb.append("','yyyy-MM-dd HH24:MI:SS') ");
		return sb.toString();
	}

	/**
	 * @param number
	 *            String
	 */
	@Override
	public String toNumber(String number) {
		StringBuffer sb = new StringBuffer();
		// The mask allows up to 13 integer digits and 2 decimals, with D as the decimal character;
		// for example, toNumber("12.5") gives " to_number('12.5','9999999999999D99') ".
		sb.append(" to_number('");
		sb.append(number);
		sb.append("','9999999999999D99') ");
		return sb.toString();
	}

	/**
	 * 说明：
	 * 
	 * @param value1
	 * @param value2
	 * @return 参照模板：nvl(value1,value2)
	 */
	@Override
	public String nvl(String value1, String value2) {
		// Oracle's own nvl is used in place of coalesce; for example, nvl("c.amount","0") gives
		// nvl(c.amount,0).
		return new StringBuilder("nvl(").append(value1).append(",").append(value2).append(")").toString();
	}

	/**
	 * 说明：通用的SQL case函数
	 * 
	 * @param condions
	 *            条件集合
	 * @param results
	 *            条件对应的结果值
	 * @return 参照模板：(CASE WHEN <condion1> THEN '<result1>' WHEN <condion2> THEN '<result2>' ELSE '<其他>' END) 即通过case when实现。
	 */
	@Override
	public String sqlcase(List<String> condions, List<String> results) {
		StringBuffer sb = new StringBuffer();
		sb.append(" (CASE");
		// The pairing is the same as in the parent: results needs at least condions.size()
		// entries, and extra results are ignored.
		for (int i = 0; i < condions.size(); i++) {
			sb.append(" WHEN ");
			sb.append(condions.get(i));
			sb.append(" THEN '");
			sb.append(results.get(i));
			sb.append("'");
		}
		sb.append(" ELSE '");
		sb.append(StatisticsVars.dimension_item_advanced_others);
		sb.append("' END) ");
		return sb.toString();
	}

	/**
	 * 说明：将value转换为avg。
	 * 
	 * @param value
	 * @return
	 */
	@Override
	public String average(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("avg(");
		sb.append(value);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 说明：将value转换为count。
	 * 
	 * @param value
	 * @return
	 */
	@Override
	public String count(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("count(");
		sb.append(value);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 说明：将value转换为sum。
	 * 
	 * @param value
	 * @return
	 */
	@Override
	public String sum(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("sum(");
		sb.append(value);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String toNumberVariable(String numberVariable) {
		StringBuffer sb = new StringBuffer();
		// The expression is left unquoted so that a column can be converted with the same mask as
		// toNumber.
		sb.append(" to_number(");
		sb.append(numberVariable);
		sb.append(",'9999999999999D99') ");
		return sb.toString();
	}

	@Override
	public String toTimeVariable(String timeVariable) {
		StringBuffer sb = new StringBuffer();
		// For example, toTimeVariable("t.created") gives " to_date(t.created,'yyyy-MM-dd
		// HH24:MI:SS') ".
		sb.append(" to_date(");
		sb.append(timeVariable);
		sb.append(",'yyyy-MM-dd HH24:MI:SS') ");
		return sb.toString();
	}

	/**
	 * 说明：获取最大值
	 * 
	 * @param value
	 * @return
	 */
	@Override
	public String max(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("max(");
		sb.append(value);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 说明：获取最小值
	 * 
	 * @param value
	 * @return
	 */
	@Override
	public String min(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("min(");
		sb.append(value);
		sb.append(")");
		return sb.toString();
	}

}
