package com.gallarel.engine.service.event;

/**
 * An exception that is thrown to indicate that there has been a severe occurence
 * of an error/problem that the Scheduler can not recover from by itself.
 * 
 * <p>
 * The scheduler instance that throws this exception should be immediately
 * <code>shutdown()</code>.
 * </p>
 * 
 * @see #getErrorCode()
 */
public class CriticalSchedulerException extends SchedulerException {
    /**
     * The code is set after super, because the one-argument parent constructor takes only the
     * message.
     */
    public CriticalSchedulerException(String msg, int errCode) {
        super(msg);
        setErrorCode(errCode);
    }
}
