package com.gallarel.engine.service.task;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskMgrBean extends MFServiceBean {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	private ServiceResponse queryTasksAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts tasks of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();
			final String sessionId = request.getSessionId();

			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				Page page = taskStore.queryTasks(user, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
				TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryTaskCount(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated task's counts of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();

			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				TaskStore taskStore = TaskDAO.getTaskStore();
				int count = taskStore.queryTaskCount(user, filter, conn);
				response.setReturnData("count", count);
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
			log.error("query tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryBizTasksAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts biz tasks of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();
            final String sessionId = request.getSessionId();
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

	            int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				QueryBizTaskModel queryModel = (QueryBizTaskModel) request.getInputParameterObj("queryModel");

				if(queryModel == null) {
					log.error("queryModel can not be null");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}

				if(queryModel.getBizCls() == null || queryModel.getBizTableName() == null ||
						queryModel.getAssosiationFilter() == null) {
					log.error("queryModel's content is invalid");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				Page page = taskStore.queryTasks(user, queryModel, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query biz tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

    private ServiceResponse queryBizTasksCount(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts biz task count of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();

			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				QueryBizTaskModel queryModel = (QueryBizTaskModel) request.getInputParameterObj("queryModel");

				if(queryModel == null) {
					log.error("queryModel can not be null");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}

				if(queryModel.getBizCls() == null || queryModel.getBizTableName() == null ||
						queryModel.getAssosiationFilter() == null) {
					log.error("queryModel's content is invalid");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				int count = taskStore.queryBizTaskCount(user, queryModel, filter, conn);
				response.setReturnData("count", count);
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
			log.error("query biz tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

    private ServiceResponse queryBizTaskHistorysAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts biz task historys of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();
			final String sessionId = request.getSessionId();
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				QueryBizTaskModel queryModel = (QueryBizTaskModel)request.getInputParameterObj("queryModel");

				if(queryModel == null) {
					 log.error("queryModel can not be null");
	                 return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}

				if(queryModel.getBizCls() == null || queryModel.getBizTableName() == null ||
	                        queryModel.getAssosiationFilter() == null) {
	                 log.error("queryModel's content is invalid");
	                    return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				Page page = taskStore.queryTaskHistorys(user, queryModel, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query biz task historys and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

    private ServiceResponse queryTaskHistorysAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts task historys by fitler and count");
		}

		try {
			final MFUser user = request.getWFUser();
			 final String sessionId = request.getSessionId();
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				Page page = taskStore.queryTaskHistorys(user, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query tasks history and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}


}
