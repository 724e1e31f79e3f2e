/*
 * Counts only the completed work items of the executor's current activity instance by querying the
 * task store on a connection from DBHelper. The count is returned as an Integer, and arguments are
 * ignored.
 */
package com.gallarel.engine.core.expr.function.impl.workflow;

import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.function.FunctionCallException;
import com.gallarel.engine.core.expr.function.IFunction;
import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.impl.AbstractBpelFunction;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.util.List;

/****************************************************
 * 描述：获取当前活动实例已完成的工作项数量
 * 
 *
 ****************************************************/
public class GetCompleteTaskNumberOfActInsFunction extends AbstractBpelFunction
		implements IFunction {

	private static final String INVALID_ARGS = "AeAbstractBpelObject.ERROR_27";

	@SuppressWarnings("rawtypes")
	public Object call(IFunctionExecutionContext aContext,
			List aArgs) throws FunctionCallException {
		AbstractExecutor curExecutor = aContext.getAbstractExecutor();
		ActivityInstance actIns = curExecutor.getActivityInstance();
		
		Connection conn = null;
		int count = 0;
		// The store method takes the connection as a parameter, so the query runs on the
		// connection obtained here.
		conn = DBHelper.getConnection();
		TaskStore store = TaskDAO.getTaskStore();
		count = store.getCompleteTaskCountOfActIns(actIns.getAiid(), conn);
		// The int is autoboxed, so no completed items yields 0. For example, with 3 of 5 work
		// items done this returns 3, while GetAllTaskNumberOfActInsFunction returns 5.
		return count;
	}

}
