/*
 * Lazily created process-wide holder of one PooledExecutor. The size is read from
 * MFSystemProperties only when the first getInstance call builds the pool, and that many threads
 * are started at once.
 */
package com.gallarel.engine.service.async;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.gallarel.engine.foundation.config.MFSystemProperties;

public class ThreadPool
{
  private static ThreadPool pool;
  private PooledExecutor executor;

  public static void main(String[] args)
  {
  }

  private ThreadPool()
  {
    int max = MFSystemProperties.getInstance().getThreadPoolSize();

    this.executor = new PooledExecutor(max);

    this.executor.createThreads(max);
  }

  /**
   * Synchronized, so concurrent first calls create only one pool.
   */
  public static synchronized ThreadPool getInstance()
  {
    if (pool == null) {
      pool = new ThreadPool();
    }
    return pool;
  }

  public PooledExecutor getPooledExecutor() {
    return this.executor;
  }
}
