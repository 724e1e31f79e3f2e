package com.gallarel.engine.service.processtmpl;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicAvailableTransition;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.helper.AssignmentHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import form.MFORMCONTEXT;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean that lists transitions a user can take from a process template or activity, and
 * returns them as BasicAvailableTransition objects under a named result key. Every method answers
 * 404 for missing ids, 512 when a template is not found, and 412 for any other exception.
 */
public class ProcessTmplMgrBean extends MFServiceBean {
	/**
	 * Lists the outgoing transitions of activity adid in template ptid. piid is used only when the
	 * activity's task creation type is 3. All three ids must be non-blank.
	 */
	private ServiceResponse getAllTransitions(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get all transitions of a activity ");
		}
		try {
			// input data
			String adid = request.getInputParameterStr("adid");
			String piid = request.getInputParameterStr("piid");
			String ptid = request.getInputParameterStr("ptid");
			log
					.debug("parameters:adid" + adid + ",piid:" + piid + ",ptid:"
							+ ptid);
			if (adid == null || adid.trim().length() == 0) {
				log.error(" missing or invalid activity template id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			if (ptid == null || ptid.trim().length() == 0) {
				log.error(" missing or invalid process template id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			// create response
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				// find activity by id
				List transitions = new ArrayList();
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				Activity activity = templateQueryStore.getActivityTempl(ptid,
						adid, conn);
				int actAssignType = activity.getTaskCreationType().getValue();
				// For task creation type 3, the template's transitions are not read. Instead, the
				// method builds at most one transition that leads back to the same activity, taken
				// from the owners stored on the process instance.
				if (actAssignType != 3) {

					List toTransitions = templateQueryStore
							.getTransitionTmplByFrom(ptid, adid, conn);

					Transition transition;
					BasicAvailableTransition availableTransition;
					Activity toActivity;

					for (Iterator iter = toTransitions.iterator(); iter
							.hasNext();) {
						transition = (Transition) iter.next();

						availableTransition = new BasicAvailableTransition();

						String transitionName = transition.getName();

						availableTransition.setName(transitionName);

						availableTransition.setTdid(transition.getId());
						availableTransition.setTtid(transition.getTID());
						availableTransition.setToActTID(transition.getToTID());

						availableTransition.setToActDID(transition.getToDID());
						availableTransition.setRouteType(transition
								.getRouteType());
						availableTransition.setForceType(transition
								.getForceType());
						availableTransition.setDesc(transition.getDescription());

						toActivity = templateQueryStore.getActivityTempl(
								transition.getToTID(), conn);

						if (toActivity.getAssignWorkers() != null) {
							availableTransition
									.setSelectPotentialOwners(toActivity
											.getUserDefinedFlag());
						}
						int taskCreationType = toActivity
								.getTaskCreationType().getValue();
						if (taskCreationType == 3) {
							availableTransition.setMultiSequence(true);
						}

						// This must stay after the getAssignWorkers check above so that it
						// overrides the target's user-defined flag for go-back transitions to the
						// original participant.
						if (transition.isGoBack()
								&& transition.isOriginalPF()) {
							availableTransition
									.setSelectPotentialOwners(false);
						}

						if (toActivity.getTaskCreationType() != null) {
							int assignType = toActivity.getTaskCreationType()
									.getValue();
							// Flags are only ever set to true and never cleared. Type 3 therefore
							// sets both multiSequence and multiPotentialOwners.
							if (assignType == 4
									|| assignType == 3) {
								availableTransition
										.setMultiPotentialOwners(true);
							}
						}

						if (toActivity.getAssignWorkers() != null
								&& toActivity.getTaskCreationType() != null) {
							int assignType = toActivity.getTaskCreationType()
									.getValue();
							if (assignType == 7) {
								availableTransition.setAssignedToAll(true);
							}
						}

						// An unnamed transition is labelled with its target activity's name.
						if (availableTransition.getName() == null
								|| availableTransition.getName().length() == 0) {
							availableTransition.setName(toActivity.getName());
						}

						transitions.add(availableTransition);

					}
				} else {
					// Per-activity variable name. For example, adid "A1" reads the variable
					// "m_owners_A1".
					String variableName = "m_owners_" + adid;

					ProcessInstanceStore processStore = ProcessInstanceDAO
							.getProcessInstanceStore();
					String allUserIds = (String) processStore
							.getProcessInsVariable(piid, variableName, conn);

					if (!CommonUtil.isNullOrEmpty(allUserIds)) {
						StringTokenizer stringtokenizer = new StringTokenizer(
								allUserIds);

						String nextUserId = "";

						if (stringtokenizer.hasMoreTokens()) {
							// Switches the delimiter to ';' and takes the first non-empty entry.
							// For example, "u1;u2" gives "u1". A null or empty variable leaves the
							// list empty, which still returns 200.
							nextUserId = stringtokenizer.nextToken(";");
						}
						if (!CommonUtil.isNullOrEmpty(nextUserId)) {
							BasicAvailableTransition availableTransition = new BasicAvailableTransition();

							// The fixed tdid and ttid literals mark this entry as synthetic, since
							// no template transition exists. The target is the current activity
							// itself, so toActTID is its ATID and toActDID is adid.
							String transitionName = "完成";
							availableTransition.setName(transitionName);
							availableTransition.setTdid("matrix_tdid");
							availableTransition.setTtid("matrix_ttid");
							availableTransition.setToActTID(activity.getATID());
							availableTransition.setToActDID(adid);

							// Owner selection follows the current activity here, not a target
							// activity.
							if (activity.getAssignWorkers() != null) {
								availableTransition
										.setSelectPotentialOwners(activity
												.getUserDefinedFlag());
							}
							availableTransition.setMultiPotentialOwners(false);

							availableTransition.setAssignedToAll(false);

							transitions.add(availableTransition);
						}
					}
				}
				response.setReturnData("Transitions", transitions);
			} catch (TemplateNotExist te) {
				log.fatal("Unable to get all transitions of a activity", te);
				return new ServiceResponse(512, MFMessage
						.getInstance().get("ProcessTmpl.TemplateNotExist"), te);
			} finally {
				try {
					// When the connection is obtained per request, the request owns it, so it is
					// left open here. Otherwise it is closed even after an early 512 return.
					if (!EngineUtil.isGetConnByRequest()) {
						if (conn != null)
							conn.close();
					}
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);

				}
			}
			return response;
		} catch (Exception e) {
			log.error("get all transitions error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * retrieve all start transitions of a process template
	 * 
	 * @param request
	 *            The request object
	 * @return ServiceResponse
	 */
	private ServiceResponse getAllStartTransitions(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get all start transitions ");
		}
		try {
			// input data
			String pdid = request.getInputParameterStr("pdid");
			if (pdid == null || pdid.trim().length() == 0) {
				log.error(" missing or invalid process definition id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			// create response
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				// Always uses the latest template version for pdid.
				WorkflowProcess process = templateQueryStore
						.getLatestProcessTempl(pdid, conn);
				String ptid = process.getPTID();

				String startActDID = null;
				// Templates with an explicit start node are listed from that node. Otherwise they
				// are listed from the initial activity.
				if (process.isIncludeStartNode()) {
					startActDID = process.getStartActivityDID();
				} else {
					startActDID = process.getInitialActivityDID();
				}

				List availableTransitions = new ArrayList();
				Transition transition;

				List toTransitions = templateQueryStore
						.getTransitionTmplByFrom(ptid, startActDID, conn);

				BasicAvailableTransition availableTransition;
				Activity toActivity;

				for (Iterator iter = toTransitions.iterator(); iter.hasNext();) {
					transition = (Transition) iter.next();

					availableTransition = new BasicAvailableTransition();

					String transitionName = transition.getName();
					availableTransition.setTdid(transition.getId());
					availableTransition.setName(transitionName);
					availableTransition.setTtid(transition.getTID());
					availableTransition.setToActTID(transition.getToTID());
					availableTransition.setToActDID(transition.getToDID());
					availableTransition.setRouteType(transition.getRouteType());
					availableTransition.setForceType(transition.getForceType());
					availableTransition.setDesc(transition.getDescription());

					toActivity = templateQueryStore.getActivityTempl(transition
							.getToTID(), conn);

					if (toActivity.getAssignWorkers() != null) {
						availableTransition
								.setSelectPotentialOwners(toActivity
										.getUserDefinedFlag());
					}

					int taskCreationType = toActivity.getTaskCreationType()
							.getValue();
					
					if (taskCreationType == 3) {
						availableTransition.setMultiSequence(true);
					}
					if (transition.isGoBack() && transition.isOriginalPF()) {
						availableTransition.setSelectPotentialOwners(false);					
					}
					if (toActivity.getTaskCreationType() != null) {
						int assignType = toActivity.getTaskCreationType()
								.getValue();
						if (assignType == 4
								|| assignType == 3) {
							availableTransition
									.setMultiPotentialOwners(true);
						}
					}

					if (toActivity.getAssignWorkers() != null
							&& toActivity.getTaskCreationType() != null) {
						int assignType = toActivity.getTaskCreationType()
								.getValue();
						if (assignType == 7) {
							availableTransition.setAssignedToAll(true);
						}
					}

					if (availableTransition.getName() == null
							|| availableTransition.getName().length() == 0) {
						availableTransition.setName(toActivity.getName());
					}

					availableTransitions.add(availableTransition);
				}

				response.setReturnData("Transitions", availableTransitions);
			} catch (TemplateNotExist te) {
				log.fatal("Unable to get all start transitions by template id",
						te);
				return new ServiceResponse(512, MFMessage
						.getInstance().get("ProcessTmpl.TemplateNotExist"), te);
			} finally {
				try {
					if (!EngineUtil.isGetConnByRequest()) {
						if (conn != null)
							conn.close();
					}
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}

			return response;
		} catch (Exception e) {
			log.error("get all start transitions error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * retrieve all available next transitions of a process template
	 * 
	 * @param request
	 *            The request object
	 * @return ServiceResponse
	 */
	private ServiceResponse getAvailableStartTransitions(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get available start transitions ");
		}
		try {
			// input data
			String pdid = request.getInputParameterStr("pdid");
			String adid = request.getInputParameterStr("adid");
			if (pdid == null || pdid.trim().length() == 0) {
				log.error(" missing or invalid process def id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			// create response
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = this.getConnection();
				ProcessDataVO processData = null;
				if (request.getInputParameterObj("ProcessInsData") != null) {
					processData = (ProcessDataVO) request
							.getInputParameterObj("ProcessInsData");
					log
							.debug("process data is not null, the value is:"
									+ processData);
				} else {
					log.debug("the input process data is null");
				}

				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				// Without ProcessInsData, conditions are evaluated against an empty data structure
				// built from the latest template's definition.
				if (processData == null) {
					processData = new ProcessDataVO();
					WorkflowProcess process = templateQueryStore
							.getLatestProcessTempl(pdid, conn);
					templateQueryStore.getProcessDataStruct(process
							.getPackageTID(), process.getPTID(), processData,
							conn);
				}
				WorkflowProcess process = templateQueryStore
						.getLatestProcessTempl(pdid, conn);

				String ptid = process.getPTID();

				MFUser user = request.getWFUser();
				String startActDID = null;
				if (adid != null && adid.trim().length() > 0) {
					startActDID = adid;
				} else {
					if (process.isIncludeStartNode()) {
						startActDID = process.getStartActivityDID();
					} else {
						startActDID = process.getInitialActivityDID();
					}
				}

				List availableTransitions = new ArrayList();
				List toTransitions = templateQueryStore
						.getTransitionTmplByFrom(ptid, startActDID, conn);

				Map nameMap = templateQueryStore.getProcessDataNameMap(ptid,
						conn);
				// Prefilters by condition and may replace the list with the transitions that leave
				// a routing node.
				toTransitions = iterateToTransitions(ptid, toTransitions,
						processData, user.getUserId(), nameMap, user, conn);
				for (Iterator iter = toTransitions.iterator(); iter.hasNext();) {
					Transition transition = (Transition) iter.next();
					BasicAvailableTransition availableTransition = new BasicAvailableTransition();

					String transitionName = transition.getName();
					availableTransition.setTdid(transition.getId());
					availableTransition.setName(transitionName);
					availableTransition.setTtid(transition.getTID());
					availableTransition.setToActTID(transition.getToTID());
					availableTransition.setToActDID(transition.getToDID());
					availableTransition.setRouteType(transition.getRouteType());
					availableTransition.setForceType(transition.getForceType());
					availableTransition.setDesc(transition.getDescription());

					// check if the condition is satisfied
					boolean evalFlag = true;
					Condition condition = transition.getCondition();

					if (processData != null) {
						// This second evaluation passes null where iterateToTransitions passes the
						// request's fromUserId.
						evalFlag = ConditionHelper.evaluate(null, null,
								condition, processData, nameMap, user
										.getUserId(), null, user, conn);
					}

					if (!evalFlag) {
						continue;
					}

					// Transitions with a blank target TID are dropped from the result.
					if (!CommonUtil.isNullOrEmpty(transition.getToTID())) {
						Activity toActivity = templateQueryStore
								.getActivityTempl(transition.getToTID(), conn);

						// Activity type 2 is treated as a block. The entry is retargeted to what
						// follows the block's initial activity. When several transitions leave it,
						// the last one wins.
						if (toActivity.getActivityType().getValue() == 2) {
							// block activity: follow the transitions of its initial activity
							BlockActivity blockActivity = toActivity
									.getBlockActivity();
							String startAtid = blockActivity
									.getInitialActivityTID();
							Activity initialActivity = templateQueryStore
									.getActivityTempl(startAtid, conn);

							List transitions = templateQueryStore
									.getTransitionTmplByFrom(ptid,
											initialActivity.getId(), conn);

							for (Iterator iter2 = transitions.iterator(); iter2
									.hasNext();) {
								Transition transition2 = (Transition) iter2
										.next();
								availableTransition.setToActTID(transition2
										.getToTID());
								availableTransition.setToActDID(transition2
										.getToDID());
								toActivity = templateQueryStore
										.getActivityTempl(
												transition2.getToTID(), conn);
							}

						}

						// An end activity inside a block, which has its BTID set, is resolved
						// through the block's own outgoing transitions. Only the one whose id
						// equals this transition's id retargets the entry.
						if (toActivity.isEnd()
								&& toActivity.getBTID() != null
								&& toActivity.getBTID().trim().length() > 0) {
							String btid = toActivity.getBTID();
							Activity blockActivity = templateQueryStore
									.getActivityTempl(btid, conn);

							List transitions = templateQueryStore
									.getTransitionTmplByFrom(ptid,
											blockActivity.getId(), conn);
							for (Iterator iter2 = transitions.iterator(); iter2
									.hasNext();) {
								Transition transition2 = (Transition) iter2
										.next();
								if (transition2.getId().equals(
										transition.getId())) {
									availableTransition.setToActTID(transition2
											.getToTID());
									availableTransition.setToActDID(transition2
											.getToDID());
									toActivity = templateQueryStore
											.getActivityTempl(
													transition2.getToTID(),
													conn);
								}
							}
						}

						if (toActivity.getAssignWorkers() != null) {
							availableTransition
									.setSelectPotentialOwners(toActivity
											.getUserDefinedFlag());
						}

						int taskCreationType = toActivity
								.getTaskCreationType().getValue();
						if (taskCreationType == 3) {
							availableTransition.setMultiSequence(true);
						}
						
						if (transition.isGoBack()
								&& transition.isOriginalPF()) {
							availableTransition
									.setSelectPotentialOwners(false);
						}

						if (toActivity.getTaskCreationType() != null) {
							int assignType = toActivity.getTaskCreationType()
									.getValue();
							if (assignType == 4
									|| assignType == 3) {
								availableTransition
										.setMultiPotentialOwners(true);
							}
						}

						if (toActivity.getAssignWorkers() != null
								&& toActivity.getTaskCreationType() != null) {
							int assignType = toActivity.getTaskCreationType()
									.getValue();
							if (assignType == 7) {
								availableTransition.setAssignedToAll(true);
							}
						}
						// This is a second source for assignedToAll, independent of type 7. It can
						// only add the flag.
						if (AssignmentHelper.isAssignToAll(toActivity)) {
							availableTransition.setAssignedToAll(true);
						}

						if (availableTransition.getName() == null
								|| availableTransition.getName().length() == 0) {
							availableTransition
									.setName(toActivity.getName());
						}

						availableTransitions.add(availableTransition);
					}
				}

				response
						.setReturnData("AvailableTransitions",
								availableTransitions);
			} catch (TemplateNotExist te) {
				log.fatal("Unable to get available transitions by template id",
						te);
				TraceHelper.logErrorWithStackTrace(log, te);
				return new ServiceResponse(512, MFMessage
						.getInstance().get("ProcessTmpl.TemplateNotExist"), te);
			} finally {
				try {
					if (!EngineUtil.isGetConnByRequest()) {
						if (conn != null)
							conn.close();
					}
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}

			return response;
		} catch (Exception e) {
			log.error("get available start transitions error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * Keeps the transitions whose condition holds for startId, which is passed as the user id. If
	 * exactly one passes and it leads to a type-1 activity named "条件", "并发" or "合并", the method
	 * recurses into that activity's outgoing transitions and returns the result. If zero pass, or
	 * two or more pass, it returns only the passing transitions.
	 */
	private List iterateToTransitions(String ptid, List toTransitions,
			ProcessDataVO processData, String startId, Map nameMap, MFUser user,
			Connection conn) throws MFFoundationException, TemplateNotExist {

		TemplateMemoryStore templateQueryStore = TemplateDAO
				.getTemplateQueryStore();
		List availableTrans = new ArrayList();

		// 先获取在条件为真时的transition
		for (Iterator iter = toTransitions.iterator(); iter.hasNext();) {
			Transition transition2 = (Transition) iter.next();
			boolean evalFlag = true;
			Condition condition = transition2.getCondition();
			if (processData != null) {
				// fromUserId comes from the current form request context. It may be absent.
				String fromUserId = (String) MFORMCONTEXT
						.getRequestAttribute("fromUserId");
				evalFlag = ConditionHelper.evaluate(null, null, condition,
						processData, nameMap, startId, fromUserId, user, conn);
			}
			if (evalFlag) {
				availableTrans.add(transition2);
			}
		}
		// Routing nodes are only followed when a single transition passes. With several
		// candidates, the caller sees them as they are.
		if (availableTrans.size() == 1) {
			Transition transition = (Transition) availableTrans.get(0);

			Activity toActivity = templateQueryStore.getActivityTempl(
					transition.getToTID(), conn);
			if (toActivity.getActivityType().getValue() == 1) {
				if ("条件".equals(toActivity.getName())
						|| "并发".equals(toActivity.getName())
						|| "合并".equals(toActivity.getName())) {
					// 表明是条件,查找条件节点的transition列表
					toTransitions = templateQueryStore
							.getTransitionTmplByFrom(ptid, toActivity.getId(),
									conn);
					// 递归
					availableTrans = iterateToTransitions(ptid, toTransitions,
							processData, startId, nameMap, user, conn);
					toTransitions = availableTrans;
				}
			}
		} else {
			toTransitions = availableTrans;
		}
		return toTransitions;
	}

	/**
	 * The logger is shared under a fixed name, not this class's name.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
}
