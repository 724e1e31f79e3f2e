/*
 * Supplies DB2 syntax for the SQL fragments: current timestamp for the current time, Date('…') and
 * TIMESTAMP('…') for literals, dec(…) for numbers and coalesce for null defaults. It overrides
 * each fragment builder of its parent except unequal, isNull and isNotNull, which are inherited.
 * Wildcards, CASE construction and the aggregate wrappers are built exactly as in the parent, but
 * they are separate copies, so a change to one does not reach the other.
 */
package com.gallarel.engine.statistics.sql;

import com.gallarel.engine.statistics.StatisticsVars;

import java.util.List;

/**
 * 说明：DB2的SQLFunction
 */
public class DB2SQLFunction extends AbstractSQLFunction {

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
		return "current timestamp";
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
		// Only the date text is passed, with no format pattern; for example, toDate("d") gives "
		// Date('d') ".
		sb.append(" Date('");
		sb.append(date);
		sb.append("') ");
		return sb.toString();
	}

	/**
	 * 说明：time格式为：yyyy-mm-dd hh:mm:ss、yyyy/mm/dd hh24:mm:ss或者yyyy-mm-dd hh24:mm:ss
	 * 
	 * @param time
	 * @return
	 */
	@Override
	public String toTime(String time) {
		StringBuffer sb = new StringBuffer();
		// For example, toTime("t") gives " TIMESTAMP('t') "; the text goes between the quotes
		// unchanged.
		sb.append(" TIMESTAMP('");
		sb.append(time);
		sb.append("') ");
		return sb.toString();
	}

	@Override
	public String toNumber(String number) {
		StringBuffer sb = new StringBuffer();
		// The number is quoted, so dec receives a string literal; for example, toNumber("12.5")
		// gives " dec('12.5') ".
		sb.append(" dec('");
		sb.append(number);
		sb.append("') ");
		return sb.toString();
	}

	/**
	 * 说明：
	 * 
	 * @param value1
	 * @param value2
	 * @return 参照模板：coalesce(value1,value2)
	 */
	@Override
	public String nvl(String value1, String value2) {
		return new StringBuilder("coalesce(").append(value1).append(",").append(value2).append(")").toString();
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
		// entries, and each result is single-quoted.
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
		// The expression is left unquoted, unlike toNumber, so a column can be converted.
		sb.append(" dec(");
		sb.append(numberVariable);
		sb.append(") ");
		return sb.toString();
	}

	@Override
	public String toTimeVariable(String timeVariable) {
		StringBuffer sb = new StringBuffer();
		// For example, toTimeVariable("t.created") gives " TIMESTAMP(t.created) ".
		sb.append(" TIMESTAMP(");
		sb.append(timeVariable);
		sb.append(") ");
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
