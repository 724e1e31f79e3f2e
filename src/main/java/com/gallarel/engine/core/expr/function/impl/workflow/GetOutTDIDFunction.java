/*
 * Returns the outgoing transition definition id that the executor currently holds. The value comes
 * straight from the executor, with no argument check and no service call.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/****************************************************
 * 描述：获取目标SetTransition的TDID
 * 
 *
 ****************************************************/
public class GetOutTDIDFunction extends AbstractBpelFunction implements
		IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	@SuppressWarnings("rawtypes")
	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		AbstractExecutor curExecutor = aContext
				.getAbstractExecutor();
		//获取目标SetTransition的TDID...
		String outTDID = curExecutor.getOutTDID();
		// No fallback is applied: whatever getOutTDID returns, including null, goes back to the
		// expression unchanged.
		return outTDID;
	}

}
