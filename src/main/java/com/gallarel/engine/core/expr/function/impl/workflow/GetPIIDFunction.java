/*
 * Returns the id of the process instance the executor is running. Arguments are ignored, and no
 * service or database call is made.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/****************************************************
 * 描述：获取PIID
 * 
 *
 ****************************************************/
public class GetPIIDFunction extends AbstractBpelFunction implements IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	@SuppressWarnings("rawtypes")
	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		AbstractExecutor curExecutor = aContext
				.getAbstractExecutor();
		// The id is read from the process instance held in memory on the executor, so no restored
		// logon is needed, unlike the functions that call MFExecutionService.
		String piid = curExecutor.getProcessInstance().getPiid();
		return piid;
	}

}
