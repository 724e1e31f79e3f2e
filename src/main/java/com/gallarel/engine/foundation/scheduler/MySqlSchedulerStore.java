package com.gallarel.engine.foundation.scheduler;

/**
 * NAME OF COMPONENT: MySqlSchedulerStore
 *
 * DESCRIPTION: mysql implementation of the scheduler store
 *
 */
public class MySqlSchedulerStore extends PointBaseSchedulerStore 
                                  implements SchedulerStore {

    /** Creates a new instance of MySqlSchedulerStore . */
    public MySqlSchedulerStore() {
        super();
    }
}
