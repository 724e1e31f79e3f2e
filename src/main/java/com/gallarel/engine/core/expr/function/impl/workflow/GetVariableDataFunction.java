/*
 * Reads one named variable of the executor's process instance through the execution service and
 * returns its value. Exactly one argument, the variable name, is accepted. The logon for the
 * executor's session is restored before the read, and a service failure is rethrown as
 * FunctionCallException.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;

import java.util.List;

/**
 * 功能描述:获取流程变量数据
 */
public class GetVariableDataFunction extends AbstractBpelFunction implements IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	@SuppressWarnings("rawtypes")
	public Object call(IFunctionExecutionContext aContext, List aArgs) throws FunctionCallException {
		Object result = null;
		int numArgs = aArgs.size();
		// Zero arguments, or two or more, are rejected with INVALID_ARGS as the message before the
		// executor is read.
		if (numArgs != 1) {
			throw new FunctionCallException(INVALID_ARGS);
		}
		AbstractExecutor curExecutor = aContext.getAbstractExecutor();
		ProcessInstance processIns = curExecutor.getProcessInstance();
		String sessionID = curExecutor.getSessionId();
		// toString lets a non-String argument, such as a number, serve as the name. A null
		// argument throws NullPointerException here.
		String variableName = aArgs.get(0).toString();
		//获取流程变量
		MFExecutionService service = MFExecutionAgent.getExecutionService();
		service.restoreLogon(sessionID);
		try {
			result = service.getProcessInsVariable(processIns.getPiid(), variableName);
		} catch (Exception e) {
			e.printStackTrace();
			// e.toString keeps the exception's class name along with its message.
			throw new FunctionCallException(e.toString());
		}
		// A failed lookup is reported to the caller as a FunctionCallException.
		return result;
	}

}
