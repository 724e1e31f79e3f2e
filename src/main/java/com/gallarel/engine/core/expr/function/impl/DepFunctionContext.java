/*
 * Resolves organisation-structure function names for the expression engine. getParentDepIdByLevel
 * and getParentDepIdOfDep each yield a fresh function object, and every other name, null included,
 * throws UnresolvableException.
 */
package com.gallarel.engine.core.expr.function.impl;

import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.UnresolvableException;
import com.gallarel.engine.core.expr.function.impl.org.GetParentDepIdByDepFunction;
import com.gallarel.engine.core.expr.function.impl.org.GetParentDepIdByLevelFunction;

/**
 *流程引擎组织架构function
 */
public class DepFunctionContext extends AbstractFunctionContext
{
    public static final String GET_DEP_PARENTID_BYLEVEL = "getParentDepIdByLevel";
    public static final String GET_DEP_PARENTID = "getParentDepIdOfDep";
    public static final String GET_USERNAMEBYID = "getUserNameById";
    public static final String GET_DEPNAMEBYID = "getDepNameById";
    public static final String GET_ROLENAMEBYID ="getRoleNameById";

    public IFunction getFunction(String aLocalName) throws UnresolvableException
    {
        IFunction function = null;
        // Matching is exact and case-sensitive, so "getparentdepidbylevel" fails both tests and
        // ends in the exception below.
        if (GET_DEP_PARENTID_BYLEVEL.equals(aLocalName))
        {
            function = new GetParentDepIdByLevelFunction();
        }
        else if (GET_DEP_PARENTID.equals(aLocalName))
        {
            function = new GetParentDepIdByDepFunction();
        }

        // Each successful call builds a new instance, so callers do not share a function object
        // through this context.
        if (null == function)
        {
            throw new UnresolvableException(formatFunctionNotFoundErrorMsg(aLocalName));
        }
        return function;
    }
}
