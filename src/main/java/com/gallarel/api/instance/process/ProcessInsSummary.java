/*
 * Declares read-only per-state counts of instances for one process name, from ready and running to
 * completed, terminated, aborted and in error.
 */
package com.gallarel.api.instance.process;

public abstract interface ProcessInsSummary {
	public abstract String getProcessName();

	public abstract int getRunningNum();

	public abstract int getSuspendedNum();

	public abstract int getTerminatedNum();

	public abstract int getCompletedNum();

	public abstract int getReadyNum();

	public abstract int getInErrorNum();

	public abstract int getAbortNum();
}
