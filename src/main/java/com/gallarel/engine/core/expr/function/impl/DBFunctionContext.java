/*
 * Resolves database expression function names to newly built function objects, and throws
 * UnresolvableException with the base context's message for any name that matches neither SQL
 * entry.
 */
package com.gallarel.engine.core.expr.function.impl;

import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.UnresolvableException;
import com.gallarel.engine.core.expr.function.impl.jdbc.ExecuteSqlFunction;
import com.gallarel.engine.core.expr.function.impl.jdbc.UniqQuerySqlFunction;

/**
 * 
 * DB function上下文
 * 
 */
public class DBFunctionContext extends AbstractFunctionContext
{

    public static final String JDBC_EXECUTE_SQL = "executeSql";
    public static final String JDBC_QUERY_SQL = "uniqQuerySql";
    public static final String JDBC_GETSEQUENCE = "getSequence";

    public IFunction getFunction(String aLocalName) throws UnresolvableException
    {
        IFunction function = null;
        // Calling equals on the constant means a null name just returns false and falls through to
        // the not-found branch, rather than raising NullPointerException.
        if (JDBC_EXECUTE_SQL.equals(aLocalName))
        {
            function = new ExecuteSqlFunction();
        }
        else if (JDBC_QUERY_SQL.equals(aLocalName))
        {
            function = new UniqQuerySqlFunction();
        }

        // Still null for any name other than executeSql or uniqQuerySql, which are matched exactly
        // and case-sensitively.
        if (null == function)
        {
            throw new UnresolvableException(formatFunctionNotFoundErrorMsg(aLocalName));
        }
        return function;
    }

}
