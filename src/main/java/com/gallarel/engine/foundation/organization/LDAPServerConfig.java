/*
 * Mutable holder for the four settings LDAPHelper reads to connect: host, port, the bind location
 * and its password, filled by the full constructor or by the setters.
 */
package com.gallarel.engine.foundation.organization;

public class LDAPServerConfig {

	/**
	 * Passed by LDAPHelper to LDAPConnection as the bind DN.
	 */
	private String location;
	
	private String ldapHost;
	
	/**
	 * Kept as text; LDAPHelper parses it with Integer.parseInt, so it must hold a decimal port
	 * number.
	 */
	private String ldapPort;
	
	private String ldapPassword;
	
	public LDAPServerConfig() {

	}

	public LDAPServerConfig(String location, String ldapHost, String ldapPort,
			String ldapPassword) {

		this.location = location;
		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort;
		this.ldapPassword = ldapPassword;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLdapHost() {
		return ldapHost;
	}

	public void setLdapHost(String ldapHost) {
		this.ldapHost = ldapHost;
	}

	public String getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(String ldapPort) {
		this.ldapPort = ldapPort;
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}
}
