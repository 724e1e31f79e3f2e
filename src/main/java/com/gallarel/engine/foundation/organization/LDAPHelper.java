/*
 * Opens an LDAP connection from an LDAPServerConfig, using its location as the bind DN with the
 * stored password, and returns null when the connection cannot be made.
 */
package com.gallarel.engine.foundation.organization;

import com.unboundid.ldap.sdk.LDAPConnection;

/**
 * Helper that helps to get a LDAP connection
 * 
 */
public class LDAPHelper {

	/**
	 * Get connection from LDAP server config.
	 * 
	 */
	public static LDAPConnection getConnection(LDAPServerConfig serverCfg) {
		String ldapHost = serverCfg.getLdapHost();
		String ldapPort = serverCfg.getLdapPort();
		String location = serverCfg.getLocation();
		String ldapPassword = serverCfg.getLdapPassword();
		
		LDAPConnection connection = null;
		// Parsing happens outside the try, so a null or non-numeric port throws
		// NumberFormatException to the caller instead of yielding null.
		int port = Integer.parseInt(ldapPort);
		if (connection == null) {
			try {
				// This UnboundID constructor both connects and binds, so a failure of either is
				// caught below and reported only on standard output.
				connection = new LDAPConnection(ldapHost, port, location,
						ldapPassword);
			} catch (Exception e) {
				System.out.println("连接LDAP服务器出错：" + "\n" + e.getMessage());
				return null;
			}
		}
		return connection;
	}

}
