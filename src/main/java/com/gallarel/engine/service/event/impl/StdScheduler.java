/*
 * Adapts one Quartz scheduler, given at construction, to the engine's Scheduler interface by
 * converting jobs and triggers in both directions. An outgoing job always becomes a Quartz job of
 * class MFJobAdapter, and the engine job's class name travels in its data under
 * MFJobAdapter.JOB_CLASS_KEY. When a job is read back, that entry is read to restore the class and
 * then removed. Outgoing triggers become Quartz SimpleTriggers, and triggers read back become
 * engine SimpleTriggers. Each call delegates to Quartz and rethrows its SchedulerException through
 * wrap.
 */
package com.gallarel.engine.service.event.impl;

import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerContext;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerMetaData;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.Trigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The engine's scheduler on top of a Quartz scheduler: engine jobs and triggers are turned into
 * Quartz ones (the job runs through MFJobAdapter) and back.
 */
public class StdScheduler implements Scheduler {

	/**
	 * The only state. The constructor is package-private, so only classes in this package, such as
	 * StdSchedulerFactory, can make one.
	 */
	private final org.quartz.Scheduler quartz;

	StdScheduler(org.quartz.Scheduler quartz) {
		this.quartz = quartz;
	}

	/**
	 * Keeps Quartz's message, cause and error code, so getErrorCode on the engine exception
	 * returns the same number Quartz gave.
	 */
	static SchedulerException wrap(org.quartz.SchedulerException e) {
		return new SchedulerException(e.getMessage(), e, e.getErrorCode());
	}

	/**
	 * The real job class is stored by name in the data, and putAll runs before that put, so an
	 * engine data entry under the same key is overwritten. Example: class X with data {id=7}
	 * becomes Quartz data {id=7, MF_JOB_CLASS=X's name}.
	 */
	static org.quartz.JobDetail toQuartz(JobDetail job) {
		org.quartz.JobDetail detail = new org.quartz.JobDetail(job.getName(), job.getGroup(), MFJobAdapter.class);
		org.quartz.JobDataMap map = new org.quartz.JobDataMap();
		map.putAll(job.getJobDataMap());
		map.put(MFJobAdapter.JOB_CLASS_KEY, job.getJobClass().getName());
		detail.setJobDataMap(map);
		return detail;
	}

	/**
	 * Returns null for null input, which is how getJobDetail reports an unknown job. If the class
	 * entry is missing or its class cannot be loaded, Class.forName throws and the Quartz detail's
	 * own job class is used instead.
	 */
	static JobDetail toJobDetail(org.quartz.JobDetail detail) {
		if (detail == null) {
			return null;
		}
		org.quartz.JobDataMap map = detail.getJobDataMap();
		Class jobClass = null;
		try {
			jobClass = Class.forName(map.getString(MFJobAdapter.JOB_CLASS_KEY));
		} catch (Exception e) {
			jobClass = detail.getJobClass();
		}
		JobDetail job = new JobDetail(detail.getName(), detail.getGroup(), jobClass);
		JobDataMap data = new JobDataMap();
		data.putAll(map);
		// Removing the key gives back exactly the data toQuartz received: {id=7} goes out and
		// comes back as {id=7}.
		data.remove(MFJobAdapter.JOB_CLASS_KEY);
		job.setJobDataMap(data);
		return job;
	}

	/**
	 * A Trigger that is not a SimpleTrigger gets repeat count 0 and interval 0, so Quartz fires it
	 * once at its start time.
	 */
	static org.quartz.Trigger toQuartz(Trigger trigger) {
		int repeatCount = 0;
		long repeatInterval = 0;
		if (trigger instanceof SimpleTrigger) {
			repeatCount = ((SimpleTrigger) trigger).getRepeatCount();
			repeatInterval = ((SimpleTrigger) trigger).getRepeatInterval();
		}
		org.quartz.SimpleTrigger simple = new org.quartz.SimpleTrigger(trigger.getName(), trigger.getGroup(),
				trigger.getStartTime(), trigger.getEndTime(), repeatCount, repeatInterval);
		// The job name and group are copied only when a job name is set; otherwise the Quartz
		// trigger names no job of its own.
		if (trigger.getJobName() != null) {
			simple.setJobName(trigger.getJobName());
			simple.setJobGroup(trigger.getJobGroup());
		}
		simple.setDescription(trigger.getDescription());
		return simple;
	}

	/**
	 * The result is always an engine SimpleTrigger. For a Quartz trigger of any other kind, the
	 * repeat count and interval read as 0.
	 */
	static Trigger toTrigger(org.quartz.Trigger trigger) {
		if (trigger == null) {
			return null;
		}
		int repeatCount = 0;
		long repeatInterval = 0;
		if (trigger instanceof org.quartz.SimpleTrigger) {
			repeatCount = ((org.quartz.SimpleTrigger) trigger).getRepeatCount();
			repeatInterval = ((org.quartz.SimpleTrigger) trigger).getRepeatInterval();
		}
		SimpleTrigger result = new SimpleTrigger(trigger.getName(), trigger.getGroup(), trigger.getStartTime(),
				trigger.getEndTime(), repeatCount, repeatInterval);
		result.setJobName(trigger.getJobName());
		result.setJobGroup(trigger.getJobGroup());
		result.setDescription(trigger.getDescription());
		return result;
	}

	public String getSchedulerName() throws SchedulerException {
		try {
			return quartz.getSchedulerName();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public String getSchedulerInstanceId() throws SchedulerException {
		try {
			return quartz.getSchedulerInstanceId();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Copies the entries into a new map, so puts on the returned context do not reach Quartz's own
	 * context.
	 */
	public SchedulerContext getContext() throws SchedulerException {
		try {
			SchedulerContext context = new SchedulerContext();
			context.putAll(quartz.getContext());
			return context;
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void start() throws SchedulerException {
		try {
			quartz.start();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Maps to Quartz standby, which stops triggers firing without shutting the scheduler down.
	 * start brings it back, and isPaused reads the same standby flag.
	 */
	public void pause() throws SchedulerException {
		try {
			quartz.standby();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public boolean isPaused() throws SchedulerException {
		try {
			return quartz.isInStandbyMode();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * A scheduler that was started and later shut down reads as not started.
	 */
	public boolean isStarted() throws SchedulerException {
		try {
			return quartz.isStarted() && !quartz.isShutdown();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Does not wait for running jobs to finish.
	 */
	public void shutdown() throws SchedulerException {
		shutdown(false);
	}

	public void shutdown(boolean waitForJobsToComplete) throws SchedulerException {
		try {
			quartz.shutdown(waitForJobsToComplete);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public boolean isShutdown() throws SchedulerException {
		try {
			return quartz.isShutdown();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Copies the eight values once; the snapshot does not track later changes.
	 */
	public SchedulerMetaData getMetaData() throws SchedulerException {
		try {
			org.quartz.SchedulerMetaData data = quartz.getMetaData();
			return new SchedulerMetaData(data.getSchedulerName(), data.getSchedulerInstanceId(), data.isStarted(),
					data.isShutdown(), data.getRunningSince(), data.getNumberOfJobsExecuted(),
					data.getThreadPoolSize(), data.isJobStoreClustered());
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Each engine context carries only the converted job detail. Trigger and fire-time information
	 * from the Quartz context is not passed on.
	 */
	public List getCurrentlyExecutingJobs() throws SchedulerException {
		try {
			List result = new ArrayList();
			for (Iterator it = quartz.getCurrentlyExecutingJobs().iterator(); it.hasNext();) {
				org.quartz.JobExecutionContext context = (org.quartz.JobExecutionContext) it.next();
				result.add(new JobExecutionContext(toJobDetail(context.getJobDetail())));
			}
			return result;
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Converts both the job and the trigger, and returns the first fire time reported by Quartz.
	 */
	public Date scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		try {
			return quartz.scheduleJob(toQuartz(jobDetail), toQuartz(trigger));
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * The trigger must name an existing job through setJobName and setJobGroup before this call,
	 * because toQuartz copies the job only when a name is set.
	 */
	public Date scheduleJob(Trigger trigger) throws SchedulerException {
		try {
			return quartz.scheduleJob(toQuartz(trigger));
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public boolean unscheduleJob(String triggerName, String groupName) throws SchedulerException {
		try {
			return quartz.unscheduleJob(triggerName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Marked durable so the job stays stored without any trigger. With replace false, Quartz
	 * rejects a job whose name and group already exist.
	 */
	public void addJob(JobDetail jobDetail, boolean replace) throws SchedulerException {
		try {
			org.quartz.JobDetail detail = toQuartz(jobDetail);
			detail.setDurability(true);
			quartz.addJob(detail, replace);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public boolean deleteJob(String jobName, String groupName) throws SchedulerException {
		try {
			// With no "%" in either argument, this is one exact delete. A null name or group
			// throws NullPointerException here, which is not wrapped.
			if (jobName.indexOf('%') < 0 && groupName.indexOf('%') < 0) {
				return quartz.deleteJob(jobName, groupName);
			}
			// callers give "%" for any text in name and group (e.g. "activity%"); Quartz matches exactly
			String nameRegex = Pattern.quote(jobName).replace("%", "\\E.*\\Q");
			// Pattern.quote wraps the text in \Q...\E, and each "%" becomes \E.*\Q, which closes
			// the literal, inserts .* and reopens it. Example: "activity%" gives
			// \Qactivity\E.*\Q\E, which matches "activity" followed by anything.
			String groupRegex = Pattern.quote(groupName).replace("%", "\\E.*\\Q");
			boolean deleted = false;
			// Walks every job group, and every job name inside each matching group. matches()
			// requires the whole string to fit the pattern, not just part of it.
			String[] groups = quartz.getJobGroupNames();
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].matches(groupRegex)) {
					String[] names = quartz.getJobNames(groups[i]);
					for (int j = 0; j < names.length; j++) {
						if (names[j].matches(nameRegex) && quartz.deleteJob(names[j], groups[i])) {
							deleted = true;
						}
					}
				}
			}
			// True if at least one job was deleted; false when nothing matched or nothing could be
			// deleted.
			return deleted;
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void triggerJob(String jobName, String groupName) throws SchedulerException {
		try {
			quartz.triggerJob(jobName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void triggerJobWithVolatileTrigger(String jobName, String groupName) throws SchedulerException {
		try {
			quartz.triggerJobWithVolatileTrigger(jobName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void pauseJob(String jobName, String groupName) throws SchedulerException {
		try {
			quartz.pauseJob(jobName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void pauseJobGroup(String groupName) throws SchedulerException {
		try {
			quartz.pauseJobGroup(groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void pauseTrigger(String triggerName, String groupName) throws SchedulerException {
		try {
			quartz.pauseTrigger(triggerName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void pauseTriggerGroup(String groupName) throws SchedulerException {
		try {
			quartz.pauseTriggerGroup(groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void resumeJob(String jobName, String groupName) throws SchedulerException {
		try {
			quartz.resumeJob(jobName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void resumeJobGroup(String groupName) throws SchedulerException {
		try {
			quartz.resumeJobGroup(groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void resumeTrigger(String triggerName, String groupName) throws SchedulerException {
		try {
			quartz.resumeTrigger(triggerName, groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void resumeTriggerGroup(String groupName) throws SchedulerException {
		try {
			quartz.resumeTriggerGroup(groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void pauseAll() throws SchedulerException {
		try {
			quartz.pauseAll();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public void resumeAll() throws SchedulerException {
		try {
			quartz.resumeAll();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public String[] getJobGroupNames() throws SchedulerException {
		try {
			return quartz.getJobGroupNames();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public String[] getJobNames(String groupName) throws SchedulerException {
		try {
			return quartz.getJobNames(groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * The result has the same length and order as Quartz's array, with each entry converted by
	 * toTrigger.
	 */
	public Trigger[] getTriggersOfJob(String jobName, String groupName) throws SchedulerException {
		try {
			org.quartz.Trigger[] triggers = quartz.getTriggersOfJob(jobName, groupName);
			Trigger[] result = new Trigger[triggers.length];
			for (int i = 0; i < triggers.length; i++) {
				result[i] = toTrigger(triggers[i]);
			}
			return result;
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public String[] getTriggerGroupNames() throws SchedulerException {
		try {
			return quartz.getTriggerGroupNames();
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public String[] getTriggerNames(String groupName) throws SchedulerException {
		try {
			return quartz.getTriggerNames(groupName);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Null when no such job exists, because toJobDetail passes null through.
	 */
	public JobDetail getJobDetail(String jobName, String jobGroup) throws SchedulerException {
		try {
			return toJobDetail(quartz.getJobDetail(jobName, jobGroup));
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	public Trigger getTrigger(String triggerName, String triggerGroup) throws SchedulerException {
		try {
			return toTrigger(quartz.getTrigger(triggerName, triggerGroup));
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}

	/**
	 * Returns Quartz's integer state unchanged, so callers compare it with Quartz's trigger state
	 * constants.
	 */
	public int getTriggerState(String triggerName, String triggerGroup) throws SchedulerException {
		try {
			return quartz.getTriggerState(triggerName, triggerGroup);
		} catch (org.quartz.SchedulerException e) {
			throw wrap(e);
		}
	}
}
