/*
 * Runs the first argument as an SQL query through a prepared statement on a DBHelper connection
 * and returns a single value, the first column of the last row. Each row is copied into a fresh
 * array sized to the column count, so every row overwrites the one before it. An empty result
 * leaves the array null, and the method returns null. Errors are printed and rethrown as
 * FunctionCallException.
 */
package com.gallarel.engine.core.expr.function.impl.jdbc;

import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

public class UniqQuerySqlFunction extends AbstractBpelFunction
      implements IFunction
{
   /** error message key */
   private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27"; //$NON-NLS-1$

   public Object call( IFunctionExecutionContext aContext, List aArgs )
         throws FunctionCallException
   {
      System.out.println("....................... the aArgs is:"+aArgs);
      int numArgs = aArgs.size();
      if ( numArgs < 1 )
      { throw new FunctionCallException( INVALID_ARGS ); }

      String sql = aArgs.get( 0 ).toString();

      aContext.getAbstractExecutor();
      
      Connection conn = DBHelper.getConnection();
      
      PreparedStatement st  = null;
      ResultSet rs = null;
      int count = 0;
      Object[] objs = null;
      try{
    	  // No parameters are bound, so the argument must be a complete query.
    	  st = conn.prepareStatement(sql);
    	  rs = st.executeQuery();
    	  ResultSetMetaData rsData = rs.getMetaData();
          count = rsData.getColumnCount();	//获得字段的个数  
          // For example, a query that yields rows (1,'a') and (2,'b') ends with objs holding
          // [2,'b'], so the call returns 2.
          while(rs.next()){
            	objs = new Object[count];
            	for(int i = 0; i < count; i++){
            		// JDBC column indexes start at 1, hence i+1.
            		Object value = rs.getObject(i+1);  
            		objs[i] = value;
            	}
          }
      }catch(Exception ee){
    	    ee.printStackTrace();
    	    throw new FunctionCallException( ee.toString() );
      }finally{
    	  try {
    		  if (st!=null) st.close();
		} catch (Exception e) {
		} 
      }
      // first column of the last row read
      if(objs!=null)
       return objs[0];
      else
		return null;
   }
}
