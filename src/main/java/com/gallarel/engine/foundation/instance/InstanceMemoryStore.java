/*
 * Caches, per thread, one process instance, one activity instance, one task and one process data
 * object, loading each lazily from its store on first request. Each getter reads its ThreadLocal;
 * if it is empty, it fetches through the store obtained from the matching DAO using the caller's
 * connection, then keeps the result for later calls on the same thread. The id argument is used
 * only while nothing is cached, so a later call with a different id gets the object already held.
 * No method here removes a value, so a cached object stays with the thread until other code clears
 * or replaces it.
 */
package com.gallarel.engine.foundation.instance;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskNotExist;
import com.gallarel.engine.foundation.task.TaskStore;

import java.sql.Connection;

public class InstanceMemoryStore{
	/**
	 * Public, so other code can set or remove the cached value directly; the four caches are
	 * independent of one another.
	 */
	public static final ThreadLocal<ProcessInstance> processInsObj =new ThreadLocal<ProcessInstance>();
	public static final ThreadLocal<ActivityInstance> actInsObj =new ThreadLocal<ActivityInstance>();
	public static final ThreadLocal<Task> taskObj =new ThreadLocal<Task>();
	public static final ThreadLocal<ProcessData> insVariableObj =new ThreadLocal<ProcessData>();
	
	public static  ProcessInstance getProcessInstance(String piid,Connection conn) throws MFFoundationException, ProcessInsNotExist{
		ProcessInstance processIns= processInsObj.get();
		if(processIns==null){
			ProcessInstanceStore processStore=ProcessInstanceDAO.getProcessInstanceStore();
			// A null result is stored as null, and the null check treats it as empty, so the next
			// call queries the store again.
			processIns=processStore.getProcessInsByIdForQuery(piid, conn);
			processInsObj.set(processIns);
		}
		return processIns;
	}
	public static  ActivityInstance getActivityInstance(String aiid,Connection conn) throws MFFoundationException, ActivityInsNotExistException{
		ActivityInstance actIns= actInsObj.get();
		if(actIns==null){
			ActivityInstanceStore actStore=ActivityInstanceDAO.getActivityInstanceStore();
			actIns=actStore.getActivityInsById(aiid,false, conn);
			actInsObj.set(actIns);
		}
		return actIns;
	}
	public static Task getTask(String taskId,Connection conn) throws MFFoundationException, TaskNotExist{
		Task task= taskObj.get();
		if(task==null){
			TaskStore taskStore=TaskDAO.getTaskStore();
			task=taskStore.getTask(taskId,null, conn);
			taskObj.set(task);
		}
		return task;
	}
	public static ProcessData getProcessInsData(String pid,Connection conn) throws MFFoundationException, TaskNotExist, ProcessInsNotExist{
		ProcessData processData= insVariableObj.get();
		if(processData==null){
			ProcessInstanceStore processStore=ProcessInstanceDAO.getProcessInstanceStore();
			processData=processStore.getProcessInsData(pid, conn);
			insVariableObj.set(processData);
		}
		return processData;
	}
}
