/*
 * Starts and stops the engine for the web application. init reads five servlet init parameters as
 * raw strings and passes them to StartUp.init. When event handling is enabled in the system
 * properties, destroy shuts down the scheduler obtained from a StdSchedulerFactory. It then
 * interrupts the session and instance threads held in the same properties singleton.
 */
package com.gallarel.client;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.StartUp;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartUpServlet extends HttpServlet {
	public void init(ServletConfig config) throws ServletException {
		// Each value is null when the parameter is not configured, and all are passed unparsed.
		// The call at 260 takes isOutVersion before isLocalTX, an order that differs from the
		// order in which they are read.
		String isEnableEventStr = config.getInitParameter("isEventEnable");
		String isEnableClusterStr = config.getInitParameter("isEventCluster");
		String isEnableCleanUpStr = config.getInitParameter("isCleanUpEnable");
		String isLocalTX = config.getInitParameter("isLocalTX");
		String isOutVersionStr = config.getInitParameter("isOutVersion");
		
		super.init(config);
		StartUp.init(isEnableEventStr, isEnableClusterStr, isEnableCleanUpStr,
				isOutVersionStr, isLocalTX);
	}
	public void destroy() {
	    if(MFSystemProperties.getInstance().isEventEnable())
	    {
	        log.debug("shutdown scheduler been called!");

	        SchedulerFactory schedFact = new StdSchedulerFactory();
	        try 
	        {
	            // The thread interrupts sit in the same try block, so if getScheduler or shutdown
	            // throws SchedulerException, neither thread is interrupted.
	            Scheduler sched = schedFact.getScheduler();
	            sched.shutdown();

	            Thread sessionThread = MFSystemProperties.getInstance().getSesseionThread();
	            if(sessionThread!=null)
	            {
	                sessionThread.interrupt();
	            }
	            Thread insThread = MFSystemProperties.getInstance().getInsThread();
	            if(insThread!=null)
	            {
	                insThread.interrupt();
	            }
	        } 
	        catch (SchedulerException e) 
	        {
	           e.printStackTrace();
	        }
	    }
	}

	/**
	 * All logging in this servlet goes to the logger named "MatrixLogic".
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
}
