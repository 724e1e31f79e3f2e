package com.gallarel.engine.service.event;

import java.util.Collection;

/**
 * Implementors of this class should be basic Factories for Scheduler instances.
 * 
 */
public interface SchedulerFactory {
	/**
	 * <p>
	 * Returns a handle to the Scheduler produced by this factory.
	 * 工厂返回的是scheduler
	 */
	public Scheduler getScheduler() throws SchedulerException;
	
	/**
     * <p>
     * Returns a handle to the Scheduler with the given name, if it exists.
     * 获取指定名称的调度器
     * </p>
     */
	public Scheduler getScheduler(String schedName) throws SchedulerException;
	
	/**
	 * <p>
	 * Returns a Collection of all of the Schedulers instances created by
	 * and managed by this factory. 
	 * 调度器创建者纳入管理
	 * </p>
	 */
	public Collection getAllSchedulers() throws SchedulerException;
}
