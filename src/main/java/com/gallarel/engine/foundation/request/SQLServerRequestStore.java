/*
 * Selected by RequestDAO for SQL Server; all behavior comes from AbstractRequestStore.
 */
package com.gallarel.engine.foundation.request;

public class SQLServerRequestStore extends AbstractRequestStore {

	public static void main(String args[]) {
		
	}
}
