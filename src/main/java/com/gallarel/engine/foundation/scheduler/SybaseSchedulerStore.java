/*
 * Sybase reuses the client-side row-skipping paging inherited unchanged from
 * PointBaseSchedulerStore.
 */
package com.gallarel.engine.foundation.scheduler;


public class SybaseSchedulerStore extends PointBaseSchedulerStore implements SchedulerStore
{

	
}
