package com.gallarel.engine.service.activityins;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.integration.ComponentProvider;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.util.Page;
import com.gallarel.engine.core.expr.ExpressionLanguageFactory;
import com.gallarel.engine.core.expr.IExpressionRunner;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicComponentContext;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.BasicExecutor;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {
	private String curSessionId;
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	private ProcessInstanceStore processStore = null;

	private ServiceResponse queryActivityInsHistorysAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts history activity instances");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(HttpURLConnection.HTTP_OK);
			Connection conn = null;
			try {
				conn = getConnection();
				String startStr = null;
				int start = 0;
				startStr = (String) request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(HttpURLConnection.HTTP_NOT_FOUND, MFMessage.getInstance().get(
							"Common.MissingStartNumber"));
				} else {
					start = new Integer(startStr).intValue();
				}
				String countStr = null;
				int count = 0;
				countStr = (String) request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(HttpURLConnection.HTTP_NOT_FOUND, MFMessage.getInstance().get(
							"Common.MissingPageCountNumber"));
				} else {
					count = new Integer(countStr).intValue();
				}
				
				String filter = (String) request.getInputParameterStr("filter");
				String orderFilter = (String) request.getInputParameterStr("orderFilter");

				String isAuthorizedStr = (String) request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				Page page = activityStore.queryActivityInsHistorys(filter, orderFilter, isAuthorized, sessionId, user,
						start, count, conn);
				response.setReturnData("ActivityInses", page);
			} finally {
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			log.error("query activity instance and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(HttpURLConnection.HTTP_PRECON_FAILED, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}

	private ServiceResponse executeServerActivity(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" execute automatic activity been called");
		}
		MFUser user = request.getWFUser();
		try {
			String aiid = (String) request.getInputParameterStr("aiid");
			if ((aiid == null) || (aiid.trim().length() <= 0)) {
				return new ServiceResponse(HttpURLConnection.HTTP_NOT_FOUND, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}
			String transitionTid = (String) request.getInputParameterStr("transitionTid");
			String followingTdid = (String) request.getInputParameterStr("followingTdid");
			String followingAdid = (String) request.getInputParameterStr("followingAdid");

			Object performersObj = (Object) request.getInputParameterObj("performers");
			PotentialOwners performers = null;
			if (performersObj != null)
				performers = (PotentialOwners) performersObj;
			
			Object performersListObj = (Object) request.getInputParameterObj("performersList");
			HashMap performersList = null;
			if (performersListObj != null)
				performersList = (HashMap) performersListObj;
			
			Map followingTidAndOwners = (Map)request.getInputParameterObj("followingTidAndOwners");
			

			boolean isAssignOldExecutor = false;

			if (performers == null && performersList == null) {
				String isAssignOldExecutorStr = (String) request
						.getInputParameterStr("isAssignOldExecutor");
				if (isAssignOldExecutorStr != null
						&& "TRUE".equalsIgnoreCase(isAssignOldExecutorStr)) {
					isAssignOldExecutor = true;
				}
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(" received execute automatic aiid is:").append(aiid)
						.toString());
			}
			ServiceResponse response = new ServiceResponse(HttpURLConnection.HTTP_OK);
			Connection conn = null;
			Connection orgConn = null;
			try {
				orgConn = getOrgConnection();
				conn = getConnection();
				activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				ActivityInstanceVO activityIns = null;
				try {
					activityIns = activityStore.getActivityInsById(aiid, false, conn);
				} catch (ActivityInsNotExistException ne) {
					// in message-driven mode the request is sent again
					if (MFSystemProperties.getInstance().getDrivenType().getValue() == 2) {
						MDBMessageSender.send((AsyncServiceRequest)request);
					}

					return response;
				}

				int status = activityIns.getStatus().getValue();

				log.debug(new StringBuilder(" current status is: ").append(status).toString());
				if ((status == 4)
						|| (status == 5)
						|| (status == 3)) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("the activity ").append(aiid).append(
								" of process instance: ").append(activityIns.getPiid()).append(
								" been suspend or terminate or completed already").toString());
					}
					return response;
				} else if ((status != 1)
						&& (status != 2)) {
					log.error(new StringBuilder(
							"the status of current activity instance is incorrect, can not execute it, aiid is: ").append(
							aiid).append(", current status is: ").append(status).toString());
					return new ServiceResponse(HttpURLConnection.HTTP_NOT_ACCEPTABLE,
							MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
				}
				String atid = activityIns.getAtid();
				templateQueryStore = TemplateDAO.getTemplateQueryStore();
				Activity activity = templateQueryStore.getActivityTempl(atid, conn);

				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				activityStore.updateActivityInsStaus(aiid, curTime, 8, conn);

				log.debug(new StringBuilder("the activity type is:").append(
						activityIns.getActivityType()).toString());

				if (activityIns.getActivityType().getValue() == 1) {
					runRouteActivity(activityIns, activity, user,performers, performersList, isAssignOldExecutor, followingTdid, followingTidAndOwners, conn, orgConn);
				}
				if (activityIns.getActivityType().getValue() == 2) {
					runBlockActivity(activityIns, activity, user, performers,
							performersList, transitionTid, isAssignOldExecutor, followingTdid, followingAdid, conn, orgConn);
				}
				if (activityIns.getActivityType().getValue() == 3)
					runSubFlowActivity(activityIns, activity, user, performers,
							performersList, transitionTid, conn, orgConn);
				if ((activityIns.getActivityType().getValue() == 6)
						|| ((activity.getComponentType() != null) && (activity.getComponentType().getValue() == 3))) {
					try {
						runAutomicActivity(activityIns, activity, user,
								performers, performersList, conn);
					} catch (Exception appe) {
						log.fatal("execute server component error ", appe);
						return new ServiceResponse(555, appe.getMessage());
					}
				}
			} catch (NullVariableException e) {
				log.fatal("Variable can not be null ", e);
				return new ServiceResponse(511, MFMessage
						.getInstance().get("Common.NullVariable"));
			} catch (ProcessInsNotExist pe) {
				log.fatal("Unable to get Activity Instance by activity instance id", pe);
				return new ServiceResponse(415, MFMessage.getInstance()
						.get("Common.ObjectDoesnotExist"), pe);
			} catch (TemplateNotExist te) {
				log.fatal("Unable to get Process Template by template id", te);
				return new ServiceResponse(512, MFMessage
						.getInstance().get(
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
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			log.error("execute server actiivty error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(HttpURLConnection.HTTP_PRECON_FAILED, MFMessage.getInstance()
					.get("Common.InternalError"), e);
		}
	}
	
	private void runBlockActivity(ActivityInstanceVO activityIns,
			Activity activity, MFUser user,
			PotentialOwners members, HashMap performersList, String transitionDid, boolean isAssignOldExecutor, String followingTdid, String followingAdid, Connection conn, Connection orgConn)
			throws Exception, ProcessInsNotExist, TemplateNotExist, MFException {
		if (log.isDebugEnabled()) {
			log.debug(" run block activity been called");
		}
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		if (activityStore == null) {
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();
		}

		BlockActivity blockActivity = activity.getBlockActivity();
		String startAtid = blockActivity.getInitialActivityTID();
		Activity initialActivity = templateQueryStore.getActivityTempl(
				startAtid, conn);
		if (processStore == null) {
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		}
		ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}
		List createdActInses = createNewActivityInses(4,
				initialActivity, activityIns, processData, null, members, performersList, userId, null,
				transitionDid, isAssignOldExecutor, null, user, conn, orgConn);

		ActivityInstanceVO createdActIns = (ActivityInstanceVO) createdActInses
				.get(0);

		ProcessInstanceVO processIns = this.processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
		this.initWFData(processData, processIns, activityIns);
		if (user != null) {
			processData.setInitialString(
					"ActivityInfo.Starter", user.getUserId());
		}

		doTransition(processIns, createdActIns, initialActivity, processData,
				user, members, performersList, isAssignOldExecutor, followingTdid, followingAdid, null, conn, orgConn);
	}

	private void runAutomicActivity(ActivityInstanceVO activityIns,
			Activity activity, MFUser user,
			PotentialOwners members, HashMap performersList, Connection conn) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(" run automic activity been called");
		}
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		if (processStore == null) {
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		}
		if (this.activityStore == null) {
			this.activityStore = ActivityInstanceDAO
					.getActivityInstanceStore();
		}

		ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
		ProcessDataVO processData = null;
		processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

		ComponentProvider component = null;
		BasicComponentContext functionContext = new BasicComponentContext();

		functionContext.setProcessIns(processIns);
		functionContext.setActivityIns(activityIns);
		functionContext.setProcessInsData(processData);
		functionContext.setUser(user);

		Tool tool = (Tool) activity.getImplementation();
		String appdid = tool.getDID();
		activityIns.getActivityType().getValue();
		WorkflowProcess process = templateQueryStore.getProcessTempl(
				activity.getPTID(), conn);
		Application app = process.getApplication(appdid);

		if (app != null) {
			if (1 == app.getApplicationType().getValue()) {
				String clazz = app.getLocation();
				try {
					component = (ComponentProvider) Class.forName(clazz)
							.newInstance();
					component.execute(functionContext);
					if (functionContext.getProcessInsData() != null) {
						processData = (ProcessDataVO) functionContext
								.getProcessInsData();
					}
				} catch (Exception e) {
					log.error(
							new StringBuilder("Could not execute class ").append(clazz).append(
									" - skipping").toString(), e);
					throw e;
				}
			} else {
				// script application: the location holds the script source
				if (5 == app.getApplicationType().getValue()) {
					String source = app.getLocation();
					ExpressionLanguageFactory melf = null;
					try {
						if ((source != null) && (source.trim().length() > 0)) {
							BasicExecutor executor = new BasicExecutor();
							executor.setProcessData(processData);
							executor.setProcessInstance(processIns);
							executor.setActivityInstance(activityIns);
							executor.setOutTDID(null);
							melf = new ExpressionLanguageFactory();
							String expressionLanguage = "urn:mbi-endpoints:expression-language:beanshell";
							IExpressionRunner runner = melf.createExpressionRunner(expressionLanguage);
							runner.doExecuteScript(source, executor.createExpressionRunnerContext(null));
						}
					} catch (Exception e) {
						log.error(
								new StringBuilder("Could not execute class ").append(source).append(
										" - skipping").toString(), e);
						throw e;
					}
				}
			}
		}
		processStore
				.updateProcessInsData(processData, conn);
		log.debug("update activity instance status to executed begin");
		ActivityInstanceStore activityStore = ActivityInstanceDAO
				.getActivityInstanceStore();
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		activityStore.markExecuted(activityIns.getAiid(), user.getUserId(),
				curTime, 6, true, conn);
		log.debug("update activity instance status to executed end");

		DataStruct historyInfo = null;
		if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
			AuditTrailHelper.createActivityAudit(activityIns.getPiid(),
					activityIns.getProcessName(), activityIns.getAiid(),
					activityIns.getActivityName(), "Matrix Flow",
					"Matrix Flow", "ExecuteServerActivity", historyInfo);
		}
		log.debug(new StringBuilder("transit activity begin,name:").append(activity.getName()).append(",finish mode is:").append(activity.getFinishMode().getValue()).toString());
		// the transition is queued as an asynchronous request
		AsyncServiceRequest newRequest = new AsyncServiceRequest();
		newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
		newRequest.setModule("ActivityIns");
		newRequest.setService("TransitActivityIns");
		if (user != null) {
			newRequest.setWFUser(user);
		}
		newRequest.setSessionId(curSessionId);
		newRequest.setInputParameter("aiid", new StringBuilder(String.valueOf(activityIns.getAiid())).toString());
		MDBMessageSender.send(newRequest);
		log.debug("tansit activity end");
		
	}

	
}
