/*
 * Returns the execution service from MFExecutionAgent after restoring the logon for the executor's
 * session, so the expression can make further calls on it in that session. Arguments are ignored.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

public class GetExecutionServiceFunction extends AbstractBpelFunction implements
		IFunction {

	private static final String INVALID_ARGS = "InvalidArgs.ERROR_27";

	@SuppressWarnings({ "rawtypes" })
	public Object call(IFunctionExecutionContext aContext, List aArgs)
			throws FunctionCallException {
		Object result = null;
		AbstractExecutor curExecutor = aContext
				.getAbstractExecutor();
		String sessionID = curExecutor.getSessionId();
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		service.restoreLogon(sessionID);
		// The service is returned as a plain Object, so the calling expression must cast it to
		// MFExecutionService to use it.
		result = service;
		return result;
	}

}
