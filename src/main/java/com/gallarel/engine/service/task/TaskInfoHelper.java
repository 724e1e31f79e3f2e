/*
 * Fills display data on workflow task objects. It first resolves the from, target and starter user
 * ids to names through the organization store. It then looks up the task's activity template to
 * copy its ids and, for tool-implemented activities, the execution, assist and view application
 * URLs from the process template. initTaskInfo handles one task and asks for up to three names.
 * initTaskInfos gathers the ids of a whole list into a set so that one name query serves every
 * task, then walks the list twice more to set the names and the template data. Template lookups
 * use conn and name lookups use orgConn.
 */
package com.gallarel.engine.service.task;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.application.ApplicationType;

public class TaskInfoHelper
{
	public static void initTaskInfo(TaskVO task, Connection conn, Connection orgConn)throws MFFoundationException, TemplateNotExist
	{
		TemplateMemoryStore	templateQueryStore=TemplateDAO.getTemplateQueryStore();
		String atid=task.getAtid();
		IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
		// Only non-empty ids are queried. The same user as sender and starter is simply added
		// twice to this list.
		ArrayList userIds = new ArrayList();
		if (!CommonUtil.isNullOrEmpty(task.getFromUserId())) {
			userIds.add(task.getFromUserId());
		}
		if (!CommonUtil.isNullOrEmpty(task.getTargetUserId())) {
			userIds.add(task.getTargetUserId());
		}
		if (!CommonUtil.isNullOrEmpty(task.getStarterId())) {
			userIds.add(task.getStarterId());
		}
		// One lookup serves all three names. An id missing from the returned map sets the matching
		// name to null.
		HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
		String fromUserName;
		if (!CommonUtil.isNullOrEmpty(task.getFromUserId()))
		{
			fromUserName = (String)userIdNameMap.get(task.getFromUserId());
			task.setFromUserName(fromUserName);
		}
		String targetUserName;
		if (!CommonUtil.isNullOrEmpty(task.getTargetUserId()))
		{
			targetUserName = (String)userIdNameMap.get(task.getTargetUserId());
			task.setTargetUserName(targetUserName);
		}
		String starterUserName;
		if (!CommonUtil.isNullOrEmpty(task.getStarterId()))
		{
			starterUserName = (String)userIdNameMap.get(task.getStarterId());
			task.setStarterName(starterUserName);
		}
		// The template's ids overwrite the task's own, so the atid stored afterwards is the
		// template's value.
		Activity activity = templateQueryStore.getActivityTempl(atid, conn);
		if(activity !=null){
			task.setAdid(activity.getId());
			task.setAtid(activity.getATID());
			task.setPtid(activity.getPTID());
		}
		//设置执行环节表单
		try{
			// Any exception in this block, including one from a null activity or a null
			// implementation type, is caught below and ignored. The task then keeps only the names
			// and ids already set.
			if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) { 
				Tool tool = (Tool)activity.getImplementation();
				WorkflowProcess process = templateQueryStore.getProcessTempl(activity.getPTID(), conn);
				Application application = process.getApplication(tool.getDID());

				      
				// A URL application's location is used as is. A form application's location is a
				// form id that is resolved for this process instance to a form template id and
				// wrapped in a link, so template id T gives matrix.rform?ftid=T. A blank form id
				// leaves no execution URL.
				if (application.getApplicationType().getValue() == ApplicationType.URL_TYPE )
				{ 
					task.setExeURL(application.getLocation());
				}else if (application.getApplicationType().getValue() == ApplicationType.FORM_TYPE){
					ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
					String formDid=application.getLocation();
					if(formDid!=null && formDid.trim().length()>0){
						String ftid=processStore.getReleFormTid(task.getPiid(), formDid, conn);
						String url="matrix.rform?ftid="+ftid;
						task.setExeURL(url);
					}
					
				}
				
				//查询辅助表单
				if(!CommonUtil.isNullOrEmpty(activity.getAssistAppDID())){
					// Assist and view applications come from the same process template, and only
					// their location is copied, with no type check here.
					Application assistApp=process.getApplication(activity.getAssistAppDID());
					task.setAssistURL(assistApp.getLocation());
				} 
				//查看表单
				if(!CommonUtil.isNullOrEmpty(activity.getViewAppDID())){
					Application viewApp=process.getApplication(activity.getViewAppDID());
					task.setViewURL(viewApp.getLocation());
				}
				
			} 
		}catch(Exception e){
			// implementationType为空时会报异常
		} 
	}



	/**
	 * Elements must cast to Task in the first pass and to TaskVO in the later passes. The list is
	 * iterated three times and must not change in between.
	 */
	public static void initTaskInfos(List tasks, Connection conn, Connection orgConn)throws MFFoundationException, TemplateNotExist
	{
		// The set removes ids repeated across tasks, so five tasks from one sender give one lookup
		// entry. It is copied to an ArrayList for the name lookup.
		Set userIds = new HashSet();
		IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
		Iterator iter = tasks.iterator();
		while(iter.hasNext()){
			Task task = (Task)iter.next();
			if (!CommonUtil.isNullOrEmpty(task.getFromUserId())) {
				userIds.add(task.getFromUserId());
			}
			if (!CommonUtil.isNullOrEmpty(task.getTargetUserId())) {
				userIds.add(task.getTargetUserId());
			}
			if (!CommonUtil.isNullOrEmpty(task.getStarterId())) {
				userIds.add(task.getStarterId());
			}
		}
		ArrayList ids = new ArrayList();
		ids.addAll(userIds);
		HashMap userIdNameMap = orgStore.getUserIdNameMapping(ids, orgConn);

		String fromUserName;
		String targetUserName;
		String starterUserName;
		Iterator iter1 = tasks.iterator();
		while(iter1.hasNext()){
			TaskVO task = (TaskVO)iter1.next();
			if (!CommonUtil.isNullOrEmpty(task.getFromUserId()))
			{
				fromUserName = (String)userIdNameMap.get(task.getFromUserId());
				task.setFromUserName(fromUserName);
			}
			if (!CommonUtil.isNullOrEmpty(task.getTargetUserId()))
			{
				targetUserName = (String)userIdNameMap.get(task.getTargetUserId());
				task.setTargetUserName(targetUserName);
			}
			if (!CommonUtil.isNullOrEmpty(task.getStarterId()))
			{
				starterUserName = (String)userIdNameMap.get(task.getStarterId());
				task.setStarterName(starterUserName);
			}
		}

		TemplateMemoryStore	templateQueryStore=TemplateDAO.getTemplateQueryStore();
		Iterator iter2 = tasks.iterator();
		while(iter2.hasNext()){
			TaskVO task = (TaskVO)iter2.next();
			String atid=task.getAtid();
			Activity activity=null;
			// A failed activity lookup skips only this task's template fields, since its names are
			// already set. Exceptions from getProcessTempl below are not caught and end the whole
			// call.
			try {
				activity = templateQueryStore.getActivityTempl(atid, conn);
			} catch (Exception ee) {
				continue;
			}
			if(activity !=null){
				task.setAdid(activity.getId());
				task.setAtid(activity.getATID());
				task.setPtid(activity.getPTID());
				// Unlike initTaskInfo, this also copies the authorization item id and records an
				// app type code: 1 for URL applications and 2 for form applications.
				task.setAuthItemId(activity.getAuthItemId());
				//设置执行环节表单
				if (activity.getImplementationType()!=null && activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) { 
					Tool tool = (Tool)activity.getImplementation();
					WorkflowProcess process = templateQueryStore.getProcessTempl(activity.getPTID(), conn);
					Application application = process.getApplication(tool.getDID());
					if (application != null && application.getApplicationType().getValue() == ApplicationType.URL_TYPE )
					{
						task.setExeURL(application.getLocation());
						task.setExeAppType(1);
					}else if (application != null && application.getApplicationType().getValue() == ApplicationType.FORM_TYPE){
						// Form applications keep their raw location here rather than the
						// matrix.rform link built in initTaskInfo. Type code 2 marks the
						// difference.
						task.setExeURL(application.getLocation());
						task.setExeAppType(2);
					}
					//查询辅助表单
					if(!CommonUtil.isNullOrEmpty(activity.getAssistAppDID())){
						Application assistApp=process.getApplication(activity.getAssistAppDID());
						// A missing application, or one of any other type, leaves that URL and its
						// type unset.
						if(assistApp == null){
						}else if(assistApp.getApplicationType().getValue()==ApplicationType.URL_TYPE){
							task.setAssistURL(assistApp.getLocation());
							task.setAssistAppType(1);
						}else if(assistApp.getApplicationType().getValue()==ApplicationType.FORM_TYPE){
							task.setAssistURL(assistApp.getLocation());
							task.setAssistAppType(2);
						}
					} 
					//查看表单
					if(!CommonUtil.isNullOrEmpty(activity.getViewAppDID())){
						Application viewApp=process.getApplication(activity.getViewAppDID());
						if(viewApp == null){
						}else if(viewApp.getApplicationType().getValue()==ApplicationType.URL_TYPE){
							task.setViewURL(viewApp.getLocation());
							task.setViewAppType(1);
						}else if(viewApp.getApplicationType().getValue()==ApplicationType.FORM_TYPE){
							task.setViewURL(viewApp.getLocation());
							task.setViewAppType(2);
						}
						
					}
				}
			}
		}
	}
}
