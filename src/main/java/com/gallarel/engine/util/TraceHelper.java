package com.gallarel.engine.util;

import org.apache.commons.logging.Log;

public class TraceHelper {

    /**
     * get Exception Stack Trace
     *
     * @param th
     * @return the stack trace as text
     */
    public static String getStackTrace(Throwable th) {
        // th must not be null. The trace text is built in memory and not printed.
        StringPrintWriter pw = new StringPrintWriter();
        th.printStackTrace(pw);
        return pw.getString();
    }

    /**
     * log error with stack trace
     *
     * @param logger
     * @param th
     */
    public static void logErrorWithStackTrace(Log logger, Throwable th) {
        // The trace goes in as the message text; no Throwable is passed to the logger.
        logger.error(getStackTrace(th));
    }
}
