package com.gallarel.engine.service.processins;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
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
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessInsMgrBean extends MFServiceBean {
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private Timestamp caculateExpectedTime(DeadLineInfo deadLineInfo,
			ProcessData processData) {
		Timestamp expectedTime = null;
		Timestamp curTime = new Timestamp(System.currentTimeMillis());

		if ((deadLineInfo != null) && (deadLineInfo.getIsSetDeadLine())) {
			int valueType = deadLineInfo.getValueType().getValue();
			int unitType = deadLineInfo.getUnitType().getValue();
			String durationValue = deadLineInfo.getDurationValue();
			// days counted against a calendar
			if ((unitType == 1)
					&& deadLineInfo.getIsSetCalendar()) {
				// With valueType 2 the duration goes through translateSingleVariable against the
				// process data before it is parsed.
				if (valueType == 2)
					durationValue = EngineUtil.translateSingleVariable(
							durationValue, (DataStruct) processData);

				// new Integer throws NumberFormatException for a non-integer duration, and nothing
				// here catches it.
				expectedTime = CalendarHelper.getDayByCalendarAndLength(
						deadLineInfo.getCalendarId(), curTime, new Integer(
								durationValue));

			} else {
				// convert the duration to minutes
				String time = deadLineInfo.getDurationValue();
				// A duration that will not parse as a long is swallowed here and leaves minutes at
				// 0, so the deadline is computed from a zero length.
				long minutes = 0;
				try {
					minutes = new Long(time).longValue();
					// Days become minutes by 1440 and hours by 60, e.g. 2 days gives 2880 and 3
					// hours gives 180; any other unit type keeps the number as given.
					if (unitType == 1)
						minutes = minutes * 1440L;
					else if (unitType == 2)
						minutes = minutes * 60L;
				} catch (Exception ee) {
					if (log.isDebugEnabled())
						ee.printStackTrace();
				}
				if (deadLineInfo.getIsSetCalendar()) {
					expectedTime = CalendarHelper.getTimeByCalendarAndLength(
							deadLineInfo.getCalendarId(), curTime, minutes);
				} else {
					expectedTime = CalendarHelper.getSystemTimeByLength(
							curTime, minutes);
				}
			}
		}
		// Null when deadLineInfo is null or no deadline is set.
		return expectedTime;
	}

	private String createStartNode(WorkflowProcess process,
			ProcessInstanceVO createdProcess, DataStruct newProcessData,
			MFUser user, Activity activity, ActivityInstanceVO preActivityIns,
			Connection conn) throws Exception {
		TemplateMemoryStore templateQueryStore = (TemplateMemoryStore) TemplateDAO
				.getTemplateQueryStore();
		ActivityInstanceStore activityStore = (ActivityInstanceStore) ActivityInstanceDAO
				.getActivityInstanceStore();

		try {
			List transitions = templateQueryStore.getTransitionTmplByFrom(
					activity.getPTID(), activity.getId(), conn);

			if ((transitions == null) || (transitions.size() == 0)) {
				throw new Exception(
						"Invalid Type, the first node must be link to the start node directly");
			} else {
				// Only the first outgoing transition of the start activity is read; any others are
				// ignored.
				Transition transition = (Transition) transitions.get(0);
				if (transition == null) {
					throw new Exception(
							"Invalid Type, the first node must be link to the start node directly");
				} else {
					String toTID = transition.getToTID();
					templateQueryStore.getActivityTempl(toTID, conn);

					Timestamp curTime = new Timestamp(System
							.currentTimeMillis());
					ActivityInstanceVO activityIns = new ActivityInstanceVO();
					activityIns.setActivityName(activity.getName());
					activityIns.setActivityType(activity.getActivityType()
							.getValue());
					activityIns.setAtid(activity.getATID());

					activityIns
							.setInsideType(1);

					activityIns
							.setActivityType(1);
					String desc = EngineUtil.translateVariables(activity
							.getDescription(), newProcessData);
					activityIns.setDesc(desc);
					activityIns.setLastModifieddate(curTime);
					activityIns.setPiid(createdProcess.getPiid());
					activityIns.setPriority(activity.getPriority());
					activityIns.setProcessName(process.getName());
					activityIns.setPtid(process.getPTID());
					activityIns.setStartedDate(curTime);
					activityIns.setStarterId(user.getUserId());
					activityIns.setLastModifieddate(curTime);
					activityIns
							.setStatus(1);
					activityIns
							.setStartMode(1);
					activityIns
							.setFinishMode(1);
					activityIns.setExecutorId(user.getUserId());
					// getActInsExs writes into preActivityIns's own ExAttributes object and
					// returns it, so the start-node instance and preActivityIns share one
					// ExAttributes object.
					ExAttributes actExAttributes = this.getActInsExs(
							preActivityIns, activity, newProcessData);
					activityIns.setExAttributes(actExAttributes);
					ActivityInstanceVO createdActivityIns = (ActivityInstanceVO) activityStore
							.createActivityIns(activityIns, conn);

					// create candidate tasks for performer(user)
					Set availableUsers = new HashSet();
					// The only candidate is the starting user, so the start-node task goes to that
					// user alone.
					availableUsers.add(user.getUserId());
					TaskStore workItemStore = TaskDAO.getTaskStore();
					workItemStore.createTasksOfActivity(createdActivityIns,
							curTime, null, null, AssignType.ASSIGNED,
							3, availableUsers,
							conn);

					// The caller posts this aiid to the transition queue in place of the start
					// activity's own.
					return createdActivityIns.getAiid();
				}
			}
		} catch (Exception ee) {
			// Every failure inside the try, including store errors and those thrown just above,
			// comes out as this one message.
			throw new Exception(
					"Invalid Type, the first node must be link to the start node directly");
		}
	}

	/**
	 * Fills the eight extended attributes A to H from the activity template; actIns must be
	 * non-null and carry an ExAttributesVO.
	 */
	private ExAttributes getActInsExs(ActivityInstanceVO actIns,
			Activity activity, DataStruct processData) throws MFException {

		ExAttributesEle attrEle = activity.getExAttributesEle();
		String exAValue = getExValue(attrEle.getExAttrADefaultValue(), attrEle
				.getExAttrAMapping(), processData);
		String exBValue = getExValue(attrEle.getExAttrBDefaultValue(), attrEle
				.getExAttrBMapping(), processData);
		String exCValue = getExValue(attrEle.getExAttrCDefaultValue(), attrEle
				.getExAttrCMapping(), processData);
		String exDValue = getExValue(attrEle.getExAttrDDefaultValue(), attrEle
				.getExAttrDMapping(), processData);
		String exEValue = getExValue(attrEle.getExAttrEDefaultValue(), attrEle
				.getExAttrEMapping(), processData);
		String exFValue = getExValue(attrEle.getExAttrFDefaultValue(), attrEle
				.getExAttrFMapping(), processData);
		String exGValue = getExValue(attrEle.getExAttrGDefaultValue(), attrEle
				.getExAttrGMapping(), processData);
		String exHValue = getExValue(attrEle.getExAttrHDefaultValue(), attrEle
				.getExAttrHMapping(), processData);

		ExAttributesVO exAttrs = (ExAttributesVO) actIns.getExAttributes();
		exAttrs.setExAttributeA(exAValue);
		exAttrs.setExAttributeB(exBValue);
		exAttrs.setExAttributeC(exCValue);
		exAttrs.setExAttributeD(exDValue);
		exAttrs.setExAttributeE(exEValue);
		exAttrs.setExAttributeF(exFValue);
		exAttrs.setExAttributeG(exGValue);
		exAttrs.setExAttributeH(exHValue);

		return exAttrs;
	}

	private String getExValue(String exValue, String mappingName,
			DataStruct processData) throws MFException {
		// A non-blank default is returned untouched, untrimmed; the mapped process variable is
		// read only when the default is blank.
		if ((exValue == null) || (exValue.trim().length() == 0)) {
			String key = mappingName;
			if (mappingName != null
					&& processData.getMemberNames().contains(key)) {

				int curType = processData.getType(key);
				switch (curType) {
				case 1: // string
					exValue = processData.getString(key);
					break;
				case 2: // double
					exValue = new StringBuilder().append(
							processData.getDouble(key)).toString();
					break;
				case 3: // int

					exValue = new StringBuilder().append(
							processData.getInt(key)).toString();
					break;
				case 4: // long
					exValue = new StringBuilder().append(
							processData.getLong(key)).toString();
					break;
				case 5: // date
					exValue = new StringBuilder().append(
							processData.getDate(key)).toString();
					break;
				case 6: // flag stored as int
					int flagValue = processData.getInt(key);
					// Only the value 1 reads as TRUE; any other int gives FALSE.
					exValue = flagValue == 1 ? "TRUE" : "FALSE";
					break;
				default:
					throw new MFFoundationException(
							"This type isn't supported!");
				}
			} else {
				// A null mapping or a name not in the process data gives an empty string, not
				// null.
				exValue = "";
			}
		}
		return exValue;
	}

	/**
	 * Reverse of getExValue: each string default is parsed by the container's declared type for
	 * its key.
	 */
	public void setDefaultValues(DataStruct inputContainer, HashMap inDefaultValues)
			throws NumberFormatException, MFException {
		Iterator iter1 = (inDefaultValues).keySet().iterator();
		while (iter1.hasNext()) {
			String inputkey = (String) iter1.next();
			String value = (String) inDefaultValues.get(inputkey);
			switch (inputContainer.getType(inputkey)) {
			case 1:
				inputContainer.setString(inputkey, value);
				break;
			case 2:
				// A parse failure stops the loop, so keys already visited keep their new values.
				inputContainer.setDouble(inputkey, Double.parseDouble(value));
				break;
			case 3:
				inputContainer.setInt(inputkey, Integer.parseInt(value));
				break;
			case 4:
				inputContainer.setLong(inputkey, Long.parseLong(value));
				break;
			case 5:
				// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.f...] and throws
				// IllegalArgumentException otherwise.
				inputContainer.setDate(inputkey, Timestamp.valueOf(value));
				break;
			case 6:
				// "TRUE" in any case gives 1; every other text, and null, gives 0.
				inputContainer.setInt(inputkey, "TRUE".equalsIgnoreCase(value) ? 1
						: 0);
				break;
			default:
				throw new MFFoundationException("This type isn't supported!");
			}
		}

	}

	// execute timeout policy of process instance
	private ServiceResponse exeTimeOutPolicy(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" execute process instance timeout policy");
		}

		String piid = request.getInputParameterStr("piid");

		if (piid == null || piid.trim().length() == 0) {
			log.error(" missing or invalid process instance id");
			return new ServiceResponse(
					404,
					MFMessage.getInstance().get(
							"ProcessIns.InvalidProcessInsId"));
		} else {
			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				try {
					conn = this.getConnection();

					ProcessInstanceStore processStore = (ProcessInstanceStore) ProcessInstanceDAO
							.getProcessInstanceStore();
					ProcessInstanceVO processInstance = (ProcessInstanceVO) processStore
							.getProcessInsByIdForQuery(piid, conn);

					// An empty BasicMFUser is the acting user for the terminate request.
					MFUser user = new BasicMFUser();

					TemplateMemoryStore templateQueryStore = (TemplateMemoryStore) TemplateDAO
							.getTemplateQueryStore();
					WorkflowProcess process = (WorkflowProcess) templateQueryStore
							.getProcessTempl(processInstance.getPtid(), conn);

					DeadLineInfo deadLineInfo = process.getDeadLineInfo();
					// With no deadline info or no timeout policy nothing changes and the response
					// stays 200.
					if (deadLineInfo != null) {

						TimeOutPolicy timeOutPolicy = deadLineInfo
								.getTimeoutPolicy();
						if (timeOutPolicy != null) {

							int value = timeOutPolicy.getValue();
							if (value == TimeOutPolicy._TERMINATE_TYPE) {
								// terminate
								ServiceRequest context = new ServiceRequest();
								context.setSessionId(request.getSessionId());
								context.setModule("ProcessIns");
								context.setService("TerminateProcessIns");
								context.setInputParameter("piid", piid);
								context.setWFUser(user);
								// Termination runs as a separate ProcessIns service call, not on
								// this connection.
								context.send();
							}

							else if (value == TimeOutPolicy._COMPLETE_TYPE) {
								// complete
								Timestamp curTime = new Timestamp(System
										.currentTimeMillis());
								// The instance is completed before its unfinished tasks are
								// removed, both on the same connection.
								processStore.completeProcessIns(piid, curTime,
										3, 0.0,
										true, conn);

								TaskStore taskStore = TaskDAO.getTaskStore();
								taskStore.deleteUnCompletedTasksOfProcIns(piid,
										conn);

							}

							else if (value == TimeOutPolicy._UPGRADEPRIORITY_TYPE) {
								// upgrade priority, priority = priority + 1
								Timestamp curTime = new Timestamp(System
										.currentTimeMillis());
								// Priority goes up by one per timeout, e.g. 3 becomes 4.
								int newPriority = processInstance.getPriority() + 1;
								processStore.updatePriority(piid, null, curTime,
										newPriority, conn);
							}
						}
					}

				} catch (Exception e) {
					log.error("start process instance with potential owners error", e);
					TraceHelper.logErrorWithStackTrace(log, e);
					response = new ServiceResponse(
							412, MFMessage
									.getInstance().get(
											"Common.InternalError"), e);

				}
			} finally {
				// When the connection comes with the request, closing it is left to the request.
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
	}

	// start process instance by ins id user has permission with performers
	private ServiceResponse startProcessInsWithPerformers(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" start process instance of current by ins id user has permission with performers");
		}
		try {
			MFUser user = request.getWFUser();
			String piid = request.getInputParameterStr("piid");
			// A blank piid is answered with 404 before any connection is opened.
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(
						404,
						MFMessage
								.getInstance()
								.get(
										"ProcessTmpl.InvalidParentProcessInsId"));
			}

			Object membersObj = request.getInputParameterObj("ActivityACEMembers");

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();

				ProcessInstanceStore processStore = (ProcessInstanceStore) ProcessInstanceDAO
						.getProcessInstanceStore();
				ProcessInstanceVO processInstance = (ProcessInstanceVO) processStore
						.getProcessInsByIdForQuery(piid, conn);

				TemplateMemoryStore templateQueryStore = (TemplateMemoryStore) TemplateDAO
						.getTemplateQueryStore();
				WorkflowProcess process = (WorkflowProcess) templateQueryStore
						.getProcessTempl(processInstance.getPtid(), conn);

				Timestamp expectedTime = null;
				Timestamp curTime = new Timestamp(System.currentTimeMillis());

				// initialize all process and activity data of process instance
				ProcessData processInsData = processStore
						.getProcessInsData(piid, conn);

				// start process instance: update process instance status,
				// started_date, deadline and start user
				DeadLineInfo deadLineInfo = process.getDeadLineInfo();
				if (deadLineInfo != null
						&& deadLineInfo.getIsSetDeadLine() == true) { // need to set deadline

					expectedTime = DeadLineHelper.caculateExpectedTime(
							deadLineInfo, (DataStruct) processInsData);
				}

				// The instance is started before escalations, notifications and the timeout
				// trigger are set up for it.
				processStore.startProcessIns(piid, user.getUserId(), curTime,
						expectedTime,
						2, conn);

				// initialize escalation actions of process instance
				EscalationActionHelper.initProcessEscalationActions(process,
						processInstance, (DataStruct) processInsData);

				// initialize notifications of process instance
				NotifyHelper.initProcessNotifys(process, processInstance,
						(DataStruct) processInsData);

				// create escalation action for process timeout if it's required
				EscalationActionHelper.createProcessTimeOutTrigger(process,
						processInstance, processInstance.getExpiredDate());

				// create start activity instance
				ActivityInstanceStore activityStore = (ActivityInstanceStore) ActivityInstanceDAO
						.getActivityInstanceStore();

				TemplateDBStore templateStore = (TemplateDBStore) TemplateDAO
						.getTemplateStore();
				Activity activity = (Activity) templateStore.getActivityTempl(
						process.getInitialActivityTID(), conn);
				ActivityInstanceVO activityIns = new ActivityInstanceVO();
				activityIns.setActivityName(activity.getName());
				activityIns.setAtid(activity.getATID());

				activityIns
						.setInsideType(1);

				activityIns
						.setActivityType(1);
				activityIns.setDesc(activity.getDescription());
				activityIns.setLastModifieddate(curTime);
				activityIns.setPiid(piid);
				activityIns.setPriority(activity.getPriority());
				activityIns.setProcessName(process.getName());
				activityIns.setPtid(process.getPTID());
				activityIns.setStartedDate(curTime);
				activityIns.setStarterId(user.getUserId());
				activityIns.setLastModifieddate(curTime);
				// With a start node the initial activity is created with status 3, otherwise 1.
				if (process.isIncludeStartNode()) {
					activityIns
							.setStatus(3);
				} else {
					activityIns
							.setStatus(1);
				}
				activityIns
						.setStartMode(1);
				activityIns
						.setFinishMode(1);
				ActivityInstanceVO createdActivityIns = (ActivityInstanceVO) activityStore
						.createActivityIns(activityIns, conn);

				String newAiid = createdActivityIns.getAiid();
				if (process.isIncludeStartNode()) {
					// Loads the data only if the earlier fetch returned null, since
					// createStartNode needs it to resolve descriptions and extended attributes.
					if (processInsData == null) {
						processInsData = processStore
								.getProcessInsData(piid, conn);
					}
					newAiid = this.createStartNode(process, processInstance,
							(DataStruct) processInsData, user, activity,
							createdActivityIns, conn);
				}
				AsyncServiceRequest newRequest = new AsyncServiceRequest();
				newRequest.setModule("ActivityIns");
				// With a start node the activity after it is sent to the transition queue; without
				// one the initial activity goes to the route queue for ExecuteServerActivity.
				if (process.isIncludeStartNode()) {
					newRequest
							.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
					newRequest.setService("TransitActivityIns");
				} else {
					newRequest
							.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
					newRequest.setService("ExecuteServerActivity");
				}
				newRequest.setWFUser(user);
				newRequest.setSessionId(this.curSessionId);
				newRequest.setInputParameter("aiid", newAiid);
				PotentialOwners performers = null;
				// Performers go out only when ActivityACEMembers was supplied; a value that is not
				// PotentialOwners throws ClassCastException and ends in 412.
				if (membersObj != null) {
					performers = (PotentialOwners) membersObj;
					newRequest.setInputParameter("performers", performers);
				}
				// Sent only after every database step has succeeded, so the async handler finds
				// the activity instance already stored.
				MDBMessageSender.send(newRequest);
			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null) {
							conn.close();
						}
						if (orgConn != null) {
							orgConn.close();
						}
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		} catch (Exception e) {
			log.error("start process instance with potential owners error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			// Any failure, including one from the stores or a cast, is reported as 412 with the
			// cause attached.
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);
		}
	}

}
