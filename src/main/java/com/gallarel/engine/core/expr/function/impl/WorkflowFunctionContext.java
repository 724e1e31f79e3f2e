/*
 * Resolves the workflow function names accepted in expressions, such as getProcessInsVariable or
 * finishActivityInstance, to newly built function objects. getFunction compares the argument with
 * each constant in turn, returns a new instance for the first exact match, and otherwise throws
 * UnresolvableException built from the base context's message. Expressions must use the string
 * values, not the constant names.
 */
package com.gallarel.engine.core.expr.function.impl;

import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.UnresolvableException;
import com.gallarel.engine.core.expr.function.impl.workflow.FinishActivityInstance;
import com.gallarel.engine.core.expr.function.impl.workflow.GetAIIDFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.GetAllTaskNumberOfActInsFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.GetCompleteTaskNumberOfActInsFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.GetExecutionServiceFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.GetOutTDIDFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.GetPIIDFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.GetVariableDataFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.SetPotentialOwnersFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.SetVariableDataFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.UpdateActivityInsExAttribute;
import com.gallarel.engine.core.expr.function.impl.workflow.UpdateActivityInsPriorityFunction;
import com.gallarel.engine.core.expr.function.impl.workflow.UpdateProcessInsExAttribute;
import com.gallarel.engine.core.expr.function.impl.workflow.UpdateProcessInsPriorityFunction;

/**
 * 工作流模型function相关function
 * 
 * 在此处注册模型function
 * 
 */
public class WorkflowFunctionContext extends AbstractFunctionContext {

	public static final String FINISH_ACTIVITYINSTANCE = "finishActivityInstance";

	public static final String SET_POTENTIAL_OWNERS = "setPotentialOwners";

	/**
	 * Expressions call this as getSelectedOutTDID, and it resolves to GetOutTDIDFunction.
	 */
	public static final String GET_SELECTED_TRANSITIONDID = "getSelectedOutTDID";

	public static final String GET_AIID = "getActivityInsId";

	public static final String GET_PIID = "getProcessInsId";

	/**
	 * Resolved to UpdateProcessInsPriorityFunction, and increaseActivityPriority below resolves to
	 * UpdateActivityInsPriorityFunction.
	 */
	public static final String INCREASEPROCESSPRIORITY = "increaseProcessPriority";

	public static final String INCREASEACTIVITYPRIORITY = "increaseActivityPriority";

	/**
	 * The variable get and update pair uses the strings getProcessInsVariable and
	 * updateProcessInsVariable, not the constant names, so "getVariableData" in an expression
	 * throws UnresolvableException.
	 */
	public static final String GET_VARIABLE_DATA = "getProcessInsVariable";

	public static final String UPDATE_ACTIVITY_EXATTRIBUTE = "updateActivityInsExAttribute";

	public static final String UPDATE_PROCESS_EXATTRIBUTE = "updateProcessInsExAttribute";

	public static final String SET_VARIABLE_DATA = "updateProcessInsVariable";

	public static final String GET_ALL_TASK_NUMBER_OF_ACTINS = "getAllTaskNumberOfActIns";

	public static final String GET_COMPLETE_TASK_NUMBER_OF_ACTINS = "getCompleteTaskNumberOfActIns";
	
	/**
	 * Unlike the others this constant is private, so outside classes cannot refer to it, though
	 * getFunction still resolves "getExecutionService" when that literal is passed in.
	 */
	private static final String GET_EXECUTION_SERVICE = "getExecutionService";

	/**
	 * Fourteen names resolve here; anything else, including null, throws UnresolvableException
	 * because every equals is called on a constant.
	 */
	public IFunction getFunction(String aLocalName)
			throws UnresolvableException {
		IFunction function = null;
		// Worked case: "updateProcessInsVariable" fails the first two tests, matches
		// SET_VARIABLE_DATA on the third and yields a new SetVariableDataFunction, and the later
		// branches are not evaluated.
		if (GET_VARIABLE_DATA.equals(aLocalName)) {
			function = new GetVariableDataFunction();
		} else if (SET_POTENTIAL_OWNERS.equals(aLocalName)) {
			function = new SetPotentialOwnersFunction();

		} else if (SET_VARIABLE_DATA.equals(aLocalName)) {
			function = new SetVariableDataFunction();
		} else if (FINISH_ACTIVITYINSTANCE.equals(aLocalName)) {
			function = new FinishActivityInstance();
		} else if (GET_SELECTED_TRANSITIONDID.equals(aLocalName)) {
			function = new GetOutTDIDFunction();
		} else if (GET_AIID.equals(aLocalName)) {
			function = new GetAIIDFunction();
		} else if (GET_PIID.equals(aLocalName)) {
			function = new GetPIIDFunction();
		} else if (INCREASEPROCESSPRIORITY.equals(aLocalName)) {
			function = new UpdateProcessInsPriorityFunction();
		} else if (INCREASEACTIVITYPRIORITY.equals(aLocalName)) {
			function = new UpdateActivityInsPriorityFunction();
		}
		// 此处的字段名与类名相同，equals作用于字符串常量
		else if (GET_ALL_TASK_NUMBER_OF_ACTINS.equals(aLocalName)) {
			function = new GetAllTaskNumberOfActInsFunction();
		} else if (GET_COMPLETE_TASK_NUMBER_OF_ACTINS.equals(aLocalName)) {
			function = new GetCompleteTaskNumberOfActInsFunction();
		} else if (GET_EXECUTION_SERVICE.equals(aLocalName)){
			function = new GetExecutionServiceFunction();
		} else if (UPDATE_ACTIVITY_EXATTRIBUTE.equals(aLocalName)) {
			function = new UpdateActivityInsExAttribute();
		} else if (UPDATE_PROCESS_EXATTRIBUTE.equals(aLocalName)) {
			function = new UpdateProcessInsExAttribute();
		}

		// Only a name that matched no branch reaches here with function still null.
		if (null == function) {
			throw new UnresolvableException(
					formatFunctionNotFoundErrorMsg(aLocalName));
		}
		return function;
	}

}
