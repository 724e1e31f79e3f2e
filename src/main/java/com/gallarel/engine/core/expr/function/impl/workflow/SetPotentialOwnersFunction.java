package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;
import com.gallarel.extention.PotentialOwnerHolder;

import java.util.List;

public class SetPotentialOwnersFunction extends AbstractBpelFunction implements
		IFunction {
	
	private static final String INVALID_ARGS = "invalid arguments";

	@SuppressWarnings({ "rawtypes" })
	public Object call(IFunctionExecutionContext aContext, List aArgs)
			throws FunctionCallException {
		Object result = null;
		int numArgs = aArgs.size();
		// At least one argument is required. Any arguments after the first are ignored.
		if (numArgs < 1) {
			throw new FunctionCallException(INVALID_ARGS);
		}
		try {
			PotentialOwners owners = (PotentialOwners) aArgs.get(0);
			// A null first argument leaves the holder unchanged. A first argument that is not
			// PotentialOwners is rejected with a FunctionCallException. The
			// result is always null.
			if (owners != null) {
				PotentialOwnerHolder.setPotentialOwners(owners);
			}
		} catch (ClassCastException e) {
			throw new FunctionCallException(INVALID_ARGS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
