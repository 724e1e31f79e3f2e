/*
 * Walks up the department tree to return the ancestor that lies a given number of levels above a
 * department. The caller's logon is restored from the executor's session id first, and then
 * getParentDepIdOfDep is called once per level, each call taking the previous result as its input.
 */
package com.gallarel.engine.core.expr.function.impl.org;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

public class GetParentDepIdByLevelFunction extends AbstractBpelFunction
      implements IFunction
{

   private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27"; //$NON-NLS-1$

   private static final String GET_ORG_PARENTID_BYLEVEL_ERROR = "AeAbstractBpelObject.ERROR_28";

   /**
    * Takes the department id and an optional level, and returns the id of
    * the department that many levels above it (the direct parent by default).
    */
   public Object call( IFunctionExecutionContext aContext, List aArgs ) throws FunctionCallException
   {


      int numArgs = aArgs.size();

      if ( numArgs != 1 && numArgs != 2 )
      { throw new FunctionCallException( INVALID_ARGS ); }

      String depId = aArgs.get( 0 ).toString();
      // Parsing as a double accepts numeric text such as "2.0". The cast truncates, so "2.7" also
      // gives 2.
      int level = numArgs == 2 ? (int) Double.parseDouble( aArgs.get( 1 ).toString() ) : 1;


      AbstractExecutor exector =aContext.getAbstractExecutor();
      
      String sessionId= exector.getSessionId();

	    MFExecutionService service = MFExecutionAgent.getExecutionService();
	    service.restoreLogon(sessionId);
	    String parentId = depId;
	    // The walk stops early once a parent is null. A level of 0 or less skips the loop and
	    // returns depId unchanged. For example, level 2 gives the parent of the parent.
	    for ( int i = 0; i < level && parentId != null; i++ )
	    { parentId = service.getIdentityService().getParentDepIdOfDep(parentId); }
      
      return parentId;
   }
}
