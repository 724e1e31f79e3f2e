/*
 * Reads an XML mapping resource from the classpath and records which table and which columns hold
 * user, role, department, user-role and user-department data, plus optional LDAP server settings.
 * The constructor does all the work: load finds the stream, a DOM parser reads it,
 * parseLdapServerConfig runs first, and then each section of the first ORGANIZATION element is
 * read in turn. Every section and column uses only the first matching element, so a missing
 * element leaves its fields null or at their field defaults. The remaining methods are read-only
 * getters, and several turn raw attribute strings into booleans by case-insensitive comparison.
 */
package com.gallarel.engine.foundation.config;

import com.gallarel.engine.foundation.organization.IDType;
import com.gallarel.engine.foundation.organization.LDAPServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Immutable after construction, since no method other than the constructor and
 * parseLdapServerConfig assigns a field, and both run only while the object is being built.
 */
public class OrganizationTable
{
	private HashMap ormappingMap = new HashMap();

	/**
	 * Set only when the mapping has a SERVER element under ORGANIZATION; otherwise it stays null
	 * and getLdapServerConfig returns null.
	 */
	private LDAPServerConfig ldapConfig;
	/**
	 * Mirrors whether ldapConfig was built; parseLdapServerConfig sets it in both branches, so it
	 * is always decided before the constructor returns.
	 */
	private boolean isLdapEnable;

	/**
	 * The mappingFile argument is a class-loader resource path, not a file system path. Missing,
	 * malformed or unreadable resources all surface as IllegalArgumentException carrying the path,
	 * and a SAX or IO failure is attached as the cause.
	 */
	public OrganizationTable(String mappingFile)
	{
		// load returns null both when the resource does not exist and when the lookup itself
		// throws, so both cases end in the same exception below.
		InputStream is = load(mappingFile);
		if (is == null)
		{
			throw new IllegalArgumentException("mapping file not found on classpath: "
					+ mappingFile);
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness does not change the lookups below, because getElementsByTagName
		// matches on the qualified tag name as written.
		dbf.setNamespaceAware(true);

		// do not resolve external entities from the mapping file
		try
		{
			// A parser that rejects either feature throws ParserConfigurationException, which is
			// swallowed, so construction continues with that feature left at the parser's default.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		// With expansion off, entity references stay as EntityReference nodes in the tree instead
		// of being replaced by their text.
		dbf.setExpandEntityReferences(false);

		DocumentBuilder db = null;
		try
		{
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		Document doc = null;
		try
		{
			// DocumentBuilder.parse reads the whole stream into an in-memory DOM before any
			// mapping value is extracted.
			doc = db.parse(is);
		}
		catch (SAXException e)
		{
			throw new IllegalArgumentException("malformed mapping file: "
					+ mappingFile, e);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("unreadable mapping file: "
					+ mappingFile, e);
		}
		finally
		{
			// Runs on success and on both failure paths, so the classpath stream is released
			// before any exception leaves the constructor; an error while closing is ignored so it
			// cannot hide the parse result.
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}

		// Called before the table sections are read, so the LDAP fields are already set no matter
		// how the rest of the mapping looks. It looks up ORGANIZATION on its own instead of
		// receiving root.
		parseLdapServerConfig(doc);

		// Only the first ORGANIZATION element counts. getElementsByTagName searches all
		// descendants in document order, so an ORGANIZATION nested at any depth is found as well.
		Element root = (Element) doc.getElementsByTagName("ORGANIZATION")
				.item(0);

		// All five lists are taken from the same root. Because the search covers every descendant,
		// a USER element placed inside another section would still be taken as the user section if
		// it comes first in document order.
		NodeList userEles = root.getElementsByTagName("USER");
		NodeList roleEles = root.getElementsByTagName("ROLE");
		NodeList depEles = root.getElementsByTagName("DEP");
		NodeList userRoleEles = root.getElementsByTagName("USERROLE");
		NodeList userDepEles = root.getElementsByTagName("USERDEP");

		log.debug(" start init schema mapping...");
		// DOM getElementsByTagName returns an empty list when nothing matches, so the length check
		// is what skips an absent USER section and leaves every user field at its default.
		if (userEles != null && userEles.getLength() > 0)
		{
			Element userEle = (Element) userEles.item(0);
			userTableName = userEle.getAttribute("TABLE_NAME");
			// Stored as the raw attribute string; isUserTableEnable later turns it into a boolean,
			// and only the value true in any letter case counts as enabled.
			this.userTableEnable = userEle.getAttribute("IS_ENABLE");

			String userStore = userEle.getAttribute("STORE_TYPE");
			// The store type keeps its field default db unless the attribute equals Ldap in any
			// letter case; for example LDAP and ldap both select Ldap, while any other value
			// leaves db.
			if (userStore != null && "Ldap".equalsIgnoreCase(userStore))
			{
				this.userStoreType = "Ldap";
			}
			log.debug("user table name is:" + userTableName + ", is enable is:"
					+ userTableEnable + ", store type is:" + userStoreType);

			// Child lookups search all descendants of the USER element, so the first ID in
			// document order is used even if it is nested more deeply.
			NodeList userIdEles = userEle.getElementsByTagName("ID");
			if (userIdEles != null && userIdEles.getLength() > 0)
			{
				Element userIdEle = (Element) userIdEles.item(0);
				this.userIdColName = userIdEle.getAttribute("COLNAME");
				log.debug("user id colum name of user table is:"
						+ this.userIdColName);

				// The attribute name Type is matched case-sensitively by DOM, while its value is
				// compared with IDType.NUMBER ignoring case. Any other value, or no attribute,
				// keeps the field default IDType.STRING.
				String userIdTypeStr = userIdEle.getAttribute("Type");
				if (IDType.NUMBER.toString().equalsIgnoreCase(userIdTypeStr))
				{
					this.userIdType = IDType.NUMBER;
				}
			}

			NodeList userIdLogonEles = userEle
					.getElementsByTagName("LOGONNAME");
			if (userIdLogonEles != null && userIdLogonEles.getLength() > 0)
			{
				Element userIdLogonEle = (Element) userIdLogonEles.item(0);
				this.userLogonNameColName = userIdLogonEle
						.getAttribute("COLNAME");
				log.debug("user logon name colum name of user table is:"
						+ this.userLogonNameColName);
			}

			// This search is limited to the USER element, so a PASSWORD under SERVER is not picked
			// up here unless SERVER is nested inside USER.
			NodeList passwordEles = userEle.getElementsByTagName("PASSWORD");
			if (passwordEles != null && passwordEles.getLength() > 0)
			{
				Element passwordEle = (Element) passwordEles.item(0);
				this.userPasswordColName = passwordEle.getAttribute("COLNAME");
				log.debug("user password colum name of user table is:"
						+ this.userPasswordColName);
			}

			NodeList userNameEles = userEle.getElementsByTagName("USERNAME");
			if (userNameEles != null && userNameEles.getLength() > 0)
			{
				Element userNameEle = (Element) userNameEles.item(0);
				this.userNameColName = userNameEle.getAttribute("COLNAME");
				log.debug("user name colum name of user table is:"
						+ this.userNameColName);
			}

			NodeList userOrgIdEles = userEle.getElementsByTagName("ORGID");
			if (userOrgIdEles != null && userOrgIdEles.getLength() > 0)
			{
				Element userOrgIdEle = (Element) userOrgIdEles.item(0);
				this.userOrgIdColName = userOrgIdEle.getAttribute("COLNAME");
				log.debug("user's org id colum name of user table is:"
						+ this.userOrgIdColName);
			}

			NodeList emailNameEles = userEle.getElementsByTagName("EMAILNAME");
			if (emailNameEles != null && emailNameEles.getLength() > 0)
			{
				Element emailNameEle = (Element) emailNameEles.item(0);
				this.userEmailColName = emailNameEle.getAttribute("COLNAME");
				log.debug("user email colum name of user table is:"
						+ this.userEmailColName);
			}

			NodeList mobileNameEles = userEle
					.getElementsByTagName("MOBILENUMBER");
			if (mobileNameEles != null && mobileNameEles.getLength() > 0)
			{
				Element mobileNameEle = (Element) mobileNameEles.item(0);
				this.userMobileColName = mobileNameEle.getAttribute("COLNAME");
				log.debug("user mobile colum name of user table is:"
						+ this.userMobileColName);
			}

			NodeList rtxNumberEles = userEle
					.getElementsByTagName("RTXNUMBER");
			if (rtxNumberEles != null && rtxNumberEles.getLength() > 0)
			{
				Element rtxNumberEle = (Element) rtxNumberEles.item(0);
				this.userRTXColName = rtxNumberEle.getAttribute("COLNAME");
				log.debug("user rtx number colum name of user table is:"
						+ this.userRTXColName);
			}

			NodeList isAbsentEles = userEle.getElementsByTagName("ISABSENT");
			if (isAbsentEles != null && isAbsentEles.getLength() > 0)
			{
				Element isAbsentEle = (Element) isAbsentEles.item(0);
				this.userIsAbsentColName = isAbsentEle.getAttribute("COLNAME");
				log.debug("user is absent colum name of user table is:"
						+ this.userIsAbsentColName);
			}
		}

		// The department section follows the same pattern as the user section: the first DEP
		// element, its table attributes, then one COLNAME per child element.
		if (depEles != null && depEles.getLength() > 0)
		{
			Element depEle = (Element) depEles.item(0);
			this.depTableName = depEle.getAttribute("TABLE_NAME");
			this.depTableEnable = depEle.getAttribute("IS_ENABLE");

			String storeType = depEle.getAttribute("STORE_TYPE");
			if (storeType != null && "Ldap".equalsIgnoreCase(storeType))
			{
				this.depStoreType = "Ldap";
			}
			log.debug("organization table name is:" + depTableName
					+ ", is enable is:" + depTableEnable + ", store type is:"
					+ depStoreType);

			NodeList depIdEles = depEle.getElementsByTagName("ID");
			if (depIdEles != null && depIdEles.getLength() > 0)
			{
				Element depIdEle = (Element) depIdEles.item(0);
				this.depIdColName = depIdEle.getAttribute("COLNAME");
				log.debug("organization id colum name of organization table is:"
						+ this.depIdColName);

				// Kept as a raw string; getDepIdByRuleFlag treats only true in any letter case as
				// set, and without an ID element the field stays null, which also reads as false.
				this.depIdIsByRule = depIdEle.getAttribute("ISBYRULE");

				// The same NUMBER-or-default-STRING rule as for user IDs applies, through the
				// depIdType field.
				String depIdTypeStr = depIdEle.getAttribute("Type");
				if (IDType.NUMBER.toString().equalsIgnoreCase(depIdTypeStr))
				{
					this.depIdType = IDType.NUMBER;
				}
			}

			NodeList depNameEles = depEle.getElementsByTagName("NAME");
			if (depNameEles != null && depNameEles.getLength() > 0)
			{
				Element depNameEle = (Element) depNameEles.item(0);
				this.depNameColName = depNameEle.getAttribute("COLNAME");
				log
						.debug("organization name colum name of organization table is:"
								+ this.depNameColName);
			}

			NodeList depIndexEles = depEle.getElementsByTagName("ORDER");
			if (depIndexEles != null && depIndexEles.getLength() > 0)
			{
				Element depIndexEle = (Element) depIndexEles.item(0);
				this.depIndexColName = depIndexEle.getAttribute("COLNAME");
				log
						.debug("organization description colum name of organization table is:"
								+ this.depIndexColName);
			}

			NodeList depParentIdEles = depEle.getElementsByTagName("PARENTID");
			if (depParentIdEles != null && depParentIdEles.getLength() > 0)
			{
				Element depParentIdEle = (Element) depParentIdEles.item(0);
				this.depParentIdColName = depParentIdEle
						.getAttribute("COLNAME");
				// The default value is read from the same PARENTID element as the column name, so
				// both are set together or both stay null.
				this.depParentIdDefault = depParentIdEle
						.getAttribute("DEFAULTVALUE");
				log
						.debug("organization parent id colum name of organization table is:"
								+ this.depParentIdColName);

				log
						.debug("organization parent id default value of organization table is:"
								+ this.depParentIdDefault);
			}
		}

		// The role section adds ISTREE and a TYPEVALUE column with its own default value and ID
		// type, on top of the usual table, ID, name, parent and order columns.
		if (roleEles != null && roleEles.getLength() > 0)
		{
			Element roleEle = (Element) roleEles.item(0);
			this.roleTableName = roleEle.getAttribute("TABLE_NAME");

			// Overwrites the field default false with the attribute text; getRoleIsTreeFlag
			// compares it with true ignoring case, so a missing attribute also reads as false.
			this.roleIsTreeFlag = roleEle.getAttribute("ISTREE");
			this.roleTableEnable = roleEle.getAttribute("IS_ENABLE");

			String storeType = roleEle.getAttribute("STORE_TYPE");
			if (storeType != null && "Ldap".equalsIgnoreCase(storeType))
			{
				this.roleStoreType = "Ldap";
			}
			log.debug("role table name is:" + roleTableName
					+ ", is enable is:" + roleTableEnable + ", store type is:"
					+ roleStoreType);

			NodeList roleIdEles = roleEle.getElementsByTagName("ID");
			if (roleIdEles != null && roleIdEles.getLength() > 0)
			{
				Element roleIdEle = (Element) roleIdEles.item(0);
				this.roleIdColName = roleIdEle.getAttribute("COLNAME");
				log.debug("role id colum name of role table is:"
						+ this.roleIdColName);

				String roleIdTypeStr = roleIdEle.getAttribute("Type");
				if (IDType.NUMBER.toString().equalsIgnoreCase(roleIdTypeStr))
				{
					this.roleIdType = IDType.NUMBER;
				}
			}

			NodeList roleNameEles = roleEle.getElementsByTagName("NAME");
			if (roleNameEles != null && roleNameEles.getLength() > 0)
			{
				Element roleNameEle = (Element) roleNameEles.item(0);
				this.roleNameColName = roleNameEle.getAttribute("COLNAME");
				log.debug("role name colum name of role table is:"
						+ this.roleNameColName);
			}

			NodeList roleParentIdEles = roleEle
					.getElementsByTagName("PARENTID");
			if (roleParentIdEles != null && roleParentIdEles.getLength() > 0)
			{
				Element roleParentIdEle = (Element) roleParentIdEles.item(0);
				this.roleParentIdColName = roleParentIdEle
						.getAttribute("COLNAME");
				this.roleParentIdDefault = roleParentIdEle
						.getAttribute("DEFAULTVALUE");
				log.debug("parent id colum name of role table is:"
						+ roleParentIdColName + ",default value is:"
						+ roleParentIdDefault);
			}

			NodeList roleTypeValueEles = roleEle
					.getElementsByTagName("TYPEVALUE");
			if (roleTypeValueEles != null && roleTypeValueEles.getLength() > 0)
			{
				Element roleTypeValueEle = (Element) roleTypeValueEles.item(0);
				// The TYPEVALUE element's COLNAME is stored as the role type column name, and its
				// DEFAULTVALUE and Type attributes fill the matching default and IDType.
				this.roleTypeValue = roleTypeValueEle.getAttribute("COLNAME");
				this.roleTypeDefault = roleTypeValueEle
						.getAttribute("DEFAULTVALUE");
				log.debug("role type value colum name of role table is:"
						+ this.roleTypeValue);

				String roleTypeTypeStr = roleTypeValueEle.getAttribute("Type");
				if (IDType.NUMBER.toString().equalsIgnoreCase(roleTypeTypeStr))
				{
					this.roleTypeType = IDType.NUMBER;
				}
			}

			NodeList roleIndexEles = roleEle.getElementsByTagName("ORDER");
			if (roleIndexEles != null && roleIndexEles.getLength() > 0)
			{
				Element roleIndexEle = (Element) roleIndexEles.item(0);
				this.roleIndexColName = roleIndexEle.getAttribute("COLNAME");
				log.debug("role index colum name of role table is:"
						+ this.roleIndexColName);
			}
		}

		// In the user-role section, USERID and ROLEID are read without the length check the other
		// columns use, so the mapping is expected to contain both under USERROLE.
		if (userRoleEles != null && userRoleEles.getLength() > 0)
		{
			Element userRoleEle = (Element) userRoleEles.item(0);
			this.userRoleTableName = userRoleEle.getAttribute("TABLE_NAME");
			this.userRoleTableEnable = userRoleEle.getAttribute("IS_ENABLE");

			String storeType = userRoleEle.getAttribute("STORE_TYPE");
			if (storeType != null && "Ldap".equalsIgnoreCase(storeType))
			{
				this.userRoleStoreType = "Ldap";
			}
			log.debug("user&role relationship table name is:"
					+ this.userRoleTableName + ", is enable is:"
					+ this.userRoleTableEnable + ", store type is:"
					+ this.userRoleStoreType);

			NodeList userRoleUserIdEles = userRoleEle
					.getElementsByTagName("USERID");
			Element userRoleUserIdEle = (Element) userRoleUserIdEles.item(0);
			this.userRoleUserIdColName = userRoleUserIdEle
					.getAttribute("COLNAME");
			log.debug("user id colum name of user&role relationship table is:"
					+ this.userRoleUserIdColName);

			NodeList userRoleRoleIdEles = userRoleEle
					.getElementsByTagName("ROLEID");
			Element userRoleRoleIdEle = (Element) userRoleRoleIdEles.item(0);
			this.userRoleRoleIdColName = userRoleRoleIdEle
					.getAttribute("COLNAME");
			log.debug("role id colum name of user&role relationship table is:"
					+ this.userRoleRoleIdColName);

			NodeList userRoleLimitDepIdEles = userRoleEle
					.getElementsByTagName("LIMITDEPID");
			// NodeList.item returns null for an index past the end, so this null check is how an
			// absent LIMITDEPID is detected. Column and default then both stay null.
			Element userRoleLimitDepIdEle = (Element) userRoleLimitDepIdEles
					.item(0);
			if (userRoleLimitDepIdEle != null)
			{
				this.userRoleLimitDepIdColName = userRoleLimitDepIdEle
						.getAttribute("COLNAME");
				this.userRoleLimitDepIdDefault = userRoleLimitDepIdEle
						.getAttribute("DEFAULTVALUE");
			}

			NodeList userRoleOrderEles = userRoleEle
					.getElementsByTagName("ORDER");
			if (userRoleOrderEles != null && userRoleOrderEles.getLength() > 0)
			{
				Element userRoleOrderEle = (Element) userRoleOrderEles.item(0);
				this.userRoleOrderColName = userRoleOrderEle
						.getAttribute("COLNAME");
				log.debug("role order colum name of  user&role relationship table is:"
						+ this.userRoleOrderColName);
			}

			// Logged after ORDER is read but still reports the LIMITDEPID column, which may be
			// null at this point.
			log.debug("limit org id colum name of user&role relationship table is:"
					+ this.userRoleLimitDepIdColName);
		}

		// The user-department section reads USERID, DEPID, ORDER and ISMAINJOB, each guarded, so
		// any of them may be left null.
		if (userDepEles != null && userDepEles.getLength() > 0)
		{
			Element userDepEle = (Element) userDepEles.item(0);
			this.userDepTableName = userDepEle.getAttribute("TABLE_NAME");
			this.userDepTableEnable = userDepEle.getAttribute("IS_ENABLE");

			String storeType = userDepEle.getAttribute("STORE_TYPE");
			if (storeType != null && "Ldap".equalsIgnoreCase(storeType))
			{
				this.userDepStoreType = "Ldap";
			}
			log.debug("user&organization relationship table name is:"
					+ this.userDepTableName + ", is enable is:"
					+ this.userDepTableEnable + ", store type is:"
					+ this.userDepStoreType);

			NodeList userDepUserIdEles = userDepEle
					.getElementsByTagName("USERID");
			if (userDepUserIdEles != null && userDepUserIdEles.getLength() > 0)
			{
				Element userDepUserIdEle = (Element) userDepUserIdEles.item(0);
				this.userDepUserIdColName = userDepUserIdEle
						.getAttribute("COLNAME");
				log.debug("user id colum name of  user&organization relationship table is:"
						+ this.userDepUserIdColName);
			}

			NodeList userDepDepIdEles = userDepEle.getElementsByTagName("DEPID");
			if (userDepDepIdEles != null && userDepDepIdEles.getLength() > 0)
			{
				Element userDepOrgIdEle = (Element) userDepDepIdEles.item(0);
				this.userDepDepIdColName = userDepOrgIdEle.getAttribute("COLNAME");
				log.debug("organization id colum name of  user&organization relationship table is:"
						+ this.userDepDepIdColName);
			}

			NodeList userDepOrderEles = userDepEle.getElementsByTagName("ORDER");
			if (userDepOrderEles != null && userDepOrderEles.getLength() > 0)
			{
				Element userDepOrderEle = (Element) userDepOrderEles.item(0);
				this.userDepOrderColName = userDepOrderEle.getAttribute("COLNAME");
				log.debug("organization order colum name of  user&organization relationship table is:"
						+ this.userDepOrderColName);
			}

			NodeList userDepIsMainJobEles = userDepEle.getElementsByTagName("ISMAINJOB");
			if (userDepIsMainJobEles != null && userDepIsMainJobEles.getLength() > 0)
			{
				Element userDepIsMainJobEle = (Element) userDepIsMainJobEles.item(0);
				this.userDepIsMainJobColName = userDepIsMainJobEle.getAttribute("COLNAME");
				log.debug("is main job colum name of  user&organization relationship table is:"
						+ this.userDepIsMainJobColName);
			}
		}
	}

	/**
	 * Builds the LDAP settings from the first SERVER element under ORGANIZATION and decides
	 * isLdapEnable. A SERVER element with no HOST, PORT or PASSWORD still enables LDAP, and the
	 * absent values are passed on as null.
	 */
	private void parseLdapServerConfig(Document document)
	{
		Element root = (Element) document.getElementsByTagName("ORGANIZATION")
				.item(0);

		NodeList serverEles = root.getElementsByTagName("SERVER");
		if (serverEles != null && serverEles.getLength() > 0)
		{
			Element serverEle = (Element) serverEles.item(0);
			// location comes from an attribute, while host, port and password come from the text
			// content of child elements.
			String location = serverEle.getAttribute("location");

			NodeList hostEles = serverEle.getElementsByTagName("HOST");
			String hostValue = null;
			if (hostEles != null && hostEles.getLength() > 0)
			{
				Element hostEle = (Element) hostEles.item(0);
				// getTextContent joins all descendant text, so whitespace around the value in the
				// XML is kept as written.
				hostValue = hostEle.getTextContent();
			}

			NodeList portEles = serverEle.getElementsByTagName("PORT");
			String portValue = null;
			if (portEles != null && portEles.getLength() > 0)
			{
				Element portEle = (Element) portEles.item(0);
				// The port stays a string here; any conversion to a number is left to
				// LDAPServerConfig or to its callers.
				portValue = portEle.getTextContent();
			}

			NodeList psEles = serverEle.getElementsByTagName("PASSWORD");
			String psValue = null;
			if (psEles != null && psEles.getLength() > 0)
			{
				Element psEle = (Element) psEles.item(0);
				psValue = psEle.getTextContent();
			}
			this.ldapConfig = new LDAPServerConfig(location, hostValue,
					portValue, psValue);

			// The password value is replaced by a fixed mask in the log line, while host, port and
			// location are logged as read.
			log.debug("LDAP SERVER been configed, location:" + location
					+ ",host:" + hostValue + ",port:" + portValue
					+ ",password:" + "******");
			// LDAP counts as enabled as soon as a SERVER element exists, whatever its children
			// contain.
			isLdapEnable = true;
		}
		else
		{
			isLdapEnable = false;
			log.debug("LDAP SERVER  not config, is not enable");
		}
	}

	public String getUserTableName()
	{
		return this.userTableName;
	}

	/**
	 * Compares the stored store type again instead of keeping a boolean; the five is...Ldap
	 * methods work the same way, and each returns false unless the section's STORE_TYPE was Ldap.
	 */
	public boolean isUserLdap()
	{
		if ("Ldap".equalsIgnoreCase(this.userStoreType))
		{
			return true;
		}

		return false;
	}

	public String getRoleTableName()
	{
		return this.roleTableName;
	}

	public boolean isRoleLdap()
	{
		if ("Ldap".equalsIgnoreCase(this.roleStoreType))
		{
			return true;
		}

		return false;
	}

	public String getDepTableName()
	{
		return this.depTableName;
	}

	public boolean isDepLdap()
	{
		if ("Ldap".equalsIgnoreCase(this.depStoreType))
		{
			return true;
		}

		return false;
	}

	public String getUserRoleTableName()
	{
		return this.userRoleTableName;
	}

	public boolean isUserRoleLdap()
	{
		if ("Ldap".equalsIgnoreCase(this.userRoleStoreType))
		{
			return true;
		}

		return false;
	}

	public String getUserDepTableName()
	{
		return this.userDepTableName;
	}

	public boolean isUserDepLdap()
	{
		if ("Ldap".equalsIgnoreCase(this.userDepStoreType))
		{
			return true;
		}

		return false;
	}

	public String getUserIdColName()
	{
		return this.userIdColName;
	}

	public IDType getUserIdType()
	{
		return this.userIdType;
	}

	public String getUserOrgIdColName()
	{
		return this.userOrgIdColName;
	}

	public String getUserLogonNameColName()
	{
		return this.userLogonNameColName;
	}

	public String getUserPasswordColName()
	{
		return this.userPasswordColName;
	}

	public String getUserNameColName()
	{
		return this.userNameColName;
	}

	public String getUserEmailColName()
	{
		return this.userEmailColName;
	}

	public String getUserIsAbsentColName()
	{
		return this.userIsAbsentColName;
	}

	public String getUserMobileColName()
	{
		return this.userMobileColName;
	}

	public String getUserRTXNumberColName()
	{
		return this.userRTXColName;
	}

	public String getRoleIdColName()
	{
		return this.roleIdColName;
	}

	public IDType getRoleIdType()
	{
		return this.roleIdType;
	}

	public String getRoleNameColName()
	{
		return this.roleNameColName;
	}

	/**
	 * Turns the raw ISTREE text into a boolean: true only for true in any letter case, so values
	 * such as yes or 1 read as false.
	 */
	public boolean getRoleIsTreeFlag()
	{
		return "TRUE".equalsIgnoreCase(this.roleIsTreeFlag);
	}

	public String getRoleParentIdColName()
	{
		return this.roleParentIdColName;
	}

	public String getRoleParentIdDefault()
	{
		return this.roleParentIdDefault;
	}

	public String getRoleTypeValueColName()
	{
		return this.roleTypeValue;
	}

	public String getRoleTypeValueDefault()
	{
		return this.roleTypeDefault;
	}

	public IDType getRoleTypeValueType()
	{
		return this.roleTypeType;
	}

	public String getRoleIndexColName()
	{
		return this.roleIndexColName;
	}

	public String getDepIdColName()
	{
		return this.depIdColName;
	}

	public IDType getDepIdType()
	{
		return this.depIdType;
	}

	/**
	 * Returns false both when ISBYRULE is absent and when there was no ID element under DEP at
	 * all.
	 */
	public boolean getDepIdByRuleFlag()
	{
		return "TRUE".equalsIgnoreCase(this.depIdIsByRule);
	}

	public String getDepNameColName()
	{
		return this.depNameColName;
	}
	
	public String getDepIndexColName()
	{
		return this.depIndexColName;
	}

	public String getUserRoleUserIdColName()
	{
		return this.userRoleUserIdColName;
	}

	public String getUserRoleRoleIdColName()
	{
		return this.userRoleRoleIdColName;
	}

	public String getUserRoleLimitDepIdColName()
	{
		return this.userRoleLimitDepIdColName;
	}

	public String getUserRoleLimitDepIdDefault()
	{
		return this.userRoleLimitDepIdDefault;
	}

	public String getUserRoleIndexColName()
	{
		return this.userRoleOrderColName;
	}

	public String getUserDepUserIdColName()
	{
		return this.userDepUserIdColName;
	}

	public String getUserDepDepIdColName()
	{
		return this.userDepDepIdColName;
	}

	public String getUserDepIndexColName()
	{
		return this.userDepOrderColName;
	}

	/**
	 * The five is...TableEnable methods all apply the same rule: true only when IS_ENABLE was true
	 * ignoring case, and false when the section or the attribute is missing.
	 */
	public boolean isUserTableEnable()
	{
		return "TRUE".equalsIgnoreCase(this.userTableEnable);
	}

	public boolean isRoleTableEnable()
	{
		return "TRUE".equalsIgnoreCase(this.roleTableEnable);
	}

	public boolean isDepTableEnable()
	{
		return "TRUE".equalsIgnoreCase(this.depTableEnable);
	}

	public boolean isUserRoleTableEnable()
	{
		return "TRUE".equalsIgnoreCase(this.userRoleTableEnable);
	}

	public boolean isUserDepTableEnable()
	{
		return "TRUE".equalsIgnoreCase(this.userDepTableEnable);
	}

	public String getDepParentIdColName()
	{
		return this.depParentIdColName;
	}

	public String getAbstractFlagColName()
	{
		return this.isAbstractColName;
	}

	public String getDepParentIdDefault()
	{
		return this.depParentIdDefault;
	}

	/**
	 * Returns null when the mapping had no SERVER element; check isLdapEnable first.
	 */
	public LDAPServerConfig getLdapServerConfig()
	{
		return this.ldapConfig;
	}

	public boolean isLdapEnable()
	{
		return this.isLdapEnable;
	}

	/**
	 * Although declared after the methods, these field initializers run before the constructor
	 * body, so the db and STRING defaults are in place before parsing overwrites them.
	 */
	private String userTableName;
	/**
	 * The store type is only ever db or Ldap, because the constructor assigns nothing but the
	 * literal Ldap.
	 */
	private String userStoreType = "db";

	private String roleTableName;
	private String roleStoreType = "db";

	private String depTableName;
	private String depStoreType = "db";

	private String userRoleTableName;
	private String userRoleStoreType = "db";

	private String userDepTableName;
	private String userDepStoreType = "db";

	private String userIdColName;
	/**
	 * The default ID type holds when no ID element is present or its Type attribute is not NUMBER.
	 */
	private IDType userIdType = IDType.STRING;
	private String userLogonNameColName;
	private String userPasswordColName;
	private String userNameColName;
	private String userEmailColName;
	private String userMobileColName;
	private String userRTXColName;
	private String userIsAbsentColName;

	private String userOrgIdColName;

	private String roleIdColName;
	private IDType roleIdType = IDType.STRING;
	/**
	 * The textual default false gives the same result as a missing ISTREE attribute once
	 * getRoleIsTreeFlag compares it.
	 */
	private String roleIsTreeFlag = "false";
	private String roleNameColName;
	private String roleParentIdColName;
	private String roleParentIdDefault;

	private String roleTypeValue;
	private String roleTypeDefault;
	private IDType roleTypeType = IDType.STRING;
			
	private String roleIndexColName;

	private String depIdColName;
	private String depIdIsByRule;
	private IDType depIdType = IDType.STRING;
	private String depNameColName;
	private String depParentIdColName;
	private String depIndexColName;

	private String userRoleUserIdColName;
	private String userRoleRoleIdColName;
	private String userRoleLimitDepIdColName;
	private String userRoleLimitDepIdDefault;
	private String userRoleOrderColName;

	private String userDepUserIdColName;
	private String userDepDepIdColName;
	private String userDepOrderColName;
	private String userDepIsMainJobColName;
	private String depParentIdDefault;
	private String isAbstractColName;

	/**
	 * These enable flags keep the raw attribute text and stay null when a section is missing; the
	 * is...TableEnable getters treat null as false.
	 */
	private String userTableEnable;
	private String roleTableEnable;
	private String depTableEnable;
	private String userRoleTableEnable;
	private String userDepTableEnable;

	/**
	 * Looks the name up in ormappingMap and casts the value to String.
	 */
	public String getArg(String name)
	{
		return (String) this.ormappingMap.get(name);
	}

	/**
	 * Resolves the path through the current thread's context class loader, so the resource must be
	 * visible to that loader rather than to the loader of this class.
	 */
	private InputStream load(String mappingFile)
	{

		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();

		InputStream is = null;
		// Any exception during lookup, including a NullPointerException when the thread has no
		// context class loader, is swallowed and gives null, which the constructor reports as a
		// missing mapping file.
		try
		{
			is = classLoader.getResourceAsStream(mappingFile);
		}
		catch (Exception e)
		{
		}
		// The caller owns the returned stream; the constructor closes it in its finally block.
		return is;
	}

	/**
	 * Uses a fixed logger category name rather than the class name, so its output is grouped with
	 * whatever else logs under that category; every value here is logged at debug level.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
}
