/*
 * Answers identity queries from organisation data that the constructor parses once into three
 * id-keyed maps: roles, departments and users. After that, every query only reads those maps and
 * builds new result lists around the shared objects. Roles are filled before users so that each
 * user's role entries can take the role's name. Department queries follow the parent ids, downward
 * through fullDepIds for sub-departments and upward through getParentDepIdOfDep for ancestors.
 * Membership and role checks scan all users in the order of the users file.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.BasicMFDep;
import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BasicMFPotentialOwner;
import com.gallarel.engine.foundation.domain.BasicPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Organisation kept in the three files the settings name (organisation storage FILE), read once
 * from the classpath or, failing that, the file system:
 * <ul>
 * <li>users (USERS_FILE, csv): one user a line,
 * <code>userId,logonName,password,userName,email,mobile,rtxNumber,orgId,depIds,roleIds</code>,
 * where depIds and roleIds are separated by ';' and a role limited to a department is written
 * <code>roleId@depId</code>;</li>
 * <li>roles (ROLES_FILE, properties): <code>roleId=roleName</code>;</li>
 * <li>departments (GROUPS_FILE, properties): <code>depId=parentId,depName</code>, the parent of a
 * top department being the department root value.</li>
 * </ul>
 * Lines starting with '#' are comments. The connection arguments are not used.
 */
public class FileOrganizationStore implements IdentityStore {

	/**
	 * Shares the engine's common log name with the service classes.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Keyed by user id and holding BasicMFUser objects in the order of the users file. Only the
	 * constructor writes it.
	 */
	private final LinkedHashMap users = new LinkedHashMap();

	/**
	 * Keyed by role id. Properties iteration follows hash order, so this order is not the file's.
	 */
	private final LinkedHashMap roles = new LinkedHashMap();

	/**
	 * Keyed by department id and holding BasicMFDep objects, in Properties hash order like the
	 * roles.
	 */
	private final LinkedHashMap deps = new LinkedHashMap();

	/**
	 * Loads roles, then departments, then users. Any exception is logged and not rethrown, so the
	 * store keeps whatever maps were filled before the failure. A file found neither on the
	 * classpath nor on disk gives an empty map without an error.
	 */
	public FileOrganizationStore() {
		MFSystemProperties props = MFSystemProperties.getInstance();
		try {
			Properties roleProps = loadProperties(props.getRolesFile());
			for (Iterator it = roleProps.keySet().iterator(); it.hasNext();) {
				String id = (String) it.next();
				BasicMFRole role = new BasicMFRole();
				role.setRoleId(id);
				role.setRoleName(roleProps.getProperty(id).trim());
				roles.put(id, role);
			}
			Properties depProps = loadProperties(props.getGroupsFile());
			for (Iterator it = depProps.keySet().iterator(); it.hasNext();) {
				String id = (String) it.next();
				String value = depProps.getProperty(id);
				int comma = value.indexOf(',');
				BasicMFDep dep = new BasicMFDep();
				dep.setDepId(id);
				// A value without a comma makes a top department: "d1=Head" gives parent root and
				// name Head. "d2=d1,Sales" gives parent d1 and name Sales.
				dep.setParentId(comma < 0 ? props.getDepRootValue() : value.substring(0, comma).trim());
				dep.setDepName(comma < 0 ? value.trim() : value.substring(comma + 1).trim());
				deps.put(id, dep);
			}
			for (Iterator it = readLines(props.getUsersFile()).iterator(); it.hasNext();) {
				// The limit -1 keeps trailing empty fields, so field positions stay fixed. Missing
				// or blank fields become null through field.
				String[] f = ((String) it.next()).split(",", -1);
				BasicMFUser user = new BasicMFUser();
				user.setUserId(field(f, 0));
				user.setLogonName(field(f, 1));
				user.setPassword(field(f, 2));
				user.setUserName(field(f, 3));
				user.setEmail(field(f, 4));
				user.setMobileNumber(field(f, 5));
				user.setRTXNumber(field(f, 6));
				user.setOrgId(field(f, 7));
				List depIds = new ArrayList();
				for (Iterator d = split(field(f, 8)).iterator(); d.hasNext();) {
					depIds.add(d.next());
				}
				user.setDepIds(depIds);
				List userRoles = new ArrayList();
				// "r1@d3" gives role r1 limited to d3, while "r1" gives an unlimited r1. A role
				// missing from the roles file takes its id as its name. Each user gets its own
				// role objects.
				for (Iterator r = split(field(f, 9)).iterator(); r.hasNext();) {
					String entry = (String) r.next();
					int at = entry.indexOf('@');
					String roleId = at < 0 ? entry : entry.substring(0, at);
					BasicMFRole role = new BasicMFRole();
					role.setRoleId(roleId);
					BasicMFRole known = (BasicMFRole) roles.get(roleId);
					role.setRoleName(known == null ? roleId : known.getRoleName());
					if (at < 0) {
						role.setUnLimitedFlag(true);
					} else {
						role.setLimitDepId(entry.substring(at + 1));
					}
					userRoles.add(role);
				}
				user.setRoles(userRoles);
				// A repeated user id replaces the earlier user but keeps the earlier line's
				// position in the map.
				users.put(user.getUserId(), user);
			}
		} catch (Exception e) {
			log.error("Unable to read the organisation files", e);
		}
	}

	/**
	 * Trims the field and returns null for an index past the end or a blank value. For "u1,bob"
	 * the call field(f, 9) returns null.
	 */
	private static String field(String[] f, int i) {
		return i < f.length && f[i].trim().length() > 0 ? f[i].trim() : null;
	}

	/**
	 * Splits on ';' and drops blank parts: "a; ;b" gives [a, b], and null gives an empty list.
	 */
	private static List split(String value) {
		List list = new ArrayList();
		if (value != null) {
			String[] parts = value.split(";");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].trim().length() > 0) {
					list.add(parts[i].trim());
				}
			}
		}
		return list;
	}

	/**
	 * Tries the classpath first and falls back to the file system path. It returns null when
	 * neither has the name, and the callers treat that as an empty file.
	 */
	private static InputStream open(String name) throws Exception {
		InputStream in = FileOrganizationStore.class.getClassLoader().getResourceAsStream(name);
		if (in == null && name != null && new File(name).isFile()) {
			in = new FileInputStream(name);
		}
		return in;
	}

	private static Properties loadProperties(String name) throws Exception {
		Properties p = new Properties();
		InputStream in = open(name);
		if (in != null) {
			try {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		}
		return p;
	}

	/**
	 * Keeps each non-blank line whose trimmed text does not start with '#'. The lines are returned
	 * untrimmed.
	 */
	private static List readLines(String name) throws Exception {
		List lines = new ArrayList();
		InputStream in = open(name);
		if (in != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
						lines.add(line);
					}
				}
			} finally {
				r.close();
			}
		}
		return lines;
	}

	private BasicMFUser user(String userId) {
		return (BasicMFUser) users.get(userId);
	}

	/**
	 * A null limitDepId matches only an unlimited grant. Otherwise only a grant limited to exactly
	 * that department matches, so an unlimited grant does not satisfy a department limit.
	 */
	private boolean hasRole(BasicMFUser user, String roleId, String limitDepId) {
		for (Iterator it = user.getRoles().iterator(); it.hasNext();) {
			MFRole role = (MFRole) it.next();
			if (role.getRoleId().equals(roleId)
					&& (limitDepId == null ? role.isUnLimited() : limitDepId.equals(role.getLimitDepId()))) {
				return true;
			}
		}
		return false;
	}

	/** the department and all departments under it */
	private List fullDepIds(String depId) {
		// Breadth-first: the list grows while it is scanned, and the contains check stops cycles.
		// With d1 as parent of d2 and d2 as parent of d3, the result is [d1, d2, d3]. Each step
		// scans every department.
		List ids = new ArrayList();
		ids.add(depId);
		for (int i = 0; i < ids.size(); i++) {
			for (Iterator it = deps.values().iterator(); it.hasNext();) {
				BasicMFDep dep = (BasicMFDep) it.next();
				if (ids.get(i).equals(dep.getParentId()) && !ids.contains(dep.getDepId())) {
					ids.add(dep.getDepId());
				}
			}
		}
		return ids;
	}

	/**
	 * Returns the first user, in file order, whose logon name is equal. A null logon name finds
	 * nobody.
	 */
	public MFUser lookupUser(String logonName, Connection con) throws MFException {
		for (Iterator it = users.values().iterator(); it.hasNext();) {
			BasicMFUser user = (BasicMFUser) it.next();
			if (logonName != null && logonName.equals(user.getLogonName())) {
				return user;
			}
		}
		return null;
	}

	public List getRoleInfosOfUser(String userId, Connection con) throws MFException {
		BasicMFUser user = user(userId);
		return user == null ? new ArrayList() : new ArrayList(user.getRoles());
	}

	public List getUserIdsWithRole(String roleId, String depId, Connection con) throws MFException {
		// A null department or the root value asks for unlimited holders. Any other department
		// asks only for holders limited to it.
		String limit = depId == null || depId.equals(MFSystemProperties.getInstance().getDepRootValue()) ? null : depId;
		List ids = new ArrayList();
		for (Iterator it = users.values().iterator(); it.hasNext();) {
			BasicMFUser user = (BasicMFUser) it.next();
			if (hasRole(user, roleId, limit)) {
				ids.add(user.getUserId());
			}
		}
		return ids;
	}

	/**
	 * Unknown ids are skipped, and the result follows the set's iteration order.
	 */
	public List lookupUsersByIdSet(Set userIds, Connection con) throws MFException {
		List list = new ArrayList();
		for (Iterator it = userIds.iterator(); it.hasNext();) {
			BasicMFUser user = user((String) it.next());
			if (user != null) {
				list.add(user);
			}
		}
		return list;
	}

	public List getUserIdsInDepAndRole(String depId, String roleId, Connection con) throws MFException {
		return usersInDepsWithRole(fullDepIds(depId), depId, roleId);
	}

	public List getUserIdsInCurrentDepAndRole(String depId, String roleId, Connection con) throws MFException {
		List depIds = new ArrayList();
		depIds.add(depId);
		return usersInDepsWithRole(depIds, depId, roleId);
	}

	/**
	 * A user qualifies either by belonging to a listed department and holding the role unlimited,
	 * or by holding the role limited to depId, whatever the user's membership. Each user is tested
	 * once, so no id repeats.
	 */
	private List usersInDepsWithRole(List depIds, String depId, String roleId) {
		List ids = new ArrayList();
		for (Iterator it = users.values().iterator(); it.hasNext();) {
			BasicMFUser user = (BasicMFUser) it.next();
			boolean inDep = false;
			for (Iterator d = user.getDepIds().iterator(); d.hasNext();) {
				inDep |= depIds.contains(d.next());
			}
			if ((inDep && hasRole(user, roleId, null)) || hasRole(user, roleId, depId)) {
				ids.add(user.getUserId());
			}
		}
		return ids;
	}

	public List getUserIdsInDep(String depId, Connection con) throws MFFoundationException {
		return usersInDeps(fullDepIds(depId));
	}

	public List getUserIdsInCurrentDep(String depId, Connection con) throws MFFoundationException {
		List depIds = new ArrayList();
		depIds.add(depId);
		return usersInDeps(depIds);
	}

	private List usersInDeps(List depIds) {
		List ids = new ArrayList();
		for (Iterator it = users.values().iterator(); it.hasNext();) {
			BasicMFUser user = (BasicMFUser) it.next();
			for (Iterator d = user.getDepIds().iterator(); d.hasNext();) {
				// The contains check keeps a user who is in several listed departments from being
				// added twice.
				if (depIds.contains(d.next()) && !ids.contains(user.getUserId())) {
					ids.add(user.getUserId());
				}
			}
		}
		return ids;
	}

	public List getAllRoleInfos(Connection con) throws MFException {
		return new ArrayList(roles.values());
	}

	public List getDepIdsOfUser(String userId, Connection con) throws MFException {
		BasicMFUser user = user(userId);
		return user == null ? new ArrayList() : new ArrayList(user.getDepIds());
	}

	/**
	 * The ids come from the users map, so every lookup here finds a user.
	 */
	public List getSubUserInfosOfDep(String depId, Connection con) throws MFFoundationException {
		List list = new ArrayList();
		for (Iterator it = getUserIdsInCurrentDep(depId, con).iterator(); it.hasNext();) {
			list.add(user((String) it.next()));
		}
		return list;
	}

	/**
	 * Returns direct children only. A null id matches nothing, although top departments are found
	 * through the root value.
	 */
	public List getSubDepInfosOfDep(String depId, Connection con) throws MFFoundationException {
		List list = new ArrayList();
		for (Iterator it = deps.values().iterator(); it.hasNext();) {
			BasicMFDep dep = (BasicMFDep) it.next();
			if (depId != null && depId.equals(dep.getParentId())) {
				list.add(dep);
			}
		}
		return list;
	}

	/** the roles of the file are not grouped: every role is under the role root */
	public List getSubRoleInfosOfRoleCatalog(String roleCatalogId, Connection con) throws MFFoundationException {
		if (roleCatalogId != null && roleCatalogId.equals(MFSystemProperties.getInstance().getRoleRootValue())) {
			return new ArrayList(roles.values());
		}
		return new ArrayList();
	}

	/**
	 * Always empty, since the role catalog has no levels below the root.
	 */
	public List getSubRoleCatalogInfosOfRoleCatalog(String roleCatalogId, Connection con) throws MFFoundationException {
		return new ArrayList();
	}

	public HashMap getUserIdNameMapping(List userIds, Connection con) throws MFFoundationException {
		HashMap map = new HashMap();
		for (Iterator it = userIds.iterator(); it.hasNext();) {
			BasicMFUser user = user((String) it.next());
			if (user != null) {
				map.put(user.getUserId(), user.getUserName());
			}
		}
		return map;
	}

	/**
	 * Ids with no department are left out, so the map can be smaller than the list.
	 */
	public HashMap getDepIdNameMapping(List depIds, Connection con) throws MFFoundationException {
		HashMap map = new HashMap();
		for (Iterator it = depIds.iterator(); it.hasNext();) {
			BasicMFDep dep = (BasicMFDep) deps.get(it.next());
			if (dep != null) {
				map.put(dep.getDepId(), dep.getDepName());
			}
		}
		return map;
	}

	public HashMap getRoleIdNameMapping(List roleIds, Connection con) throws MFFoundationException {
		HashMap map = new HashMap();
		for (Iterator it = roleIds.iterator(); it.hasNext();) {
			BasicMFRole role = (BasicMFRole) roles.get(it.next());
			if (role != null) {
				map.put(role.getRoleId(), role.getRoleName());
			}
		}
		return map;
	}

	public List getPotentialOwnerInfosByIdList(List ownerIdList, Connection con) throws MFFoundationException {
		List list = new ArrayList();
		for (Iterator it = ownerIdList.iterator(); it.hasNext();) {
			BasicMFUser user = user((String) it.next());
			if (user != null) {
				BasicMFPotentialOwner owner = new BasicMFPotentialOwner();
				owner.setId(user.getUserId());
				owner.setName(user.getUserName());
				list.add(owner);
			}
		}
		return list;
	}

	/** roles whose name and id contain the given texts (null or empty matches all) */
	public List queryRoleInfos(String roleName, String roleId, String description, Connection con) throws MFFoundationException {
		List list = new ArrayList();
		for (Iterator it = roles.values().iterator(); it.hasNext();) {
			BasicMFRole role = (BasicMFRole) it.next();
			if ((roleName == null || role.getRoleName().indexOf(roleName) >= 0)
					&& (roleId == null || role.getRoleId().indexOf(roleId) >= 0)) {
				list.add(role);
			}
		}
		return list;
	}

	public Page queryRoleInfosPage(String roleName, String roleId, String description, int pageIndex, int pageSize, Connection con)
			throws MFFoundationException {
		List all = queryRoleInfos(roleName, roleId, description, con);
		// pageIndex is clamped to the range 0 to the match count and used as the first index. With
		// 7 matches, pageIndex 5 and pageSize 3, the bounds are 5 and 7, which gives 2 roles.
		int from = Math.min(Math.max(pageIndex, 0), all.size());
		int to = Math.min(from + pageSize, all.size());
		return new BasicPage(new ArrayList(all.subList(from, to)), pageIndex, pageSize, all.size());
	}

	/** the departments and all departments above them, up to the root or orgId */
	public List getTotalDepIds(List depIds, String orgId, Connection con) throws MFFoundationException {
		// Walks each department up through getParentDepIdOfDep. A walk stops at the root, at
		// orgId, at an unknown department whose parent is null, or at an id already collected. For
		// d3 below d2 below d1 below the root, [d3, d2] gives [d3, d2, d1, root].
		List total = new ArrayList();
		String root = MFSystemProperties.getInstance().getDepRootValue();
		for (Iterator it = depIds.iterator(); it.hasNext();) {
			String id = (String) it.next();
			while (id != null && !total.contains(id)) {
				total.add(id);
				if (id.equals(root) || id.equals(orgId)) {
					break;
				}
				id = getParentDepIdOfDep(id, con);
			}
		}
		return total;
	}

	/**
	 * Returns null for an unknown department, and the root value for a top department.
	 */
	public String getParentDepIdOfDep(String depId, Connection con) throws MFFoundationException {
		BasicMFDep dep = (BasicMFDep) deps.get(depId);
		return dep == null ? null : dep.getParentId();
	}

	public String getOrgIdOfUser(String userId, Connection con) throws MFFoundationException {
		BasicMFUser user = user(userId);
		return user == null ? null : user.getOrgId();
	}

	/** every user; the condition (a database filter) does not apply to files */
	public List queryUsers(String condition, Connection con) throws MFFoundationException {
		return new ArrayList(users.values());
	}

	/** the files hold no security groups */
	public List getSecurityGroups(MFUser user, Connection con) throws MFFoundationException {
		return new ArrayList();
	}
}
