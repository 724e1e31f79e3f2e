package com.gallarel.engine.service.processins;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;
import com.gallarel.engine.foundation.domain.StepInfo;
import com.gallarel.engine.foundation.domain.TaskViewVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessInsMgrBean extends MFServiceBean {
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
  
	/**
	* For process history, build StepInfo data structure
	* @param parentStepInfo
	* @param type, 1 first level: activity instances of the parent's process that are not inside a subflow branch
	*              2  middle level: activity instances whose subflow instance id is the parent's aiid and that are not inside a subflow branch
	*              3  leaf level: activity instances of the parent's process whose biid is the parent's aiid
	* @param actInses
	* @param parentStepInfos
	*/
	private void constructStepInfos(StepInfo parentStepInfo, int type, List actInses, List parentStepInfos){
		// Matches are appended to parentStepInfos, not to this list.
		List stepInfos = new ArrayList();
		
		Iterator actInsIter = actInses.iterator();
		while(actInsIter.hasNext()){
			ActivityInstance actIns = (ActivityInstance)actInsIter.next();
			// Type 1 takes direct steps of the parent's process outside any branch and does not
			// descend.
			if(type == 1){
				if(parentStepInfo != null && actIns.getPiid().equals(parentStepInfo.getPiid())){
					if(CommonUtil.isNullOrEmpty(actIns.getBiid())){
						StepInfo stepInfo = createStepInfoFromActIns(actIns);					
						parentStepInfos.add(stepInfo);
					} else{
						continue;
					}
				}
			} else if(type == 2){
				if(parentStepInfo != null && parentStepInfo.getAiid() != null && parentStepInfo.getAiid().equals(actIns.getSubflowIID())){
					//only get activities not in subprocess
					if(CommonUtil.isNullOrEmpty(actIns.getBiid())){
						StepInfo stepInfo = createStepInfoFromActIns(actIns);
						parentStepInfos.add(stepInfo);
						
						// Activity type value 3 descends into its subflow via type 2. Value 2
						// descends into its branch via type 3. Every level rescans the whole
						// actInses list.
						if(3 == actIns.getActivityType().getValue()){
							constructStepInfos(stepInfo, 2, actInses, stepInfo.getSubStepInfos());
						} else if(2 == actIns.getActivityType().getValue()){
							constructStepInfos(stepInfo, 3, actInses, stepInfo.getSubStepInfos());
						}	
					}
				}
			} else if(type == 3) {
				if(parentStepInfo != null && actIns.getPiid().equals(parentStepInfo.getPiid()) && actIns.getBiid().equals(parentStepInfo.getAiid())){
					//only get activities in subprocess
					StepInfo stepInfo = createStepInfoFromActIns(actIns);
					parentStepInfos.add(stepInfo);
					if(3 == actIns.getActivityType().getValue()){
						constructStepInfos(stepInfo, 2, actInses, stepInfo.getSubStepInfos());
					} else if(2 == actIns.getActivityType().getValue()){
						constructStepInfos(stepInfo, 3, actInses, stepInfo.getSubStepInfos());
					}				
				}
			}
		}
	}

	
	private StepInfo createStepInfoFromActIns(ActivityInstance actIns){
		StepInfo stepInfo = new StepInfo();
		stepInfo.setPiid(actIns.getPiid());
		stepInfo.setPtid(actIns.getPtid());
		stepInfo.setBiid(actIns.getBiid());
		stepInfo.setBtid(actIns.getBtid());
		stepInfo.setAiid(actIns.getAiid());
		stepInfo.setAdid(actIns.getAdid());
		stepInfo.setActName(actIns.getActivityName());
		stepInfo.setCreatedDate(actIns.getStartedDate());
		stepInfo.setCompletedDate(actIns.getCompletedDate());
		stepInfo.setFromTransitionDID(actIns.getFromTransitionDid());
		stepInfo.setType(actIns.getActivityType());
		stepInfo.setOwnerId(actIns.getExecutorId());
		// Status is stored as its int value.
		stepInfo.setStatus(actIns.getStatus().getValue());
		stepInfo.setOwnerName(actIns.getExecutorName());
		stepInfo.setDesc(actIns.getDesc());
		return stepInfo;
	}
	
	/**
	 * For process history, build the step diagram of the process instance given by the
	 * required request parameter "piid", returned as "ProcessStepDiagram".
	 * Join activities rewrite the from activity instance ids of the following instances,
	 * and tasks are attached to their activity instances with user, department and role names.
	 */
	 private ServiceResponse getProcessInsStepDiagram(ServiceRequest request){	
		if(log.isDebugEnabled()){
			log.debug(" get process instance step diagram of current ins id,new version");
		} 	
		try{
			//Parameter
			ServiceResponse response = null;
			String piid = request.getInputParameterStr("piid");		
			Connection conn = null;
			Connection orgConn = null;
			
			if(piid == null || piid.trim().length() == 0){
				log.error(" missing or invalid process instance id");
				response = new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
				return response;
			}
			
			// The response is 200 from here on; errors below are answered by the outer catch.
			response = new ServiceResponse(200);
		
			try{
				conn = getConnection();
				orgConn = getOrgConnection();

				//get process basic information
				ProcessStepDiagramImpl processHisDiagram = new ProcessStepDiagramImpl();
				
				ActivityInstanceStore actStore = ActivityInstanceDAO.getActivityInstanceStore();
				ProcessInstanceStore procStore = ProcessInstanceDAO.getProcessInstanceStore();
				String name = "";
				
			
				ProcessInstanceVO procIns = procStore.getProcessInsByIdForQuery(piid, conn);
				name = procIns.getProcessName();
				
				processHisDiagram.setName(name);		
				
				//all the activity instances of process current ins id and subflow instances
				TemplateMemoryStore templateStore = TemplateDAO.getTemplateQueryStore();

				List actInsBasicInfos = actStore.getAllActInsBasicInfosOfProcess(piid, conn);
				
				processHisDiagram.setAllActInses(actInsBasicInfos);
				
				HashMap<String, String> fromInsMap = new HashMap<String, String>();
				HashMap<String, ActivityInstanceVO> actInsMap = new HashMap<String, ActivityInstanceVO>();
				HashMap<String, ActivityInstanceVO> actInsById = new HashMap<String, ActivityInstanceVO>();
				Set<String> handledParallelIds = new HashSet<String>();
				
				//index the activity instances by id, then loop over the index
				Iterator it = actInsBasicInfos.iterator();			
				while(it.hasNext()){
					ActivityInstanceVO actIns = (ActivityInstanceVO)it.next();
					actInsById.put(actIns.getAiid(), actIns);
					if(actIns.getFromActInsId() != null && actIns.getFromActInsId().trim().length() > 0){
						// Assumes every non-blank from id is at least 15 characters long. Only the
						// leading 15 are kept as the key. The map is filled before the join loop
						// rewrites from ids, so it keeps each instance's original from activity.
						fromInsMap.put(actIns.getAiid(), actIns.getFromActInsId().substring(0, 15));
					}
					actInsMap.put(actIns.getAiid(), actIns);
				}
				
				// HashMap key order is unspecified, so joins are met in any order.
				// handledParallelIds keeps a branch from being joined twice.
				Iterator keyIter = actInsById.keySet().iterator();
				
				while(keyIter.hasNext()){
					String key = (String)keyIter.next();			
					
					ActivityInstanceVO actIns = (ActivityInstanceVO)actInsById.get(key);
					// Only instances whose activity type value is 1 are examined; all others keep
					// their from ids and route type.
					if(actIns == null || actIns.getActivityType().getValue() != 1){
						continue;
					}
					
					//start activity
					Activity activity = templateStore.getActivityTempl(actIns.getAtid(), conn);
					// A start activity outside any branch. In a top process it becomes the start
					// node when it has a subflow id or belongs to this piid; otherwise only its
					// route type is recorded. In a subflow process, only this piid's start counts.
					if(actIns.getBiid() == null && activity != null && activity.isStart() ){
						if(procIns.getTopPiid() == null || procIns.getTopPiid().trim().length() == 0){		
								//start activity of current process
								if(actIns.getSubflowIID() != null || piid.equals(actIns.getPiid())){
									ActivityInstanceVO startActInstance = new ActivityInstanceVO();
									// The start node carries only this fixed name and the instance
									// id.
									startActInstance.setActivityName("\u5f00\u59cb");
									startActInstance.setAiid(actIns.getAiid());
									processHisDiagram.setStartActIns(startActInstance);
								} else {
									actIns.setRouteType(activity.getRouteType().getValue());
								}
						} else {
							if(piid.equals(actIns.getPiid())){
								ActivityInstanceVO startActInstance = new ActivityInstanceVO();
								startActInstance.setActivityName("\u5f00\u59cb");
								startActInstance.setAiid(actIns.getAiid());
								processHisDiagram.setStartActIns(startActInstance);
							}							
						}	
					} else {
						if(activity != null && activity.getRouteType() != null){
							actIns.setRouteType(activity.getRouteType().getValue());
						}
					}	
					
					if(activity == null){
						continue;
					}
					
					//join
					TransitionRestriction restriction = activity.getTransitionRestriction();
					if(restriction != null && restriction.getJoin() != null){
						Join join = restriction.getJoin();
						int joinType = join.getType().getValue();
						boolean isSingleAvailableActIns = false;
						//join type 3: single available when the first outgoing transition goes back to the original activity and that activity is single available
						if(joinType == 3){
							// Only the first outgoing transition is consulted; the join counts as
							// single available only when that transition goes back to the original
							// activity.
							List transitions =  templateStore.getTransitionTmplByFrom(activity.getPTID(), activity.getId(), conn);
							Activity toActTmpl = null;
							Transition transition = null;
							if(transitions != null && transitions.size() > 0){
								transition = (Transition)transitions.get(0);
							}
							if(transition != null && transition.isGoBack() && transition.isOriginalPF()){
								String toActTid = transition.getToTID();
								toActTmpl = templateStore.getActivityTempl(toActTid, conn);
								isSingleAvailableActIns = toActTmpl.getSingleAvailableActInsFlag();						
							}
						}
					
						ActivityInstanceVO nextActIns = null;	
						ActivityInstanceVO preNextActIns = null;
						
						//find the instance following this join and the latest earlier instance of the same activity
						if(isSingleAvailableActIns){
						
							Iterator it1 = actInsBasicInfos.iterator();
							// The next instance is the first in list order whose from id equals
							// this aiid or starts with it.
							while(it1.hasNext()){
								ActivityInstanceVO ai = (ActivityInstanceVO)it1.next();
								if(actIns.getAiid().equals(ai.getFromActInsId()) || (ai.getFromActInsId() != null && ai.getFromActInsId().startsWith(actIns.getAiid()))){
									nextActIns = ai;
									break;
								}					
							}		

							if(nextActIns != null){
								String nextAtid = nextActIns.getAtid();
								Iterator it2 = actInsBasicInfos.iterator();
								// Picks the latest other instance of the next instance's template
								// started at or before the next one. With equal start dates the
								// later one in the list wins. It bounds the time window used
								// below.
								while(it2.hasNext()){
									ActivityInstanceVO ai1 = (ActivityInstanceVO)it2.next();
									if(ai1.getAtid().equals(nextActIns.getAtid()) && !ai1.getAiid().equals(nextActIns.getAiid())){
										if(preNextActIns == null)	{
											if(ai1.getStartedDate().before(nextActIns.getStartedDate()) || ai1.getStartedDate().equals(nextActIns.getStartedDate())){
												preNextActIns = ai1;
											}
										} else {
											if((ai1.getStartedDate().before(nextActIns.getStartedDate()) || ai1.getStartedDate().equals(nextActIns.getStartedDate())) 
													&& (preNextActIns.getStartedDate().before(ai1.getStartedDate()) || preNextActIns.getStartedDate().equals(ai1.getStartedDate()))){
												preNextActIns = ai1;
											}										
										}
									}	
								}
							}
	
						}
						
						
						// Only join types 1 and 2, or a single available type 3, rewrite from ids.
						if( !(joinType == 1 || joinType == 2 || isSingleAvailableActIns) ){
							continue;
						}
						
						
						
						String fromActInsId = actIns.getFromActInsId();
						String parallelId = null;
						
						// The from field may already hold a ';'-joined list, so only its leading
						// 15 characters are used to find the source instance.
						if(fromActInsId != null && fromActInsId.length() > 15){
							fromActInsId = fromActInsId.substring(0, 15);
						}
						
						ActivityInstanceVO fromInstance = actInsById.get(fromActInsId);
						
						if(fromInstance != null && (fromActInsId.equals(fromInstance.getAiid())|| fromActInsId.startsWith(fromInstance.getAiid()))){
							
							parallelId = fromInstance.getParallelID();
						}
						
						
						List ids = new ArrayList();
						
						//handle each parallel branch only once
						if(parallelId != null && ((!isSingleAvailableActIns && !handledParallelIds.contains(parallelId)) || (isSingleAvailableActIns && nextActIns != null && !handledParallelIds.contains(nextActIns.getAiid())) ) ){
							ids = procStore.getJoinedActInsIds(piid, parallelId, conn);
							
							String fromIds = "";//joined activity instance ids.
							
							Iterator fromIdIter = ids.iterator();
							
							while(fromIdIter.hasNext()){
								String id = (String)fromIdIter.next();
								ActivityInstanceVO joinedIns = actInsById.get(id);
								
								//only instances in status 3
								if(joinedIns.getStatus().getValue() != 3){
									continue;
								}							
								
								//instances coming from a task creation type 3 activity always join,
								//others only when completed between the previous and the next instance
								String fromInsId = fromInsMap.get(joinedIns.getAiid());
								ActivityInstanceVO fromActIns = actInsMap.get(fromInsId);
								Activity fromAct = templateStore.getActivityTempl(fromActIns.getAtid(), conn);
								// Instances coming from an activity with task creation type 3
								// always join, whatever their dates.
								if(fromAct.getTaskCreationType() != null && 3 == fromAct.getTaskCreationType().getValue()){
									fromIds += joinedIns.getFromActInsId() + ";";
									continue;
								}
								
								// Others join only when completed no later than the next
								// instance's start and no earlier than the previous instance's
								// completion. A missing bound leaves that side open.
								if((nextActIns == null ||
										joinedIns.getCompletedDate().before(nextActIns.getStartedDate()) || joinedIns.getCompletedDate().equals(nextActIns.getStartedDate()))
										&&
										(preNextActIns == null || (
										joinedIns.getCompletedDate().after(preNextActIns.getCompletedDate()) || joinedIns.getCompletedDate().equals(preNextActIns.getCompletedDate())))
										) {
									
									fromIds += joinedIns.getFromActInsId() + ";";
								}
							}	
						
							
							Iterator iter = actInsBasicInfos.iterator();
							
							while(iter.hasNext()){
								ActivityInstanceVO actInsItem = (ActivityInstanceVO)iter.next();
								
								if(actInsItem.getFromActInsId() != null){
									// This is a substring test, not an id comparison. With fromIds
									// "A;B;", items whose from id is "A" or "B" get "A;B;".
									if(fromIds.indexOf(actInsItem.getFromActInsId()) >=0){
										// Items whose from id contains their own subflow instance
										// id keep it.
										if(actInsItem.getSubflowIID() == null || actInsItem.getFromActInsId().indexOf(actInsItem.getSubflowIID()) < 0){
											//under parallel split, all following activities' from activity instance IDs should include all the join's from activities' ids.
											actInsItem.setFromActInsId(fromIds);
										}
									}
								}
							}
							// Mark the key used by the check above, so later keys of the same
							// branch skip the rewrite.
							if(isSingleAvailableActIns){
								if(nextActIns != null){
									handledParallelIds.add(nextActIns.getAiid());
								}
							} else {
								handledParallelIds.add(parallelId);
							}
						}
						// ids is filled only when the branch was handled in this iteration. With
						// more than one joined instance, any from id found inside the full list is
						// replaced by it. For ids [A, B, C], an item from "B" becomes "A;B;C;",
						// whatever the instances' status.
						if(ids.size() > 1){
							String parallelIds = "";	
							
							Iterator idIter = ids.iterator();
							
							while(idIter.hasNext()){
								String id = (String)idIter.next();
								parallelIds += id + ";";
							}
							
							Iterator actInsIter = actInsBasicInfos.iterator();
							while(actInsIter.hasNext()){
								ActivityInstanceVO actInsItem = (ActivityInstanceVO)actInsIter.next();
								if(actInsItem.getFromActInsId() != null){
									if(parallelIds.indexOf(actInsItem.getFromActInsId()) >= 0){
										//under parallel split, all following activities' from activity instance IDs should include all the join's from activities' ids.
										actInsItem.setFromActInsId(parallelIds);
									}
								}
							}
						}
					}
				}	

				//work items 
				TaskStore workItemStore = TaskDAO.getTaskStore();
				
				//construct work items from db
				List userIdList = new ArrayList();
				List depIdList = new ArrayList();
				List roleIdList = new ArrayList();
				String topPiid = procIns.getTopPiid();
				// Without a top process this is the top one. Tasks are loaded for the whole
				// process tree, and those of instances not in this diagram are skipped below.
				if(topPiid == null || topPiid.trim().length() == 0){
					topPiid = piid;
				}
	

				List taskInfos = workItemStore.getTaskInfosByProcIID(topPiid, conn);
				
				Iterator taskIter = taskInfos.iterator();
				
				while(taskIter.hasNext()){
					TaskViewVO task = (TaskViewVO)taskIter.next();
					String actInsId = task.getActInsId();
					
					// Ids are collected before the skips below, so names are looked up for every
					// task loaded.
					if(task.getOwnerId() != null && task.getOwnerId().trim().length() > 0){
						userIdList.add(task.getOwnerId());
					}
					
					if(task.getUserId() != null && task.getUserId().trim().length() > 0){
						userIdList.add(task.getUserId());
					}
					
					if(task.getDepId() != null && task.getDepId().trim().length() > 0){
						depIdList.add(task.getDepId());
					}
					
					if(task.getRoleId() != null && task.getRoleId().trim().length() > 0){
						roleIdList.add(task.getRoleId());
					}

					ActivityInstanceVO actIns = processHisDiagram.getActInstanceById(actInsId);
					
					if(actIns == null){
						continue;
					}
					
					Activity activity = templateStore.getActivityTempl(actIns.getAtid(), conn);
					
					if(activity == null){
						continue;
					}
					
					task.setTaskName(actIns.getActivityName());
					
					actIns.addTaskInfo(task);
					
					TaskCreationType assignType = activity.getTaskCreationType();
					if(assignType != null){
						// Creation types 3 and 4 mark the instance as parallel. A null type clears
						// the mark, and other types leave it as is.
						if(4 == assignType.getValue() || 3 == assignType.getValue()){
							actIns.setIsParallelItem(1);
						} 
					} else {
						actIns.setIsParallelItem(0);
					}				
				}
				
				//Go back check: if a task went back to one person, do not show that person's other task items
				Iterator allActIter = processHisDiagram.getAllActInses().iterator();
				while(allActIter.hasNext()){
					ActivityInstanceVO actIns = (ActivityInstanceVO)allActIter.next();
					List taskList = actIns.getTaskList();
					
					Set gobackIds = new HashSet();
					
					Iterator taskViewIter = taskList.iterator();
					// Only the first go-back task's user is recorded.
					while(taskViewIter.hasNext()){
						TaskViewVO taskView = (TaskViewVO)taskViewIter.next();
						if(taskView.isGoBack()){
							gobackIds.add(taskView.getUserId());
							break;
						}
					}
					
					if(gobackIds.size() > 0){
						List newTasks = new ArrayList();
						Iterator newTaskIter = taskList.iterator();
						while(newTaskIter.hasNext()){
							TaskViewVO taskView = (TaskViewVO)newTaskIter.next();
							// Go-back tasks stay. Other tasks stay only when their user is not the
							// one the task went back to.
							if(taskView.isGoBack()){
								//go back interaction
								newTasks.add(taskView);
							} else if(!gobackIds.contains(taskView.getUserId())){
								//task of a person the task did not go back to
								newTasks.add(taskView);
							}
						}
						
						actIns.setTaskList(newTasks);
					}
				}
								

				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				
				// Users are looked up even when the list is empty. Departments and roles fall back
				// to empty maps instead.
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIdList, orgConn);
				
				HashMap depIdNameMap = null;
				if(depIdList.size() > 0){
					depIdNameMap = orgStore.getDepIdNameMapping(depIdList, orgConn);
				} else{
					depIdNameMap = new HashMap();
				}
				
				HashMap roleIdNameMap = null;
				
				if(roleIdList.size() > 0){
					roleIdNameMap = orgStore.getRoleIdNameMapping(roleIdList, orgConn);
				} else{
					roleIdNameMap = new HashMap();
				}
				
				Iterator taskInfoIter = taskInfos.iterator();
				
				while(taskInfoIter.hasNext()){
					TaskViewVO task = (TaskViewVO)taskInfoIter.next();
					// Names are set only when a mapping exists, so unknown ids keep whatever name
					// the task already had.
					if(task.getOwnerId() != null && userIdNameMap.get(task.getOwnerId()) != null){
						task.setOwnerName((String)userIdNameMap.get(task.getOwnerId()));
					}
						
					if(task.getUserId() != null && userIdNameMap.get(task.getUserId()) != null){
						task.setUserName((String)userIdNameMap.get(task.getUserId()));
					}	
						
					if(task.getDepId() != null && depIdNameMap.get(task.getDepId()) != null){
						task.setDepName((String)depIdNameMap.get(task.getDepId()));
					}
					if(task.getRoleId() != null && roleIdNameMap.get(task.getRoleId()) != null){
						task.setRoleName((String)roleIdNameMap.get(task.getRoleId()));
					}
					
				}
				
				response.setReturnData("ProcessStepDiagram", processHisDiagram);	
				
			} finally {	
				//clean the connection
				if (!EngineUtil.isGetConnByRequest()){
					try{
						if(conn != null){
							conn.close();
						}
						if(orgConn != null){
							orgConn.close();
						}
					}catch(SQLException ex){
						log.fatal("unable to close connection", ex);
					}
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Unable to get Process Instance history diagram", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);
		}
	}
	
}
