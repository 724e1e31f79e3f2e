package com.gallarel.engine.service.activityins;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {

	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private TemplateMemoryStore templateQueryStore = null;

	private ActivityInstanceStore activityStore = null;

	private ProcessInstanceStore processStore = null;

	/**
	 * get activity list of user
	 */
	private ServiceResponse getActivityInsesByProcessAndCounts(
			ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" get activity instances of current user has permission and process ins id");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;

			try {
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
				}

				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				}

				count = new Integer(countStr).intValue();
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				String piid = request.getInputParameterStr("piid");
				if (piid != null && piid.trim().length() != 0) {
					ActivityInstanceStore activityStore = ActivityInstanceDAO
							.getActivityInstanceStore();

					Page page = activityStore.getActInsesOfProcess(piid,
							sessionId, user, start, count, conn);
					List activityInses = page.getDataList();

					ArrayList userIds = new ArrayList();
					IdentityStore orgStore = OrganizationDAO
							.getOrganizationStore();
					Iterator iter = activityInses.iterator();
					while (iter.hasNext()) {
						ActivityInstance actIns = (ActivityInstance) iter.next();

						if (actIns.getStarterId() != null) {
							userIds.add(actIns.getStarterId());
						}

						if (actIns.getExecutorId() != null) {
							userIds.add(actIns.getExecutorId());
						}
					}

					HashMap userIdNameMap = orgStore.getUserIdNameMapping(
							userIds, orgConn);
					Iterator iter1 = activityInses.iterator();
					while (iter1.hasNext()) {
						ActivityInstanceVO actIns = (ActivityInstanceVO) iter1
								.next();

						if (actIns.getStarterId() != null) {
							String starterName = (String) userIdNameMap
									.get(actIns.getStarterId());
							actIns.setStarterName(starterName);
						}

						if (actIns.getExecutorId() != null) {
							String executorName = (String) userIdNameMap
									.get(actIns.getExecutorId());
							actIns.setExecutorName(executorName);
						}
					}

					response.setReturnData("ActivityInses", page);

					return response;
				} else {
					log.error(" missing or invalid process instance id");

					return new ServiceResponse(
							404,
							MFMessage
									.getInstance()
									.get(
											"ProcessIns.InvalidProcessInsId"));
				}
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
		} catch (Exception e) {
			log.error("get activity instances by process and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}

	/**
	 * query activity instance with filter expression
	 */
	private ServiceResponse queryActivityInses(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" query activity instances of current user has permission, and adid.");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = this.getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request
						.getInputParameterStr("isAuthorized");

				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();

				List activityInses = activityStore.queryActivityInses(filter,
						orderFilter, isAuthorized, sessionId, user, conn);
				response.setReturnData("ActivityInses", activityInses);
				return response;
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
		} catch (Exception e) {
			log.error("query activity instances error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}
	
	/**
	 * query history activity instances with filter expression
	 */
	private ServiceResponse queryActivityInsHistorys(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" query history activity instances");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = this.getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request
						.getInputParameterStr("isAuthorized");

				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();

				List activityInses = activityStore.queryActivityInsHistorys(filter,
						orderFilter, isAuthorized, sessionId, user, conn);
				response.setReturnData("ActivityInses", activityInses);
				return response;
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
		} catch (Exception e) {
			log.error("query activity instances error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}

	/**
	 * go back activity instance process
	 */
	private ServiceResponse gobackActivityIns(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" withdraw activity instance has been called");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;

			try {
				try {
					conn = this.getConnection();
					orgConn = this.getOrgConnection();

					String aiid = request.getInputParameterStr("aiid");
					String adid = request.getInputParameterStr("adid");

					if ((aiid == null) || (aiid.trim().length() == 0)) {
						log.error(" missing or invalid activity instance id");

						return new ServiceResponse(
								404,
								MFMessage
										.getInstance()
										.get(
												"ActivityIns.InvalidActivityInsId"));
					}

					ActivityInstanceStore activityStore = ActivityInstanceDAO
							.getActivityInstanceStore();

					ActivityInstance activityIns = activityStore
							.getActivityInsByUserAndId(user, aiid, sessionId,
									true, conn);
					List actInsIds = new ArrayList();
					actInsIds.add(aiid);

					int status = activityIns.getStatus().getValue();
					// only a running activity instance can go back
					if (status != 1) {
						log.debug(" the activity instance #" + aiid
								+ " been suspended already");

						return new ServiceResponse(
								406,
								MFMessage
										.getInstance()
										.get(
												"Common.InvalidInstanceStatus"));
					}

					String preActInsId = null;
					Set preActIds = new HashSet();

					if (adid != null && adid.trim().length() > 0) {
						preActInsId = activityStore.getLatestActIIDByIds(
								activityIns.getPiid(), activityIns.getPtid(),
								adid, conn);

						if (preActInsId == null
								|| preActInsId.trim().length() == 0) {
							log.debug(" invalid goback adid#" + adid
									+ ",the completed activity instance is not exist!");
							return new ServiceResponse(
									406,
									MFMessage
											.getInstance()
											.get(
													"Common.InvalidInstanceStatus"));
						}
					} else {
						TemplateMemoryStore templateQueryStore = TemplateDAO
								.getTemplateQueryStore();
						Activity activity = templateQueryStore
								.getActivityTempl(activityIns.getAtid(), conn);

						if (!activity.isGobackEnable()) {
							return new ServiceResponse(
									419,
									MFMessage.getInstance().get(
											"Common.UnAllowedOperation"));
						}

						try {
							preActInsId = getPreviousActInsId(aiid, activityIns
									.getStartedDate(), actInsIds, preActIds,
									conn);
						} catch (InvalidGoBackException ee) {
							if (log.isDebugEnabled()) {
								ee.printStackTrace();
							}
							return new ServiceResponse(
									525,
									MFMessage.getInstance().get(
											"ActivityIns.InvalidGobackStatus"));
						}

					}

					ProcessInstanceStore processStore = ProcessInstanceDAO
							.getProcessInstanceStore();
					Timestamp curTime = new Timestamp(System
							.currentTimeMillis());

					if (actInsIds != null && actInsIds.size() > 0) {
						activityStore.deleteActivityInstances(actInsIds, conn);
					}

					if (preActIds != null && preActIds.size() > 0) {
						Iterator iter = preActIds.iterator();
						while (iter.hasNext()) {
							String preActId = (String) iter.next();

							activityStore.releaseActivityIns(preActId,
									curTime, true, conn);
		
							ActivityInstance preActivityIns = activityStore
									.getActivityInsByUserAndId(user, preActId,
											sessionId, true, conn);

							ProcessInstance processIns = processStore
									.getProcessInsByIdForQuery(preActivityIns
											.getPiid(), conn);
							ProcessDataVO processData = processStore
									.getProcessInsData(preActivityIns.getPiid(),
											conn);

							Activity preActivity = this.templateQueryStore
									.getActivityTempl(preActivityIns.getAtid(),
											conn);
							List actions = preActivity
									.getActionsByEventType(EventType._GOBACKED);
							EscalationActionHelper.executeActions(actions,
									processData, processIns, preActivityIns,
									user, this.curSessionId, conn);
							List notifys = preActivity
									.getNotifysByEventType(EventType._GOBACKED);
							NotifyHelper.executeNotifys(notifys, processIns,
									preActivityIns, processData, user, conn, orgConn);
						}
					}

					activityStore.releaseActivityIns(preActInsId, curTime,
							true, conn);

	
					ActivityInstance preActivityIns = activityStore
							.getActivityInsByUserAndId(user, preActInsId,
									sessionId, true, conn);

					ProcessInstance processIns = processStore
							.getProcessInsByIdForQuery(preActivityIns.getPiid(),
									conn);
					ProcessDataVO processData = processStore
							.getProcessInsData(preActivityIns.getPiid(), conn);

					Activity preActivity = this.templateQueryStore
							.getActivityTempl(preActivityIns.getAtid(), conn);
					List actions = preActivity
							.getActionsByEventType(EventType._GOBACKED);
					EscalationActionHelper.executeActions(actions, processData,
							processIns, preActivityIns, user,
							this.curSessionId, conn);
					List notifys = preActivity
							.getNotifysByEventType(EventType._GOBACKED);
					NotifyHelper.executeNotifys(notifys, processIns,
							preActivityIns, processData, user, conn, orgConn);
				} catch (Exception e) {

					if (log.isDebugEnabled()) {
						e.printStackTrace();
					}

					ServiceResponse serviceResponse = new ServiceResponse(
							412,
							MFMessage.getInstance().get("Common.InternalError"),
							e);
					
					return serviceResponse;
				}

				return response;
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
		} catch (Exception e) {
			log.error("go back activity instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}
}
