/*
 * Forces the executor's current activity instance to finish, naming the following transition, the
 * target activity and the potential owners that the caller passes in. The ids and session come
 * from the executor, and the logon for that session is restored on the execution service before
 * the forced finish. Any exception from the service is rethrown as a FunctionCallException.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/****************************************************
 * 描述：强制完成当前活动实例
 * 
 *
 ****************************************************/
public class FinishActivityInstance extends AbstractBpelFunction implements
		IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	@SuppressWarnings({ "rawtypes" })
	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		AbstractExecutor executor = aContext.getAbstractExecutor();
		ActivityInstance actIns = executor.getActivityInstance();
		String sessionId = executor.getSessionId();
		String aiid = actIns.getAiid();
		// Arguments are positional: 0 is the following transition id, 1 the target activity id, 2
		// the PotentialOwners. They are cast before the try block, so a short list or a wrong type
		// throws IndexOutOfBoundsException or ClassCastException rather than
		// FunctionCallException.
		String followingTdid = (String) aArgs.get(0);
		String targetAdid = (String) aArgs.get(1);
		PotentialOwners potentialOwners = (PotentialOwners) aArgs.get(2);
		//完成活动实例
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		// The logon is restored before the service call so that the forced finish runs in the
		// executor's session.
		service.restoreLogon(sessionId);
		try {
			service.forceFinishActIns(aiid, followingTdid, targetAdid, potentialOwners);
		} catch (Exception ee) {
			// String.valueOf turns a null exception message into the text "null" rather than
			// passing null on.
			throw new FunctionCallException(String.valueOf(ee.getMessage()));
		}
		// The empty string is returned once the forced finish has completed.
		return "";
	}

}
