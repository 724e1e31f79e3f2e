package com.gallarel.engine.service;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.cleanup.CleanUpInstanceThread;
import com.gallarel.engine.service.cleanup.CleanUpSessionThread;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the engine once: settings, messages, Spring beans, then the scheduler when events are
 * on and the clean-up threads when clean-up is on.
 */
public class StartUp {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static boolean started = false;

	/**
	 * Each flag is "true" or "false"; a null flag keeps the value of the settings file (events,
	 * local transactions) or is off (cluster, clean-up).
	 */
	public static synchronized void init(String isEventEnable, String isEventCluster, String isCleanUpEnable,
			String isOutVersion, String isLocalTX) {
		if (started) {
			return;
		}
		MFSystemProperties props = MFSystemProperties.getInstance();
		if (isLocalTX != null) {
			props.setLocalTX("true".equalsIgnoreCase(isLocalTX.trim()));
		}
		if (isEventEnable != null) {
			props.setEventEnableFlag("true".equalsIgnoreCase(isEventEnable.trim()));
		}
		MFMessage.getInstance();
		if (SpringAdapter.getContext() == null) {
			SpringAdapter.setContext(new ClassPathXmlApplicationContext("applicationContext.xml"));
		}
		if (props.isEventEnable()) {
			try {
				StdSchedulerFactory.setClustered("true".equalsIgnoreCase(isEventCluster));
				new StdSchedulerFactory().getScheduler().start();
				log.info("scheduler started");
			} catch (SchedulerException e) {
				log.fatal("unable to start the scheduler", e);
				return;
			}
		}
		if (isCleanUpEnable != null && "true".equalsIgnoreCase(isCleanUpEnable.trim())) {
			CleanUpSessionThread sessionThread = new CleanUpSessionThread();
			sessionThread.setDaemon(true);
			sessionThread.start();
			props.setSesseionThread(sessionThread);
			CleanUpInstanceThread insThread = new CleanUpInstanceThread();
			insThread.setDaemon(true);
			insThread.start();
			props.setInsThread(insThread);
		}
		started = true;
		log.info("engine started (out version: " + isOutVersion + ")");
	}

	/**
	 * Starts the engine with the settings file's values, events switched on or off.
	 */
	public static void init(boolean isEventEnable) {
		init(String.valueOf(isEventEnable), null, null, null, null);
	}
}
