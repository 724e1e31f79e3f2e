/*
 * Runs the first argument, converted with toString, as a single SQL statement on a connection
 * obtained from DBHelper, and returns an empty string when it succeeds. Any exception from
 * creating or running the statement is printed and rethrown as a FunctionCallException whose
 * message is that exception's string form.
 */
package com.gallarel.engine.core.expr.function.impl.jdbc;

import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

public class ExecuteSqlFunction extends AbstractBpelFunction
      implements IFunction
{
   /** error message key */
   private static final String INVALID_ARGS = "Matrix.ERROR_27"; //$NON-NLS-1$

   public Object call( IFunctionExecutionContext aContext, List aArgs )
         throws FunctionCallException
   {
 
      int numArgs = aArgs.size();
      // Only the first argument is read, and any extra arguments are ignored.
      if ( numArgs < 1 )
      { throw new FunctionCallException( INVALID_ARGS ); }

      String sql = aArgs.get( 0 ).toString();

      aContext.getAbstractExecutor();
      
      Connection conn = DBHelper.getConnection();
      
      Statement st  = null;
      
      try{
    	  st = conn.createStatement();
    	  st.execute(sql);
    	  // Whatever execute reports, whether a result set or an update count, is discarded.
    	  return "";
      }catch(Exception ee){
    	  ee.printStackTrace();
          throw new FunctionCallException( String.valueOf( ee ) );
      }finally{
    	  try {
        	  // The statement is closed on both the success path and the failure path. A close
        	  // failure is swallowed so it cannot replace the returned value or the exception
        	  // being thrown.
        	  if (st!=null) st.close();
		} catch (Exception e) {
		} 
      }

   }
}
