package com.gallarel.engine.service.processins;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ExtendAttribute;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.substitute.SubstituteDAO;
import com.gallarel.engine.foundation.substitute.SubstituteStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.participant.BasicParticipant;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessInsMgrBean extends MFServiceBean {
	private ServiceResponse transferPersonalTasks(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" transfer personal workitems from current user to another one");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			String fromUserId = request.getInputParameterStr("fromUserId");
			if (fromUserId == null || fromUserId.trim().length() <= 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			String newUserId = request.getInputParameterStr("toUserId");
			if (newUserId == null || newUserId.trim().length() == 0) {
				log.error(" missing or invalid transfer To user id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidUserId"));
			}

			Connection conn = null;
			TaskStore workitemStore = TaskDAO.getTaskStore();
			SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
			try {
				conn = getConnection();
				workitemStore.transferAllTasks(fromUserId, newUserId, conn);
				substituteStore.transferSubstituteItem(fromUserId, newUserId, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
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
		} catch (Exception e) {
			log.error("transfer personal tasks error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInsHistorys(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instance historys ");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				List processInses = processStore.queryProcessInsHistorys(filter, orderFilter, isAuthorized, sessionId,
						WFUser, conn);
				response.setReturnData("ProcessInses", processInses);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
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
		} catch (Exception e) {
			log.error("query process instance historys error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInsesAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instances of current user has permission");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				else
					start = new Integer(startStr);

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				else
					count = new Integer(countStr);

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				Page page = processStore.queryProcessInses(filter, orderFilter, isAuthorized, sessionId, WFUser, start,
						count, conn);
				response.setReturnData("ProcessInses", page);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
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
		} catch (Exception e) {
			log.error("query process instance and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInsHistorysAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instanc historys ");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				else
					start = new Integer(startStr);

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				else
					count = new Integer(countStr);

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				Page page = processStore.queryProcessInsHistorys(filter, orderFilter, isAuthorized, sessionId, WFUser,
						start, count, conn);
				response.setReturnData("ProcessInses", page);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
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
		} catch (Exception e) {
			log.error("query process instance historys and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private void initWFData(DataStruct container, ProcessInstanceVO processIns) throws MFFoundationException {
		container.setInitialString("ProcessInfo.ProcessName", processIns.getProcessName());
		container.setInitialString("ProcessInfo.Creator", processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter", processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
	}

	private void initialContainerMemberOfAdministrators(List administrators, ProcessDataVO processData)
			throws NullVariableException, MFException {
		BasicParticipant participant = null;
		for (Iterator iter1 = administrators.iterator(); iter1.hasNext();) {
			participant = (BasicParticipant) iter1.next();

			if ("__FROM_WFCONTAINER".equals(participant.getId())) {
				String variable = EngineUtil.translateSingleVariable(participant.getName(), processData);
				if (variable == null || variable.trim().length() == 0) {
					throw new NullVariableException("the variable '" + participant.getName()
							+ "' using in construct administrators can not be null");
				} else {
					participant.setName(variable);
				}
			} else {
				if (participant.getRule() != null && participant.getRule().trim().length() > 0) {
					administrators.remove(participant.getId());
				}
			}
		}
	}

	private ServiceResponse updateProcessInstanceAttribute(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" update the extend attribute of process instance been called");
		}
		Connection conn = null;
		try {
			String piid = request.getInputParameterStr("piid");
			if (piid == null || piid.trim().length() <= 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}

			String extendAttributeName = request.getInputParameterStr("attributeName");
			if (extendAttributeName == null || extendAttributeName.trim().length() <= 0
					|| !ExtendAttribute.validate(extendAttributeName.trim())) {
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			String value = request.getInputParameterStr("value");
			if (log.isDebugEnabled()) {
				log.debug(" received piid is:" + piid);
			}
			ServiceResponse response = new ServiceResponse(200);
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				processStore.updateProcessInsExAttributes(piid, extendAttributeName, value, conn);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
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
		} catch (Exception e) {
			log.error("update activity instance attribute error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInses(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instances of current user has permission");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				List processInses = processStore.queryProcessInses(filter, orderFilter, isAuthorized, sessionId, WFUser,
						conn);
				response.setReturnData("ProcessInses", processInses);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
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
		} catch (Exception e) {
			log.error("query process instances error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private static final Log log = LogFactory.getLog("MatrixLogic");

}
