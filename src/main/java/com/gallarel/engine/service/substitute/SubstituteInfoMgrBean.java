/*
 * Routes substitute service requests by name to handlers that create, update, delete, query and
 * fetch substitute items, and that list the substitutes for one activity. Each handler reads its
 * inputs from the ServiceRequest and gets a connection from the base bean. It then calls the
 * SubstituteStore returned by SubstituteDAO and wraps the outcome in a ServiceResponse with a
 * numeric status. Create, update and delete compare the caller's user id with an item's user id
 * before writing. The query and single-item handlers also open an organization connection so that
 * IdentityStore can fill in display names. Every handler closes its connections in a finally block
 * only when EngineUtil.isGetConnByRequest() is false.
 */
package com.gallarel.engine.service.substitute;

import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.substitute.SubstituteDAO;
import com.gallarel.engine.foundation.substitute.SubstituteStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubstituteInfoMgrBean extends MFServiceBean
{
	
	/**
	 * The logger uses the fixed category "MatrixLogic" rather than this class, so its output
	 * follows whatever that category is configured to do.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
	public String getName()
	{
		return "Substitute";
	}

	/**
	 * Matching is exact and case-sensitive on the service string; an unmatched name returns 402
	 * with the name appended, and a null service throws NullPointerException here.
	 */
	public ServiceResponse handleRequest(ServiceRequest request)
	{
		String service = request.getService();

		if (service.equals("CreateSubstitute"))
		{
			return createSubstituteInfo(request);
		}
		else if (service.equals("UpdateSubstitute"))
		{
			return updateSubstituteItem(request);
		}
		else if (service.equals("DeleteSubstitutes"))
		{
			return deleteSubstituteItems(request);
		}
		else if (service.equals("QuerySubstitutes"))
		{
			return querySubstitutes(request);
		}
		else if (service.equals("GetSubstitutesOfActivity"))
		{
			return getSubstitutesOfActivity(request);
		}		
		else if (service.equals("GetSubstituteItem"))
		{
			return getSubstituteItem(request);
		}	
		else
		{
			return new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService") + ": " + service);
		}

	}
	
	/**
	 * Reads the "SubstituteItem" input, rejects a missing value with 418 and a foreign owner with
	 * 405, then stores the item and returns 200. Any exception thrown inside becomes a 412
	 * response that carries the exception.
	 */
	private ServiceResponse createSubstituteInfo(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" create substitute info of user been called");
		
		try
		{
			Object substituteItemObj = request.getInputParameterObj("SubstituteItem");
			if ( substituteItemObj == null )
			{
				return new ServiceResponse(418, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			SubstituteItem substituteItem =null;
			if ( substituteItemObj == null )
			{
				log.error(" substitute item can not be null");
				return new ServiceResponse(418, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			// If the input is not a SubstituteItem, this cast throws ClassCastException, which the
			// outer catch turns into 412.
			substituteItem = (SubstituteItem)substituteItemObj;
			
			//check user 
			MFUser user = request.getWFUser();
			// A caller may only create items for themselves: user "u1" sending an item whose
			// userId is "u2" gets 405. An item with a null userId also fails this equals check and
			// gets 405.
			if ( !user.getUserId().equals(substituteItem.getUserId()))
			{
				return new ServiceResponse(405, MFMessage.getInstance().get(
						"Common.UserNoPermission"));
			}
			
			//insert to db
			Connection conn = null;
			try
			{
				// The connection is opened only after validation, so requests rejected above never
				// take a connection.
				conn = this.getConnection();
				ServiceResponse result = new ServiceResponse(200);
				SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
				boolean isAvailable = true;
				if ( !isAvailable )
				{
					log.error(" duplicate item info,please check the content");
					return new ServiceResponse(701, MFMessage.getInstance().get(
							"Common.InvalidInputData"));
				}
				substituteStore.createSubstituteItem(substituteItem, conn);
				return result;
			}
			finally
			{
				// When connections are bound to the request, closing is left to that outer scope.
				// A failed close is only logged, and the response being returned is unchanged.
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null) conn.close();
					}
					catch (SQLException e)
					{
						log.fatal("unable to close connection", e);
					}
				}
			}

		}
		catch (Exception e)
		{
			// The stack trace is printed only when debug logging is on; the 412 response is
			// returned either way.
			if ( log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}		
	
		
	}
	
	/**
	 * Follows the same steps as createSubstituteInfo, but calls updateSubstituteItem on the store.
	 */
	private ServiceResponse updateSubstituteItem(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" update substitute item been called");
		
		try
		{
			Object substituteItemObj = request.getInputParameterObj("SubstituteItem");
			if ( substituteItemObj == null )
			{
				return new ServiceResponse(418, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			SubstituteItem substituteItem =null;
			if ( substituteItemObj == null )
			{
				log.error(" substitute item can not be null");
				return new ServiceResponse(418, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			substituteItem = (SubstituteItem)substituteItemObj;
			
			
			//check user 
			MFUser user = request.getWFUser();
			// The comparison uses the user id carried in the submitted item; the stored row is not
			// read before the update.
			if ( !user.getUserId().equals(substituteItem.getUserId()))
			{
				return new ServiceResponse(405, MFMessage.getInstance().get(
						"Common.UserNoPermission"));
			}
		
			//update in db
			Connection conn = null;
			try
			{
				conn = this.getConnection();
				ServiceResponse result = new ServiceResponse(200);
				SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
				boolean isAvailable = true;
				if ( !isAvailable )
				{
					log.error(" duplicate item info,please check the content");
					return new ServiceResponse(701, MFMessage.getInstance().get(
							"Common.InvalidInputData"));
				}
				substituteStore.updateSubstituteItem(substituteItem, conn);
				return result;
			}
			finally
			{
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null) conn.close();
					}
					catch (SQLException e)
					{
						log.fatal("unable to close connection", e);
					}
				}
			}

		}
		catch (Exception e)
		{
			if ( log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}		
	
		
	}
	
	/**
	 * Expects "ids" as a List. Every id is checked for ownership before anything is deleted, and
	 * then the whole list is passed to the store in one call.
	 */
	private ServiceResponse deleteSubstituteItems(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" delete substitute items been called");
		
		try
		{
			List idList = null;
			Object idsObj = request.getInputParameterObj("ids");
			if ( idsObj == null )
			{
				return new ServiceResponse(418, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			// A non-List input throws ClassCastException here and ends as 412.
			idList = (List)idsObj;
			
			MFUser user = request.getWFUser();
			
			//delete from db
			Connection conn = null;
			try
			{
				conn = this.getConnection();
				ServiceResponse result = new ServiceResponse(200);
				SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
				// Each id is converted with String.valueOf before lookup, so numeric and string
				// ids are handled the same way. For ids [10, 11] where 11 belongs to another user,
				// the loop returns 405 and nothing is deleted.
				for ( Iterator iter = idList.iterator(); iter.hasNext();)
				{
					SubstituteItem item = substituteStore.getSubstituteItem(String.valueOf(iter.next()), conn);
					// Ids with no stored item (null) pass this check and are still included in the
					// delete call.
					if ( item != null && !user.getUserId().equals(item.getUserId()))
					{
						return new ServiceResponse(405, MFMessage.getInstance().get(
								"Common.UserNoPermission"));
					}
				}
				log.debug(" delete substitute items been called, the ids is:" + idList);
				substituteStore.deleteSubstituteItems(idList, conn);
				return result;
			}
			finally
			{
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null) conn.close();
					}
					catch (SQLException e)
					{
						log.fatal("unable to close connection", e);
					}
				}
			}

		}
		catch (Exception e)
		{
			if ( log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}		
	
		
	}
	
	/**
	 * Requires a non-blank "pdid", a non-blank "adid" and a non-empty "userIds" Set; any missing
	 * value returns 404, not the 418 used elsewhere. The IdentityHashMap from the store is
	 * returned under "Substitutes".
	 */
	protected ServiceResponse getSubstitutesOfActivity(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug("get all substitutes of activity been called");
		Connection connection = null;
		ServiceResponse serviceResponse;
		// The caller is fetched but the returned user is not used in this handler.
		request.getWFUser();
		try
		{
			String pdid = request.getInputParameterStr("pdid");
			// The value is trimmed first, so a whitespace-only id such as "  " counts as missing.
			if (pdid == null || pdid.trim().length() == 0 )
			{
				log.error(" missing or invalid process def id:" + pdid);
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}

			String adid = request.getInputParameterStr("adid");
			if (adid == null || adid.trim().length() == 0 )
			{
				log.error(" missing or invalid activity def id:" + adid);
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			// Must be a Set; a List passed here throws ClassCastException and ends as 412.
			Set userIds = (Set)request.getInputParameterObj("userIds");
			if (userIds == null || userIds.size() == 0 )
			{
				log.error(" missing or invalid userIds:" + userIds);
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			SubstituteType type = (SubstituteType)request.getInputParameterObj("type");
			// If the caller sends no type, the lookup defaults to SubstituteType.NORMAL.
			if ( type == null )
			{
				type = SubstituteType.NORMAL;
			}
					
			
			connection = getConnection();
			SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
			IdentityHashMap substitutes = substituteStore.getAllSubstituteViewOfActivity(type,
					userIds, pdid, adid, connection);
			// Built with the no-argument constructor, unlike the explicit 200 used by the other
			// handlers.
			serviceResponse = new ServiceResponse();
			serviceResponse.setReturnData("Substitutes", substitutes);
			
		}
		catch (Exception e)
		{
			// The failure is logged at debug level only, so it is silent unless debug logging is
			// enabled.
			log.debug("unable to all substitutes of activity", e);
			if ( log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
		finally
		{
			// This finally covers every exit, including the early 404 returns, where connection is
			// still null and nothing is closed.
			if (!EngineUtil.isGetConnByRequest())
			{
				try
				{
					if (connection != null) connection.close();
				}
				catch (SQLException e)
				{
					log.fatal("unable to close connection", e);

				}
			}
		}
		// Reached only when the try block completed without returning.
		return serviceResponse;
	}
	
	 /**
	  * Passes the "filter" and "orderFilter" strings unchanged to querySubstituteItems. It then
	  * adds substitutor and user names to each returned item and returns the list under
	  * "SubstituteItems".
	  */
	 private ServiceResponse querySubstitutes(
	      ServiceRequest request)
	  {
	    if (log.isDebugEnabled())
	    	log.debug(" query Substitutes of indicate filter and orderFilter");

	    try
	    {
	      request.getWFUser();
	      request.getSessionId();
	     
	      ServiceResponse serviceResponse = new ServiceResponse(
	          200);

	      Connection conn = null;
	      Connection orgConn = null;
	      try
	      {
	        conn = this.getConnection();
	        // A second connection, to organization data, is needed to turn user ids into names.
	        orgConn = this.getOrgConnection();
	        
	        String filter = request.getInputParameterStr("filter");
	        String orderFilter = request.getInputParameterStr("orderFilter");
	        SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
	        List items =  substituteStore.querySubstituteItems(filter, orderFilter, conn);
	       IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
	       
	       // Names are looked up once per item, so a result of 20 items makes 20
	       // getUserIdNameMapping calls.
	       for ( Iterator iter =items.iterator(); iter.hasNext();)
	       {
	    	   SubstituteItem item = (SubstituteItem)iter.next();
	    	   // The list holds at most two ids, and null ids are left out so that only real ids
	    	   // are sent to the lookup.
	    	   List userIds = new ArrayList();
	    	   if ( item.getSubstitutorId() != null )
	    	   {
	    		   userIds.add(item.getSubstitutorId());
	    	   }
	    	   if ( item.getUserId() != null ) 
	    	   {
	    		   userIds.add(item.getUserId());
	    	   }
	    	   // An id missing from the returned map leaves the matching name null on the item.
	    	   HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
	    	   if ( item.getSubstitutorId() != null )
	    	   {
	    		   item.setSubstitutorName((String)userIdNameMap.get(item.getSubstitutorId()));
	    	   }
	    	   if ( item.getUserId() != null )
	    	   {
	    		   item.setUserName((String)userIdNameMap.get(item.getUserId()));
	    	   }
	       }
	       // The items were changed in place, so the list returned is the same one the store
	       // produced.
	       serviceResponse.setReturnData("SubstituteItems", items);
	       return serviceResponse;
	      }
	      finally
	      {
	        if (!EngineUtil.isGetConnByRequest())
	        {
	          try
	          {
	            if(conn != null)  conn.close();
	            if (orgConn != null) orgConn.close();
	          }
	          catch (SQLException e)
	          {
	            log.fatal("unable to close connection", e);
	          }
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      // Unlike the other handlers, this catch prints no stack trace.
	      return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
	    }
	  }
	 
	 /**
	  * Loads one item by the "itemId" input and fills in its substitutor and user names the same
	  * way querySubstitutes does. It returns the item under "SubstituteItem".
	  */
	 private ServiceResponse getSubstituteItem(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" get Substitute item object by id been called");
		
		try
		{
			Connection conn = null;
			Connection orgConn = null;
			try
			{
				ServiceResponse serviceResponse = new ServiceResponse(200);
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				String itemId = request.getInputParameterStr("itemId");
				SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
				SubstituteItem item =  substituteStore.getSubstituteItem(itemId, conn);
				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				
				List userIds = new ArrayList();
				if ( item.getSubstitutorId() != null)
				{
					userIds.add(item.getSubstitutorId());
				}
				if ( item.getUserId() != null)
				{
					userIds.add(item.getUserId());
				}
				
				// One lookup covers both ids; an id not found in the map sets that name to null.
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
				if ( item.getSubstitutorId() != null)
				{
					item.setSubstitutorName((String)userIdNameMap.get(item.getSubstitutorId()));
				}
				if ( item.getUserId() != null)
				{
					item.setUserName((String)userIdNameMap.get(item.getUserId()));
				}
				
				
				serviceResponse.setReturnData("SubstituteItem", item);
				return serviceResponse;
			}
			finally
			{
				// Both connections are closed here only when they are not bound to the request.
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null) conn.close();
						if (orgConn != null) orgConn.close();
					}
					catch (SQLException e)
					{
						log.fatal("unable to close connection", e);
					}
				}
			}

		}
		catch (Exception e)
		{
			if ( log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}		
	
		
	}

	
	
	
}
