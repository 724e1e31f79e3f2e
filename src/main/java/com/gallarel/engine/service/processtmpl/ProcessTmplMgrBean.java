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
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.application.Application;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.engine.foundation.domain.BlockTmplDiagramImpl;
import com.gallarel.engine.foundation.domain.ProcessTmplDiagramImpl;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.api.data.ReadOnlyContainer;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.template.pkg.PkgTemplateKeyInfo;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.storage.db.PackageTemplateStore;
import com.gallarel.template.storage.db.StoreFactory;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.domain.BasicAvailableTransition;
import com.gallarel.engine.service.helper.AssignmentHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.BlockActivity;
import java.util.StringTokenizer;
import com.gallarel.form.api.MFormContext;
import com.gallarel.api.config.RunModeType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.instance.process.ProcessInsStatus;

/**
 * Service bean that manages process templates and packages.
 */
public class ProcessTmplMgrBean extends MFServiceBean {
	/**
	 * Every handler logs through this one named logger, so log levels for this bean are set under
	 * that name and not under the class name. The isDebugEnabled checks in front of the debug
	 * calls skip building the message text when debug is off.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Session id of the request most recently dispatched. handleRequest sets it before any handler
	 * runs. startProcessInstance copies it onto the queued asynchronous request, and both creation
	 * paths pass it to the created-event escalation actions. Because it is an instance field and
	 * not a parameter, it holds whatever the latest handleRequest call stored.
	 */
	private String curSessionId;

	@Override
	public String getName() {
		return "ProcessTmpl";
	}

	/**
	 * Compares the service name with a chain of constants using case-sensitive equals and returns
	 * the handler's response unchanged. The session id is stored first so that every handler
	 * reached from here can read it. Some names share a handler: both DeleteProcessTemplate and
	 * DeletePackage go to deletePackageModel. No null check comes before the first equals call, so
	 * a request whose service name is null throws NullPointerException from this method instead of
	 * getting a response.
	 */
	@Override
	public ServiceResponse handleRequest(ServiceRequest request) {
		String service = request.getService();
		// This assignment has to come before dispatch. startProcessInstance and the escalation
		// helpers read the field, not the request, to get the session id.
		curSessionId = request.getSessionId();

		// The matching is exact, so "createprocessins" in lower case matches no branch and gets
		// the 402 invalid-service response at the end.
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

	/**
	 * Creates a top-level process instance from the latest template for the given pdid. It creates
	 * the first activity instances right away only when the template includes a start node, and
	 * even then it queues no asynchronous work. Both pdid and inputData are required, and either
	 * one missing gives 404. The steps are: reset each process-data member to a neutral value for
	 * its type, overwrite the mapped members from the input, clone the data and add ProcessInfo
	 * entries, insert the instance row, run created-event actions and notifies, store the data and
	 * administrators, and create the start activities with isStart false. Success returns 200 with
	 * PIID.
	 */
	private ServiceResponse createTopProcessIns(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" create process instance been called");
		}
		// The outer try turns anything the inner block does not handle into 412
		// Common.InternalError. That includes ClassCastException on parameters, store failures and
		// NumberFormatException. Only TemplateNotExist gets its own 512 response, from the inner
		// catch.
		try {

			String pdid = request.getInputParameterStr("pdid");
			// A pdid made only of spaces counts as missing, because it is trimmed before the
			// length test. This check runs before any connection is opened, so a rejected request
			// opens nothing.
			if (pdid == null || pdid.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ProcessTmpl.InvalidProcessDefId"));
			}
			String processInsName = request
					.getInputParameterStr("processInsName");
			Object inputObj = request.getInputParameterObj("inputData");
			ReadWriteContainer input = null;
			// This path needs inputData even when the template declares no input structure.
			// createAndStartTopProcessIns asks for it only when the template has one.
			if (inputObj == null) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.MissingInputData"));
			} else {
				// The object must implement ReadWriteContainer. Any other type throws
				// ClassCastException, and the outer catch reports it as 412.
				input = (ReadWriteContainer) inputObj;
			}
			MFUser user = request.getWFUser();
			Connection conn = null;
			Connection orgConn = null;
			try {
				// Both connections are opened before any template lookup. The finally block below
				// tests each one for null, so it closes whichever of them was actually obtained.
				conn = getConnection();
				orgConn = this.getOrgConnection();
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				// Always loads the latest template for the pdid. If none exists, TemplateNotExist
				// is thrown here and the inner catch returns 512.
				WorkflowProcess process = templateQueryStore
						.getLatestProcessTempl(pdid, conn);
				ProcessDataVO processData = new ProcessDataVO();
				// Process data is filled only when the template names an input structure. If it
				// names none, processData stays an empty ProcessDataVO, and the matching test
				// further down skips writing a data row.
				if (process.getInputStructDID() == null
						|| process.getInputStructDID().trim().length() == 0) {
					;
				} else {
					/* set value of processdata */
					templateQueryStore.getProcessDataStruct(
							process.getPackageTID(), process.getPTID(),
							processData, conn);
					// Before the input is copied, every member of the loaded structure gets a
					// neutral value for its type code, so members that the mapping does not cover
					// are not left unset. Type 6 (boolean) becomes false, types 2, 3 and 4
					// (double, int, long) become 0, and type 1 (string) becomes "". Type 5 (date)
					// members keep whatever getProcessDataStruct gave them.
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
							// A single setAsActualType call with the int 0 handles all three
							// numeric type codes, so there is no separate setter for each numeric
							// type.
							processData.setAsActualType(memberName, 0);
						} else if (type == 1) {
							processData.setString(memberName, "");
						}
					}

					// The mapping is built for the template's input structure. Each key is a
					// member name in the caller's input container, and each value is the
					// process-data member that receives it. For example, the entry a -> b copies
					// input.a over the neutral value that b was given above.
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
				// Here Starter gets a fixed literal string. createAndStartTopProcessIns writes the
				// starting user's id into the same entry.
				newProcessData.setInitialString("ProcessInfo.Starter",
						"${ProcessInfo.Starter}");

				// initProcessInsVO gives the instance RUNNING status, a start date and the creator
				// as starter when the template has a start node. Otherwise it gives READY status
				// with no start date.
				ProcessInstanceVO pVO = this.initProcessInsVO(process,
						processInsName, newProcessData, user);

				// The deadline is worked out only for templates with a start node, and it uses
				// processData, which holds the mapped input but no ProcessInfo entries. Without a
				// start node the instance gets no expired date on this path.
				if (process.isIncludeStartNode()) {
					DeadLineInfo deadLineInfo = process.getDeadLineInfo();
					Timestamp expectedTime = DeadLineHelper
							.caculateExpectedTime(deadLineInfo, processData);
					pVO.setExpiredDate(expectedTime);
				}

				// Extended attributes are filled only when the template defines an attribute
				// element. caculateProcessExAttrs reads that element without checking it for null.
				if (process.getExAttributesEle() != null) {
					caculateProcessExAttrs(process, pVO, processData);
				}

				/* insert into process instance table */
				ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				// The stored instance is returned as createdProcess, and its piid is the key that
				// the data row, the administrators and the activity instances are attached to
				// below.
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

				// The test is the same as the earlier one. The data row is written only when an
				// input structure exists, and it is tagged with the new piid so that later reads
				// by piid find it.
				if (process.getInputStructDID() == null
						|| process.getInputStructDID().trim().length() == 0) {
					;
				} else {
					processData.setPiid(createdProcess.getPiid());
					processStore.createProcessInsData(processData, conn);

				}
				// Each administrator first gets an admin type from which of department and role
				// are set. Both set gives DEPANDROLE, department alone gives DEP, role alone gives
				// ROLE, and neither gives USER. initialContainerMemberOfAdmins may then replace
				// that type according to the administrator's own type value.
				List administrators = process.getAdministrators();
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

				// A NullVariableException means an administrator expression resolved to null or
				// blank, and the method then returns 511. By then the instance row, its
				// created-event actions and its data row have already been written on this
				// connection.
				try {
					this.initialContainerMemberOfAdmins(administrators,
							newProcessData, user.getUserId());
				} catch (NullVariableException e) {
					return new ServiceResponse(511, MFMessage.getInstance()
							.get("Common.NullVariable"));
				}
				// Administrators are stored only after all their expressions have resolved, so the
				// stored values are concrete user, department or role values and not variable
				// expressions.
				processStore.createProcessInsAdmins(createdProcess.getPiid(),
						administrators, conn);
				// With a start node, the first route instance and the start activity instance are
				// created now with isStart false, so the start task is READY and nothing goes to
				// the message queue. Without a start node, the instance stays READY and has no
				// activity instances yet.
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
				// The PIID comes from the stored instance that the store returned, not from pVO.
				String createdPiid = createdProcess.getPiid();
				ServiceResponse response = new ServiceResponse(200);
				response.setReturnData("PIID", createdPiid);
				return response;

			} catch (TemplateNotExist te) {
				log.fatal("Unable to Get Process Template", te);
				return new ServiceResponse(512, MFMessage.getInstance().get(
						"ProcessTmpl.TemplateNotExist"), te);

			} finally {
				// When connections are bound to the request, this method does not close them.
				// Otherwise both are closed here, and a close failure is logged at fatal level and
				// not rethrown.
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

	/**
	 * Builds the instance value object without storing it. A null processInsName falls back to the
	 * template name, but an empty string is kept as given, and the chosen name becomes both the
	 * instance name and the top process name. The description is the template's description
	 * expression with variables filled from newProcessData. Priority comes from the process
	 * header, or 0 when there is no header. Because this is a top-level instance, its own ptid is
	 * also written as the top ptid.
	 */
	private ProcessInstanceVO initProcessInsVO(WorkflowProcess process,
			String processInsName, DataStruct newProcessData, MFUser user) {
		ProcessInstanceVO pVO = new ProcessInstanceVO();
		pVO.setPkgtid(process.getPackageTID());
		pVO.setPtid(process.getPTID());
		pVO.setPdid(process.getId());
		if (processInsName == null) {
			processInsName = process.getName();
		}
		pVO.setProcessName(processInsName);

		// description from the process's desc expression
		String desc = EngineUtil.translateVariables(process.getDescXpression(),
				newProcessData);
		pVO.setDesc(desc);
		pVO.setCreator(user.getUserId());

		if (process.isIncludeStartNode()) {
			// Start time and created time come from two separate currentTimeMillis calls, so they
			// can differ by a few milliseconds. Only templates with a start node get a start time
			// here.
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			pVO.setStartedDate(curTime);
			pVO.setStatus(ProcessInsStatus._RUNNING);
			pVO.setStarter(user.getUserId());
		} else {
			pVO.setStatus(ProcessInsStatus._READY);
		}
		pVO.setTopPtid(process.getPTID());
		pVO.setTopPName(processInsName);
		pVO.setCreatedDate(new Timestamp(System.currentTimeMillis()));
		int priority = 0;
		if (process.getProcessHeader() != null) {
			priority = process.getProcessHeader().getPriority();
		}
		pVO.setPriority(priority);
		return pVO;
	}

	/**
	 * Builds the input container of one activity for an existing instance. First it copies mapped
	 * values out of the stored process data of piid. Then it writes the activity's configured
	 * default values, parsed according to each member's type code. Because the defaults are
	 * written second, a default replaces a mapped value for the same key. A default that cannot be
	 * parsed, such as "abc" for an int member, throws NumberFormatException. A date default must
	 * be in the yyyy-mm-dd hh:mm:ss form that Timestamp.valueOf accepts, or it throws
	 * IllegalArgumentException.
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
		// getInContainer supplies the structure for the activity's input struct, and the two loops
		// below fill it.
		BasicReadOnlyContainer inputContainer = templateQueryStore
				.getInContainer(activity.getPKGTID(),
						activity.getInputStructDID(), conn);
		ProcessDataVO processData = processStore.getProcessInsData(piid, conn);
		// Each entry reads the process-data member named by the value into the input member named
		// by the key, which is the opposite direction from the instance-creation mapping.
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
		// Boolean defaults (type 6) are stored as int 1 when the text equals TRUE in any letter
		// case, and as 0 for anything else, so "yes" becomes 0. A type code outside 1 to 6 throws
		// MFFoundationException.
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
			}
		}
		return inputContainer;
	}
	
	/**
	 * Builds an activity template's input container from its default values only, with no instance
	 * involved. It loads the activity by atid from the database template store and gets the input
	 * structure from the memory store. Each default is then written according to its member's type
	 * code, with the same parsing rules and exceptions as getActivityInputData: bad numbers throw
	 * NumberFormatException, bad dates throw IllegalArgumentException, and unknown type codes
	 * throw MFFoundationException. TemplateNotExist from either store goes to the caller.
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

	// Only members that have a configured default are written. Every other member keeps whatever
	// getInContainer gave it.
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

	/**
	 * Fills the eight extended attributes, A to H, on the given activity instance's ExAttributes
	 * from the activity template's attribute element. Each value comes from getExValue: the fixed
	 * default first, then the mapped process-data member, then "". When the activity has no
	 * attribute element, the object is returned without changes. The cast requires the instance's
	 * attributes to be an ExAttributesVO. createStartNode passes the initial route instance here
	 * and stores the result on the new start instance.
	 */
	private ExAttributes getActInsExs(ActivityInstanceVO actIns,
			Activity activity, DataStruct processData) throws MFException {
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




    /**
     * Resolves an extended attribute value from its default value or, when
     * that is empty, from the mapped member of the process data.
     */
    private String getExValue(String exValue, String mappingName,
            DataStruct processData) throws MFException {
        // A non-empty default always wins, and the mapping is looked at only when the default is
        // null or empty.
        if (CommonUtil.isNullOrEmpty(exValue)) {
            String key = mappingName;
            // With neither a default nor a mapping the result is "", never null.
            if (CommonUtil.isNullOrEmpty(mappingName)) {
                exValue = "";
            } else {
                // A mapping that names a member missing from processData also gives "" and not an
                // error. Only a member with an unsupported type code throws.
                if (processData.getMemberNames().contains(key)) {
                    int curType = processData.getType(key);
                    switch (curType) {
                    case 1:
                        exValue = processData.getString(key);
                        break;
                    // Numbers are converted by string concatenation, so a double member holding 2
                    // gives "2.0", while an int member holding 2 gives "2".
                    case 2:
                        exValue = processData.getDouble(key) + "";
                        break;
                    case 3:
                        exValue = processData.getInt(key) + "";
                        break;
                    case 4:
                        exValue = processData.getLong(key) + "";
                        break;
                    case 5:
                        // A date is turned into text by concatenation, so the result is the date's
                        // toString form, and if getDate returns null the result is the text null.
                        exValue = processData.getDate(key) + "";
                        break;
                    case 6:
                        // Booleans are read as ints, the same 1/0 form the default-value code
                        // stores. 1 gives "TRUE" and any other number gives "FALSE".
                        exValue = (processData.getInt(key) == 1) ? "TRUE"
                                : "FALSE";
                        break;
                    default:
                        throw new MFFoundationException(
                                "This type isn't supported!");
                    }
                } else {
                    exValue = "";
                }
            }
        }
        return exValue;
    }

    /**
     * Primary entry to create a process instance.
     * 
     * @param request
     *            it's ServiceRequest object
     * @return ServiceResponse
     * 
     * <pre>
     *              pdid,ptid,processInsName
     * 
     *              return processInsId
     * </pre>
     * 
     */
    private ServiceResponse createAndStartTopProcessIns(ServiceRequest request) {

        if (log.isDebugEnabled()) {
            log.debug(" create and start process instance been called");
        }

        // Compared with createTopProcessIns, this method needs inputData only when the template
        // has an input structure. An explicit ptid can choose a template version, and the validity
        // window is checked only when the latest version is used. The instance is always RUNNING
        // and always gets a deadline, and startProcessInstance runs with isStart true, so the next
        // step is queued and escalations, notifies and timeout triggers are set up. It returns 200
        // with PIID, 404 for bad input or dates, 511 for unresolved administrators, 512 for a
        // missing template and 412 otherwise.
        try {
            String pdid = request.getInputParameterStr("pdid");
            if (pdid == null || pdid.trim().length() == 0) {
                return new ServiceResponse(
                        404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessDefId"));
            }

            String processInsName = request.getInputParameterStr("processInsName");

            String ptid = request.getInputParameterStr("ptid");

            Object inputObj = request.getInputParameterObj("inputData");
            // Optional map that is passed unchanged into the queued request. A value that is not a
            // Map throws ClassCastException, which is reported as 412.
            Map followingTidAndOwners = (Map) request.getInputParameterObj("followingTidAndOwners");
            ReadWriteContainer input = null;
            // Input may be null here. It is required further down only if the chosen template
            // declares an input structure.
            if (inputObj != null) {
                input = (ReadWriteContainer) inputObj;
            }
            MFUser user = request.getWFUser();

            Connection conn = null;
            Connection orgConn = null;
            try {

                conn = this.getConnection();
                orgConn = this.getOrgConnection();

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                WorkflowProcess process = null;

                // With no ptid, the latest version for pdid is used, and it must lie inside its
                // header's validity window. A given ptid skips the window check and picks that
                // version directly, so pdid is then only checked for being non-blank.
                if (ptid == null || ptid.trim().length() == 0) {
                    process = templateQueryStore.getLatestProcessTempl(pdid,
                            conn);
                    if (process.getProcessHeader() != null) {
                        Date validFrom = process.getProcessHeader().getValidFrom();
                        Date vaildTo = process.getProcessHeader().getValidTo();
                        Timestamp curTime = new Timestamp(
                                System.currentTimeMillis());
                        // A validFrom one day in the future gives 404 BeforeValidFromDate, and a
                        // validTo that has already passed gives 404 AfterValidToDate. A null bound
                        // leaves that side of the window open, and a template without a header is
                        // not checked at all.
                        if (validFrom != null && validFrom.after(curTime)) {
                            return new ServiceResponse(
                                    404,
                                    MFMessage.getInstance().get("ProcessTmpl.BeforeValidFromDate"));
                        }
                        if (vaildTo != null && vaildTo.before(curTime)) {
                            return new ServiceResponse(
                                    404,
                                    MFMessage.getInstance().get("ProcessTmpl.AfterValidToDate"));
                        }
                    }
                } else {
                    process = templateQueryStore.getProcessTempl(ptid, conn);
                }

                ProcessDataVO processData = new ProcessDataVO();
                if (process.getInputStructDID() != null
                        && process.getInputStructDID().trim().length() > 0) {
                    // This is where missing input is rejected. It happens after the template
                    // lookup, so a template without an input structure can be started without
                    // inputData.
                    if (input == null) {
                        return new ServiceResponse(
                                404,
                                MFMessage.getInstance().get("Common.MissingInputData"));
                    }
                    // Unlike createTopProcessIns, members are not first reset to neutral values.
                    // Any member that the mapping does not cover keeps what getProcessDataStruct
                    // loaded.
                    templateQueryStore.getProcessDataStruct(
                            process.getPackageTID(), process.getPTID(),
                            processData, conn);

                    HashMap actualParameterMappings = templateQueryStore.getActualParameterMap(
                            process.getPackageTID(), process.getPTID(),
                            null,
                            1,
                            1,
                            process.getInputStructDID(), conn);

                    Iterator iter = actualParameterMappings.keySet().iterator();
                    while (iter.hasNext()) {
                        String inputkey = (String) iter.next();
                        String processKey = (String) actualParameterMappings.get(inputkey);
                        Object inputData = input.getAsActualType(inputkey);
                        processData.setAsActualType(processKey, inputData);
                    }
                }
                // As in createTopProcessIns, the clone with ProcessInfo entries feeds
                // descriptions, administrators and the start activities, and processData without
                // those entries is what gets stored.
                DataStruct newProcessData = (DataStruct)processData.clone();
                newProcessData.setInitialString("ProcessInfo.ProcessName", process.getName());
                newProcessData.setInitialString("ProcessInfo.Creator", user.getUserId());
                // This path stores the starting user's id as Starter because the instance starts
                // at once.
                newProcessData.setInitialString("ProcessInfo.Starter", user.getUserId());

                Timestamp curTime = new Timestamp(System.currentTimeMillis());

                ProcessInstanceVO pVO = initProcessInsVO(process,
                        processInsName, newProcessData, user);

                // The starter, start date and RUNNING status are set here whether or not the
                // template has a start node. This replaces the READY status that initProcessInsVO
                // gives to templates without one.
                pVO.setStarter(user.getUserId());
                pVO.setStartedDate(curTime);
                pVO.setStarter(user.getUserId());
                pVO.setStatus(ProcessInsStatus._RUNNING);

                //caculate ex attributes
                if (process.getExAttributesEle() != null) {
                    caculateProcessExAttrs(process, pVO, processData);
                }

                // The deadline is worked out for every template on this path, from processData.
                // The resulting expired date is later used by startProcessInstance to create the
                // process timeout trigger.
                DeadLineInfo deadLineInfo = process.getDeadLineInfo();
                Timestamp expectedDate = DeadLineHelper.caculateExpectedTime(
                        deadLineInfo, processData);
                pVO.setExpiredDate(expectedDate);

                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                ProcessInstanceVO createdProcess = processStore.createProcessIns(pVO, conn);

                // The data row is written before administrators are resolved, so a 511 return
                // below still leaves the instance and its data stored on this connection.
                if (process.getInputStructDID() != null
                        && process.getInputStructDID().trim().length() > 0) {
                    processData.setPiid(createdProcess.getPiid());
                    processStore.createProcessInsData(processData, conn);
                }

                List administrators = process.getAdministrators();
                Iterator iter = administrators.iterator();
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
                }

                try {
                    initialContainerMemberOfAdmins(administrators, newProcessData,  user.getUserId());
                } catch (NullVariableException e) {
                    return new ServiceResponse(
                            511,
                            MFMessage.getInstance().get("Common.NullVariable"));
                }
                // Administrators are stored before startProcessInstance runs, so the escalation
                // and notify set-up there, along with the queued work, can find them by piid.
                processStore.createProcessInsAdmins(
                        createdProcess.getPiid(), administrators, conn);

                // With isStart true, startProcessInstance creates the start instance as EXECUTED
                // and queues the next step. It also sets up escalation actions, notifies and the
                // timeout trigger, and runs the created-event actions and notifies, which this
                // method does not run itself.
                this.startProcessInstance(process, createdProcess,
                        newProcessData, request, true, followingTidAndOwners, conn,
                        orgConn);

                String createdPiid = createdProcess.getPiid();
                ServiceResponse response = new ServiceResponse(
                        200);
                response.setReturnData("PIID", createdPiid);
                return response;

            } catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Template", te);
                return new ServiceResponse(
                        512,
                        MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"),
                        te);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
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

        } catch (Exception e) {
            log.error("create and process instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"),
                    e);

        }
    }

    /**
     * Fills the instance's extended attributes A to H the way getActInsExs does for activities.
     * Each value is the template's fixed default, or if that is empty the mapped processData
     * member, or "". The values are written into the ExAttributesVO that pVO already holds, which
     * is then set back on pVO. Callers call this only when the template's attribute element is not
     * null, because the first getter here would otherwise throw.
     */
    private void caculateProcessExAttrs(WorkflowProcess process, ProcessInstanceVO pVO, ProcessDataVO processData) {
        ExAttributesEle aExAttr = process.getExAttributesEle();
        String aValue = getExValue(aExAttr.getExAttrADefaultValue(),
                aExAttr.getExAttrAMapping(), processData);
        String bValue = getExValue(aExAttr.getExAttrBDefaultValue(),
                aExAttr.getExAttrBMapping(), processData);
        String cValue = getExValue(aExAttr.getExAttrCDefaultValue(),
                aExAttr.getExAttrCMapping(), processData);
        String dValue = getExValue(aExAttr.getExAttrDDefaultValue(),
                aExAttr.getExAttrDMapping(), processData);
        String eValue = getExValue(aExAttr.getExAttrEDefaultValue(),
                aExAttr.getExAttrEMapping(), processData);
        String fValue = getExValue(aExAttr.getExAttrFDefaultValue(),
                aExAttr.getExAttrFMapping(), processData);
        String gValue = getExValue(aExAttr.getExAttrGDefaultValue(),
                aExAttr.getExAttrGMapping(), processData);
        String hValue = getExValue(aExAttr.getExAttrHDefaultValue(),
                aExAttr.getExAttrHMapping(), processData);

        // The cast requires pVO to have been created with an ExAttributesVO instance.
        // ProcessInstanceVO supplies it here, because this method never creates one.
        ExAttributesVO exAttributes = (ExAttributesVO)pVO.getExAttributes();
        exAttributes.setExAttributeA(aValue);
        exAttributes.setExAttributeB(bValue);
        exAttributes.setExAttributeC(cValue);
        exAttributes.setExAttributeD(dValue);
        exAttributes.setExAttributeE(eValue);
        exAttributes.setExAttributeF(fValue);
        exAttributes.setExAttributeG(gValue);
        exAttributes.setExAttributeH(hValue);
        pVO.setExAttributes(exAttributes);
    }

    /**
     * Creates the instance's first activity instance from the initial activity template as a route
     * instance. When the template has a start node, it also creates the start activity instance
     * through createStartNode. When isStart is true, it then queues one asynchronous request for
     * the next step and sets up escalations, notifies, the timeout trigger and created-event work.
     * Performers and followingTdid are read again from the original request, not passed in. Every
     * failure propagates to the caller, which returns 412.
     */
    private void startProcessInstance(WorkflowProcess process,
            ProcessInstanceVO createdProcess, DataStruct newProcessData, ServiceRequest request,
            boolean isStart, Map followingTidAndOwners, Connection conn, Connection orgConn) throws Exception {

        MFUser user = request.getWFUser();
        Object performersObj = request.getInputParameterObj("performers");
        String followingTid = request.getInputParameterStr("followingTdid");
        // A blank followingTdid, whether empty or only spaces, becomes null, so the queued request
        // leaves that parameter out.
        if (followingTid != null && followingTid.trim().length() == 0) {
            followingTid = null;
        }

        Object inputObj = request.getInputParameterObj("inputData");
        ReadWriteContainer input = null;
        if (inputObj != null) {
            input = (ReadWriteContainer) inputObj;
        }
        // The route instance is timestamped two seconds in the past, and createStartNode later
        // uses one second in the past. For example, at 10:00:05.000 the route instance gets about
        // 10:00:03.000 and the start instance about 10:00:04.000, so the times follow creation
        // order and come before anything created afterwards.
        Timestamp curTime = new Timestamp(System.currentTimeMillis() - 2000);
        TemplateMemoryStore templateStore = TemplateDAO.getTemplateQueryStore();
        ActivityInstanceStore store = ActivityInstanceDAO.getActivityInstanceStore();

        // The initial activity template always becomes a route-type instance, with insideType 1
        // and automatic start and finish modes, whatever type the template declares.
        Activity activity = templateStore.getActivityTempl(
                process.getInitialActivityTID(), conn);
        ActivityInstanceVO activityIns = new ActivityInstanceVO();
        activityIns.setActivityName(activity.getName());
        activityIns.setAtid(activity.getATID());
        activityIns.setAdid(activity.getId());
        activityIns.setInsideType(1);
        activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
        String desc = EngineUtil.translateVariables(activity.getDescription(),
                newProcessData);
        activityIns.setDesc(desc);
        activityIns.setLastModifieddate(curTime);
        activityIns.setPiid(createdProcess.getPiid());
        activityIns.setPriority(activity.getPriority());
        activityIns.setProcessName(process.getName());
        activityIns.setPtid(process.getPTID());
        activityIns.setPdid(process.getId());
        activityIns.setStartedDate(curTime);
        activityIns.setLastModifieddate(curTime);
        // With a start node, this first route instance is stored as COMPLETED with a completed
        // date, and createStartNode links the start instance to it through its aiid. Without a
        // start node it is READY, and the ExecuteServerActivity request queued below names it.
        if (process.isIncludeStartNode()) {
            activityIns.setStatus(ActivityInsStatus._COMPLETED);
        } else {
            activityIns.setStatus(ActivityInsStatus._READY);
        }
        activityIns.setStartMode(AutomationMode._AUTOMATIC_TYPE);
        activityIns.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
        if (process.isIncludeStartNode()) {
            activityIns.setCompletedDate(curTime);
            activityIns.setStatus(ActivityInsStatus._COMPLETED);
        }
        ActivityInstanceVO createdActivityIns = store.createActivityIns(
                activityIns, conn);
        // The aiid sent on belongs to the start instance when one is created, and otherwise to
        // this route instance.
        String newAiid = createdActivityIns.getAiid();
        if (process.isIncludeStartNode()) {
            newAiid = createStartNode(process, createdProcess, newProcessData, user,
                    activity, createdActivityIns, isStart, conn);
        }

        // Work is handed on only when isStart is true. A template with a start node queues
        // TransitActivityIns on the transition queue, because its start instance is already
        // EXECUTED. A template without one queues ExecuteServerActivity on the route-activity
        // queue for the READY route instance.
        if (isStart) {
            AsyncServiceRequest newRequest = new AsyncServiceRequest();
            newRequest.setModule("ActivityIns");
            if (process.isIncludeStartNode()) {
                newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
                newRequest.setService("TransitActivityIns");
            } else {
                newRequest.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
                newRequest.setService("ExecuteServerActivity");
            }
            newRequest.setWFUser(user);
            newRequest.setSessionId(curSessionId);
            newRequest.setInputParameter("aiid", newAiid);
            if (followingTidAndOwners != null) {
                newRequest.setInputParameter("followingTidAndOwners",
                        followingTidAndOwners);
            }
            // A performers value that is not a PotentialOwners throws ClassCastException here,
            // after the activity instances were created, and the caller reports it as 412.
            PotentialOwners performers = null;
            if (performersObj != null) {
                performers = (PotentialOwners) performersObj;
                newRequest.setInputParameter("performers", performers);
            }
            if (followingTid != null && followingTid.trim().length() > 0) {
                newRequest.setInputParameter("followingTdid", followingTid);
            }
            // The request is sent first. The steps after it then set up escalation actions and
            // notifies from newProcessData, create the timeout trigger from the stored instance's
            // expired date, and finally run the created-event actions and notifies.
            MDBMessageSender.send(newRequest);

            //init escalation actions
            EscalationActionHelper.initProcessEscalationActions(process,
                    createdProcess, newProcessData);

            //init notifies
            NotifyHelper.initProcessNotifys(process,
                    createdProcess, newProcessData);

            //create process timeouttrigger
            EscalationActionHelper.createProcessTimeOutTrigger(process, createdProcess, createdProcess.getExpiredDate());

            //execute actions which event type is created
            List createActions = process.getActionsByEventType(EventType._CREATED);
            EscalationActionHelper.executeActions(createActions, newProcessData,
                    createdProcess, null, user, curSessionId, conn);

            //execute notifies which event type is created
            List createNotifys = process.getNotifysByEventType(EventType._CREATED);
            NotifyHelper.executeNotifys(createNotifys, createdProcess, null,
                    newProcessData, user, conn, orgConn);
        }
        List apps = process.getApplications();
        Set fdids = null;
        Iterator iter = apps.iterator();
        while (iter.hasNext()) {
            Application app = (Application) iter.next();

            if (app.getApplicationType().getValue() == ApplicationType.FORM_TYPE) {
                String fdid = app.getLocation();
                if (fdids == null) {
                    fdids = new HashSet();
                }
                if (fdid != null && fdid.trim().length() > 0) {
                    fdids.add(fdid);
                }
            }
        }

        // The audit entry casts input to DataStruct, and a null input passes that cast as null. In
        // createTopProcessIns with a start node this runs in addition to the audit step there.
        if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
            //create process audit trail object
            AuditTrailHelper.createProcessAudit(createdProcess.getPiid(),
                    createdProcess.getProcessName(), user.getUserId(),
                    user.getUserName(), request.getService(), (DataStruct)input);
        }
    }



    /**
     * Creates the start activity instance that follows the first route instance, along with its
     * task for the current user. It loads the start activity template and uses the first
     * transition leaving the initial activity as the incoming transition. It converts the template
     * type to an instance type: block, route, subflow, or for tools a route, a non-interactive
     * application or an interactive one. With isStart true the instance is EXECUTED with the
     * template's start and finish modes, and otherwise it is READY and automatic. It returns the
     * new aiid. Any failure is rethrown as a plain Exception that carries only the original's
     * toString text.
     */
    private String createStartNode(WorkflowProcess process, ProcessInstanceVO createdProcess, DataStruct newProcessData, MFUser user, Activity activity, ActivityInstanceVO preActivityIns, boolean isStart, Connection conn) throws Exception { 
        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
        ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore(); 
        try { 
            Activity newActivity = templateQueryStore.getActivityTempl(process.getStartActivityTID(), conn);
            // The initial activity must have at least one outgoing transition, or get(0) throws
            // IndexOutOfBoundsException, which the catch below rethrows. When there are several,
            // only the first one in the returned order is used.
            List transitions = templateQueryStore.getTransitionTmplByFrom(process.getPTID(), process.getInitialActivityDID(), conn);            
            Transition fromTransition = (Transition)transitions.get(0); 
            Timestamp curTime = new Timestamp(System.currentTimeMillis() - 1000L);
            //create activity instance;  
            ActivityInstanceVO activityIns = new ActivityInstanceVO();
            activityIns.setActivityName(newActivity.getName());
            activityIns.setAtid(newActivity.getATID());
            activityIns.setAdid(newActivity.getId()); 
            // The template's type value is set first as a fallback. The checks below replace it
            // with the matching instance type for block, route and implementation activities.
            activityIns.setActivityType(newActivity.getActivityType().getValue());
            activityIns.setInsideType(1); 
            activityIns.setFromTransitionDid(fromTransition.getId());
            if(newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE)
                activityIns.setActivityType(ActivityInsType._BLOCK_TYPE);
            if(newActivity.getActivityType().getValue() == ActivityType.ROUTE_TYPE)
                activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
            if(newActivity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
                if(newActivity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE)
                    activityIns.setActivityType(ActivityInsType._IMPL_SUBFLOW_TYPE);                
                if(newActivity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
                    Tool tool = (Tool)newActivity.getImplementation();
                    String appdid = tool.getDID();
                    // A start activity whose tool names no application is handled as a route,
                    // since there is nothing for it to run.
                    if(newActivity.isStart() && (appdid == null || appdid.trim().length() == 0))
                        activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
                    else {
                        int comValue = newActivity.getComponentType().getValue();
                        // Only interactive and non-interactive component types get an
                        // application-based type. For any other component type, the instance keeps
                        // the raw template type set above.
                        if(comValue == ComponentType._INTERACTIVE_VALUE_TYPE || comValue == ComponentType._NON_INTERACTIVE_VALUE_TYPE) {                            
                            Application app = process.getApplication(appdid);
                            if(app != null) {
                                // Every application type other than URL or form counts as
                                // non-interactive. An application id that the process cannot find
                                // falls back to interactive.
                                if(ApplicationType.URL_TYPE != app.getApplicationType().getValue() && ApplicationType.FORM_TYPE != app.getApplicationType().getValue()) {
                                    activityIns.setActivityType(ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE);
                                }
                                else {
                                    activityIns.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
                                }
                            }
                            else
                                activityIns.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
                        }
                    }
                }
            }           
            activityIns.setPiid(preActivityIns.getPiid());
            activityIns.setPtid(preActivityIns.getPtid());
            activityIns.setFromActInsId(preActivityIns.getAiid());
            
            // The description is translated only when it is not blank, and a null or blank
            // expression is stored unchanged.
            String desc = newActivity.getDescXpression(); 
            if(desc != null && desc.trim().length() > 0)            
                desc = EngineUtil.translateVariables(desc, newProcessData);
            activityIns.setDesc(desc);                             
            activityIns.setLastModifieddate(curTime);           
            activityIns.setPiid(createdProcess.getPiid()); 
            activityIns.setPriority(newActivity.getPriority());
            activityIns.setProcessName(process.getName());
            activityIns.setPtid(process.getPTID());
            activityIns.setPdid(process.getId());
            activityIns.setStartedDate(curTime);
            activityIns.setStarterId(user.getUserId());   
            activityIns.setExecutorId(user.getUserId()); 
            activityIns.setLastModifieddate(curTime);
            activityIns.setCompletedDate(curTime);
            if(isStart) {
                activityIns.setStatus(ActivityInsStatus._EXECUTED);
                activityIns.setStartMode(newActivity.getStartMode().getValue());
                activityIns.setFinishMode(newActivity.getFinishMode().getValue());
            }
            else {
                activityIns.setStatus(ActivityInsStatus._READY);
                activityIns.setStartMode(AutomationMode._AUTOMATIC_TYPE);
                activityIns.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
            }
            
            activityIns.setFromActInsId(preActivityIns.getAiid());
            // The extended attributes are worked out from the start activity's attribute element
            // against newProcessData, using the route instance's ExAttributes object as the
            // target.
            ExAttributes actExAttributes = getActInsExs(preActivityIns, newActivity, newProcessData);
            activityIns.setExAttributes(actExAttributes); 
            ActivityInstanceVO createdActivityIns = activityStore.createActivityIns(activityIns, conn); 
            // The current user is the only id offered as an available owner of the start task.
            Set availableUsers = new HashSet();
            availableUsers.add(user.getUserId());
            TaskStore workItemStore = TaskDAO.getTaskStore(); 
             
            if (isStart) {

                // With isStart true, the task names the current user as assignee and passes the
                // value 3. Otherwise it passes no assignee and the value 1, and the user appears
                // only in the available set.
                workItemStore.createTasksOfActivity(createdActivityIns, curTime, null, user.getUserId(),
                        AssignType.ASSIGNED, 3, availableUsers, conn);
                
            }
            else {
                workItemStore.createTasksOfActivity(createdActivityIns, curTime, null, null,
                        AssignType.ASSIGNED, 1, availableUsers,
                        conn);
            }
            return createdActivityIns.getAiid();
        }        
        catch (Exception ee) { 
            // The stack trace is printed only at debug level. The rethrown Exception keeps only
            // the message text, so a missing start template reaches the caller as a plain
            // Exception and ends as 412, not as the 512 used for TemplateNotExist.
            if(log.isDebugEnabled()) {
                ee.printStackTrace();
            }
            throw new Exception(ee.toString());
        } 
    }
    
    /**
     * Returns under ProcessTemplate the template with the given ptid, as the database store loads
     * it for this user. A blank ptid gives 404, a missing template gives 512 and any other failure
     * gives 412.
     */
    private ServiceResponse getProcessTemplateById(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process template by process template id");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            MFUser user = request.getWFUser();  
            String ptid = request.getInputParameterStr("ptid");          
            if (ptid == null || ptid.trim().length() == 0) {
                log.error(" missing or invalid process template id");
                return
                new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
            }
            
            // The 200 response is created before the lookup and returned only if nothing fails.
            // The returns in the catch blocks replace it, and the finally block still closes the
            // connection on those paths.
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore(); 
                ProcessTemplate process = templateStore.getProcessTemplateById(ptid, user, conn); 
                response.setReturnData("ProcessTemplate", process);
            }
            catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Template", te);               
                return new ServiceResponse(512,
                    MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
            
        }
        catch (Exception e) {
            log.error("get process template by id error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    } 
    
    /**
     * Copies selected fields of the latest template for pdid into a new ProcessTemplateVO: id and
     * name, ptid, user-defined extended values, the redefinable and process headers, description,
     * initial activity ids and publish date. Both header casts require the template to return the
     * Basic implementations, or the cast fails and the result is 412. A blank pdid gives 404 with
     * the template-id message, and a missing template gives 512.
     */
    private ServiceResponse getLatestProcessTemplateByPDID(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get latest available process template by process def id");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            request.getWFUser();  
            String pdid = request.getInputParameterStr("pdid");          
            if (pdid == null || pdid.trim().length() == 0) {
                log.error(" missing or invalid process def id");
                return
                new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
            }
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
                WorkflowProcess process = templateQueryStore.getLatestProcessTempl(pdid, conn);
                // The value object is a new copy, so later changes to it do not reach the cached
                // WorkflowProcess. The header objects, however, are passed by reference.
                ProcessTemplateVO processTmpl = new ProcessTemplateVO(process.getId(), process.getName());
                processTmpl.setPTID(process.getPTID());
                processTmpl.setUserDefinedExValueMap(process.getUserDefinedExValueMap());
                processTmpl.setRedefinableHeader((BasicRedefinableHeader)process.getRedefinableHeader());
                processTmpl.setDescription(process.getDescription());
                processTmpl.setInitialActivityDID(process.getInitialActivityDID());
                processTmpl.setInitialActivityTID(process.getInitialActivityTID());
                processTmpl.setPublishDate(process.getPublishDate());
                processTmpl.setProcessHeader((BasicProcessHeader)process.getProcessHeader());
                response.setReturnData("ProcessTemplate", processTmpl);
            }
            catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Template", te);               
                return new ServiceResponse(512,
                    MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
            
        }
        catch (Exception e) {
            log.error("get process template by id error", e);
            e.printStackTrace();
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    } 
      
    /**
     * Returns one Page of the templates this user and session may see, for the window given by
     * start and count and shaped by the filter and orderFilter strings. The database store's last
     * flag is false here. start and count must both be present, or the result is 404. A
     * non-numeric value such as "ten" throws NumberFormatException from the Integer constructor,
     * and the outer catch returns 412.
     */
    private ServiceResponse queryProcessTemplatesAndCounts(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get all process templates of current user has permission");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            int start = 0;
            String startStr = request.getInputParameterStr("start");
            if(startStr == null)
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
            else
                start = new Integer(startStr);
            int count = 0;            
            String countStr = request.getInputParameterStr("count");
            if(countStr == null)
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
            else
                count = new Integer(countStr);
            String filter = request.getInputParameterStr("filter"); 
            String orderFilter = request.getInputParameterStr("orderFilter");
            MFUser user = request.getWFUser();  
            String sessionId = request.getSessionId();
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
                Page page = templateStore.queryProcessTemplates(user, sessionId, filter, orderFilter, start, count, false, conn);
                response.setReturnData("ProcessTemplates", page);
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
        }
        catch (Exception e) {
            log.error("query process templates and count error", e);            
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    }
    
    /**
     * The list variant of queryProcessTemplatesAndCounts. It takes the same filter, order, user
     * and session, but no start or count, so the whole result is returned as one list.
     */
    private ServiceResponse queryProcessTemplates(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process templates of current user has permission and indicated counts");
        }
        ServiceResponse response = null; 
        Connection conn = null;
        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();
            String filter = request.getInputParameterStr("filter"); 
            String orderFilter = request.getInputParameterStr("orderFilter");
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore(); 
                List processTemplates = templateStore.queryProcessTemplates(user, sessionId, filter, orderFilter, false, conn);
                response.setReturnData("ProcessTemplates", processTemplates);
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
        }
        catch (Exception e) {
            log.error("query process templates error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    } 
    
    /**
     * Returns a new container for the latest template's input structure, filled with the
     * template's default values. Where the container has mDepId or mOrgId members, it also sets
     * them to the caller's department and organization. In development run mode the package is
     * cleared from the memory store after the template is looked up and before its containers and
     * defaults are read. Here TemplateNotExist and every other exception are caught on the same
     * level as the connection, and the finally block closes the connection for every outcome.
     */
    private ServiceResponse getInitialInContainer(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process Initial In Container been called");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            String pdid = request.getInputParameterStr("pdid"); 
            if (pdid == null || pdid.trim().length() == 0) {
                log.error(" missing or invalid process def id");
                return new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessDefId"));
            }
            response = new ServiceResponse(200);
            conn = getConnection();
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
            WorkflowProcess process = templateQueryStore.getLatestProcessTempl(pdid, conn);
            if(MFSystemProperties.getInstance().getRunModeType().getValue() == RunModeType.DEVELOPMENT_TYPE) {
                templateQueryStore.cleanUpMemoryPackage(process.getPackageTID());
            }
            ReadWriteContainer inputContainer = 
                    templateQueryStore.getOutContainer(process.getPackageTID(), process.getInputStructDID(), conn);
            HashMap inDefaultValues = templateQueryStore.getInDefaultValueMapOfProcess(process.getPackageTID(), process.getPTID(), process.getInputStructDID(), conn);
            // setDefaultValues writes each default according to its type code and changes the
            // container directly. The cast requires the container to also be a DataStruct.
            this.setDefaultValues((DataStruct) inputContainer, inDefaultValues);
            MFUser user = request.getWFUser();
            // Only the first department id from the user's collection is used. When a user has
            // several, which one comes first depends on that collection's iteration order.
            String depId = null;
            if(!CommonUtil.isNullOrEmpty(user.getDepIds())) {
                depId = (String)user.getDepIds().iterator().next();
            }
            // Members are set only when the structure declares them, so a template without mDepId
            // or mOrgId gets a container unchanged by this step.
            if(!CommonUtil.isNullOrEmpty(depId)) {
                if(inputContainer.getMemberNames().contains("mDepId")) {
                    inputContainer.setString("mDepId", depId);
                }
            }            
            if(!CommonUtil.isNullOrEmpty(user.getOrgId())) {
                if(inputContainer.getMemberNames().contains("mOrgId")) {
                    inputContainer.setString("mOrgId", user.getOrgId());
                }
            } 
            
            response.setReturnData("initialInContainer", inputContainer);
        }
        catch (TemplateNotExist te) {
            log.fatal("Unable to Get Process Template", te);            
            TraceHelper.logErrorWithStackTrace(log, te);
            return new ServiceResponse(512,
                    MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
        }
        catch (Exception e) {
            log.error("get process initial in container error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        finally {
            try {
                if (!EngineUtil.isGetConnByRequest() && conn != null) 
                    conn.close();
            }
            catch (SQLException e1) {
                log.fatal("unable to close connection", e1);
            }
        }
        return response;
    }
    
    /**
     * Returns an empty process-data structure for the latest template of pdid, with mDepId and
     * mOrgId preset as initial strings from the caller when those members exist. Nothing is read
     * from any process instance. A blank pdid gives 404, a missing template gives 512 and other
     * failures give 412.
     */
    private ServiceResponse getProcessData(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process data been called");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            String pdid = request.getInputParameterStr("pdid"); 
            if (pdid == null || pdid.trim().length() == 0) {
                log.error(" missing or invalid process def id");
                return new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessDefId"));
            }
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                MFUser user = request.getWFUser();
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
                WorkflowProcess process = templateQueryStore.getLatestProcessTempl(pdid, conn);
                ProcessDataVO processData = new ProcessDataVO();
                templateQueryStore.getProcessDataStruct(process.getPackageTID(), process.getPTID(), processData, conn);
                String depId = null;
                if(!CommonUtil.isNullOrEmpty(user.getDepIds())) {
                    depId = (String)user.getDepIds().iterator().next();
                }
                if(!CommonUtil.isNullOrEmpty(depId)) {
                    if(processData.getMemberNames().contains("mDepId")) {
                        processData.setInitialString("mDepId", depId);                    
                    }
                }            
                if(!CommonUtil.isNullOrEmpty(user.getOrgId())) {
                    if(processData.getMemberNames().contains("mOrgId")) {
                        processData.setInitialString("mOrgId", user.getOrgId());                    
                    }
                } 
                
                response.setReturnData("ProcessData", processData);
            }
            catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Data", te);
                
                TraceHelper.logErrorWithStackTrace(log, te);
                return new ServiceResponse(512,
                        MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
        }
        catch (Exception e) {
            log.error("get process data error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    }


	/**
	 * Service handler for the default input of an activity template. It builds the container with
	 * the (atid, conn) overload, writes the activity's default map into it by member type, and
	 * returns it under InContainer. A blank atid gives 404 and a missing template gives 512. Parse
	 * failures and unknown type codes go to the outer catch and give 412.
	 */
	private ServiceResponse getActTmplInputData(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get activity tmpl input data");
		try {
			String atid = inputData.getInputParameterStr( "atid");
			if (atid == null || atid.trim().length() == 0) {
				log.error(" missing or invalid atid");
				return new ServiceResponse(404, MFMessage.getInstance().get( "Common.InvalidInputData"));
			}

			ServiceResponse sResp = new ServiceResponse(200);
			BasicReadOnlyContainer inContainer = null;
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateMemoryStore qStore = TemplateDAO.getTemplateQueryStore();
				// The memory-store template supplies the ids that the default map is looked up by,
				// while the overload called next loads the same atid from the database store.
				Activity actTmpl = qStore.getActivityTempl(atid, conn);
				inContainer = getActTmplInputData(atid, conn);
				HashMap inDefaultValueMap = qStore.getInDefaultValueMap(
					actTmpl.getPKGTID(), actTmpl.getPTID(), actTmpl.getATID(),
					actTmpl.getInputStructDID(), conn);
				for (Iterator keyItr = inDefaultValueMap.keySet().iterator(); keyItr
					.hasNext();) {
					String inputkey = (String) keyItr.next();
					String tmpValue = (String) inDefaultValueMap.get(inputkey);
					// container type codes: 1 string, 2 double, 3 int, 4 long, 5 date, 6 boolean
					switch (inContainer.getType(inputkey)) {
						case 1 :
							inContainer.setString(inputkey, tmpValue);
							break;
						case 2 :
							inContainer.setDouble(inputkey, Double
								.parseDouble(tmpValue));
							break;
						case 3 :
							inContainer
								.setInt(inputkey, Integer.parseInt(tmpValue));
							break;
						case 4 :
							inContainer
								.setLong(inputkey, java.lang.Long.parseLong(tmpValue));
							break;
						case 5 :
							inContainer.setDate(inputkey, Timestamp
								.valueOf(tmpValue));
							break;
						case 6 :
							int tmpBool = ("TRUE".equalsIgnoreCase(tmpValue))
								? 1
								: 0;
							inContainer.setInt(inputkey, tmpBool);
							break;
						default :
							throw new MFFoundationException(
								"This type isn't supported!");
					}
				}
			} catch (TemplateNotExist wfe) {
				log.fatal("Unable to Get Process Template", wfe);
				return new ServiceResponse(512, MFMessage.getInstance().get(
					"ProcessTmpl.TemplateNotExist"), wfe);
			} finally {
				// The connection is closed before the response data is set, which works because
				// the container has already been built in memory.
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			sResp.setReturnData("InContainer", inContainer);
			return sResp;

		} catch (Exception e) {
			log.error("get activity input container error", e);
			TraceHelper.logErrorWithStackTrace(log,e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);

		}
	}

	/**
	 * gets the block template diagram of the given btid
	 */
	private ServiceResponse getBlockTmplDiagram(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get block template Diagram of current tmplete id");
		// Builds a diagram of one block activity. It holds the activity templates loaded for the
		// block id with the value 2, the transitions loaded for the owning ptid, and the swimlanes
		// for that ptid and block, and it is named after the block. A missing block gives 415
		// ObjectDoesnotExist, not the 512 used by the template handlers. This handler's outer
		// catch logs without the stack-trace helper.
		try {
			String btid = inputData.getInputParameterStr( "btid");
			if (btid == null || btid.trim().length() == 0) {
				log.error(" missing or invalid block tempate id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse sResp = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateMemoryStore qStore = TemplateDAO.getTemplateQueryStore();
				Activity blTmpl = qStore.getActivityTempl(btid, conn);
				// The block's own ptid is what transitions and swimlanes are read by, so the
				// caller only needs to send the block id.
				String ptid = blTmpl.getPTID();
				TemplateDBStore tStore = TemplateDAO.getTemplateStore();
				HashMap activityTmpls = new HashMap();
				tStore.getActivityTmpls(btid, 2, false, activityTmpls, conn);
				HashMap transitions = new HashMap();
				tStore.getProcessTransitions(ptid, transitions, conn);
				BlockTmplDiagramImpl blockTmplDiagram = new BlockTmplDiagramImpl();
				blockTmplDiagram.setActivityTmpls(activityTmpls);
				blockTmplDiagram.setTransitions(transitions);
				List swimlines = new ArrayList();
				tStore.getSwimlines(ptid, btid, swimlines,conn);
				blockTmplDiagram.setSwimlines(swimlines);
				blockTmplDiagram.setPtid(ptid);
				blockTmplDiagram.setName(blTmpl.getName());
				sResp
					.setReturnData("BlockTmplDiagram", blockTmplDiagram);
			} catch (TemplateNotExist wfe) {
				log.fatal("Unable to get Activity template  Diagram by activity template id", wfe);
				return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return sResp;
		} catch (Exception e) {
			log.error("get block template diagram error", e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse getProcessTmplDiagram(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get process template Diagram of current ins id");
		// Builds a process diagram either for a template or for the subprocess behind a subflow
		// activity. If isTop is exactly "TRUE", ptid is a template id and activities are loaded
		// with the flag false. Any other value, including null or "true", treats ptid as a subflow
		// activity id. That switches to the subflow's template id, or to the latest template id
		// for its definition id when no template id is set, and activities are loaded with the
		// flag true.
		try {
			String ptid = inputData.getInputParameterStr( "ptid");
			String isTop = inputData.getInputParameterStr( "isTop");
			if (ptid == null || ptid.trim().length() == 0) {
				log.error(" missing or invalid process template id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}

			ServiceResponse sResp = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateDBStore tStore = TemplateDAO.getTemplateStore();
				HashMap activityTmpls = new HashMap();
				String name="";
				if("TRUE".equals(isTop)){
					tStore.getActivityTmpls(ptid, 1, false, activityTmpls, conn);
					name =tStore.getProcessTempl(ptid, conn).getName();
				}else{
					TemplateMemoryStore queryStore=TemplateDAO.getTemplateQueryStore();
					Activity blTmpl = queryStore.getActivityTempl(ptid, conn);
					// The activity must be a subflow. For any other kind, this cast throws
					// ClassCastException, and the outer catch returns 412.
					SubFlow subFlow=(SubFlow)blTmpl.getImplementation();
					if(!CommonUtil.isNullOrEmpty(subFlow.getTID())){
						ptid=subFlow.getTID();
					}else{
						ptid=tStore.getLatestPTIDByPDID(subFlow.getDID(), conn);
					}
					tStore.getActivityTmpls(ptid, 1, true, activityTmpls, conn);
					name =blTmpl.getName();
				}
				// Transitions and swimlanes are read for the resolved ptid, which is the
				// subprocess's template when a subflow was given. Swimlanes use the block id "0".
				HashMap transitions = new HashMap();
				tStore.getProcessTransitions(ptid, transitions, conn);
				ProcessTmplDiagramImpl processTmplDiagram = new ProcessTmplDiagramImpl();
				processTmplDiagram.setActivityTmpls(activityTmpls);
				processTmplDiagram.setTransitions(transitions);
				TemplateMemoryStore queryStore=TemplateDAO.getTemplateQueryStore();
				List swimlines = queryStore.getSwimlines(ptid, "0",conn);
				processTmplDiagram.setSwimlines(swimlines);
				processTmplDiagram.setPtid(ptid);
				processTmplDiagram.setName(name);
				sResp.setReturnData("ProcessTmplDiagram", processTmplDiagram);
			} catch (TemplateNotExist wfe) {
				log.fatal("Unable to get Process template  Monitor by process instance id", wfe);
				return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return sResp;
		} catch (Exception e) {
			log.error("get process template error", e);
			TraceHelper.logErrorWithStackTrace(log,e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * Lists a process's activity templates from the database store. For implementation activities,
	 * it then fills each value object from the memory-store activity template through
	 * initActivityTmpl, and other types are returned as the database store built them. The
	 * comparison uses the fully qualified api ActivityType. The imported ActivityType in this
	 * class is the template-model one used elsewhere. Failures give 412, because no catch for
	 * TemplateNotExist is present.
	 */
	private ServiceResponse getActivityTmplsByPTID(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get activity templates by process template id");
		try {
			String ptid = inputData.getInputParameterStr( "ptid");
			if (ptid == null || ptid.trim().length() == 0) {
				log.error(" missing or invalid process template id");
				return new ServiceResponse(404, MFMessage.getInstance().get( "ProcessTmpl.InvalidProcessTmplId"));
			}

			ServiceResponse sResp = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateDBStore tStore = TemplateDAO.getTemplateStore();
				List actTmpls=tStore.getActivityTmplsOfProcess(ptid, conn);
				TemplateMemoryStore qStore = TemplateDAO.getTemplateQueryStore();
				for (Iterator iter = actTmpls.iterator(); iter.hasNext();) {
					ActivityTmplVO actTmplVO = (ActivityTmplVO) iter.next();
					if (actTmplVO.getActivityType().getValue() == com.gallarel.api.template.activity.ActivityType.IMPLEMENTATION_TYPE) {
						Activity actTmpl = qStore.getActivityTempl(actTmplVO.getAtid(), conn);
						actTmpl.initActivityTmpl(actTmplVO);
					}
				}
				sResp.setReturnData("ActivityTmpls", actTmpls);

			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return sResp;
		} catch (Exception e) {
			log.error("get activity templates by process template id error", e);
			TraceHelper.logErrorWithStackTrace(log,e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	/**
	 * Looks up one activity in the memory store by process template id and activity definition id,
	 * copies it into a new ActivityTmplVO and returns that copy. A null lookup result gives 415
	 * with the TemplateNotExist message. A TemplateNotExist thrown by the lookup has no separate
	 * catch here, so it ends as 412.
	 */
	private ServiceResponse getActivityTmplById(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get activity templates by process template id and activity def id");
		try {
			String ptid = inputData.getInputParameterStr( "ptid");
			if (ptid == null || ptid.trim().length() == 0) {
				log.error(" missing or invalid process template id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			String adid = inputData.getInputParameterStr( "adid");
			if (adid == null || adid.trim().length() == 0) {
				log.error(" missing or invalid activity def id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			ServiceResponse sResp = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateMemoryStore tStore = TemplateDAO.getTemplateQueryStore();
				Activity actImpl = tStore.getActivityTempl(ptid, adid, conn);
				// Returning from inside the try still runs the finally block, so the connection is
				// also closed on this path.
				if(actImpl==null){
					return new ServiceResponse(415, MFMessage.getInstance().get( "ProcessTmpl.TemplateNotExist"));
				}
				ActivityTmplVO actTmpl = new ActivityTmplVO();
				actImpl.initActivityTmpl(actTmpl);
				sResp.setReturnData("ActivityTmpl", actTmpl);

			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return sResp;
		} catch (Exception e) {
			log.error("get activity templaet by ptid and adid error", e);
			TraceHelper.logErrorWithStackTrace(log,e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * Same as getActivityTmplById, but it takes one activity template id instead of a process id
	 * and definition id pair. A null result gives 415 and a thrown lookup error gives 412.
	 */
	private ServiceResponse getActivityTmplByATId(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get activity templates by activity template id");
		try {
			String atid = inputData.getInputParameterStr( "atid");
			if (atid == null || atid.trim().length() == 0) {
				log.error(" missing or invalid activity template id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			ServiceResponse sResp = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateMemoryStore tStore = TemplateDAO.getTemplateQueryStore();
				Activity actImpl = tStore.getActivityTempl(atid, conn);
				if(actImpl==null){
					return new ServiceResponse(415, MFMessage.getInstance().get( "ProcessTmpl.TemplateNotExist"));
				}
				ActivityTmplVO actTmpl = new ActivityTmplVO();
				actImpl.initActivityTmpl(actTmpl);
				sResp.setReturnData("ActivityTmpl", actTmpl);

			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return sResp;
		} catch (Exception e) {
			log.error("get activity templaet by ptid and adid error", e);
			TraceHelper.logErrorWithStackTrace(log,e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * Same enrichment as getActivityTmplsByPTID, but the database store collects the activity
	 * templates for a process definition id. Which template versions that covers is decided by the
	 * store. A blank pdid gives 404 with the definition-id message.
	 */
	private ServiceResponse getActivityTmplsByPDID(ServiceRequest inputData) {

		if (log.isDebugEnabled())
			log.debug(" get activity templates by process def id");
		try {
			inputData.getWFUser();
			String pdid = inputData.getInputParameterStr( "pdid");
			log.debug("the process def id is:" + pdid);
			if (pdid == null || pdid.trim().length() == 0) {
				log.error(" missing or invalid process def id");
				return new ServiceResponse(404, MFMessage.getInstance().get( "ProcessTmpl.InvalidProcessDefId"));
			}

			ServiceResponse sResp = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				TemplateDBStore tStore = TemplateDAO.getTemplateStore();
				List actTmpls=tStore.getActivityTmplsOfPDID(pdid, conn);
				TemplateMemoryStore qStore = TemplateDAO.getTemplateQueryStore();
				for (Iterator iter = actTmpls.iterator(); iter.hasNext();) {
					ActivityTmplVO actTmplVO = (ActivityTmplVO) iter.next();
					if (actTmplVO.getActivityType().getValue() == com.gallarel.api.template.activity.ActivityType.IMPLEMENTATION_TYPE) {
						Activity actTmpl = qStore.getActivityTempl(actTmplVO.getAtid(), conn);
						actTmpl.initActivityTmpl(actTmplVO);
					}
				}
				sResp.setReturnData("ActivityTmpls", actTmpls);

			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return sResp;
		} catch (Exception e) {
			log.error("get activity templates by pdid error", e);
			TraceHelper.logErrorWithStackTrace(log,e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
    



	/**
	 * Resolves each administrator to concrete values against the process data, according to its
	 * type value. Type 1 takes the creating user's id. Type 5 takes the user id that the
	 * user-value expression resolves to. Type 8 translates department and role values that are
	 * marked dynamic, and then sets DEPANDROLE, DEP or ROLE according to which are set. Other type
	 * values keep the admin type the caller's loop gave them. An expression that resolves to null
	 * or blank throws NullVariableException carrying the expression text, and both callers turn
	 * that into 511.
	 */
	private void initialContainerMemberOfAdmins(List administrators,
			DataStruct processData, String userId) throws NullVariableException,
			MFException {
		ProcessAdminInfo adminInfo = null;
		Iterator iter = administrators.iterator();
		while (iter.hasNext()) {
			adminInfo = (ProcessAdminInfo) iter.next();
			int type = adminInfo.getType().getValue();
			switch (type) {
			// owner of the instance
			case 1:
				adminInfo.setUserValue(userId);
				adminInfo.setAdminType(ProcessInsAdminType.USER);
				break;
			// user given by a variable
			case 5:
				String value = EngineUtil.translateSingleVariable(adminInfo
						.getUserValue(), processData);
				if (value == null || value.trim().length() == 0) {
					throw new NullVariableException(
							"the user value '"
									+ adminInfo.getUserValue()
									+ "' using in ins administrator can not be null");
				}
				else {
					adminInfo.setUserValue(value);
					adminInfo.setAdminType(ProcessInsAdminType.USER);
				}
				break;
			// department and/or role
			case 8:
				// Department and role values whose value-from type is not DYNAMIC are kept as
				// written. For type 8 with neither a department nor a role set, the admin type
				// from the caller's loop stays in place.
				if (adminInfo.isSetDep()
						&& adminInfo.getDepType().getValue() == ValueFromType.DYNAMIC_TYPE) {
					value = EngineUtil.translateSingleVariable(adminInfo
							.getDepValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException(
								"the user value '"
										+ adminInfo.getDepValue()
										+ "' using in ins administrator can not be null");
					}
					else {
						adminInfo.setDepValue(value);
					}
				}

				if (adminInfo.isSetRole()
						&& adminInfo.getRoleType().getValue() == ValueFromType.DYNAMIC_TYPE) {
					value = EngineUtil.translateSingleVariable(adminInfo
							.getRoleValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException(
								"the user value '"
										+ adminInfo.getRoleValue()
										+ "' using in ins administrator can not be null");
					}
					else {
						adminInfo.setRoleValue(value);
					}
				}

				if (adminInfo.isSetDep() && adminInfo.isSetRole()) {
					adminInfo.setAdminType(ProcessInsAdminType.DEPANDROLE);
				}
				else if (adminInfo.isSetDep()) {
					adminInfo.setAdminType(ProcessInsAdminType.DEP);
				}
				else if (adminInfo.isSetRole()) {
					adminInfo.setAdminType(ProcessInsAdminType.ROLE);
				}
			}
		}

	}

	/**
	 * Copies every member of inputData into a new container under InputData.<suffix>, where the
	 * suffix is everything after the first dot, and then adds ProcessInfo.ProcessName. For
	 * example, Order.amount becomes InputData.amount and a.b.c becomes InputData.b.c. A name with
	 * no dot, such as total, gives indexOf -1, so the whole name is kept as InputData.total. Two
	 * members with the same suffix, such as A.x and B.x, map to the same key. Members with type
	 * codes outside 1 to 6 are skipped without error, and booleans here go through the boolean
	 * getter and setter.
	 */
	public ReadOnlyContainer convertToCommonKey(DataStruct inputData,
			String processName) throws MFFoundationException, MFException {
		BasicReadOnlyContainer container = new BasicReadOnlyContainer();
		List members = inputData.getMemberNames();
		String memberName = null;
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			memberName = (String) iter.next();
			int type = inputData.getType(memberName);
			int index = memberName.indexOf(".");
			String commMemName = "InputData." + memberName.substring(index + 1);
			switch (type) {
			case 1:
				container.setInitialString(commMemName, inputData
						.getString(memberName));
				break;
			case 2:
				container.setInitialDouble(commMemName, inputData
						.getDouble(memberName));
				break;
			case 3:
				container.setInitialInt(commMemName, inputData
						.getInt(memberName));
				break;
			case 4:
				container.setInitialLong(commMemName, inputData
						.getLong(memberName));
				break;
			case 5:
				container.setInitialDate(commMemName, inputData
						.getDate(memberName));
				break;
			case 6:
				container.setInitialBoolean(commMemName, inputData
						.getBoolean(memberName));
				break;
			}
		}
		String procNameKey = "ProcessInfo.ProcessName";
		container.setInitialString(procNameKey, processName);
		return container;
	}

	/**
	 * Stores a WorkflowPackage sent as an object parameter and returns the value that
	 * uploadTemplate gives back, under NewPkgTID. A package that already carries a package
	 * template id has the stored package with that id deleted first, so the upload replaces it. A
	 * new package gets a header with the current date as its creation time, and the header is
	 * created if it is absent. Failures inside the inner try give 413 FailedDBOperation, while an
	 * object that is not a WorkflowPackage fails the cast and gives 412.
	 */
	private ServiceResponse uploadPackage(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" upload package been called");
		}

		try {

			Object pkgObj = request.getInputParameterObj("WorkflowPackage");
			if (pkgObj == null) {
				return new ServiceResponse(
						404,
						MFMessage.getInstance().get(
								"Common.InvalidInputData"));
			}

			WorkflowPackage pkg = (WorkflowPackage) pkgObj;

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				PackageTemplateStore templateStore = StoreFactory
						.getTemplateStore();
				// an existing package template is removed before it is uploaded again
				if (pkg.getPkgTID() != null && pkg.getPkgTID().trim().length() > 0) {

					// The deletion runs through the database template store before uploadTemplate
					// writes the new content through the package template store. Both use the same
					// connection.
					TemplateDBStore store = TemplateDAO.getTemplateStore();
					store.deletePackageByPtid(pkg.getPkgTID(), conn);
				}
				else {
					PackageHeader header = pkg.getPackageHeader();
					if (header == null) {
						header = new PackageHeader();
					}
					header.setCreated(new Date());
					pkg.setPackageHeader(header);
				}
				//upload to database
				String maxNum = templateStore.uploadTemplate(pkg, user.getUserId(), conn);
				response.setReturnData("NewPkgTID", maxNum);
			}
			catch (Exception te) {
				log.fatal("Unable to upload Process Template package", te);
				TraceHelper.logErrorWithStackTrace(log, te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("upload process template error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	/**
	 * Checks a package out to the calling user by package template id through the database store.
	 * Success returns a 200 with no data and a blank id gives 404. Any failure gives 412, because
	 * this method has no inner catch.
	 */
	private ServiceResponse checkOutPackage(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" checkOut package been called");
		}
		try {

			String pkgTID = request.getInputParameterStr("pkgTID");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404,
						MFMessage.getInstance().get(
								"ProcessTmpl.InvalidProcessTmplId"));
			}

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				templateStore.checkOutPkgModel(user.getUserId(), pkgTID,
						conn);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("checkout package error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	/**
	 * Downloads the full WorkflowPackage for pkgTID and returns it under WorkflowPackage. Store
	 * failures give 413 FailedDBOperation, and a blank id gives 404 before any connection is
	 * opened.
	 */
	private ServiceResponse getPackage(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" download package been called");
		}

		try {
			String pkgTID = request.getInputParameterStr("pkgTID");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(
						404,
						MFMessage.getInstance().get(
								"Common.InvalidInputData"));
			}

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();
				PackageTemplateStore pkgStore = StoreFactory
						.getTemplateStore();
				WorkflowPackage pkg = pkgStore.DownloadTemplate(pkgTID, conn);
				response.setReturnData("WorkflowPackage", pkg);
			}
			catch (Exception te) {
				log.fatal("Unable to upload Process Template package", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("get package error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	/**
	 * Returns, under PackageList, the packages that the database store reports as available to
	 * this user. Store failures give 413, and there is no input to validate.
	 */
	private ServiceResponse getReleasedPackageList(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" get available package list been called");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				MFUser user = request.getWFUser();
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();

				List pkgList = templateStore.getAvailablePackages(user, conn);
				response.setReturnData("PackageList", pkgList);
			}
			catch (Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("get released package list error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	/**
	 * Lists the packages that match filter and orderFilter, then fills in owner and submitter
	 * display names with one batch lookup. The first loop collects every non-null owner and
	 * submitter id, including duplicates. The organization store turns them into an id-to-name
	 * map, and the second loop sets each name from that map, so an id missing from the map gets a
	 * null name. The second loop casts to PkgTemplateKeyInfoVO, so the store must return that
	 * class. Failures inside give 413.
	 */
	private ServiceResponse queryPackageList(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" query package list been called");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				MFUser user = request.getWFUser();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				List pkgList = templateStore.queryPackages(user, filter,
						orderFilter, false, conn);
				ArrayList userIds = new ArrayList();
				// get user name from user id
				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				for (Iterator iter = pkgList.iterator(); iter.hasNext();) {
					PkgTemplateKeyInfo pkgKeyInfo = (PkgTemplateKeyInfo) iter
							.next();
					if (pkgKeyInfo.getOwner() != null) userIds
							.add(pkgKeyInfo.getOwner());
					if (pkgKeyInfo.getSubmitor() != null) userIds
							.add(pkgKeyInfo.getSubmitor());
				}

				// The organization store is queried over orgConn and not the template connection,
				// which is why this method opens both connections.
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds,
						orgConn);
				for (Iterator itr = pkgList.iterator(); itr.hasNext();) {
					PkgTemplateKeyInfoVO pkgKeyInfo = (PkgTemplateKeyInfoVO) itr
							.next();
					if (pkgKeyInfo.getOwner() != null) {
						String ownerName = (String) userIdNameMap
								.get(pkgKeyInfo.getOwner());
						pkgKeyInfo.setOwnerName(ownerName);
					}

					if (pkgKeyInfo.getSubmitor() != null) {
						String submitorName = (String) userIdNameMap
								.get(pkgKeyInfo.getSubmitor());
						pkgKeyInfo.setSubmitorName(submitorName);
					}
				}

				response.setReturnData("PackageList", pkgList);
			}
			catch (Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) conn.close();
						if (orgConn != null) orgConn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("query package list error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}

	/**
	 * Returns the process catalogs that match filter and orderFilter as a list under
	 * ProcessCatalogs. Store failures give 413 and anything outside the inner try gives 412.
	 */
	private ServiceResponse queryProcessCatalogs(ServiceRequest request) {

		if (log.isDebugEnabled()) {
			log.debug(" query process catalogs list been called");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				List catalogs = templateStore.queryProcessCatalogs(filter,
						orderFilter, conn);
				response.setReturnData("ProcessCatalogs", catalogs);
			}
			catch (Exception te) {
				log.fatal("Unable to query process catalogs been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get(
								"Common.FailedDBOperation"), te);
			}
			finally {
				// close the connection if it was opened in the current method
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) conn.close();
						if (orgConn != null) orgConn.close();
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		}
		catch (Exception e) {
			log.error("query package list error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"),
					e);
		}
	}



	/**
	 * Paged version of queryPackageList. start and count are required and are parsed inside the
	 * inner try. A missing value gives 404, and a non-numeric one gives 413 from the inner catch
	 * rather than 412. The page's data list gets the same owner and submitter name fill and is
	 * then set back on the page, which must be a BasicPage for that cast. The early 404 returns
	 * come after both connections are opened, and the finally block closes them.
	 */
	private ServiceResponse queryPackagesPage(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query package page been called");
		}
		try {
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				request.getWFUser();
				final String filter = request.getInputParameterStr("filter");
				final String orderFilter = request.getInputParameterStr("orderFilter");

				int start = 0;
				final String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
				} else {
					start = new Integer(startStr);
				}
				int count = 0;
				final String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				} else {
					count = new Integer(countStr);
				}
				final TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				Page page = templateStore.queryPkgTemplates(filter, orderFilter, start, count, false, conn);
				List pkgList = page.getDataList();
				ArrayList userIds = new ArrayList();
				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				Iterator iter = pkgList.iterator();
				while(iter.hasNext()){
					PkgTemplateKeyInfo pkgKeyInfo = (PkgTemplateKeyInfo)iter.next();
					if(pkgKeyInfo.getOwner() != null)
						userIds.add(pkgKeyInfo.getOwner());
					if(pkgKeyInfo.getSubmitor() != null)
						userIds.add(pkgKeyInfo.getSubmitor());
				}
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
				iter = pkgList.iterator();
				while(iter.hasNext()){
					PkgTemplateKeyInfoVO pkgKeyInfo = (PkgTemplateKeyInfoVO)iter.next();
					if(pkgKeyInfo.getOwner()!=null){
	          String ownerName = (String)userIdNameMap.get(pkgKeyInfo.getOwner());
	          pkgKeyInfo.setOwnerName(ownerName);
					}
					if(pkgKeyInfo.getSubmitor()!=null){
	          String submitorName = (String)userIdNameMap.get(pkgKeyInfo.getSubmitor());
	          pkgKeyInfo.setSubmitorName(submitorName);    
					}
				}
       ((BasicPage)page).setDataList(pkgList);
				response.setReturnData("page", page);
			} catch (final Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get("Common.FailedDBOperation"),
						te);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					} catch (final SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (final Exception e) {
			log.error("query package page error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}
	
	/**
	 * Paged catalog query. It checks start and count the same way as queryPackagesPage, with 404
	 * when missing and 413 when they do not parse, and returns the store's Page under page with no
	 * name filling.
	 */
	private ServiceResponse queryProcessCatalogsPage(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process catalogs page been called");
		}
		try {
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();
				request.getWFUser();
				final String filter = request.getInputParameterStr("filter");
				final String orderFilter = request.getInputParameterStr("orderFilter");

				int start = 0;
				final String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
				} else {
					start = new Integer(startStr);
				}
				int count = 0;
				final String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				} else {
					count = new Integer(countStr);
				}
				final TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				Page page = templateStore.queryProcessCatalogs(filter, orderFilter, start, count, conn);
				response.setReturnData("page", page);
			} catch (final Exception te) {
				log.fatal("Unable to get package names been called", te);
				return new ServiceResponse(413,
						MFMessage.getInstance().get("Common.FailedDBOperation"),
						te);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					} catch (final SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (final Exception e) {
			log.error("query process catalogs page error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}

	/**
	 * Releases the package template pkgTID for the calling user through the database store.
	 * Success returns a 200 with no data, a blank id gives 404 and failures give 412. The
	 * connection is opened only after validation and closed in the outer finally. The memory store
	 * is not touched here.
	 */
	public ServiceResponse releasePackageModel(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("release package model");
		}
		Connection conn = null;
		try {
			final MFUser user = request.getWFUser();
			final String pkgTID = request.getInputParameterStr("pkgTID");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			conn = getConnection();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			templateStore.releasePackageModel(user.getUserId(), pkgTID, conn);

			final ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (final Exception e) {
			log.error("release package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	/**
	 * Withdraws a published package. It reads the id from the parameter ptid, not pkgTID. It
	 * clears that package from the memory store, cancels it in the database store and deletes the
	 * process instances stored under that id. When events are enabled, it also deletes scheduler
	 * jobs whose names start with the id. The memory store is cleared first, so that step has
	 * already happened if a later step throws and 412 is returned.
	 */
	public ServiceResponse cancelPublishedPackageModel(
			final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("cancel published package model");
		}
		Connection conn = null;
		try {
			final MFUser user = request.getWFUser();
			final String pkgTID = request.getInputParameterStr("ptid");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			conn = getConnection();
			final TemplateMemoryStore queryStore = TemplateDAO
					.getTemplateQueryStore();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			queryStore.cleanUpMemoryPackage(pkgTID);
			templateStore.cancelPublishedPackageModel(user.getUserId(), pkgTID,
					conn);
			final ProcessInstanceStore processStore = ProcessInstanceDAO
					.getProcessInstanceStore();
			// delete process instances
			processStore.deleteProcessInsByPtid(pkgTID, conn);
			if (MFSystemProperties.getInstance().isEventEnable()) {
				// delete scheduled jobs of this package
				final SchedulerFactory schedFact = new StdSchedulerFactory();
				final Scheduler sched = schedFact.getScheduler();
				// Job names are matched as a pattern. For the id 42 the pattern is "42-%", and the
				// group "%" matches every group, so all jobs named after this template are
				// removed.
				final String jobName = new StringBuilder(pkgTID).append("-%")
						.toString();
				sched.deleteJob(jobName, "%");
			}

			final ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (final Exception e) {
			log.error("release package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	/**
	 * Clears from the memory store every package template id that shares the given package
	 * definition id, and leaves the database unchanged. A definition id with no templates gives an
	 * empty list and still returns 200.
	 */
	public ServiceResponse cleanupPackageModel(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("cleanup the memory of package model");
		}
		Connection conn = null;
		try {
			request.getWFUser();
			final String pkgDID = request.getInputParameterStr("pkgDID");
			if (pkgDID == null || pkgDID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			conn = getConnection();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			// The template ids come from the database, so packages that were never loaded into
			// memory are also passed to cleanUpMemoryPackage.
			final List ptids = templateStore.getPkgTIDsOfSamePDID(pkgDID, conn);

			final TemplateMemoryStore queryStore = TemplateDAO
					.getTemplateQueryStore();
			Iterator iter = ptids.iterator();
			while (iter.hasNext()) {
				final String ptid = (String) iter.next();
				queryStore.cleanUpMemoryPackage(ptid);
			}
			final ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (final Exception e) {
			log.error("clean up package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	/**
	 * Deletes one package template, whose id comes from the parameter ptid, along with its process
	 * instances and, when events are enabled, its scheduler jobs. When the usage check reports the
	 * template as in use, it returns 516 Used_Pkg_Template and deletes nothing. Unlike
	 * cancelPublishedPackageModel, this method does not clear the memory store. A blank id gives
	 * 404 and failures give 412.
	 */
	public ServiceResponse deletePackageModel(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug("delete package model");
		}
		Connection conn = null;
		try {
			request.getWFUser();
			final String pkgTID = request.getInputParameterStr("ptid");
			if (pkgTID == null || pkgTID.trim().length() == 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ProcessTmpl.InvalidProcessTmplId"));
			}
			conn = getConnection();
			final TemplateDBStore templateStore = TemplateDAO
					.getTemplateStore();
			boolean isUnUsedPkgTmpl = true;
			// only in run mode 2 is the template checked for use before deleting
			if(RunModeType.PRODUCT_TYPE == MFSystemProperties.getInstance().getRunModeType().getValue()){
				isUnUsedPkgTmpl = templateStore.isUnUsedPkgTmplByPtid(pkgTID, conn);
			}
			if(isUnUsedPkgTmpl){
				// The package is deleted before its instances. Both use the same connection and
				// the same id.
				templateStore.deletePackageByPtid(pkgTID, conn);
				final ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				// delete process instances
				processStore.deleteProcessInsByPtid(pkgTID, conn);
				if (MFSystemProperties.getInstance().isEventEnable()) {
					// delete scheduled jobs of this package
					final SchedulerFactory schedFact = new StdSchedulerFactory();
					final Scheduler sched = schedFact.getScheduler();
					final String jobName = new StringBuilder(pkgTID)
							.append("-%").toString();
					sched.deleteJob(jobName, "%");
				}				
				final ServiceResponse response = new ServiceResponse(200);
				return response;	
			}else
				return new ServiceResponse(516, MFMessage.getInstance().get("ProcessTmpl.Used_Pkg_Template"));
		} catch (final Exception e) {
			log.error("delete package model error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}


/**
 * This is the implementation of the Process Template Manager Bean.  It manages the process definitions.
 */

    /**
     * the delete package model
     *
     * @param request
     * @return ServiceResponse
     */
    public ServiceResponse deletePackageModelByPdid(ServiceRequest request)
    {
        // Deletes every package version that shares the package definition id pdid. The template
        // ids are read before deletePackageByPdid runs, so the loop can still delete their process
        // instances and scheduler jobs afterwards. In this method the scheduler jobs are deleted
        // for each template id without checking whether events are enabled, unlike
        // deletePackageModel. A blank pdid gives 404, a package reported in use gives 516 and
        // failures give 412.
        if (log.isDebugEnabled())
        {
            log.debug("delete package model");
        }

        Connection conn = null;
        try
        {
            request.getWFUser();

            //get the info from the service request
            String pkgDID = request.getInputParameterStr("pdid");
            //check the info in the service request
            if (pkgDID == null || pkgDID.trim().length() == 0)
            {
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessTmpl.InvalidProcessTmplId"));
            }

            //get connection from connection pool
            conn = this.getConnection();
            //get template store to delete package model by equivalent of the PDID
            TemplateDBStore templateStore = TemplateDAO
                    .getTemplateStore();
            //to pkg did list of the same did 
            List pkgTids = templateStore.getPkgTIDsOfSamePDID(pkgDID, conn);
            boolean isUnUsedPkgTmpl = true;
            //run mode is 2:continue ;
            if (MFSystemProperties.getInstance().getRunModeType().getValue() == RunModeType.PRODUCT_TYPE)
            {
                isUnUsedPkgTmpl = templateStore.isUnUsedPkgTmplOfPDID(pkgDID, conn);
                //the data package is in use
                if (isUnUsedPkgTmpl != true)
                {
                    return new ServiceResponse(516, MFMessage
                            .getInstance().get("ProcessTmpl.Used_Pkg_Template"));
                }
            }
            //execute delete
            templateStore.deletePackageByPdid(pkgDID, conn);

            //Delete the eventing or timer events in the database
            Iterator iter = pkgTids.iterator();
            // If pdid has the template ids 10 and 11, the instances stored under 10 and 11 are
            // deleted, and the job patterns "10-%" and "11-%" are removed in every group.
            while (iter.hasNext())
            {
                String pkgTID = (String) iter.next();

                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                processStore.deleteProcessInsByPtid(pkgTID, conn);
                // Delete relevant jobs and triggers.
                SchedulerFactory schedFact = new StdSchedulerFactory();
                Scheduler sched = schedFact.getScheduler();
                // Delete relevant jobs and triggers of the instance by pkgTID
                String jobName = pkgTID + "-%"; // "%" refers to all jobs of this template
                sched.deleteJob(jobName, "%"); // Here, "%"refers to all groupName
            }
            //service succeed
            ServiceResponse sr = new ServiceResponse(200);
            return sr;
        }
        catch (Exception e)
        {
            log.error("delete package model error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
            //close connection
            if (!EngineUtil.isGetConnByRequest() && conn != null)
            {

                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    log.fatal("unable to close connection", e);
                }

            }
        }

    }

    /**
     * the delete package model
     *
     * @param request
     * @return ServiceResponse
     */
    public ServiceResponse deletePackageModelByPdids(ServiceRequest request)
    {
        // Set version of deletePackageModelByPdid. The parameter must be a Set, so a List throws
        // ClassCastException and gives 412, and an empty or missing set gives 404. In product run
        // mode one usage check covers the whole set, so a single package in use blocks all of them
        // with 516. Each definition id is then handled in turn: its template ids are read, its
        // packages deleted, and its instances and jobs removed.
        if (log.isDebugEnabled())
        {
            log.debug("delete package model");
        }

        Connection conn = null;
        try
        {
            request.getWFUser();

            //get the info from the service request
            Set pkgDIDs = (Set) request.getInputParameterObj("pdids");
            //check the info in the service request
            if (pkgDIDs == null || pkgDIDs.size() == 0)
            {
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessTmpl.InvalidProcessTmplId"));
            }

            //get connection from connection pool
            conn = this.getConnection();
            //get template store to delete package model by equivalent of the PDID
            TemplateDBStore templateStore = TemplateDAO
                    .getTemplateStore();
            boolean isUnUsedPkgTmpl = true;
            //run mode is 2:continue ;
            if (MFSystemProperties.getInstance().getRunModeType().getValue() == RunModeType.PRODUCT_TYPE)
            {
                isUnUsedPkgTmpl = templateStore.isUnUsedPkgTmplOfPDIDs(pkgDIDs, conn);
                //the data package is in use
                if (isUnUsedPkgTmpl != true)
                {
                    return new ServiceResponse(516, MFMessage
                            .getInstance().get("ProcessTmpl.Used_Pkg_Template"));
                }
            }
            // For each definition id, the template ids are read before the delete, for the same
            // reason as in the single-id method.
            Iterator iter2 = pkgDIDs.iterator();
            while (iter2.hasNext())
            {
                String pkgDID = (String) iter2.next();
                //read the template ids before the package is deleted
                List pkgTids = templateStore.getPkgTIDsOfSamePDID(pkgDID, conn);
                //execute delete
                templateStore.deletePackageByPdid(pkgDID, conn);
                //Delete the eventing or timer events in the database
                Iterator iter = pkgTids.iterator();
                while (iter.hasNext())
                {
                    String pkgTID = (String) iter.next();

                    ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    processStore.deleteProcessInsByPtid(pkgTID, conn);
                    // Delete relevant jobs and triggers.

                    SchedulerFactory schedFact = new StdSchedulerFactory();
                    Scheduler sched = schedFact.getScheduler();
                    // Delete relevant jobs and triggers of the instance by pkgTID
                    String jobName = pkgTID + "-%"; // "%" refers to all jobs of this template
                    sched.deleteJob(jobName, "%");
                }
            }
            //service succeed
            ServiceResponse sr = new ServiceResponse(200);
            return sr;
        }
        catch (Exception e)
        {
            log.error("delete package model error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
            //close connection
            if (!EngineUtil.isGetConnByRequest() && conn != null)
            {

                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    log.fatal("unable to close connection", e);
                }

            }
        }

    }

    /**
     * Description ：set the default values
     *
     * @param inputContainer
     * @param inDefaultValues
     * @throws NumberFormatException
     * @throws MFException
     */
    public void setDefaultValues(DataStruct inputContainer,
                                 HashMap inDefaultValues) throws NumberFormatException, MFException
    {
        // Writes each default string into the container member of the same name, parsed according
        // to the member's type code, and changes the container directly. For example, defaults qty
        // "3" and flag "true", with qty an int and flag a boolean, set qty to 3 and flag to the
        // int 1. A number that fails to parse throws NumberFormatException, and a badly formed
        // date throws IllegalArgumentException from Timestamp.valueOf. A key whose type code is
        // outside 1 to 6 throws MFFoundationException.
        String inputkey;
        String value;

        for (Iterator iter1 = inDefaultValues.keySet().iterator(); iter1.hasNext(); )
        {
            inputkey = (String) iter1.next();
            value = (String) inDefaultValues.get(inputkey);

            int type = inputContainer.getType(inputkey);

            switch (type)
            {
                case 1: // string
                    inputContainer.setString(inputkey, value);
                    break;
                case 5: // date
                    inputContainer.setDate(inputkey, Timestamp.valueOf(value));
                  break;
                case 2: // double
                    inputContainer.setDouble(inputkey, Double
                            .parseDouble(value));
                  break;
                case 3: // integer
                    inputContainer.setInt(inputkey, Integer
                            .parseInt(value));
                  break;
                case 4: // long
                    inputContainer.setLong(inputkey, Long.parseLong(value));
                  break;
                case 6: // boolean, stored as 1 or 0

                    inputContainer.setInt(inputkey,
                            ("TRUE".equalsIgnoreCase(value)) ? 1 : 0);
                          break;
                default:
                    throw new MFFoundationException(
                            "This type isn't supported!");

            }
        }

    }

    /**
     * Returns the ids in the set in ascending String order by repeatedly moving the smallest one
     * into the list, and the set passed in ends up empty. For example, u3, u10 and u2 give u10,
     * u2, u3, because compareTo compares character by character and '1' sorts before '2'. Each
     * pass scans the remaining set, so n ids take about n*n/2 comparisons.
     */
    private List getSortList(Set userIdSet)
    {
        List idList = new ArrayList();
        while (userIdSet.size() > 0)
        {
            getMinUserId(userIdSet, idList);
        }

        return idList;
    }

   /**
     * Description ：moves the smallest id from the set to the end of the list
     *
     * @param userIds
     * @param list
     * @return the smallest id
     */
    private String getMinUserId(Set userIds, List list)
    {
        // The first id from the iterator starts as the minimum, and each later id replaces it when
        // compareTo is negative. getSortList calls this only while the set is non-empty. The
        // chosen id is added to the list and removed from the set, and it is also returned.
        String minId = "";
        int i=1;
        for (Iterator iter = userIds.iterator(); iter.hasNext(); )
        {
            String id = (String) iter.next();
            if (i == 1)
            {
                minId = id;
            }
            else
            {
                if (id.compareTo(minId) < 0)
                {
                    minId = id;
                }
            }
            i++;
        }

        list.add(minId);
        userIds.remove(minId);
        return minId;
    }

     /**
      * Works out the transitions a user may take from activity adid of instance piid in template
      * ptid. For a sequential multi-user activity that still has owners waiting, it returns only a
      * transition back to the same activity. Otherwise it filters the outgoing transitions with
      * iterateToTransitions, evaluates each one again with the instance starter and the current
      * user, and describes each one that passes by its target. For that it steps into a block's
      * first activity, or out past a block's end activity. A blank id gives 404 and a missing
      * template gives 512.
      */
     private ServiceResponse getAvailableTransitions(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" get available transitions ");
        }
        try
        {

            // Fetch the info from the service request.
            String adid = request.getInputParameterStr("adid");
            String piid = request.getInputParameterStr("piid");
            String ptid = request.getInputParameterStr("ptid");
			MFUser user = request.getWFUser();

            // Check the input parameters
            if (adid == null || adid.trim().length() == 0)
            {
                log.error(" missing or invalid activity def id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }
            else if (piid == null || piid.trim().length() == 0)
            {
                log.error(" missing or invalid process instance id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }
            else if (ptid == null || ptid.trim().length() == 0)
            {
                log.error(" missing or invalid process template id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }

            log.debug("the parameters: piid:" + piid + ",ptid:" + ptid
                    + ",adid:" + adid);

            //The response will be returned to the client.
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try
            {
                //get connection from connection pool
                conn = this.getConnection();
                ProcessDataVO processData = null;

                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();

                // A ProcessInsData object in the request takes priority over the stored data, so
                // callers can evaluate conditions against values that have not been saved yet. It
                // must be a ProcessDataVO, or the cast fails and the result is 412.
                if (request.getInputParameterObj("ProcessInsData") != null)
                {
                    processData = (ProcessDataVO) request
                            .getInputParameterObj("ProcessInsData");
                }
                else
                {

                    processData = processStore.getProcessInsData(piid, conn);

                }

                log.debug(request.getInputParameterObj("ProcessInsData")
                        + "the processData is: " + processData);

                //get the transition templates based on the current activity definiton id.
                List availableTransitions = new ArrayList();

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();

                Activity activity = templateQueryStore.getActivityTempl(ptid, adid, conn);

                int actAssignType = activity.getTaskCreationType().getValue();

                //if assignType if Multi-Instance && sequence && userList is empty, available transition is 完成
                boolean isLastUser = false;
                log.debug("the activity assign type is:" + actAssignType);

                // The variable m_owners_<adid> holds the remaining owners as text, and the first
                // token up to a ';' decides whether another owner is waiting. For example, "u2;u3"
                // gives u2, so only the transition back to this activity is returned. A null or
                // empty variable, or no first token, marks the last user, and the regular
                // transitions are worked out instead.
                if (actAssignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
                {
                    String variableName = "m_owners_" + adid;
                    String allUserIds = (String) processStore.getProcessInsVariable(piid, variableName, conn);
                    if (!CommonUtil.isNullOrEmpty(allUserIds))
                    {
                        StringTokenizer stringtokenizer = new StringTokenizer(allUserIds);
                        String nextUserId = "";
                        if (stringtokenizer.hasMoreTokens())
                        {
                            nextUserId = stringtokenizer.nextToken(";");
                        }

                        if (CommonUtil.isNullOrEmpty(nextUserId))
                        {
                            isLastUser = true;
                        }
                        else
                        {
                            // This transition uses a fixed name literal and fixed literal ids and
                            // points back to adid. It is the only entry in the result, because the
                            // regular transitions below are skipped when isLastUser is false.
                            BasicAvailableTransition availableTransition = new BasicAvailableTransition();
                            availableTransition.setName("完成");
                            availableTransition.setTdid("matrix_tdid");
                            availableTransition.setTtid("matrix_ttid");
                            availableTransition.setToActTID(adid);
                            if (activity.getAssignWorkers() != null){
                                availableTransition.setSelectPotentialOwners(activity.getUserDefinedFlag());
                            }
                            availableTransition.setMultiPotentialOwners(false);
                            availableTransition.setAssignedToAll(false);
                            availableTransitions.add(availableTransition);
                        }
                    }
                    else
                    {
                        isLastUser = true;
                    }
                }

                log.debug("the is last user flag is:" + isLastUser);

                // Regular transitions are worked out for every other task creation type, and for a
                // sequential activity once no owner remains.
                if (actAssignType != TaskCreationType.PUSH_ALL_SEQUENCE_TYPE || isLastUser)
                {
                    List toTransitions = templateQueryStore.getTransitionTmplByFrom(ptid, adid, conn);

                    // get the name map of the process data fields.
                    Map nameMap = templateQueryStore.getProcessDataNameMap(ptid, conn);

                    //iterate of the transitions to evaluate its condition.
                    ProcessInstance procInstance = processStore.getProcessInsByIdForQuery(piid, conn);
					// The instance's stored starter is passed as the starter id, so starter-based
					// conditions refer to the person who started this instance and not to the
					// current user.
					toTransitions = this.iterateToTransitions(ptid, toTransitions, processData, procInstance.getStarter(), nameMap, user, conn);

                    log.debug("the following transitions's size is: "
                            + toTransitions.size());

					for (Iterator iter = toTransitions.iterator(); iter.hasNext();)
					{
						Transition transition = (Transition) iter.next();
						BasicAvailableTransition availableTransition = new BasicAvailableTransition();

						availableTransition.setTdid(transition.getId());
						availableTransition.setTtid(transition.getTID());

						Activity toAct = templateQueryStore.getActivityTempl(transition.getToTID(), conn);

						//If the transition's name is empty then choose its endpoint activity's name。
						String transitionName = transition.getName();
						// An unnamed transition takes its target's name when the target is an
						// implementation activity or carries the fixed end-activity name literal.
						// Any other unnamed transition stays unnamed for now and gets the name of
						// its final target further down, after the block steps.
						if (transitionName == null || transitionName.trim().length() == 0)

						{
							if (toAct.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE)
							{
								transitionName = toAct.getName();
							}
							else if ("结束".equals(toAct.getName()))
							{
								//the transition name is null,but the activity is the end activity
								transitionName = toAct.getName();
							}

						}
						availableTransition.setName(transitionName);

						availableTransition.setToActDID(toAct.getId());
						availableTransition.setToActTID(transition.getToTID());
						availableTransition.setRouteType(transition.getRouteType());
						availableTransition.setForceType(transition.getForceType());
						availableTransition.setDesc(transition.getDescription());

						boolean evalFlag = true;
						Condition condition = transition.getCondition();

                        // the ProcessDataVO may be null
                        if (processData == null)
                        {
                            processData = processStore.getProcessInsData(piid, conn);
                        }
						// Each condition is evaluated again here with the piid and the current
						// user id, so a transition that iterateToTransitions kept can still be
						// dropped. With no process data at all, evalFlag stays true and the
						// transition passes.
						if (processData != null)
						{
							evalFlag = ConditionHelper.evaluate(
									piid,
									null,
									condition,
									processData,
									nameMap,
									procInstance.getStarter(),
									user.getUserId(),
									user,
									conn);
						}

						if (evalFlag)
						{
							Activity toActivity = templateQueryStore.getActivityTempl(transition.getToTID(), conn);
							int toActivityType = toActivity.getActivityType().getValue();

							// block activity
							if (toActivityType == ActivityType.BLOCKACTIVITY_TYPE)
							{
								BlockActivity blockActivity = toActivity.getBlockActivity();
								//get the block activity's children's initial activity
								String startAdid = blockActivity.getInitialActivityDID();

								List transitions = templateQueryStore.getTransitionTmplByFrom(ptid, startAdid, conn);

								//get the transition which is the same as this current
								for (Iterator iter2 = transitions.iterator(); iter2.hasNext();)
								{
									Transition transition2 = (Transition) iter2.next();

									if (transition2.getId().equals(transition.getId()))
									{
										Activity toAct2 = templateQueryStore.getActivityTempl(
												transition2.getToTID(),
												conn);

										availableTransition.setToActDID(toAct2.getId());

										availableTransition.setToActTID(transition2.getToTID());

										toActivity = templateQueryStore.getActivityTempl(transition2.getToTID(), conn);
									}
								}
							}

							//the end activity inside a block continues from the block activity
							if (toActivity.isEnd() && toActivity.getBTID() != null && toActivity.getBTID().trim().length() > 0)
							{
								String btid = toActivity.getBTID();

								Activity blockActivity = templateQueryStore.getActivityTempl(btid, conn);

								List transitions = templateQueryStore.getTransitionTmplByFrom(ptid, blockActivity.getId(), conn);

								for (Iterator iter2 = transitions.iterator(); iter2.hasNext();)
								{
									Transition transition2 = (Transition) iter2.next();

									if (transition2.getId().equals(transition.getId()))
									{
										Activity toAct2 = templateQueryStore.getActivityTempl(transition2.getToTID(), conn);
										availableTransition.setToActDID(toAct2.getId());
										availableTransition.setToActTID(transition2.getToTID());

										toActivity = templateQueryStore.getActivityTempl(transition2.getToTID(), conn);
									}
								}
							}

							// The flags describe the final target after the block steps. Owner
							// selection comes from its user-defined flag when it has assign
							// workers. multiSequence is set for sequential push-to-all, and
							// multiPotentialOwners for parallel or sequential push-to-all.
							// assignedToAll is set when the creation type value is 7 and assign
							// workers exist, or when AssignmentHelper reports assign-to-all.
							if (toActivity.getAssignWorkers() != null){
								availableTransition.setSelectPotentialOwners(toActivity.getUserDefinedFlag());
							}

							//if the activity is  multiple-instance & sequential,set multiSequence=true
							int taskCreationType = toActivity.getTaskCreationType().getValue();

							if (taskCreationType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
							{
								availableTransition.setMultiSequence(true);
							}

							//If the transition's name is empty then assign its endpoint activity's name.
							if (availableTransition.getName() == null || availableTransition.getName().length() == 0)
							{
								availableTransition.setName(toActivity.getName());
							}

							//if the activity  is multi_id or multi_task,set multiPotentialOwners=true
							if (toActivity.getTaskCreationType() != null)
							{
								int assignType = toActivity.getTaskCreationType().getValue();
								if (assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE || assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
								{
									availableTransition.setMultiPotentialOwners(true);
								}
							}

							//if the activity is assigned to all, set assignedToAll=true
							if (toActivity.getAssignWorkers() != null && toActivity.getTaskCreationType() != null)
							{
								int assignType = toActivity.getTaskCreationType().getValue();
								if (assignType == 7)
								{
									availableTransition.setAssignedToAll(true);
								}
							}
							if (AssignmentHelper.isAssignToAll(toActivity))
							{
								availableTransition.setAssignedToAll(true);
							}

							//It is necessary to add this transition to available transitions.
							availableTransitions.add(availableTransition);
						}
					}
                }
                log.debug("the available transitions's size is:"
                        + availableTransitions.size());

                response.setReturnData("AvailableTransitions", availableTransitions);
            }
            catch (TemplateNotExist te)
            {
                log
                        .fatal("Unable to get available transitions by template id",
                                te);
                return new ServiceResponse(512, MFMessage.getInstance()
                        .get("ProcessTmpl.TemplateNotExist"), te);
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest() && conn != null)
                {
                    //close connection
                    try
                    {
                        conn.close();
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

            return response;
        }
        catch (Exception e)
        {
            log.error("get available transitions error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }


	/**
	 * Lists the outgoing transitions of activity adid without evaluating any conditions or
	 * stepping into blocks, so each target is the transition's own destination id. For a
	 * sequential multi-user activity, the result is only the transition back to the same activity
	 * while an owner is waiting, and an empty list once none remain. A transition that is both
	 * go-back and isOriginalPF always turns owner selection off, whatever the target's flag.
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
				// This reads the task creation type of the source activity itself, not of any
				// target, and that choice picks between the regular list and the owner-queue
				// branch.
				int actAssignType = activity.getTaskCreationType().getValue();
				if (actAssignType != TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {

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
						if (taskCreationType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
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
							if (assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
									|| assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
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

						transitions.add(availableTransition);

					}
				} else {
					// The same owner variable and the same first-token rule apply as in
					// getAvailableTransitions. Here the target template id is the activity's ATID,
					// and the target definition id is adid.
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
							nextUserId = stringtokenizer.nextToken(";");
						}
						if (!CommonUtil.isNullOrEmpty(nextUserId)) {
							BasicAvailableTransition availableTransition = new BasicAvailableTransition();

							String transitionName = "完成";
							availableTransition.setName(transitionName);
							availableTransition.setTdid("matrix_tdid");
							availableTransition.setTtid("matrix_ttid");
							availableTransition.setToActTID(activity.getATID());
							availableTransition.setToActDID(adid);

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
		// Starts from the latest template's start activity when it has a start node, and otherwise
		// from its initial activity. It lists every outgoing transition without conditions, with
		// the same flag rules as getAllTransitions. A blank pdid gives 404 and a missing template
		// gives 512.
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
				WorkflowProcess process = templateQueryStore
						.getLatestProcessTempl(pdid, conn);
				String ptid = process.getPTID();

				String startActDID = null;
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
					
					if (taskCreationType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
						availableTransition.setMultiSequence(true);
					}
					if (transition.isGoBack() && transition.isOriginalPF()) {
						availableTransition.setSelectPotentialOwners(false);					
					}
					if (toActivity.getTaskCreationType() != null) {
						int assignType = toActivity.getTaskCreationType()
								.getValue();
						if (assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
								|| assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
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
		// Like getAvailableTransitions, but for a process that has no instance yet. Process data
		// comes from the request, or, if absent, from the latest template's empty data structure.
		// The current user's id is passed as the starter, and conditions are evaluated without a
		// piid. The start point is adid when it is given, and otherwise the template's start or
		// initial activity.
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
				// After this block processData is never null, so every transition's condition
				// below is evaluated against either the request's data or the template's empty
				// structure.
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
						evalFlag = ConditionHelper.evaluate(null, null,
								condition, processData, nameMap, user
										.getUserId(), null, user, conn);
					}

					if (!evalFlag) {
						continue;
					}

					// Transitions without a target template id are left out of the result
					// completely, even when their condition passes.
					if (!CommonUtil.isNullOrEmpty(transition.getToTID())) {
						Activity toActivity = templateQueryStore
								.getActivityTempl(transition.getToTID(), conn);

						// For a block target, no id match is needed. The target becomes the
						// destination of the last transition leaving the block's initial activity,
						// and if that activity has several outgoing transitions, the earlier ones
						// are overwritten. With none, the block stays the target.
						if (toActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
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

						// Leaving a block through its end activity does need a transition with the
						// same id on the block, the same rule that getAvailableTransitions uses.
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
						if (taskCreationType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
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
							if (assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
									|| assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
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
	 * Keeps the transitions whose conditions evaluate true, using the given starter id and the
	 * acting user id taken from the form request context. When exactly one transition survives and
	 * it leads to a route activity with one of three fixed name literals, the search is repeated
	 * from that route activity. That result is returned instead, so a chain of such routes is
	 * followed step by step. When no transition survives, or two or more do, the survivors are
	 * returned. With null processData every condition counts as true.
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
				// The acting user id is the fromUserId attribute of the current form request, read
				// again for each transition, and not the id of the user object passed in.
				String fromUserId = (String) MFormContext
						.getRequestAttribute("fromUserId");
				evalFlag = ConditionHelper.evaluate(null, null, condition,
						processData, nameMap, startId, fromUserId, user, conn);
			}
			if (evalFlag) {
				availableTrans.add(transition2);
			}
		}
		if (availableTrans.size() == 1) {
			Transition transition = (Transition) availableTrans.get(0);

			Activity toActivity = templateQueryStore.getActivityTempl(
					transition.getToTID(), conn);
			if (toActivity.getActivityType().getValue() == ActivityType.ROUTE_TYPE) {
				// The route check compares the target's name with three fixed literals, so a route
				// activity with any other name ends the chain here even when it is a route node.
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

}
