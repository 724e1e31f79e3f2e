package com.gallarel.engine.statistics.sql;

import java.util.List;

/**
 * Builds database-specific SQL text. Methods ending in Variable wrap an unquoted expression;
 * toDate and toTime wrap a literal in single quotes.
 */
public interface SQLFunction {

	/**
	 * 说明：单字符通配符
	 * 
	 * @return '_'
	 * 
	 */
	String getOneCharWildCard();

	/**
	 * 说明：多字符通配符
	 * 
	 * @return '%'
	 * 
	 */
	String getWildCard();

	/**
	 * 说明：获取数据库当前时间
	 * 
	 */
	String getCurrentTime();

	String toDate(String date);

	String toTime(String time);

	String toTimeVariable(String timeVariable);

	String toNumber(String number);

	String toNumberVariable(String numberVariable);

	String nvl(String value1, String value2);

	String sqlcase(List<String> condions, List<String> results);

	String count(String value);

	String sum(String value);

	String average(String value);

	String max(String value);

	String min(String value);

	/**
	 * 说明：返回不等于的仲裁符号
	 * 
	 * @return !=
	 */
	String unequal();

	/**
	 * 说明：返回is null
	 * 
	 * @return is null
	 */
	String isNull();
	/**
	 * 说明：返回is not null
	 * 
	 * @return is not null
	 */
	String isNotNull();

}
