/*
 * Maps the engine's identity lookups onto a relational organization schema whose table and column
 * names come from configuration, not from the code. init copies every configured name, id type and
 * flag into protected fields once, from the constructor. Each query method then builds its SQL by
 * joining those names, prefixes tables through getSchema, binds values as integers or strings
 * according to the matching IDType, and reads columns back by position in the order it appended
 * them. Query methods borrow the caller's Connection and never close it; each one closes, in
 * finally, the statements and result sets it opened. Department subtrees and role paging use
 * Oracle-style CONNECT BY and ROWNUM syntax.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.identity.BasicMFDep;
import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.config.OrganizationTable;
import com.gallarel.engine.foundation.domain.BasicMFPotentialOwner;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements IdentityStore directly against the configured tables; it is public and non-final, so
 * it can be used as is or subclassed to override init or single queries.
 */
public class AbstractOrganizationStore implements IdentityStore {

	/**
	 * Two named loggers: log carries lookup traces and failures, sqlLog only the generated SQL
	 * text, so SQL tracing can be switched on separately.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	// configurable sql
	protected String USERTABLE;
	protected String USERROLETABLE;
	protected String USERDEPTABLE;
	protected String ROLETABLE;
	protected String DEPTABLE;

	/**
	 * Column names for the user table; the optional ones (org id, email, mobile, RTX) count as
	 * absent when null or blank, and queries then leave them out of both the SELECT and the
	 * read-back.
	 */
	protected String USERID;
	/**
	 * An IDType whose value is _NUMBER_TYPE makes user ids bind with setInt and read with getInt;
	 * null or any other value keeps them as strings. ROLEIDTYPE and DEPIDTYPE play the same part
	 * for role and department ids.
	 */
	protected IDType USERIDTYPE;
	protected String USERLOGONNAME;
	protected String USERPASSWORD;
	protected String USERNAME;
	protected String USERRTX;
	protected String USEREMAIL;
	protected String USERMOBILE;

	/**
	 * Columns of the user-role link table; the limit-dep column, when configured, ties a role
	 * assignment to one department.
	 */
	protected String USERROLEUSERID;
	protected String USERROLEROLEID;
	protected String USERROLEINDEX;
	protected String USERROLELIMITDEPID;
	/**
	 * Limit-dep value that marks an assignment as not tied to a department; the dep-and-role
	 * lookups query with it to find holders whose assignment is not tied to a department.
	 */
	protected String USERROLELIMITDEPIDDEFAULT;

	protected String USERDEPUSERID;
	protected String USERDEPDEPID;
	protected String USERDEPINDEX;

	protected String USERLEVEL;
	/**
	 * When configured, lookupUser excludes rows whose value in this column is 1.
	 */
	protected String USERISABSENT;

	/**
	 * Column holding a user's organization id; it is always read with DEPIDTYPE, so it is treated
	 * as a department-type id.
	 */
	protected String USERORGID;

	protected String ROLEID;
	protected IDType ROLEIDTYPE;
	protected String ROLENAME;
	protected boolean ROLEISTREEFLAG;
	protected String ROLEPARENTID;
	protected String ROLEPARENTIDDEFAULT;
	/**
	 * ROLETYPEVALUE names a column and ROLETYPEDEFAULT is a literal written straight into the SQL
	 * of the catalog queries, quoted only when ROLETYPETYPE is the string type.
	 */
	protected String ROLETYPEVALUE;
	protected String ROLETYPEDEFAULT;
	protected IDType ROLETYPETYPE;
	protected String ROLEINDEX;

	protected String DEPID;
	protected IDType DEPIDTYPE;
	protected String DEPNAME;
	/**
	 * When true, department ids carry their ancestry as prefixes, so the user-in-dep lookups match
	 * with LIKE 'id%' instead of walking the tree.
	 */
	protected boolean DEPIDISBYRULE;
	protected String DEPPARENTID;
	protected String DEPINDEX;
	/**
	 * Parent id value at which the upward walk in getParentDepIdOfDep stops recursing.
	 */
	protected String DEPPARENTIDDEFAULT;
	protected boolean isLdapUser;
	protected boolean isLdapRole;
	protected boolean isLdapDep;
	protected boolean isLdapUserRole;
	protected boolean isLdapUserDep;

	protected LDAPServerConfig ldapConfig;
	protected boolean isLdapEnable;

	/**
	 * Because the constructor calls init, a subclass override of init runs before the subclass's
	 * own field initializers.
	 */
	public AbstractOrganizationStore() {
		init();
	}

	/**
	 * Copies every configured table name, column name, id type and flag into the protected fields;
	 * all later SQL is built from those fields, so a subclass can change the mapping by overriding
	 * init or assigning fields after it runs.
	 */
	public void init() {
		// Reads one OrganizationTable snapshot; later configuration changes reach this store only
		// if init is called again.
		OrganizationTable organizationTable = MFSystemProperties.getInstance().getOrganizationTable();
		
		ldapConfig = organizationTable.getLdapServerConfig();
		isLdapEnable = organizationTable.isLdapEnable();
		
		USERTABLE = organizationTable.getUserTableName();
		isLdapUser = organizationTable.isUserLdap();
		USERROLETABLE = organizationTable.getUserRoleTableName();
		USERDEPTABLE = organizationTable.getUserDepTableName();
		ROLETABLE = organizationTable.getRoleTableName();
		DEPTABLE = organizationTable.getDepTableName();

		isLdapRole = organizationTable.isRoleLdap();
		isLdapDep = organizationTable.isDepLdap();
		isLdapUserRole = organizationTable.isUserRoleLdap();
		isLdapUserDep = organizationTable.isUserDepLdap();

		USERID = organizationTable.getUserIdColName();
		USERORGID = organizationTable.getUserOrgIdColName();
		USERIDTYPE = organizationTable.getUserIdType();
		USERLOGONNAME = organizationTable.getUserLogonNameColName();
		USERPASSWORD = organizationTable.getUserPasswordColName();
		USERNAME = organizationTable.getUserNameColName();
		USEREMAIL = organizationTable.getUserEmailColName();
		USERMOBILE = organizationTable.getUserMobileColName();
		USERRTX = organizationTable.getUserRTXNumberColName();

		USERROLEUSERID = organizationTable.getUserRoleUserIdColName();
		USERROLEROLEID = organizationTable.getUserRoleRoleIdColName();
		USERROLEINDEX = organizationTable.getUserRoleIndexColName();
		USERROLELIMITDEPID = organizationTable.getUserRoleLimitDepIdColName();
		USERROLELIMITDEPIDDEFAULT = organizationTable
				.getUserRoleLimitDepIdDefault();

		USERDEPUSERID = organizationTable.getUserDepUserIdColName();
		USERDEPDEPID = organizationTable.getUserDepDepIdColName();
		USERDEPINDEX = organizationTable.getUserDepIndexColName();

		ROLEID = organizationTable.getRoleIdColName();
		ROLEIDTYPE = organizationTable.getRoleIdType();
		ROLENAME = organizationTable.getRoleNameColName();
		ROLEISTREEFLAG = organizationTable.getRoleIsTreeFlag();
		ROLEPARENTID = organizationTable.getRoleParentIdColName();
		ROLEPARENTIDDEFAULT = organizationTable.getRoleParentIdDefault();
		ROLETYPEVALUE = organizationTable.getRoleTypeValueColName();
		ROLETYPEDEFAULT = organizationTable.getRoleTypeValueDefault();
		ROLETYPETYPE = organizationTable.getRoleTypeValueType();
		ROLEINDEX = organizationTable.getRoleIndexColName();

		DEPID = organizationTable.getDepIdColName();
		DEPIDTYPE = organizationTable.getDepIdType();
		DEPIDISBYRULE = organizationTable.getDepIdByRuleFlag();
		DEPNAME = organizationTable.getDepNameColName();
		DEPPARENTID = organizationTable.getDepParentIdColName();
		DEPINDEX = organizationTable.getDepIndexColName();
		DEPPARENTIDDEFAULT = organizationTable.getDepParentIdDefault();
		USERISABSENT = organizationTable.getUserIsAbsentColName();
	}

	protected String getSchema() {
		// Returns the configured schema followed by a dot, so "ORG" gives "ORG." and callers can
		// prepend it to any table name; a null or blank schema gives an empty prefix and table
		// names stay unqualified.
		String schema = MFSystemProperties.getInstance().getOrgSchema();
		if (schema != null && schema.trim().length() > 0) {
			return schema + ".";
		} else {
			return "";
		}
	}

	/**
	 * get user of #id, and transform to MFUser object
	 */
	public List lookupUsersByIdSet(Set userIds, Connection conn)
			throws MFFoundationException {
		// Builds one query that matches any of the ids and maps each row to a BasicMFUser; an
		// empty set returns at once, because a WHERE with no terms would be invalid SQL.
		if (userIds.size() == 0) {
			return new ArrayList();
		}
		if (log.isDebugEnabled()) {
			log.debug("get user of #" + userIds);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(USERID);
			sql.append(" , ");
			sql.append(USERNAME);
			// Optional columns are appended in a fixed order (org id, email, mobile, RTX), and the
			// read loop below must advance its column index in exactly the same order.
			if (USERORGID != null && USERORGID.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERORGID);
			}
			if (USEREMAIL != null && USEREMAIL.trim().length() > 0) {
				sql.append(", ");
				sql.append(USEREMAIL);
			}
			if (USERMOBILE != null && USERMOBILE.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERMOBILE);
			}
			if (USERRTX != null && USERRTX.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERRTX);
			}
			sql.append(" FROM ");
			sql.append(getSchema() + USERTABLE);
			sql.append(" WHERE ");
			// generate where condition
			StringBuffer wherePart = new StringBuffer();
			// One USERID = ? term per id, joined with OR; three ids give "USERID = ? OR USERID = ?
			// OR USERID = ?".
			for (int i = 0; i < userIds.size(); i++) {
				if (wherePart.length() > 0) {
					wherePart.append(" OR ");
				}
				wherePart.append(USERID);
				wherePart.append(" = ?");
			}
			sql.append(wherePart.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// All placeholders are alike, so binding in the set's iteration order is correct
			// whatever that order is; a non-numeric id under the number type throws
			// NumberFormatException, which the SQLException handler does not catch.
			int i = 1;
			for (Iterator iter = userIds.iterator(); iter.hasNext();) {
				String userId = (String) iter.next();
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(userId));
				} else {
					stmt.setString(i, userId);
				}
				i++;
			}

			// run sql
			rs = stmt.executeQuery();
			// transform to orgUsers ArrayList
			List userList = new ArrayList();

			BasicMFUser user = null;
			// Rows come back in database order and unknown ids produce no row, so the list can be
			// shorter than the set and is not aligned with it.
			while (rs.next()) {
				user = new BasicMFUser();
				// j counts columns from 1 by pre-increment; with org id and mobile configured but
				// not email, the org id is column 3 and the mobile number column 4.
				int j = 0;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					user.setUserId(String.valueOf(rs.getInt(++j)));
				} else {
					user.setUserId(rs.getString(++j));
				}

				user.setUserName(rs.getString(++j));
				// set organization id
				if (USERORGID != null && USERORGID.trim().length() > 0) {
					// The org id is read with the department id type; under the number type getInt
					// returns 0 for SQL NULL, so a missing org id becomes "0".
					if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
						int orgId = rs.getInt(++j);
						user.setOrgId(String.valueOf(orgId));
					} else {
						String orgId = rs.getString(++j);
						user.setOrgId(orgId);
					}
				}
				// set user email
				if (USEREMAIL != null && USEREMAIL.trim().length() > 0) {
					String email = rs.getString(++j);
					user.setEmail(email);
				}
				// set mobile number
				if (USERMOBILE != null && USERMOBILE.trim().length() > 0) {
					String mobile = rs.getString(++j);
					user.setMobileNumber(mobile);
				}
				// set rtx number
				if (USERRTX != null && USERRTX.trim().length() > 0) {
					String rtxNumber = rs.getString(++j);
					user.setRTXNumber(rtxNumber);
				}

				userList.add(user);
			}
			return userList;
		} catch (SQLException e) {
			// Failures are logged and rethrown as MFFoundationException, without the SQLException
			// attached as cause.
			e.printStackTrace();
			log.fatal("Unable to get users of userIds", e);
			throw new MFFoundationException("Unable to get users of userIds");
		} finally {
			try {
				// Close failures are only printed, so they cannot replace the result or the
				// exception from the try block.
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null without touching the database when no org id column is configured, and also
	 * when the user has no row.
	 */
	public String getOrgIdOfUser(String userId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get org id of user#" + userId);
		}
		if (CommonUtil.isNullOrEmpty(USERORGID)) {
			return null;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(USERORGID);
			sql.append(" FROM ");
			sql.append(getSchema() + USERTABLE);
			sql.append(" WHERE ");
			sql.append(USERID);
			sql.append("=? ");

			stmt = conn.prepareStatement(sql.toString());
			if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(userId));
			} else {
				stmt.setString(1, userId);
			}
			// run sql
			rs = stmt.executeQuery();
			String orgId = null;
			// If several rows match, the last one read wins.
			while (rs.next()) {
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					int value = rs.getInt(1);
					orgId = String.valueOf(value);
				} else {
					orgId = rs.getString(1);
				}
			}
			return orgId;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get org id of userId", e);
			throw new MFFoundationException("Unable to get org id of userId");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get recipient information by userId
	 */
	public List getPotentialOwnerInfosByIdList(List userIds, Connection conn)
			throws MFFoundationException {

		// Returns potential owners in the order of the input list, one slot per input id; an empty
		// list returns at once.
		if (userIds.size() == 0) {
			return new ArrayList();
		}
		if (log.isDebugEnabled()) {
			log.debug("get recipient info of #id list" + userIds);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(USERID);
			sql.append(" , ");
			sql.append(USERNAME);
			sql.append(" FROM ");
			sql.append(getSchema() + USERTABLE);
			sql.append(" WHERE ");

			// generate where condition
			StringBuffer wherePart = new StringBuffer();

			for (int i = 0; i < userIds.size(); i++) {
				if (wherePart.length() > 0) {
					wherePart.append(" OR ");
				}
				wherePart.append(USERID);
				wherePart.append(" = ?");
			}
			sql.append(wherePart.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 1;
			for (Iterator iter = userIds.iterator(); iter.hasNext();) {
				String userId = (String) iter.next();
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(userId));
				} else {
					stmt.setString(i, userId);
				}
				i++;
			}

			// run sql
			rs = stmt.executeQuery();

			// Rows are keyed by id so they can be re-sorted into the caller's order below;
			// duplicate rows for one id overwrite each other.
			HashMap recipients = new HashMap();
			while (rs.next()) {
				String id = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					id = String.valueOf(rs.getInt(1));
				} else {
					id = rs.getString(1);
				}

				String name = rs.getString(2);
				BasicMFPotentialOwner recipient = new BasicMFPotentialOwner();
				recipient.setId(id);
				recipient.setName(name);
				recipients.put(id, recipient);
			}

			List sortRecipients = new ArrayList();
			// An id with no matching row still gets a slot, holding null, so the output has the
			// input's size. Under the number type keys are read back through getInt, so an input
			// of "007" is stored as "7" and its slot stays null.
			for (Iterator iter = userIds.iterator(); iter.hasNext();) {
				String userId = (String) iter.next();
				BasicMFPotentialOwner recipient = (BasicMFPotentialOwner) recipients
						.get(userId);
				sortRecipients.add(recipient);
			}

			return sortRecipients;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get users of userIds", e);
			throw new MFFoundationException("Unable to get users of userIds");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns an id-to-name map; unlike the other user lookups, a SQL failure here yields an empty
	 * map instead of an exception.
	 */
	public HashMap getUserIdNameMapping(List userIds, Connection conn)
			throws MFFoundationException {
		if (userIds.size() == 0) {
			return new HashMap();
		}
		if (log.isDebugEnabled()) {
			log.debug("get user id and name mapping of #" + userIds);
		}
		// filter the MFALLUSER user id
		Set userIdSet = new HashSet();
		for (Iterator iter = userIds.iterator(); iter.hasNext();) {
			String userId = (String) iter.next();
			// MFALLUSER is dropped before querying, and the set also removes duplicate ids so each
			// is bound once.
			if (!"MFALLUSER".equals(userId)) {
				userIdSet.add(userId);
			}
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(USERID);
			sql.append(" , ");
			sql.append(USERNAME);
			sql.append(" FROM ");
			sql.append(getSchema() + USERTABLE);
			// If every input id was MFALLUSER, no WHERE is written and the query returns the
			// id-name pair of every user in the table.
			if (userIdSet.size() > 0) {
				sql.append(" WHERE ");
			}
			// generate where condition
			StringBuffer wherePart = new StringBuffer();
			for (int i = 0; i < userIdSet.size(); i++) {
				if (wherePart.length() > 0) {
					wherePart.append(" OR ");
				}
				wherePart.append(USERID);
				wherePart.append(" = ?");
			}
			sql.append(wherePart.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 1;
			for (Iterator iter = userIdSet.iterator(); iter.hasNext();) {
				String userId = (String) iter.next();
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(userId));
				} else {
					stmt.setString(i, userId);
				}
				i++;
			}

			// run sql
			rs = stmt.executeQuery();

			HashMap mapping = new HashMap();

			while (rs.next()) {
				String id = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					id = String.valueOf(rs.getInt(1));
				} else {
					id = rs.getString(1);
				}

				String name = rs.getString(2);

				// Keys are ids as read back, so under the number type an input of "007" appears as
				// the key "7".
				mapping.put(id, name);
			}

			return mapping;
		} catch (SQLException e) {
			log.fatal("Unable to get users of userIds", e);
			return new HashMap();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get mapping of depIds and depNames
	 * 
	 * @param depIds
	 *            List
	 * @param conn
	 *            Connection
	 * @return HashMap
	 */
	public HashMap getDepIdNameMapping(List depIds, Connection conn)
			throws MFFoundationException {
		// Returns an empty map for no ids, when no department table is configured, and on SQL
		// failure (see the catch), so callers cannot tell these apart from ids that match nothing.
		if (depIds.size() == 0) {
			return new HashMap();
		}

		if (DEPTABLE == null || DEPTABLE.trim().length() == 0) {
			return new HashMap();
		}

		if (log.isDebugEnabled()) {
			log.debug("get dep id and name mapping of #" + depIds);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(DEPID);
			sql.append(" , ");
			sql.append(DEPNAME);
			sql.append(" FROM ");
			sql.append(getSchema() + DEPTABLE);
			if (depIds.size() > 0) {
				sql.append(" WHERE ");
			}
			// generate where condition
			StringBuffer wherePart = new StringBuffer();

			for (int i = 0; i < depIds.size(); i++) {
				if (wherePart.length() > 0) {
					wherePart.append(" OR ");
				}
				wherePart.append(DEPID);
				wherePart.append(" = ?");
			}
			sql.append(wherePart.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 1;
			for (Iterator iter = depIds.iterator(); iter.hasNext();) {
				String depId = (String) iter.next();
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(depId));
				} else {
					stmt.setString(i, depId);
				}
				i++;
			}

			// run sql
			rs = stmt.executeQuery();

			HashMap mapping = new HashMap();
			while (rs.next()) {
				// Ids are normalized through the department id type, so keys match the caller's
				// strings only when those are already in that form.
				String id = null;
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					id = String.valueOf(rs.getInt(1));
				} else {
					id = rs.getString(1);
				}
				String name = rs.getString(2);

				mapping.put(id, name);
			}
			return mapping;
		} catch (SQLException e) {
			log.fatal("Unable to get deps of depIds", e);
			return new HashMap();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * get mapping of roleIds and roleNames
	 * 
	 * @param roleIds
	 *            List
	 * @param conn
	 *            Connection
	 * @return HashMap
	 */
	public HashMap getRoleIdNameMapping(List roleIds, Connection conn)
			throws MFFoundationException {
		// Same shape as getDepIdNameMapping for roles, except that a SQL failure is rethrown as
		// MFFoundationException instead of producing an empty map.
		if (roleIds.size() == 0) {
			return new HashMap();
		}

		if (ROLETABLE == null || ROLETABLE.trim().length() == 0) {
			return new HashMap();
		}

		if (log.isDebugEnabled()) {
			log.debug("get role id and name mapping of #" + roleIds);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);
			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);
			if (roleIds.size() > 0) {
				sql.append(" WHERE ");
			}
			// generate where condition
			StringBuffer wherePart = new StringBuffer();

			for (int i = 0; i < roleIds.size(); i++) {
				if (wherePart.length() > 0) {
					wherePart.append(" OR ");
				}
				wherePart.append(ROLEID);
				wherePart.append(" = ?");
			}
			sql.append(wherePart.toString());
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 1;
			for (Iterator iter = roleIds.iterator(); iter.hasNext();) {
				String depId = (String) iter.next();
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(depId));
				} else {
					stmt.setString(i, depId);
				}
				i++;
			}

			// run sql
			rs = stmt.executeQuery();

			HashMap mapping = new HashMap();

			while (rs.next()) {
				String id = null;
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					id = String.valueOf(rs.getInt(1));
				} else {
					id = rs.getString(1);
				}
				String name = rs.getString(2);

				mapping.put(id, name);
			}
			return mapping;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get roles of roleIds", e);
			throw new MFFoundationException("Unable to get roles of roleIds");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public List getSubDepInfosOfDep(String depId, Connection conn)
			throws MFFoundationException {

		// Lists the direct children of depId, ordered by DEPINDEX when that column is configured
		// and in database order otherwise.
		if (log.isDebugEnabled()) {
			log
					.debug("get all sub dep infos by current depId id#"
							+ depId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List subDeps = new ArrayList();
		try {
			// generate sql

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(DEPID);
			sql.append(", ");
			sql.append(DEPNAME);

			sql.append(" FROM ");
			sql.append(getSchema() + DEPTABLE);
			sql.append(" WHERE ");
			sql.append(DEPPARENTID);
			sql.append(" = ?");

			if (DEPINDEX != null && DEPINDEX.trim().length() > 0) {
				sql.append(" ORDER BY ");
				sql.append(DEPINDEX);
				sql.append(" ASC ");
			}
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// set depId
			if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(depId));
			} else {
				stmt.setString(1, depId);
			}
			rs = stmt.executeQuery();

			BasicMFDep dep = null;
			while (rs.next()) {

				dep = new BasicMFDep();
				int i = 0;
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					dep.setDepId(String.valueOf(rs.getInt(++i)));
				} else {
					dep.setDepId(rs.getString(++i));
				}

				dep.setDepName(rs.getString(++i));
				// The parent id is taken from the argument rather than read from the row, since
				// every row matched DEPPARENTID = depId.
				dep.setParentId(depId);
				subDeps.add(dep);
			}
			return subDeps;
		} catch (SQLException e) {
			log.fatal("Unable to get user of #" + USERID, e);
			throw new MFFoundationException("Unable to get user of #" + USERID);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns a new list holding the given ids followed by every ancestor found by
	 * getParentDepIdOfDep; the input list itself is not modified.
	 */
	public List getTotalDepIds(List depIds, String orgId, Connection conn)
			throws MFFoundationException {
		List totalDepIds = new ArrayList();
		totalDepIds.addAll(depIds);
		// Skipping the walk for an empty list avoids building a WHERE with no terms.
		if (depIds.size() > 0) {
			getParentDepIdOfDep(depIds, totalDepIds, orgId, conn);
		}
		return totalDepIds;
	}

	/**
	 * Walks up the tree one level per call: finds the parents of all depIds in one query, adds new
	 * parents to totalDepIds, and recurses on those that are neither DEPPARENTIDDEFAULT nor orgId.
	 * Example: from [D3] with D3→D2→D1→ROOT, the calls query [D3], [D2], [D1] and totalDepIds ends
	 * as [D3, D2, D1, ROOT]; with orgId D1 it ends as [D3, D2, D1].
	 */
	private void getParentDepIdOfDep(List depIds, List totalDepIds,
			String orgId, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(DEPPARENTID);
			sql.append(" FROM ");
			sql.append(getSchema() + DEPTABLE);
			sql.append(" WHERE ");

			// Terms are joined by OR after every id but the last, so two ids give "DEPID = ? OR
			// DEPID = ?".
			for (int i = 0; i < depIds.size(); i++) {
				sql.append(DEPID);
				sql.append(" = ?");
				if (i < depIds.size() - 1) {
					sql.append(" OR ");
				}
			}

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());

			for (int i = 0; i < depIds.size(); i++) {
				String depId = (String) depIds.get(i);
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i + 1, Integer.valueOf(depId));
				} else {
					stmt.setString(i + 1, depId);
				}
			}
			rs = stmt.executeQuery();
			String parentDepId = null;
			List depIds2 = new ArrayList();
			while (rs.next()) {
				int i = 0;
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					parentDepId = String.valueOf(rs.getInt(++i));
				} else {
					parentDepId = rs.getString(++i);
				}

				// The parent is recorded even when it is the root marker or orgId; only further
				// recursion stops there. Under the number type a NULL parent is read as 0 and
				// recorded as "0".
				if (!totalDepIds.contains(parentDepId)) {
					totalDepIds.add(parentDepId);
				}
				// depIds2 holds each parent to visit next only once, so siblings that share a
				// parent cost one lookup; recursion ends when a level yields no such parent.
				if (parentDepId != null
						&& !parentDepId.equals(DEPPARENTIDDEFAULT)
						&& !parentDepId.equals(orgId)
						&& !depIds2.contains(parentDepId)) {
					depIds2.add(parentDepId);
				}

			}
			if (depIds2.size() > 0) {
				getParentDepIdOfDep(depIds2, totalDepIds, orgId, conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get parent dep ids of #" + depIds, e);
			throw new MFFoundationException(
					"Unable to get parent dep ids of #" + depIds);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get the parent dep id of dep
	 * 
	 * @param depId
	 *            id of current dep
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return String
	 */
	public String getParentDepIdOfDep(String depId, Connection conn)
			throws MFFoundationException {
		// Single-level form of the walk: returns the parent of depId, the last row's value if
		// several match, or null when the department is not found.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(DEPPARENTID);
			sql.append(" FROM ");
			sql.append(getSchema() + DEPTABLE);
			sql.append(" WHERE ");
			sql.append(DEPID);
			sql.append(" = ?");

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// set depId
			if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(depId));
			} else {
				stmt.setString(1, depId);
			}
			rs = stmt.executeQuery();
			String parentDepId = null;
			while (rs.next()) {
				int i = 0;
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					parentDepId = String.valueOf(rs.getInt(++i));
				} else {
					parentDepId = rs.getString(++i);
				}
			}
			return parentDepId;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get parent dep id of #" + depId, e);
			throw new MFFoundationException("Unable to get parent dep id of #"
					+ depId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get all sub role catalog info of role catalog
	 * 
	 * @param roleCatalogId
	 *            id of current role catalog
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getSubRoleCatalogInfosOfRoleCatalog(String roleCatalogId,
			Connection conn) throws MFFoundationException {

		// Returns children of roleCatalogId whose type column equals ROLETYPEDEFAULT;
		// getSubRoleInfosOfRoleCatalog runs the same query with <> to get the other children.
		if (log.isDebugEnabled()) {
			log
					.debug("get all sub role catalog infos by current role catalog id#"
							+ roleCatalogId);
		}
		// check role table configration
		if (ROLEPARENTID == null || ROLEPARENTID.trim().length() == 0) {
			// Without a parent column the hierarchy cannot be queried, so this fails with
			// MFFoundationException before any SQL is built.
			log.error("invalid role parent id column configration");
			throw new MFFoundationException(
					"invalid role parent id column configration");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List subRoleCatalogs = new ArrayList();
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);

			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);
			sql.append(" WHERE ");
			sql.append(ROLEPARENTID);
			sql.append(" = ?");
			sql.append(" AND ");
			sql.append(ROLETYPEVALUE);
			sql.append("=");
			// The type value is written into the SQL text, not bound: with the string type and a
			// default of X the clause reads TYPE='X', otherwise TYPE=X, so a null ROLETYPETYPE
			// also gives the unquoted form.
			if (ROLETYPETYPE != null && ROLETYPETYPE.getValue() == IDType._STRING_TYPE) {
				sql.append("'");
			}
			sql.append(ROLETYPEDEFAULT);
			if (ROLETYPETYPE != null && ROLETYPETYPE.getValue() == IDType._STRING_TYPE) {
				sql.append("' ");
			}
			if (ROLEINDEX != null && ROLEINDEX.trim().length() > 0) {
				sql.append(" ORDER BY ");
				sql.append(ROLEINDEX);
				sql.append(" ASC ");
			}
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// The catalog id is bound with the role id type because it is compared with the role
			// table's parent column.
			if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(roleCatalogId));
			} else {
				stmt.setString(1, roleCatalogId);
			}

			rs = stmt.executeQuery();

			BasicMFRole role = null;
			while (rs.next()) {

				role = new BasicMFRole();
				int i = 0;
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(String.valueOf(rs.getInt(++i)));
				} else {
					role.setRoleId(rs.getString(++i));
				}

				// Only id and name are filled; the parent and type columns serve as filters and
				// are not copied into the role.
				role.setRoleName(rs.getString(++i));
				subRoleCatalogs.add(role);
			}
			return subRoleCatalogs;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to get all sub role catalog infos by current role catalog id#"
									+ roleCatalogId, e);
			throw new MFFoundationException(
					"Unable to get all sub role catalog infos by current role catalog id#"
							+ roleCatalogId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get all sub role info of role catalog
	 * 
	 * @param roleCatalogId
	 *            id of current role catalog
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getSubRoleInfosOfRoleCatalog(String roleCatalogId,
			Connection conn) throws MFFoundationException {

		// Same as getSubRoleCatalogInfosOfRoleCatalog with the type test negated, so the two calls
		// split a catalog's children by whether their type equals ROLETYPEDEFAULT; rows whose type
		// is NULL match neither.
		if (log.isDebugEnabled()) {
			log
					.debug("get all sub role infos by current role catalog id#"
							+ roleCatalogId);
		}
		// check role table configration
		if (ROLEPARENTID == null || ROLEPARENTID.trim().length() == 0) {
			log.error("invalid role parent id column configration");
			throw new MFFoundationException(
					"invalid role parent id column configration");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List subRoleCatalogs = new ArrayList();
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);

			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);
			sql.append(" WHERE ");
			sql.append(ROLEPARENTID);
			sql.append(" = ?");
			sql.append(" AND ");
			sql.append(ROLETYPEVALUE);
			sql.append("<>");
			if (ROLETYPETYPE != null && ROLETYPETYPE.getValue() == IDType._STRING_TYPE) {
				sql.append("'");
			}
			sql.append(ROLETYPEDEFAULT);
			if (ROLETYPETYPE != null && ROLETYPETYPE.getValue() == IDType._STRING_TYPE) {
				sql.append("' ");
			}
			if (ROLEINDEX != null && ROLEINDEX.trim().length() > 0) {
				sql.append(" ORDER BY ");
				sql.append(ROLEINDEX);
				sql.append(" ASC ");
			}
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(roleCatalogId));
			} else {
				stmt.setString(1, roleCatalogId);
			}
			rs = stmt.executeQuery();

			BasicMFRole role = null;
			while (rs.next()) {

				role = new BasicMFRole();
				int i = 0;
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(String.valueOf(rs.getInt(++i)));
				} else {
					role.setRoleId(rs.getString(++i));
				}

				role.setRoleName(rs.getString(++i));
				subRoleCatalogs.add(role);
			}
			return subRoleCatalogs;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to get all sub role catalog infos by current role catalog id#"
									+ roleCatalogId, e);
			throw new MFFoundationException(
					"Unable to get all sub role catalog infos by current role catalog id#"
							+ roleCatalogId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get all roles
	 * 
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getAllRoleInfos(Connection conn) throws MFFoundationException {
		// Loads every role sorted by ROLEID, so the order is numeric or lexical according to that
		// column's database type.
		if (log.isDebugEnabled()) {
			log.debug("get all roles been called");
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);
			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);
			sql.append(" ORDER BY ");
			sql.append(ROLEID);
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// run sql
			rs = stmt.executeQuery();
			// transform to roleList ArrayList
			List roleList = new ArrayList();

			BasicMFRole role = null;
			while (rs.next()) {

				role = new BasicMFRole();
				int j = 0;
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(String.valueOf(rs.getInt(++j)));
				} else {
					role.setRoleId(rs.getString(++j));
				}

				role.setRoleName(rs.getString(++j));

				roleList.add(role);
			}
			return roleList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get all roles", e);
			throw new MFFoundationException("Unable to get all roles");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get userIds with role of #titleId
	 * 
	 * @param titleId
	 *            String
	 * @param limitDepId
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	public List getUserIdsWithRole(String titleId, String limitDepId,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get use ids of title #" + titleId + ", limitDepId #"
					+ limitDepId);
		}
		List userIds = new ArrayList();
		// A null or blank role id returns an empty list without a query.
		if (titleId == null || titleId.trim().length() == 0) {
			return userIds;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append(USERROLEUSERID);
			sql.append(" FROM ");
			sql.append(getSchema() + USERROLETABLE);
			sql.append(" WHERE ");

			// generate where condition
			sql.append(USERROLEROLEID);
			sql.append(" = ?");
			// if limitDepId is given and the column is configured
			if (limitDepId != null && limitDepId.trim().length() > 0
					&& USERROLELIMITDEPID != null
					&& USERROLELIMITDEPID.trim().length() > 0) {
				// The department restriction is added only when a limitDepId is passed and the
				// limit column is configured; otherwise every holder of the role is returned,
				// whatever department the assignment names.
				sql.append(" AND ");
				sql.append(USERROLELIMITDEPID);
				sql.append(" = ? ");
			}

			if (USERROLEINDEX != null && USERROLEINDEX.trim().length() > 0) {
				sql.append(" ORDER BY ");
				sql.append(USERROLEINDEX);
				sql.append(" ASC ");
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// set the parameter of titleId
			if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(titleId));
			} else {
				stmt.setString(1, titleId);
			}

			// set the parameter of limitDepId
			if (limitDepId != null && limitDepId.trim().length() > 0
					&& USERROLELIMITDEPID != null
					&& USERROLELIMITDEPID.trim().length() > 0) {
				// limitDepId becomes parameter 2 under exactly the test that added its placeholder
				// above; the two tests must stay identical or the bindings will not match the SQL.
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(2, Integer.valueOf(limitDepId));
				} else {
					stmt.setString(2, limitDepId);
				}
			}

			// run sql
			rs = stmt.executeQuery();

			// Ids keep the USERROLEINDEX order when that column is configured; a user assigned the
			// role in several rows appears once per row.
			while (rs.next()) {
				String userId = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(1));
				} else {
					userId = rs.getString(1);
				}

				userIds.add(userId);
			}
			if (log.isDebugEnabled()) {
				log.debug("the result of users of role is:" + userIds);
			}
			return userIds;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("get use ids of role #" + titleId + ", limitDepId #"
					+ limitDepId, e);
			throw new MFFoundationException("get use ids of role #" + titleId
					+ ", limitDepId #" + limitDepId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get user of #logonName
	 * 
	 * @param logonName
	 *            String
	 * @param conn
	 *            Connection
	 * @return MFUser
	 */
	public MFUser lookupUser(String logonName, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get user been called, logonName#" + logonName);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");
			sql.append(USERID);
			sql.append(", ");
			sql.append(USERNAME);
			sql.append(", ");
			sql.append(USERPASSWORD);
			if (USERORGID != null && USERORGID.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERORGID);
			}
			if (USEREMAIL != null && USEREMAIL.trim().length() > 0) {
				sql.append(", ");
				sql.append(USEREMAIL);
			}
			if (USERMOBILE != null && USERMOBILE.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERMOBILE);
			}
			if (USERRTX != null && USERRTX.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERRTX);
			}
			sql.append(" FROM ");
			sql.append(getSchema() + USERTABLE);
			sql.append(" WHERE ");
			// set the logon name
			sql.append(USERLOGONNAME);
			sql.append(" = ? ");

			// When an absent column is configured, rows flagged 1 are excluded, so an absent user
			// cannot be found by logon name.
			if (USERISABSENT != null && USERISABSENT.trim().length() > 0) {
				sql.append(" AND ");
				sql.append(USERISABSENT);
				sql.append(" <> 1 ");
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// The logon name is always bound as a string, whatever the user id type.
			stmt.setString(1, logonName);
			// run sql
			rs = stmt.executeQuery();
			BasicMFUser user = null;
			// Each row replaces the previous user, so if several rows share the logon name the
			// last one read is returned.
			while (rs.next()) {
				user = new BasicMFUser();
				int i = 0;
				String userId = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(++i));
				} else {
					userId = rs.getString(++i);
				}

				String name = rs.getString(++i);
				String password = rs.getString(++i);

				// set organization id
				if (USERORGID != null && USERORGID.trim().length() > 0) {
					String orgId = null;
					if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
						orgId = String.valueOf(rs.getInt(++i));
					} else {
						orgId = rs.getString(++i);
					}
					user.setOrgId(orgId);
				}
				// set user email
				if (USEREMAIL != null && USEREMAIL.trim().length() > 0) {

					String email = rs.getString(++i);
					user.setEmail(email);
				}
				// set mobile number
				if (USERMOBILE != null && USERMOBILE.trim().length() > 0) {

					String mobile = rs.getString(++i);
					user.setMobileNumber(mobile);
				}
				// set rtx number
				if (USERRTX != null && USERRTX.trim().length() > 0) {
					String rtxNumber = rs.getString(++i);
					user.setRTXNumber(rtxNumber);
				}
				// Id, name and password were read first into locals and are only set here; the
				// read order, not the set order, must follow the SELECT.
				user.setUserId(userId);
				user.setUserName(name);
				user.setPassword(password);
			}

			// No matching row is reported as MFFoundationException, so callers never receive null.
			if (user == null) {
				log.info("current user doesn't exist!");
				throw new MFFoundationException(
						"the user doesn't exist, user logon name#" + logonName);
			}
			return user;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("Unable to get user", e);
			throw new MFFoundationException("Unable to get user");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get users meeting order filter
	 * 
	 * @param orderFilter
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	public List queryUsers(String orderFilter, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled())
			log.debug("query users been called, orderFilter#" + orderFilter);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");
			sql.append(USERID);
			sql.append(", ");
			sql.append(USERNAME);
			sql.append(", ");
			sql.append(USERPASSWORD);
			if (USERORGID != null && USERORGID.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERORGID);
			}
			if (USEREMAIL != null && USEREMAIL.trim().length() > 0) {
				sql.append(", ");
				sql.append(USEREMAIL);
			}
			if (USERMOBILE != null && USERMOBILE.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERMOBILE);
			}
			if (USERRTX != null && USERRTX.trim().length() > 0) {
				sql.append(", ");
				sql.append(USERRTX);
			}
			sql.append(" FROM ");
			sql.append(getSchema() + USERTABLE);
			// orderFilter is appended verbatim after WHERE and therefore must be a complete SQL
			// condition; null or blank returns every user.
			if (orderFilter != null && orderFilter.trim().length() > 0) {
				sql.append(" WHERE ");
				sql.append(orderFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// run sql
			rs = stmt.executeQuery();
			// transform to orgUsers ArrayList
			List users = new ArrayList();
			BasicMFUser user = null;
			// Reads columns in the same order as lookupUser but returns every matching row,
			// password included, in database order.
			while (rs.next()) {
				user = new BasicMFUser();

				int i = 0;
				String userId = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(++i));
				} else {
					userId = rs.getString(++i);
				}

				String name = rs.getString(++i);
				String password = rs.getString(++i);
				// set organization id
				if (USERORGID != null && USERORGID.trim().length() > 0) {
					String orgId = null;
					if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
						orgId = String.valueOf(rs.getInt(++i));
					} else {
						orgId = rs.getString(++i);
					}
					user.setOrgId(orgId);
				}
				// set user email
				if (USEREMAIL != null && USEREMAIL.trim().length() > 0) {
					String email = rs.getString(++i);
					user.setEmail(email);
				}
				// set mobile number
				if (USERMOBILE != null && USERMOBILE.trim().length() > 0) {
					String mobile = rs.getString(++i);
					user.setMobileNumber(mobile);
				}
				// set rtx number
				if (USERRTX != null && USERRTX.trim().length() > 0) {
					String rtxNumber = rs.getString(++i);
					user.setRTXNumber(rtxNumber);
				}

				user.setUserId(userId);
				user.setUserName(name);
				user.setPassword(password);
				users.add(user);
			}
			return users;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("Unable to query users been called, orderFilter#"
					+ orderFilter, e);
			throw new MFFoundationException(
					"Unable to query users been called, orderFilter#"
							+ orderFilter);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get roleIds of user #userId
	 * 
	 * @param userId
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	public List getRoleInfosOfUser(String userId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get role ids of user " + userId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(USERROLEROLEID);
			// The limit column is selected only when configured, so column 2 exists exactly when
			// the else branch below reads it.
			if (USERROLELIMITDEPID != null
					&& USERROLELIMITDEPID.trim().length() > 0) {
				sql.append(",");
				sql.append(USERROLELIMITDEPID);
			}
			sql.append(" FROM ");
			sql.append(getSchema() + USERROLETABLE);
			sql.append(" WHERE ");
			sql.append(USERROLEUSERID);
			sql.append(" = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				// Integer.parseInt throws NumberFormatException for a non-numeric id, which is not
				// caught as SQLException.
				stmt.setInt(1, Integer.parseInt(userId));
			} else {
				stmt.setString(1, userId);
			}
			// run sql
			rs = stmt.executeQuery();
			List titles = new ArrayList();
			StringBuffer str = new StringBuffer();
			while (rs.next()) {
				BasicMFRole role = new BasicMFRole();
				// get role id
				String title = rs.getString(1);
				// The earlier string read into title is replaced here by the read that matches the
				// role id type.
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					title = String.valueOf(rs.getInt(1));
				} else {
					title = rs.getString(1);
				}
				role.setRoleId(title);
				if (USERROLELIMITDEPID == null
						|| USERROLELIMITDEPID.trim().length() == 0) {
					// Without a limit column every assignment counts as unlimited.
					role.setUnLimitedFlag(true);
				} else {
					// get limited dep id
					String limitedDepId = null;
					if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
						limitedDepId = String.valueOf(rs.getInt(2));
					} else {
						limitedDepId = rs.getString(2);
					}
					role.setLimitDepId(limitedDepId);
					// An assignment is unlimited when CommonUtil.isNullOrEmpty reports no default
					// marker or its limit dep equals the marker; with marker M, a row limited to
					// D7 stays limited and one limited to M is unlimited. The limit dep id is
					// stored in both cases.
					if (CommonUtil.isNullOrEmpty(USERROLELIMITDEPIDDEFAULT)
							|| USERROLELIMITDEPIDDEFAULT.equals(limitedDepId)) {
						role.setUnLimitedFlag(true);
					}
				}
				str.append("title:" + title + ",limitedDepId:"
						+ role.getLimitDepId() + ";");
				titles.add(role);
			}
			if (titles.size() == 0) {
				log.debug("the role ids of user is:" + "[]");
			} else {
				log.debug("the role ids of user is:" + titles);
			}
			return titles;

		} catch (SQLException e) {
			log.fatal("Unable to get titles of user " + userId, e);
			throw new MFFoundationException("Unable to get titles of user "
					+ userId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get dep ids of user #userId
	 * 
	 * @param userId
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	public List getDepIdsOfUser(String userId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get organizations of user " + userId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			// Returns one department id per link row for the user, in database order; a user with
			// no rows gets an empty list.
			sql.append(" SELECT ");
			sql.append(USERDEPDEPID);
			sql.append(" FROM ");
			sql.append(getSchema() + USERDEPTABLE);
			sql.append(" WHERE ");
			sql.append(USERDEPUSERID);
			sql.append(" = ? ");
			sqlLog.debug("the sql of getDepIds of user is:" + sql);
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(userId));
			} else {
				stmt.setString(1, userId);
			}
			// run sql

			rs = stmt.executeQuery();
			List depIds = new ArrayList();
			// Under the number type a NULL department id is read as 0 and returned as "0".
			while (rs.next()) {
				// get dep id
				String depId = null;
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					depId = String.valueOf(rs.getInt(1));
				} else {
					depId = rs.getString(1);
				}
				depIds.add(depId);
			}
			if (log.isDebugEnabled()) {
				log.debug("the dep ids is:" + depIds);
			}
			return depIds;
		} catch (SQLException e) {
			log.fatal("Unable to get organizations of user " + userId, e);
			throw new MFFoundationException(
					"Unable to get organizations of user " + userId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get all sub user info of dep
	 * 
	 * @param depId
	 *            id of current dep
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getSubUserInfosOfDep(String depId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get user of dep :" + depId);
		}
		List users = new ArrayList();

		// With no department id column configured the method returns an empty list without
		// querying.
		if (DEPID == null || DEPID.trim().length() == 0) {
			return users;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			// When the user-dep table name equals the user table name, ignoring case, membership
			// is a column of the user table and is filtered directly; otherwise the user table A
			// is joined to the link table B on the user id.
			if (USERDEPTABLE.equalsIgnoreCase(USERTABLE)) {
				sql.append(" SELECT ");
				sql.append(USERID);
				sql.append(",");
				sql.append(USERNAME);
				sql.append(" FROM ");
				sql.append(getSchema() + USERTABLE);
				sql.append(" WHERE ");
				sql.append(USERDEPDEPID);
				sql.append(" = ?");

				if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {
					sql.append(" ORDER BY ");
					sql.append(USERDEPINDEX);
					sql.append(" ASC ");
				}
			} else {
				sql.append("SELECT A.");
				sql.append(USERID);
				sql.append(",");
				sql.append(USERNAME);
				sql.append(" FROM ");
				sql.append(getSchema() + USERTABLE);
				sql.append(" A, ");
				sql.append(getSchema() + USERDEPTABLE);
				sql.append(" B ");
				sql.append(" WHERE A.");
				sql.append(USERID);
				sql.append(" = B.");
				sql.append(USERDEPUSERID);
				sql.append("  AND B.");
				sql.append(USERDEPDEPID);
				sql.append(" = ?");
				if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {
					sql.append(" ORDER BY ");
					sql.append(USERDEPINDEX);
					sql.append(" ASC ");
				}
			}

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Either SQL shape has exactly one placeholder, so the binding is shared.
			if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(depId));
			} else {
				stmt.setString(1, depId);
			}
			// run sql
			rs = stmt.executeQuery();
			// Only id and name are loaded per user; the other user columns are left unset.
			while (rs.next()) {
				String userId = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(1));
				} else {
					userId = rs.getString(1);
				}

				String userName = rs.getString(2);
				BasicMFUser user = new BasicMFUser();
				user.setUserId(userId);
				user.setUserName(userName);
				users.add(user);
			}
			return users;
		} catch (SQLException e) {
			log.fatal("get users of dep :" + depId, e);
			throw new MFFoundationException("get user of dep :" + depId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get the user ids of dep #depId and its sub deps
	 * 
	 * @param depId
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	public List getUserIdsInDep(String depId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get user of dep:" + depId);
		}

		List userIds = new ArrayList();
		// A blank depId returns an empty list; otherwise the result covers depId and every
		// department below it.
		if (depId == null || depId.trim().length() == 0) {
			return userIds;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append(USERDEPUSERID);
			sql.append(" FROM ");
			sql.append(getSchema() + USERDEPTABLE);
			sql.append(" WHERE ");

			// With rule-based ids the department and its descendants match by prefix: depId "0102"
			// is bound as "0102%" and matches "0102" and "010205". Otherwise the IN subquery from
			// generateWherePartOfFullDep walks the tree down from depId.
			if (DEPIDISBYRULE) {
				sql.append(USERDEPDEPID);
				sql.append(" LIKE ? ");
			} else {
				sql.append(USERDEPDEPID);
				sql.append(" IN (");
				// A one-element list gives the subquery exactly one placeholder, which is why only
				// parameter 1 is bound below.
				List fullDepIds = new ArrayList();
				fullDepIds.add(depId);
				generateWherePartOfFullDep(sql, fullDepIds);
				sql.append(" ) ");
			}
			if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {
				sql.append(" ORDER BY ");
				sql.append(USERDEPINDEX);
				sql.append(" ASC ");
			}

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (!DEPIDISBYRULE) {
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(1, Integer.parseInt(depId));
				} else {
					stmt.setString(1, depId);
				}
			} else {
				// The LIKE pattern is always bound as a string, even when the department id type
				// is numeric.
				stmt.setString(1, depId + "%");
			}

			// run sql
			rs = stmt.executeQuery();

			while (rs.next()) {
				String userId = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(1));
				} else {
					userId = rs.getString(1);
				}
				// contains keeps the first occurrence of each user, so a user in several matched
				// departments is listed once, at the position of its first row.
				if (!userIds.contains(userId))
					userIds.add(userId);
			}
			log.debug(" the userIds of users in dep:" + depId + " is:"
					+ userIds);
			return userIds;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("unable to get user of dep:" + depId, e);
			throw new MFFoundationException("unable to get user of dep:"
					+ depId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get the user ids of current page dep
	 * 
	 * @param depId
	 *            id of current page dep
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getUserIdsInCurrentDep(String depId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get user of current dep:" + depId);
		}

		List userIds = new ArrayList();
		if (depId == null || depId.trim().length() == 0) {
			return userIds;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append(USERDEPUSERID);
			sql.append(" FROM ");
			sql.append(getSchema() + USERDEPTABLE);
			sql.append(" WHERE ");

			// Same as getUserIdsInDep except that, without rule-based ids, only the given
			// department is matched with =; with rule-based ids the prefix LIKE still takes in
			// descendants.
			if (DEPIDISBYRULE) {
				sql.append(USERDEPDEPID);
				sql.append(" LIKE ? ");
			} else {
				sql.append(USERDEPDEPID);
				sql.append(" = ? ");
			}
			if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {
				sql.append(" ORDER BY ");
				sql.append(USERDEPINDEX);
				sql.append(" ASC ");
			}

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (!DEPIDISBYRULE) {
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(1, Integer.parseInt(depId));
				} else {
					stmt.setString(1, depId);
				}
			} else {
				stmt.setString(1, depId + "%");
			}

			// run sql
			rs = stmt.executeQuery();

			while (rs.next()) {
				String userId = null;
				if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					userId = String.valueOf(rs.getInt(1));
				} else {
					userId = rs.getString(1);
				}
				if (!userIds.contains(userId))
					userIds.add(userId);
			}
			log.debug(" the userIds of users of current dep:" + depId
					+ " is:" + userIds);
			return userIds;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("unable to get user of dep:" + depId, e);
			throw new MFFoundationException("unable to get user of dep:"
					+ depId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the subtree users who hold roleId under the unlimited marker, plus every user whose
	 * assignment of the role names exactly depId. Example: subtree users [U1, U2], unlimited
	 * holders [U2, U3] and holders limited to depId [U4] give [U2, U4]. The second part is
	 * appended without checking the first, so a user meeting both conditions appears twice.
	 */
	public List getUserIdsInDepAndRole(String depId, String roleId,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get user ids of organization #" + depId
					+ ", and titles #" + roleId);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List userIds = new ArrayList();

		try {
			// get user ids of organization
			List idsOfDep = getUserIdsInDep(depId, conn);
			// get user ids of role unlimited
			List idsOfRole = getUserIdsWithRole(roleId,
					USERROLELIMITDEPIDDEFAULT, conn);
			// SUBTOTAL:get the common elements of userIds of organization and
			// title unlimited
			for (Iterator iter = idsOfDep.iterator(); iter.hasNext();) {
				// If the unlimited marker is null or blank, getUserIdsWithRole skips the limit
				// filter, so this intersection keeps every subtree user who holds the role under
				// any assignment.
				String id = (String) iter.next();
				if (idsOfRole.contains(id)) {
					userIds.add(id);
				}
			}
			// if organization id is not null

			if (depId != null && USERROLELIMITDEPID != null
					&& USERROLELIMITDEPID.trim().length() > 0) {
				// get user ids of title and limited dep id
				List idsOfPosition = getUserIdsWithRole(roleId, depId, conn);
				// TOTAL
				userIds.addAll(idsOfPosition);
			}

			log.debug("the result of users in dep and role is:" + userIds);
			return userIds;
		} catch (Exception e) {
			// The catch covers Exception, so MFFoundationException from the nested lookups and
			// NumberFormatException alike are rewrapped with this method's message.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("unable to get user ids of department #" + depId
					+ ", and titles #" + roleId, e);
			throw new MFFoundationException(
					"unable to get user ids of department #" + depId
							+ ", and titles #" + roleId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get the user ids with special role and current page dep
	 * 
	 * @param depId
	 *            id of current page dep
	 * @param roleId
	 *            id of current role
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getUserIdsInCurrentDepAndRole(String depId, String roleId,
			Connection conn) throws MFFoundationException {
		// Like getUserIdsInDepAndRole, but the department side uses getUserIdsInCurrentDep, so
		// only direct members of depId count unless ids are rule-based; the limited part still
		// matches assignments that name exactly depId.
		if (log.isDebugEnabled()) {
			log.debug("get user ids of current dep #" + depId
					+ ", and titles #" + roleId);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List userIds = new ArrayList();

		try {
			// get user ids of organization
			List idsOfDep = getUserIdsInCurrentDep(depId, conn);
			// get user ids of role unlimited
			List idsOfRole = getUserIdsWithRole(roleId,
					USERROLELIMITDEPIDDEFAULT, conn);
			// SUBTOTAL:get the common elements of userIds of organization and
			// title unlimited
			for (Iterator iter = idsOfDep.iterator(); iter.hasNext();) {
				String id = (String) iter.next();
				if (idsOfRole.contains(id)) {
					userIds.add(id);
				}
			}
			// if organization id is not null

			if (depId != null && USERROLELIMITDEPID != null
					&& USERROLELIMITDEPID.trim().length() > 0) {
				// get user ids of title and limited dep id
				List idsOfPosition = getUserIdsWithRole(roleId, depId, conn);
				// TOTAL
				userIds.addAll(idsOfPosition);
			}

			log.debug("the result of users in dep and role is:" + userIds);
			return userIds;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("unable to get user ids of department #" + depId
					+ ", and titles #" + roleId, e);
			throw new MFFoundationException(
					"unable to get user ids of department #" + depId
							+ ", and titles #" + roleId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * search roles by conditions
	 * 
	 * @param id
	 *            String
	 * @param name
	 *            String
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List queryRoleInfos(String id, String name, String orderFilter,
			Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("search roles by key id#" + id + ",name#" + name);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);
			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);

			if ((id != null && id.trim().length() != 0)
					|| (name != null && name.trim().length() != 0)) {
				// WHERE is written only if at least one term is present; id and name each become a
				// substring LIKE, joined by AND when both are given.
				sql.append(" WHERE ");
			}

			if (id != null && id.trim().length() != 0) {
				sql.append(ROLEID);
				sql.append(" LIKE ? ");
			}

			if (name != null && name.trim().length() != 0) {
				if (id != null && id.trim().length() != 0) {
					sql.append(" AND ");
				}
				sql.append(ROLENAME);
				sql.append(" LIKE ? ");
			}

			if (orderFilter != null && orderFilter.trim().length() > 0) {
				// orderFilter follows the conditions with no keyword added, so it must carry its
				// own clause, such as " ORDER BY " plus a column.
				sql.append(orderFilter);
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// Parameters are numbered by the terms actually written: name alone is parameter 1,
			// while id and name give 1 and 2.
			int paramIndex = 1;
			if (id != null && id.trim().length() != 0) {
				stmt.setString(paramIndex++, "%" + id + "%");
			}
			if (name != null && name.trim().length() != 0) {
				stmt.setString(paramIndex++, "%" + name + "%");
			}
			// run sql
			rs = stmt.executeQuery();
			// transform to roleList ArrayList
			List roleList = new ArrayList();
			BasicMFRole role = null;
			while (rs.next()) {
				role = new BasicMFRole();

				int j = 0;
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(String.valueOf(rs.getInt(++j)));
				} else {
					role.setRoleId(rs.getString(++j));
				}

				role.setRoleName(rs.getString(++j));

				roleList.add(role);
			}

			return roleList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get users of userIds", e);
			throw new MFFoundationException("Unable to get users of userIds");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends an Oracle hierarchical subquery selecting every department id in the subtrees rooted
	 * at the given ids: CONNECT BY PRIOR DEPID = DEPPARENTID steps from each row to its children,
	 * and START WITH ... IN holds one placeholder per id. Two ids give "IN ( ? , ? )"; the caller
	 * wraps this in its own IN ( ) and binds each id in list order. Only the number of ids shapes
	 * the SQL; their values are not written into it.
	 */
	protected void generateWherePartOfFullDep(StringBuffer wherePart,
			List fullDepIds) {

		wherePart.append(" SELECT ");
		wherePart.append(DEPID);
		wherePart.append(" FROM ");
		wherePart.append(getSchema() + DEPTABLE);
		wherePart.append(" connect by prior ");
		wherePart.append(DEPID);
		wherePart.append(" = ");
		wherePart.append(DEPPARENTID);
		wherePart.append(" Start with ");
		wherePart.append(DEPID);
		wherePart.append(" IN (");
		int k = 0;

		for (Iterator iter5 = fullDepIds.iterator(); iter5.hasNext();) {
			String fullDepId = (String) iter5.next();
			if (k > 0) {
				wherePart.append(",");
			}
			wherePart.append(" ? ");
			k++;
		}
		wherePart.append(" ) ");
	}

	/**
	 * search roles by conditions, one page at a time
	 * 
	 * @param id
	 *            String
	 * @param name
	 *            String
	 * @param orderFilter
	 *            String
	 * @param start
	 *            int
	 * @param count
	 *            int
	 * @param conn
	 *            Connection
	 * @return Page
	 */
	public Page queryRoleInfosPage(String id, String name, String orderFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("search roles by key id#" + id + ",name#" + name);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			// Wraps the filtered role query in two ROWNUM layers: the inner one numbers rows as
			// rnum and keeps rownum <= start + count, the outer keeps rnum >= start + 1. With
			// start 20 and count 10 it returns rows 21 to 30, so start is zero-based.
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);
			sql.append(" FROM (");
			sql.append("SELECT a.");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append("a.");
			sql.append(ROLENAME);
			sql.append(", rownum rnum ");
			sql.append(" FROM (");
			sql.append(" SELECT ");
			sql.append(ROLEID);
			sql.append(" , ");
			sql.append(ROLENAME);
			sql.append(" FROM ");
			sql.append(getSchema() + ROLETABLE);
			// The WHERE text is kept apart because the count query below reuses it with the same
			// search terms.
			StringBuffer wherePart = new StringBuffer();
			if ((id != null && id.trim().length() != 0)
					|| (name != null && name.trim().length() != 0)) {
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
			sql.append(wherePart.toString());
			sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");

			if (orderFilter != null && orderFilter.trim().length() > 0) {
				// orderFilter lands after the outer rnum filter, so it orders the rows of the page
				// after it has been cut, not the rows before numbering.
				sql.append(orderFilter);
			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// bindRoleSearchTerms returns the next free index: with only id given, the search term
			// binds as parameter 1 and the page bounds go to 2 and 3.
			int paramIndex = bindRoleSearchTerms(stmt, id, name);
			stmt.setInt(paramIndex++, start + count);
			stmt.setInt(paramIndex, start + 1);
			rs = stmt.executeQuery();

			List roleList = new ArrayList();
			BasicMFRole role = null;
			while (rs.next()) {
				role = new BasicMFRole();

				int j = 0;
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					role.setRoleId(String.valueOf(rs.getInt(++j)));
				} else {
					role.setRoleId(rs.getString(++j));
				}

				role.setRoleName(rs.getString(++j));

				roleList.add(role);
			}
			// The total uses the same WHERE and search terms without paging, so BasicPage gets the
			// size of the whole filtered set.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ");
			sqlSize.append(getSchema() + ROLETABLE);
			if (wherePart != null) {
				sqlSize.append(wherePart.toString());
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			// The returned index is not needed here, since the count query has no further
			// parameters.
			bindRoleSearchTerms(stmtSize, id, name);
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			// BasicPage receives the requested start and count unchanged with the total, even when
			// the last page returned fewer rows.
			BasicPage page = new BasicPage(roleList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to search roles by key id#" + id + ",name#"
					+ name, e);
			throw new MFFoundationException(
					"Unable to search roles by key id#" + id + ",name#" + name);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}

				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Binds each present search term as a %term% substring pattern in SQL order, id then name, and
	 * returns the index after the last one bound, which is 1 when neither is present.
	 */
	private int bindRoleSearchTerms(PreparedStatement stmt, String id,
			String name) throws SQLException {
		int paramIndex = 1;
		if (id != null && id.trim().length() != 0) {
			stmt.setString(paramIndex++, "%" + id + "%");
		}
		if (name != null && name.trim().length() != 0) {
			stmt.setString(paramIndex++, "%" + name + "%");
		}
		return paramIndex;
	}

	/**
	 * Advances to the first row and returns its first column as an int; meant for single-row
	 * results such as COUNT(*), which always yields one row.
	 */
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
		// 游标指向第一条数据
		rsSize.next();
		// 获取数据总数
		int maxNumber = rsSize.getInt(1);
		return maxNumber;

	}

	/**
	 * get security group of current user including user info, dep info, role
	 * info, title info
	 * 
	 * @param user
	 *            MFUser
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return List
	 */
	public List getSecurityGroups(MFUser user, Connection conn)
			throws MFFoundationException {
		// Collects group UUIDs linked to the user through four routes (the user itself, its
		// departments, its roles and its role-department assignments). The user's getDepIds and
		// getRoleIds lists are used as given, not reloaded.
		if (log.isDebugEnabled()) {
			log.debug("get current user security group by user#"
					+ user.getUserId());
		}
		// group bus list
		List groups = new ArrayList();
		// user info list
		groups.addAll(getUserOfGroups(user.getUserId(), conn));
		// dep info list
		groups.addAll(getDepOfGroups(user.getDepIds(), conn));
		// role info list
		groups.addAll(getRoleOfGroups(user.getRoleIds(), conn));
		// title info list
		groups.addAll(getPositionOfGroups(user.getUserId(), conn));

		// make the bussiness list elements norepeat
		if (groups != null) {
			// Copying through a HashSet removes repeated UUIDs but drops the ITEM_INDEX order each
			// lookup returned, so the result order is unspecified.
			HashSet h = new HashSet(groups);
			groups.clear();
			groups.addAll(h);
		}
		return groups;
	}

	/**
	 * get security group including user bussiness
	 * 
	 * @param userId
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	private List getUserOfGroups(String userId, Connection conn) {
		// Matches group items of type 3 whose USER_ID is the user; table and column names here are
		// fixed rather than configured, and only the schema prefix applies.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(" GROUP_UUID ");
			sql.append(" FROM ");
			sql.append(getSchema() + "MF_SECURITY_GROUP_ITEM");
			sql.append(" WHERE ");
			sql.append("USER_ID");
			sql.append(" = ? AND ITEM_TYPE=3");

			sql.append(" ORDER BY ");
			sql.append("ITEM_INDEX");
			sql.append(" ASC ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			// set userId
			if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(userId));
			} else {
				stmt.setString(1, userId);
			}

			List list = new ArrayList();
			rs = stmt.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		} catch (SQLException e) {
			log.fatal("Unable to get group of #" + USERID, e);
			e.printStackTrace();
			throw new MFFoundationException("Unable to get group of #" + USERID);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get security group including dep bussiness
	 * 
	 * @param deps
	 *            List
	 * @param conn
	 *            Connection
	 * @return List
	 */
	private List getDepOfGroups(List deps, Connection conn) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		// A null or empty department list returns no groups, which also avoids writing an empty IN
		// ().
		if (deps == null || deps.size() == 0) {
			return list;
		}

		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(" GROUP_UUID ");
			sql.append(" FROM ");
			sql.append(getSchema() + "MF_SECURITY_GROUP_ITEM");
			sql.append(" WHERE ");
			sql.append("DEP_ID");
			sql.append(" IN (");

			// One ? per department: three departments give "IN (?,?,?)", bound in list order with
			// the department id type.
			for (int i = 0; i < deps.size(); i++) {
				if (i != 0) {
					sql.append(",");
				}
				sql.append("?");
			}
			sql.append(")");
			sql.append(" AND ITEM_TYPE=1");
			sql.append(" ORDER BY ");
			sql.append("ITEM_INDEX");
			sql.append(" ASC ");

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());

			int i = 1;
			for (Iterator iter = deps.iterator(); iter.hasNext();) {
				String depId = (String) iter.next();
				if (DEPIDTYPE != null && DEPIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(depId));
				} else {
					stmt.setString(i, depId);
				}
				i++;
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		} catch (SQLException e) {
			log.fatal("Unable to get group of #" + DEPID, e);
			e.printStackTrace();
			throw new MFFoundationException("Unable to get group of #" + DEPID);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get security group including role bussiness
	 * 
	 * @param roles
	 *            List
	 * @param conn
	 *            Connection
	 * @return List
	 */
	private List getRoleOfGroups(List roles, Connection conn) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		// Same shape as getDepOfGroups for roles: type 2 items, with ids bound by the role id
		// type.
		if (roles == null || roles.size() == 0) {
			return list;
		}

		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(" GROUP_UUID ");
			sql.append(" FROM ");
			sql.append(getSchema() + "MF_SECURITY_GROUP_ITEM");
			sql.append(" WHERE ");
			sql.append("ROLE_ID");
			sql.append(" IN (");

			for (int i = 0; i < roles.size(); i++) {
				if (i != 0) {
					sql.append(",");
				}
				sql.append("?");
			}
			sql.append(")");
			sql.append(" AND ITEM_TYPE=2");
			sql.append(" ORDER BY ");
			sql.append("ITEM_INDEX");
			sql.append(" ASC ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());

			int i = 1;
			for (Iterator iter = roles.iterator(); iter.hasNext();) {
				String roleId = (String) iter.next();
				if (ROLEIDTYPE != null && ROLEIDTYPE.getValue() == IDType._NUMBER_TYPE) {
					stmt.setInt(i, Integer.valueOf(roleId));
				} else {
					stmt.setString(i, roleId);
				}
				i++;
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		} catch (SQLException e) {
			log.fatal("Unable to get group of #" + ROLEID, e);
			throw new MFFoundationException("Unable to get group of #" + ROLEID);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get security group including title bussiness
	 * 
	 * @param userId
	 *            String
	 * @param conn
	 *            Connection
	 * @return List
	 */
	private List getPositionOfGroups(String userId, Connection conn) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		// Joins the fixed user-role table to group items on both role and limit department, so
		// only type 4 items matching one of the user's role-in-department assignments are
		// returned. Because ITEM_TYPE is tested in WHERE, assignments with no matching item drop
		// out, as with an inner join.
		if (userId == null || userId.trim().length() == 0) {
			return list;
		}

		try {
			// generate sql
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(" GROUP_UUID ");
			sql.append(" FROM ");
			sql.append(getSchema() + "mf_user_has_role mr");
			sql.append(" LEFT JOIN ");
			sql.append(getSchema() + "MF_SECURITY_GROUP_ITEM mg");
			sql
					.append(" ON  mr.ROLE_ID=mg.ROLE_ID AND  mr.LIMIT_DEPID=mg.DEP_ID WHERE ");
			sql.append(" mr.USER_ID=? ");
			sql.append(" AND ITEM_TYPE=4 ");
			sql.append(" ORDER BY ");
			sql.append("ITEM_INDEX");
			sql.append(" ASC ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// The SQL is also printed to standard output on every call, whatever the log level.
			System.out.println(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (USERIDTYPE != null && USERIDTYPE.getValue() == IDType._NUMBER_TYPE) {
				stmt.setInt(1, Integer.valueOf(userId));
			} else {
				stmt.setString(1, userId);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		} catch (SQLException e) {
			log.fatal("Unable to get group of #" + USERID, e);
			e.printStackTrace();
			throw new MFFoundationException("Unable to get group of #" + USERID);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
