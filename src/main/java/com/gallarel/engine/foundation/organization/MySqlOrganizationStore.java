/*
 * Supplies the MySQL-specific parts of the organization store on top of AbstractSPStore: a role
 * search that pages with LIMIT, and a user lookup that adds users of sub-departments.
 * queryRoleInfosPage builds one WHERE fragment from the id and name keys and uses it for both the
 * page query and the COUNT query. bindRoleFilter binds the same LIKE patterns to each, so the
 * placeholder order in the fragment and in the binder must stay in step. Column names, schema,
 * table and id type come from the inherited members.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.identity.BasicMFDep;
import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * mysql实现类
 *
 */
public class MySqlOrganizationStore extends AbstractSPStore {

	// Class logging variables
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	public MySqlOrganizationStore(){
		super();
	}
	
	/*
	 * Searches one page of roles whose id and/or name contain the given keys.
	 */
	public Page queryRoleInfosPage(String id, String name, String sortFilter, int start, int count, Connection conn)
	        throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("search roles by key id#" + id + ",name#" + name);
		}
		StringBuffer wherePart = new StringBuffer();
		// A key counts only when it has non-blank text. A null or whitespace-only key adds no
		// condition, and with both keys absent no WHERE is written at all.
		if (id != null && id.trim().length() != 0 || name != null && name.trim().length() != 0) {
			wherePart.append(" WHERE ");
		}

		if (id != null && id.trim().length() != 0) {
			wherePart.append(ROLEID);
			wherePart.append(" LIKE ? ");
		}
		if (name != null && name.trim().length() != 0) {
			if (id != null && id.trim().length() != 0) {
				wherePart.append(" AND ");
			}
			wherePart.append(ROLENAME);
			wherePart.append(" LIKE ? ");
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
			// sortFilter is appended verbatim, so it must carry its own ORDER BY keyword and
			// leading space.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(sortFilter);
			}
			// LIMIT takes an offset and then a row count, so start=20, count=10 returns rows 21 to
			// 30 of the filtered, sorted result.
			sql.append(" LIMIT " + start + " , " + count + "");
			stmt = conn.prepareStatement(sql.toString());
			if (MySqlOrganizationStore.sqlLog.isDebugEnabled()) {
				MySqlOrganizationStore.sqlLog.debug(sql.toString());
			}
			bindRoleFilter(stmt, id, name);
			rs = stmt.executeQuery();
			List roleList = new ArrayList();
			BasicMFRole role = null;
			while (rs.next()) {
				role = new BasicMFRole();
				int j = 0;
				// Column 1 is the id. It is read as an int and turned into decimal text when the
				// configured id type is numeric, and read as a string otherwise. Column 2 is
				// always the name.
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(new StringBuilder().append(rs.getInt(++j)).toString());
				} else {
					j += 1;
					role.setRoleId(rs.getString(j));
				}
				j += 1;
				role.setRoleName(rs.getString(j));
				roleList.add(role);
			}

			// The total counts every matching row, not just this page, using the same WHERE text
			// and bindings so the page can report the overall size.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ");
			sqlSize.append(getSchema() + ROLETABLE);
			if (wherePart != null) {
				sqlSize.append(wherePart.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (MySqlOrganizationStore.sqlLog.isDebugEnabled()) {
				MySqlOrganizationStore.sqlLog.debug(sqlSize.toString());
			}
			bindRoleFilter(stmtSize, id, name);
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(roleList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to search roles by key id#" + id + ",name#" + name, e);
			throw new MFFoundationException("Unable to search roles by key id#" + id + ",name#" + name);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
			}
		}
	}

	// Binds the LIKE patterns of the id and name filters placed in the WHERE part
	private static void bindRoleFilter(PreparedStatement stmt, String id, String name) throws SQLException {
		// Placeholders are numbered in the order the WHERE part appends them, id first, so with
		// only a name key the name pattern takes index 1. Keys are wrapped as %key% untrimmed and
		// match anywhere in the column.
		int index = 1;
		if (id != null && id.trim().length() != 0) {
			stmt.setString(index++, "%" + id + "%");
		}
		if (name != null && name.trim().length() != 0) {
			stmt.setString(index, "%" + name + "%");
		}
	}

	/**
	 * Returns the user ids of a department and, unless the id is "root", of each department
	 * getSubDepInfosOfDep lists under it. With sub-departments the ids are merged through a
	 * HashSet, so duplicates drop out and order follows the set. With none, the inherited list is
	 * returned as is.
	 */
	public List getUserIdsInDep(String depId, Connection conn) throws MFFoundationException {
		List subDeps = new ArrayList();
		if (!"root".equals(depId)) {
			subDeps = getSubDepInfosOfDep(depId, conn);
		}
		List userIds = super.getUserIdsInDep(depId, conn);
		if (subDeps.size() > 0) {
			Set allUserIds = new HashSet();
			allUserIds.addAll(userIds);
			Iterator iter = subDeps.iterator();
			while (iter.hasNext()) {
				BasicMFDep dep = (BasicMFDep) iter.next();
				List ids = super.getUserIdsInDep(dep.getDepId(), conn);
				allUserIds.addAll(ids);
			}
			userIds = new ArrayList();
			userIds.addAll(allUserIds);
			return userIds;
		} else {
			return userIds;
		}

	}
}
