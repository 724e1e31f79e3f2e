package com.gallarel.engine.foundation.processtmpl;

import java.io.Serializable;

/**
 * Exception that is thrown when some failure occurs in the process template store
 */
public class ProcessTmplException extends java.lang.RuntimeException implements Serializable  
{
    /**
     * Constructs a ProcessTmplException with the specified detail.
     * @param detail the detail message
     */
    public ProcessTmplException(String detail)
    {
        // Unchecked, so throws clauses that name it don't force callers to catch it.
        super(detail);
    }
}
