package com.gallarel.engine.service.processins;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;
import com.gallarel.engine.foundation.domain.TaskViewVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean that answers process-instance lookups and builds the history step diagram of an
 * instance from activity history, join templates and task history.
 */
public class ProcessInsMgrBean extends MFServiceBean
{

	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * get process instance history step diagram <br/>
	 * response parameter name:'ProcessStepDiagram' <br/>
	 * request parameter:'piid'
	 */
	private ServiceResponse getProcessHisStepDiagram(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" get process history step diagram of current ins id,new version");
		try
		{
			String piid = request.getInputParameterStr("piid");
			// Blank ids are rejected with 404 before any connection is opened.
			if (piid == null || piid.trim().length() == 0)
			{
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try
			{
				conn = getConnection();
				orgConn = getOrgConnection();
				ProcessStepDiagramImpl processHisDiagram = new ProcessStepDiagramImpl();
				ActivityInstanceStore actStore = ActivityInstanceDAO.getActivityInstanceStore();
				ProcessInstanceStore procStore = ProcessInstanceDAO.getProcessInstanceStore();
				String name = "";
				ProcessInstance procIns = procStore.getProcessInsHistoryById(piid, conn);
				name = procIns.getProcessName();

				processHisDiagram.setName(name);
				TemplateMemoryStore templateStore = TemplateDAO.getTemplateQueryStore();
				List actInsBasicInfos = actStore.getAllActHisBasicInfosOfProcess(piid, conn);
				processHisDiagram.setAllActInses(actInsBasicInfos);
				HashMap fromInsMap = new HashMap();
				HashMap actInsMap = new HashMap();
				HashMap actInsById = new HashMap();
				// remove the duplicate data
				ActivityInstanceVO actIns = null;
				String actInsId = null;
				// An entry with a repeated aiid replaces the earlier one in all three maps.
				Iterator it = actInsBasicInfos.iterator();
				while (it.hasNext())
				{
					actIns = (ActivityInstanceVO) it.next();
					actInsById.put(actIns.getAiid(), actIns);
					if (actIns.getFromActInsId() != null && actIns.getFromActInsId().trim().length() > 0 )
					{
						// Keeps only the first 15 characters of the predecessor id, which lines
						// 253-254 use as a key into actInsMap. Every non-blank from id is expected
						// to have at least 15 characters.
						fromInsMap.put(actIns.getAiid(), actIns.getFromActInsId().substring(0,15));
					}
					actInsMap.put(actIns.getAiid(), actIns);
				}
				
				HashSet handledParallelIds = new HashSet();
				HashSet handledUserActIds = new HashSet();
				// add the start activity obj
				// add and process the join
				Iterator keyIter = actInsById.keySet().iterator();

				while (keyIter.hasNext())
				{
					String key = (String) keyIter.next();
					actIns = (ActivityInstanceVO) actInsById.get(key);
					
					// Only activity type 1 instances get a route type and join handling.
					if (actIns.getActivityType().getValue() == 1)
					{  
				    	// set routing type
						Activity aTmpl = templateStore.getActivityTempl(actIns.getAtid(), conn);

						// 1) if is top process,then search the start from the start point
						// 2) if is subflow, the start activity must belong to the current instance
						if( actIns.getBiid() == null && aTmpl.isStart() )
						{
							// A blank top id means this is a top-level process.
							if( procIns.getTopPiid() == null || procIns.getTopPiid().trim().length() == 0 )
							{
							    // An instance from another process with no subflow id only takes
							    // the route type. Otherwise it becomes the start marker, keeping
							    // its aiid.
							    if( actIns.getSubflowIID() == null && !piid.equals(actIns.getPiid()) )
								{
									actIns.setRouteType(aTmpl.getRouteType().getValue());
								}
								else
								{
								    ActivityInstanceVO startActInstance = new ActivityInstanceVO();
								    startActInstance.setActivityName("\ufffd\ufffd\u02bc");
								    startActInstance.setAiid(actIns.getAiid());
								    processHisDiagram.setStartActIns(startActInstance);
								}
							}
							else if( piid.equals(actIns.getPiid()) )
							{//Sub-flow top
								ActivityInstanceVO startActInstance = new ActivityInstanceVO();
							    startActInstance.setActivityName("\ufffd\ufffd\u02bc");
							    startActInstance.setAiid(actIns.getAiid());
							    processHisDiagram.setStartActIns(startActInstance);
							}
						}
						else if (aTmpl.getRouteType() != null)
						{
							actIns.setRouteType(aTmpl.getRouteType().getValue());
						}

						
						TransitionRestriction tR = aTmpl.getTransitionRestriction();
						// Activities without a join have nothing to merge.
						if ((tR == null) || (tR.getJoin() == null))
							continue;
						Join join = tR.getJoin();
						int joinType = join.getType().getValue();
						//get the single flag of the activity
						boolean isSingleAvailableActIns = false;
						// Only the first outgoing transition is checked. The single-available flag
						// applies only when that transition is both go-back and originalPF.
						if( joinType == 3 )
						{
							List transitions = templateStore.getTransitionTmplByFrom( aTmpl.getPTID(), aTmpl.getId(), conn );
							Transition transition = null;
							if( transitions != null && transitions.size() > 0 )
							{
								transition = (Transition)transitions.get(0); 
							}
							if( transition!=null && transition.isGoBack() && transition.isOriginalPF())
							{
							    String toActTid = transition.getToTID();
							    Activity toActTmpl = templateStore.getActivityTempl(toActTid, conn);
							    isSingleAvailableActIns = toActTmpl.getSingleAvailableActInsFlag();
							}
						}

						
						// .......handle the join means the route type is and, or it is None
						// ......search the pre-activity instance which the route type is
						// implementation ,HAVE the
						// same AIID(index of ;)
						ActivityInstanceVO nextActIns = null;
						ActivityInstanceVO preNextActIns = null;
						if (isSingleAvailableActIns)
						{
							Iterator searchIter = actInsBasicInfos.iterator();
							while (searchIter.hasNext())
							{
								ActivityInstanceVO actInstance = (ActivityInstanceVO) searchIter.next();
								// Matches the first instance whose from id equals this aiid or
								// starts with it, since stored from ids can run past the aiid.
								if( actIns.getAiid().equals(actInstance.getFromActInsId()) || ( actInstance.getFromActInsId() !=null && actInstance.getFromActInsId().startsWith(actIns.getAiid()) ))
								{
									nextActIns = actInstance;
									break;
								}
							}
							
							if( nextActIns != null && nextActIns!=null )
							{
							    String nextActTId = nextActIns.getAtid();
							    //search backwards for the instance of the same activity started nearest before the next one
								Iterator searchIter1 = actInsBasicInfos.iterator();
								while (searchIter1.hasNext())
								{
									ActivityInstanceVO actInstance = (ActivityInstanceVO) searchIter1.next();
									if( actInstance.getAtid().equals(nextActIns.getAtid()) && !actInstance.getAiid().equals(nextActIns.getAiid()) )
									{
										// Keeps the latest-starting other instance of the same
										// activity that started no later than the next instance.
										if( preNextActIns != null )
										{
											if( ( actInstance.getStartedDate().before(nextActIns.getStartedDate()) || actInstance.getStartedDate().equals(nextActIns.getStartedDate())) && ( preNextActIns.getStartedDate().before(actInstance.getStartedDate())||preNextActIns.getStartedDate().equals(actInstance.getStartedDate())))
											{
												preNextActIns = actInstance;
											}
										}
										else 
										{//get the nearest previous one
											if( actInstance.getStartedDate().before(nextActIns.getStartedDate()) || actInstance.getStartedDate().equals(nextActIns.getStartedDate()) )
											{
												preNextActIns = actInstance;
											}
										}
									}
								}
							}
						}

						// Branch merging is done for join types 1 and 2, or when the
						// single-available flag is set.
						if( ( joinType == 1 || joinType == 2 ) || isSingleAvailableActIns )
						{
							String fromActInsId = actIns.getFromActInsId();
							// Same 15-character prefix as fromInsMap, but guarded, so shorter ids
							// are used whole.
							if( fromActInsId != null && fromActInsId.length() > 15 )
							{
								fromActInsId = fromActInsId.substring(0,15);
							}
							// addition add the process when the executor has
							// finished but the activity didn't operate,such as
							// join(AND) is finished,but the activity didn't
							// finish
							ActivityInstanceVO parentActIns = (ActivityInstanceVO) actInsById.get(fromActInsId);
							String parallelId = null;
							if( parentActIns != null && (fromActInsId.equals(parentActIns.getAiid()) || fromActInsId.startsWith(parentActIns.getAiid()) ) )
							{
								parallelId = parentActIns.getParallelID();
							}
							// other list for statistic the from

							List ids = new ArrayList();
							if( parallelId != null )
							{
							    // Each parallel group is merged only once. For single-available
							    // joins the key is the following instance's aiid instead, so the
							    // same group can be merged again for each later round.
							    if( (!isSingleAvailableActIns && !handledParallelIds.contains(parallelId)) || ( isSingleAvailableActIns && nextActIns != null && !handledParallelIds.contains(nextActIns.getAiid()) ))
							    {
							    	ids = procStore.getJoinedActInsIds(piid, parallelId, conn);
							    
							    	// Builds a ";"-separated list of predecessor ids, e.g.
							    	// branches from "A" and "B" give "A;B;".
							    	String fromIds = "";
							    	Iterator joinedIdIter = ids.iterator();
							    	while (joinedIdIter.hasNext())
							    	{
							    		String id = (String) joinedIdIter.next();
							    		ActivityInstanceVO joinedActIns = (ActivityInstanceVO) actInsById.get(id);
                                        
							    		if( joinedActIns.getStatus().getValue() == 3 )
							    		{
								    		String fromInsId = (String)fromInsMap.get(joinedActIns.getAiid());
								    		ActivityInstanceVO fromActIns = (ActivityInstanceVO)actInsMap.get(fromInsId);
								    		Activity fromAct = templateStore.getActivityTempl(fromActIns.getAtid(), conn);
								    		if( fromAct.getTaskCreationType() != null && fromAct.getTaskCreationType().getValue() == 3 )
								    		{
								    	    	// Predecessors with task creation type 3 are always
								    	    	// kept, whatever their dates.
								    	    	fromIds = fromIds + joinedActIns.getFromActInsId()+";";
								    	    	continue;
								    		}

							    	    	// Accepts a joined branch only if it completed at or
							    	    	// before the next instance started and at or after the
							    	    	// previous instance of that activity completed. A null
							    	    	// bound leaves that side open.
							    	    	if( (nextActIns == null || joinedActIns.getCompletedDate().before(nextActIns.getStartedDate()) || joinedActIns.getCompletedDate().equals(nextActIns.getStartedDate())) && (preNextActIns == null || joinedActIns.getCompletedDate().after(preNextActIns.getCompletedDate()) || joinedActIns.getCompletedDate().equals(preNextActIns.getCompletedDate())) )
							    	    	{
							    	    		fromIds = fromIds + joinedActIns.getFromActInsId()+";";
							    	    	}
							    	    }
							    	}
							    	Iterator updateIter = actInsBasicInfos.iterator();
							    	while ( updateIter.hasNext() )
							    	{
							    		ActivityInstanceVO updateActIns = (ActivityInstanceVO) updateIter.next();
							    		// Substring match: any instance whose from id appears in
							    		// the list gets the whole list, so the diagram draws an
							    		// edge from every joined branch.
							    		if( updateActIns.getFromActInsId() != null && fromIds.indexOf(updateActIns.getFromActInsId()) >= 0 )
							    		{
							    			//external subflow didn't process
							    			if( updateActIns.getSubflowIID() == null || updateActIns.getFromActInsId().indexOf(updateActIns.getSubflowIID()) < 0 )
							    			{
							    		        updateActIns.setFromActInsId(fromIds);
							    			}
							    		}
							    	}
							    	if( isSingleAvailableActIns )
							    	{
							    		if( nextActIns != null )
							    		    handledParallelIds.add(nextActIns.getAiid());
							    	}
							    	else
							    	{
							    	    handledParallelIds.add(parallelId);
							    	}
							    }
							}
							
							// ids is filled only on the first visit to a group, so this second
							// rewrite happens at most once per group. It runs after the fromIds
							// rewrite, e.g. joined ids "X" and "Y" give "X;Y;".
							if (ids.size() > 1)
							{
								String parallelIds = "";
								Iterator parallelIdIter = ids.iterator();
								while (parallelIdIter.hasNext())
								{
									String id = (String) parallelIdIter.next();
									parallelIds = parallelIds + id + ";";
								}
								// put all to this one
								Iterator candidateIter = actInsBasicInfos.iterator();
								while (candidateIter.hasNext())
								{
									ActivityInstanceVO updateActIns = (ActivityInstanceVO) candidateIter.next();
									if (updateActIns.getFromActInsId() != null
											&& parallelIds.indexOf(updateActIns.getFromActInsId()) >= 0)
									{
										updateActIns.setFromActInsId(parallelIds);
									}
								}
							}
							
						}

					}
				}
				// add the task obj
				TaskStore workItemStore = TaskDAO.getTaskStore();
				List userIdList = new ArrayList();
				List depIdList = new ArrayList();
				List roleIdList = new ArrayList();

				// get the procIID
				String topPiid = procIns.getTopPiid();
				// Tasks are fetched for the top process, so subflow tasks come too. Those whose
				// activity instance is not in the diagram are skipped below, but their ids are
				// still collected for name lookup.
				if (topPiid == null || topPiid.trim().length() == 0)
					topPiid = piid;
				List taskInfos = workItemStore.getTaskHisInfosByProcIID(topPiid, conn);

				Iterator taskIter = taskInfos.iterator();
				while (taskIter.hasNext())
				{
					TaskViewVO task = (TaskViewVO) taskIter.next();
					actInsId = task.getActInsId();
					if (task.getOwnerId() != null && task.getOwnerId().trim().length() > 0)
					{
						userIdList.add(task.getOwnerId());
					}
					if (task.getUserId() != null && task.getUserId().trim().length() > 0)
					{
						userIdList.add(task.getUserId());
					}
					if (task.getDepId() != null && task.getDepId().trim().length() > 0)
					{
						depIdList.add(task.getDepId());
					}
					if (task.getRoleId() != null && task.getRoleId().trim().length() > 0)
					{
						roleIdList.add(task.getRoleId());
					}
					actIns = (ActivityInstanceVO) processHisDiagram.getActInstanceById(actInsId);
					if (actIns == null)
						continue;
					Activity aTmpl = templateStore.getActivityTempl(actIns.getAtid(), conn);
					task.setTaskName(actIns.getActivityName());
					actIns.addTaskInfo(task);
					TaskCreationType assignType = aTmpl.getTaskCreationType();

					if (assignType != null)
					{
						// Creation types 3 and 4 set the parallel flag. Other non-null types leave
						// it as it was.
						if (assignType.getValue() == 4
								|| assignType.getValue() == 3)
						{// mark the activity instance as a parallel item
							actIns.setIsParallelItem(1);
						}
					}
					else
					{
						actIns.setIsParallelItem(0);
					}
					
				}

				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				// Called even with an empty list. The department and role lookups are skipped when
				// empty, and get an empty map instead so the lookups below never meet null.
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIdList, orgConn);
				HashMap depIdNameMap = null;
				if (depIdList.size() > 0)
				{
					depIdNameMap = orgStore.getDepIdNameMapping(depIdList, orgConn);
				}
				else
				{
					depIdNameMap = new HashMap();
				}
				HashMap roleIdNameMap = null;
				if (roleIdList.size() > 0)
				{
					roleIdNameMap = orgStore.getRoleIdNameMapping(roleIdList, orgConn);
				}
				else
				{
					roleIdNameMap = new HashMap();
				}
				Iterator taskNameIter = taskInfos.iterator();
				while (taskNameIter.hasNext())
				{
					TaskViewVO task = (TaskViewVO) taskNameIter.next();
					// Names are set only when the mapping has an entry; otherwise the task's name
					// fields are left untouched.
					if (task.getOwnerId() != null && userIdNameMap.get(task.getOwnerId()) != null)
					{
						task.setOwnerName((String) userIdNameMap.get(task.getOwnerId()));
					}
					if (task.getUserId() != null && userIdNameMap.get(task.getUserId()) != null)
					{
						task.setUserName((String) userIdNameMap.get(task.getUserId()));
					}
					if (task.getDepId() != null && depIdNameMap.get(task.getDepId()) != null)
					{
						task.setDepName((String) depIdNameMap.get(task.getDepId()));
					}
					if (task.getRoleId() != null && roleIdNameMap.get(task.getRoleId()) != null)
					{
						task.setRoleName((String) roleIdNameMap.get(task.getRoleId()));
					}
				
				}
				response.setReturnData("ProcessStepDiagram", processHisDiagram);
				return response;
			}
			finally
			{
				// When connections are taken per request, the request side owns them and they stay
				// open here.
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					}
					catch (SQLException e)
					{
						log.fatal("unable to close connection", e);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Unable to get Process Instance history diagram", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			// Any failure, including a missing history record, ends with 412.
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}




	/**
	 * get process instance obj <br/>
	 * response parameter name:'ProcessInstance' <br/>
	 * request parameter:'piid'
	 */
	private ServiceResponse getProcessInsById(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" get process instance of current by ins id user has permission");
		try
		{
			request.getWFUser();
			request.getSessionId();
			String piid = request.getInputParameterStr("piid");
			if (piid == null || piid.trim().length() == 0)
			{
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try
			{
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessInstance processIns = processStore.getProcessInsByIdForQuery(piid, conn);
				response.setReturnData("ProcessInstance", processIns);
				return response;
			}
			catch (ProcessInsNotExist e)
			{
				log.fatal("Unable to get Process Instance by process instance id", e);
				return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), e);
			}
			finally
			{
				// Connection is closed here only when it was not supplied per request.
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null)
							conn.close();
					}
					catch (SQLException e)
					{
						log.fatal("unable to close connection", e);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("get process instance history error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

}
