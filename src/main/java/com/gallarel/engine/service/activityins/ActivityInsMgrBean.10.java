package com.gallarel.engine.service.activityins;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {

	/**
	 * Copied into the first request built in doTransition. Together with the cached stores, it
	 * makes each bean instance stateful.
	 */
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	private ProcessInstanceStore processStore = null;

	/**
	 * Finishes the current activity instance and creates the following
	 * activity instances according to the split/join restriction of the
	 * activity, sending automatic ones to the async queues.
	 */
	@SuppressWarnings("rawtypes")
	private void doTransition(ProcessInstanceVO processIns, ActivityInstanceVO activityIns, Activity activity, ProcessDataVO processData, MFUser user, PotentialOwners members, HashMap performersList, boolean isAssignOldExecutor, 
			String followingTdid, String followingAdid, Map followingTidAndOwners, 
			Connection conn, Connection orgConn) throws ProcessInsNotExist, MFFoundationException, TemplateNotExist, NullVariableException, MFException {
		if (log.isDebugEnabled())
			log.debug(" doTransition been called or aiid #"
					+ activityIns.getAiid());
		try {
			if (activityStore == null)
				activityStore = ActivityInstanceDAO.getActivityInstanceStore();   
			// Only the split-type-1 branch reuses this request for each created instance,
			// overwriting aiid and transitionTid. The other branches build a fresh one with
			// getServiceRequest per instance.
			AsyncServiceRequest newRequest = new AsyncServiceRequest();
			newRequest.setModule("ActivityIns");
			newRequest.setService("ExecuteServerActivity");
			newRequest.setSessionId(curSessionId);

			if (members != null) {
				newRequest.setInputParameter("performers",members);
			}
			if (performersList != null) {
				newRequest.setInputParameter("performersList",performersList);
			}
			// Stays empty when no user is given, and is passed on as the creator id.
			String userId = "";
			if (user != null) {
				newRequest.setWFUser(user);
				userId = user.getUserId();
			}

			if (templateQueryStore == null) {
				templateQueryStore = TemplateDAO.getTemplateQueryStore();
			}

			String transitionDID = null;
			Split split = null;
			Join join = null;
            boolean isSetTransitionByUser = false;
            // This decides whether the route comes from the caller or from the template
            // restriction. A non-empty followingAdid always wins. Split and join then stay null,
            // so control always reaches the default path that loads the activity by adid.
            if(!CommonUtil.isNullOrEmpty(followingAdid)){
            	isSetTransitionByUser = true;
            } else if(!CommonUtil.isNullOrEmpty(followingTdid)){
            	TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            	 String a = "";
            	Transition transition = templateQueryStore.getTransitionTmplById(activity.getPTID(), activity.getBDID(), followingTdid, conn);
            	if(transition!=null){
            		// A transition that does not start at this activity is only forwarded to the
            		// next request as followingTdid. isSetTransitionByUser stays false, so the
            		// template restriction drives this step.
            		if(!activity.getId().equals(transition.getFromDID())){
            			newRequest.setInputParameter(
								"followingTdid", followingTdid);
            		}else{
            		transitionDID = transition.getId();
            		// The caller's transition is honoured only if its source template is this
            		// activity's ATID, or if the activity type is 1 or 2. Otherwise the id is just
            		// forwarded.
            		if(transition.getFromTID().equals(activity.getATID())||activity.getActivityType().getValue()==2||activity.getActivityType().getValue()==1){
                    	isSetTransitionByUser = true;
                    	// An activity named 并发 still takes split and join from its restriction, so
                    	// the user-chosen transition is picked inside the split branch. An
                    	// activity named 合并 forwards the id and falls back to template routing.
                    	if(activity.getName().equals("并发")){
                    		TransitionRestriction restriction = activity.getTransitionRestriction();
                			if (restriction != null) {
                				split = restriction.getSplit();
                				join = restriction.getJoin();
                			}
                    	}else if ("合并".equals(activity.getName())) {
                    		newRequest.setInputParameter(
								"followingTdid", followingTdid);
                    		isSetTransitionByUser = false;
                    	}
                    }else{
                    	newRequest.setInputParameter(
						"followingTdid", followingTdid);
                    }
            		}
            	}
            }else if(followingTidAndOwners!=null){
            	// followingTidAndOwners marks a user route only for an activity named 并发. For any
            	// other activity the template restriction is used, though the map still supplies
            	// owners later.
            	if(activity.getName().equals("并发")){
            		isSetTransitionByUser = true;
            		TransitionRestriction restriction = activity.getTransitionRestriction();
    				if (restriction != null) {
    					split = restriction.getSplit();
    					join = restriction.getJoin();
    				}
            	}
            }
            
			if (!isSetTransitionByUser) { 

				TransitionRestriction restriction = activity
						.getTransitionRestriction();
				if (restriction != null) {
					split = restriction.getSplit();
					join = restriction.getJoin();
				}
			}
			// An activity named 合并 never splits. If it has no join of its own, it is treated as an
			// AND join.
			if (activity.getName().equals("合并") && split != null) {
				split = null;
				if (join == null) {
					join = new Join();
					join.setType(JoinType.AND);
				}
			}
			
			ProcessInstanceStore processStore = null;
			if (split != null
					&& split.getType().getValue() == 1) {
				List outTransitions = templateQueryStore.getTransitionTmplByFrom(
						activity.getPTID(), activity.getId(), conn);
				// With no outgoing transitions this branch ends without returning, so control
				// falls through to the default handling at the end of the method. The same happens
				// at the second split branch when it finds no transitions.
				if (outTransitions.size() > 0) {
					if (log.isDebugEnabled())
						log.debug(" current transition type is real Split");
					boolean singleAvailableActInsFlag = false;
					String originalParalelId = null;

					log.debug("the SingleAvailableActInsFlag is:"
							+ activity.getSingleAvailableActInsFlag());
					if (activity.getSingleAvailableActInsFlag()) {

						ActivityInstance fromActIns = activityStore.getActivityInsById(activityIns.getFromActInsId(),false, conn);
						String fromAtid = fromActIns.getAtid();

						originalParalelId = activityStore
								.getOriginalLatestActIID(processIns.getPiid(),
										fromAtid, activityIns.getAiid(), conn);
						log.debug("the originalParalelId is:"
								+ originalParalelId);
						if (originalParalelId != null
								&& originalParalelId.trim().length() > 0) {
							singleAvailableActInsFlag = true;
							try {
								activityStore.getActivityInsById(originalParalelId,false,conn);
							} catch (Exception e) {

							}
						} else {
							originalParalelId = null;
						}
					}
					List availableTransitions = new ArrayList();
					Transition otherwiseTransition = null;
					// Template routing takes every transition whose condition is absent or
					// evaluates true. User routing keeps only the followingTdid transition, or the
					// transitions keyed in followingTidAndOwners.
					if (!isSetTransitionByUser) {
						Iterator iter = outTransitions.iterator();

						while (iter.hasNext()) {
							Transition transition = (Transition) iter.next();
							boolean evalFlag = true;
							Condition condition = transition.getCondition();
							if (condition != null) {
								Map nameMap = templateQueryStore
										.getProcessDataNameMap(
												activity.getPTID(), conn);
								evalFlag = ConditionHelper.evaluate(activityIns
										.getPiid(), activityIns.getAiid(),
										condition, processData, nameMap,
										processIns.getStarter(), activityIns
												.getStarterId(), user,
										conn);
							}
							if (evalFlag) {
								availableTransitions.add(transition);
							}
						}
					}else{
						if(!CommonUtil.isNullOrEmpty(followingTdid)){
							Iterator iter = outTransitions.iterator();
							while(iter.hasNext()){
								Transition transition = (Transition)iter.next();
								if(followingTdid.equals(transition.getId())){
									availableTransitions.add(transition);
								}
							}
						}else if(followingTidAndOwners!=null){
							Iterator iter = outTransitions.iterator();
							while(iter.hasNext()){
								Transition transition = (Transition)iter.next();
								if(followingTidAndOwners.containsKey(transition.getId())){
									availableTransitions.add(transition);
								}
							}
						}
					}
					// The current instance is finished before any successor is created, even when
					// no transition is available. In that case only the error below is logged.
					finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
					if (availableTransitions.size() > 0) {
						Iterator iter1 = availableTransitions.iterator();
						while (iter1.hasNext()) {
							Transition transition = (Transition) iter1.next();
							String toTID = transition.getToTID();
							// skip transitions leading back to the current activity
							if (toTID != null && toTID.equals(activity.getATID())) {
								continue;
							}
							Activity newActivity = templateQueryStore
									.getActivityTempl(toTID, conn);
							// members is replaced for this and every later transition. A
							// transition missing from the map yields null owners.
							if(followingTidAndOwners!=null){
								members = (PotentialOwners) followingTidAndOwners.get(transition.getId());
							}
							
							List createdActInses = createNewActivityInses(
									2,
									newActivity, activityIns, processData,
									processIns, members, performersList,
									userId, transition, null, 
									isAssignOldExecutor,originalParalelId, user, conn, orgConn);
							Iterator itera = createdActInses.iterator();
							while (itera.hasNext()) {
								ActivityInstanceVO createdActIns = (ActivityInstanceVO) itera.next();
								if (processStore == null)
									processStore = ProcessInstanceDAO
											.getProcessInstanceStore();
								// Only instances whose template start mode is 1 are queued. The
								// others are just created.
								if (newActivity.getStartMode().getValue() == 1) {
									newRequest.setInputParameter(
											"aiid",
											createdActIns.getAiid());
									newRequest.setInputParameter(
											"transitionTid",
											transition.getTID());
									// Activity type 6 goes to the auto-activity queue and every
									// other type to the route queue.
									if (createdActIns.getActivityType()
											.getValue() == 6) {
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
									} else {
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
									}
									// isAssignOldExecutor is sent as the string "TRUE". It is also
									// set for a type 2 target reached over a transition that is
									// both go-back and original-PF.
									if (isAssignOldExecutor
											|| (newActivity.getActivityType().getValue() == 2 && transition
													.isGoBack()&& transition.isOriginalPF())) {
										newRequest
												.setInputParameter(
														"isAssignOldExecutor",
														"TRUE");
									}
									MDBMessageSender.send(newRequest);
								}
							}
						}
						// Returning here keeps the default path below from creating a second
						// successor.
						return;
					} else {

						log
								.error(new StringBuilder(
										"current activity tid:").append(
										activityIns.getAtid()).append(
										", iid :").append(
										activityIns.getAiid()).append(
										",name :").append(
										activityIns.getActivityName()).append(
										" ,instance no avaible out transitions!").toString());
						
						return;
					}
				}
			} else if (split != null
					&& split.getType().getValue() == 2) {
				List transitions = templateQueryStore.getTransitionTmplByFrom(
						activity.getPTID(), activity.getId(), conn);
				if (transitions.size() > 0) {
					if (log.isDebugEnabled())
						log.debug(" current transition type is Split");
					// evaluate Condition
					Transition availableTransition = null;
					Iterator iter = transitions.iterator();
					while (iter.hasNext()) {
						Transition transition = (Transition) iter.next();
						boolean evalFlag = true;
						Condition condition = transition.getCondition();
						if (condition != null) {
							Map nameMap = templateQueryStore
									.getProcessDataNameMap(activity.getPTID(),
											conn);
							evalFlag = ConditionHelper.evaluate(activityIns
									.getPiid(), activityIns.getAiid(),
									condition, processData, nameMap,
									processIns.getStarter(), activityIns
											.getStarterId(), user, conn);
						}
						if (evalFlag) {
							availableTransition = transition;
							break;
						}
					}
					finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
					// If no condition holds, the activity is finished with no successor and no log
					// entry.
					if (availableTransition == null) {// all condition is false
						// for all out transition
					
						return;
					}
					if (availableTransition != null) {
						// Owners from the map replace members only when the map holds exactly one
						// entry.
						if(followingTidAndOwners!=null&&followingTidAndOwners.size()==1){
							members = (PotentialOwners) followingTidAndOwners.get(availableTransition.getId());
						}
						String toTID = availableTransition.getToTID();
						Activity newActivity = templateQueryStore.getActivityTempl(toTID,conn);
						List createdActInses = createNewActivityInses(3, newActivity,
										activityIns, processData, processIns,
										members, performersList, userId,
										availableTransition, null, 
										isAssignOldExecutor, null, user, conn, orgConn);
						Iterator iter1 = createdActInses.iterator();

						while (iter1.hasNext()) {
							ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter1
									.next();
							if (createdActIns != null) {
								if (processStore == null)
									processStore = ProcessInstanceDAO
											.getProcessInstanceStore();
								if (newActivity.getStartMode().getValue() == 1) {
									newRequest = this.getServiceRequest(user,
											members, performersList);
									newRequest
											.setInputParameter(
													"aiid",
													createdActIns.getAiid());
									newRequest
											.setInputParameter(
													"transitionTid",
													availableTransition
															.getTID());
									if (followingTidAndOwners != null
											&& followingTidAndOwners.size() > 0) {
										// For a current activity named 合并, the first map value is
										// sent as performers. With more than one entry, which
										// value comes first depends on the map's iteration order.
										// Other activities forward the whole map.
										if ("合并".equals(activity.getName())) {
											members = (PotentialOwners) (followingTidAndOwners
													.values().iterator().next());
											newRequest
													.setInputParameter(
															"performers",
															members);
										} else {
											newRequest
													.setInputParameter(
															"followingTidAndOwners",
															followingTidAndOwners);
										}
									}

									int actType = createdActIns
											.getActivityType().getValue();
									if (actType == 6)
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
									else
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);

									// followingTdid is forwarded only when the next activity is
									// named 并发 or 合并, so that its own transition step can apply
									// the caller's choice.
									if (("并发".equals(newActivity.getName()) || "合并"
											.equals(newActivity.getName()))
											&& followingTdid != null
											&& followingTdid.trim().length() > 0) {
										newRequest
												.setInputParameter(
														"followingTdid",
														followingTdid);
									}
									if (isAssignOldExecutor
											|| (newActivity.getActivityType().getValue() == 2 && availableTransition
													.isGoBack()&& availableTransition.isOriginalPF())) {
										newRequest
												.setInputParameter(
														"isAssignOldExecutor",
														"TRUE");
									}

					
									MDBMessageSender.send(newRequest);
								}
							}
						}
						return;
					}
					return;
				}
			} else if (join != null) {
				if (log.isDebugEnabled())
					log.debug(" current transition type is Join");

				// evaluate Condition
				List transitions = templateQueryStore.getTransitionTmplByFrom(
						activity.getPTID(), activity.getId(), conn);

				// The first transition with no condition, or with a true condition, sets toTID. If
				// none matches, toTID stays null while transition holds the last one examined.
				Transition transition = null;
				String toTID = null;
				Iterator iter3 = transitions.iterator();
				while (iter3.hasNext()) {
					transition = (Transition) iter3.next();
					boolean evalFlag = true;
					Condition condition = transition.getCondition();
					if (condition == null) {
						toTID = transition.getToTID();
						break;
					} else {
						Map nameMap = templateQueryStore
								.getProcessDataNameMap(activity.getPTID(), conn);
						evalFlag = ConditionHelper.evaluate(activityIns
								.getPiid(), activityIns.getAiid(), condition,
								processData, nameMap, processIns.getStarter(),
								activityIns.getStarterId(), user, conn);
					}
					if (evalFlag) {
						toTID = transition.getToTID();
						break;
					}

				}
				if (processStore == null) {
					processStore = ProcessInstanceDAO.getProcessInstanceStore();
				}
				finishActivityIns(activity, activityIns, processData, processIns, transitionDID,user, conn, orgConn);
				// Join type 1, logged as the AND join, creates the successor only when
				// isParallelJoined reports true for this parallel id. That parallel item is marked
				// joined before the successor is created.
				if (join.getType().getValue() == 1) {
					log.debug("current transition is join And Type");
					if (processStore.isParallelJoined(
							activityIns.getPiid(), activityIns
									.getParallelID(), conn)) {

						processStore.setParallelItemToJoined(activityIns
								.getPiid(), activityIns.getParallelID(), conn);

						Activity newActivity = templateQueryStore
								.getActivityTempl(toTID, conn);
						// Joins pass a null process instance, false for isAssignOldExecutor and no
						// original parallel id, whatever the caller supplied.
						List createdActInses = createNewActivityInses(
								1,
								newActivity, activityIns, processData, null,
								members, performersList, userId, transition,
								null, false, null, user, conn, orgConn);

						if (activityStore == null) {
							activityStore = ActivityInstanceDAO
									.getActivityInstanceStore();
						}

						Iterator iter = createdActInses.iterator();

						while (iter.hasNext()) {
							ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
									.next();
							if (createdActIns != null && newActivity.getStartMode().getValue() == 1) {
								newRequest = this.getServiceRequest(user,
										members, performersList);
								newRequest
										.setInputParameter(
												"aiid",
												createdActIns.getAiid());
								newRequest
										.setInputParameter(
												"transitionTid",
												transition.getTID());
								// This branch always uses the route queue, regardless of activity
								// type.
								newRequest
										.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
								if (followingTidAndOwners != null) {
									newRequest
											.setInputParameter(
													"followingTidAndOwners",
													followingTidAndOwners);
								}

								// The id is not forwarded when it equals the transition this join
								// has just taken.
								if (("并发".equals(newActivity.getName()) || "合并"
										.equals(newActivity.getName()))
										&& followingTdid != null
										&& followingTdid.trim().length() > 0
										&& !followingTdid.equals(transition
												.getId())) {
									newRequest
											.setInputParameter(
													"followingTdid",
													followingTdid);
								}
								MDBMessageSender.send(newRequest);
							}
						}
					}
				} else {
					// Other join types create the successor as soon as a transition was found,
					// without checking the parallel group.
					if (toTID != null && toTID.trim().length() > 0) {
						Activity newActivity = templateQueryStore
								.getActivityTempl(toTID, conn);
						List createdActInses = createNewActivityInses(
								1,
								newActivity, activityIns, processData, null,
								members, performersList, userId, transition,
								null, false, null, user, conn, orgConn);
						Iterator iter = createdActInses.iterator();
						while (iter.hasNext()) {
							ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
									.next();
							if (createdActIns != null && newActivity.getStartMode().getValue() == 1) {
								newRequest = this.getServiceRequest(user,
										members, performersList);
								newRequest
										.setInputParameter(
												"aiid",
												createdActIns.getAiid());
								newRequest
										.setInputParameter(
												"transitionTid",
												transition.getTID());
								if (followingTidAndOwners != null) {
									newRequest
											.setInputParameter(
													"followingTidAndOwners",
													followingTidAndOwners);

								}
								// Here a next activity named 条件 also receives followingTdid.
								if (("并发".equals(newActivity.getName())
										|| "条件".equals(newActivity.getName()) || "合并"
										.equals(newActivity.getName()))
										&& followingTdid != null
										&& followingTdid.trim().length() > 0) {
									newRequest
											.setInputParameter(
													"followingTdid",
													followingTdid);
								}
								if (createdActIns.getActivityType()
										.getValue() == 6)
									newRequest
											.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
								else
									newRequest
											.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);

					
								MDBMessageSender.send(newRequest);
							}

						}
					}
				}

				// Join type 2 also terminates every instance still running in this parallel group,
				// with code 4, and marks the group joined. The set is filled by
				// getRunningActInsInParallel.
				if (join != null
						&& join.getType().getValue() == 2) {
					List parallelIds = new ArrayList();
					parallelIds.add(activityIns.getParallelID());
					HashSet runningActs = new HashSet();
					processStore.getRunningActInsInParallel(activityIns
							.getPiid(), parallelIds, runningActs, conn);
					if (activityStore == null)
						activityStore = ActivityInstanceDAO
								.getActivityInstanceStore();
					if (runningActs.size() > 0)
						activityStore.terminateActivityInses(runningActs, null,
								4, 0L, conn);
					processStore.setParallelItemToJoined(
							activityIns.getPiid(), activityIns.getParallelID(),
							conn);
				}

				return;
			}
			if (log.isDebugEnabled())
				log.debug(" current transition type is Default");
			// same activity template or same activity instance.一条路到底
			Activity newActivity = null;
			Transition transition = null;
			// With followingAdid, the target is loaded by adid and no transition is used.
			// transitionTid is then not sent, and a type 2 target gets isAssignOldExecutor.
			if (followingAdid != null && followingAdid.trim().length() > 0) {
				

				newActivity = templateQueryStore.getActivityTempl(activity
						.getPTID(), followingAdid, conn);
				log.debug("the new activity of following adid"
						+ followingAdid + " is:" + newActivity.getName());

			} else {

				try {
					if (!isSetTransitionByUser) {
						List transitions = templateQueryStore
								.getTransitionTmplByFrom(activity.getPTID(),
										activity.getId(), conn);
						boolean evalFlag = true;

						Iterator iter2 = transitions.iterator();
						while (iter2.hasNext()) {
							Transition tran = (Transition) iter2.next();
							// An exception while checking one transition is printed and that
							// transition skipped, so the loop continues with the next one.
							try {
								if (tran.getCondition().getValue() == null) {

									transition = tran;
									break;
								} else {
									Map nameMap = templateQueryStore
											.getProcessDataNameMap(activity
													.getPTID(), conn);
									evalFlag = ConditionHelper.evaluate(
											activityIns.getPiid(),
											activityIns.getAiid(), tran
													.getCondition(),
											processData, nameMap,
											processIns.getStarter(),
											activityIns.getStarterId(),
											user, conn);
								}
								if (evalFlag) {
									transition = tran;
									break;
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}

						}
					} else {
						transition = templateQueryStore.getTransitionTmplById(
								activity.getPTID(), activity.getBDID(), followingTdid, conn);
						// For a start activity or a type 2 instance, the transition is looked up
						// again among this instance's outgoing transitions. A single transition is
						// taken whatever its id; otherwise the last one matching the requested id
						// wins.
						if(activity.isStart()||activityIns.getActivityType().getValue()==2){
							String tdid = transition.getId();
							transition = null;
							List transitions = templateQueryStore.getTransitionTmplByFrom(
									activityIns.getPtid(),activityIns.getAdid(), conn);
							if(transitions!=null&&transitions.size()==1){
								transition = (Transition)transitions.get(0);
							}else{
								Iterator iter = transitions.iterator();
								while(iter.hasNext()){
									Transition transition2 = (Transition)iter.next();
									if(tdid.equals(transition2.getId())){
										transition = transition2;
									}
								}
							}
						}
					}
					// Without a transition, or when the template is missing, the instance is still
					// finished and no successor is created.
					if (transition == null) {
						log
								.warn(new StringBuilder(
										" no following activity for current activity:")
										.append(activity.getATID()).toString());
				
						finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
						return;
					}
				} catch (TemplateNotExist ee) {
					log
							.warn(new StringBuilder(
									" no following activity for current activity:")
									.append(activity.getATID()).toString());

					finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
					return;
				}
			
				String toTID = transition.getToTID();
			
				newActivity = templateQueryStore.getActivityTempl(toTID, conn);
			}
			// The current instance is always finished before its successor is created.
			finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
			List createdActInses = createNewActivityInses(3,
							newActivity, activityIns, processData,
							processIns, members, performersList, userId,
							transition, null, isAssignOldExecutor, null, user, conn, orgConn);
		
			if (processStore == null)
				processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
			Iterator iter = createdActInses.iterator();
			while (iter.hasNext()) {
				ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
						.next();
				if (createdActIns != null && newActivity.getStartMode().getValue() == 1) {
					newRequest = this.getServiceRequest(user, members,
							performersList);
					
					// Type 1 goes to the route queue and types 6, 2 and 3 to the auto queue. Any
					// other type keeps the queue set by getServiceRequest.
					if (createdActIns.getActivityType().getValue() == 1)
						newRequest
								.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);

					if (createdActIns.getActivityType()
							.getValue() == 6
							|| createdActIns.getActivityType().getValue() == 2
							|| createdActIns.getActivityType().getValue() == 3) { 
						newRequest
								.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
					}
					newRequest
							.setInputParameter(
									"aiid",
									createdActIns.getAiid());
					if(transition!=null){
					newRequest
					.setInputParameter(
							"transitionTid",
							transition.getTID());
					}
					if (isAssignOldExecutor
							|| (newActivity.getActivityType().getValue() == 2 && (transition == null ||
									(transition.isGoBack()&& transition.isOriginalPF())))) {
						newRequest
								.setInputParameter(
										"isAssignOldExecutor",
										"TRUE");
					}
					// followingTdid is forwarded to end, start, type 2, 并发 and 合并 targets only.
					boolean endFlag = (newActivity.isEnd() || newActivity
							.isStart()
							|| newActivity.getActivityType().getValue() == 2
							|| "并发".equals(newActivity.getName()) || "合并"
							.equals(newActivity.getName()) || newActivity
							.getActivityType().getValue() == 2);
					if (endFlag && followingTdid != null
							&& followingTdid.trim().length() > 0) {
						newRequest
								.setInputParameter(
										"followingTdid",
										followingTdid);
					}
				
					MDBMessageSender.send(newRequest);
				}

			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			log.fatal(" transit activity instance error", e);
			throw new MFServiceException(e);
		}
	}
}
