/*
 * Returns the id of the activity instance the executor currently holds. Arguments are ignored, so
 * any count is accepted, and nothing is read from the service or the database.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/****************************************************
 * 描述：获取AIID
 * 
 *
 ****************************************************/
public class GetAIIDFunction extends AbstractBpelFunction implements IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	@SuppressWarnings("rawtypes")
	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		// If the executor has no current activity instance, the chained getAiid call throws
		// NullPointerException rather than FunctionCallException.
		AbstractExecutor curExecutor = aContext
				.getAbstractExecutor();
		//活动实例ID
		String aiid = curExecutor.getActivityInstance().getAiid();
		return aiid;
	}

}
