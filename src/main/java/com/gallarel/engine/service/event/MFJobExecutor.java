/*
 * Single-method indirection through which a caller runs an MFJob with its execution context.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.scheduler.MFJob;

/**
 * @class MFJobExecutor
 * @brief 
 * 为了执行Job而定义的辅助接口层。
 */
public interface MFJobExecutor {
	public void executeJob(MFJob job, JobExecutionContext jec) throws JobExecutionException;
}
