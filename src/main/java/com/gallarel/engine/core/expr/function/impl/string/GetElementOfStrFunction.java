/*
 * Splits a string on a set of delimiter characters with StringTokenizer and returns the token at a
 * 1-based position, or null when the position is past the last token.
 */
package com.gallarel.engine.core.expr.function.impl.string;

import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

public class GetElementOfStrFunction extends AbstractBpelFunction
      implements IFunction
{
   /** error message key */
   private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27"; //$NON-NLS-1$

   public Object call(IFunctionExecutionContext aContext, List aArgs)
         throws FunctionCallException
   {
      int numArgs = aArgs.size();
      if (numArgs != 3)
      {
         throw new FunctionCallException(INVALID_ARGS);
      }

      String source = aArgs.get(0).toString();

      String delimiters = aArgs.get(1).toString();

      String numberStr = aArgs.get(2).toString();

      // Text such as "2.0" makes parseInt throw NumberFormatException rather than
      // FunctionCallException.
      int number = Integer.parseInt(numberStr);

      String returnStr = null;

      java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(source, delimiters);

      int i = 0;

      while (tokenizer.hasMoreTokens())
      {
         String token = tokenizer.nextToken();

         // For example, source "a,b;c" with delimiters ",;" and number 2 gives "b". Adjacent
         // delimiters produce no empty token, and a position of 0 or less never matches.
         if (++i == number)
         {
            returnStr = token;
         }
      }
      return returnStr;
   }
}
