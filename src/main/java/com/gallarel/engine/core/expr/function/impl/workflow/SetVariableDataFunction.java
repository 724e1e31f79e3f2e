/*
 * Writes a process variable through the execution service and then into the executor's in-memory
 * ProcessData, so later reads in the same execution see the new value. It takes at least two
 * arguments, the name and then the value, and ignores any extra ones. The logon for the executor's
 * session is restored first, and a failure in either write becomes a FunctionCallException.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

public class SetVariableDataFunction extends AbstractBpelFunction implements
		IFunction {

	private static final String INVALID_ARGS = "invalid arguments";

	@SuppressWarnings({ "rawtypes" })
	public Object call(IFunctionExecutionContext aContext, List aArgs)
			throws FunctionCallException {
		Object result = null;
		int numArgs = aArgs.size();
		// Fewer than two arguments fail with the "invalid arguments" message before the executor
		// is read.
		if (numArgs < 2) {
			throw new FunctionCallException(INVALID_ARGS);
		}
		AbstractExecutor curExecutor = aContext.getAbstractExecutor();
		ProcessInstance processIns = curExecutor.getProcessInstance();
		ProcessData processData = curExecutor.getProcessData();
		String sessionID = curExecutor.getSessionId();
		String variableName = aArgs.get(0).toString();
		// The value is passed through as is, keeping its runtime type, and is not converted here.
		Object data = aArgs.get(1);
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		service.restoreLogon(sessionID);
		try {
			String piid = processIns.getPiid();
			String ptid = processIns.getPtid();
			//update database
			service.updateProcessInsVariable(piid, ptid, variableName, data);
			//update memory
			if (processData != null) {
				// This runs only after the service update has returned normally, so if that update
				// throws, memory keeps the old value. When ProcessData is null, only the stored
				// copy changes.
				processData.setAsActualType(variableName, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FunctionCallException(e.toString());
		}
		// result is never assigned, so a successful call returns null.
		return result;
	}

}
