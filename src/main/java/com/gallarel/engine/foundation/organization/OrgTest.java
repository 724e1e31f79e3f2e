/*
 * Opens an Oracle JDBC connection from fixed settings, triggers creation of the configured
 * identity store through OrganizationDAO, prints an empty id list and closes the connection.
 */
package com.gallarel.engine.foundation.organization;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

public class OrgTest {
	
	protected static Connection getConnection() throws Exception {
		String jdbcDriver = "oracle.jdbc.driver.OracleDriver";
		String jdbcURL = "jdbc:oracle:thin:@localhost:1521:wfdb";
		String userName = "workflow";
		String password = "PASSWORD_PLACEHOLDER";
	
		try {
			// The driver is loaded reflectively and registered with DriverManager before
			// connecting.
			Object dvr = Class.forName(jdbcDriver).newInstance();
			DriverManager.registerDriver((Driver) dvr);
			Connection conn = DriverManager.getConnection(jdbcURL, userName, password);
	
			if (conn == null) {
				throw new Exception("Get Connection Exception!!!");
			} else {
				return conn;
			}
		} catch (Exception ee) {
			// Any failure, including a null connection, is printed and rethrown with its cause
			// attached.
			System.out.println(" throw Exception from getConnection ");
			throw new Exception("unable to getConnection", ee);
		}
	}
	
	public static void main(String[] args) {
		try {
			Connection conn = OrgTest.getConnection();
			OrganizationDAO.getOrganizationStore();
			List userIds = new  ArrayList();
			System.out.println("---------- the absentUserIds is:" + userIds);
			
			conn.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
