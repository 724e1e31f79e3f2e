package com.gallarel.engine.service.processins;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceMonitorImpl;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.domain.StepInfo;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.process.WorkflowProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean handlers for monitoring process instances. Each one reads string parameters from
 * the request and answers with a status code: 200 on success, 404 for bad input, 415 when the
 * instance does not exist, 412 on internal errors and 541 for an unknown instance id.
 */
public class ProcessInsMgrBean extends MFServiceBean {
/************************************ logger  **************************************************************************************/
 private static final Log log = LogFactory.getLog("MatrixLogic") ;         
	
 /**
	 * get the monitor of a running process instance, or of the subflow started by an activity instance
	 * or described by an activity template, including the executors of its activity instances
	 * @param serviceRequest the service request object
	 * @return the sevice response object
	 */
	@SuppressWarnings("unused")
	private ServiceResponse getProcessInsMonitor(ServiceRequest serviceRequest) {		
		if(log.isDebugEnabled()) {
			log.debug(" get process instance Monitor of current ins id");
		}		
		// Everything thrown below, including failures while reading records, ends as a 412
		// internal-error response.
		try {
			String piid=serviceRequest.getInputParameterStr("piid");
			String ptid=serviceRequest.getInputParameterStr("ptid");
			String isTop=serviceRequest.getInputParameterStr("isTop");
		
			// The request is rejected only when all three are absent: no piid, isTop not exactly
			// "TRUE" (case-sensitive, so "true" is not top), and no ptid. Any one of them is
			// enough to continue.
			if((piid==null || piid.trim().length()==0)&&!"TRUE".equals(isTop)&&(ptid==null || ptid.trim().length()==0)) {
				log.error(" missing or invalid process instance id or template id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}else {				
				ServiceResponse serviceResponse = new ServiceResponse(200);
					
					// Declared outside the inner try so the finally block can close them.
					Connection conn = null;
					Connection orgConn=null;
					try {
						conn = getConnection();	
						orgConn=getOrgConnection();
						TemplateMemoryStore queryStore = TemplateDAO.getTemplateQueryStore();
						HashMap activityInses = new HashMap();		
						HashSet exedTransitions = new HashSet();
						ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();					
						String name="";
						// For a top-level request, piid is a process instance id and any ptid from
						// the request is overwritten with the instance's template.
						if("TRUE".equals(isTop)) {
							ProcessInstanceVO processIns=processStore.getProcessInsByIdForQuery(piid,conn);
							ptid=processIns.getPtid();
							processStore.getActivityInses(piid, ptid, 1, false, activityInses, exedTransitions,conn);
							name = processStore.getProcessName(piid,conn);
						}else {
							ActivityInstanceVO actIns=null;
							// When not top-level, piid is the id of an activity instance that
							// started a subflow. The subflow template is its fixed TID if set,
							// otherwise the latest template of its DID. If neither is set, ptid
							// keeps the value from the request.
							if(piid!=null&&piid.trim().length()>0) {
								ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
								actIns=activityStore.getActivityInsById(piid,false,conn);
								Activity activity = queryStore.getActivityTempl(actIns.getAtid(),conn);				
								SubFlow subFlow=(SubFlow)activity.getImplementation();
								if(!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
									String subTID=subFlow.getTID();
									WorkflowProcess processTmpl=queryStore.getProcessTempl(subTID,conn);
									ptid=processTmpl.getPTID();							
								}else if(!CommonUtil.isNullOrEmpty(subFlow.getDID())) {
									String subDID=subFlow.getDID();
									WorkflowProcess processTmpl=queryStore.getLatestProcessTempl(subDID,conn);
									ptid=processTmpl.getPTID();							
								}
								name = actIns.getActivityName();
							}else {
								// Without piid, the request's ptid names an activity template, not
								// a process template. It is replaced by the subflow's process
								// template id before anything is loaded by ptid.
								Activity activity = queryStore.getActivityTempl(ptid,conn);					
								SubFlow subFlow=(SubFlow)activity.getImplementation();
								if(!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
									String subTID=subFlow.getTID();
									WorkflowProcess processTmpl=queryStore.getProcessTempl(subTID,conn);
									ptid=processTmpl.getPTID();							
								}else if(!CommonUtil.isNullOrEmpty(subFlow.getDID())) {
									String subDID=subFlow.getDID();
									WorkflowProcess processTmpl=queryStore.getLatestProcessTempl(subDID,conn);
									ptid=processTmpl.getPTID();							
								}
								name=activity.getName();
							}				
							processStore.getActivityInses(piid, ptid, 1, true, activityInses, exedTransitions,conn);
						}
										
						Map transitions = queryStore.getProcessTransitions(ptid,conn);					
						List swimlines = queryStore.getSwimlines(ptid,"0",conn);					 
						TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
						List actList=templateStore.getActivityTmplsOfProcess(ptid,conn);
						HashMap acts=new HashMap();
						
						// Activity templates are keyed by atid. A repeated atid keeps the last one
						// in the list.
						for(Iterator iter=actList.iterator();iter.hasNext();){
							ActivityTmplVO act=(ActivityTmplVO)iter.next();
							acts.put(act.getAtid(),act);
						}
						
						ProcessInstanceMonitorImpl processInsMonitor = new ProcessInstanceMonitorImpl();
						processInsMonitor.setActivityInstances(activityInses);
						processInsMonitor.setTransitions(transitions);
						processInsMonitor.setExedTransitions(exedTransitions);
						processInsMonitor.setSwimlines(swimlines);
						processInsMonitor.setName(name);
						processInsMonitor.setPtid(ptid);
						processInsMonitor.setActivityTmpls(acts);
						
						TaskStore workItemStore=TaskDAO.getTaskStore();
						List workItems=workItemStore.getTasksByProcessIID(piid,conn);
						Task workItem=null;
						// Sets make each user, department and role id be looked up once, however
						// many tasks share it.
						Set operatorIds=new HashSet();
						Set depIds=new HashSet();
						Set roleIds=new HashSet();
						for(Iterator iter2=workItems.iterator();iter2.hasNext();) {
							workItem=(Task)iter2.next();
							if(!CommonUtil.isNullOrEmpty(workItem.getUserId())) {
								operatorIds.add(workItem.getUserId());
							}
							if(!CommonUtil.isNullOrEmpty(workItem.getDepId())) {
								depIds.add(workItem.getDepId());
							}
							if(!CommonUtil.isNullOrEmpty(workItem.getRoleId())) {
								roleIds.add(workItem.getRoleId());
							}
						}
						
						IdentityStore orgStore=OrganizationDAO.getOrganizationStore();
						HashMap userIdNameMap=null;
						// The org lookups are skipped when no task carries such an id. An empty
						// map stands in, so the get calls below still have a map to read.
						if(operatorIds.size()>0) {
							userIdNameMap=orgStore.getUserIdNameMapping(new ArrayList(operatorIds),orgConn);
						}else {
							userIdNameMap=new HashMap();
						}
						HashMap depIdNameMap=null;
						if(depIds.size()>0) {
							depIdNameMap=orgStore.getDepIdNameMapping(new ArrayList(depIds),orgConn);
						}else {
							depIdNameMap=new HashMap();
						}
						HashMap roleIdNameMap=null;
						if(roleIds.size()>0) {
							roleIdNameMap=orgStore.getRoleIdNameMapping(new ArrayList(roleIds),orgConn);
						}else {
							roleIdNameMap=new HashMap();
						}
						
						HashMap actInsMap=processInsMonitor.getActivityInstances();
						ActivityInstanceVO actIns=null;
						String aiid=null;						
						// The executor name of each activity instance joins its tasks in task-list
						// order with ";", each task giving its user name, then department, then
						// role. For example, tasks u1 and u2 on one activity give "name1;name2".
						// An id missing from a lookup map appends "null", because StringBuffer
						// prints a null object that way.
						for(Iterator iter3=actInsMap.keySet().iterator();iter3.hasNext();) {
							aiid=(String)iter3.next();
							actIns=(ActivityInstanceVO)actInsMap.get(aiid);
							StringBuffer operators=new StringBuffer();
							for(Iterator iter4=workItems.iterator();iter4.hasNext();) {				  			    
								workItem=(Task)iter4.next();
								if(workItem.getAiid().equals(actIns.getAiid())) {
									if(operators.length()>0) {
										operators.append(";");
									}
									if(!CommonUtil.isNullOrEmpty(workItem.getUserId())) {
										operators.append(userIdNameMap.get(workItem.getUserId()));
									}
									if(!CommonUtil.isNullOrEmpty(workItem.getDepId())) {
										operators.append(" \ufffd\ufffd\ufffd\ufffd:"+depIdNameMap.get(workItem.getDepId()));
									}
									if(!CommonUtil.isNullOrEmpty(workItem.getRoleId())) {
										operators.append(" \ufffd\ufffd\u026b:"+roleIdNameMap.get(workItem.getRoleId()));
									}
								}
								actIns.setExecutorName(operators.toString());
							}
						}
						
						serviceResponse.setReturnData("ProcessInsMonitor", processInsMonitor);

					} catch (ProcessInsNotExist wfe) {
						log.fatal("Unable to get Process Instance  Monitor by process instance id", wfe);
						TraceHelper.logErrorWithStackTrace(log, wfe);
						serviceResponse = new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
					}finally {
						// Connections are closed only when they are not bound to the request. A
						// failure to close is logged and does not change the response.
						if(!EngineUtil.isGetConnByRequest()) {
							try {
								if (conn != null) {
									conn.close();
								}
								if(orgConn!=null) {
									orgConn.close();
								}
							} catch (SQLException e) {
								log.fatal("unable to close connection", e);
							}
						}
					}	
				
			
				
				return serviceResponse;
			}
		} catch (Exception e) {
			log.error("get process instance monitor error", e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	/**
	 * get the history monitor of a finished process instance, or of the subflow started by a finished activity instance
	 * @param serviceRequest the service request object
	 * @return the sevice response object
	 */
	@SuppressWarnings("unused")
	private ServiceResponse getProcessHisMonitor(ServiceRequest serviceRequest) {
		if(log.isDebugEnabled()) {
			log.debug(" get process history Monitor of current ins id");
		}
		// Everything not caught by the inner handler ends as a 412 internal-error response.
		try {
			String piid=serviceRequest.getInputParameterStr("piid");
			String isTop=serviceRequest.getInputParameterStr("isTop");
			// History always needs piid: it is a finished process instance id when isTop is
			// "TRUE", otherwise a finished activity instance id.
			if(piid==null||piid.trim().length()==0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse serviceResponse = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();	
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				HashMap activityInses = new HashMap();		
				HashSet exedTransitions = new HashSet();
				String ptid="";
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();					
				String name="";
				
				
				if("TRUE".equals(isTop)) {
					ProcessInstanceVO processIns=(ProcessInstanceVO)processStore.getProcessInsHistoryById(piid,conn);
					ptid=processIns.getPtid();
					processStore.getHistoryActivityInses(piid, ptid, 1, false, activityInses, exedTransitions,conn);
					name = processStore.getProcessName(piid,conn);
				}else {
					ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
					ActivityInstanceVO actIns=activityStore.getActivityInsHistoryById(piid,conn);	
					TemplateMemoryStore queryStore = TemplateDAO.getTemplateQueryStore();
					// A subflow template id recorded on the finished activity instance wins. The
					// template lookup below runs only when none was recorded, so the diagram
					// matches the template the subflow actually ran. Only null counts as
					// unrecorded, not an empty string.
					ptid=actIns.getSubflowPTID();
					if(ptid==null) {
						Activity activity = queryStore.getActivityTempl(actIns.getAtid(),conn);				
						SubFlow subFlow=(SubFlow)activity.getImplementation();
						if(!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
							String subTID=subFlow.getTID();
							WorkflowProcess processTmpl=queryStore.getProcessTempl(subTID,conn);
							ptid=processTmpl.getPTID();							
						}else if(!CommonUtil.isNullOrEmpty(subFlow.getDID())) {
							String subDID=subFlow.getDID();
							WorkflowProcess processTmpl=queryStore.getLatestProcessTempl(subDID,conn);
							ptid=processTmpl.getPTID();							
						}
					}
					
					processStore.getHistoryActivityInses(piid, ptid, 1, true, activityInses, exedTransitions,conn);
					name = actIns.getActivityName();
				}
				
				
				// The history monitor reads transitions from the database template store into a
				// map it creates. Unlike the runtime monitor, it sets no swimlanes, ptid or
				// activity templates.
				HashMap transitions = new HashMap();
				templateStore.getProcessTransitions(ptid,transitions,conn);
				ProcessInstanceMonitorImpl processInsMonitor = new ProcessInstanceMonitorImpl();
				processInsMonitor.setActivityInstances(activityInses);
				processInsMonitor.setTransitions(transitions);
				processInsMonitor.setExedTransitions(exedTransitions);
				processInsMonitor.setName(name);
				serviceResponse.setReturnData("ProcessInsMonitor", processInsMonitor);
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get Process Instance  Monitor by process instance id", wfe);
				TraceHelper.logErrorWithStackTrace(log, wfe);
				serviceResponse = new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			}finally  {
				if(!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}	
			return serviceResponse;
		} catch (Exception e) {
			log.error("get process instance history monitor error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	/**
	 * get step information of process instance .
	 * @param serviceRequest the service request object
	 * @return the sevice response object
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private ServiceResponse getProcessRunTimeStepInfo(ServiceRequest serviceRequest) {
		if(log.isDebugEnabled()) {
			log.debug(" get process history diagram of current ins id,new version");
		}
		// Declared outside the try so the finally block can close them on every path, including
		// the early 404 return, when both are still null.
		Connection conn = null;
		Connection orgConn=null;
		try {
			String piid=serviceRequest.getInputParameterStr("piid");
			if(piid==null||piid.trim().length()==0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse serviceResponse = new ServiceResponse(200);
			conn = getConnection();
			orgConn=getOrgConnection();
			ActivityInstanceStore actStore=ActivityInstanceDAO.getActivityInstanceStore();
			ProcessInstanceStore procStore=ProcessInstanceDAO.getProcessInstanceStore();
			// Running instances are looked up first, then finished ones. Only when both return
			// null is 541 sent.
			ProcessInstance procIns=procStore.getProcessInsByIdForQuery(piid, conn);
			if(procIns!=null) {
				List actInsBasicInfos=actStore.getAllActInsBasicInfosOfProcess(piid, conn);				
				List userIdList=new ArrayList();
				ActivityInstance actIns=null;
				// Each executor id is collected once, in order of first appearance. Activity
				// instances with no executor are skipped.
				for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
					 actIns=(ActivityInstance)iter.next();
					if(!CommonUtil.isNullOrEmpty(actIns.getExecutorId())) {
						if(!userIdList.contains(actIns.getExecutorId())) {
							userIdList.add(actIns.getExecutorId());
						}
					}
				}
				
				IdentityStore orgStore=OrganizationDAO.getOrganizationStore();
				// The name lookup is called even when no activity instance has an executor, so it
				// receives an empty list.
				HashMap userIdNameMap=orgStore.getUserIdNameMapping(userIdList, orgConn);
				for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
					// The elements are cast to ActivityInstanceVO so the name can be set on them.
					// An executor id with no name in the map leaves the name null.
					ActivityInstanceVO actInsVO=(ActivityInstanceVO)iter.next();
					if(!CommonUtil.isNullOrEmpty(actInsVO.getExecutorId())) {						
						actInsVO.setExecutorName((String)userIdNameMap.get(actInsVO.getExecutorId()));						
					}
				}
				
				StepInfo stepInfo=new StepInfo();
				stepInfo.setPiid(piid);
				stepInfo.setPtid(procIns.getPtid());
				// Step infos are built into the list held by the root stepInfo, so the filled root
				// is what gets returned.
				constructStepInfos(stepInfo,1,actInsBasicInfos,stepInfo.getSubStepInfos());
				serviceResponse.setReturnData("stepInfo",stepInfo);
			
			}else {
				procIns=procStore.getProcessInsHistoryById(piid, conn);
				if(procIns!=null) {
					List actInsBasicInfos=actStore.getAllActHisBasicInfosOfProcess(piid, conn);
					List userIdList=new ArrayList();
					ActivityInstance actIns=null;
					for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
						 actIns=(ActivityInstance)iter.next();
						if(!CommonUtil.isNullOrEmpty(actIns.getExecutorId())) {
							if(!userIdList.contains(actIns.getExecutorId())) {
								userIdList.add(actIns.getExecutorId());
							}
						}
					}
					
					IdentityStore orgStore=OrganizationDAO.getOrganizationStore();
					HashMap userIdNameMap=orgStore.getUserIdNameMapping(userIdList, orgConn);
					for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
						ActivityInstanceVO actInsVO=(ActivityInstanceVO)iter.next();
						if(!CommonUtil.isNullOrEmpty(actInsVO.getExecutorId())) {
							actInsVO.setExecutorName((String)userIdNameMap.get(actInsVO.getExecutorId()));
						}
					}

					StepInfo stepInfo=new StepInfo();
					stepInfo.setPiid(piid);
					stepInfo.setPtid(procIns.getPtid());
					constructStepInfos(stepInfo,1,actInsBasicInfos,stepInfo.getSubStepInfos());
					serviceResponse.setReturnData("stepInfo",stepInfo);		
				}else {
					serviceResponse=new ServiceResponse(541,MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
				}
			}
			return serviceResponse;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get process instance history monitor error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}finally {
			if(!EngineUtil.isGetConnByRequest()) {
				try {
					if (conn != null) {
						conn.close();
					}
					if(orgConn!=null) {
						orgConn.close();
					}
				} catch (SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}	
	}
}
