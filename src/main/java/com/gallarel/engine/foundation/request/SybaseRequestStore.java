/*
 * Selected by RequestDAO for Sybase; reuses PointBaseRequestStore's behavior unchanged.
 */
package com.gallarel.engine.foundation.request;

public class SybaseRequestStore extends PointBaseRequestStore {

	public static void main(String[] args) {
	}
}
