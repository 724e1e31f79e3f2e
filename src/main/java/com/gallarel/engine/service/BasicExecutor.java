package com.gallarel.engine.service;

import com.gallarel.engine.core.expr.AbstractExecutor;

/**
 * The executor the services use to run scripts and expressions against a process instance.
 */
public class BasicExecutor extends AbstractExecutor {
}
