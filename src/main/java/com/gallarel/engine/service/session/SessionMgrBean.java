/*
 * Creates, deletes and validates user sessions, with handleRequest choosing the operation by
 * service name. Creation builds a SessionVO with start and expiry times and the user's department
 * and role lists, taken either from the request on sign-on or from lookup requests sent to the
 * IOrganization module. The session is then stored in one of three ways: in the HTTP session plus
 * the in-memory store, in the shared SessionStore plus memory in cluster mode, or in memory alone.
 * Deletion and checking make the same three-way choice, and checking reads the HTTP session first,
 * then memory, then the shared store in cluster mode. Each operation closes the connections it
 * opened in a finally block unless EngineUtil.isGetConnByRequest() is true, and turns any
 * exception into a 412 response.
 */
package com.gallarel.engine.service.session;

import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.SessionVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.session.MemorySessionStore;
import com.gallarel.engine.foundation.session.SessionDAO;
import com.gallarel.engine.foundation.session.SessionStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.extention.SessionContextHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session Service
 * Used for creating session, deleting session and checking session.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SessionMgrBean extends MFServiceBean
{

    // Logger looked up by a fixed category name rather than by this class, so its output is
    // configured under that name.
    private static final Log log = LogFactory.getLog("MatrixLogic");

    public String getName()
    {
        return "SessionService";
    }


    // Matches the service name exactly and case-sensitively against the three supported
    // operations.
    public ServiceResponse handleRequest(ServiceRequest request)
    {
        String service = request.getService();
        if (service.equals("CreateSession"))
        {
            return createSession(request);
        }
        else if (service.equals("DeleteSession"))
        {
            return deleteSession(request);
        }
        else if (service.equals("CheckSession"))
        {
            return checkSession(request);
        }
        else
        {
            // Any other name, including a case variant such as "createsession", gets code 402,
            // with the requested name appended to the localized message.
            return new ServiceResponse(402, MFMessage.getInstance()
                    .get("Common.InvalidService") + ": " + service);
        }
    }


    /**
     * Create session
     */
    private ServiceResponse createSession(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("create session been called");
        }
        try
        {
            // UserId is the only required input, and it is checked before any connection is
            // opened, so the 404 path has nothing to clean up.
            String userId = request.getInputParameterStr("UserId");

            if (userId == null)
            {
                // If the user id is missing, no user operations will be
                // executed, return error result.
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Authentication.MissingUserName"));
            }

            Connection conn = null;
            Connection orgConn = null;
            String isPresentSessionStr=request.getInputParameterStr("presentSession");
            // Only the string "TRUE", in any letter case, selects the configured expiry; a missing
            // or other value falls back to the fixed 48-hour expiry.
            boolean isPresentSession="TRUE".equalsIgnoreCase(isPresentSessionStr);

            try
            {
                conn = getConnection();
                orgConn = getOrgConnection();

                // curTime becomes the start date, but each expiry is computed from its own
                // currentTimeMillis call, so the two can differ by a few milliseconds.
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // create session
                SessionVO session = new SessionVO();
                session.setStartDate(curTime);
                if(isPresentSession)
                {
                    // The configured value is treated as minutes: 30 gives 30 × 60 × 1000 =
                    // 1,800,000 ms after now. The L suffixes keep the multiplication in long
                    // arithmetic.
                    session.setExpiredDate(new Timestamp(System.currentTimeMillis()
                            + MFSystemProperties.getInstance().getSessionExpiredTime() * 60L * 1000L));
                }
                else
                {
                	// 2880 × 60 × 1000 = 172,800,000 ms; this applies to every request that did
                	// not send presentSession=TRUE.
                	session.setExpiredDate(new Timestamp(System.currentTimeMillis()
                            + 2880L * 60L * 1000L));//48h

                }

                BasicMFUser user = null;
                // userName is set only in the lookup branch, so a sign-on session is stored with a
                // null user name.
                String userName = null;

                String isSignOn = request.getInputParameterStr("IsSignOn");
                List depIds = new ArrayList();
                List roles = new ArrayList();
                List totalDepIds = new ArrayList();

                // The sign-on branch trusts the caller: the three lists are read from the request
                // as they are and replace the empty defaults above.
                if (isSignOn != null && "TRUE".equalsIgnoreCase(isSignOn))
                {
                    // sign on, roles and depIds are passed in the request
                    session.setUserId(userId);
                    depIds = (List) request.getInputParameterObj("DepIds");
                    totalDepIds = (List) request.getInputParameterObj("TotalDepIds");
                    roles = (List) request.getInputParameterObj("Roles");
                  
                    // This user carries only the id and the three lists, with no org id, name or
                    // security groups, unlike the user built by the lookup branch.
                    user = new BasicMFUser();
                    user.setUserId(userId);
                    user.setDepIds(depIds);
                    user.setTotalDepIds(totalDepIds);
                    user.setRoles(roles);
                    
                    log.debug("the passed current depIds of current user is:" + depIds);
                    log.debug("the passed total depIds of current user is:" + totalDepIds);
                    log.debug("the passed roleIds of current user is:" + roles);
                }
                else
                {
                    // not sign on, roles and depIds need to be get here
                    ServiceRequest lookupUserRequest = new ServiceRequest();
                    lookupUserRequest.setModule("IOrganization");
                    lookupUserRequest.setService("LookUpUser");
                    lookupUserRequest.setInputParameter("UserId", userId);
                    ServiceResponse lookupUserResponse = lookupUserRequest.send();
                    // The user object returned by LookUpUser is used from here on, and its id,
                    // rather than the raw input, is passed to the following calls and stored on
                    // the session.
                    user = (BasicMFUser) lookupUserResponse.getReturnData("MFUser");

                    ServiceRequest depsForUserRequest = new ServiceRequest();
                    depsForUserRequest.setModule("IOrganization");
                    depsForUserRequest.setService("GetDepsForUser");
                    depsForUserRequest.setInputParameter("UserId", user.getUserId());
                    ServiceResponse response = depsForUserRequest.send();
                    // A failed department or title lookup throws its exception; finally closes the
                    // connections and the outer catch returns 412.
                    if (response.isFailed())
                    {
                        throw response.getWFException();
                    }
                    depIds = (List) response.getReturnData("DepIds");

                    ServiceRequest titlesForUserRequest = new ServiceRequest();
                    titlesForUserRequest.setModule("IOrganization");
                    titlesForUserRequest.setService("GetTitlesForUser");
                    titlesForUserRequest.setInputParameter("UserId", user.getUserId());
                    response = titlesForUserRequest.send();
                    if (response.isFailed())
                    {
                        throw response.getWFException();
                    }
                    roles = (List) response.getReturnData("Roles");

                    IdentityStore organizationModule = OrganizationDAO.getOrganizationStore();
                    // The full department list is derived from the direct departments and the
                    // user's org id, read through the organization connection.
                    totalDepIds = organizationModule.getTotalDepIds(depIds, user.getOrgId() ,
                            orgConn);

                    session.setUserId(user.getUserId());
                    user.setRoles(roles);
                    user.setDepIds(depIds);
                    user.setTotalDepIds(totalDepIds);
                    // Roles and both department lists are set on the user before this call, so
                    // getSecurityGroups receives a fully populated user.
                    List groups = organizationModule.getSecurityGroups(user,orgConn);
                    user.setSecurityGroups(groups);
                    userName = user.getUserName();
                }

                // Both branches reach this point, so the session always receives whatever lists
                // the chosen branch produced.
                session.setDepIds(depIds);
                session.setTotalDepIds(totalDepIds);
                session.setRoles(roles);
                session.setUserName(userName);

                MemorySessionStore memoryStore = MemorySessionStore.getInstance();
                SessionVO sessionVO = null;

                // store session in HttpSession here
                HttpSession httpSession = SessionContextHolder.getSession();
                // With an HTTP session, the id is "wf" followed by a random UUID and the shared
                // store is not used, even in cluster mode.
                if (httpSession != null)
                {
                    String uuid = UUID.randomUUID().toString();
                    session.getStartDate().getTime();
                    String sessionId = "wf" + uuid.trim();

                    session.setSessionId(sessionId);

                    sessionVO = session;
                    sessionVO = memoryStore.createSession(session);
                    
                    // The object returned by the memory store is stored as the attribute, keyed by
                    // its own session id, so checkSession can find it by that id.
                    httpSession.setAttribute(sessionVO.getSessionId(), sessionVO);
                }
                else
                {
                    // Without an HTTP session, the id comes from the SessionVO returned by the
                    // chosen store.
                    if (MFSystemProperties.getInstance().isCluster())
                    {
                        SessionStore sessionStore = SessionDAO.getSessionStore();
                        // In cluster mode the shared store writes the session through conn first,
                        // and memory then caches the local object under the id that store
                        // returned.
                        sessionVO = sessionStore.createSession(session, conn);
                        // join session group
                        memoryStore.setSession(sessionVO.getSessionId(),session);
                    }
                    else
                    {
                        sessionVO = memoryStore.createSession(session);
                    }
                }

                // The caller receives the new id together with the user object, which includes
                // security groups only when it came from the lookup branch.
                ServiceResponse response = new ServiceResponse(200);
                response.setReturnData("SessionId", sessionVO.getSessionId());
                log.debug("the created sessionId is:" + sessionVO.getSessionId());
                response.setReturnData("MFUser", user);
                return response;
            }
            finally
            {
                // When connections are bound to the request, they are left open here for whoever
                // manages that request.
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                        if (orgConn != null)
                        {
                            orgConn.close();
                        }
                    }
                    catch (SQLException e1)
                    {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The stack trace is printed only at debug level; the 412 response carries the
            // exception itself.
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }


    /**
     * Delete a session
     */
    private ServiceResponse deleteSession(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("delete session been called, sessionId is: " + request.getSessionId());
        }
        try
        {
            // The id comes from the request's own session id rather than an input parameter.
            String sessionId = request.getSessionId();
            Connection conn = null;
            try
            {
                // The connection is opened up front even though only the cluster branch without an
                // HTTP session uses it.
                conn = getConnection();
                
                HttpSession httpSession = SessionContextHolder.getSession();
                // With an HTTP session, both the attribute and the memory entry are removed, but
                // the shared store is not touched.
                if (httpSession != null)
                {
                    httpSession.removeAttribute(sessionId);
                    MemorySessionStore memoryStore = MemorySessionStore.getInstance();
                    memoryStore.deleteSession(sessionId);
                }
                else
                {
                    MemorySessionStore memoryStore = MemorySessionStore.getInstance();
                    if (MFSystemProperties.getInstance().isCluster())
                    {
                        SessionStore sessionStore = SessionDAO.getSessionStore();
                        // In cluster mode the shared-store row is removed before the memory copy,
                        // the same order creation uses in reverse.
                        sessionStore.deleteSession(sessionId, conn);
                        memoryStore.deleteSession(sessionId);
                    }
                    else
                    {
                        memoryStore.deleteSession(sessionId);
                    }
                }
                
                // 200 is returned once the removal calls finish without an exception.
                return new ServiceResponse(200);
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e1)
                    {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }


    /**
     * Validate a session
     */
    private ServiceResponse checkSession(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("check session request, sessionId is: " + request.getSessionId());
        }
        try
        {
            String sessionId = request.getSessionId();
            // A missing id returns 403 before any connection is opened.
            if (sessionId == null)
            {
                return new ServiceResponse(403, MFMessage.getInstance()
                        .get("Common.MissingSessionId"));
            }
            Connection conn = null;
            try
            {
                MemorySessionStore memoryStore = MemorySessionStore.getInstance();
                conn = getConnection();
                SessionStore sessionStore = SessionDAO.getSessionStore();
                SessionVO sessionVO = null;
                
                // get SessionVO from HttpSession first
                HttpSession httpSession = SessionContextHolder.getSession();
                if (httpSession != null)
                {
                    // The HTTP session is consulted first, so a session created with one is found
                    // without touching either store.
                    sessionVO = (SessionVO)httpSession.getAttribute(sessionId);
                }
                if (sessionVO == null)
                {
                    if (MFSystemProperties.getInstance().isCluster())
                    {
                        // In cluster mode, memory is tried before the shared store; if both miss,
                        // sessionVO stays null and is rejected by the check below.
                        sessionVO = memoryStore.getSession(sessionId);
                        if (sessionVO == null)
                        {
                            sessionVO = sessionStore.getSession(sessionId, conn);
                        }
                    }
                    else
                    {
                        sessionVO = memoryStore.getSession(sessionId);
                        if (sessionVO == null)
                        {
                            // Outside cluster mode, memory is the last place to look, so a miss
                            // returns 503 at once.
                            return new ServiceResponse(503, MFMessage
                                    .getInstance().get("Authentication.InvalidSession"));
                        }
                        else
                        {
                            // The found object is written back into memory under the same id.
                            memoryStore.setSession(sessionId,sessionVO);
                        }
                    }
                }                

                // A null expiry date never expires. Because the comparison is strict, an expiry of
                // 10:00:00.000 is accepted when checked in that same millisecond but rejected one
                // millisecond later. An expired session is rejected but not removed here.
                if (sessionVO == null
                        || (sessionVO.getExpiredDate() != null
                                && sessionVO.getExpiredDate().getTime() < System.currentTimeMillis()))
                {
                    return new ServiceResponse(503, MFMessage
                            .getInstance().get("Authentication.InvalidSession"));
                }

                ServiceResponse response = new ServiceResponse(200);
                // The whole SessionVO is returned under the key "session", so callers can read its
                // user, roles and departments.
                response.setReturnData("session", sessionVO);
                return response;
            }
            finally
            {
                // Same cleanup rule as the other operations: the connection is closed only when it
                // was not obtained by the request.
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e1)
                    {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }
}
