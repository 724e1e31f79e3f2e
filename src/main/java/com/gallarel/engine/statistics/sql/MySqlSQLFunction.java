package com.gallarel.engine.statistics.sql;

/**
 * 说明：MySQL/MariaDB的SQLFunction. Dates and numbers are converted with CAST; wildcards, aggregates
 * and sqlcase are the base text.
 */
public class MySqlSQLFunction extends AbstractSQLFunction {

	@Override
	public String getCurrentTime() {
		return " now() ";
	}

	/**
	 * 说明：date格式为：yyyy-mm-dd
	 */
	@Override
	public String toDate(String date) {
		StringBuffer sb = new StringBuffer();
		sb.append(" cast('");
		sb.append(date);
		sb.append("' as datetime) ");
		return sb.toString();
	}

	@Override
	public String toNumberVariable(String numberVariable) {
		StringBuffer sb = new StringBuffer();
		sb.append(" cast(");
		sb.append(numberVariable);
		sb.append(" as decimal(30,10)) ");
		return sb.toString();
	}

	@Override
	public String toTimeVariable(String timeVariable) {
		StringBuffer sb = new StringBuffer();
		sb.append(" cast(");
		sb.append(timeVariable);
		sb.append(" as datetime) ");
		return sb.toString();
	}
}
