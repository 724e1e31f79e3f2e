/*
 * Declares getters for a catalog entry that refers to a parent entry and to a process by id, with
 * a type code, an index and a public flag.
 */
package com.gallarel.api.instance.process;

public abstract interface ProcessCatalog {
	public abstract String getId();

	public abstract String getName();

	public abstract String getDesc();

	public abstract int getType();

	public abstract int getIndex();

	public abstract String getProcessId();

	public abstract String getParentId();

	public abstract boolean isPublic();
}
