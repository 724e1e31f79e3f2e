/*
 * Answers identity-store queries about users, departments, roles and their memberships by
 * searching an LDAP directory, or by handing the call to the superclass when the relevant flags
 * are off. Most public queries first check isLdapEnable together with a per-area flag (isLdapUser,
 * isLdapDep, isLdapRole, isLdapUserRole or isLdapUserDep). When either flag is false, the
 * superclass version runs with the same arguments, including the JDBC connection. In the LDAP path
 * each call opens its own connection from LDAPHelper with ldapConfig and builds a filter string
 * from configured attribute names and escaped values. It then searches the subtree under a
 * configured base, maps the entries to BasicMFUser, BasicMFDep, BasicMFRole or plain ids, and
 * closes the connection in a finally block. Department trees are walked by repeated child or
 * parent searches, and some methods build on others, as getSubUserInfosOfDep does by combining
 * getUserIdsInDep with lookupUsersByIdSet.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.identity.BasicMFDep;
import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFDep;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BasicMFPotentialOwner;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.util.CommonUtil;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.EntrySorter;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldap.sdk.controls.SubentriesRequestControl;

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
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The upper-case names (USERTABLE, USERID, DEPTABLE and so on) and the is* flags are inherited. In
 * this class every *TABLE value is used as an LDAP search base DN and the other names as attribute
 * names. Unchecked warnings are suppressed because the collections used throughout are raw types.
 */
@SuppressWarnings("unchecked")
public class LDAPOrgStore extends AbstractSPStore implements IdentityStore {

	/**
	 * Logs under the fixed category name MatrixLogic rather than this class's name, so logging
	 * configuration for this class must target that category.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Builds a prefix for qualifying names with the configured org schema. A schema of org gives
	 * org., while a null, empty or all-blank schema gives an empty string so names stay
	 * unqualified. A non-blank schema is appended untrimmed, so surrounding spaces survive.
	 */
	protected String getSchema() {
		String schema = MFSystemProperties.getInstance().getOrgSchema();
		if (schema != null && schema.trim().length() > 0) {
			return new StringBuilder(schema).append(".").toString();
		}
		return "";
	}

	/**
	 * Escapes a value for use inside an LDAP filter with the UnboundID encoder, which replaces RFC
	 * 4515 special characters such as *, (, ) and backslash with backslash-hex escapes; null
	 * passes through as null. For example a*b becomes a\2ab, so an asterisk in the value matches
	 * literally instead of acting as a wildcard.
	 */
	private static String escapeFilterValue(String value) {
		return value == null ? null : Filter.encodeValue(value);
	}

	/**
	 * Fetches the users for a set of ids with one OR search. The result holds one BasicMFUser per
	 * matching entry, in the order the server returns them rather than the order of userIds, and
	 * ids with no entry are simply absent. An empty set returns an empty list before any
	 * connection is opened, which also avoids building a filter with no terms.
	 */
	@Override
	public List lookupUsersByIdSet(Set userIds, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUser) {
			return super.lookupUsersByIdSet(userIds, conn);
		} else {
			if (userIds.size() == 0) {
				return new ArrayList();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get user of #").append(
				userIds).toString());
			}

			LDAPConnection connection = null;
			try {
				// A fresh connection is opened per call and closed in the finally block, whether
				// the search succeeds or throws.
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("");
				// Builds an OR filter. For ids a and b with USERID uid, the buffer becomes
				// |(uid=a)(uid=b), and the outer parentheses added at the SearchRequest give
				// (|(uid=a)(uid=b)). A single id yields (|(uid=a)), a one-term OR.
				if (userIds.size() > 0)
					filter.append("|");
				for (Iterator iter = userIds.iterator(); iter.hasNext();) {
					String userId = (String) iter.next();
					filter.append("(").append(USERID).append("=").append(escapeFilterValue(userId)).append(")");
				}
				// Subtree search under the configured user base DN. The empty attribute array asks
				// for all user attributes, so every configured field read below is available on
				// the entry.
				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				// search throws an LDAPSearchException when the server reports a failure; that
				// exception and any other one ends up in the catch block below.
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				List userList = new ArrayList();
				BasicMFUser user = null;
				for (Iterator entryIter = list.iterator(); entryIter.hasNext();) {
					Entry sre = (Entry) entryIter.next();
					user = new BasicMFUser();
					String userId = sre.getAttributeValue(USERID);
					user.setUserId(userId);
					String userName = sre.getAttributeValue(USERNAME);
					user.setUserName(userName);
					// Optional attributes are read only when their configured attribute name is
					// non-blank. getAttributeValue returns null when the entry lacks the
					// attribute, so an attribute that is configured but absent sets the user field
					// to null.
					if (!CommonUtil.isNullOrEmpty(USERMOBILE)) {
						String mobileNumber = sre.getAttributeValue(USERMOBILE);
						user.setMobileNumber(mobileNumber);
					}
					if (!CommonUtil.isNullOrEmpty(USEREMAIL)) {
						String email = sre.getAttributeValue(USEREMAIL);
						user.setEmail(email);
					}
					if (!CommonUtil.isNullOrEmpty(USERRTX)) {
						String rtxNumber = sre.getAttributeValue(USERRTX);
						user.setRTXNumber(rtxNumber);
					}
					if (!CommonUtil.isNullOrEmpty(USERORGID)) {
						String userOrgId = sre.getAttributeValue(USERORGID);
						user.setOrgId(userOrgId);
					}

					userList.add(user);
				}
				return userList;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal("Unable to get users of userIds", e);
				throw new MFFoundationException("Unable to get users of userIds");
			} finally {
				// Close errors are swallowed so they cannot replace the returned value or the
				// exception already on its way out.
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the org id attribute of the user entry whose USERID equals userId. It returns null
	 * when no entry matches, when the entry lacks the attribute or when USERORGID is not
	 * configured. If several entries match, the first one the server returns wins, because the
	 * loop returns on its first pass.
	 */
	public String getOrgIdOfUser(String userId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUser) {
			return super.getOrgIdOfUser(userId, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get org id of user#").append(userId).toString());
			}

			// Without a configured org-id attribute there is nothing to read, so null is returned
			// without contacting the directory.
			if (CommonUtil.isNullOrEmpty(USERORGID)) {
				return null;
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("");
				// Plain equality filter; for userId u1 it becomes (uid=u1) once wrapped in
				// parentheses below.
				filter.append(USERID).append("=").append(escapeFilterValue(userId));

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				List userList = new ArrayList();
				BasicMFUser user = null;
				for (Iterator entryIter = list.iterator(); entryIter.hasNext();) {
					Entry sre = (Entry) entryIter.next();
					user = new BasicMFUser();
					if (!CommonUtil.isNullOrEmpty(USERORGID)) {
						String userOrgId = sre.getAttributeValue(USERORGID);
						return userOrgId;
					}
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal(new StringBuilder().append("Unable to get org id of user#").append(userId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get org id of user#").append(userId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns recipients in the same order and with the same length as userIds. Entries are first
	 * indexed by id, then userIds is walked to pick each one out. An id with no matching entry
	 * yields a null element in its slot, and a repeated id yields the same recipient object twice.
	 * For userIds [u2, u1] where only u1 exists, the result is [null, recipient u1].
	 */
	public List getPotentialOwnerInfosByIdList(List userIds, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUser) {
			return super.getPotentialOwnerInfosByIdList(userIds, conn);
		} else {
			if (userIds.size() == 0) {
				return new ArrayList();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get recipient info of #id list").append(userIds).toString());
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("");
				if (userIds.size() > 0)
					filter.append("|");
				for (Iterator iter = userIds.iterator(); iter.hasNext();) {
					String userId = (String) iter.next();
					filter.append("(").append(USERID).append("=").append(escapeFilterValue(userId)).append(
							")");
				}

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				HashMap recipients = new HashMap();
				BasicMFUser user = null;
				for (Iterator entryIter = list.iterator(); entryIter.hasNext();) {
					Entry sre = (Entry) entryIter.next();
					user = new BasicMFUser();
					String id = sre.getAttributeValue(USERID);
					String name = sre.getAttributeValue(USERNAME);

					BasicMFPotentialOwner recipient = new BasicMFPotentialOwner();
					recipient.setId(id);
					recipient.setName(name);

					// If two entries share an id, the later one replaces the earlier one in the
					// map.
					recipients.put(id, recipient);
				}
				List sortRecipients = new ArrayList();
				for (Iterator userIdIter = userIds.iterator(); userIdIter.hasNext();) {
					String userId = (String) userIdIter.next();
					BasicMFPotentialOwner recipient = (BasicMFPotentialOwner) recipients.get(userId);
					sortRecipients.add(recipient);
				}
				return sortRecipients;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal(new StringBuilder().append("Unable to get recipient info of #id list").append(userIds).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get recipient info of #id list").append(userIds).toString());
			} finally {
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Maps each USERID value found to its USERNAME value using one OR search. Ids without an entry
	 * are absent from the map, and a user found without a name maps to null. Empty input returns
	 * an empty map before connecting.
	 */
	public HashMap getUserIdNameMapping(List userIds, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUser) {
			return super.getUserIdNameMapping(userIds, conn);
		} else {
			if (userIds.size() == 0) {
				return new HashMap();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get user id and name mapping of #").append(userIds).toString());
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("");
				if (userIds.size() > 0)
					filter.append("|");
				for (Iterator iter = userIds.iterator(); iter.hasNext();) {
					String userId = (String) iter.next();
					filter.append("(").append(USERID).append("=").append(escapeFilterValue(userId)).append(")");
				}
				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				HashMap recipients = new HashMap();
				BasicMFUser user = null;
				HashMap mapping = new HashMap();
				for (Iterator entryIter = list.iterator(); entryIter.hasNext();) {
					Entry sre = (Entry) entryIter.next();
					user = new BasicMFUser();
					String id = sre.getAttributeValue(USERID);
					String name = sre.getAttributeValue(USERNAME);
					mapping.put(id, name);
				}
				return mapping;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal(new StringBuilder().append("Unable to get user id and name mapping of #").append(userIds).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get user id and name mapping of #").append(userIds).toString());
			} finally {
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same id-to-name lookup as for users, but against DEPTABLE with DEPID and DEPNAME, and gated
	 * by isLdapDep. It returns an empty map without searching when the id list is empty or no
	 * department base DN is configured.
	 */
	public HashMap getDepIdNameMapping(List depIds, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapDep) {
			return super.getDepIdNameMapping(depIds, conn);
		} else {
			if (depIds.size() == 0 || (DEPTABLE == null || DEPTABLE.trim().length() == 0)) {
				return new HashMap();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get dep id and name mapping of #").append(depIds).toString());
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = DEPTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("");
				if (depIds.size() > 0)
					filter.append("|");
				for (Iterator iter = depIds.iterator(); iter.hasNext();) {
					String depId = (String) iter.next();
					filter.append("(").append(DEPID).append("=").append(escapeFilterValue(depId)).append(")");
				}
				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				HashMap recipients = new HashMap();
				BasicMFUser user = null;
				HashMap mapping = new HashMap();
				for (Iterator entryIter = list.iterator(); entryIter.hasNext();) {
					Entry sre = (Entry) entryIter.next();
					user = new BasicMFUser();
					String id = sre.getAttributeValue(DEPID);
					String name = sre.getAttributeValue(DEPNAME);
					mapping.put(id, name);
				}
				return mapping;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal(new StringBuilder().append("Unable to get dep id and name mapping of #").append(depIds).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get dep id and name mapping of #").append(depIds).toString());
			} finally {
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Role counterpart of getDepIdNameMapping: searches ROLETABLE by ROLEID and maps each id to
	 * its ROLENAME, with the same early returns for empty input and a blank base.
	 */
	public HashMap getRoleIdNameMapping(List roleIds, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapRole) {
			return super.getRoleIdNameMapping(roleIds, conn);
		} else {
			if (roleIds.size() == 0 || (ROLETABLE == null || ROLETABLE.trim().length() == 0)) {
				return new HashMap();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get role id and name mapping of #").append(roleIds).toString());
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = ROLETABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("");
				if (roleIds.size() > 0)
					filter.append("|");
				for (Iterator iter = roleIds.iterator(); iter.hasNext();) {
					String roleId = (String) iter.next();
					filter.append("(").append(ROLEID).append("=").append(escapeFilterValue(roleId)).append(")");
				}
				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				HashMap recipients = new HashMap();
				BasicMFUser user = null;
				HashMap mapping = new HashMap();
				for (Iterator entryIter = list.iterator(); entryIter.hasNext();) {
					Entry sre = (Entry) entryIter.next();
					user = new BasicMFUser();
					String id = sre.getAttributeValue(ROLEID);
					String name = sre.getAttributeValue(ROLENAME);
					mapping.put(id, name);
				}
				return mapping;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal(new StringBuilder().append("Unable to get role id and name mapping of #").append(roleIds).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get role id and name mapping of #").append(roleIds).toString());
			} finally {
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Lists the direct children of a department, meaning the entries under DEPTABLE whose
	 * DEPPARENTID equals depId. Each result carries the id and name from its entry and takes depId
	 * as its parent id. This is the single-level step that getAllSubDepIds and
	 * getSubDepIdsOfSubDeps call recursively, one search per department visited.
	 */
	public List getSubDepInfosOfDep(String depId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapDep) {
			return super.getSubDepInfosOfDep(depId, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get all sub dep infos by current depId id#").append(depId).toString());
			}

			LDAPConnection connection = null;
			List subDeps = new ArrayList();
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = DEPTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append(DEPPARENTID).append("=").append(escapeFilterValue(depId));

				// Sort keys are applied on the client by EntrySorter after the search, not sent to
				// the server. With DEPINDEX configured, the single key sorts on it, and the true
				// flag of SortKey asks for reverse order on that attribute.
				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (DEPINDEX != null && DEPINDEX.trim().length() > 0) {
					sortKeys.add(new SortKey(DEPINDEX, true));
				}

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);

				// false turns off hierarchy ordering, so only the sort keys decide the order of
				// the returned SortedSet.
				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFDep dep = null;
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					dep = new BasicMFDep();
					String id = sre.getAttributeValue(DEPID);
					String name = sre.getAttributeValue(DEPNAME);
					dep.setDepId(id);
					dep.setDepName(name);
					dep.setParentId(depId);
					subDeps.add(dep);
				}
				return subDeps;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to get all sub dep infos by current depId id#").append(depId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get all sub dep infos by current depId id#").append(depId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the given department ids followed by every ancestor id found by climbing DEPPARENTID
	 * links. The climb stops at DEPPARENTIDDEFAULT, at orgId, or at an entry without a parent
	 * attribute. For depIds [d3], where d3's parent is d2 and d2's parent is o1, with orgId o1,
	 * the result is [d3, d2, o1]. depIds itself is only read; the result is a new list.
	 */
	public List getTotalDepIds(List depIds, String orgId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapDep) {
			return super.getTotalDepIds(depIds, orgId, conn);
		}
		// Seeding the result with the inputs lets the recursive helper skip parents that are
		// already listed.
		List totalDepIds = new ArrayList();
		totalDepIds.addAll(depIds);
		if (depIds.size() > 0) {
			getParentDepIdOfDep(depIds, totalDepIds, orgId, conn);
		}
		return totalDepIds;
	}

	/**
	 * One level of the ancestor climb. It searches all of depIds at once, appends each unseen
	 * parent id to totalDepIds, and collects the parents still to be climbed into parentDepIds for
	 * the next recursive call. Each level opens its own connection, and that connection stays open
	 * until the deeper calls return, so a chain n levels deep holds n connections at its peak.
	 * conn is only passed along.
	 */
	private void getParentDepIdOfDep(List depIds, List totalDepIds, String orgId, Connection conn) throws MFFoundationException {
		LDAPConnection connection = null;
		List parentDepIds = new ArrayList();
		try {
			connection = LDAPHelper.getConnection(ldapConfig);
			String searchDN = DEPTABLE;
			StringBuffer filter = new StringBuffer();
			filter.append("");
			if (depIds.size() > 0)
				filter.append("|");
			for (Iterator iter = depIds.iterator(); iter.hasNext();) {
				String depId = (String) iter.next();
				filter.append("(").append(DEPID).append("=").append(escapeFilterValue(depId)).append(")");
			}
			List<SortKey> sortKeys = new ArrayList<SortKey>();
			if (DEPINDEX != null && DEPINDEX.trim().length() > 0) {
				sortKeys.add(new SortKey(DEPINDEX, true));
			}

			SearchRequest searchRequest = new SearchRequest(
					searchDN,
					SearchScope.SUB,
					new StringBuilder().append("(").append(filter).append(")").toString(),
					new String[] {});
			searchRequest.addControl(new SubentriesRequestControl());
			SearchResult searchResult = connection.search(searchRequest);

			EntrySorter entrySorter = new EntrySorter(false, sortKeys);
			SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

			for (Iterator entryIter = sortedEntries.iterator(); entryIter.hasNext();) {
				Entry sre = (Entry) entryIter.next();
				String parentDepId = sre.getAttributeValue(DEPPARENTID);
				// contains compares with equals and accepts null, so an entry without a parent
				// attribute adds a single null to totalDepIds.
				if (!totalDepIds.contains(parentDepId)) {
					totalDepIds.add(parentDepId);
				}
				// A parent is climbed further only when it is present and is neither the
				// configured default parent value nor the organisation id. Those two values are
				// still recorded above, which is why o1 appears in the example result.
				if (parentDepId != null && !parentDepId.equals(DEPPARENTIDDEFAULT)
						&& !parentDepId.equals(orgId)) {
					// Deduplicates within this level, so siblings that share a parent produce one
					// search term, not two.
					if (!parentDepIds.contains(parentDepId)) {
						parentDepIds.add(parentDepId);
					}
				}
			}
			// Recursion ends when a level yields no further parents to climb.
			if (parentDepIds.size() > 0) {
				getParentDepIdOfDep(parentDepIds, totalDepIds, orgId, conn);
			}
		} catch (Exception e) {
			log.fatal(new StringBuilder().append("Unable to get parent dep id of depId id#").append(depIds).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get parent dep id of depId id#").append(depIds).toString());
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the DEPPARENTID of the department whose DEPID equals depId, or null when no entry
	 * matches or the entry has no parent attribute. If several entries match, the loop keeps
	 * overwriting, so the last entry the server returns wins.
	 */
	public String getParentDepIdOfDep(String depId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapDep) {
			return super.getParentDepIdOfDep(depId, conn);
		} else {
			LDAPConnection connection = null;
			List parentDepIds = new ArrayList();
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = DEPTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append(DEPID).append("=").append(escapeFilterValue(depId));

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);

				List result = searchResult.getSearchEntries();
				String parentDepId = null;
				for (Iterator iter = result.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					parentDepId = sre.getAttributeValue(DEPPARENTID);
				}
				return parentDepId;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to get parent dep id of depId id#").append(depId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get parent dep id of depId id#").append(depId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Lists the direct children of a role catalog that are themselves catalogs, meaning their
	 * ROLETYPEVALUE attribute equals ROLETYPEDEFAULT. getSubRoleInfosOfRoleCatalog returns the
	 * complementary set under the same parent. Results are BasicMFRole objects holding only an id
	 * and a name.
	 */
	public List getSubRoleCatalogInfosOfRoleCatalog(String roleCatalogId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapRole) {
			return super.getSubRoleCatalogInfosOfRoleCatalog(roleCatalogId, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get all sub role catalog infos by current role catalog id#").append(roleCatalogId).toString());
			}
			// The child relation can only be expressed through a parent attribute, so a blank
			// ROLEPARENTID is treated as a configuration error. This exception is thrown before
			// the try block and reaches the caller unwrapped.
			if (ROLEPARENTID == null || ROLEPARENTID.trim().length() == 0) {
				log.error("invalid role parent id column configration");
				throw new MFFoundationException("invalid role parent id column configration");
			}

			LDAPConnection connection = null;
			List subRoleCatalogs = new ArrayList();
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = ROLETABLE;
				StringBuffer filter = new StringBuffer();
				// With ROLEPARENTID pid, ROLETYPEVALUE type and ROLETYPEDEFAULT cat, catalog c1
				// gives (&(pid=c1)(type=cat)) once wrapped.
				filter.append("&(").append(ROLEPARENTID).append("=").append(escapeFilterValue(roleCatalogId)).append(")");
				filter.append("(").append(ROLETYPEVALUE).append(
						"=").append(ROLETYPEDEFAULT).append(")");

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (ROLEINDEX != null && ROLEINDEX.trim().length() > 0) {
					sortKeys.add(new SortKey(ROLEINDEX, true));
				}

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);

				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFRole role = null;
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					role = new BasicMFRole();
					String id = sre.getAttributeValue(ROLEID);
					String name = sre.getAttributeValue(ROLENAME);
					role.setRoleId(id);
					role.setRoleName(name);
					subRoleCatalogs.add(role);
				}
				return subRoleCatalogs;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to get all sub role catalog infos by current role catalog id#").append(roleCatalogId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get all sub role catalog infos by current role catalog id#").append(roleCatalogId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Lists the direct children of a role catalog whose type attribute does not equal
	 * ROLETYPEDEFAULT, which are the roles rather than the sub-catalogs.
	 */
	public List getSubRoleInfosOfRoleCatalog(String roleCatalogId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapRole) {
			return super.getSubRoleInfosOfRoleCatalog(roleCatalogId, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get all sub role infos by current role catalog id#").append(roleCatalogId).toString());
			}
			if (ROLEPARENTID == null || ROLEPARENTID.trim().length() == 0) {
				log.error("invalid role parent id column configration");
				throw new MFFoundationException("invalid role parent id column configration");
			}

			LDAPConnection connection = null;
			List subRoles = new ArrayList();
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = ROLETABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("&(").append(ROLEPARENTID).append("=").append(escapeFilterValue(roleCatalogId)).append(")");
				// The negated term gives (&(pid=c1)(!(type=cat))) with the same example names.
				filter.append("(!(").append(ROLETYPEVALUE).append("=").append(ROLETYPEDEFAULT).append("))");

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (ROLEINDEX != null && ROLEINDEX.trim().length() > 0) {
					sortKeys.add(new SortKey(ROLEINDEX, true));
				}
				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);

				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFRole role = null;
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					role = new BasicMFRole();
					String id = sre.getAttributeValue(ROLEID);
					String name = sre.getAttributeValue(ROLENAME);
					role.setRoleId(id);
					role.setRoleName(name);
					subRoles.add(role);
				}
				return subRoles;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to get all sub role catalog infos by current role catalog id#").append(roleCatalogId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get all sub role catalog infos by current role catalog id#").append(roleCatalogId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns every entry under ROLETABLE with object class inetOrgPerson as a BasicMFRole holding
	 * ROLEID and ROLENAME, sorted on the client by ROLEID when that name is configured. The filter
	 * is fixed, so no configured role type or parent attribute narrows it.
	 */
	public List getAllRoleInfos(Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapRole) {
			return super.getAllRoleInfos(conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("get all roles been called");
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = ROLETABLE;
				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (ROLEID != null && ROLEID.trim().length() > 0) {
					sortKeys.add(new SortKey(ROLEID, true));
				}
				List roleList = new ArrayList();

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						"(objectclass=inetOrgPerson)",
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				// Prints the match count to standard output on every call, whatever the log level.
				System.out.println("result size:"
						+ searchResult.getEntryCount());
				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFRole role = null;
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					role = new BasicMFRole();
					String id = sre.getAttributeValue(ROLEID);
					String name = sre.getAttributeValue(ROLENAME);
					role.setRoleId(id);
					role.setRoleName(name);
					roleList.add(role);
				}
				return roleList;
			} catch (Exception e) {
				log.fatal("Unable to get get all roles been called", e);
				throw new MFFoundationException("Unable to get all roles been called");
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the USERROLEUSERID values of the user-role entries whose USERROLEROLEID equals
	 * titleId, optionally narrowed by a department limit. A null or blank titleId returns an empty
	 * list before any connection is opened. The list holds one id per matching entry, so a user
	 * who holds the role under two limits appears twice when both match.
	 */
	public List getUserIdsWithRole(String titleId, String limitDepId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUserRole) {
			return super.getUserIdsWithRole(titleId, limitDepId, conn);
		} else {
			if (log.isDebugEnabled()) {
				// Prints whether limitDepId is blank to standard output, but only while debug
				// logging is on.
				System.out.println(CommonUtil.isNullOrEmpty(limitDepId));
				log.debug(new StringBuilder().append("get use ids of title #").append(titleId).append(", limitDepId #").append(limitDepId).toString());
			}
			List userIds = new ArrayList();
			if (titleId == null || titleId.trim().length() == 0) {
				return userIds;
			}

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERROLETABLE;
				StringBuffer filter = new StringBuffer();
				// The AND prefix and the limit term are added under the same condition, so the
				// filter is either (&(rid=t1)(lim=d2)) or just (rid=t1). A blank limitDepId or an
				// unconfigured limit attribute drops the limit entirely.
				if (!CommonUtil.isNullOrEmpty(limitDepId)
						&& !CommonUtil.isNullOrEmpty(USERROLELIMITDEPID)) {
					filter.append("&");
				}
				filter.append("(").append(USERROLEROLEID).append("=").append(escapeFilterValue(titleId)).append(")");
				if (!CommonUtil.isNullOrEmpty(limitDepId)
						&& !CommonUtil.isNullOrEmpty(USERROLELIMITDEPID)) {
					// A limitDepId of exactly * is appended raw to form a presence test, (lim=*),
					// which matches any entry that has a limit value at all;
					// getUserIdsInDepAndRole relies on this. Every other value is escaped, so d*
					// would match only the literal text d*.
					filter.append("(").append(USERROLELIMITDEPID).append("=").append("*".equals(limitDepId) ? limitDepId : escapeFilterValue(limitDepId)).append(")");
				}

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (USERROLEINDEX != null && USERROLEINDEX.trim().length() > 0) {
					sortKeys.add(new SortKey(USERROLEINDEX, true));
				}

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFDep dep = null;
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					dep = new BasicMFDep();
					String userId = sre.getAttributeValue(USERROLEUSERID);
					userIds.add(userId);
				}
				return userIds;
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				log.fatal(new StringBuilder().append("get use ids of role #").append(titleId).append(", limitDepId #").append(limitDepId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("get use ids of role #").append(titleId).append(", limitDepId #").append(limitDepId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Finds a user by logon name and fills in the id, the name and the optional attributes. The
	 * search uses the literal attribute name logonName rather than a configured one. It returns
	 * null when nothing matches; when several entries match, it returns the user built from the
	 * last one, because each pass replaces user.
	 */
	public MFUser lookupUser(String logonName, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUser) {
			return super.lookupUser(logonName, conn);
		} else {
			// Writes a fixed message to standard output on every LDAP-mode lookup.
			System.out.println("进入ldap模式查询...");
			log.debug(new StringBuilder().append("get user been called, logonName#").append(logonName).toString());

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERTABLE;
				StringBuffer filter = new StringBuffer();
				// the logon name is escaped so it cannot alter the filter
				filter.append("logonName").append("=").append(logonName == null ? null : Filter.encodeValue(logonName));

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				List list = searchResult.getSearchEntries();
				BasicMFUser user = null;
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					Entry entry = (Entry) iter.next();
					user = new BasicMFUser();
					String userId = entry.getAttributeValue(USERID);
					user.setUserId(userId);

					String userName = entry.getAttributeValue(USERNAME);
					user.setUserName(userName);

					// Here each optional attribute is read only if it is both configured and
					// present on the entry; when it is absent, the setter is not called at all.
					if (!CommonUtil.isNullOrEmpty(USERMOBILE)
							&& entry.getAttribute(USERMOBILE) != null) {
						String mobileNumber = entry.getAttributeValue(USERMOBILE);
						user.setMobileNumber(mobileNumber);
					}

					if (!CommonUtil.isNullOrEmpty(USEREMAIL)
							&& entry.getAttribute(USEREMAIL) != null) {
						String email = entry.getAttributeValue(USEREMAIL);
						user.setEmail(email);
					}

					if (!CommonUtil.isNullOrEmpty(USERRTX)
							&& entry.getAttribute(USERRTX) != null) {
						String rtxNumber = entry.getAttributeValue(USERRTX);
						user.setRTXNumber(rtxNumber);
					}

					if (!CommonUtil.isNullOrEmpty(USERORGID)
							&& entry.getAttribute(USERORGID) != null) {
						String userOrgId = entry.getAttributeValue(USERORGID);
						user.setOrgId(userOrgId);
					}
				}
				return user;
			} catch (Exception e) {
				e.printStackTrace();
				log.fatal(new StringBuilder().append("Unable to get user been called, logonName#").append(logonName).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get user been called, logonName#").append(logonName).toString());
			} finally {
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns one BasicMFRole per user-role entry of userId, carrying only the role id plus limit
	 * information; role names are not filled in. The unlimited flag is set when no limit attribute
	 * is configured, when no default limit value is configured, or when the entry's limit equals
	 * USERROLELIMITDEPIDDEFAULT.
	 */
	public List getRoleInfosOfUser(String userId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUserRole) {
			return super.getRoleInfosOfUser(userId, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get role ids of user ").append(userId).toString());
			}

			LDAPConnection connection = null;
			List roleIds = new ArrayList();
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERROLETABLE;
				StringBuffer filter = new StringBuffer();
				filter.append(USERROLEUSERID).append("=").append(escapeFilterValue(userId));

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				SearchRequest searchRequest = new SearchRequest(searchDN,
						SearchScope.SUB, new StringBuilder("(").append(filter).append(")").toString(), new String[] {});

				searchRequest.addControl(new SubentriesRequestControl());

				SearchResult searchResult = connection.search(searchRequest);
				List titles = new ArrayList();

				for (Iterator iter = searchResult.getSearchEntries().iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					BasicMFRole role = new BasicMFRole();
					String id = sre.getAttributeValue(USERROLEROLEID);
					role.setRoleId(id);
					// Example with USERROLELIMITDEPIDDEFAULT set to 0: an entry limited to 0
					// becomes unlimited, and one limited to d5 keeps limitDepId d5 with the flag
					// untouched. An entry with no limit value also leaves the flag untouched,
					// because equals(null) is false.
					if (!CommonUtil.isNullOrEmpty(USERROLELIMITDEPID)) {
						String limitedDepId = sre.getAttributeValue(USERROLELIMITDEPID);
						role.setLimitDepId(limitedDepId);
						if (CommonUtil.isNullOrEmpty(USERROLELIMITDEPIDDEFAULT)
								|| USERROLELIMITDEPIDDEFAULT.equals(limitedDepId)) {
							role.setUnLimitedFlag(true);
						}
					} else {
						role.setUnLimitedFlag(true);
					}

					titles.add(role);
				}
				return titles;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to get titles of user ").append(userId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get titles of user ").append(userId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the USERDEPDEPID of every user-department entry whose USERDEPUSERID equals userId,
	 * in server order, without sorting or deduplication. An entry missing the department attribute
	 * contributes a null.
	 */
	public List getDepIdsOfUser(String userId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUserDep) {
			return super.getDepIdsOfUser(userId, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get dep ids of user ").append(userId).toString());
			}

			LDAPConnection connection = null;
			List roleIds = new ArrayList();
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERDEPTABLE;
				StringBuffer filter = new StringBuffer();
				filter.append(USERDEPUSERID).append("=").append(escapeFilterValue(userId));

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				SearchRequest searchRequest = new SearchRequest(searchDN,
						SearchScope.SUB, new StringBuilder("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());

				SearchResult searchResult = connection.search(searchRequest);
				List depIds = new ArrayList();
				for (Iterator iter = searchResult.getSearchEntries().iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					depIds.add(sre.getAttributeValue(USERDEPDEPID));
				}
				return depIds;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to get dep ids of user ").append(userId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to get dep ids of user ").append(userId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns full user records for the members of depId by combining getUserIdsInDep with
	 * lookupUsersByIdSet. The ids pass through a HashSet, so duplicates collapse, and the output
	 * follows the order of the user search rather than membership order. When LDAP serves neither
	 * users nor memberships, the superclass answers.
	 */
	public List getSubUserInfosOfDep(String depId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapUserDep) {
			// Membership is not held in LDAP here but user records are, so this.getUserIdsInDep
			// takes its tree-walking branch and the records are then looked up in LDAP.
			if (!isLdapEnable || !isLdapUser) {
				return super.getSubUserInfosOfDep(depId, conn);
			} else {
				List userIds = getUserIdsInDep(depId, conn);
				Set userIdSet = new HashSet();
				userIdSet.addAll(userIds);
				List userInfos = this.lookupUsersByIdSet(userIdSet, conn);
				return userInfos;
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get user of dep :").append(depId).toString());
			}

			List users = new ArrayList();
			// A blank DEPID yields an empty list immediately, like the same guard in
			// getUserIdsInDep.
			if ((DEPID == null || DEPID.trim().length() == 0)) {
				return users;
			}
			users = this.getUserIdsInDep(depId, conn);
			Set userIdSet = new HashSet();
			userIdSet.addAll(users);
			List userInfos = this.lookupUsersByIdSet(userIdSet, conn);
			return userInfos;
		}
	}

	/**
	 * Collects the ids of every descendant of depId, but not depId itself, by a depth-first walk
	 * with one getSubDepInfosOfDep call per department visited. The HashSet drops repeats, and its
	 * iteration order is unspecified, which sets the term order of any filter built from it.
	 */
	private Set getAllSubDepIds(String depId, Connection conn) {
		Set depIds = new HashSet();
		List subDeps = this.getSubDepInfosOfDep(depId, conn);
		for (Iterator iter = subDeps.iterator(); iter.hasNext();) {
			BasicMFDep dep = (BasicMFDep) iter.next();
			depIds.add(dep.getDepId());
			this.getAllSubDepIds(dep.getDepId(), depIds, conn);
		}
		return depIds;
	}

	/**
	 * Recursive step that adds into the caller's set, one tree level per call.
	 */
	private void getAllSubDepIds(String depId, Set depIds, Connection conn) {
		List subDeps = this.getSubDepInfosOfDep(depId, conn);
		for (Iterator iter = subDeps.iterator(); iter.hasNext();) {
			BasicMFDep dep = (BasicMFDep) iter.next();
			depIds.add(dep.getDepId());
			this.getAllSubDepIds(dep.getDepId(), depIds, conn);
		}
	}

	/**
	 * Appends descendant ids to subDepIds in preorder. For a root d1 whose children are d2 (with
	 * child d4) and d3, a list starting as [d1] becomes [d1, d2, d4, d3]. Because this is a list,
	 * not a set, nothing is deduplicated.
	 */
	private void getSubDepIdsOfSubDeps(String depId, List subDepIds, Connection conn) {
		List subDeps = this.getSubDepInfosOfDep(depId, conn);
		for (Iterator iter = subDeps.iterator(); iter.hasNext();) {
			MFDep dep = (MFDep) iter.next();
			subDepIds.add(dep.getDepId());
			getSubDepIdsOfSubDeps(dep.getDepId(), subDepIds, conn);
		}
	}

	/**
	 * There are three branches. With isLdapEnable unset, or neither isLdapUserDep nor isLdapUser
	 * set, the superclass answers. When isLdapUser is set but isLdapUserDep is not, the department
	 * tree is walked through getSubDepInfosOfDep but membership comes from
	 * super.getUserIdsInDeps. Otherwise
	 * membership is searched in USERDEPTABLE here. In every branch the result covers depId and all
	 * its descendants.
	 */
	public List getUserIdsInDep(String depId, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || (!isLdapUserDep && !isLdapUser)) {
			return super.getUserIdsInDep(depId, conn);
		} else if (!isLdapUserDep) {
			// Seeds the list with depId so the superclass membership query covers the department
			// itself; the helper appends the descendants after it.
			List allDepIds = new ArrayList();
			allDepIds.add(depId);
			this.getSubDepIdsOfSubDeps(depId, allDepIds, conn);
			// super is called explicitly, so the membership lookup runs on the inherited store
			// even though the department structure came from LDAP.
			List userIds = super.getUserIdsInDeps(allDepIds, conn);
			return userIds;
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("get users of dep:").append(depId).toString());
			}
			List userIds = new ArrayList();
			if ((DEPID == null || DEPID.trim().length() == 0)) {
				return userIds;
			}

			// The tree walk runs before the connection below is opened, and its failures propagate
			// as thrown by getSubDepInfosOfDep rather than through this method's catch.
			Set depIds = this.getAllSubDepIds(depId, conn);
			depIds.add(depId);

			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = USERDEPTABLE;
				StringBuffer filter = new StringBuffer();
				// With only depId in the set, a plain equality filter is used; otherwise the
				// filter is an OR over every id. For d1 with children d2 and d3 and USERDEPDEPID
				// dep, that is (|(dep=d1)(dep=d2)(dep=d3)) in set order.
				if (depIds.size() > 1) {
					filter.append("|");
					for (Iterator iter = depIds.iterator(); iter.hasNext();) {
						String id = (String) iter.next();
						filter.append("(").append(USERDEPDEPID).append("=").append(escapeFilterValue(id)).append(")");
					}
				} else {
					filter.append(USERDEPDEPID).append("=").append(escapeFilterValue(depId));
				}

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (USERDEPINDEX != null && USERDEPINDEX.trim().length() > 0) {
					sortKeys.add(new SortKey(USERDEPINDEX, true));
				}

				SearchRequest searchRequest = new SearchRequest(searchDN,
						SearchScope.SUB, new StringBuilder("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFDep dep = null;
				// One id per membership entry, so a user who belongs to two of the departments
				// appears twice; the list is ordered by USERDEPINDEX when that name is configured.
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					dep = new BasicMFDep();
					String userId = sre.getAttributeValue(USERDEPUSERID);
					userIds.add(userId);
				}
				return userIds;
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
				log.fatal(new StringBuilder().append("unable to get users of dep:").append(depId).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("unable to get users of dep:").append(depId).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the users getUserIdsInDep reports for depId who also hold roleId under the * limit,
	 * followed by the users holding roleId limited to exactly depId. Each source picks LDAP or the
	 * superclass by its own flags. For department members [u1, u2, u3], role holders [u2, u9] and
	 * exact-department holders [u3], the result is [u2, u3]. A user found by both parts appears
	 * twice.
	 */
	public List getUserIdsInDepAndRole(String depId, String roleId, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get user ids of organization #").append(depId).append(", and titles #").append(roleId).toString());
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List userIds = new ArrayList();

		try {
			List idsOfDep = null;
			if (isLdapEnable && isLdapUserDep) {
				idsOfDep = this.getUserIdsInDep(depId, conn);
			} else {
				idsOfDep = super.getUserIdsInDep(depId, conn);
			}

			List idsOfRole = null;
			if (isLdapEnable && isLdapUserRole) {
				idsOfRole = this.getUserIdsWithRole(roleId, "*", conn);
			} else {
				idsOfRole = super.getUserIdsWithRole(roleId, null, conn);
			}

			// The intersection keeps the order of idsOfDep; contains on a list costs up to one
			// comparison per role holder for each department member.
			for (Iterator iter = idsOfDep.iterator(); iter.hasNext();) {
				String id = (String) iter.next();
				if (idsOfRole.contains(id)) {
					userIds.add(id);
				}
			}

			// The exact-department part runs only with a non-null depId and a configured limit
			// attribute; otherwise only the intersection is returned.
			if (depId != null && USERROLELIMITDEPID != null
					&& USERROLELIMITDEPID.trim().length() > 0) {
				List idsOfPosition = null;
				if (isLdapEnable && isLdapUserRole) {
					idsOfPosition = this.getUserIdsWithRole(roleId, depId, conn);
				} else {
					idsOfPosition = super.getUserIdsWithRole(roleId, depId, conn);
				}
				userIds.addAll(idsOfPosition);
			}
			log.debug(new StringBuilder().append("the result of users in dep and role is:").append(userIds).toString());
			return userIds;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder().append("unable to get user ids of department #").append(depId).append(", and titles #").append(roleId).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("unable to get user ids of department #").append(depId).append(", and titles #").append(roleId).toString());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Substring search over roles, matching entries whose ROLEID contains id and whose ROLENAME
	 * contains name. Both values are escaped, so any * inside them counts literally. For id r1 and
	 * name admin the filter is (&(rid=*r1*)(rname=*admin*)). Results are sorted on the client by
	 * ROLEID when that name is configured.
	 */
	public List queryRoleInfos(String id, String name, String orderFilter, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapRole) {
			return super.queryRoleInfos(id, name, orderFilter, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("search roles by key id#").append(id).append(",name#").append(name).toString());
			}
			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = ROLETABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("&(").append(ROLEID).append("=*").append(escapeFilterValue(id))
						.append("*)");
				filter.append("(").append(ROLENAME).append("=*").append(escapeFilterValue(name))
						.append("*)");
				// Prints the filter to standard output on every call.
				System.out.println(new StringBuilder().append("filter")
						.append(filter).toString());
				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (ROLEID != null && ROLEID.trim().length() > 0) {
					sortKeys.add(new SortKey(ROLEID, true));
				}
				List roleList = new ArrayList();

				SearchRequest searchRequest = new SearchRequest(searchDN,
						SearchScope.SUB, new StringBuilder("(").append(filter).append(")").toString(), new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());
				// Prints whether the sorted result is empty to standard output.
				System.out.println(new StringBuilder().append("is empty:")
						.append(sortedEntries.isEmpty()).toString());
				BasicMFRole role = null;
				for (Iterator iter = sortedEntries.iterator(); iter.hasNext();) {
					Entry sre = (Entry) iter.next();
					role = new BasicMFRole();
					String roleId = sre.getAttributeValue(ROLEID);
					String roleName = sre.getAttributeValue(ROLENAME);
					role.setRoleId(roleId);
					role.setRoleName(roleName);
					roleList.add(role);
				}
				return roleList;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to search roles by key id#").append(id).append(",name#").append(name).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to search roles by key id#").append(id).append(",name#").append(name).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Runs the same substring search as queryRoleInfos, then pages on the client: the whole match
	 * set is fetched and sorted, start entries are skipped and up to count roles are collected.
	 * The BasicPage receives the collected roles, the requested start and count, and the total
	 * match count.
	 */
	public Page queryRoleInfosPage(String id, String name, String orderFilter, int start, int count, Connection conn) throws MFFoundationException {
		if (!isLdapEnable || !isLdapRole) {
			return super.queryRoleInfosPage(id, name, orderFilter, start, count, conn);
		} else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("search roles by key id#").append(id).append(",name#").append(name).toString());
			}
			LDAPConnection connection = null;
			try {
				connection = LDAPHelper.getConnection(ldapConfig);
				String searchDN = ROLETABLE;
				StringBuffer filter = new StringBuffer();
				filter.append("&(").append(ROLEID).append("=*").append(escapeFilterValue(id)).append("*)");
				filter.append("(").append(ROLENAME).append("=*").append(escapeFilterValue(name)).append("*)");

				List<SortKey> sortKeys = new ArrayList<SortKey>();
				if (ROLEID != null && ROLEID.trim().length() > 0) {
					sortKeys.add(new SortKey(ROLEID, true));
				}
				List roleList = new ArrayList();

				SearchRequest searchRequest = new SearchRequest(
						searchDN,
						SearchScope.SUB,
						new StringBuilder().append("(").append(filter).append(")").toString(),
						new String[] {});
				searchRequest.addControl(new SubentriesRequestControl());
				SearchResult searchResult = connection.search(searchRequest);
				// totalSize counts every matching entry before paging; for 25 matches, start 20
				// and count 10, the page holds 5 roles and reports a total of 25.
				int totalSize = searchResult.getEntryCount();

				EntrySorter entrySorter = new EntrySorter(false, sortKeys);
				SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());

				BasicMFRole role = null;
				// start is 0-based: start entries are skipped before collecting. For example,
				// start 10 with count 10 skips 10 entries and returns entries 11 to 20. A start of
				// 0 or less skips nothing.
				int state = start;
				Iterator iter = sortedEntries.iterator();
				// skip the entries before the requested start position
				while (state > 0 & iter.hasNext()) {
					state--;
					iter.next();
				}
				// A count of 0 or less collects nothing, and the loop also stops early when the
				// entries run out.
				while (roleList.size() < count && iter.hasNext()) {
					Entry sre = (Entry) iter.next();
					role = new BasicMFRole();
					String roleId = sre.getAttributeValue(ROLEID);
					String roleName = sre.getAttributeValue(ROLENAME);
					role.setRoleId(roleId);
					role.setRoleName(roleName);
					roleList.add(role);
				}
				Page page = new BasicPage(roleList, start, count, totalSize);
				return page;
			} catch (Exception e) {
				log.fatal(new StringBuilder().append("Unable to search role page by key id#").append(id).append(",name#").append(name).toString(), e);
				throw new MFFoundationException(new StringBuilder().append("Unable to search role page by key id#").append(id).append(",name#").append(name).toString());
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads a single count from a result set: it moves to the first row and returns column 1 as an
	 * int, where SQL NULL gives 0. On an empty result set there is no current row after next, and
	 * JDBC drivers throw SQLException from getInt.
	 */
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
		rsSize.next();
		int maxNumber = rsSize.getInt(1);
		return maxNumber;
	}
}
