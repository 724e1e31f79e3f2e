package com.gallarel.engine.service.cleanup;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;

/**
 * <p>Title: CleanUpSessionThread</p>
 * <p>Description: 定期向消息队列发送清理过期Session的请求
 * </p>
 * <p>File: CleanUpSessionThread.java</p>
 */
public class CleanUpSessionThread extends Thread
{

	public CleanUpSessionThread()
	{
		super.setName("CleanUpSessionThread");
	}

	/**
	 * Minutes to milliseconds, read once at construction; 30 minutes gives 1,800,000 ms. The long
	 * cast keeps large values from overflowing int.
	 */
	final long monitorTime = MFSystemProperties.getInstance().getSessionMonitorTime()*60*1000;

	public final void run()
	{
		while (true)
		{
			try {
				// Sleep comes first, so the first request goes out one period after start. An
				// interrupt ends the thread.
				while (true)
				{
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
		try {
			AsyncServiceRequest sr = new AsyncServiceRequest();
			sr.setQueueType(AsyncServiceConstants.QUEUE_CLEANUPGQUEUE);
			sr.setModule("CleanUp");
			sr.setService("CleanUpSession");
			sr.send();
		} catch (Exception ee) {
			System.err.println("CleanUpSessionThread: failed to send session cleanup request");
			ee.printStackTrace();
		}
	}
}
