package com.gallarel.engine.service.event.impl;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerConfigException;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * Gives the engine's one scheduler: Quartz with its JDBC job store on the engine's data source,
 * tables prefixed WF_EVENT_.
 */
public class StdSchedulerFactory implements SchedulerFactory {

	public static final String SCHEDULER_NAME = "MatrixEventScheduler";

	private static StdScheduler scheduler;

	private static boolean clustered = false;

	/**
	 * Whether the job store runs clustered; read when the scheduler is first made.
	 */
	public static synchronized void setClustered(boolean value) {
		clustered = value;
	}

	public Scheduler getScheduler() throws SchedulerException {
		synchronized (StdSchedulerFactory.class) {
			if (scheduler == null || scheduler.isShutdown()) {
				scheduler = new StdScheduler(createQuartzScheduler());
			}
			return scheduler;
		}
	}

	public Scheduler getScheduler(String schedName) throws SchedulerException {
		Scheduler sched = getScheduler();
		return SCHEDULER_NAME.equals(schedName) ? sched : null;
	}

	public Collection getAllSchedulers() throws SchedulerException {
		Collection all = new ArrayList();
		all.add(getScheduler());
		return all;
	}

	private org.quartz.Scheduler createQuartzScheduler() throws SchedulerException {
		MFSystemProperties config = MFSystemProperties.getInstance();
		Properties props = new Properties();
		props.setProperty("org.quartz.scheduler.instanceName", SCHEDULER_NAME);
		String node = config.getEventNodeName();
		props.setProperty("org.quartz.scheduler.instanceId",
				node == null || node.trim().length() == 0 ? "AUTO" : node.trim());
		props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		int threads = config.getEventThreadCount();
		props.setProperty("org.quartz.threadPool.threadCount", String.valueOf(threads > 0 ? threads : 5));
		// jobs are scheduled within the caller's transaction (a job could otherwise fire before the
		// rows it reads are committed); the scheduler's own work runs on plain connections
		props.setProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreCMT");
		props.setProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
		props.setProperty("org.quartz.jobStore.tablePrefix", "WF_EVENT_");
		props.setProperty("org.quartz.jobStore.isClustered", String.valueOf(clustered));
		props.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
		props.setProperty("org.quartz.jobStore.dataSource", "workflow");
		props.setProperty("org.quartz.jobStore.dontSetAutoCommitFalse", "true");
		// the scheduler looks for due triggers once the callers' transactions have committed them
		props.setProperty("org.quartz.jobStore.acquireTriggersWithinLock", "true");
		props.setProperty("org.quartz.dataSource.workflow.connectionProvider.class",
				EngineConnectionProvider.Transactional.class.getName());
		props.setProperty("org.quartz.jobStore.nonManagedTXDataSource", "workflowTX");
		props.setProperty("org.quartz.dataSource.workflowTX.connectionProvider.class",
				EngineConnectionProvider.class.getName());
		try {
			org.quartz.impl.StdSchedulerFactory factory = new org.quartz.impl.StdSchedulerFactory(props);
			return factory.getScheduler();
		} catch (org.quartz.SchedulerException e) {
			throw new SchedulerConfigException("unable to create the scheduler", e);
		}
	}
}
