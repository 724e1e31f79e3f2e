/*
 * Sets one named extended attribute of the executor's current activity instance to a string value
 * through the execution service. The logon for the executor's session is restored first, and a
 * failure of the update is rethrown as FunctionCallException.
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
 * 描述：更新活动明细属性
 *
 ****************************************************/
public class UpdateActivityInsExAttribute extends AbstractBpelFunction implements
		IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	/**
	 * The attribute name and value are the first two arguments and are cast to String outside the
	 * try block. A short list or a non-String argument therefore throws IndexOutOfBoundsException
	 * or ClassCastException, not FunctionCallException.
	 */
	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		AbstractExecutor curExecutor = aContext.getAbstractExecutor();
		ActivityInstance actIns = curExecutor.getActivityInstance();
		String sessionID = curExecutor.getSessionId();
		//明细名称
		String extName = (String) aArgs.get(0);
		//明细值
		String value = (String) aArgs.get(1);
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		service.restoreLogon(sessionID);
		try {
			service.updateActivityInsExAttribute(actIns.getAiid(), extName, value);
		} catch (Exception e) {
			e.printStackTrace();
			// e.toString keeps the exception's class name along with its message.
			throw new FunctionCallException(e.toString());
		}
		// The empty string is returned once the update has succeeded.
		return "";
	}

}
