package com.gallarel.engine.service.processtmpl;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.BlockTmplDiagramImpl;
import com.gallarel.engine.foundation.domain.ProcessTmplDiagramImpl;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.SubFlow;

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
 * Service handlers for template queries. Every handler rejects a blank id with 404 before taking a
 * connection, and turns any uncaught exception into 412 with Common.InternalError.
 */
public class ProcessTmplMgrBean extends MFServiceBean {

	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Returns the input container of the template atid, with its stored default values applied,
	 * under "InContainer".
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
				Activity actTmpl = (Activity) qStore.getActivityTempl(atid, conn);
				inContainer = getActTmplInputData(atid, conn);
				HashMap inDefaultValueMap = qStore.getInDefaultValueMap(
					actTmpl.getPKGTID(), actTmpl.getPTID(), actTmpl.getATID(),
					actTmpl.getInputStructDID(), conn);
				// Each stored default overwrites the container value for its key. One unparsable
				// value or one unsupported type aborts the whole request with 412 rather than
				// skipping that key.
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
							// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any
							// other text throws IllegalArgumentException, which ends as 412.
							inContainer.setDate(inputkey, Timestamp
								.valueOf(tmpValue));
							break;
						case 6 :
							// Booleans are stored as int 1 or 0. Only "TRUE" in any case gives 1;
							// null, "yes" or "1" give 0.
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
				// The connection is closed here only when connections are not request-scoped;
				// otherwise it is left open for the request to release. A close failure is only
				// logged, so it never replaces the response already chosen.
				if (EngineUtil.isGetConnByRequest() == false) {
					try {
						if (conn != null)
							conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			// Reached only when the inner block did not return or throw, so the container always
			// carries its defaults.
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
				String ptid = blTmpl.getPTID();
				TemplateDBStore tStore = TemplateDAO.getTemplateStore();
				HashMap activityTmpls = new HashMap();
				tStore.getActivityTmpls(btid, 2, false, activityTmpls, conn);
				HashMap transitions = new HashMap();
				// Transitions and swimlines are loaded by the ptid of the block's template, not by
				// btid.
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

	/**
	 * Builds the diagram of a top-level process when isTop is "TRUE", otherwise of the process
	 * behind a subflow activity.
	 */
	private ServiceResponse getProcessTmplDiagram(ServiceRequest inputData) {
		if (log.isDebugEnabled())
			log.debug(" get process template Diagram of current ins id");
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
				// This comparison is case-sensitive, unlike the boolean default below, so "true"
				// or a missing isTop takes the subflow branch.
				if("TRUE".equals(isTop)){
					tStore.getActivityTmpls(ptid, 1, false, activityTmpls, conn);
					name =tStore.getProcessTempl(ptid, conn).getName();
				}else{
					TemplateMemoryStore queryStore=TemplateDAO.getTemplateQueryStore();
					// In this branch ptid is read as an activity template id. Its implementation
					// must be a SubFlow, otherwise the cast throws and the caller gets 412.
					Activity blTmpl = queryStore.getActivityTempl(ptid, conn);
					SubFlow subFlow=(SubFlow)blTmpl.getImplementation();
					// An explicit TID on the subflow wins; only without one is the latest ptid for
					// its DID looked up.
					if(!CommonUtil.isNullOrEmpty(subFlow.getTID())){
						ptid=subFlow.getTID();
					}else{
						ptid=tStore.getLatestPTIDByPDID(subFlow.getDID(), conn);
					}
					tStore.getActivityTmpls(ptid, 1, true, activityTmpls, conn);
					name =blTmpl.getName();
				}
				// From here on ptid may be the resolved subflow process, so transitions, swimlines
				// and the returned ptid all describe that process, not the input id.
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
	 * Returns the activity templates of the process ptid under "ActivityTmpls".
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
					// Only entries whose activity type value is 3 are refreshed from the query
					// store. initActivityTmpl fills the VO held in the list, so the returned list
					// carries those changes.
					if (actTmplVO.getActivityType().getValue() == 3) {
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
	 * Looks up one activity template by ptid and adid and returns it as an ActivityTmplVO under
	 * "ActivityTmpl".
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
				// A null result answers 415. Returning here still runs the finally block, so the
				// connection is handled the same way.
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
	 * Same as the ptid and adid lookup, but keyed by atid alone.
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
	 * Returns the activity templates for the process definition pdid, with the same type 3
	 * enrichment as the ptid lookup.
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
					if (actTmplVO.getActivityType().getValue() == 3) {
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
    
}
