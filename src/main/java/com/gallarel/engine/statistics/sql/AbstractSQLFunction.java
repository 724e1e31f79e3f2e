/*
 * Builds SQL text fragments for statistics queries: LIKE wildcards, the current time, and
 * conversions of date, time and number literals or expressions. It also builds null defaults, CASE
 * mappings, aggregates, and null or inequality tests. Each method only builds and returns a string
 * for the caller to splice into a larger statement, and no state is kept between calls. The
 * defaults follow the getdate() and convert(datetime,…,120) style, and only toDate and toTime look
 * up the configured database type, on each call. Subclasses override methods to supply another
 * database's syntax.
 */
package com.gallarel.engine.statistics.sql;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.statistics.StatisticsVars;

import java.util.List;

/**
 * 说明：SQLFunction的缺省实现
 */
public class AbstractSQLFunction implements SQLFunction {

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
		// The surrounding spaces, also used by most conversion fragments here, let the result be
		// concatenated between other tokens without adding separators.
		return " getdate() ";
	}

	/**
	 * 说明：date格式为：yyyy-mm-dd或者yyyy/mm/dd（分割符号根据具体的数据库有所不同）
	 * 
	 * @param date
	 * @return
	 */
	@Override
	public String toDate(String date) {
		StringBuffer sb = new StringBuffer();
		// The database type is looked up on every call rather than stored. DB2 and POINTBASE get
		// their own forms, and the remaining branches produce convert(datetime,'…',120); for
		// example, toDate("d") for an unlisted type gives " convert(datetime,'d',120) ".
		int rdbmsType = MFSystemProperties.getInstance().getRDBMSType().getValue();
		if (rdbmsType == RDBMSType.ORACLE_TYPE) {
			sb.append(" convert(datetime,'");
			sb.append(date);
			sb.append("',120) ");
		} else if (rdbmsType == RDBMSType.DB2_TYPE) {
			sb.append(" DateTime('");
			sb.append(date);
			sb.append("') ");
		} else if (rdbmsType == RDBMSType.POINTBASE_TYPE) {
			sb.append(" convert('");
			sb.append(date);
			sb.append("',DateTime) ");
		} else {
			sb.append(" convert(datetime,'");
			sb.append(date);
			sb.append("',120) ");
		}
		return sb.toString();
	}

	/**
	 * 说明：time格式为：yyyy-mm-dd hh:mm:ss、yyyy/mm/dd hh:mm:ss或者yyyy-mm-dd hh:mm:ss（根据数据库而定）
	 * 
	 * @param time
	 * @return
	 */
	@Override
	public String toTime(String time) {
		StringBuffer sb = new StringBuffer();
		int rdbmsType = MFSystemProperties.getInstance().getRDBMSType().getValue();
		if (rdbmsType == RDBMSType.ORACLE_TYPE) {
			sb.append(" convert(datetime,'");
			sb.append(time);
			sb.append("',120) ");
		} else if (rdbmsType == RDBMSType.DB2_TYPE) {
			sb.append(" DateTime('");
			sb.append(time);
			sb.append("') ");
		} else if (rdbmsType == RDBMSType.POINTBASE_TYPE) {
			sb.append(" convert('");
			sb.append(time);
			sb.append("',DateTime) ");
		} else {
			sb.append(" convert(datetime,'");
			sb.append(time);
			sb.append("',120) ");
		}
		return sb.toString();
	}

	@Override
	public String toNumber(String number) {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	@Override
	public String nvl(String value1, String value2) {

		// Both arguments are inserted as SQL text, not quoted; for example, nvl("c.amount", "0")
		// gives coalesce(c.amount,0).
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
		// Conditions and results are paired by index, so results needs at least as many entries as
		// condions or get(i) throws, and extra results are ignored. For example, condions [a>1]
		// and results [big] give " (CASE WHEN a>1 THEN 'big' ELSE '…' END) ", with the ELSE text
		// taken from StatisticsVars. With no conditions, only the ELSE branch remains.
		StringBuffer sb = new StringBuffer();
		sb.append(" (CASE");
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
		// Unlike a literal conversion, the argument is an expression such as a column, so it is
		// not wrapped in quotes.
		sb.append(" convert(");
		sb.append(numberVariable);
		sb.append(",FLOAT) ");
		return sb.toString();
	}

	@Override
	public String toTimeVariable(String timeVariable) {
		StringBuffer sb = new StringBuffer();
		// Style 120 reads the expression as yyyy-mm-dd hh:mi:ss; for example,
		// toTimeVariable("t.created") gives " convert(datetime,t.created,120) ".
		sb.append(" convert(datetime,");
		sb.append(timeVariable);
		sb.append(",120) ");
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

	@Override
	public String unequal() {
		return "!=";
	}

	@Override
	public String isNull() {
		return " is null "; 
	}

	@Override
	public String isNotNull() {
		return " is not null "; 
	}
}
