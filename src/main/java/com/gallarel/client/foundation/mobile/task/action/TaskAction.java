/*
 * Answers mobile task requests with JSON written directly to the response. countReadyTask reports
 * the number of ready tasks. queryTask builds a filter and order from queryType and queryKeyword
 * and passes them, with the paging values, to TaskService. Both return null after writing.
 */
package com.gallarel.client.foundation.mobile.task.action;

import com.gallarel.api.MFExecutionService;
import com.gallarel.client.foundation.mobile.task.service.TaskService;
import com.gallarel.client.common.action.BaseAction;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 
 * @ClassName: TaskAction
 * @Description: 任务相关的action
 * 
 */
@Controller("mobile-TaskAction")
@Scope("prototype")
public class TaskAction extends BaseAction {
	@Resource
	TaskService taskService;

	// 查询待办任务的条数
	public String countReadyTask() {
		// 定义返回结果
		String result = null;
		// 定义待办任务的条数
		int toDoTaskCount = 0;
		// The execution service obtained through getMFExecutionService is handed to TaskService,
		// which does the counting.
		MFExecutionService service = getMFExecutionService();
		// 查询代办任务的条数
		toDoTaskCount = taskService.countReadyTask(service);
		// 将结果进行封装
		result = new StringBuilder("{\"toDoTaskCount\":").append(toDoTaskCount).append("}").toString();
		Writer writer;
		try {
			writer = response.getWriter();
			writer.write(result);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 分页查询某项任务的信息
	public String queryTask() {
		String queryKeyword = request.getParameter("queryKeyword");
		String queryType = request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String filter = null;
		String order = null;
		int startNum = 0;
		int pageSize = 20;
		// Base filter: tasks of c_type 1, or of c_type 3 whose c_sub_type is null or is neither 1
		// nor 2. For example, type 3 with subtype 2 is excluded and subtype 5 is kept.
		filter = " ( bo.c_type=1 or (bo.c_type=3 and (bo.c_sub_type is null or (bo.C_SUB_TYPE <> 1 and bo.C_SUB_TYPE<>2)) ) )  ";
		// readyTask and gobackTask use the same status 1 or 2 filter and received-date order.
		// completedTask takes status 3, ordered by last-modified date. Any other or missing
		// queryType leaves order null and keeps only the base filter.
		if ("readyTask".equalsIgnoreCase(queryType)) {
			order = " ORDER BY RECEIVED_DATE DESC ";
			filter += " AND (STATUS=1 OR STATUS=2) AND (EXATTRIBUTEE<>'1' or EXATTRIBUTEE is null)";
		} else if ("completedTask".equalsIgnoreCase(queryType)) {
			order = " ORDER BY LAST_MODIFIED_DATE DESC ";
			filter += " AND STATUS=3 AND (EXATTRIBUTEE<>'1' or EXATTRIBUTEE is null) " ;
		} else if ("gobackTask".equalsIgnoreCase(queryType)) {
			order = " ORDER BY RECEIVED_DATE DESC ";
			filter += " AND (STATUS=1 OR STATUS=2) AND (EXATTRIBUTEE<>'1' or EXATTRIBUTEE is null) ";
		}
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter += " AND DESCRIPTION LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''") + "%'";
		}
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		// startNum is passed on as parsed and is not multiplied by pageSize in this method.
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(taskService.queryTasksJson(filter, order, startNum, pageSize));
		result.append("}");

		Writer writer;
		try {
			writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}
}
