/*
 * Returns one page of workflow rule rows from an Oracle database together with the total number of
 * matching rows. Three nested queries filter and sort the rows, number the sorted rows with
 * rownum, and keep a window of those numbers. A second COUNT(*) query with the same filter gives
 * the total, and both results go into a BasicPage. The caller's connection runs both statements
 * and is not closed here.
 */
package com.gallarel.engine.foundation.rule;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.Rule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleRuleStore extends AbstractRuleStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	public OracleRuleStore() {
		super();
	}

	public Page queryRules(String filter, String sortFilter, int start,
			int count, Connection conn) throws RuleException {
		if (log.isDebugEnabled()) {
			log.debug("Query rules. filter is:" + filter + " ,sortFilter is: "
					+ sortFilter + " ,start is:" + start + " ,count is:"
					+ count);
		}
		// start is a zero-based offset and count is the page size; both are rejected before any
		// SQL runs when out of range.
		if(start<0){
			throw new RuleException("start number must not < 0");
		}
		if(count<=0){
			throw new RuleException("count number must not <= 0");
		}
		List rules = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		Page page = null;
		try {
			StringBuffer userInfoSQL = new StringBuffer();
			StringBuffer whereFilter = new StringBuffer();

			userInfoSQL.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE FROM ");
			userInfoSQL.append(" ( ");
			// rownum is assigned as rows leave the innermost query, so numbering one level out,
			// after the sort, makes rnum follow the requested order; the alias lets the outer
			// query filter on it.
			userInfoSQL.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE,rownum rnum FROM ");
			userInfoSQL.append(" ( SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE FROM "
					+ getSchema() + "WF_TMPL_RULE ");
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" WHERE ");
				// filter is appended verbatim after WHERE, so it must be a bare SQL condition; the
				// count query reuses the same text.
				whereFilter.append(filter);
			}

			userInfoSQL.append(whereFilter);

			if (sortFilter != null && sortFilter.trim().length() != 0) {
				// The sort sits inside the innermost subquery so ordering happens before rownum is
				// assigned.
				userInfoSQL.append(sortFilter);
			}
			userInfoSQL.append(" ) ) ");
			// Filtering on rnum must happen in the outer query, because rownum cannot be tested
			// with a lower bound in the query that assigns it.
			userInfoSQL.append(" WHERE rnum > ? AND rnum <= ?  ");

			stmt = conn.prepareStatement(userInfoSQL.toString());
			int typeIndex = 0;
			// The lower bound is exclusive and the upper bound inclusive: start 20 and count 10
			// keep rnum 21 to 30.
			stmt.setInt(++typeIndex, start);
			stmt.setInt(++typeIndex, (start + count));
			rs = stmt.executeQuery();

			while (rs.next()) {
				Rule rule = new Rule();
				// Resets the index to read columns in SELECT-list order: id, name, description,
				// process id, type.
				typeIndex = 0;
				String ruleId = rs.getString(++typeIndex); // Rule id
				String ruleName = rs.getString(++typeIndex); // Rule name
				String ruleDesc = rs.getString(++typeIndex); // rule description
				String processId = rs.getString(++typeIndex); // processId
				int type = rs.getInt(++typeIndex); // Rule type

				rule.setId(ruleId);
				rule.setName(ruleName);
				rule.setDesc(ruleDesc);
				rule.setProcessId(processId);
				rule.setType(type);

				rules.add(rule);
			}

			StringBuffer sqlSize = new StringBuffer();
			// Counts every row matching the filter, without paging or sorting, so BasicPage can
			// report the total.
			sqlSize.append(" SELECT COUNT(*) FROM " + getSchema()
					+ "WF_TMPL_RULE ");
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			rsSize = stmtSize.executeQuery();
			rsSize.next();
			int totalSize = rsSize.getInt(1);

			page = new BasicPage(rules, start, count, totalSize);

		} catch (SQLException e) {
			e.printStackTrace();
			// SQL errors are logged with the query arguments and rethrown as unchecked
			// RuleException with the same arguments in its message.
			log.fatal("Unable to Query rules. filter is:" + filter
					+ " ,sortFilter is: " + sortFilter + " ,start is:" + start
					+ " ,count is:" + count, e);
			throw new RuleException("Unable to Query rules. filter is:" + filter
					+ " ,sortFilter is: " + sortFilter + " ,start is:" + start
					+ " ,count is:" + count);
		} finally {
			// Closes both result sets and both statements but leaves the connection with the
			// caller; a failure while closing is rethrown as RuleException.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuleException(e.getMessage());
			}
		}
		return page;
	}
}
