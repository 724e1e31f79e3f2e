package com.gallarel.engine.service.event;

import java.util.Date;
import java.util.List;

/**
 * This is the main interface of a Quartz Scheduler.
 * 
 * 标准的调度器的定义
 */
public interface Scheduler {
	/**
	 * 默认的Group
	 */
	public final static String DEFAULT_GROUP = "DEFAULT";
	/**
	 * 默认的manual group
	 */
	public final static String DEFAULT_MANUAL_TRIGGERS = "MANUAL_TRIGGER";
	/**
	 * The name of the default recovery group, recovery and failed over triggers that ended up not recovered 
	 * are place in this group.
	 * 默认恢复group
	 */
	public final static String DEFAULT_RECOVERY_GROUP = "RECOVERING_JOBS";
	/**
	 * The name of the default group that failed over triggers are placed in
	 * 默认 failed over group
	 */
	public final static String DEFAULT_FAIL_OVER_GROUP = "FAILED_OVER_JOBS";
	
	/**
	 * 获取调度器名称
	 * 
	 * @return 调度器名称
	 */
	public String getSchedulerName() throws SchedulerException;
	
	/**
	 * 获取调度器实例唯一id
	 * 
	 * @return 实例id
	 */
	public String getSchedulerInstanceId() throws SchedulerException;
	
	/**
	 * <p>
	 * Returns the <code>SchedulerContext</code> which is accessable by
	 * all <code>Jobs</code> that this scheduler instance is running.
	 */
	public SchedulerContext getContext() throws SchedulerException;
	
	/**
	 * <p>
	 * Starts the <code>Scheduler</code>'s threads that fire <code>{@link Trigger}s</code>.
	 * </p>
	 * <p>
     * All <code>{@link Trigger}s</code> that have misfired will
     * be passed to the appropriate TriggerListener(s).
     * </p>
	 */
	public void start() throws SchedulerException;
	
	/**
	 * <p>
	 * Temporarily halts the <code>Scheduler</code>'s firing of <code>{@link org.quartz.Trigger}s</code>.
	 * </p>
	 *
	 * <p>
	 * The scheduler is not destroyed, and it can be re-started at any time
	 * with a call to <code>start()</code>.
	 * </p>
	 */
	public void pause() throws SchedulerException;
	
	/**
	 * <p>
	 * Returns true if the <code>Scheduler</code> is in paused mode.
	 * 调度器是否停止
	 * </p>
	 */
	public boolean isPaused() throws SchedulerException;

	/**
	 * Whether <code>start()</code> has been called (and the scheduler is not shut down).
	 */
	public boolean isStarted() throws SchedulerException;
	
	/**
	 * <p>
	 * Halts the <code>Scheduler</code>'s firing of <code>{@link org.quartz.Trigger}s</code>,
	 * and cleans up all resources associated with the Scheduler. Equivalent to
	 * <code>shutdown(false)</code>.
	 * </p>
	 *
	 * <p>
	 * The scheduler cannot be re-started.
	 * </p>
	 */
	public void shutdown() throws SchedulerException;
	
	/**
	 * <p>
	 * Halts the <code>Scheduler</code>'s firing of <code>{@link org.quartz.Trigger}s</code>,
	 * and cleans up all resources associated with the Scheduler.
	 * </p>
	 *
	 * <p>
	 * The scheduler cannot be re-started.
	 * </p>
	 *
	 * @param waitForJobsToComplete
	 *          if <code>true</code> the scheduler will not allow this method to return
	 *          until all currently executing jobs have completed.
	 */
	public void shutdown(boolean waitForJobsToComplete) throws SchedulerException;
	
	/**
	 * <p>
	 * Returns true if the <code>Scheduler</code> has been shutdown.
	 * 调度器是否关闭
	 * </p>
	 */
	public boolean isShutdown() throws SchedulerException;
	
	/**
	 * Returns the meta data of this scheduler instance.
	 */
	public SchedulerMetaData getMetaData() throws SchedulerException;
	
	/**
     * <p>
     * Return a list of <code>JobExecutionContext</code> objects that
     * represent all currently executing Jobs in this Scheduler instance.
     * 获取正在执行的job
     * </p>
     *
     * <p>
     * This method is not cluster aware.  That is, it will only return Jobs
     * currently executing in this Scheduler instance, not across the entire
     * cluster.
     * </p>
     *
     * <p>
     * Note that the list returned is an 'instantaneous' snap-shot, and that as
     * soon as it's returned, the true list of executing jobs may be different.
     * </p>
     *
     */
    public List getCurrentlyExecutingJobs() throws SchedulerException;
	
	/**
	 * <p>
	 * Add the <code>{@link Job}</code> identified by the given
	 * <code>{@link org.quartz.JobDetail}</code> to the Scheduler, and
	 * associate the given <code>{@link org.quartz.Trigger}</code> with it.
	 * </p>
	 *
	 * <p>
	 * If the given Trigger does not reference any <code>Job</code>, then it
	 * will be set to reference the Job passed with it into this method.
	 * </p>
	 *
	 * <p>
	 * The <code>{@link org.quartz.JobDataMap}</code> of the <code>{@link
	 * org.quartz.JobDetail}</code> will override/replace any entries with the
	 * same key (name)already in the job's <code>JobDataMap</code> of the
	 * previous registered job.
	 * </p>
	 *
	 * <p>
	 * 为了能让Trigger触发，需要设定Job和关联的Trigger
	 * </p>
	 *
	 * @see #deleteJob(String, String)
	 */
	public Date scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException;
	
	/**
	 * <p>
	 * Schedule the given <code>{@link org.quartz.Trigger}</code> with the
	 * <code>Job</code> identified by the <code>Trigger</code>'s settings.
	 * </p>
	 *
	 * @see #unscheduleJob(String, String)
	 * @see Trigger 
	 */
	public Date scheduleJob(Trigger trigger) throws SchedulerException;
	
	/**
     * <p>
     * Remove the indicated <code>{@link Trigger}</code> from the scheduler.
     * </p>
     *
     *<p>
     * If the related job does not have any other triggers, and the job is
     * not durable, then the job will also be deleted.
     *</p>
     */
    public boolean unscheduleJob(String triggerName, String groupName) throws SchedulerException;
    
    /**
     * <p>
     * Add the given <code>Job</code> to the Scheduler - with no associated
     * <code>Trigger</code>. The <code>Job</code> will be 'dormant' until
     * it is scheduled with a <code>Trigger</code>, or <code>Scheduler.triggerJob()</code>
     * is called for it.
     * 增加一个job到调度器，但还没有指定Trigger
     * </p>
     *
     * @param jobDetail
     *          the <code>Job</code> to be added.
     * @param replace
     *          if <code>true</code>, any <code>Job</code> existing in the
     *          <code>JobStore</code> with the same name & group should be over-written.
     * @throws SchedulerException
     *           if a <code>Job</code> with the same name/group already
     *           exists, and the <code>replace</code> parameter is false.
     */
    public void addJob(JobDetail jobDetail, boolean replace) throws SchedulerException;
    
    /**
     * <p>
     * Delete the identified <code>{@link Job}</code> from the Scheduler - and any
     * associated <code>{@link Trigger}s</code>.
     * </p>
     *
     * @return true if the Job was found and deleted.
     */
    public boolean deleteJob(String jobName, String groupName) throws SchedulerException;
    /**
	 * <p>
	 * Trigger the identified <code>{@link org.quartz.Job}</code> (execute it
	 * now).
	 * 手动执行一个job
	 * </p>
	 *
	 */
	public void triggerJob(String jobName, String groupName) throws SchedulerException;
	/**
	 * <p>
	 * Trigger the identified <code>{@link org.quartz.Job}</code> (execute it
	 * now) - and re-execute it if a trigger is fired.
	 * </p>
	 *
	 * Triggered with a volatile trigger.
	 * 同上，区别是trigger是volatile
	 */
	public void triggerJobWithVolatileTrigger(String jobName, String groupName) throws SchedulerException;
	
	/**
	 * <p>
	 * Pause the <code>{@link org.quartz.JobDetail}</code> with the given
	 * name - by pausing all of its current <code>Trigger</code>s.
	 * 暂停一个job
	 * </p>
	 *
	 */
	public void pauseJob(String jobName, String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Pause all of the <code>{@link Job}s</code> in the matching groups.
     * 同理
     * </p>
     *
     */
	public void pauseJobGroup(String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Pause the <code>{@link Trigger}</code> with the given name.
     * </p>
     *
     */
	public void pauseTrigger(String triggerName, String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Pause all of the <code>{@link Trigger}s</code> in the matching groups.
     * </p>
     *
     */
	public void pauseTriggerGroup(String groupName) throws SchedulerException;
	
	/**
	 * <p>
	 * Resume (un-pause) the <code>{@link org.quartz.JobDetail}</code> with
	 * the given name.
	 * </p>
	 *
	 */
	public void resumeJob(String jobName, String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Resume (un-pause) all of the <code>{@link Job}s</code> in the matching groups.
     * </p>
     *
     */
	public void resumeJobGroup(String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Resume (un-pause) the <code>{@link Trigger}</code> with the given name.
     * </p>
     */
	public void resumeTrigger(String triggerName, String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Resume (un-pause) all of the <code>{@link Trigger}s</code> in the matching groups.
     * </p>
     *
     */
	public void resumeTriggerGroup(String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Pause all triggers - equivalent of calling <code>pauseTriggerGroup(group)</code>
     * on every group.
     * </p>
     *
     * <p>
     * When <code>resumeAll()</code> is called (to un-pause), trigger misfire
     * instructions WILL be applied.
     * </p>
     *
     * @see #resumeAll()
     * @see #pauseTriggerGroup(String)
     */
	public void pauseAll() throws SchedulerException;
	
	/**
     * <p>
     * Resume (un-pause) all triggers - equivalent of calling <code>resumeTriggerGroup(group)</code>
     * on every group.
     * </p>
     *
     * <p>
     * If any <code>Trigger</code> missed one or more fire-times, then the
     * <code>Trigger</code>'s misfire instruction will be applied.
     * </p>
     *
     */
	public void resumeAll() throws SchedulerException;
	
	/**
	 * <p>
	 * Get the names of all known <code>{@link org.quartz.Job}</code> groups.
	 * 获取所有job group
	 *
	 */
	public String[] getJobGroupNames() throws SchedulerException;
	
	/**
     * <p>
     * Get the names of all the <code>{@link Job}s</code> in the matching groups.
     * group的job name      
     * <p>
     *
     */
	public String[] getJobNames(String groupName) throws SchedulerException;
	
	/**
     * <p>
     * Get all <code>{@link Trigger}</code> s that are associated with the
     * identified <code>{@link Job}</code>.
     * 依赖的Job的Trigger
     * </p>
     *
     */
	public Trigger[] getTriggersOfJob(String jobName, String groupName)
    throws SchedulerException;
	
	/**
	 * <p>
	 * Get the names of all known <code>{@link Trigger}</code> groups.
	 * 所有Trigger group
	 * 
	 */
	public String[] getTriggerGroupNames() throws SchedulerException;
	
	/**
     * <p>
     * Get the names of all the <code>{@link Trigger}s</code> in the given
     * group.
     * 某一个group的Trigger名称
     * </p>
     */
	public String[] getTriggerNames(String groupName) throws SchedulerException;
	
	/**
	 * <p>
	 * Get the <code>{@link JobDetail}</code> for the <code>Job</code>
	 * instance with the given name and group.
	 * 指定Job的详情
	 * </p>
	 *
	 */
	public JobDetail getJobDetail(String jobName, String jobGroup) throws SchedulerException;
	
	/**
     * <p>
     * Get the <code>{@link Trigger}</code> instance with the given name and
     * group.
     * 指定的Trigger
     * </p>
     */
	public Trigger getTrigger(String triggerName, String triggerGroup) throws SchedulerException;
	
	 /**
     * <p>
     * Get the current state of the identified <code>{@link Trigger}</code>.
     * 指定Trigger的状态
     * </p>
     */
	public int getTriggerState(String triggerName, String triggerGroup) throws SchedulerException;
}
