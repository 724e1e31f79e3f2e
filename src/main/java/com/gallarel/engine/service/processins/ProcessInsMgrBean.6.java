package com.gallarel.engine.service.processins;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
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
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.NotifyInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessInsMgrBean extends MFServiceBean {
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * get process instance variable value
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse getProcessInsVariable(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get a process instance variable by ins id and variable name ");
		}		
		try {
			request.getWFUser();
			String piid = request.getInputParameterStr("piid");
			String variableName = request.getInputParameterStr("variableName");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}
			if (variableName == null || variableName.trim().length() == 0) {
				log.error(" missing or invalid variable name");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				Object variableData = processStore.getProcessInsVariable(piid, variableName, conn);
				if (variableData != null) {
					
					response.setReturnData("VariableData", variableData);
					
				}
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get a process instance variable", wfe);
				ServiceResponse errorResponse = new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
				return errorResponse;
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("get process instance variable error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

	/**
	 * update process instance data
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse updateProcessInsData(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" update process instance data by ins id of current user has permission");
		}
		
		try {
			request.getWFUser();

			ProcessData processData = (ProcessData) request.getInputParameterObj("ProcessInsData");
			
			if (processData == null || processData.getPiid() == null || processData.getPiid().trim().length() == 0) {
				log.error(" missing process instance data or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				processStore.updateProcessInsData((ProcessDataVO) processData, conn);

			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("update process instance data error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

	/**
	 * update process instance variable value
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse updateProcessInsVariable(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" update process instance variable ");
		}
		Connection conn = null;
		try {
			request.getWFUser();

			conn = getConnection();
			String piid = request.getInputParameterStr("piid");
			String ptid = request.getInputParameterStr("ptid");
			String variableName = request.getInputParameterStr("variableName");
			Object variableValue = request.getInputParameterObj("variableValue");
			if (ptid == null || ptid.trim().length() == 0 || variableName == null || variableName.trim().length() == 0) {
				log.error(" missing or invalid input data");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			WorkflowProcess process = templateQueryStore.getProcessTempl(ptid, conn);
			new ProcessDataVO();

			List dataFields = process.getDataFields();
			DataField dataField = null;
			Iterator iter = dataFields.iterator();
			// the last field with a matching name wins
			while (iter.hasNext()) {
				DataField field = (DataField) iter.next();
				if (field.getName().equals(variableName)) {
					dataField = field;
				}
			}

			if (dataField == null) {
				log.error(new StringBuilder("the invalid variable name:").append(variableName).toString());
				iter = dataFields.iterator();
				while (iter.hasNext()) {
					DataField field = (DataField) iter.next();
					log.debug(new StringBuilder("the current variable name:").append(field.getName()).append("/")
							.toString());
				}
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			} else {
				DataType dataType = dataField.getDataType();
				if (dataType.getType() instanceof BasicType) {
					BasicType type = (BasicType) dataType.getType();
					ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
					processStore.updateProcessInsVariable(piid, variableName, type.getValue(), variableValue, conn);
				}
			}

			ServiceResponse response = new ServiceResponse(200);

			return response;

		} catch (Exception e) {
			log.error("update process insatnce variable error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		} finally {
			if (!EngineUtil.isGetConnByRequest()) {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException ex2) {
						log.fatal("unable to close connection", ex2);
					}
				}
			}
		}
	}

	/**
	 * get process instance history data
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse getProcessInsHistoryData(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance history data by ins id");
		}
		
		try {
			request.getWFUser();
			
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessData processInsData = processStore.getProcessInsHistoryData(piid, conn);
				
				response.setReturnData("ProcessInsData", processInsData);
				
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("get process instance history data error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

	/**
	 * execute a process instance timeout action
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse executeTimeoutAction(ServiceRequest request) {
		
		Connection conn = null;
		try {
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			String actionId = request.getInputParameterStr("actionId");
			
			if (actionId == null || actionId.trim().length() == 0) {
				log.error(" missing or invalid action id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			
			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
			EscalationAction action = process.getEscalationAction(actionId);
			List actions = new ArrayList();
			actions.add(action);
			
			ProcessDataVO processData = null;
			ReadWriteContainer input = null;
			
			processData = processStore.getProcessInsData(piid, conn);

			EscalationActionHelper.executeActions(actions, processData, processIns, null, null, this.curSessionId, conn);

			ServiceResponse response = new ServiceResponse(200);
			return response;

		} catch (Exception e) {
			log.error("execute timeout action error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		} finally {
			if (!EngineUtil.isGetConnByRequest()) {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException ex2) {
						log.fatal("unable to close connection", ex2);
					}
				}
			}
		}
	}

	/**
	 * execute a process instance timeout notify
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse executeTimeoutNotify(ServiceRequest request) {
		Connection conn = null;
		Connection orgConn = null;
		
		try {
			conn = getConnection();
			orgConn = getOrgConnection();
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			String notifyId = request.getInputParameterStr("notifyId");
			
			if (notifyId == null || notifyId.trim().length() == 0) {
				log.error(" missing or invalid notify id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
			
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
			NotifyInfo notifyInfo = process.getNotifyInfo(notifyId);
			List notifys = new ArrayList();
			notifys.add(notifyInfo);
			ProcessDataVO processData = null;
			
			processData = processStore.getProcessInsData(piid, conn);
			
			NotifyHelper.executeNotifys(notifys, processIns, null, processData, null, conn, orgConn);

			ServiceResponse response = new ServiceResponse(200);
			return response;

		} catch (Exception e) {
			log.error("execute timeout notify error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		} finally {
			if (!EngineUtil.isGetConnByRequest()) {
				try {
					if (conn != null) {
						conn.close();
					}
					if (orgConn != null) {
						orgConn.close();
					}
				} catch (SQLException ex2) {
					log.fatal("unable to close connection", ex2);
				}
			}
		}
	}

	/**
	 * start a process instance
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse startProcessIns(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" start process instance of current by ins id user has permission");
		}
		
		try {
			MFUser exeUser = request.getWFUser();
			
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
				TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
				WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				
				ProcessData processData = processStore.getProcessInsData(piid, conn);
				DeadLineInfo deadLineInfo = process.getDeadLineInfo();
				Timestamp expectedTime = caculateExpectedTime(deadLineInfo, processData);
				processStore.startProcessIns(piid, exeUser.getUserId(), curTime, expectedTime,
							2, conn);
				
				//create process time out,escalation,notify
				EscalationActionHelper.createProcessTimeOutTrigger(process, processIns, processIns.getExpiredDate());
				EscalationActionHelper.initProcessEscalationActions(process, processIns, (DataStruct)processData);
				NotifyHelper.initProcessNotifys(process, processIns, (DataStruct)processData);
				//create initial activity
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				Activity activity = templateStore.getActivityTempl(process.getInitialActivityTID(), conn);
				ActivityInstanceVO activityIns = new ActivityInstanceVO();
				activityIns.setActivityName(activity.getName());
				activityIns.setAtid(activity.getATID());
				activityIns.setAdid(activity.getId());
				activityIns.setInsideType(1);
				activityIns.setActivityType(1);
				activityIns.setDesc(activity.getDescription());
				activityIns.setLastModifieddate(curTime);
				activityIns.setPiid(piid);
				activityIns.setPriority(activity.getPriority());
				activityIns.setProcessName(process.getName());
				activityIns.setPtid(process.getPTID());
				activityIns.setPdid(process.getId());
				activityIns.setStartedDate(curTime);
				activityIns.setStarterId(exeUser.getUserId());
				activityIns.setExecutorId(exeUser.getUserId());
				activityIns.setLastModifieddate(curTime);
				if(process.isIncludeStartNode()) {
					activityIns.setStatus(3);
				} else {
					activityIns.setStatus(1);
				}
				activityIns.setStartMode(1);
				activityIns.setFinishMode(1);
				
				ActivityInstanceVO createdActivityIns = activityStore.createActivityIns(activityIns, conn);
				
				String newAiid = createdActivityIns.getAiid();
				if(process.isIncludeStartNode()) {
					
					if (processData == null)
						processData = processStore.getProcessInsData(piid, conn);
					
					newAiid = createStartNode(process, processIns, (DataStruct) processData, 
											exeUser, activity, createdActivityIns, conn);
				} 
				AsyncServiceRequest newRequest = new AsyncServiceRequest();
				newRequest.setModule("ActivityIns");

				if(process.isIncludeStartNode()) {
					
					newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
					newRequest.setService("TransitActivityIns");
				}
				else {

					newRequest.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
					newRequest.setService("ExecuteServerActivity");
				}
				newRequest.setWFUser(exeUser);
				newRequest.setSessionId(this.curSessionId);
				newRequest.setInputParameter("aiid", newAiid);
				
				MDBMessageSender.send(newRequest);

			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("start process instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

}
