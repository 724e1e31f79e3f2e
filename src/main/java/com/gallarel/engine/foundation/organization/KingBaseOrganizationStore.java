/*
 * Pages through roles on KingBase with LIMIT and OFFSET, then counts all matching roles for the
 * page total. Optional id and name filters become LIKE conditions with wildcards on both sides,
 * joined by AND when both are given, and their values are the only bound parameters. A second
 * COUNT(*) query reuses the same WHERE text and values, and both results are wrapped in a
 * BasicPage with the requested start and count.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import static com.gallarel.engine.foundation.log.LogConstants.FLOWLOG;
import static com.gallarel.engine.foundation.log.LogConstants.SQLLOG;

public class KingBaseOrganizationStore extends AbstractSPStore {

	private static final Log log = LogFactory.getLog(FLOWLOG);

	private static final Log sqlLog = LogFactory.getLog(SQLLOG);

	@Override
	public Page queryRoleInfosPage(String id, String name, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("search roles by key id#" + id + ",name#" + name);
		}

		StringBuffer wherePart = new StringBuffer();
		// values bound to the LIKE placeholders of wherePart
		List whereParams = new ArrayList();
		// A blank id or name adds no condition; a name of "adm" alone gives WHERE <name column>
		// LIKE ? bound to %adm%.
		if ((id != null && id.trim().length() != 0)
				|| (name != null && name.trim().length() != 0)) {
			wherePart.append(" WHERE ");
		}
		if (id != null && id.trim().length() != 0) {
			wherePart.append(ROLEID);
			wherePart.append(" LIKE ? ");
			whereParams.add("%" + id + "%");
		}
		if (name != null && name.trim().length() != 0) {
			if (id != null && id.trim().length() != 0) {
				wherePart.append(" AND ");
			}
			wherePart.append(ROLENAME);
			wherePart.append(" LIKE ? ");
			whereParams.add("%" + name + "%");
		}
		String filter = wherePart.toString();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);
			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);

			String whereFilter = null;

			if (filter != null && filter.trim().length() != 0) {

				whereFilter = filter;

			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			// sortFilter is appended as raw SQL between the WHERE text and LIMIT, so it must be a
			// complete ORDER BY clause; without it the rows of a page follow whatever order the
			// database returns.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(sortFilter);
			}

			// start and count are written into the SQL text, not bound; OFFSET skips start rows,
			// so start 20 and count 10 return the 21st through 30th matching rows.
			sql.append(" LIMIT "+count+" OFFSET "+start);

		
			
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// Only the LIKE values are placeholders here, bound from index 1 in the order their
			// conditions were appended.
			for (int i = 0; i < whereParams.size(); i++) {
				stmt.setString(i + 1, (String) whereParams.get(i));
			}

			rs = stmt.executeQuery();

			List roleList = new java.util.ArrayList();
			BasicMFRole role = null;

			while (rs.next()) {
				role = new BasicMFRole();
				int j = 0;

				// A numeric role id column is read with getInt and converted to text, so
				// BasicMFRole always holds a String id.
				if (ROLEIDTYPE != null
						&& ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(String.valueOf(rs.getInt(++j)));
				} else {
					role.setRoleId(rs.getString(++j));
				}

				role.setRoleName(rs.getString(++j));

				roleList.add(role);
			}

			//计算符合条件的总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ");
			sqlSize.append(getSchema() + ROLETABLE);
			// The count query uses the same WHERE text and bindings but no sort or paging, so
			// totalSize covers every matching role.
			if(wherePart!=null){
				sqlSize.append(wherePart.toString());
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			for (int i = 0; i < whereParams.size(); i++) {
				stmtSize.setString(i + 1, (String) whereParams.get(i));
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			
			
			BasicPage page = new BasicPage(roleList,start,count,totalSize);
			return page;
			
			
		} catch (SQLException e) {

			log.fatal("Unable to search roles by key id#" + id + ",name#"
					+ name, e);
			throw new MFFoundationException(
					"Unable to search roles by key id#" + id + ",name#"
					+ name);

		} finally {
			// Errors while closing are swallowed; the connection belongs to the caller and stays
			// open.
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
				// do nothing
			}
		}

	}
}
