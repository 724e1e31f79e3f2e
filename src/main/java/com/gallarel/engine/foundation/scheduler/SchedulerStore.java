/*
 * Contract for reading and changing scheduler triggers and customized jobs, each call running on a
 * Connection the caller provides. It comes in list and paged forms, plus single lookups and
 * create, update and delete for customized jobs.
 */
package com.gallarel.engine.foundation.scheduler;

import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.util.List;


public interface SchedulerStore
{
	public List queryScheduledJobInfos(String filter, String sortFilter, Connection conn) throws MFFoundationException;		

	/**
	 * Paged form: start is the row offset and count the page size; the Page also carries the total
	 * number of matching rows.
	 */
	public Page queryScheduledJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException;		

	public CustomizedJobInfo getCustomizedJobInfo(String id, Connection conn) throws MFFoundationException;

	public ScheduledJobInfo getScheduledJobInfo(String groupName, String jobName, Connection conn) throws MFFoundationException;

	public List queryCustomizedJobInfos(String filter, String sortFilter, Connection conn) throws MFFoundationException;

	public Page queryCustomizedJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException;

	/**
	 * Returns a String, which is presumably the id of the created job.
	 */
	public String createCustomizedJobInfo(CustomizedJobInfo jobInfo, Connection conn) throws MFFoundationException;

	public void deleteCustomizedJobInfo(String jobId, Connection conn) throws MFFoundationException;

	public void updateCustomizedJobInfo(CustomizedJobInfo jobInfo, Connection conn) throws MFFoundationException;

}
