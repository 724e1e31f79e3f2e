/*
 * Creates one process-wide IdentityStore and hands that same instance to every later caller. A
 * class name set in MFSystemProperties wins. When that name is blank, the store type is checked
 * first (file, then LDAP), and then the database type picks one of the built-in store classes. The
 * chosen class is instantiated reflectively through its no-argument constructor.
 */
package com.gallarel.engine.foundation.organization;

import com.gallarel.api.config.OrganizationStoreType;
import com.gallarel.api.config.RDBMSType;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrganizationDAO {

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Cached store. It stays null until a creation succeeds, so a failed attempt is retried on the
	 * next call. Once set, it is kept regardless of later property changes.
	 */
	private static IdentityStore organization;

	public static IdentityStore getOrganizationStore() {
		if (organization == null) {
			String clazz = MFSystemProperties.getInstance().getOrganizationStoreImpl();
			// Store type is checked before database type, so a file or LDAP setting overrides any
			// RDBMS setting. If nothing matches, clazz stays null.
			if (clazz == null || clazz.trim().length() == 0) {
				if (MFSystemProperties.getInstance().getOrganizationStoreType().getValue() == OrganizationStoreType._FILE_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.FileOrganizationStore";
				} else if (MFSystemProperties.getInstance().getOrganizationStoreType().getValue() == OrganizationStoreType._LDAP_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.LDAPOrgStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.OracleOrganizationStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.DB2OrganizationStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.SybaseOrganizationStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.SQLServerOrganizationStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.MySqlOrganizationStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.PointBaseOrganizationStore";
				} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE) {
					clazz = "com.gallarel.engine.foundation.organization.KingBaseOrganizationStore";
				}
			}
			try {
				sqlLog.info("Initializing external OrganizationStore: " + clazz);
				// A null or unknown class name, a missing no-argument constructor, or a class that
				// is not an IdentityStore all end in the IllegalStateException below, with the
				// cause kept.
				organization = (IdentityStore) Class.forName(clazz).newInstance();
			} catch (Exception e) {
				sqlLog.error("Failed to initialize OrganizationStore (" + clazz + ") ", e);
				throw new IllegalStateException("Failed to initialize OrganizationStore (" + clazz + ")", e);
			}
		}
		return organization;
	}

}
