/*
 * Background thread that posts a "CleanUpInstance" request on the cleanup queue at a fixed period.
 * CleanUpMgrBean handles that request name. The period comes from the configured monitor time in
 * minutes, cast to long before it is multiplied so large values do not overflow int.
 */
package com.gallarel.engine.service.cleanup;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: CleanUpInstanceThread</p>
 * <p>Description: 向消息队列发送清理流程实例的请求
 * </p>
 * <p>File: CleanUpInstanceThread.java</p>
 */
public class CleanUpInstanceThread extends Thread
{

	private static final Log log = LogFactory
		.getLog("MatrixLogic");

	public CleanUpInstanceThread()
	{
		super.setName("CleanUpIntanceThread");
	}

	/**
	 * Minutes to milliseconds, read once at construction.
	 */
	final long monitorTime = ((long)MFSystemProperties.getInstance().getMonitorInstanceTime())*60*1000;

	/**
	 * Sleeps before each send, so the first request goes out one full period after start. An
	 * interrupt restores the interrupt flag and ends the thread.
	 */
	public final void run()
	{
		while (true)
		{
			try {
				while (true)
				{
					// For example, a configured 30 minutes gives 1,800,000 ms here.
					Thread.sleep(monitorTime);
					sendCleanUpMessage();
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	void sendCleanUpMessage()
	{
		if (log.isDebugEnabled())
			log.debug("Clean Up Session wake up");
		// Any failure while building or sending the request is logged and swallowed, so one failed
		// send does not stop the periodic loop.
		try {
			AsyncServiceRequest sr = new AsyncServiceRequest();
			sr.setQueueType(AsyncServiceConstants.QUEUE_CLEANUPGQUEUE);
			sr.setModule("CleanUp");
			sr.setService("CleanUpInstance");

			MDBMessageSender.send(sr);
		} catch (Exception ee) {
			log.error("Clean Up Session error");
			ee.printStackTrace();
		}

	}
}
