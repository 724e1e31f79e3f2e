package com.gallarel.engine.core.expr.function.impl.string;

import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/**
 * tools:isEmpty(value): true when the value is null or its text is empty or blank.
 */
public class IsEmptyFunction extends AbstractBpelFunction
      implements IFunction
{
   /** error message key */
   private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27"; //$NON-NLS-1$

   public Object call( IFunctionExecutionContext aContext, List aArgs )
         throws FunctionCallException
   {
      if ( aArgs.size() != 1 )
      { throw new FunctionCallException( INVALID_ARGS ); }
      Object value = aArgs.get( 0 );
      return Boolean.valueOf( value == null || value.toString().trim().length() == 0 );
   }
}
