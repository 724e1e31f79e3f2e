/*
 * Maps tool and string function names used in expressions to function objects: a request parameter
 * reader, request and session attribute readers and writers, and string compare, emptiness and
 * element lookup. getFunction walks one chain of exact, case-sensitive comparisons against the
 * constants and returns a newly built instance for the first match. Any name outside those eight,
 * null included, leaves the result unset and raises UnresolvableException with the message from
 * the base context.
 */
package com.gallarel.engine.core.expr.function.impl;

import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.UnresolvableException;
import com.gallarel.engine.core.expr.function.impl.string.CompareFunction;
import com.gallarel.engine.core.expr.function.impl.string.GetElementOfStrFunction;
import com.gallarel.engine.core.expr.function.impl.string.IsEmptyFunction;
import com.gallarel.engine.core.expr.function.impl.tools.GetRequestAttributeFunction;
import com.gallarel.engine.core.expr.function.impl.tools.GetRequestParameterFunction;
import com.gallarel.engine.core.expr.function.impl.tools.GetSessionAttributeFunction;
import com.gallarel.engine.core.expr.function.impl.tools.SetRequestAttributeFunction;
import com.gallarel.engine.core.expr.function.impl.tools.SetSessionAttributeFunction;

/**
 * 操作模型function相关function
 * 
 */
public class ToolsFunctionContext extends AbstractFunctionContext
{
    
    public static final String MATH_ADD = "add";
    public static final String MATH_DIVID = "divid";
    public static final String MATH_MULTIPLY = "multiply";
    public static final String MATH_SUBTRACT = "subtract";
    public static final String MATH_ISNULLOREMPTYOBJECT = "isNullOrEmptyObject";
    public static final String MATH_ISNOTNULLOREMPTYOBJECT = "isNotNullOrEmptyObject";
    public static final String STRING_COMPARE = "compare";
    public static final String STRING_ISEMPTY = "isEmpty";
    public static final String STRING_GETELEMENTOFSTR = "getElementOfStr";
    public static final String GET_CURRENT_DATETIME = "getCurrentDateTime";
    public static final String GET_YEAR = "getYear";
	public static final String GET_MONTH = "getMonth";
	public static final String GET_DAY = "getDay";
	public static final String GET_HOURS = "getHours";
	public static final String GET_MINUTES = "getMinutes";

	public static final String GET_SIZE_OF_LIST = "getSizeOfList";
    public static final String GET_VALUE_OF_LIST = "getValueOfList";
    public static final String GET_SIZE_OF_FORMATSTR = "getSizeOfFormatStr";
    public static final String GET_VALUE_OF_FORMATSTR = "getValueOfFormatStr";
    public static final String GENERATE_DATAOBJECT = "generateDataObject";
    
    /**
     * 获取Request中的参数
     */
    public static final String GET_PARAMETER_OF_REQUST = "getRequestParameter";
    /**
     * 获取Request中的属性值
     */
    public static final String GET_ATTRIBUTE_OF_REQUST = "getRequestAttribute";
    /**
     * 获取Session中的属性值
     */
    public static final String GET_ATTRIBUTE_OF_SESSION = "getSessionAttribute";
    /**
     * 设置Request中的属性
     */
    public static final String SET_ATTRIBUTE_OF_REQUST = "setRequestAttribute";
    /**
     * 设置Session中的属性
     */
    public static final String SET_ATTRIBUTE_OF_SESSION = "setSessionAttribute";

    /**
     * Resolution needs no prior setup or shared state, because each call reads only the constants
     * and its argument.
     */
    public IFunction getFunction(String aLocalName) throws UnresolvableException
    {
        IFunction function = null;
        // The order of the tests does not change the outcome, because every constant holds a
        // different string, so at most one branch can match.
        if (GET_PARAMETER_OF_REQUST.equals(aLocalName))
        {
            // Each branch constructs a new object per call; for example,
            // getFunction("getSessionAttribute") fails the first two tests and returns a fresh
            // GetSessionAttributeFunction.
            function = new GetRequestParameterFunction();
        }
        else if (GET_ATTRIBUTE_OF_REQUST.equals(aLocalName))
        {
            function = new GetRequestAttributeFunction();
        }
        else if (GET_ATTRIBUTE_OF_SESSION.equals(aLocalName))
        {
            function = new GetSessionAttributeFunction();
        }
        else if (SET_ATTRIBUTE_OF_REQUST.equals(aLocalName))
        {
            function = new SetRequestAttributeFunction();
        }
        else if (SET_ATTRIBUTE_OF_SESSION.equals(aLocalName))
        {
            function = new SetSessionAttributeFunction();
        }
        else if (STRING_COMPARE.equals(aLocalName))
        {
            // Names are not trimmed before comparison, so " compare" with a leading space matches
            // nothing and falls through to the exception.
            function = new CompareFunction();
        }
        else if (STRING_ISEMPTY.equals(aLocalName))
        {
            function = new IsEmptyFunction();
        }
        else if (STRING_GETELEMENTOFSTR.equals(aLocalName))
        {
            function = new GetElementOfStrFunction();
        }
        // Only an unmatched name leaves function null here. Because equals on a constant returns
        // false for a null argument, null input ends in this exception and not in a
        // NullPointerException.
        if (null == function)
        {
            throw new UnresolvableException(formatFunctionNotFoundErrorMsg(aLocalName));
        }
        return function;
    }

}
