/*
 * Returns the attribute named by the single argument from the session held by
 * SessionContextHolder.
 */
package com.gallarel.engine.core.expr.function.impl.tools;

import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;
import com.gallarel.extention.SessionContextHolder;

import java.util.List;

public class GetSessionAttributeFunction extends AbstractBpelFunction
      implements IFunction
{
   /** error message key */
   private static final String INVALID_ARGS = "BpelObject.ERROR_27"; //$NON-NLS-1$

   public Object call( IFunctionExecutionContext aContext, List aArgs )
         throws FunctionCallException
   {
      int numArgs = aArgs.size();
      // Exactly one argument is required, and its toString form is used as the attribute name. The
      // stored object is returned as is, without conversion.
      if ( numArgs != 1 )
      { throw new FunctionCallException( INVALID_ARGS ); }

      String name = aArgs.get( 0 ).toString();

      return SessionContextHolder.getSession().getAttribute( name );
   }
}
