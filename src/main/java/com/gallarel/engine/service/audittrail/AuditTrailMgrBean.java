/*
 * Serves audit trail records through a single request entry point: handleRequest matches the
 * request's service name against nine fixed strings and passes the request to one private handler.
 * Each handler checks its input parameters, gets a JDBC connection from the base class and fetches
 * the AuditTrailStore from AuditTrailDAO. It then either writes one new audit record or puts a
 * List, a Page or a single record into a 200 response. All nine handlers share one connection
 * rule: their finally block closes the connection only when EngineUtil.isGetConnByRequest() is
 * false. Handlers report failures as response codes: 404 or 551 for bad input and 412 for any
 * caught exception, while dispatch returns 402 for an unknown service.
 */
package com.gallarel.engine.service.audittrail;

import com.gallarel.api.instance.assistant.AuditTrail;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.audittrail.AuditTrailDAO;
import com.gallarel.engine.foundation.audittrail.AuditTrailStore;
import com.gallarel.engine.foundation.domain.AuditTrailVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Its only field is the static logger, so handlers share no mutable state; each call gets and
 * releases its own connection inside the handler.
 */
public class AuditTrailMgrBean extends MFServiceBean
{
	/**
	 * No-argument constructor with no setup; every handler gets the store and connection it needs
	 * afresh on each call.
	 */
	public AuditTrailMgrBean()
	{
    }

	@Override
	public String getName() 
	{
	     // Fixed name returned to the framework; dispatch below uses the request's service string,
	     // not this value.
	     return "AuditTrail";
	}
	
	/**
	 * Returns whatever the chosen handler builds and adds nothing after dispatch, so each handler
	 * alone decides the status code and return data.
	 */
	@Override
	public ServiceResponse handleRequest(ServiceRequest request)
	{
		// Matching uses exact, case-sensitive equals, so "getAuditsOfProcessByActInsId" and
		// "getAuditsOfProcessByWIID" must be sent with a lowercase first letter while the other
		// names start uppercase. A null service name throws here, outside any handler's catch.
		String service = request.getService();
		if (service.equals("CreateAuditInfo"))
		{
			return createAuditInfo(request);
		}
		else if (service.equals("GetAuditInfosByProcIns"))
		{
			return getAuditInfosByProcIns(request);
		}
		else if (service.equals("GetAuditInfosByProcInsAndCounts"))
		{
			return getAuditInfosByProcInsAndCounts(request);
		}
		else if (service.equals("GetAuditInfosByActIns"))
		{
			return getAuditInfosByActIns(request);
		}
		else if (service.equals("getAuditsOfProcessByActInsId"))
		{
			return getAuditInfosOfProcessByActIns(request);
		}
		else if (service.equals("getAuditsOfProcessByWIID"))
		{
			return getAuditInfosOfProcessByWIID(request);
		}
		else if (service.equals("GetAuditInfosByActInsAndCounts"))
		{
			return getAuditInfosByActInsAndCounts(request);
		}else if (service.equals("GetAuditInfosAndCounts"))
		{
			return queryAuditInfosAndCounts(request);
		}else if (service.equals("GetAuditInfo"))
		{
			return getAuditInfo(request);
		}
		else
		{
			// Unknown names get code 402 with the name appended, e.g. service "Foo" yields the
			// InvalidService text followed by ": Foo".
			return new ServiceResponse(402, 
					MFMessage.getInstance().get("Common.InvalidService") + ": " + service);
		}
	}

	/**
	 * create audit info. A audit info is created when end user post a command to 
	 * process instance/activity instance.
	 * request parameter:
	 * inputParameters.put("piid", piid );
	 * inputParameters.put("aiid", aiid );
	 * inputParameters.put("activityName", activityName );
	 * inputParameters.put("processName", processName );
	 * inputParameters.put("operatorId", operatorId );
	 * inputParameters.put("operatorName", operatorName );
	 * inputParameters.put("command", command );
	 * inputParameters.put("commandParameters", commandParameters ); 
	 *
	 * service return:
	 * return nothing
	 * 
	 * @param request
	 * @return
	 */
	private ServiceResponse createAuditInfo(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get activity instance of current by ins id user has permission");
		
		try
		{
			//handle request
			request.getWFUser();
		    // The process instance id is the only required field; aiid, names, operator and
		    // command are read as given and passed to the record unchecked, null included.
		    String piid = request.getInputParameterStr("piid");
			// Whitespace-only ids count as missing, and this check runs before a connection is
			// taken, so a rejected request never reaches the database.
			if (piid == null || piid.trim().length() == 0)
			{
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(
						404, 
						MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}
			String aiid = request.getInputParameterStr("aiid");
			
			String activityName = request.getInputParameterStr("activityName");
			String processName = request.getInputParameterStr("processName");
			String operatorId = request.getInputParameterStr("operatorId");
			String operatorName = request.getInputParameterStr("operatorName");
			String command = request.getInputParameterStr("command");
			DataStruct parameters = null;
			Object parametersObj = request.getInputParameterObj("commandParameters");
			if (parametersObj != null) 
			{
				// The cast throws ClassCastException if commandParameters holds another type; the
				// outer catch turns that into a 412 response.
				parameters = (DataStruct) parametersObj;
			}
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
			
		    Connection conn = null;
			try
			{
				// From here on the finally block below is responsible for releasing the
				// connection, including when createAuditTrail throws.
				conn = this.getConnection(); 
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				
				//call engine service.
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				AuditTrailVO auditinfo = new AuditTrailVO();
				auditinfo.setPiid(piid);
				auditinfo.setAiid(aiid);
				auditinfo.setProcessName(processName);
				auditinfo.setActivityName(activityName);
				// Command parameters are stored in their toAudit() string form, with an empty
				// string when none were supplied.
				auditinfo.setCommandParameters((parameters == null) ? "" : parameters.toAudit());
				auditinfo.setOperatorId(operatorId);
				auditinfo.setOperatorName(operatorName);
				auditinfo.setCommand(command);
				// The operation time is taken on the server when the record is built, not supplied
				// by the caller.
				auditinfo.setOperateDate(curTime);
				historyStore.createAuditTrail(auditinfo, conn);
			}finally 
			{
			    // When isGetConnByRequest() is true the connection is left open here, so closing
			    // it falls to whatever hands out per-request connections; the same rule repeats in
			    // every handler below.
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        // A close failure is only logged at fatal level; the 200 response built
				        // earlier is still returned.
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			// The response carries no return data; code 200 alone reports that the record was
			// written.
			return response;
		}
		catch (Exception ae)
		{
			//catch all exceptions, log it and return to user.
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}
	
	
	/**
	 * get all audit info of a process instance id.
	 * request parameters:
	 * piid
	 * 
	 * service return:
	 * AuditInfos
	 * 
	 * @param request
	 * @return
	 */
	private ServiceResponse getAuditInfosByProcIns(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit infos of process ins id");
		
		try
		{
			//handle request
			request.getWFUser();
		    // The results of getWFUser and getSessionId are discarded; any exception either one
		    // throws is caught by the outer catch and returned as 412.
		    request.getSessionId();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				// Here the connection is taken before the id is checked; an invalid id returns
				// from inside the try, so the finally block still releases the connection.
				conn = this.getConnection();
				String piid = request.getInputParameterStr("piid");
				if (piid == null || piid.trim().length() == 0)
				{
					log.error(" missing or invalid process instance id");
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
				}
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				// The whole unpaged list for the instance goes under AuditInfos; the AndCounts
				// services return a bounded Page instead.
				List auditInfos = historyStore.getAuditsOfProcess(piid, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}
	
	
	/**
	 * get audit info by audit trail id.	
	 * 
	 * service request:
	 * inputParameters.put("auditId", auditId);
	 * 
	 * service return:
	 * AuditInfo
	 * 
	 * @param request
	 * @return
	 */
	private ServiceResponse getAuditInfo(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit info by audit trail id");
		
		try
		{
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				// The audit id is handed to the store as a string; no numeric parsing happens
				// here.
				String auditId = request.getInputParameterStr("auditId");
				if (auditId == null || auditId.trim().length() == 0)
				{
					log.error(" missing or invalid audit trail id");
					// A missing id here yields 551 with the generic invalid-input message, unlike
					// the 404 used by the id checks in the other handlers.
					return new ServiceResponse(551, 
							MFMessage.getInstance().get("Common.InvalidInputData"));
				}
				//call engine service.
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				AuditTrail auditInfo = historyStore.getAuditById(auditId, conn);
				// The store's result goes under the singular key AuditInfo without a null check
				// here, so a caller must tell "not found" apart from a record by inspecting the
				// value.
				response.setReturnData("AuditInfo", auditInfo);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	
	
	
	/**
	 * Lists every audit record of one activity instance, read from the aiid parameter, under
	 * AuditInfos; a blank aiid yields 404 with the activity-instance message.
	 */
	private ServiceResponse getAuditInfosByActIns(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit infos of activity ins id");
		
		try
		{
			//handle request
			request.getWFUser();
		    request.getSessionId();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				String aiid = request.getInputParameterStr("aiid");
				if (aiid == null || aiid.trim().length() == 0)
				{
					log.error(" missing or invalid activity instance id");
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
				}
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				List auditInfos = historyStore.getAuditsOfActivity(aiid, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	
	
	/**
	 * Differs from getAuditInfosByActIns only in the store method called,
	 * getAuditsOfProcessByActInsId instead of getAuditsOfActivity; input, validation and response
	 * key are the same.
	 */
	private ServiceResponse getAuditInfosOfProcessByActIns(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit infos of process by activity ins id");
		
		try
		{
			//handle request
			request.getWFUser();
		    request.getSessionId();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				String aiid = request.getInputParameterStr("aiid");
				if (aiid == null || aiid.trim().length() == 0)
				{
					log.error(" missing or invalid activity instance id");
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
				}
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				List auditInfos = historyStore.getAuditsOfProcessByActInsId(aiid, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	
	
	/**
	 * Same pattern keyed by the wiid parameter; a blank work item id returns 404 paired with the
	 * generic Common.InvalidInputData message rather than an id-specific one.
	 */
	private ServiceResponse getAuditInfosOfProcessByWIID(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit infos of process by workitem id");
		
		try
		{
			//handle request
			request.getWFUser();
		    request.getSessionId();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				String wiid = request.getInputParameterStr("wiid");
				if (wiid == null || wiid.trim().length() == 0)
				{
					log.error(" missing or invalid workitem id");
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.InvalidInputData"));
				}
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				List auditInfos = historyStore.getAuditsOfProcessByWIID(wiid, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	
	
	/**
	 * get some count audit info of process instance id.
	 * request parameters:
	 * inputParameters.put("piid", piid);
	 * inputParameters.put("start", String.valueof(indicated start));
	 * inputParameters.put("count", String.valueof(indicated count));
	 * 
	 * service return:
	 * AuditInfos
	 * 
	 * @param request
	 * @return
	 */
	private ServiceResponse getAuditInfosByProcInsAndCounts(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit infos of process ins id and indicated counts");
		
		try
		{
			//handle request
			request.getWFUser();
		    request.getSessionId();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				String piid = request.getInputParameterStr("piid");
				if (piid == null || piid.trim().length() == 0)
				{
					log.error(" missing or invalid process instance id");
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
				}
				// start and count are both required; only a null value is rejected, each with 404
				// and its own message, and the checks run in order so a request missing both
				// reports the start message.
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
				{
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				// Parsing runs after the null check, so an empty or non-numeric string makes new
				// Integer throw NumberFormatException, which the outer catch reports as 412;
				// negative values are not rejected here and reach the store as parsed.
				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
				{
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				// The numbers reach the store as parsed, e.g. start "20" and count "10" arrive as
				// 20 and 10. A Page comes back rather than a List, so this service puts a
				// different type under AuditInfos than GetAuditInfosByProcIns.
				Page auditInfos = historyStore.getAuditsOfProcess(piid, start, count, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	

	/**
	 * Paged counterpart of getAuditInfosByActIns: the same aiid check, then the same start and
	 * count handling as getAuditInfosByProcInsAndCounts, returning a Page from
	 * getAuditsOfActivity.
	 */
	private ServiceResponse getAuditInfosByActInsAndCounts(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" get audit infos of activity ins id and indicated counts");
		
		try
		{
			//handle request
			request.getWFUser();
		    request.getSessionId();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				String aiid = request.getInputParameterStr("aiid");
				if (aiid == null || aiid.trim().length() == 0)
				{
					log.error(" missing or invalid activity instance id");
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
				}
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
				{
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
				{
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				// A failure inside the store propagates past the finally block, which still
				// releases the connection, and the outer catch then returns 412.
				Page auditInfos = historyStore.getAuditsOfActivity(aiid, start, count, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	

	/**
	 * Paged query over audit records that needs no instance id; it calls getWFUser but not
	 * getSessionId, and requires only start and count.
	 */
	private ServiceResponse queryAuditInfosAndCounts(ServiceRequest request)
	{
		if (log.isDebugEnabled()) log.debug(" query indicated counts audit infos");
		
		try
		{
			//handle request
			request.getWFUser();
			
			//build response
		    ServiceResponse response = new ServiceResponse(
			    200);
		    Connection conn = null;
			try
			{
				conn = this.getConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
				{
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
				{
					return new ServiceResponse(
							404, 
							MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				// filter and orderFilter are optional and go to queryAudits exactly as received,
				// possibly null; what they mean and how they are applied is decided by the store.
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				AuditTrailStore historyStore = AuditTrailDAO.getAuditTrailStore();
				// Like the other paged handlers, the result is a Page stored under AuditInfos, so
				// clients can read all three paged services the same way.
				Page auditInfos = historyStore.queryAudits(filter, orderFilter, start, count, conn);
				response.setReturnData("AuditInfos", auditInfos);
			}finally 
			{
			    if ( !EngineUtil.isGetConnByRequest() )
			    {
			        try
				    {
			            if (conn != null)conn.close();
				    }
				    catch ( SQLException se )
				    {
				        log.fatal("unable to close connection", se);
				    }
			    }
			}
			return response;
		}
		catch (Exception ae)
		{
			return new ServiceResponse(
					412,
					MFMessage.getInstance().get("Common.InternalError"), ae);
		}
	}	
	/**
	 * The logger is looked up by the fixed name "MatrixLogic" rather than by this class, so its
	 * output shares that category with any other code using the name; being static, it is set
	 * before any handler runs.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
}
