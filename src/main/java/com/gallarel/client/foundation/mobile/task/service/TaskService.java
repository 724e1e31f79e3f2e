/*
 * Declares the mobile task-list operations: counting ready tasks, and fetching one page of tasks
 * either as a Page or as JSON text.
 */
package com.gallarel.client.foundation.mobile.task.service;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.util.Page;

/**
 * 任务列表服务
 */
public interface TaskService {
    int countReadyTask(MFExecutionService executionService);

    Page queryTasks(String accessPolicy,String orderField, int pagenum, int pagesize);

    String queryTasksJson(String accessPolicy,String orderField, int pagenum, int pagesize);

}
