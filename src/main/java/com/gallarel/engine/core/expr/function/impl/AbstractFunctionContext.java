/*
 * Base for function contexts, supplying the not-found message used when a name lookup fails.
 */
package com.gallarel.engine.core.expr.function.impl;

import com.gallarel.engine.core.expr.function.IFunctionContext;

/**
 * 
 * 抽象function上下文
 * 
 */
public abstract class AbstractFunctionContext implements IFunctionContext
{

    /**
     * 格式化function没有找到的错误消息
     * 
     * @param aLocalName
     *            function名称
     * @return 对应的错误消息
     */
    protected String formatFunctionNotFoundErrorMsg(String aLocalName)
    {
    	// Subclasses pass this to UnresolvableException, so their not-found errors carry no
    	// function name unless this is overridden.
    	return "";
    }

}
