package com.gallarel.engine.core.expr.function.impl;

/**
 * 
 * 无效的function上下文异常
 * 
 */
public class InvalidFunctionContextException extends Exception
{

    /**
     * 默认构造函数
     * 
     */
    public InvalidFunctionContextException()
    {
        // Message and cause both stay null.
        super();
    }

    /**
     * 带参构造函数
     * 
     * @param aInfo
     *            提示信息
     */
    public InvalidFunctionContextException(String aInfo)
    {
        super(aInfo);
    }

    /**
     * 带参构造函数
     * 
     * @param aInfo
     *            提示信息
     * @param aRootCause
     *            原始异常
     */
    public InvalidFunctionContextException(String aInfo, Throwable aRootCause)
    {
        super(aInfo, aRootCause);
    }

    /**
     * 带参构造函数
     * 
     * @param aRootCause
     *            原始异常
     */
    public InvalidFunctionContextException(Throwable aRootCause)
    {
        // With only a cause, the message becomes the cause's toString(), or null when the cause is
        // null.
        super(aRootCause);
    }

}
