/*
 * Reports the number of active sessions held in the shared MemorySessionStore instance as the
 * concurrent user count.
 */
package com.gallarel.engine.foundation.test;

import com.gallarel.engine.foundation.session.MemorySessionStore;

public class UtilInfoHelper {
    // the counts of active users
    public static int getConcurrentUser() {
        MemorySessionStore memoryStore = MemorySessionStore.getInstance();
        return memoryStore.getActiveSessionSize();
    }
}
