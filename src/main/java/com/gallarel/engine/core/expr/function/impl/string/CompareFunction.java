/*
 * Compares two arguments by their toString forms and returns the Integer result of
 * String.compareTo.
 */
package com.gallarel.engine.core.expr.function.impl.string;

import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

public class CompareFunction extends AbstractBpelFunction
      implements IFunction
{
   /** error message key */
   private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27"; //$NON-NLS-1$

   public Object call( IFunctionExecutionContext aContext, List aArgs )
         throws FunctionCallException
   {
      int numArgs = aArgs.size();
      // Any count other than two throws. For example, compare('abc','abd') returns -1. The result
      // is negative when the first string sorts earlier and zero when the strings are equal.
      if ( numArgs == 2 )
      {
         String first = aArgs.get( 0 ).toString();
         String second = aArgs.get( 1 ).toString();
         //比较
         
         return first.compareTo(second);
      }
      else
         throw new FunctionCallException( INVALID_ARGS );
   }
}
