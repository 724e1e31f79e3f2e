package com.gallarel.engine.service.activityins;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ReadOnlyContainer;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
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
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.ProcessAdminInfo;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");
	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	private ProcessInstanceStore processStore = null;

	/**
	 * Returns exValue unchanged when it has text; only a blank or null exValue falls back to the
	 * process data member named by mappingName. A null mappingName, or a name not in processData,
	 * yields "" rather than an error.
	 */
	private String getExValue(String exValue, String mappingName, DataStruct processData) throws MFException {
		if (exValue == null || exValue.trim().length() == 0) {
			String key = mappingName;
			if (mappingName == null || !processData.getMemberNames().contains(key)) {
				exValue = "";
			} else {
				int curType = processData.getType(key);
				// data type codes: 1 string, 2 double, 3 int, 4 long, 5 date, 6 boolean
				switch (curType) {
					case 1 :
						exValue = processData.getString(key);
						break;
					case 2 :
						exValue = new StringBuilder().append(processData.getDouble(key)).toString();
						break;
					case 3 :
						exValue = new StringBuilder().append(processData.getInt(key)).toString();
						break;
					case 4 :
						exValue = new StringBuilder().append(processData.getLong(key)).toString();
						break;
					case 5 :
						exValue = new StringBuilder().append(processData.getDate(key)).toString();
						break;
					case 6 :
						// Booleans are held as ints: 1 gives "TRUE", and any other value, 0
						// included, gives "FALSE".
						exValue = processData.getInt(key) == 1 ? "TRUE" : "FALSE";
						break;
					default :
						// Any type code outside 1 to 6 fails the lookup instead of yielding a
						// string.
						throw new MFFoundationException("This type isn't supported!");
				}
			}
		}
		return exValue;
	}

	/**
	 * Starts a sub process for a subflow activity and queues its initial activity. Any failure
	 * inside, the TemplateNotExist below included, reaches the caller wrapped in
	 * MFServiceException.
	 */
	private void runSubFlowActivity(ActivityInstanceVO activityIns, Activity activity, MFUser user,
			PotentialOwners members, HashMap performersList, String transitionTid, Connection conn, Connection orgConn)
			throws MFFoundationException, NullVariableException, ProcessInsNotExist, TemplateNotExist, MFException {
		if (log.isDebugEnabled()) {
			log.debug(" run subflow activity been called");
		}
		try {
			if (activityStore == null) {
				activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			}
			SubFlow subFlow = (SubFlow) activity.getImplementation();
			if (processStore == null) {
				processStore = ProcessInstanceDAO.getProcessInstanceStore();
			}
			ProcessInstanceVO parentProcess = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);

			WorkflowProcess process = null;
			try {
				// A fixed template id pins one template version; without it the latest template
				// for the definition id is used.
				if (!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
					process = templateQueryStore.getProcessTempl(subFlow.getTID(), conn);
				} else {
					process = templateQueryStore.getLatestProcessTempl(subFlow.getDID(), conn);
				}
			} catch (Exception ee) {
				log.debug("current engine couldn't find the suitable sub process");
				throw new TemplateNotExist("current engine couldn't find the suitable sub process");
			}

			if (process == null) {
				log.error("current activity is a subflow activity, but the subprocess is invalid");
			}

			ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

			ReadOnlyContainer inputContainer = getActivityInputData(activityIns.getPiid(), activity, parentProcess,
					processData, conn);

			/** get parameter of new process instance */
			ProcessDataVO newProcessData = new ProcessDataVO();
			ReadWriteContainer inContainerOfNewProc = null;

			// Parameters are mapped only when the sub process declares an input struct. Otherwise
			// newProcessData stays empty and no process data row is saved.
			if (process.getInputStructDID() != null && process.getInputStructDID().trim().length() > 0) {
				this.templateQueryStore.getProcessDataStruct(process.getPackageTID(), process.getPTID(), newProcessData,
						conn);
				inContainerOfNewProc = this.templateQueryStore.getOutContainer(
						process.getPackageTID(), process.getInputStructDID(), conn);
				HashMap inDefaultValues = this.templateQueryStore.getInDefaultValueMapOfProcess(
						process.getPackageTID(), process.getPTID(), process.getInputStructDID(), conn);
				// Defaults go in first so the copy below overwrites them. Names with no input
				// value keep their default.
				setDefaultValues((DataStruct) inContainerOfNewProc, inDefaultValues);
				Iterator iter3 = inputContainer.getMemberNames().iterator();
				while (iter3.hasNext()) {
					String key = (String) iter3.next();
					// Input members with no matching name in the sub process input struct are
					// dropped.
					if (inContainerOfNewProc.getMemberNames().contains(key)) {
						Object obj = inputContainer.getAsActualType(key);
						inContainerOfNewProc.setAsActualType(key, obj);
					}
				}
				// Maps each input struct member name to the process data member that receives it.
				HashMap newActualParameterMappings = this.templateQueryStore.getActualParameterMap(
						process.getPackageTID(), process.getPTID(), null, 1, 1, process.getInputStructDID(), conn);
				Iterator iter2 = newActualParameterMappings.keySet().iterator();
				while (iter2.hasNext()) {
					String inputkey = (String) iter2.next();
					String processKey = (String) newActualParameterMappings.get(inputkey);
					Object inputData = inContainerOfNewProc.getAsActualType(inputkey);
					newProcessData.setAsActualType(processKey, inputData);
				}
			}

			// The ProcessInfo values go only into this copy. It feeds the description, the
			// deadline and the initial activity, while newProcessData is what gets stored.
			DataStruct wholeProcessData = (DataStruct) newProcessData.clone();
			wholeProcessData.setInitialString("ProcessInfo.ProcessName", process.getName());
			wholeProcessData.setInitialString("ProcessInfo.Creator", activityIns.getStarterId());
			wholeProcessData.setInitialString("ProcessInfo.Starter", activityIns.getStarterId());
			// This is the parent's piid, because the sub process instance is not created until
			// createProcessIns below.
			wholeProcessData.setInitialString("ProcessInfo.PIID", activityIns.getPiid());

			Timestamp curTime = new Timestamp(System.currentTimeMillis());

			/** create sub process instance */
			ProcessInstanceVO pVO = new ProcessInstanceVO();
			pVO.setPkgtid(process.getPackageTID());
			pVO.setPtid(process.getPTID());
			pVO.setPdid(process.getId());
			pVO.setProcessName(process.getName());
			String desc = EngineUtil.translateVariables(process.getDescXpression(), wholeProcessData);
			pVO.setDesc(desc);
			pVO.setCreator(activityIns.getStarterId());
			pVO.setStarter(activityIns.getStarterId());
			pVO.setStatus(2);
			// Parent fields point at the calling instance, and top fields are copied unchanged, so
			// every level of nesting shares the same top instance.
			pVO.setParentPiid(parentProcess.getPiid());
			pVO.setParentPtid(parentProcess.getPtid());
			pVO.setParentPName(parentProcess.getProcessName());
			pVO.setTopPtid(parentProcess.getTopPtid());
			pVO.setTopPiid(parentProcess.getTopPiid());
			pVO.setTopPName(parentProcess.getTopPName());
			pVO.setCreatedDate(curTime);
			pVO.setStartedDate(curTime);
			// Without a process header the priority is 0.
			int priority = 0;
			if (process.getProcessHeader() != null) {
				priority = process.getProcessHeader().getPriority();
			}
			pVO.setPriority(priority);
			DeadLineInfo deadLineInfo = process.getDeadLineInfo();
			Timestamp expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, wholeProcessData);
			pVO.setExpiredDate(expectedTime);

			pVO.setExAttributes(activityIns.getExAttributes());

			ProcessInstanceVO createdProcess = processStore.createProcessIns(pVO, conn);

			/** execute process created actions */
			List createActions = process.getActionsByEventType(EventType._CREATED);
			EscalationActionHelper.executeActions(createActions, newProcessData, createdProcess, null, user,
					curSessionId, conn);
			EscalationActionHelper.initProcessEscalationActions(process, pVO, newProcessData);

			/**
			 * save process instance administrator informations
			 * process template administrator node is ProcessAdminInfo, must
			 * translate directly and will be saved by new process instance
			 */
			List administrators = new ArrayList();
			Iterator iter = process.getAdministrators().iterator();
			while (iter.hasNext()) {
				ProcessAdminInfo member = (ProcessAdminInfo) iter.next();
				if (member.isSetDep() && member.isSetRole()) {
					member.setAdminType(ProcessInsAdminType.DEPANDROLE);
				} else if (member.isSetDep()) {
					member.setAdminType(ProcessInsAdminType.DEP);
				} else if (member.isSetRole()) {
					member.setAdminType(ProcessInsAdminType.ROLE);
				} else {
					member.setAdminType(ProcessInsAdminType.USER);
				}

				// Clones are stored, so the variable values written into them below do not land in
				// the template objects. The admin type is still set on the template object itself.
				ProcessAdminInfo cloneObj = (ProcessAdminInfo) member.clone();
				administrators.add(cloneObj);
			}

			// Needs a non-null user; user ids and variables are written into the cloned entries in
			// place.
			initialContainerMemberOfAdmins(administrators, newProcessData, user.getUserId());

			processStore.createProcessInsAdmins(createdProcess.getPiid(), administrators, conn);

			/** save process instance data struct container */
			if (!CommonUtil.isNullOrEmpty(process.getInputStructDID()))	{
				newProcessData.setPiid(createdProcess.getPiid());
				processStore.createProcessInsData(newProcessData, conn);
			}

			/** active initial activity of new process instance */
			ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			Activity initialActivity = templateQueryStore.getActivityTempl(process.getInitialActivityTID(), conn);
			String userId = "";
			if (user != null) {
				userId = user.getUserId();
			}
			List createdActInses = createNewActivityInses(5, initialActivity,
					activityIns, wholeProcessData, createdProcess, members, performersList, userId, null,
					transitionTid, false, null, user, conn, orgConn);
			// Only the first created activity instance is queued for execution.
			ActivityInstanceVO createdActIns = (ActivityInstanceVO) createdActInses.get(0);

			AsyncServiceRequest newRequest = new AsyncServiceRequest();
			newRequest.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
			newRequest.setModule("ActivityIns");
			newRequest.setService("ExecuteServerActivity");
			if (user != null) {
				newRequest.setWFUser(user);
			}
			newRequest.setSessionId(curSessionId);
			// The aiid is sent as a string, e.g. 42 becomes "42".
			newRequest.setInputParameter("aiid", new StringBuilder().append(createdActIns.getAiid()).toString());
			if (members != null) {
				// Performers are attached only when members is non-null.
				newRequest.setInputParameter("performers", members);
			}
			MDBMessageSender.send(newRequest);

			/** current activity has been executed, mark it */
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			activityStore.markExecuted(activityIns.getAiid(), user.getUserId(), curTime,
					6, true, conn);

			// Only for this execution mode and finish mode is the parent activity queued for
			// transition at once. The request carries the parent's aiid, not the child's.
			if (subFlow.getExecution().getValue() == 2
					&& activity.getFinishMode().getValue() == 1) {
				AsyncServiceRequest transitRequest = new AsyncServiceRequest();
				transitRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
				transitRequest.setModule("ActivityIns");
				if (user != null) {
					transitRequest.setWFUser(user);
				}
				transitRequest.setSessionId(curSessionId);
				transitRequest.setService("TransitActivityIns");
				transitRequest.setInputParameter("aiid",
						new StringBuilder().append(activityIns.getAiid()).toString());
				MDBMessageSender.send(transitRequest);
			}
		} catch (Exception ne) {
			// The stack trace is printed only when debug logging is on; the exception is always
			// rethrown.
			if (log.isDebugEnabled()) {
				ne.printStackTrace();
			}
			throw new MFServiceException(" send new request error", ne);
		}
	}

	/**
	 * initial the user, department and role value variables defined in
	 * process instance administrators.
	 * 
	 * @param userId
	 *            user id variable value.
	 */
	private void initialContainerMemberOfAdmins(List administrators, DataStruct processData, String userId)
			throws NullVariableException, MFException {
		ProcessAdminInfo adminInfo = null;
		Iterator iter1 = administrators.iterator();
		while (iter1.hasNext()) {
			adminInfo = (ProcessAdminInfo) iter1.next();
			int type = adminInfo.getType().getValue();
			// Type 1 always takes the current user's id, whatever value it held.
			if (type == 1) {
				adminInfo.setUserValue(userId);
			} else if (type == 5) {
				// Type 5 holds a variable expression that must resolve to a non-blank user id, or
				// the instance cannot be created.
				String value = EngineUtil.translateSingleVariable(adminInfo.getUserValue(), processData);
				if (value == null || value.trim().length() == 0) {
					throw new NullVariableException("the user value '"
							+ adminInfo.getUserValue() + "' using in ins administrator can not be null");
				} else {
					adminInfo.setUserValue(value);
				}
			} else if (type == 8) {
				// For type 8 the department and the role are translated independently, and only
				// when their own type code is 2. A blank result throws.
				if (adminInfo.isSetDep()
						&& adminInfo.getDepType().getValue() == 2) {
					String value = EngineUtil.translateSingleVariable(adminInfo.getDepValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException("the user value '" + adminInfo.getDepValue()
								+ "' using in ins administrator can not be null");
					}
					adminInfo.setDepValue(value);
				}
				if (adminInfo.isSetRole()
						&& adminInfo.getRoleType().getValue() == 2) {
					String value = EngineUtil.translateSingleVariable(adminInfo.getRoleValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException("the user value '" + adminInfo.getRoleValue()
								+ "' using in ins administrator can not be null");
					}

					adminInfo.setRoleValue(value);
				}
			}
		}
	}
}
