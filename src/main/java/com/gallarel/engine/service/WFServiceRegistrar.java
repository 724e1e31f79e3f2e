/*
 * Builds one shared table that maps each module name constant to a WFServiceProxy made from that
 * name and the module's bean class, and hands it out through getInstance. The table is filled by
 * fourteen register calls in the private constructor and is only read after that. Because the
 * single instance is made while the class is initialised, the map is fully built before any caller
 * can reach it, so reads need no locking.
 */
package com.gallarel.engine.service;

import com.gallarel.engine.service.activityins.ActivityInsMgrBean;
import com.gallarel.engine.service.assistant.AssistantMgrBean;
import com.gallarel.engine.service.audittrail.AuditTrailMgrBean;
import com.gallarel.engine.service.authentication.AuthenticationMgrBean;
import com.gallarel.engine.service.calendar.BusinessCalendarBean;
import com.gallarel.engine.service.cleanup.CleanUpMgrBean;
import com.gallarel.engine.service.idgenerator.SeqIdGeneratorBean;
import com.gallarel.engine.service.iorganization.IOrganizationMgrBean;
import com.gallarel.engine.service.processins.ProcessInsMgrBean;
import com.gallarel.engine.service.processtmpl.ProcessTmplMgrBean;
import com.gallarel.engine.service.scheduler.SchedulerMgrBean;
import com.gallarel.engine.service.session.SessionMgrBean;
import com.gallarel.engine.service.substitute.SubstituteInfoMgrBean;
import com.gallarel.engine.service.task.TaskMgrBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the service proxy of each module (the module names of ServiceConstants).
 */
public class WFServiceRegistrar implements ServiceConstants {

	private static final WFServiceRegistrar instance = new WFServiceRegistrar();

	/**
	 * Keyed by module name. A second register call with the same name would replace the earlier
	 * proxy.
	 */
	private final Map proxies = new HashMap();

	private WFServiceRegistrar() {
		register(MODULE_SCHEDULER, SchedulerMgrBean.class);
		register(MODULE_AUTHENTICATION, AuthenticationMgrBean.class);
		register(MODULE_PROCESSTMPL, ProcessTmplMgrBean.class);
		register(MODULE_PROCESSINS, ProcessInsMgrBean.class);
		register(MODULE_ACTIVITYINS, ActivityInsMgrBean.class);
		register(MODULE_TASK, TaskMgrBean.class);
		register(MODULE_AUDITTRAIL, AuditTrailMgrBean.class);
		register(MODULE_IDGENERATOR, SeqIdGeneratorBean.class);
		register(MODULE_SESSION, SessionMgrBean.class);
		register(MODULE_CLEANUP, CleanUpMgrBean.class);
		register(MODULE_IORGANIZATION, IOrganizationMgrBean.class);
		register(MODULE_CALENDAR, BusinessCalendarBean.class);
		register(MODULE_SUBSTITUTE, SubstituteInfoMgrBean.class);
		register(MODULE_ASSISTANT, AssistantMgrBean.class);
	}

	public static WFServiceRegistrar getInstance() {
		return instance;
	}

	/**
	 * Each module gets its own new proxy. Nothing here checks that the bean class matches the
	 * module.
	 */
	private void register(String module, Class beanClass) {
		proxies.put(module, new WFServiceProxy(module, beanClass));
	}

	/**
	 * Returns null for any name that was never registered, including null itself, so callers must
	 * check the result before using it.
	 */
	public WFServiceProxy getServiceProxy(String module) {
		return (WFServiceProxy) proxies.get(module);
	}
}
