/*
 * Raises the priority of the executor's current activity instance by one level through the
 * execution service, after restoring the logon for the executor's session. Arguments are ignored,
 * and the empty string is returned.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/****************************************************
 * 描述：更新活动优先级
 *
 ****************************************************/
public class UpdateActivityInsPriorityFunction extends AbstractBpelFunction implements
		IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		AbstractExecutor curExecutor = aContext.getAbstractExecutor();
		ActivityInstance actIns = curExecutor.getActivityInstance();
		String sessionID = curExecutor.getSessionId();
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		// No try block wraps the update, so a runtime exception from the service propagates as is
		// instead of becoming a FunctionCallException.
		service.restoreLogon(sessionID);
		//将优先级提高一级
		service.updateActInsPriority(actIns.getAiid(), actIns.getPriority() + 1);
		// The new value is taken from the activity instance held in memory, so an instance at
		// priority 3 is written as 4.
		return "";
	}

}
