package com.gallarel.engine.foundation.scheduler;

/**
 * NAME OF COMPONENT: KingBaseSchedulerStore
 *
 * DESCRIPTION: kingbase implementation of the scheduler store
 *
 */
public class KingBaseSchedulerStore extends PointBaseSchedulerStore 
                                  implements SchedulerStore {

    /** Creates a new instance of KingBaseSchedulerStore . */
    public KingBaseSchedulerStore() {
        super();
    }
}
