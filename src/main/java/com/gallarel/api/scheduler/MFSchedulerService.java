/*
 * Scheduler contract for two job families. Scheduled jobs are addressed by a job name plus group
 * name pair. Customized jobs are described by CustomizedJobInfo and addressed by its id. Each
 * family has create, suspend, resume, delete and single-lookup operations. Queries come both as a
 * whole List and as a Page bounded by start and limit.
 */
package com.gallarel.api.scheduler;

import com.gallarel.api.MFException;
import com.gallarel.api.util.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract interface MFSchedulerService {

	public abstract void createScheduledJob(String jobName, String groupName,
			Class jobClass, Date startTime, Date endTime, int repeatCount,
			long repeatInterval, Map dataMap) throws MFException;

	public abstract void suspendScheduledJob(String jobName, String groupName)
			throws MFException;

	public abstract void resumeScheduledJob(String jobName, String groupName)
			throws MFException;

	public abstract void deleteScheduledJob(String jobName, String groupName)
			throws MFException;

	public abstract List queryScheduledJobs(String jobName, String groupName)
			throws MFException;

	public abstract Page queryScheduledJobs(String jobName, String groupName,
			int start, int limit) throws MFException;

	public abstract ScheduledJobInfo getScheduledJob(String jobName,
			String groupName) throws MFException;

	public abstract List queryCustomizedJobs(String pdid, String processName)
			throws MFException;

	public abstract Page queryCustomizedJobs(String pdid, String processName,
			int start, int limit) throws MFException;

	public abstract CustomizedJobInfo getCustomizedJobById(String id)
			throws MFException;

	public abstract void createCustomizedJob(CustomizedJobInfo jobInfo)
			throws MFException;
	
	/**
	 * Unlike the other job operations, the three id-based customized-job controls declare no
	 * checked MFException.
	 */
	public abstract void deleteCustomizedJob(String id);
	
	public abstract void suspendCustomizedJob(String id);
	
	public abstract void resumeCustomizedJob(String id);
	
	public abstract void setTransactionStatus(boolean status);
	
	public abstract void setSessionId(String sessionId);
}
