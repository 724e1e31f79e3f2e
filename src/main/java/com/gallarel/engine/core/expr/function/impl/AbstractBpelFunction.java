/*
 * Base for expression functions, giving a key lookup that hands its argument back and a hook that
 * turns down empty query selections unless a subclass overrides it.
 */
package com.gallarel.engine.core.expr.function.impl;

import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.IFunction;

/**
 * 抽象BPEL function
 * 
 */
public abstract class AbstractBpelFunction implements IFunction
{

    /**
     * 默认构造函数
     * 
     */
    protected AbstractBpelFunction()
    {
        // Do nothing
    }
    
    /**
     * Returns the key unchanged, so any message built from it shows the raw key text.
     */
    protected static String getExternalizedString(String aKey) {
		return aKey;
	}
	
	/**
	 * 如果是空，是否选择所有结果
	 * 
	 * @param aBpelObj
	 *            执行对象
	 * @return 始终返回false
	 */
	protected boolean isEmptyQuerySelectionAllowed(AbstractExecutor aBpelObj) {
		return false;
	}

}
