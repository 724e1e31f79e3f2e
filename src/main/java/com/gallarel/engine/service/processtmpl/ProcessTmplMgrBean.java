package com.gallarel.engine.service.processtmpl;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.ProcessAdminInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean that manages process templates and packages.
 */
public class ProcessTmplMgrBean extends MFServiceBean {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Overwritten on every handleRequest call and passed on to the escalation actions run at
	 * creation.
	 */
	private String curSessionId;

	@Override
	public String getName() {
		return "ProcessTmpl";
	}

	@Override
	public ServiceResponse handleRequest(ServiceRequest request) {
		// Names are matched exactly and case-sensitively, top to bottom, so the first branch with
		// a given name wins. Names with no branch get status 402.
		String service = request.getService();
		curSessionId = request.getSessionId();

		if (service.equals("CreateProcessIns")) {
			return createTopProcessIns(request);
		} else if (service.equals("CreateAndStartProcessIns")) {
			return createAndStartTopProcessIns(request);
		} else if (service.equals("QueryProcessCatalogs")) {
			return queryProcessCatalogs(request);
		} else if (service.equals("QueryProcessCatalogsAndCount")) {
			return queryProcessCatalogsPage(request);
		} else if (service.equals("QueryProcessTemplates")) {
			return queryProcessTemplates(request);
		} else if (service.equals("QueryProcessTemplatesAndCounts")) {
			return queryProcessTemplatesAndCounts(request);
		} else if (service.equals("DeleteProcessTemplate")) {
			return deletePackageModel(request);
		} else if (service.equals("DeletePackagesOfSameDID")) {
			return deletePackageModelByPdid(request);
		} else if (service.equals("DeletePackagesOfSameDIDs")) {
			return deletePackageModelByPdids(request);
		} else if (service.equals("CancelPublishedPkg")) {
			return cancelPublishedPackageModel(request);
		} else if (service.equals("CleanUpPackage")) {
			return cleanupPackageModel(request);
		} else if (service.equals("GetProcessTemplateById")) {
			return getProcessTemplateById(request);
		} else if (service.equals("GetProcessInContainer")) {
			return getInitialInContainer(request);
		} else if (service.equals("GetProcessInitialData")) {
			return getProcessData(request);
		} else if (service.equals("GetLatestProcessTemplateByPDID")) {
			return getLatestProcessTemplateByPDID(request);
		} else if (service.equals("GetProcessTmplDiagram")) {
			return getProcessTmplDiagram(request);
		} else if (service.equals("GetBlockTmplDiagram")) {
			return getBlockTmplDiagram(request);
		} else if (service.equals("GetActivityTmplsByPTID")) {
			return getActivityTmplsByPTID(request);
		} else if (service.equals("GetActivityTmplsByPDID")) {
			return getActivityTmplsByPDID(request);
		} else if (service.equals("GetReleasedPackageList")) {
			return getReleasedPackageList(request);
		} else if (service.equals("UploadPackage")) {
			return uploadPackage(request);
		} else if (service.equals("CheckOutPackage")) {
			return checkOutPackage(request);
		} else if (service.equals("GetPackage")) {
			return getPackage(request);
		} else if (service.equals("getActTmplInputData")){
			return getActTmplInputData(request);
		}
		else if (service.equals("ReleasePackage")) {
			return releasePackageModel(request);
		} else if (service.equals("DeletePackage")) {
			return deletePackageModel(request);
		} else if (service.equals("DeletePackagesOfSameDID")) {
			return deletePackageModel(request);
		} else if (service.equals("GetAvailableTransitionsOfAct")) {
			return getAvailableTransitions(request);
		} else if (service.equals("GetAllTransitionsOfAct")) {
			return getAllTransitions(request);
		} else if (service.equals("GetAllTransitionsOfStartProc")) {
			return getAllStartTransitions(request);
		} else if (service.equals("QueryPackageList")) {
			return queryPackageList(request);
		} else if (service.equals("QueryPackageListAndCounts")) {
			return queryPackagesPage(request);
		} else if (service.equals("GetAvailableTransitionsOfStartProc")) {
			return getAvailableStartTransitions(request);
		} else if (service.equals("GetActivityTemplateById")) {
			return getActivityTmplById(request);
		} else if (service.equals("GetActivityTemplateByATID")) {
			return getActivityTmplByATId(request);
		}

		/* unknown service */
		return new ServiceResponse(
				402,
				MFMessage.getInstance().get("Common.InvalidService")
						+ ": " + service);
	}

	private ServiceResponse createTopProcessIns(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" create process instance been called");
		}
		try {

			String pdid = request.getInputParameterStr("pdid");
			// A blank or whitespace-only pdid is rejected before any connection is opened.
			if (pdid == null || pdid.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ProcessTmpl.InvalidProcessDefId"));
			}
			String processInsName = request
					.getInputParameterStr("processInsName");
			Object inputObj = request.getInputParameterObj("inputData");
			ReadWriteContainer input = null;
			if (inputObj == null) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.MissingInputData"));
			} else {
				// A non-ReadWriteContainer input throws ClassCastException, which the outer catch
				// turns into status 412.
				input = (ReadWriteContainer) inputObj;
			}
			MFUser user = request.getWFUser();
			Connection conn = null;
			Connection orgConn = null;
			try {
				// Both connections are closed in the finally block unless
				// EngineUtil.isGetConnByRequest() is true, in which case closing is left to the
				// request's owner.
				conn = getConnection();
				orgConn = this.getOrgConnection();
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				WorkflowProcess process = templateQueryStore
						.getLatestProcessTempl(pdid, conn);
				ProcessDataVO processData = new ProcessDataVO();
				// With no input struct, processData stays empty and no process data row is written
				// below.
				if (process.getInputStructDID() == null
						|| process.getInputStructDID().trim().length() == 0) {
					;
				} else {
					/* set value of processdata */
					templateQueryStore.getProcessDataStruct(
							process.getPackageTID(), process.getPTID(),
							processData, conn);
					// Resets each member to a neutral value before input mapping: false for type
					// 6, 0 for types 2 to 4, "" for type 1. Other types keep what the struct
					// loader set.
					Iterator<String> iter2 = processData.getMemberNames()
							.iterator();

					while (iter2.hasNext()) {
						String memberName = iter2.next();
						int type = processData.getType(memberName);
						if (type == 6) {
							processData.setBoolean(memberName, false);
						} else if (type == 2
								|| type == 3
								|| type == 4) {
							processData.setAsActualType(memberName, 0);
						} else if (type == 1) {
							processData.setString(memberName, "");
						}
					}

					// Keys are input-container names and values are process-data member names.
					// Mapped inputs overwrite the neutral values set above.
					HashMap<String, String> actualParameterMappings = templateQueryStore
							.getActualParameterMap(process.getPackageTID(),
									process.getPTID(), null,
									1,
									1,
									process.getInputStructDID(), conn);

					Iterator<String> iter = actualParameterMappings.keySet()
							.iterator();
					while (iter.hasNext()) {
						String inputkey = iter.next();
						String processKey = actualParameterMappings
								.get(inputkey);
						Object inputData = input.getAsActualType(inputkey);
						processData.setAsActualType(processKey, inputData);
					}
				}

				/* add internal process info */
				DataStruct newProcessData = (DataStruct) processData.clone();
				newProcessData.setInitialString("ProcessInfo.ProcessName",
						process.getName());
				newProcessData.setInitialString("ProcessInfo.Creator",
						user.getUserId());
				// The starter is stored as the literal placeholder text, not a resolved user id.
				newProcessData.setInitialString("ProcessInfo.Starter",
						"${ProcessInfo.Starter}");

				ProcessInstanceVO pVO = this.initProcessInsVO(process,
						processInsName, newProcessData, user);

				// An expiry date is set only for templates with a start node. It is computed from
				// processData, not the clone.
				if (process.isIncludeStartNode()) {
					DeadLineInfo deadLineInfo = process.getDeadLineInfo();
					Timestamp expectedTime = DeadLineHelper
							.caculateExpectedTime(deadLineInfo, processData);
					pVO.setExpiredDate(expectedTime);
				}

				if (process.getExAttributesEle() != null) {
					caculateProcessExAttrs(process, pVO, processData);
				}

				/* insert into process instance table */
				ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				ProcessInstanceVO createdProcess = processStore
						.createProcessIns(pVO, conn);

				/* fetch created action and excute just after created */
				List createActions = process
						.getActionsByEventType(EventType._CREATED);
				EscalationActionHelper.executeActions(createActions,
						processData, pVO, null, user, curSessionId, conn);

				/* fetch created notify and excute just after created */
				List createNotifys = process
						.getNotifysByEventType(EventType._CREATED);
				NotifyHelper.executeNotifys(createNotifys, pVO, null,
						processData, user, conn, orgConn);

				if (process.getInputStructDID() == null
						|| process.getInputStructDID().trim().length() == 0) {
					;
				} else {
					// The data row is keyed by the piid assigned in createProcessIns, so it must
					// follow that insert.
					processData.setPiid(createdProcess.getPiid());
					processStore.createProcessInsData(processData, conn);

				}
				List administrators = new ArrayList();
				Iterator iter = administrators.iterator();
				while (iter.hasNext()) {
					ProcessAdminInfo member = (ProcessAdminInfo) iter
							.next();
					if (member.isSetDep() && member.isSetRole()) {
						member.setAdminType(ProcessInsAdminType.DEPANDROLE);
					} else if (member.isSetDep()) {
						member.setAdminType(ProcessInsAdminType.DEP);
					} else if (member.isSetRole()) {
						member.setAdminType(ProcessInsAdminType.ROLE);
					} else {
						member.setAdminType(ProcessInsAdminType.USER);
					}
				}

				// Reached only after the instance row, its data and the created actions and
				// notifies are already done, so a 511 here comes after those writes.
				try {
					this.initialContainerMemberOfAdmins(administrators,
							newProcessData, user.getUserId());
				} catch (NullVariableException e) {
					return new ServiceResponse(511, MFMessage.getInstance()
							.get("Common.NullVariable"));
				}
				processStore.createProcessInsAdmins(createdProcess.getPiid(),
						administrators, conn);
				if (process.isIncludeStartNode()) {
					startProcessInstance(process, createdProcess,
							newProcessData, request, false, null, conn, orgConn);
				}
				// add audit trail for Create Process
				if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
					AuditTrailHelper.createProcessAudit(createdProcess.getPiid(),createdProcess.getProcessName(),
							user.getUserId(), user.getUserName(),
							request.getService(), (DataStruct) input);
				}
				String createdPiid = createdProcess.getPiid();
				ServiceResponse response = new ServiceResponse(200);
				response.setReturnData("PIID", createdPiid);
				return response;

			} catch (TemplateNotExist te) {
				log.fatal("Unable to Get Process Template", te);
				return new ServiceResponse(512, MFMessage.getInstance().get(
						"ProcessTmpl.TemplateNotExist"), te);

			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
						if (orgConn != null) {
							orgConn.close();
						}
					} catch (SQLException se) {
						log.fatal("unable to close connection", se);
					}
				}
			}
		} catch (Exception e) {
			log.error("create top process instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}

	private ProcessInstanceVO initProcessInsVO(WorkflowProcess process,
			String processInsName, DataStruct newProcessData, MFUser user) {
		ProcessInstanceVO pVO = new ProcessInstanceVO();
		pVO.setPkgtid(process.getPackageTID());
		pVO.setPtid(process.getPTID());
		pVO.setPdid(process.getId());
		// Only null falls back to the template name. An empty name is kept as given.
		if (processInsName == null) {
			processInsName = process.getName();
		}
		pVO.setProcessName(processInsName);

		// description from the process's desc expression
		String desc = EngineUtil.translateVariables(process.getDescXpression(),
				newProcessData);
		pVO.setDesc(desc);
		pVO.setCreator(user.getUserId());

		// Start-node templates are created already started (status 2, start date, starter). Others
		// stay at status 1 until started.
		if (process.isIncludeStartNode()) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			pVO.setStartedDate(curTime);
			pVO.setStatus(2);
			pVO.setStarter(user.getUserId());
		} else {
			pVO.setStatus(1);
		}
		pVO.setTopPtid(process.getPTID());
		pVO.setTopPName(processInsName);
		// Read from the clock separately, so it can differ from the start date by a few
		// milliseconds.
		pVO.setCreatedDate(new Timestamp(System.currentTimeMillis()));
		// Templates without a process header get priority 0.
		int priority = 0;
		if (process.getProcessHeader() != null) {
			priority = process.getProcessHeader().getPriority();
		}
		pVO.setPriority(priority);
		return pVO;
	}

	/**
	 * Mapped process values are applied first, then template defaults. A key present in both ends
	 * up with the default.
	 */
	private BasicReadOnlyContainer getActivityInputData(String piid,
			Activity activity, Connection conn) throws ProcessInsNotExist,
			TemplateNotExist, MFFoundationException, NumberFormatException,
			MFException {
		/* get activity inputData from process data */
		TemplateMemoryStore templateQueryStore = TemplateDAO
				.getTemplateQueryStore();
		ProcessInstanceStore processStore = ProcessInstanceDAO
				.getProcessInstanceStore();
		BasicReadOnlyContainer inputContainer = templateQueryStore
				.getInContainer(activity.getPKGTID(),
						activity.getInputStructDID(), conn);
		ProcessDataVO processData = processStore.getProcessInsData(piid, conn);
		HashMap<String, String> actualParameterMappings = templateQueryStore
				.getActualParameterMap(activity.getPKGTID(), activity.getPTID(),
						activity.getATID(), 2,
						1, activity.getInputStructDID(),
						conn);
		HashMap<String, String> inDefaultMap = templateQueryStore
				.getInDefaultValueMap(activity.getPKGTID(), activity.getPTID(),
						activity.getATID(), activity.getInputStructDID(), conn);
		Iterator<String> iter = actualParameterMappings.keySet().iterator();
		while (iter.hasNext()) {
			String inputkey = iter.next();
			String processKey = actualParameterMappings.get(inputkey);
			Object outData = processData.getAsActualType(processKey);
			inputContainer.setAsActualType(inputkey, outData);
		}
		Iterator<String> iter1 = inDefaultMap.keySet().iterator();
		while (iter1.hasNext()) {
			String inputkey = iter1.next();
			String value = inDefaultMap.get(inputkey);
			// The type codes match the setters used: 1 String, 2 double, 3 int, 4 long, 5 date, 6
			// boolean stored as int. Any other code aborts the whole build.
			switch (inputContainer.getType(inputkey)) {

			case 2:
				inputContainer.setDouble(inputkey, Double.parseDouble(value));
				break;
			case 3:
				inputContainer.setInt(inputkey, Integer.parseInt(value));
				break;
			case 4:
				inputContainer.setLong(inputkey, Long.parseLong(value));
				break;
			case 5:
				// Timestamp.valueOf needs the form "2024-01-31 13:45:00[.fffffffff]" and throws
				// IllegalArgumentException otherwise. Bad numbers throw NumberFormatException.
				inputContainer.setDate(inputkey, Timestamp.valueOf(value));
				break;
			case 6:
				inputContainer.setInt(inputkey,
						"TRUE".equalsIgnoreCase(value) ? 1 : 0);
				break;
			case 1:
				inputContainer.setString(inputkey, value);
				break;
			default:
				throw new MFFoundationException("This type isn't supported!");
			}
		}
		return inputContainer;
	}
	
	/**
	 * Applies only the template's own default values; no process instance data is read.
	 */
	public BasicReadOnlyContainer getActTmplInputData(String atid, Connection conn) throws ProcessInsNotExist,
	TemplateNotExist, MFFoundationException, NumberFormatException,
	MFException {
	/* get activity inputData from its default values */
	TemplateDBStore templateStore = TemplateDAO
	.getTemplateStore();
	TemplateMemoryStore templateQueryStore = TemplateDAO
	.getTemplateQueryStore();
	Activity activity = templateStore.getActivityTempl(atid, conn);
	BasicReadOnlyContainer inputContainer = templateQueryStore
	.getInContainer(activity.getPKGTID(),
	activity.getInputStructDID(), conn);
	templateQueryStore
	.getActualParameterMap(activity.getPKGTID(), activity.getPTID(),
	activity.getATID(), 2,
	1, activity.getInputStructDID(),
	conn);
	HashMap<String, String> inDefaultMap = templateQueryStore
	.getInDefaultValueMap(activity.getPKGTID(), activity.getPTID(),
	activity.getATID(), activity.getInputStructDID(), conn);

	Iterator<String> iter1 = inDefaultMap.keySet().iterator();
	while (iter1.hasNext()) {
		String inputkey = iter1.next();
		String value = inDefaultMap.get(inputkey);
		switch (inputContainer.getType(inputkey)) {

		case 2:
			inputContainer.setDouble(inputkey, Double.parseDouble(value));
			break;
		case 3:
			inputContainer.setInt(inputkey, Integer.parseInt(value));
			break;
		case 4:
			inputContainer.setLong(inputkey, Long.parseLong(value));
			break;
		case 5:
			inputContainer.setDate(inputkey, Timestamp.valueOf(value));
			break;
		case 6:
			inputContainer.setInt(inputkey,
					"TRUE".equalsIgnoreCase(value) ? 1 : 0);
			break;
		case 1:
			inputContainer.setString(inputkey, value);
			break;
		default:
			throw new MFFoundationException("This type isn't supported!");
	}}
	return inputContainer;
}

	private ExAttributes getActInsExs(ActivityInstanceVO actIns,
			Activity activity, DataStruct processData) throws MFException {
		// The activity instance's ExAttributesVO is filled in place and returned. With no
		// attribute element it comes back unchanged.
		ExAttributesVO exAttrs = (ExAttributesVO) actIns.getExAttributes();
		ExAttributesEle attrEle = activity.getExAttributesEle();
		if (attrEle != null) {
			String exAValue = getExValue(attrEle.getExAttrADefaultValue(),
					attrEle.getExAttrAMapping(), processData);
			String exBValue = getExValue(attrEle.getExAttrBDefaultValue(),
					attrEle.getExAttrBMapping(), processData);
			String exCValue = getExValue(attrEle.getExAttrCDefaultValue(),
					attrEle.getExAttrCMapping(), processData);
			String exDValue = getExValue(attrEle.getExAttrDDefaultValue(),
					attrEle.getExAttrDMapping(), processData);
			String exEValue = getExValue(attrEle.getExAttrEDefaultValue(),
					attrEle.getExAttrEMapping(), processData);
			String exFValue = getExValue(attrEle.getExAttrFDefaultValue(),
					attrEle.getExAttrFMapping(), processData);
			String exGValue = getExValue(attrEle.getExAttrGDefaultValue(),
					attrEle.getExAttrGMapping(), processData);
			String exHValue = getExValue(attrEle.getExAttrHDefaultValue(),
					attrEle.getExAttrHMapping(), processData);
			exAttrs.setExAttributeA(exAValue);
			exAttrs.setExAttributeB(exBValue);
			exAttrs.setExAttributeC(exCValue);
			exAttrs.setExAttributeD(exDValue);
			exAttrs.setExAttributeE(exEValue);
			exAttrs.setExAttributeF(exFValue);
			exAttrs.setExAttributeG(exGValue);
			exAttrs.setExAttributeH(exHValue);
		}

		return exAttrs;
	}

}
