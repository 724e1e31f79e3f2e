package com.gallarel.engine.service.processins;

import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.statistic.ISortStatisticStore;
import com.gallarel.engine.foundation.statistic.SortStatisticDAO;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.process.WorkflowProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessInsMgrBean extends MFServiceBean {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * 将老ProcessTmpl 下的ProcessIns，正在运行中的,Upgrade成新ProcessTmpl
	 */
	private ServiceResponse upgradeProcessTemplate(ServiceRequest request) {
		// The guard skips building the debug message when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(" upgrade process instances of process template been called");
		}

		String oldPtid = request.getInputParameterStr("oldPtid");
		String newPtid = request.getInputParameterStr("newPtid");

		// Keys and values are cast to String below; any other type throws ClassCastException and
		// the request ends with 412.
		Map adidMap = (Map) request.getInputParameterObj("adidMap");

		if (oldPtid == null || oldPtid.trim().length() == 0) {
			log.error(" missing or invalid old process template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		if (newPtid == null || newPtid.trim().length() == 0) {
			log.error(" missing or invalid new process template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		ServiceResponse response = new ServiceResponse(200);
		// Both templates, their activity lists and all upgrade steps share this one connection.
		Connection conn = null;
		try {
			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();

			WorkflowProcess oldProcess = templateStore.getProcessTempl(oldPtid, conn);
			WorkflowProcess newProcess = templateStore.getProcessTempl(newPtid, conn);

			String oldPkgTid = oldProcess.getPackageTID();
			String newPkgTid = newProcess.getPackageTID();

			List oldActs = templateStore.getActivityTmplsOfProcess(oldPtid, conn);
			List newActs = templateStore.getActivityTmplsOfProcess(newPtid, conn);

			HashMap oldIdMap = new HashMap();
			HashMap newIdMap = new HashMap();

			ActivityTemplate actTmpl = null;
			// If two activities share an adid, the later one in the list wins.
			for (Iterator iter = oldActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				oldIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			for (Iterator iter = newActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				newIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			// 设置acitivities mapping
			Map actIdsMapping = new HashMap();

			String oldAdid, newAdid;
			// Each caller pair of activity definition ids becomes a pair of activity template ids.
			// A pair whose old or new adid has no template is dropped without error. Example:
			// adidMap {A1=B1}, old template A1->t10 and new template B1->t20 give the mapping
			// t10->t20.
			if (adidMap != null) {
				for (Iterator iter = adidMap.keySet().iterator(); iter.hasNext();) {
					oldAdid = (String) iter.next();
					newAdid = (String) adidMap.get(oldAdid);
					String oldAtid = null, newAtid = null;
					if (oldIdMap.get(oldAdid) != null) {
						oldAtid = (String) oldIdMap.get(oldAdid);
					}
					if (newIdMap.get(newAdid) != null) {
						newAtid = (String) newIdMap.get(newAdid);
					}
					if (oldAtid != null && newAtid != null) {
						actIdsMapping.put(oldAtid, newAtid);
					}
				}
			}
			// An empty adidMap leaves the mapping empty; only a null adidMap makes the store build
			// the mapping from the two templates. After this, tasks, then activity instances, then
			// process instances are upgraded, each selected by oldPtid, so the process instances
			// stay under oldPtid until the other two steps have run.
			if (adidMap == null) {// 如果没有传入添加设置ac_id mapping，则自动设置 ac_id mapping
				actIdsMapping = processStore.getActIdMapping(oldPtid, newPtid, conn);
			}
			// 升级taskios
			processStore.upgradeTasksOfPT(oldPtid, newPtid, actIdsMapping, conn);

			// 升级ai
			processStore.upgradeActivityInstancesOfPT(oldPtid, newPtid, actIdsMapping, conn);
			// 升级pi
			processStore.upgradeProcessInstancesOfPT(oldPtid, newPtid, oldPkgTid, newPkgTid, conn);

		} catch (Exception ee) {

			log.error("upgrade process template error", ee);
			TraceHelper.logErrorWithStackTrace(log, ee);
			ee.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ee);

		} finally {
			// The connection is closed here only when it was not taken from the request; otherwise
			// the request owns it and closes it.
			if (!EngineUtil.isGetConnByRequest()) {
				try {
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
		return response;
	}

	/**
	 * 将老Process form templ 下的ProcessIns，正在运行中的,Upgrade成新FormTmpl
	 */
	private ServiceResponse upgradeFormTemplate(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" upgrade form instances of process rele template been called");
		}

		String oldFtid = request.getInputParameterStr("oldFtid");
		String newFtid = request.getInputParameterStr("newFtid");

		// Form template ids are rejected with the same message key as process template ids.
		if (oldFtid == null || oldFtid.trim().length() == 0) {
			log.error(" missing or invalid old form template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		if (newFtid == null || newFtid.trim().length() == 0) {
			log.error(" missing or invalid new form template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		ServiceResponse response = new ServiceResponse(200);
		Connection conn = null;
		try {

			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			// Every stored row that refers to oldFtid as its related form template is switched to
			// newFtid.
			processStore.updateReleFormTid(oldFtid, newFtid, conn);
		} catch (Exception ee) {

			log.error("upgrade process template error", ee);
			TraceHelper.logErrorWithStackTrace(log, ee);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ee);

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
		return response;
	}

	/**
	 * 将一个ProcessIns，正在运行中,Upgrade成新ProcessTmpl
	 */
	private ServiceResponse upgradeProcessInstance(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" upgrade process instance been called");
		}

		String piid = request.getInputParameterStr("piid");
		String newPtid = request.getInputParameterStr("newPtid");

		Map adidMap = (Map) request.getInputParameterObj("adidMap");

		if (piid == null || piid.trim().length() == 0) {
			log.error(" missing or invalid old process instance id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
		}

		if (newPtid == null || newPtid.trim().length() == 0) {
			log.error(" missing or invalid new process template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		ServiceResponse response = new ServiceResponse(200);
		Connection conn = null;
		try {
			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);

			// The old template and package ids come from the instance itself, so only piid and
			// newPtid are needed as input.
			String oldPtid = processIns.getPtid();
			WorkflowProcess newProcess = templateStore.getProcessTempl(newPtid, conn);

			String oldPkgTid = processIns.getPkgtid();
			String newPkgTid = newProcess.getPackageTID();

			List oldActs = templateStore.getActivityTmplsOfProcess(oldPtid, conn);
			List newActs = templateStore.getActivityTmplsOfProcess(newPtid, conn);

			HashMap oldIdMap = new HashMap();
			HashMap newIdMap = new HashMap();

			ActivityTemplate actTmpl = null;
			for (Iterator iter = oldActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				oldIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			for (Iterator iter = newActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				newIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			// 设置acitivities mapping
			Map actIdsMapping = new HashMap();

			String oldAdid, newAdid;
			if (adidMap != null) {
				for (Iterator iter = adidMap.keySet().iterator(); iter.hasNext();) {
					oldAdid = (String) iter.next();
					newAdid = (String) adidMap.get(oldAdid);
					String oldAtid = null, newAtid = null;
					if (oldIdMap.get(oldAdid) != null) {
						oldAtid = (String) oldIdMap.get(oldAdid);
					}
					if (newIdMap.get(newAdid) != null) {
						newAtid = (String) newIdMap.get(newAdid);
					}
					if (oldAtid != null && newAtid != null) {
						actIdsMapping.put(oldAtid, newAtid);
					}
				}
			}
			// Here the process instance is upgraded first and its activity instances and tasks
			// after it; those two steps are selected by piid, which the first step leaves
			// unchanged.
			if (adidMap == null) {// 如果没有传入添加设置ac_id mapping，则自动设置 ac_id mapping
				actIdsMapping = processStore.getActIdMapping(oldPtid, newPtid, conn);
			}

			// 升级pi
			processStore.upgradeProcessInstancesOfPI(piid, oldPtid, newPtid, oldPkgTid, newPkgTid, conn);
			// 升级ai
			processStore.upgradeActivityInstancesOfPI(piid, newPtid, actIdsMapping, conn);
			// 升级taskios
			processStore.upgradeTasksOfPI(piid, newPtid, actIdsMapping, conn);

		} catch (Exception ee) {

			log.error("upgrade process instance error", ee);
			TraceHelper.logErrorWithStackTrace(log, ee);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ee);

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
		return response;
	}

	private ServiceResponse getProcessInsHistoryById(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance history of current by ins id user has permission");
		}
		try {
			// The returned user and session id are not used. Any exception these calls throw ends
			// in a 412.
			request.getWFUser();

			request.getSessionId();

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
				ProcessInstanceVO processIns = (ProcessInstanceVO) processStore.getProcessInsHistoryById(piid, conn);
				response.setReturnData("ProcessInstance", processIns);
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get Process Instance by process instance id", wfe);
				return new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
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

			return response;
		} catch (Exception e) {

			log.error("get process instance history error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}

	private ServiceResponse getProcInsStatusNumStatistic(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance status statistic");
		}

		try {
			request.getWFUser();
			request.getSessionId();

			String processName = request.getInputParameterStr("processName");

			if (processName == null || processName.trim().length() == 0) {
				log.error(" missing or invalid process name");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}

			Timestamp startTime = null;
			Object startTimeObj = request.getInputParameterObj("startTime");
			if (startTimeObj == null) {
				log.error(" missing or invalid start time");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			// Start and end time must be passed as Timestamp objects; any other type throws
			// ClassCastException and gives 412. All three missing-input cases return 404 with the
			// same message key.
			startTime = (Timestamp) startTimeObj;

			Timestamp endTime = null;
			Object endTimeObj = request.getInputParameterObj("endTime");
			if (endTimeObj == null) {
				log.error(" missing or invalid end time");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			endTime = (Timestamp) endTimeObj;

			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				ISortStatisticStore sort_statistic_store = SortStatisticDAO.getSortStatisticStore();
				// The store's result is cast to ArrayList, so any other List type gives 412.
				List datalist = (ArrayList) sort_statistic_store.getStatusData(processName, startTime, endTime,
						conn);
				response.setReturnData("DataList", datalist);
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

			return response;
		} catch (Exception e) {
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}

	/**
	 * 取得某ProcessInstance的运行时数据
	 */
	private ServiceResponse getProcessInsData(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance data by ins id of current user has permission");
		}
		try {
			request.getWFUser();

			String piid = request.getInputParameterStr("piid");

			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}

			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessDataVO processInsData = processStore.getProcessInsData(piid, conn);
				// The piid is set on the returned data so the caller gets the instance id with it.
				processInsData.setPiid(piid);
				response.setReturnData("ProcessInsData", processInsData);
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get Process Instance by process instance id", wfe);
				return new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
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

			return response;
		} catch (Exception e) {

			log.error("get process instance data error", e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}

}
