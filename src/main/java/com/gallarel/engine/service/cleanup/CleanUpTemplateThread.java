/*
 * Background thread that posts a "CleanUpTemplate" request on the cleanup queue every configured
 * number of days. It sends through MDBMessageSender and sleeps before each send.
 */
package com.gallarel.engine.service.cleanup;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: CleanUpTemplateThread</p>
 * <p>Description: 定期向消息队列发送清理模板的请求
 * </p>
 * <p>File: CleanUpTemplateThread.java</p>
 */
public class CleanUpTemplateThread extends Thread
{
	private static final Log log = LogFactory
			.getLog("MatrixLogic");

	public CleanUpTemplateThread()
	{
		super.setName("CleanUpTemplateThread");
	}

	/**
	 * Days to milliseconds, widened to long first; 7 days gives 7*24*60*60000 = 604,800,000 ms,
	 * past the int range for larger values.
	 */
	final long monitorTime = ((long)MFSystemProperties.getInstance().getMonitorTemplateDay())*24*60*60000;

	public final void run()
	{
		while (true)
		{
			// An interrupt during sleep is caught and the outer loop starts sleeping again, so
			// interruption does not end this thread.
			try {
				while (true)
				{
					Thread.sleep(monitorTime);
					sendCleanUpMessage();
				}
			} catch (InterruptedException ie) {
			}
		}
	}

	void sendCleanUpMessage()
	{
		if (log.isDebugEnabled())
			log.debug("Clean Up Session wake up");
		try {
			AsyncServiceRequest sr = new AsyncServiceRequest();
			sr.setQueueType(AsyncServiceConstants.QUEUE_CLEANUPGQUEUE);
			sr.setModule("CleanUp");
			sr.setService("CleanUpTemplate");

			// Send failures are logged and swallowed, keeping the periodic loop alive.
			MDBMessageSender.send(sr);
		} catch (Exception ee) {
			log.error("Clean Up Session error");
			ee.printStackTrace();
		}
	}
}
